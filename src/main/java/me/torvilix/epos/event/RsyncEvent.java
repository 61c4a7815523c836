package me.torvilix.epos.event;

/**
 * A job for the rsync worker: the event name and its two arguments.
 */
public class RsyncEvent {
	private final String event;
	private final String data1;
	private final String data2;

	public RsyncEvent(String event, String data1, String data2) {
		this.event = event;
		this.data1 = data1;
		this.data2 = data2;
	}

	public String getEvent() {
		return event;
	}

	public String getData1() {
		return data1;
	}

	public String getData2() {
		return data2;
	}
}
