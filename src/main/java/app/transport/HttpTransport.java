package app.transport;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.cache.CacheManager;
import app.cache.page.PageEntry;
import app.network.NetworkId;
import app.share.Settings;

/**
 * Sends a record by HTTP POST to the target's gate for its uin, and polls the own gate for the own
 * uin; a poll answers the count of waiting records, then each as its length and bytes.
 */
public class HttpTransport implements Transport, Runnable
{
    /** host:port that every request goes to in place of the gate, or null. */
    public static String relayHost = null;

    /** The delay between two polls of the own gate. */
    public static int pollDelayMs = 15000;

    private CacheManager session;
    private boolean running;

    public final void start(CacheManager session)
    {
        this.session = session;
        running = true;
        new Thread(this).start();
    }

    public final void stop()
    {
        running = false;
    }

    public final void send(PageEntry target, byte[] record) throws IOException
    {
        exchange(target.getPage(Settings.HTTP_TRANSPORT_KEY), record);
    }

    public final void run()
    {
        NetworkId ownPage = session.getRoot().getPage(Settings.HTTP_TRANSPORT_KEY);
        while (running)
        {
            try
            {
                exchange(ownPage, null);
            }
            catch (IOException e)
            {
                System.out.println("Can`t poll gate: " + e.getMessage());
            }
            try
            {
                Thread.sleep(pollDelayMs);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Posts the record, or polls when it is null and hands what comes back to the session.
     */
    private void exchange(NetworkId page, byte[] record) throws IOException
    {
        if (page == null)
            throw new IOException("No HTTP address");
        String host = (relayHost != null) ? relayHost : page.getString("gate");
        HttpConnection c = (HttpConnection) Connector.open("http://" + host + "/" + page.getInt("uin"));
        try
        {
            if (record != null)
            {
                c.setRequestMethod(HttpConnection.POST);
                OutputStream out = c.openOutputStream();
                out.write(record);
                out.close();
            }
            int code = c.getResponseCode();
            if (code != HttpConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            if (record == null)
            {
                DataInputStream in = c.openDataInputStream();
                int count = in.readInt();
                for (int i = 0; i < count; i++)
                {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    session.receive(data);
                }
                in.close();
            }
        }
        finally
        {
            c.close();
        }
    }
}
