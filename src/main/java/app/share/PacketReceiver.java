/*
 * Queues payloads handed over by the cache layer and handles them one at a time on its own worker
 * thread. enqueue adds an item and wakes the worker. run takes the oldest item and dispatches on
 * its payload class: it shows a message, answers a search with the matching entries, records a
 * found entry, streams a requested file back in 100-byte chunks, or stores a received chunk and
 * builds the file once every chunk is in. stop ends the loop once the current item is done. Record
 * store and I/O failures are printed and the loop goes on.
 */
package app.share;

import app.job.MessageJob;
import packet.EntryPacket;
import packet.FileChunkPacket;
import packet.FileSendPacket;
import packet.ListRequestPacket;

import app.cache.CacheBinding;
import app.cache.CacheManager;
import app.cache.holder.Payload;
import app.cache.page.PageEntry;
import app.net.PacketSink;
import app.store.ResourceDataStore;
import app.store.ResourceFileStore;
import app.store.ResourceLinkStore;
import app.ui.UiCommands;

import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStoreException;

import melody.MelodyShare;

public class PacketReceiver implements CommandListener, PacketSink, Runnable
{
  private MelodyShare    shareMidlet;
  /**
   * Filled by enqueue and drained from the front by run, so items are handled in arrival order.
   */
  private Vector        pendingItems = new Vector();
  /**
   * Holds the screen that was showing before a message form opened, so BACK can restore it; it is
   * null when no message form is open.
   */
  private Screen        backScreen   = null;
  /**
   * Cleared by stop; run checks it at the top of each pass and again before it waits.
   */
  private boolean       running      = true;
  /**
   * Used only as the monitor for wait and notify between the worker and the enqueue and stop
   * calls.
   */
  private Object        notifySync   = new Object();

  public PacketReceiver(MelodyShare midlet)
  {
    shareMidlet = midlet;
    // The ResourceFileStore stores are deleted before the worker starts, so no packet is handled
    // until this call returns.
    ResourceFileStore.deleteAllStores();
    new Thread(this).start();
  }

  public final void enqueue(CacheBinding item)
  {
    System.gc();
    pendingItems.addElement(item);
    wakeUp();
  }

  private void wakeUp()
  {
    synchronized (notifySync) { notifySync.notify(); }
  }

  public final void stop()
  {
    running = false;
    // The wake-up lets a waiting worker find the queue empty, loop back and see running false; an
    // item already being handled is finished first.
    wakeUp();
  }

