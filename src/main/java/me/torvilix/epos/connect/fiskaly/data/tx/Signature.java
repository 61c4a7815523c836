/*
 * Holds a signature value with its algorithm name, a counter and the public key. All are set and
 * read through plain accessors.
 */
package me.torvilix.epos.connect.fiskaly.data.tx;

public class Signature {
    private String value;
    private String algorithm;
    /**
     * A float keeps whole numbers exact only up to 16,777,216. Above that, neighbouring counter
     * values can round to the same result.
     */
    private float counter;
    private String public_key;

    public String getValue() {
        return value;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public float getCounter() {
        return counter;
    }

    public String getPublic_key() {
        return public_key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setCounter(float counter) {
        this.counter = counter;
    }

    public void setPublic_key(String public_key) {
        this.public_key = public_key;
    }
}
