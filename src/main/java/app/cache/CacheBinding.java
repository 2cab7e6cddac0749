package app.cache;

import app.cache.holder.Payload;
import app.cache.page.PageEntry;

/**
 * A received payload with the peer that sent it.
 */
public class CacheBinding
{
    private Payload key;
    private PageEntry value;

    public CacheBinding(Payload key, PageEntry value)
    {
        this.key = key;
        this.value = value;
    }

    public final Payload getKey()
    {
        return key;
    }

    public final PageEntry getValue()
    {
        return value;
    }
}
