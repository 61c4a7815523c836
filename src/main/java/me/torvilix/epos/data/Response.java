package me.torvilix.epos.data;

/**
 * An XML answer read by Utils.getResponseFromXML; an answer that does not map gives an empty one.
 */
public class Response {
}
