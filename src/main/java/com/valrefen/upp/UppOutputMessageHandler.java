/*
 * Writes UPP frames to an output stream. writeMessage builds STX, the ID bytes, the payload, ETX
 * and an LRC in one reused buffer, writes them in a single call, and hands the same bytes to the
 * debug logger. Heartbeats bypass the buffer and are logged only on every tenth send. Single-byte
 * ACKs can have one log line suppressed through ignoreNextAckLogging.
 */
package com.valrefen.upp;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;

public final class UppOutputMessageHandler implements AutoCloseable
{
  private static final int MAX_HEARTBEATS_UNTIL_LOG = 10;
  private static final byte[] ACK_MESSAGE = {(byte) 0x06};
  private static final byte[] NAK_MESSAGE = {(byte) 0x15};

  private final OutputStream out;
  private final byte[] buffer;
  private UppMessageDebugLogger messageDebugLogger;
  private int heartbeatsSinceLastLog = 0;
  private boolean ignoreNextAckLogging = false;

  public UppOutputMessageHandler(OutputStream out, UppMessageDebugLogger messageDebugLogger)
  {
    if(out == null)
    {
      throw new IllegalArgumentException("Need a valid outputstream!");
    }

    this.out = out;
    // Reused for every message, so its bytes are only meaningful until the next writeMessage.
    this.buffer = new byte[16384];
    this.messageDebugLogger = messageDebugLogger;
  }

  public void setLogger(Logger logger)
  {
    messageDebugLogger.setLogger(logger);
  }

  public void setDebugLogger(UppMessageDebugLogger logger)
  {
    messageDebugLogger = logger;
  }

  public void writeMessage(final UppMessageId messageId, final byte[] payload) throws IOException
  {
    if(messageId == null || payload == null)
    {
      throw new IllegalArgumentException("Cannot have null arguments for writeMessage!");
    }

    // Leaves 6 bytes of the 16384-byte buffer for the framing around the payload.
    if(payload.length > 16378)
    {
      throw new IllegalArgumentException("Payload exceeds max message size (4Kb)!");
    }

    if(messageId == UppMessageId.HEARTBEAT)
    {
      sendHeartbeat();
      return;
    }

    final int idOffset = 1;
    // LRC starts with the ETX byte
    byte lrcCheckVal = (byte)(messageId.getLrcCheckValue() ^ 3);
    // STX
    buffer[0] = 2;

    // writeIdBytes returns the index just past the ID bytes, where the payload starts. The LRC
    // XORs the ID check value, ETX and each payload byte, but not STX: check value 0x41 with
    // payload {0x31} gives 0x41^0x03^0x31 = 0x73.
    int payloadOffset = messageId.writeIdBytes(buffer, idOffset);

    for (byte b : payload)
    {
      buffer[payloadOffset] = b;
      lrcCheckVal ^= b;
      payloadOffset++;
    }

    // ETX
    buffer[payloadOffset] = 3;
    payloadOffset++;
    buffer[payloadOffset] = lrcCheckVal;
    payloadOffset++;

    out.write(buffer, 0, payloadOffset);

    if (messageDebugLogger != null)
    {
      messageDebugLogger.logDebugMessage(buffer, 0, payloadOffset);
    }
  }

  private void sendHeartbeat() throws IOException
  {
    this.heartbeatsSinceLastLog++;
    out.write(UppMessageConstants.HEARTBEAT_PAYLOAD, 0, UppMessageConstants.HEARTBEAT_PAYLOAD.length);

    if(this.messageDebugLogger != null)
    {
      if(this.heartbeatsSinceLastLog == MAX_HEARTBEATS_UNTIL_LOG)
      {
        // The counter rises on every heartbeat but resets only here, so with a debug logger set,
        // one line appears per ten heartbeats.
        this.messageDebugLogger.log(LogLevel.DEBUG, "(HEARTBEAT) [STX]x[ETX][LRC=123]");
        this.heartbeatsSinceLastLog = 0;
      }
    }
  }

  public void writeAck() throws IOException
  {
    out.write(ACK_MESSAGE);
    if (!this.ignoreNextAckLogging && messageDebugLogger != null)
    {
      messageDebugLogger.log(LogLevel.DEBUG, "Sent ACK");
    }
    // Cleared after every ACK, so one call suppresses at most one log line.
    this.ignoreNextAckLogging = false;
  }

  void ignoreNextAckLogging()
  {
    this.ignoreNextAckLogging = true;
  }

  @Override
  public void close() throws IOException
  {
    this.out.close();
  }
}
