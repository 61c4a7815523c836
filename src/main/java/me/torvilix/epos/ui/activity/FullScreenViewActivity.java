/*
 * Declares an empty class with no fields, methods or base type.
 */
package me.torvilix.epos.ui.activity;

public class FullScreenViewActivity {
}
