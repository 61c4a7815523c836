/*
 * Plain holder for one page entry: item, name, department, group, prompt and position.
 */
package me.torvilix.epos.data;

public class PageDetail {
    public Long itemID;
    public String name;
    public Long departmentID;
    public Long majorGroup;
    public String prompt;
    public int position;

    public PageDetail() {
    }
}
