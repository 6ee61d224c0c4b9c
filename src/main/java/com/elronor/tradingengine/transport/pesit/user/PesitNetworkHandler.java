package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientImpl;
import com.dalrolia.transport.pesite.user.PesitNetworkAccess;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * An instance of this class puts {@link EventQueue.EventNetDataInd EventNetDataInd} events read
 * from the IoClient layer into the {@link EventQueue}, through an {@link IoClientAsyncHelper}
 * instance running in a thread.
 *
 * <p>This class also provides IoClient-specific logic like how to send a packet of arbitrary data
 * to the peer and how to read data packets asynchronously.</p>
 */
public final class PesitNetworkHandler implements PesitNetworkAccess {

  private static final Logger logger =
      Logger.getLogger(PesitNetworkHandler.class.getName());

  IoClient ioClient;
  EventQueue eventQueue;
  Thread asyncHelper;
  boolean isServer;
  boolean closed;
  int packetization;

  /**
   * Framing modes. Any other value, including 0 when detection did not finish, takes the default
   * branches in sendPacket and readPacket, which use the 2-byte length header just as
   * PACKET_HEADER does.
   */
  final static int PACKET_PRESERVED = 1;
  final static int PACKET_HEADER = 2;
  final static int BYTE_STREAM = 3;

  private boolean isSslTlsSession() {
    return ioClient instanceof TcpTLSIoClientImpl;
  }

  PesitNetworkHandler(Boolean isServer, IoClient ioClient, EventQueue eventQueue) {
    this(isServer, 0, ioClient, eventQueue);
  }

  PesitNetworkHandler(Boolean isServer, int expected_packetization, IoClient ioClient, EventQueue eventQueue) {

    ByteBuffer firstPacket = null;
    this.isServer = isServer;
    this.ioClient = ioClient;
    this.eventQueue = eventQueue;

    if (logger.isDebugEnabled()) {
      logger.debug("IoClient: " + getIoClientDescription());
    }

    // A client that keeps packet boundaries always gets PACKET_PRESERVED, whatever the caller
    // asked for. Otherwise 0 from the caller means the mode is chosen below.
    if (ioClient.preservesPacketBoundaries()) {
      packetization = PACKET_PRESERVED;
    }
    else {
      packetization = expected_packetization;
    }

    if (packetization == 0) {
      // A client decides from the transport alone: TLS gets BYTE_STREAM and plain TCP gets
      // PACKET_HEADER. A TLS server inspects the peer's first bytes instead.
      if (!isServer) {
        packetization = isSslTlsSession() ? BYTE_STREAM : PACKET_HEADER;
      }
      else if (isSslTlsSession()) {
        try {
          // The bytes used up while guessing are returned so the helper queues them as the first
          // data event. If this throws or the peer closes first, packetization stays 0 and header
          // framing applies.
          firstPacket = guessPacketizationMethodFromPesitLogon();
        }
        catch (IOException e) {
          logger.error("Unexpected exception", e);
        }
      }
      else {
        packetization = PACKET_HEADER;
      }
    }

    // The reader thread starts inside the constructor, so every field it reads, packetization
    // included, must be set before this point.
    asyncHelper = new Thread(new IoClientAsyncHelper(firstPacket));
    asyncHelper.start();

    if (logger.isDebugEnabled()) {
      logger.debug("asyncHelper: thread id="+ getAsyncHelperDescription());
    }

  }

  public PesitNetworkAccess getNetworkAccessHandle() {
    return this;
  }

  /**
   * Sends the data given in the ByteBuffer to the peer we are connected to, and returns the
   * number of bytes actually sent.
   */
  public int send(ByteBuffer data) throws IOException {
    return sendPacket(data);
  }

