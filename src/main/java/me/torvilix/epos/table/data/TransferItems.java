package me.torvilix.epos.table.data;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Orderitem;

/**
 * Items moved from one open order to another (transfer items, merge tables); an empty item list
 * moves every line. closeOld closes the old order afterwards. Sent to the server terminal as JSON.
 */
public class TransferItems {
	private Long oldOrderID;
	private Long newOrderID;
	/**
	 * Stays empty rather than null when parsed JSON leaves items out. An empty list moves every
	 * line.
	 */
	private List<Orderitem> items = new ArrayList<Orderitem>();
	public boolean closeOld;
	public int termID;
	public Employee employee;

	/**
	 * Used when the object is built from JSON.
	 */
	public TransferItems() {
	}

	public TransferItems(Long oldOrderID, Long newOrderID, List<Orderitem> items, boolean closeOld, int termID, Employee employee) {
		this.oldOrderID = oldOrderID;
		this.newOrderID = newOrderID;
		this.items = items;
		this.closeOld = closeOld;
		this.termID = termID;
		this.employee = employee;
	}

	public Long getOldOrderID() {
		return oldOrderID;
	}

	public void setOldOrderID(Long oldOrderID) {
		this.oldOrderID = oldOrderID;
	}

	public Long getNewOrderID() {
		return newOrderID;
	}

	public void setNewOrderID(Long newOrderID) {
		this.newOrderID = newOrderID;
	}

	public List<Orderitem> getItems() {
		return items;
	}

	public void setItems(List<Orderitem> items) {
		this.items = items;
	}
}
