/*
 * Signature data formats; SigCapResponse tags its data with one.
 */
package com.valrefen.poilib.sigcap;

public enum SignatureFormat {
  SCD1
}
