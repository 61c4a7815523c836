/*
 * Reads a PIN block and its KSN from a 36-byte ASCII buffer, usually taken from chip tag 153.
 */
package com.valrefen.upp.card;

import com.valrefen.poilib.PinData;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;

import java.nio.charset.StandardCharsets;

/** PIN Entry retrieval. {@link #getFromTagsIfExists(ChipTagHolder)}  */
public final class UppPinData implements PinData {
  private final String pinBlock;
  private final String pinKsn;

  /**
   * Returns null when tag 153 is absent. If the tag is present but its value is not 36 bytes, the
   * constructor throws.
   */
  public static UppPinData getFromTagsIfExists(final ChipTagHolder tagHolder) {
    // tag 99 (153)
    final ChipTag field99 = tagHolder.get(153);
    if(field99 != null){
      return new UppPinData(ImmutableByteBuffer.create(field99.getValue()));
    }
    return null;
  }

  public UppPinData(final ImmutableByteBuffer buffer) {
    // The required 36 bytes are 16 characters of PIN block followed by 20 characters of KSN.
    if (buffer.size() != 36) {
      throw new IllegalArgumentException("Not valid pin data to parse");
    }

    // 16 chars, pinblock
    final ByteScanner scanner = new ByteScanner(buffer, StandardCharsets.US_ASCII);
    pinBlock = scanner.readString(16);
    // Takes the remaining 20 characters.
    pinKsn = scanner.readRestAsString();
  }

  @Override
  public String pinBlock() {
    return pinBlock;
  }

  @Override
  public String pinKsn() {
    return pinKsn;
  }
}
