/*
 * Empty class with no fields; PayResult keeps one as a reference.
 */
package me.torvilix.epos.connect.crypto.pojo;

public class Customer_provided_info {
}
