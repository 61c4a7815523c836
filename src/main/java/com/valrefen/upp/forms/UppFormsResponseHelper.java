/*
 * Converts a device reply into a FormsResponseMessage holding a success flag and, for form entry,
 * the pressed button ids. Each parser treats a first byte of '0' as success and reads button ids
 * from later data bytes.
 */
package com.valrefen.upp.forms;

import com.valrefen.poilib.FormButtonType;
import com.valrefen.poilib.FormsResponseMessage;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppMessage;

import java.util.ArrayList;
import java.util.List;

public class UppFormsResponseHelper {
    public static FormsResponseMessage parseResponse(UppMessage message, FormButtonType formButtonType) {
        switch (message.getId()) {
            case FORM_ENTRY:
                switch (formButtonType) {
                    case STANDARD:
                        return parseStandardResponse(message);

                    case RADIO:
                        return parseRadioResponse(message);

                    case CHECKBOX:
                        return parseCheckboxResponse(message);
                }

                break;

            // Succeeds only when the first byte is '0' and data byte 1 is '@'; the length check
            // keeps data[1] in range for short replies.
            case TERMS_AND_COND:
                byte[] data = message.getData().toArray();
                return new FormsResponseMessage(message.getFirstByte() == '0' && data.length >= 2 && data[1] == '@');
        }

        // Reached by any other message id, and by FORM_ENTRY with a button type that no case
        // handles, such as NONE.
        return new FormsResponseMessage(false);
    }

    private static FormsResponseMessage parseStandardResponse(UppMessage message) {
        ImmutableByteBuffer messageData = message.getData();
        // Only a reply of exactly two bytes yields a button: "0A" gives success with button 'A';
        // any other length gives an empty array.
        Character[] pressedButtons = messageData.size() == 2 ? new Character[]{(char) messageData.get(1)} : new Character[]{};
        return new FormsResponseMessage(message.getFirstByte() == '0', pressedButtons);
    }

    private static FormsResponseMessage parseCheckboxResponse(UppMessage message) {
        byte[] messageData = message.getData().toArray();

        List<Character> pressedButtons = new ArrayList<>();

        if (messageData.length > 2) {
            // Reads even-index bytes as ids, each followed by its state byte: "0xA1B0" yields 'A'
            // alone, because B's state is '0'.
            for (int i = 1; i + 1 < messageData.length; i++) {
                if (i % 2 == 0 && messageData[i + 1] == '1') {
                    pressedButtons.add((char) messageData[i]);
                }
            }
        }

        Character[] toReturn = new Character[pressedButtons.size()];

        return new FormsResponseMessage(message.getFirstByte() == '0', pressedButtons.toArray(toReturn));
    }

    private static FormsResponseMessage parseRadioResponse(UppMessage message) {
        byte[] messageData = message.getData().toArray();

        List<Character> temp = new ArrayList<>();

        if (messageData.length > 2) {
            // Takes odd-index bytes from index 3 on: for "0xAB", index 2 is skipped and 'B' is
            // returned.
            for (int i = 2; i < messageData.length; i++) {
                if (i % 2 != 0) {
                    temp.add((char) messageData[i]);
                }
            }
        }

        Character[] toReturn = new Character[temp.size()];

        return new FormsResponseMessage(message.getFirstByte() == '0', temp.toArray(toReturn));
    }
}
