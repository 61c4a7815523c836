package com.valrefen.poilib;

import java.util.Arrays;

/**
 * Contains data of FormsResponse and has convenience to check if request was successful and if so which buttons
 * were pressed during request. Also, contains data that was inputted.
 */
public class FormsResponseMessage
{
    /**
     * <p>
     * Whether or not the form request was a success.
     * </p>
     */
    private final boolean success;
    /**
     * <p>
     * Characters that represent the button that was pushed. Buttons are understood as reserved codes between backend
     * and frontend.
     * </p>
     *
     * @see Character
     */
    private final Character[] selectedButtons;

    /**
     * <p>All other data that was entered during form request</p>
     */
    private final String input;

    /**
     * The selected buttons and the input are null unless supplied, so callers must check for null
     * rather than an empty value.
     */
    public FormsResponseMessage(boolean success)
    {
        this(success, null, null);
    }

    public FormsResponseMessage(boolean success, String input)
    {
        this(success, null, input);
    }

    public FormsResponseMessage(boolean success, final Character[] selectedButtons)
    {
        this(success, selectedButtons, null);
    }

    /**
     * The array is stored without copying, so the caller and getSelectedButtons share it.
     */
    public FormsResponseMessage(boolean success, final Character[] selectedButtons, String input)
    {
        this.success = success;
        this.selectedButtons = selectedButtons;
        this.input = input;
    }

    public boolean isSuccess()
    {
        return success;
    }

    /**
     * May return null; the input text has no getter and is exposed only through toString.
     */
    public Character[] getSelectedButtons()
    {
        return selectedButtons;
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints "null" for a missing selection.
        return "FormsResponseMessage{" +
            "success=" + success +
            ", selectedButtons=" + Arrays.toString(selectedButtons) +
            ", input=" + input +
            '}';
    }
}
