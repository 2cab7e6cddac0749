package app.session;

import app.cache.CacheManager;
import app.cache.page.PageEntry;

/**
 * Makes the session of the own peer.
 */
public class SessionManager
{
    private static SessionManager instance;

    public static final synchronized SessionManager getInstance()
    {
        if (instance == null)
            instance = new SessionManager();
        return instance;
    }

    public final CacheManager createSession(PageEntry ownPeer)
    {
        return new CacheManager(ownPeer);
    }
}
