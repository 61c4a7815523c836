package com.valrefen.poilib.sigcap;

import java.util.Arrays;

/**
 * A SigCapData is an object rendering of a device's signature capture data. This object stores a
 * multitude of signature data points combined with points that represent where the pen was lifted
 * from the tablet/device (see SigCapPoint.PEN_UP), and some metadata about the signature.
 *
 */
public abstract class SigCapData {

  /**
   * The array is stored and returned without a copy, so any change made through getPoints shows up
   * in this object as well. Entries equal to SigCapPoint.PEN_UP mark where the pen was lifted
   * between strokes.
   */
  private final SigCapPoint[] points;
  private final int width;
  private final int height;
  private final boolean suspect;

  /**
   * Constructs a SigCapData object on the specified points, expected width, expected height, and
   * suspicious property.
   *
   * @param points The signature data points as an array of SigCapPoints.
   * @param width The expected width of a translation of the specified signature data.
   * @param height The expected height of a translation of the specified signature data.
   * @param suspect Whether the signature points collected have properties suggesting the signature was possibly
   *            forged.
   */
  protected SigCapData(SigCapPoint[] points, int width, int height, boolean suspect) {
    this.points = points;
    this.width = width;
    this.height = height;
    this.suspect = suspect;
  }

  /**
   * Fetches the signature data points.
   *
   * @return The signature data points.
   */
  public SigCapPoint[] getPoints() {
    return points;
  }

  /**
   * Fetches the expected width of the signature data set.
   *
   * @return The signature data width.
   */
  public int getWidth() {
    return width;
  }

  /**
   * Fetches the expected height of the signature data set.
   *
   * @return The signature capture height.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Whether the signature points collected have properties suggesting the signature was forged.
   *
   * @return Whether the signature was possibly forged.
   */
  public boolean isSuspect() {
    return suspect;
  }

  @Override
  public String toString() {
    // Arrays.toString prints "null" for a null points array, so this never throws.
    return "SigCapData{" + "points=" + Arrays.toString(points) + ", width=" + width + ", height="
        + height + ", suspect=" + suspect + '}';
  }
}
