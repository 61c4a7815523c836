/*
 * Keeps an ordered list of line-item texts and an isActive flag that any add, edit or removal
 * sets; only a clear made for a transaction request resets the flag.
 */
package com.valrefen.upp;

import java.util.ArrayList;
import java.util.List;

public final class LineItemHelper {
    private List<String> lineItems = new ArrayList<>();
    private boolean isActive = false;

    public void addLineItem(String lineItem){
        isActive = true;
        lineItems.add(lineItem);
    }

    public void editLineItem(int index, String text) {
        isActive = true;
        // An index outside the list throws IndexOutOfBoundsException from ArrayList.set, and
        // isActive is already true by then.
        lineItems.set(index, text);
    }

    public void removeLineItem(int position) {
        isActive = true;
        lineItems.remove(position);
    }

    public void clearLineItems(boolean isTransactionRequest) {
        if(isTransactionRequest) {
            isActive = false;
        }
        // Clearing for any other reason empties the list but leaves isActive as it was.
        lineItems.clear();
    }

    public void addAllLineItems(List<String> lineItems) {
        isActive = true;
        this.lineItems.addAll(lineItems);
    }

    /**
     * Returns the live backing list, so changes made through it bypass the isActive update.
     */
    public List<String> getLineItems(){
        return lineItems;
    }

    public int lineItemSize() {
        return lineItems.size();
    }

    public boolean isEmpty() {
        return lineItems.isEmpty();
    }

    public boolean isActive() {
        return isActive;
    }
}
