/*
 * Turns one framed UPP message into a single readable DEBUG log line tagged RX for the input side
 * or TX for the output side. The frame is an STX byte 2, the message ID and payload, an ETX byte
 * 3, then an LRC byte. logDebugMessage checks the frame bytes and reads the message ID. It then
 * skips the message, masks its body, logs only its leading part, or renders it in full through
 * formatInnerMessage between a name prefix and an LRC suffix. Malformed frames are logged as an
 * error text plus a hex dump.
 */
package com.valrefen.upp;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.chip.KnownTagIds;
import com.valrefen.poilib.util.Hex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class UppMessageDebugLogger
{
  /**
   * Formatted with each tag ID in upper-case hex, e.g. tag 0x1F gives (T1F)(.*?)(\[FS\]); the lazy
   * group stops at the first [FS] marker that formatInnerMessage writes for byte 0x1C.
   */
  private static final String TAG_REGEX = "(T%X)(.*?)(\\[FS\\])";
  private static final String SENSITIVE_DATA = "[******************]";
  private final List<Pattern> regex;
  private Logger logger = new LogShim(null);
  private final List<String> prefixTags;

  private static final String IN_PREFIX = "RX";
  private static final String OUT_PREFIX = "TX";
  private static final String MISSING_ETX_BYTE = "REQUEST_FAILED: Missing ETX byte!";
  private static final String INVALID_MESSAGE_ERROR = "REQUEST_FAILED: Bytes do not represent a valid message!";
  private final boolean isInputDebugger;

  public UppMessageDebugLogger(final boolean isInputDebugger)
  {
    // Every line this instance logs carries this single tag.
    this.prefixTags = Collections.singletonList(isInputDebugger ? IN_PREFIX : OUT_PREFIX);

    this.isInputDebugger = isInputDebugger;
    this.regex = new ArrayList<>();
    for(int tag : KnownTagIds.getDoNotLogTags())
    {
      this.regex.add(Pattern.compile(String.format(TAG_REGEX, tag)));
    }
  }

  public void setLogger(Logger logger) { this.logger = logger; }

  /**
   * Logs the error text, then the whole frame from offset as space-separated hex.
   */
  private void logError(String culprit, int offset, int length, byte[] array)
  {
    logger.log(LogLevel.DEBUG, prefixTags, culprit);
    String errorMessage = Hex.encode(array, offset, length, ' ');
    logger.log(LogLevel.DEBUG, prefixTags, errorMessage);
  }

  public boolean willLog(LogLevel level)
  {
    return logger.willLog(level);
  }

  public void log(LogLevel level, String message)
  {
    logger.log(level, this.prefixTags, message);
  }

  /**
   * length must cover STX through the LRC byte: offset 0 and length 10 put ETX at index 8 and LRC
   * at 9, and the ID starts at index 1.
   */
  public void logDebugMessage(final byte[] array, final int offset, final int length)
  {
    final byte stx = array[offset];

    // STX
    if (stx != 2)
    {
      logError(INVALID_MESSAGE_ERROR, offset, length, array);
      return;
    }

    final int etxOffset = offset + length - 2;
    final byte etx = array[etxOffset];

    // ETX
    if (etx != 3)
    {
      logError(MISSING_ETX_BYTE, offset, length, array);
      return;
    }

    final byte lrc = array[etxOffset + 1];
    final int messageOffset = offset + 1;
    final UppMessageId messageId = UppMessageId.getId(array, messageOffset);
    int fileOperation = 0;
    if (messageId == UppMessageId.FILE_WRITE)
    {
      final int operationOffset = messageOffset + 3;

      // Output file-writes whose operation byte (messageOffset + 3) is not 53 or 57 are dropped
      // for operation '2' and otherwise cut short; an input reply of '0' followed directly by ETX
      // is not logged.
      if (!isInputDebugger && isFileWriteOperation(array[operationOffset]))
      {
        if (array[operationOffset] == '2') { return; }
        fileOperation = 1;
      }
      else if (isInputDebugger && isFileWriteSuccessMessage(array, operationOffset))
      {
        return;
      }
    }
    else if (messageId == UppMessageId.CARD_READ || messageId == UppMessageId.ENC_READ)
    {
      final int operationOffset = messageOffset + 3;
      if (isInputDebugger && (array[operationOffset] == '0')) { return; }
    }
    else if (shouldNotLog(messageId))
    {
      // Keeps only the name and LRC; the body is replaced by the mask.
      logger.log(LogLevel.DEBUG,
                 prefixTags,
                 String.format("%s%s%s",
                               getLogPrefix(messageId.name()),
                               SENSITIVE_DATA,
                               getLogSuffix(array[etxOffset + 1])));
      return;
    }

    final StringBuilder messagePayloadBuffer = new StringBuilder(getLogPrefix(messageId.name()));
    if (fileOperation != 0)
    {
      int startOfRange = messageOffset;
      // Stops at messageOffset plus the value from getFileWriteLength, so the rest of the frame is
      // left out of the log.
      formatInnerMessage(messagePayloadBuffer, array, startOfRange, startOfRange + getFileWriteLength(array, messageOffset));
    }
    else
    {
      formatInnerMessage(messagePayloadBuffer, array, messageOffset, etxOffset);
    }
    messagePayloadBuffer.append(getLogSuffix(lrc));

    // Only input EMV messages go through the tag masks.
    logger.log(LogLevel.DEBUG, this.prefixTags,
               (messageId.equals(UppMessageId.EMV_MESSAGE) && this.isInputDebugger)
               ? cleanSensitiveData(messagePayloadBuffer.toString())
               : messagePayloadBuffer.toString());
  }

  private boolean isFileWriteSuccessMessage(final byte[] array, final int hoperationOffset)
  {
    return (array[hoperationOffset] == '0') && array[hoperationOffset + 1] == 3;
  }

  private boolean shouldNotLog(UppMessageId messageId)
  {
    return (messageId.equals(UppMessageId.PIN_ENTRY) && isInputDebugger)
           || messageId.equals(UppMessageId.MAC_CALC)
           || messageId.equals(UppMessageId.SET_SESSION_KEY);
  }

  /**
   * Each pattern replaces only its first match, T-tag and [FS] marker included, e.g. T1F1234[FS]
   * becomes the mask, so a tag that appears twice keeps its second value.
   */
  private String cleanSensitiveData(String message)
  {
    for(Pattern pattern : this.regex)
    {
      message = pattern.matcher(message).replaceFirst(SENSITIVE_DATA);
    }

    return message;
  }

  /**
   * Returns 13 unless the operation byte is '0' or '1'; then it scans from absolute index 13, not
   * from offset, and returns the index of the first byte 28, e.g. 20. With no byte 28 after index
   * 13 it throws ArrayIndexOutOfBoundsException.
   */
  private int getFileWriteLength(byte[] buffer, int offset)
  {
    int op = offset + 3;

    int length = 13;

    if ((buffer[op] == '0') || (buffer[op] == '1'))
    {
      while (buffer[length] != (byte)28)
      {
        ++length;
      }
    }

    return length;
  }

  private String getLogPrefix(String messageName)
  {
    return String.format("(%s) [STX]", messageName);
  }

  private String getLogSuffix(byte lrc)
  {
    // The LRC is a signed byte, so 0xC8 prints as -56.
    return String.format(Locale.US, "[ETX][LRC=%d]", lrc);
  }

  private boolean isFileWriteOperation(byte b)
  {
    return (b != 53) && (b != 57);
  }

  /**
   * Renders buffer[offset, endOffset) as text with 0x1D as [GS] and 0x1C as [FS]; other bytes are
   * cast straight to char, so bytes from 0x80 up sign-extend into U+FF80 to U+FFFF.
   */
  public static void formatInnerMessage(StringBuilder stringBuilder, byte[] buffer, int offset, int endOffset)
  {
    int i;
    for (i = offset; i < endOffset; i++)
    {
      char array_data = (char)buffer[i];

      switch (array_data)
      {
        case (char)0x1D:
          stringBuilder.append("[GS]");
          break;
        case (char)0x1C:
          stringBuilder.append("[FS]");
          break;
        default:
          stringBuilder.append(array_data);
      }
    }
  }
}
