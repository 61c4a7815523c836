package com.valrefen.poilib.sigcap;

/**
 * A SigCapPoint is an object rendering of a single point in a signature.
 */
public class SigCapPoint {

  /**
   * A representation of a SigCapPoint when the pen is up (i.e. not on the capture area).
   */
  public static final SigCapPoint PEN_UP = new SigCapPoint((short) -1, (short) -1);

  /**
   * The x coordinate of the SigCapPoint.
   */
  private final short x;

  /**
   * The y coordinate of the SigCapPoint.
   */
  private final short y;

  /**
   * Creates a new SigCapPoint at the desired coordinates.
   *
   * @param x The x coordinate.
   * @param y The y coordinate.
   */
  public SigCapPoint(int x, int y) {
    // The cast keeps only the low 16 bits, so an out-of-range value wraps. For example, 65535
    // becomes -1, and the result can look like a pen-up point.
    this((short) x, (short) y);
  }

  /**
   * Creates a new SigCapPoint at the desired coordinates.
   *
   * @param x The x coordinate.
   * @param y The y coordinate.
   */
  public SigCapPoint(short x, short y) {
    this.x = x;
    this.y = y;
  }

  /**
   * A convenience method to check for PenState.UP.
   *
   * @return Whether this point is equivalent to PenState.UP.
   */
  public boolean isPenUp() {
    // This compares coordinates rather than identity, so any point built at (-1, -1) counts as pen
    // up, not just the PEN_UP constant.
    return this.x == -1 && this.y == -1;
  }

  /**
   * Fetches the X coordinate of this point.
   *
   * @return The X coordinate of this point.
   */
  public short getX() {
    return this.x;
  }

  /**
   * Fetches the Y coordinate of this point.
   *
   * @return The Y coordinate of this point.
   */
  public short getY() {
    return this.y;
  }

  @Override
  public String toString() {
    return "SigCapPoint{" + "x=" + x + ", y=" + y + '}';
  }

}
