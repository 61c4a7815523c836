/*
 * Wraps a version string that is checked against a regex at parse time and ordered numerically,
 * part by part. Both ordering and equals rely on compareTo, and hashCode applies the same
 * zero-padding rule so that versions comparing equal also hash alike.
 */
package com.valrefen.poilib;

public class SemanticVersion implements Comparable<SemanticVersion> {
    private static final String NONSTRICT_REGEX = "(^\\d)[(\\d+).]+(\\d+-\\d+)?";
    private static final String STRICT_REGEX = "^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)$";
    private final String version;

    private SemanticVersion(String version) {
        this.version = version;
    }

    public final String get() {
        return version;
    }

    public static SemanticVersion parse(String version) {
        return parse(version, false);
    }

    /**
     * Rejects null or non-matching input with IllegalArgumentException and keeps the accepted
     * string unchanged.
     */
    public static SemanticVersion parse(String version, boolean strictMode) {
        if (version == null || !version.matches(strictMode ? STRICT_REGEX : NONSTRICT_REGEX)) {
            throw new IllegalArgumentException("Invalid version");
        }

        return new SemanticVersion(version);
    }

    @Override
    public int compareTo(SemanticVersion semanticVersion) {
        // A null argument sorts below every version.
        if (semanticVersion == null) {
            return 1;
        }

        String[] thisParts = this.get().split("[.\\-]");
        String[] thatParts = semanticVersion.get().split("[.\\-]");
        int length = Math.max(thisParts.length, thatParts.length);

        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;

            if (thisPart < thatPart) {
                return -1;
            }

            if (thisPart > thatPart) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return compareTo((SemanticVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        try {
            String[] parts = version.split("[.\\-]");
            int end = parts.length;
            // Trailing zero parts are dropped, so 1.2 and 1.2.0, which compare equal, both hash
            // from the parts 1 and 2 alone.
            while (end > 0 && Integer.parseInt(parts[end - 1]) == 0) {
                end--;
            }
            int hash = 1;
            for (int i = 0; i < end; i++) {
                hash = 31 * hash + Integer.parseInt(parts[i]);
            }
            return hash;
        } catch (NumberFormatException e) {
            // Falls back to the raw string's hash when some part is not a plain integer.
            return version.hashCode();
        }
    }

    @Override
    public String toString() {
        return version;
    }
}
