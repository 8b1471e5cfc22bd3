package dorlavo.solomo.qinmi.watch;

/**
 * One unbind record: the watch uid and the time it was unbound.
 */
public class WatchUnbindMessage {
	private long uid;
	private long timestamp;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
