/*
 * Has no fields or methods, so an instance carries no data at all.
 */
package me.torvilix.epos.connect.fiskaly.data.client.register;

public class EMPTYBODY {
}
