package app.transport;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

import app.cache.CacheManager;
import app.cache.page.PageEntry;
import app.network.NetworkId;
import app.share.Settings;

/**
 * Sends a record as a binary SMS to the phone of the target's SMS page and listens for them on
 * its port.
 */
public class SmsTransport implements Transport, Runnable
{
    /** Stored with the settings by the Protocols form ("use Internal"). */
    public static boolean internalMode = false;

    private static final String PORT = "5000";

    private CacheManager session;
    private MessageConnection server;

    public final void start(CacheManager session) throws IOException
    {
        this.session = session;
        server = (MessageConnection) Connector.open("sms://:" + PORT);
        new Thread(this).start();
    }

    public final void stop()
    {
        try
        {
            if (server != null)
                server.close();
        }
        catch (IOException e)
        {
        }
    }

    public final void send(PageEntry target, byte[] record) throws IOException
    {
        NetworkId page = target.getPage(Settings.SMS_TRANSPORT_KEY);
        if (page == null)
            throw new IOException("No SMS address");
        MessageConnection c = (MessageConnection) Connector.open("sms://" + page.getString("phone") + ":" + PORT);
        try
        {
            BinaryMessage message = (BinaryMessage) c.newMessage(MessageConnection.BINARY_MESSAGE);
            message.setPayloadData(record);
            c.send(message);
        }
        finally
        {
            c.close();
        }
    }

    public final void run()
    {
        try
        {
            while (true)
                session.receive(((BinaryMessage) server.receive()).getPayloadData());
        }
        catch (IOException e)
        {
            // the connection was closed by stop
        }
    }
}
