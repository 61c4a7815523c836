package me.torvilix.epos.data;

/**
 * A table of a section: its name and number.
 */
public class SectionTable {
	public String name;
	public int number;

	/**
	 * Both values are stored as given, and no range is checked.
	 */
	public SectionTable(String name, int number) {
		this.name = name;
		this.number = number;
	}
}
