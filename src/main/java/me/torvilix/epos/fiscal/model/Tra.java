/*
 * Middle level of the request, nesting ESR inside the "Tra" object.
 */
package me.torvilix.epos.fiscal.model;

public class Tra {
    public ESR ESR;
}
