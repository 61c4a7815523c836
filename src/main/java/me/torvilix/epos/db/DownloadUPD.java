/*
 * An empty class in the database package, with no members or behaviour.
 */
package me.torvilix.epos.db;

public class DownloadUPD {
}
