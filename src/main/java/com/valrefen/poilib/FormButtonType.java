package com.valrefen.poilib;

/**
 * Kinds of buttons that frontend will understand and be able to display.
 */
public enum FormButtonType
{
    /**
     * Standard kind of button, normally clickable once and sending signal back to backend
     */
    STANDARD,
    /**
     * Kind of button which can be clicked on and off multiple times before form is submitted
     */
    CHECKBOX,
    /**
     * Kind of "checkbox" button which are mutually exclusive - only one of each group can represent "true" signal
     */
    RADIO,
    /**
     * Placeholder mostly, not displayed to user on frontend but sent server side so that server can get the key/value in input.
     */
    NONE
}
