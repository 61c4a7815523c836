/*
 * Holds a page's id, its department, a string-to-string sizes map and a list of PageDetail
 * entries.
 */
package me.torvilix.epos.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Page {
    public Long id;
    public Long departmentID;
    public HashMap<String, String> sizes = new HashMap<>(5);
    public List<PageDetail> details = new ArrayList<>();

    public Page() {
    }
}
