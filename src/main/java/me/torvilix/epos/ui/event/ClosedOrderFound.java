package me.torvilix.epos.ui.event;

/**
 * Posted when the closed-order search is done: the page index asked for (-1 for a new search) and
 * the number of pages found.
 */
public class ClosedOrderFound {
	public int idx;
	/**
	 * Boxed from the constructor's long, so it is never null here.
	 */
	public Long totalRecord;

	public ClosedOrderFound(int idx, long totalRecord) {
		this.idx = idx;
		this.totalRecord = totalRecord;
	}
}
