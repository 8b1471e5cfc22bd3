/*
 * Signals a channel closed by the server; toString puts that explanation before the usual
 * exception text.
 */
package dorlavo.solomo.qinmi.network;

import java.io.IOException;

public final class ChannelClosedException extends IOException {

	private static final long serialVersionUID = -6546474125191208283L;

	public ChannelClosedException(String detailMessage) {
		super(detailMessage);
	}

	@Override
	public String toString() {
		return "The network is broken by server\n" + super.toString();
	}
}
