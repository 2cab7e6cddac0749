package app.net;

import app.cache.CacheBinding;

/**
 * Takes the payloads that the session receives for the classes it was registered for.
 */
public interface PacketSink
{
    public void enqueue(CacheBinding item);
}
