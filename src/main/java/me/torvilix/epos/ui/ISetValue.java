package me.torvilix.epos.ui;

/**
 * Receives the value that the user entered.
 */
public interface ISetValue {
	/**
	 * Gets the entered text as typed, untrimmed.
	 */
	public void setValue(String value);
}
