/*
 * Root object Order2Json serializes; its one field becomes the top-level "Tra" key.
 */
package me.torvilix.epos.fiscal.model;

public class Transaction {
    public Tra Tra ;
}
