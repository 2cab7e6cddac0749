package app.cache.page;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.network.NetworkId;
import app.util.PropertyTable;

/**
 * A peer: its page id, its own values ("name", "phone") and one page of addresses for each
 * transport key.
 */
public class PageEntry extends PropertyTable
{
    /** The page id of an entry that has none of its own. */
    public static int defaultId = 0;

    private int pageId;
    private Hashtable pages = new Hashtable();
    private long currentPage;

    public PageEntry()
    {
        this(defaultId);
    }

    public PageEntry(int pageId)
    {
        this.pageId = pageId;
    }

    public final int getPageId()
    {
        return pageId;
    }

    public final NetworkId getPage(long key)
    {
        return (NetworkId) pages.get(new Long(key));
    }

    public final void addPage(long key, NetworkId page)
    {
        pages.put(new Long(key), page);
    }

    public final void setCurrentPage(long key)
    {
        currentPage = key;
    }

    public final void load(DataInputStream stream) throws IOException
    {
        pageId = stream.readInt();
        super.load(stream);
        pages.clear();
        int count = stream.readInt();
        for (int i = 0; i < count; i++)
        {
            long key = stream.readLong();
            NetworkId page = new NetworkId();
            page.load(stream);
            addPage(key, page);
        }
        currentPage = stream.readLong();
    }

    public final void save(DataOutputStream stream) throws IOException
    {
        stream.writeInt(pageId);
        super.save(stream);
        stream.writeInt(pages.size());
        Enumeration keys = pages.keys();
        while (keys.hasMoreElements())
        {
            Long key = (Long) keys.nextElement();
            stream.writeLong(key.longValue());
            ((NetworkId) pages.get(key)).save(stream);
        }
        stream.writeLong(currentPage);
    }
}
