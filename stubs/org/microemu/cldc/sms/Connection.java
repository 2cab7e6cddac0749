package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the GSM network, loaded by MicroEmulator for "sms://": a message to a number is a
 * file in the spool folder of that number ("sms.spool"/NUMBER); "sms://:PORT" receives from the
 * folder of the phone's own number, the system property "sms.number" set when the phone starts.
 */
public class Connection implements MessageConnection, ConnectionImplementation
{
    private File folder;
    private volatile boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        String address = name.substring("sms://".length());
        int colon = address.lastIndexOf(':');
        String number = (colon != -1) ? address.substring(0, colon) : address;
        if (number.length() == 0)
            number = System.getProperty("sms.number");
        if (number == null)
            throw new IOException("No own number: set sms.number");
        Connection c = new Connection();
        c.folder = new File(System.getProperty("sms.spool", System.getProperty("java.io.tmpdir") + "/melody-sms"), number);
        c.folder.mkdirs();
        return c;
    }

    public Message newMessage(String type)
    {
        return new Binary();
    }

    public void send(Message message) throws IOException
    {
        File tmp = new File(folder, System.nanoTime() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        out.write(((BinaryMessage) message).getPayloadData());
        out.close();
        if (!tmp.renameTo(new File(folder, tmp.getName().replace(".tmp", ".sms"))))
            throw new IOException("Can't deliver " + tmp);
    }

    public Message receive() throws IOException
    {
        while (!closed)
        {
            File oldest = null;
            File[] files = folder.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                if (files[i].getName().endsWith(".sms") && (oldest == null || files[i].getName().compareTo(oldest.getName()) < 0))
                    oldest = files[i];
            if (oldest != null)
            {
                Binary message = new Binary();
                message.payload = Files.readAllBytes(oldest.toPath());
                oldest.delete();
                return message;
            }
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
            }
        }
        throw new IOException("Connection closed");
    }

    public void close()
    {
        closed = true;
    }

    static class Binary implements BinaryMessage
    {
        private byte[] payload;

        public byte[] getPayloadData()
        {
            return payload;
        }

        public void setPayloadData(byte[] data)
        {
            payload = data;
        }
    }
}
