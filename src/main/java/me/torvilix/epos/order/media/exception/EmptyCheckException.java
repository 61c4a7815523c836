/*
 * Checked exception that the base media handler throws to reject an empty order.
 */
package me.torvilix.epos.order.media.exception;

public class EmptyCheckException extends Exception {

}
