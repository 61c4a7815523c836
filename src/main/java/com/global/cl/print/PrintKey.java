/*
 * Keys for Print's request and result maps; value types vary per key.
 */
package com.global.cl.print;

public enum PrintKey {
    ErrorCode,
    ErrorText,
    DiacriticSupport,
    Font,
    CharsPerLine,
    Lines,
    Path,
    Status,
    IsByLine,
    BufferLine,
    ImageData
}
