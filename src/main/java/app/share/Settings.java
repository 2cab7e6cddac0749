/*
 * Holds the sharing options and the live connection. The constructor loads the saved options,
 * keeping the defaults on a RecordStoreException, then takes the session manager and registers the
 * transport and packet classes by name. connect opens a session for the own peer, loads the peers
 * into its pages, attaches a new PacketReceiver for the five packet classes and listens on the
 * chosen transports. disconnect clears that session and stops the receiver.
 */
package app.share;

import app.cache.CacheManager;
import app.io.Persistable;
import app.session.SessionManager;
import app.store.SettingsStore;
import app.util.ClassRegistry;
import app.util.NameHasher;

import app.transport.HttpTransport;
import app.transport.SmsTransport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

import melody.MelodyShare;

public class Settings implements Persistable
{
  public Settings(MelodyShare anchor)
  {
    shareMidlet = anchor;
    try
    {
      SettingsStore.loadSettings(this);
    }
    catch(RecordStoreException rse)
    {
    }
    sessionManager = SessionManager.getInstance();
    // classes are registered by their names
    ClassRegistry registry = ClassRegistry.getInstance();
    registry.register("app.transport.HttpTransport");
    registry.register("app.transport.SmsTransport");
    registry.register("app.job.MessageJob");
    registry.register("packet.FileSendPacket");
    registry.register("packet.EntryPacket");
    registry.register("packet.ListRequestPacket");
    registry.register("packet.FileChunkPacket");
  }

  /**
   * Each transport key is a name hash of its class; the three get methods below pick one key per
   * kind of traffic.
   */
  public static final long SMS_TRANSPORT_KEY = NameHasher.hashName("app.transport.SmsTransport");

  public static final long HTTP_TRANSPORT_KEY = NameHasher.hashName("app.transport.HttpTransport");

  private MelodyShare shareMidlet;

  private SessionManager sessionManager;

  private CacheManager cache = null;

  private boolean connected = false;

  private PacketReceiver receiver;

  public boolean listenHttp = true;

  public boolean listenSms = true;

  public boolean smsForText = false;

  public boolean smsForQuery = false;

  public boolean smsForMelody = false;

  public final boolean isConnected()
  {
    return connected;
  }

  public final CacheManager getConnection()
  {
    return cache;
  }

  public final void connect() throws RecordStoreException
  {
    // connected is set only after the listeners and transports are in place, so a
    // RecordStoreException partway through leaves it false.
    cache = sessionManager.createSession(SettingsStore.loadOwnPeer());
    SettingsStore.forEachPeer(cache.getPages());
    receiver = new PacketReceiver(shareMidlet);
    cache.addListener("app.job.MessageJob", receiver);
    cache.addListener("packet.ListRequestPacket", receiver);
    cache.addListener("packet.EntryPacket", receiver);
    cache.addListener("packet.FileSendPacket", receiver);
    cache.addListener("packet.FileChunkPacket", receiver);
    if (listenHttp) cache.listen(HTTP_TRANSPORT_KEY);
    if (listenSms) cache.listen(SMS_TRANSPORT_KEY);
    connected = true;
  }

  /**
   * Must follow a successful connect, because it dereferences both cache and receiver.
   */
  public final void disconnect()
  {
    connected = false;
    cache.clearAll();
    cache = null;
    receiver.stop();
    receiver = null;
  }

  /**
   * false picks HTTP and true picks SMS, so with the defaults text, queries and melodies all go
   * over HTTP.
   */
  public final long getTextTransportKey() { return smsForText ? SMS_TRANSPORT_KEY : HTTP_TRANSPORT_KEY; }

  public final long getQueryTransportKey() { return smsForQuery ? SMS_TRANSPORT_KEY : HTTP_TRANSPORT_KEY; }

  public final long getMelodyTransportKey() { return smsForMelody ? SMS_TRANSPORT_KEY : HTTP_TRANSPORT_KEY; }

  /**
   * Eight values are read in the order save writes them. Three of them go into static fields of
   * SmsTransport and HttpTransport, so loading changes those settings for the whole program.
   */
  public final void load(DataInputStream stream) throws IOException
  {
    listenHttp = stream.readBoolean();
    listenSms = stream.readBoolean();
    SmsTransport.internalMode = stream.readBoolean();
    smsForText = stream.readBoolean();
    smsForQuery = stream.readBoolean();
    smsForMelody = stream.readBoolean();
    HttpTransport.pollDelayMs = stream.readInt();
    String relay = stream.readUTF();
    // A relay saved as null is written as an empty string and read back here as null.
    HttpTransport.relayHost = (relay.length() > 0) ? relay : null;
  }

  public final void save(DataOutputStream stream) throws IOException
  {
    stream.writeBoolean(listenHttp);
    stream.writeBoolean(listenSms);
    stream.writeBoolean(SmsTransport.internalMode);
    stream.writeBoolean(smsForText);
    stream.writeBoolean(smsForQuery);
    stream.writeBoolean(smsForMelody);
    stream.writeInt(HttpTransport.pollDelayMs);
    stream.writeUTF(HttpTransport.relayHost != null ? HttpTransport.relayHost : "");
  }
}
