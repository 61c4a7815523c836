package com.valrefen.network.freeway;

import com.valrefen.network.freeway.models.NetworkData;

import lombok.NonNull;

/**
 * Keeps the methods that access the secret key strings in one place, so that secrets handling doesn't wind up
 * spread all over the code base.
 */
public final class SecretStringAccessor {

    private SecretStringAccessor() {}

    /**
     * Each accessor returns null when the key element is absent rather than throwing; the
     * NetworkData argument itself must not be null, which Lombok enforces with a
     * NullPointerException.
     */
    public static String networkDataMacKey(@NonNull NetworkData data) {
        if (data.macKey() == null) {
            return null;
        }

        return data.macKey().getRawValue();
    }

    public static String networkDataPinKey(@NonNull NetworkData data) {
        if (data.pinKey() == null) {
            return null;
        }

        return data.pinKey().getRawValue();
    }

    public static String networkDataFieldKey(@NonNull NetworkData data) {
        if (data.fieldKey() == null) {
            return null;
        }

        return data.fieldKey().getRawValue();
    }

    /**
     * Same null-in, null-out rule as the key accessors, applied to the host control data.
     */
    public static String networkDataHostControlData(@NonNull NetworkData data) {
        if (data.hostControlData() == null) {
            return null;
        }

        return data.hostControlData().getRawValue();
    }
}
