package com.valrefen.poilib.sigcap;

/**
 * This class represents intermediate state for decoding sig cap data into SigCapPoint objects.
 */
public class SigCapDecodeNode {

  private boolean isSuspect;

  /**
   * A new node starts with the pen up, at PEN_UP, and not suspect, so decoding begins as if no
   * stroke is in progress.
   */
  private SigCapPenState penState = SigCapPenState.UP;

  private SigCapPoint position = SigCapPoint.PEN_UP;

  /**
   * Whether the decoded signature is suspect in terms of forgery or not.
   * 
   * @return Whether the signature is suspect or not.
   */
  public boolean isSuspect() {
    return isSuspect;
  }

  /**
   * Sets the suspect state of this signature.
   * 
   * @param isSuspect The signature suspect state.
   */
  public void setSuspect(boolean isSuspect) {
    this.isSuspect = isSuspect;
  }

  /**
   * Reports the current pen state in the signature.
   * 
   * @return The current pen state as a SigCapPenState enum.
   */
  public SigCapPenState getPenState() {
    return penState;
  }

  /**
   * Sets the pen state to the specified pen state value.
   * 
   * @param penState The pen state to set.
   */
  public void setPenState(SigCapPenState penState) {
    this.penState = penState;
  }

  /**
   * Reports the signature point position represented by this node.
   * 
   * @return The signature point represented by this node.
   */
  public SigCapPoint getPosition() {
    return position;
  }

  /**
   * Sets the position (signature point) represented by this node.
   * 
   * @param position The signature point to set declared by this node.
   */
  public void setPosition(SigCapPoint position) {
    this.position = position;
  }

  /**
   * Returns a view copy of this SigCapDecodeNode - this does not deep copy the position (signature
   * point) because it is constant.
   * 
   * @return The copy of this node.
   */
  public SigCapDecodeNode copy() {
    // This is a shallow copy. Sharing the position is enough because SigCapPoint has only final
    // fields.
    final SigCapDecodeNode node = new SigCapDecodeNode();
    node.isSuspect = isSuspect;
    node.penState = penState;
    node.position = position;
    return node;
  }

}
