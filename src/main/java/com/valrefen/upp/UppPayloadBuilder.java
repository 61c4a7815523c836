/*
 * Builds a UPP message payload as bytes through chained add calls and returns it with build.
 * Strings are encoded in the UPP charset unless UTF-8 is asked for. Numbers become ASCII decimal
 * text, booleans become '1' or '0', and fs and gs insert separator bytes.
 */
package com.valrefen.upp;

import com.valrefen.poilib.util.Ascii;
import com.valrefen.poilib.util.ByteBuilder;
import com.valrefen.poilib.util.ByteUtil;
import com.valrefen.poilib.util.ImmutableByteBuffer;

public class UppPayloadBuilder
{
  private final ByteBuilder builder;

  public UppPayloadBuilder()
  {
    builder = new ByteBuilder(32);
  }

  public int size()
  {
    return builder.size();
  }

  public UppPayloadBuilder add(final String string, boolean utf8)
  {
    if(utf8)
    {
      builder.add(string.getBytes(UppConstants.UTF8_CHARSET));
    }
    else
    {
      builder.add(string.getBytes(UppConstants.UPP_CHARSET));
    }
    return this;
  }

  public UppPayloadBuilder add(final String string)
  {
    builder.add(string.getBytes(UppConstants.UPP_CHARSET));
    return this;
  }

  /**
   * Null or empty strings add nothing, whereas add(String) would throw NullPointerException on
   * null.
   */
  public UppPayloadBuilder addSafe(final String string)
  {
    if (string != null && !string.isEmpty())
    {
      add(string);
    }
    return this;
  }

  public UppPayloadBuilder add(final byte[] bytes)
  {
    builder.add(bytes);
    return this;
  }

  public UppPayloadBuilder add(final ImmutableByteBuffer byteBuffer)
  {
    builder.add(byteBuffer);
    return this;
  }

  public UppPayloadBuilder add(final boolean value)
  {
    builder.add(value ? (byte) '1' : (byte) '0');
    return this;
  }

  public UppPayloadBuilder add(final byte value)
  {
    builder.add(value);
    return this;
  }

  /**
   * Writes decimal digits with no padding, e.g. 42 adds '4','2' and -7 adds '-','7'.
   */
  public UppPayloadBuilder add(final int value)
  {
    builder.add(String.valueOf(value).getBytes(UppConstants.UPP_CHARSET));
    return this;
  }

  public UppPayloadBuilder add(final short value)
  {
    builder.add(String.valueOf(value).getBytes(UppConstants.UPP_CHARSET));
    return this;
  }

  public UppPayloadBuilder add(final short value, int length)
  {
    builder.add(Ascii.writeIntToBytes(value, length));
    return this;
  }

  public UppPayloadBuilder add(final int value, int length)
  {
    builder.add(Ascii.writeIntToBytes(value, length));
    return this;
  }

  // fs = field separator (1 byte)
  public UppPayloadBuilder fs()
  {
    builder.add((byte) 28);
    return this;
  }

  // fs = field separator (count)
  public UppPayloadBuilder fs(int count)
  {
    builder.add(ByteUtil.repeat((byte) 28, count));
    return this;
  }

  // gs = group separator
  public UppPayloadBuilder gs()
  {
    builder.add((byte) 29);
    return this;
  }

  /**
   * The check runs before any byte is added, so a rejected index leaves the builder unchanged; an
   * accepted one goes out as unpadded decimal, e.g. 7 adds the single byte '7'.
   */
  public UppPayloadBuilder addConfigIndex(final short configIndex)
  {
    // 0 - 9999
    if (configIndex > 9999 || configIndex < 0)
    {
      throw new IllegalArgumentException("Invalid config index!");
    }

    return add(configIndex);
  }

  public byte[] build()
  {
    return builder.toArray();
  }
}
