/*
 * Names which side of an amount a currency symbol is placed on.
 */
package com.valrefen.poilib.currency;

public enum Placement
{
    Right,
    Left
}
