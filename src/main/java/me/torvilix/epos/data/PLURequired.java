/*
 * Plain holder of link ids, an index, a quantity and a PLU-item flag.
 */
package me.torvilix.epos.data;

public class PLURequired {
    public Long id;

    public Long link;

    public Long menulink;

    public Long requiredIndex;

    public Long quantity;

    public Boolean isPLUItem;
}
