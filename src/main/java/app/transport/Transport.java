package app.transport;

import java.io.IOException;

import app.cache.CacheManager;
import app.cache.page.PageEntry;

/**
 * Carries the bytes of records between peers; keyed by the hash of its class name.
 */
public interface Transport
{
    /** Starts listening for records to the session's own peer and hands them to the session. */
    public void start(CacheManager session) throws IOException;

    public void send(PageEntry target, byte[] record) throws IOException;

    public void stop();
}
