/*
 * Sorts order items so that each modifier follows its parent item.
 */
package me.torvilix.epos.data;

import java.util.Comparator;

public class OIComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		try{
			Orderitem a = (Orderitem) o1;
	    	Orderitem b = (Orderitem) o2;
	    	// An item with modifierLevel above 1 sorts under its parent's itemIndex. For example,
	    	// a level-2 modifier of item 3 gets key 3 and then follows the level-1 parent because
	    	// its level is higher.
	    	Long aIndex = a.modifierLevel>1?a.getParent().itemIndex:a.itemIndex;
	    	Long bIndex = b.modifierLevel>1?b.getParent().itemIndex:b.itemIndex;
	    	if(aIndex.intValue() == bIndex.intValue()){
	    		return a.modifierLevel.compareTo(b.modifierLevel);
	    	}else
	    		return aIndex.compareTo(bIndex);
		}catch(Exception e){return 0;}
	}
    
}
