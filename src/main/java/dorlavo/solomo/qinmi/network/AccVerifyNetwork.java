/*
 * Sends one MsgBody at a time over a socket channel on its own thread, using the write and read
 * selectors set up by initChannel. dispatchVerification stores a body and wakes run, which writes
 * it once the channel is writable and then selects for a readable reply. onVerifyEnd either clears
 * the pending command or stops the loop and reports completion to the workspace. On exit, while
 * needinject is true, the channel and both selectors go back to the workspace through
 * injectChannel; otherwise the channel is closed.
 */
package dorlavo.solomo.qinmi.network;

import dorlavo.im.Donsonim;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;

final class AccVerifyNetwork extends SimpleNioNetwork implements Runnable {

	/**
	 * Guards hastask, body and isrunning between caller threads and run, which waits on it while
	 * idle.
	 */
	private final Object monitor = new Object();
	private boolean hastask = false;
	private boolean isrunning = true;
	private boolean needinject = true;
	private MsgBody body;
	private Donsonim.Cmd readcmd;
	private final WorkspaceNetwork workspace;

	AccVerifyNetwork(WorkspaceNetwork workspace) {
		super(workspace.mCallback);
		this.workspace = workspace;
	}

	/**
	 * With needexit the loop is told to stop, and the workspace learns whether the finished
	 * command was CMD_UserRegister. Without it, only the pending read or queued body for that
	 * command is cleared, so a newer command is left alone.
	 */
	void onVerifyEnd(Donsonim.Cmd cmd, boolean needexit) {
		synchronized (monitor) {
			if (needexit) {
				needinject = true;
				isrunning = false;
				workspace.completeVerifing(cmd == Donsonim.Cmd.CMD_UserRegister ? true
						: false);
			} else {
				if (cmd == readcmd) {
					readcmd = null;
				}
				if (body != null && body.cmd == cmd) {
					body = null;
				}
			}
		}
	}

	void dispatchVerification(MsgBody body) {
		synchronized (monitor) {
			this.body = body;
			this.hastask = true;
			monitor.notify();
		}
	}

	@Override
	public void run() {
		// A body set before the thread starts counts as a task, so the first pass sends it without
		// waiting.
		this.hastask = (body != null);
		SocketChannel client = null;
		Selector rs = null;
		Selector ws = null;
		try {
			rs = Selector.open();
			ws = Selector.open();
			client = initChannel(rs,ws);
			while (isrunning) {
				synchronized (monitor) {
					if (hastask) {
						writedata(ws, body);
						readdata(rs);
					}
				}
				// While a reply for readcmd is outstanding, the loop sleeps in 50 ms steps instead
				// of blocking on the monitor, until onVerifyEnd clears readcmd.
				if (readcmd != null) {
					Thread.sleep(50);
				} else {
					synchronized (monitor) {
						if (!hastask && isrunning) {
							monitor.wait();
						}
					}
				}
			}
		} catch (IOException e) {
			mLog.d("run IOException "+e.toString());
			e.printStackTrace();
		} catch (InterruptedException e) {
			mLog.d("run InterruptedException "+e.toString());
			e.printStackTrace();
		} catch(UnresolvedAddressException e) {
			mLog.d("run UnresolvedAddressException "+e.toString());
			e.printStackTrace();
		} finally {
			isrunning = false;
			if (needinject) {
				workspace.injectChannel(client, ws, rs);
			} else {
				closeChannel(client);
			}
		}
	}

	private void writedata(Selector ws, MsgBody body) throws IOException {
		int c = ws.select();
		if (c != 0) {
			Iterator<SelectionKey> iter = ws.selectedKeys().iterator();
			SelectionKey key;
			while (iter.hasNext()) {
				key = iter.next();
				iter.remove();
				if (key.isWritable()) {
					readcmd = null;
					performWrite((SocketChannel) key.channel(), body);
					hastask = false;
					readcmd = body.cmd;
				}
			}
		}
	}

	private void readdata(Selector rs) throws IOException {
		int c = rs.select();
		if (c != 0) {
			Iterator<SelectionKey> iter = rs.selectedKeys().iterator();
			SelectionKey key;
			while (iter.hasNext()) {
				key = iter.next();
				iter.remove();
				if (key.isReadable()) {
					performRead((SocketChannel) key.channel());
				}
			}
		}
	}

	void close() {
		synchronized (monitor) {
			isrunning = false;
			monitor.notify();
		}
	}

	boolean isInvalid() {
		return !isrunning;
	}

	@Override
	boolean isWorkspace() {
		return false;
	}
}
