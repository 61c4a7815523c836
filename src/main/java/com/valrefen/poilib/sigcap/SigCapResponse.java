package com.valrefen.poilib.sigcap;

/**
 * The SigCapResponse data class here represents signature data being returned after a successful
 * sig cap attempt/session. The signature could be in SCD1 format or presumably could be in other
 * formats.
 */
public final class SigCapResponse {

  /**
   * The format of the signature data.
   */
  private final SignatureFormat format;

  /**
   * The signature data instance.
   */
  private final Object data;

  /**
   * Constructs a new SigCapResponse completely from the specified data. This constructor is private
   * and should not be used directly. Instead, a static convenience method should be used to create a
   * new instance of this object (i.e. scd1(SigCapData data)).
   *
   * @param format The format of the signature data.
   * @param data The data of the signature.
   */
  private SigCapResponse(SignatureFormat format, Object data) {
    // Because the constructor is private, format and data are always set together by a factory
    // such as scd1. This is what makes the cast in getSCD1Data match the format.
    this.format = format;
    this.data = data;
  }

  /**
   * A convenience method to create an SCD1 signature response.
   *
   * @param data The signature data represented in SCD1 format.
   * @return The SCD1 sig cap response.
   */
  public static SigCapResponse scd1(SigCapData data) {
    // A null data argument is accepted here, and getSCD1Data will then return null even though the
    // format is SCD1.
    return new SigCapResponse(SignatureFormat.SCD1, data);
  }

  /**
   * Reports the signature format of this SigCapResponse.
   *
   * @return The format of the signature data.
   */
  public SignatureFormat getFormat() {
    return this.format;
  }

  /**
   * Fetches the signature data itself contained in this SigCapResponse.
   *
   * @return The signature data.
   */
  public Object getData() {
    return this.data;
  }

  /**
   * Fetches the SCD1 signature data. If this is called on something other than an SCD1 signature,
   * this will return null indicating that an instance of SigCapData does not exist at this location.
   *
   * @return The SCD1 signature data itself.
   */
  public SigCapData getSCD1Data() {
    // Callers cannot tell a response in another format from an SCD1 response holding null data,
    // since both return null.
    if (this.format == SignatureFormat.SCD1) {
      return (SigCapData) this.data;
    } else {
      return null;
    }
  }

}
