package me.torvilix.epos.event;

/**
 * A backup or restore job for RsyncUtils: the event name and up to two values.
 */
public class RsyncEvent {
	private String event;
	private String data1;
	private String data2;

	/**
	 * This constructor leaves data1 and data2 null, for jobs that need only the event name.
	 */
	public RsyncEvent(String event) {
		this.event = event;
	}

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