  /**
   * Sends the data given in the ByteBuffer to the peer we are connected to, and returns the
   * number of bytes to send. In packet header mode, it adds a 2-byte field before the data
   * indicating how big the next data block is (minus these two bytes).
   *
   * @return The number of bytes remaining in the given buffer.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
  int sendPacket(ByteBuffer data) throws IOException {

    // Taken before any send, so the returned count does not depend on how far sending moves the
    // buffer.
    int count = data.remaining();

    if (logger.isDebugEnabled()) {
      logger.debug(count + " bytes to send in packetization mode " + packetization);
    }
    switch (packetization) {
      case PACKET_PRESERVED:
      case BYTE_STREAM:
        /* No special handling for packet mode nor for stream mode */
        break;
      // Header framing prefixes a big-endian 2-byte length that excludes itself. For 300 bytes of
      // data the prefix is 0x01 0x2C.
      default:
        ByteBuffer b = ByteBuffer.allocate(2);
        b.putShort((short)count);
        b.flip();
        ioClient.send(b);
    }

    ioClient.send(data);
    return count;
  }

  void close() {

    /* idempotence */
    if (closed) {
      return;
    }

    // The disconnect comes first so a read pending in the helper can end. The join waits at most 5
    // seconds, and the handler is marked closed either way.
    try {
      ioClient.disconnect();
    }
    catch (IOException x) {

      logger.error("EXCEPTION WHILE DISCONNECTING ", x);
    }

    if (asyncHelper != null && asyncHelper.isAlive()) {
      asyncHelper.interrupt();
      try {
        asyncHelper.join(5000);
      }
      catch (InterruptedException x) {
        logger.error("EXCEPTION WHILE JOINING ASYNC_HELPER", x);
      }
      asyncHelper = null;
    }

    closed = true;
  }

  private class IoClientAsyncHelper implements Runnable {

    ByteBuffer firstPacket;

    IoClientAsyncHelper(ByteBuffer firstPacket) {
      this.firstPacket = firstPacket;
    }

    public void run() {
      if (logger.isDebugEnabled()) {
        logger.debug("IoClient: " + getIoClientDescription());
      }
      if (!queueSimpleEvent(80, 0, "STARTING...")) {
        return;
      }
      packetReader();
      if (logger.isDebugEnabled()) {
        logger.debug("TERMINATING");
      }
      queueSimpleEvent(81, 0, "STOPPING...");
    }

    void packetReader() {

      // In BYTE_STREAM mode a client reads 4 bytes up front and queues them as their own data
      // event before FPDU-sized reads begin. A server gets its first bytes from the constructor
      // instead.
      if (!isServer && packetization == BYTE_STREAM) {
        try {
          firstPacket = ioClient.read(4);
        }
        catch (IOException x) {
          logger.error("Unexpected exception", x);
        }
      }
      if (firstPacket != null) {
        eventQueue.put(new EventQueue.EventNetDataInd(100, firstPacket));
      }

      while (true) {
        ByteBuffer b;
        // An IOException ends the loop quietly, like a closed connection. Any other exception is
        // logged and also ends it. A refused put stops reading too, and run then queues the
        // stopping event.
        try {
          b = readPacket();
        }
        catch (IOException x) {
          b = null;
          break;
        }
        catch (Exception x) {
          logger.error("Unexpected exception", x);
          break;
        }
        if (b == null) {
          break;
        }
        boolean queued = eventQueue.put(new EventQueue.EventNetDataInd(100, b));
        if (!queued) {
          break;
        }
      }
    }

    ByteBuffer readPacket() throws IOException {
      ByteBuffer b;
      switch (packetization) {
        case PesitNetworkHandler.PACKET_PRESERVED:
          b = ioClient.readPacket();
          break;
        case PesitNetworkHandler.BYTE_STREAM:
          b = readASingleFPDUAsAPacket();
          break;
        default:
          b = ioClient.read(2);
          if (b != null) {
            // The length is unsigned, so bytes 0x80 0x00 give 32768, not a negative count.
            int count = b.getShort() & 0xffff;
            if (logger.isDebugEnabled()) {
              logger.debug("READING A PACKET DATA OF SIZE " + count);
            }
            b = ioClient.read(count);
          }
      }

      if (logger.isDebugEnabled()) {
        if (b != null) {
          logger.debug(b.limit() + " BYTES IN THIS PACKET");
        }
        else {
          logger.debug("NETWORK CONNECTION DOWN");
        }
      }
      return b;
    }

    ByteBuffer readASingleFPDUAsAPacket() throws IOException {
      // The first two bytes hold the FPDU size, which includes the six header bytes.
      ByteBuffer b0 = ioClient.read(6);
      if (b0 == null) {
        return null;
      }
      int size = b0.getShort() & 0xffff;
      // Sizes below 6 are refused because size - 6 would be a negative read length.
      if (size < 6) {
        throw new IOException("Invalid FPDU size " + size);
      }
      ByteBuffer b1 = ioClient.read(size - 6);
      if (b1 == null) {
        return null;
      }
      // The result holds the whole FPDU, header included. A size of 30 reads 24 more bytes and
      // yields a 30-byte buffer.
      ByteBuffer b = ByteBuffer.allocate(size);
      b.put((byte)((size >> 8) & 0xff));
      b.put((byte)((size >> 0) & 0xff));
      // Copy the remaining four header bytes
      for (int i = 0; i < 4; ++i) {
        b.put(b0.get());
      }
      // Then copy the rest of the FPDU
      for (int i = 6; i < size; ++i) {
        b.put(b1.get());
      }
      b.flip();
      return b;
    }
  }

  boolean queueSimpleEvent(int name, int code, String msg) {
    return eventQueue.put(new EventQueue.EventMisc(name, code, msg));
  }

  String getIoClientDescription() {
    return "name=" + ioClient.getClientName() + ", remote description=" +
        ioClient.getRemoteDescription() + " preservePacketBoundaries=" +
        ioClient.preservesPacketBoundaries();
  }

  String getAsyncHelperDescription() {
    return "thread id= " + asyncHelper.getId();
  }

  ByteBuffer guessPacketizationMethodFromPesitLogon() throws IOException {

    // A 2-byte value of 24 means header framing, and the 24 bytes after it are read. Any other
    // value starts a byte-stream FPDU: 22 more bytes are read and put back behind the two already
    // taken, giving 24 bytes either way.
    ByteBuffer b = ioClient.read(2);
    if (b == null) {
      return b;
    }
    int size = b.getShort();

    if (size == 24) {
      packetization = PACKET_HEADER;
      b = ioClient.read(24);
    }
    else {
      packetization = BYTE_STREAM;
      /* reconstruct the header */
      ByteBuffer b1 = ioClient.read(22);
      if (b1 == null) {
        return b1;
      }
      b = ByteBuffer.allocate(24);
      b.put((byte)((size >> 8) & 0xff));
      b.put((byte)((size >> 0) & 0xff));
      for (int i = 0; i < 22; ++i) {
        b.put(b1.get());
      }
      b.flip();
    }
    return b;
  }
}
