package app.cache;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.cache.holder.Payload;
import app.cache.holder.RecordHolder;
import app.cache.page.PageEntry;
import app.cache.page.PageTable;
import app.message.CacheRecord;
import app.net.PacketSink;
import app.serial.StateSerializer;
import app.transport.Transport;
import app.util.ClassRegistry;
import app.util.NameHasher;

/**
 * The session of the own peer: sends payloads through the transport of a key, listens on the
 * transports it was told to load, and hands each payload addressed to it, with its sender, to the
 * listener registered for the payload's class.
 */
public class CacheManager
{
    private PageEntry root;
    private PageTable pages = new PageTable();
    // class name hash -> PacketSink
    private Hashtable listeners = new Hashtable();
    // transport key -> Transport
    private Hashtable transports = new Hashtable();
    private StateSerializer serializer;

    public CacheManager(PageEntry root)
    {
        this.root = root;
        this.serializer = StateSerializer.forPeer(this);
    }

    public final PageEntry getRoot()
    {
        return root;
    }

    public final PageTable getPages()
    {
        return pages;
    }

    public final void addListener(String className, PacketSink sink)
    {
        listeners.put(new Long(NameHasher.hashName(className)), sink);
    }

    /**
     * Starts listening on the transport of the key.
     */
    public final void listen(long key)
    {
        try
        {
            transport(key).start(this);
        }
        catch (IOException e)
        {
            System.out.println("Can`t listen: " + e.getMessage());
        }
    }

    public final void send(Payload payload, PageEntry peer, long key) throws IOException
    {
        CacheRecord record = new CacheRecord(payload, peer.getPageId(), root);
        transport(key).send(peer, serializer.serialize(record));
    }

    public final void broadcast(Payload payload, PageTable peers, long key) throws IOException
    {
        Enumeration e = peers.elements();
        while (e.hasMoreElements())
            send(payload, (PageEntry) e.nextElement(), key);
    }

    /**
     * Called by a transport with the bytes of one record.
     */
    public final void receive(byte[] data)
    {
        try
        {
            CacheRecord record = serializer.deserialize(data);
            int target = record.getTargetId();
            // a record for another peer comes back with its payload unread
            if (target != root.getPageId() && target != PageEntry.defaultId)
                return;
            Payload payload = record.getPayload();
            if (payload instanceof RecordHolder)
                payload = ((RecordHolder) payload).getPayload();
            PacketSink sink = (PacketSink) listeners.get(new Long(NameHasher.hashName(payload.getClass().getName())));
            if (sink != null)
                sink.enqueue(new CacheBinding(payload, record.getSender()));
        }
        catch (IOException e)
        {
            System.out.println("Can`t read record: " + e.getMessage());
        }
    }

    /**
     * Stops listening and drops the peers and listeners.
     */
    public final void clearAll()
    {
        Enumeration e = transports.elements();
        while (e.hasMoreElements())
            ((Transport) e.nextElement()).stop();
        transports.clear();
        listeners.clear();
        pages = new PageTable();
    }

    private synchronized Transport transport(long key) throws IOException
    {
        Long k = new Long(key);
        Transport transport = (Transport) transports.get(k);
        if (transport == null)
        {
            transport = (Transport) ClassRegistry.getInstance().create(key);
            transports.put(k, transport);
        }
        return transport;
    }
}
