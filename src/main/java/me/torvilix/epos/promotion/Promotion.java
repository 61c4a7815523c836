/*
 * Holds one promotion: a header built from the promotion item, with one detail per modifier in
 * details; compareTo sorts ascending by sort.
 */
package me.torvilix.epos.promotion;

import java.util.ArrayList;
import java.util.List;

/**
 * A promotion and its detail lines, ordered by sort.
 */
public class Promotion implements Comparable<Promotion>{
	public long itemID;
	public long departmentID;
	public long discountID;
	public int qty;
	public int type;
	public long whichItemToDiscount;
	public boolean isMenuitem = false;
	public int sort = 0;
	List<Promotion> details = new ArrayList<Promotion>(); 
	@Override
	public int compareTo(Promotion o) {
		return this.sort - o.sort;
	}

}