  public final void run()
  {
    while(running)
    {
      if(pendingItems.size() == 0)
      {
        synchronized (notifySync)
        {
          // checked again under the lock, so a packet enqueued since is not slept through
          try { if (pendingItems.size() == 0 && running) notifySync.wait(); }
          catch (InterruptedException e) { }
        }
        // a wake-up for a packet already taken finds the list empty: wait again
        if (pendingItems.size() == 0) continue;
      }
      // Takes the oldest item; removeElement then drops it from the front of the queue.
      CacheBinding entry = (CacheBinding)pendingItems.firstElement();
      pendingItems.removeElement(entry);
      Payload data = entry.getPayload();
      PageEntry sender = entry.getSender();
      System.out.println("PacketListener - packetReceived");
      try
      {
        // The payload class picks the handler, and a payload of any other class is logged and
        // dropped.
        if(data instanceof MessageJob)
        {
          handleMessage(sender, (MessageJob)data);
        }
        else if(data instanceof ListRequestPacket)
        {
          handleListRequest(sender, (ListRequestPacket)data);
        }
        else if(data instanceof EntryPacket)
        {
          handleEntry(sender, (EntryPacket)data);
        }
        else if(data instanceof FileSendPacket)
        {
          handleFileSend(sender, (FileSendPacket)data);
        }
        else if(data instanceof FileChunkPacket)
        {
          handleFileChunk((FileChunkPacket)data);
        }
        else
        {
          System.out.println("Unknown packet received: " + data.getClass().getName());
        }
      }
      catch (RecordStoreException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Shows the sender's name and the text, saving the current screen for BACK. If a second message
   * arrives before BACK, backScreen becomes the first message form, so BACK returns to that form.
   */
  private void handleMessage(PageEntry sender, MessageJob msg)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Name: "); sb.append(sender.getString("name"));
    sb.append("\nText: "); sb.append(msg.text);
    Form f = new Form("Message received");
    f.append(sb.toString());
    f.addCommand(UiCommands.BACK);
    f.setCommandListener(this);
    backScreen = shareMidlet.getCurrentScreen();
    shareMidlet.setScreen(f);
  }

  public final void commandAction(Command c, Displayable d)
  {
    // Restores the screen saved by handleMessage and clears it.
    if(c == UiCommands.BACK) { shareMidlet.setScreen(backScreen); backScreen = null; }
  }

  /**
   * Looks up the local entries that match the query and sends one EntryPacket per match back to
   * the sender, each tagged with the request id. Nothing is sent when there is no match or the
   * messenger is not connected.
   */
  private void handleListRequest(PageEntry sender, ListRequestPacket req) throws RecordStoreException, IOException
  {
    Vector items = ResourceDataStore.findData(req.query);
    if(items.size() > 0)
    {
      Settings s = shareMidlet.getMessenger();
      if(s.isConnected())
      {
        CacheManager cm = s.getConnection();
        // One packet object serves every send, with item replaced before each call.
        EntryPacket entry = new EntryPacket();
        entry.requestId = req.requestId;
        for(int i = 0; i < items.size(); i++)
        {
          entry.item = (FileEntry)items.elementAt(i);
          cm.send(entry, sender, shareMidlet.getMessenger().getQueryTransportKey());
        }
      }
    }
  }

  private void handleEntry(PageEntry sender, EntryPacket entry) throws RecordStoreException, IOException
  {
    // Files the found entry under the request id it answers, together with its sender, then alerts
    // the user.
    ResourceLinkStore.saveResourceLink(entry.requestId, entry.item, sender);
    notifyUser();
  }

  private void handleFileSend(PageEntry sender, FileSendPacket fsp) throws RecordStoreException, IOException
  {
    System.gc();
    if (shareMidlet.getMessenger().isConnected())
    {
      // The requested entry id selects the local file, and the requester's transfer id is passed
      // on so its chunks can be matched on arrival.
      FileEntry fe = ResourceDataStore.loadData(fsp.entryId);
      String filePath = fe.path;
      sendFile(fsp.transferId, sender, filePath);
      System.out.println("File has been sended - " + filePath);
    }
  }

  private void sendFile(int transferId, PageEntry dest, String filePath) throws IOException
  {
    CacheManager cm = shareMidlet.getMessenger().getConnection();
    // This is the chunk size in bytes, which also sets the chunk count.
    int packetSize = 100;
    File f = new File();
    int fileId = f.open(filePath);
    try
    {
      int fileSize = f.length(fileId);
      // number of chunks, rounded up
      int chunkCount = fileSize / packetSize + ((fileSize % packetSize != 0) ? 1 : 0);
      byte tmp[] = new byte[packetSize];
      int size = 0; byte data[];
      FileChunkPacket fcp = new FileChunkPacket();
      fcp.transferId = transferId; fcp.chunkCount = chunkCount;
      // For a 250-byte file, chunkCount is 250/100 = 2 plus 1 for the remainder of 50, so this
      // loop sends chunks 0, 1 and 2 of 100, 100 and 50 bytes. An empty file gives 0 chunks, and
      // nothing is sent.
      for(int i=0; i<chunkCount; i++)
      {
        size = f.read(fileId, tmp, 0, packetSize);
        // A full read sends the buffer itself, while a short read is copied into an array of
        // exactly the bytes read.
        if(size == packetSize) data = tmp;
        else
        {
          data = new byte[size];
          System.arraycopy(tmp, 0, data, 0, size);
        }
        fcp.chunkIndex = i;
        fcp.data = data;
        cm.send(fcp, dest, shareMidlet.getMessenger().getMelodyTransportKey());
      }
    }
    finally
    {
      // The file is closed even when a read or send throws.
      f.close(fileId);
    }
  }

  /**
   * Saves each chunk under its transfer id and index, and updateFragmentNumber returns the count
   * that is compared with chunkCount. When they match, the found entry tied to the transfer is
   * loaded, given a free file name based on its path, and written out from the stored chunks. It
   * is then saved as local data with the new path, and the user is alerted.
   */
  private void handleFileChunk(FileChunkPacket fcp) throws RecordStoreException, IOException
  {
    int transferId = fcp.transferId;
    int index = fcp.chunkIndex;
    byte data[] = fcp.data;
    int count = fcp.chunkCount;
    ResourceFileStore.saveChunk(transferId, index, data);
    int currentCount = ResourceFileStore.updateFragmentNumber(transferId, count);
    // all chunks present: write the file and store its entry
    if(currentCount == count)
    {
      int resId = ResourceFileStore.readResourceId(transferId);
      FileEntry entry = ResourceLinkStore.loadFoundResource(resId);
      String fullPath = ResourceFileStore.findFreeFileName(entry.path);
      entry.path = fullPath;
      ResourceFileStore.writeResourceToFile(fullPath, transferId);
      ResourceDataStore.saveData(entry, 0);
      System.out.println("File has been received - " + fullPath);
      notifyUser();
    }
  }

  private void notifyUser()
  {
    // This alert is raised both after a found entry is stored and after a file is fully received.
    Vibrator.triggerVibrator(1000);
    Sound.playTone(1000, 1000);
  }
}
