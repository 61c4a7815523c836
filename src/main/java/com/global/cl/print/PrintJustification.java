/*
 * Line alignment; printLines sends it as lowercase left, center or right.
 */
package com.global.cl.print;

public enum PrintJustification {
    LEFT,
    CENTER,
    RIGHT
}
