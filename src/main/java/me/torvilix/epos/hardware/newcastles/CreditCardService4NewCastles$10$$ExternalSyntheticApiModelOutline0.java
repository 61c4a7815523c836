/*
 * Declares an empty final public class with no members at all.
 */
package me.torvilix.epos.hardware.newcastles;

public final class CreditCardService4NewCastles$10$$ExternalSyntheticApiModelOutline0
{
}
