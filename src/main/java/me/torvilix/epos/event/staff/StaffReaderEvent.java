package me.torvilix.epos.event.staff;

/**
 * Posted with what a staff card reader read.
 */
public class StaffReaderEvent {
	/**
	 * The field is public and mutable, so any subscriber can read or overwrite it.
	 */
	public String reading;

	public StaffReaderEvent(String reading) {
		this.reading = reading;
	}
}
