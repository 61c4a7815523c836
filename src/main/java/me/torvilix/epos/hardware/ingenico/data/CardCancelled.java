/*
 * Declares an empty class with no fields or methods.
 */
package me.torvilix.epos.hardware.ingenico.data;

public class CardCancelled {
}
