package app.cache;

import app.cache.holder.Payload;
import app.cache.page.PageEntry;

/**
 * A received payload with the peer that sent it.
 */
public class CacheBinding
{
    private Payload payload;
    private PageEntry sender;

    public CacheBinding(Payload payload, PageEntry sender)
    {
        this.payload = payload;
        this.sender = sender;
    }

    public final Payload getPayload()
    {
        return payload;
    }

    public final PageEntry getSender()
    {
        return sender;
    }
}
