package me.torvilix.epos.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the floor (from the SECTIONS setting) with its tables.
 */
public class Section {
	public String name;
	/**
	 * Starts empty, never null, so tables can be added at once.
	 */
	public List<SectionTable> tables = new ArrayList<SectionTable>();

	public Section(String name) {
		this.name = name;
	}
}
