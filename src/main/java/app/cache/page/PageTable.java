package app.cache.page;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Peers by page id; a peer added under an id already present replaces it.
 */
public class PageTable
{
    private Hashtable pages = new Hashtable();

    public final void addPage(PageEntry page)
    {
        pages.put(new Integer(page.getPageId()), page);
    }

    public final void removePage(int pageId)
    {
        pages.remove(new Integer(pageId));
    }

    public final boolean isEmpty()
    {
        return pages.isEmpty();
    }

    public final Enumeration elements()
    {
        return pages.elements();
    }
}
