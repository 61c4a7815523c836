package me.torvilix.epos.area;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A sales area (bar, terrace...): its ID and the settings that the back office gives it
 * (config rows "area", ID, key, value), e.g. printer_id "1,3" or force_table_entry "1".
 */
public class Area {
	public int ID;
	public HashMap<String, String> configs = new HashMap<String, String>();

	public Area(int ID) {
		this.ID = ID;
	}

	public boolean existsKey(String key) {
		return configs.containsKey(key);
	}

	/** whether the key's comma-separated list holds the value */
	public boolean exists(String key, String value) {
		String v = configs.get(key);
		if (v == null)
			return false;
		// Spaces are removed from the stored list only, so "1, 3" holds "3". Matching is exact, so
		// "13" never matches "1".
		return Arrays.asList(v.replace(" ", "").split(",")).contains(value);
	}

	/** a flag is on for the value "1" */
	public boolean getBoolean(String key) {
		String v = configs.get(key);
		// Only "1" (after trimming) turns a flag on; "true" or "yes" leave it off.
		return v != null && v.trim().equalsIgnoreCase("1");
	}

	public String getName() {
		String name = configs.get("name");
		// Areas without a name show their ID, for example "Area 4".
		return name != null ? name : "Area " + ID;
	}
}
