/*
 * Frames command messages over a non-blocking TCP socket to the host and port from Api.
 * initChannel connects, then registers the channel on two caller-owned selectors, one for reading
 * and one for writing. performWrite sends a 5-byte start block (a flag byte plus big-endian 16-bit
 * header and body lengths), the encoded header, the body and an end flag. performRead reverses
 * this and hands header and body to MsgAnalyser. The read and write helpers loop until every byte
 * moves, sleeping between empty attempts and throwing after three.
 */
package dorlavo.solomo.qinmi.network;

import android.content.Context;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;

abstract class SimpleNioNetwork {
	/**
	 * Milliseconds slept between empty read or write attempts and between connect polls.
	 */
	public static long READ_WRITE_SLEEP_TIME = 200;
	public static long LOGIN_SLEEP_TIME = 30 * 1000;
	public static long LOGIN_WAIT_TIME = 500;
	/**
	 * First byte of every frame; readDataLength ignores a block that starts with anything else.
	 */
	private static byte PACKAGE_START_FLAG = '0';
	/**
	 * Last byte of each sent frame; on read it lands in the spare slot of the body buffer and is
	 * dropped.
	 */
	private static byte PACKAGE_END_FLAG = '@';
	Logcat mLog = new Logcat(getClass().getSimpleName());
	public SocketCallback mCallback;
	private String mChannelName;
	private String mDeviceId;
	private int mVersionCode;
	private int mLangType;

	/**
	 * Version code and language are captured once here and then used by every header, so later
	 * changes are not seen.
	 */
	SimpleNioNetwork(SocketCallback callback) {
		this.mCallback = callback;
		final Context context = callback.getContext();
		mChannelName = Helper.getChannel(context);
		mDeviceId = Helper.getDeviceId(context);
		mVersionCode = Helper.getVerCode(context);
		mLangType = Helper.GetSystemLanguage(context);
		mLog.e("SimpleNioNetwork mChannelName = " + mChannelName + " mDeviceId = " + mDeviceId);
		mLog.e("SimpleNioNetwork mVersionCode = " + mVersionCode + " mLangType = " + mLangType);
	}

	void onLogout() {

	}

	public String getDeviceId() {
		return mDeviceId;
	}

	IAccount getAccount() {
		return mCallback.getAccount();
	}

	void closeChannel(SocketChannel sc) {
		mLog.e("SimpleNioNetwork closeChannel");
		if (sc != null) {
			try {
				sc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses a temporary selector only to finish the connect and closes it on both paths; on failure
	 * the channel is closed too and the exception rethrown, so nothing is returned.
	 */
	SocketChannel initChannel(Selector readSelector, Selector writeSelector) throws IOException, UnresolvedAddressException {
		mLog.e("SimpleNioNetwork initChannel");
		SocketChannel socketChannel = SocketChannel.open();
		socketChannel.socket().setTcpNoDelay(true);
		socketChannel.configureBlocking(false);
		Selector selector = Selector.open();
		try {
			socketChannel.register(selector, SelectionKey.OP_CONNECT);
			final SocketAddress address = new InetSocketAddress(Api.socketHost(), Api.port());
			// A non-blocking connect can return false while the handshake is still in progress;
			// finishConnect then waits.
			if (!socketChannel.connect(address))
				finishConnect(selector);
		} catch (IOException | UnresolvedAddressException e) {
			selector.close();
			closeChannel(socketChannel);
			throw e;
		}
		// Closing the temporary selector drops its key, leaving the channel registered for reading
		// on readSelector and for writing on writeSelector.
		selector.close();
		socketChannel.register(readSelector, SelectionKey.OP_READ);
		socketChannel.register(writeSelector, SelectionKey.OP_WRITE);
		String strUpdate = "SimpleNioNetwork initChannel " + socketChannel.socket().toString() + " " + Helper.getCurTime() + "\n";
		mLog.e(strUpdate);
		Helper.SaveLocationUpdateRecord(strUpdate);
		return socketChannel;
	}

	/**
	 * Returns only when channel.finishConnect succeeds or throws; select blocks until the key is
	 * ready, and a sleep follows each handled key.
	 */
	private void finishConnect(Selector selector) throws IOException {
		mLog.e("SimpleNioNetwork finishConnect");
		boolean isconnected = false;
		while (!isconnected) {
			if (selector.select() > 0) {
				Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = iter.next();
					// Selected keys stay in the set until removed, so removing it lets the next
					// select report fresh readiness.
					iter.remove();
					if (key.isConnectable()) {
						SocketChannel channel = (SocketChannel) key.channel();
						if (channel.isConnectionPending()) {
							mLog.e("SimpleNioNetwork finishConnect isConnectionPending true");
							if (channel.finishConnect()) {
								mLog.e("SimpleNioNetwork finishConnect finishConnect true");
								isconnected = true;
								break;
							}
							mLog.e("SimpleNioNetwork finishConnect finishConnect false");
						}
						mLog.e("SimpleNioNetwork finishConnect isConnectionPending false");
					}
					try {
						Thread.sleep(READ_WRITE_SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					Thread.sleep(READ_WRITE_SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Header and body are encoded before anything is sent. A logout command runs both logout hooks
	 * before its frame is written.
	 */
	void performWrite(SocketChannel chan, MsgBody msgbody) throws SocketTimeoutException, IOException {
		byte[] header,body;
		header = encodeHeader(msgbody.cmd);
		body = msgbody.encodeMsgBody(this);
		mLog.d("performWrite msgbody.cmd = " + msgbody.cmd.toString());
		mLog.d("performWrite msgbody = " + new String(body));
		if (msgbody.cmd == Donsonim.Cmd.CMD_Logout) {
			onLogout();
			mCallback.onPerformLogout();
		}
		// Example: a 300-byte header and a 1000-byte body give '0', 0x01, 0x2C, 0x03, 0xE8.
		final byte[] startflags = new byte[5];
		putStartFlags(startflags, header.length, body.length);
		write(chan, startflags, header, body, new byte[] { PACKAGE_END_FLAG });
	}

	/**
	 * Returns true only after a whole frame is read and dispatched. A bad start flag or a zero
	 * header length returns false after consuming just the five length bytes. A read timeout is
	 * logged and also gives false, while other IOExceptions propagate.
	 */
	boolean performRead(SocketChannel chan) throws IOException {
		boolean handled = false;
		try {
			mLog.v("SimpleNioNetwork performRead");
			final int[] dataLengths = readDataLength(chan);
			if (dataLengths != null) {
				final byte[] header = new byte[dataLengths[0]];
				// One spare byte reads the end flag together with the body; it is not checked, and
				// only the first dataLengths[1] bytes are copied into body.
				final byte[] buffer = new byte[dataLengths[1] + 1];
				read(chan, header, buffer);
				final byte[] body = new byte[dataLengths[1]];
				System.arraycopy(buffer, 0, body, 0, body.length);
				new MsgAnalyser().performHandle(this, header, body);
				handled = true;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		}
		return handled;
	}

	private void putStartFlags(byte[] pkgdes, int hlen, int blen) {
		pkgdes[0] = PACKAGE_START_FLAG;
		final byte[] hlenbyte = int2byte(hlen);
		pkgdes[1] = hlenbyte[0];
		pkgdes[2] = hlenbyte[1];

		final byte[] blenbyte = int2byte(blen);
		pkgdes[3] = blenbyte[0];
		pkgdes[4] = blenbyte[1];
	}

	// 低16位按大端序转为两个字节
	private byte[] int2byte(int value) {
		// Example: 70000 is 0x11170, so only 0x1170 survives, giving 0x11 and 0x70.
		return new byte[] { (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF) };
	}

	private int byte2int(byte[] b) {
		// Masking each byte stops sign extension, so 0x03, 0xE8 gives 1000 rather than a negative
		// value.
		return b[1] & 0xFF | (b[0] & 0xFF) << 8;
	}

	/**
	 * Builds the header from the command, the account uid cast to int, the version code as appid,
	 * the language and fixed protocol, sequence and device-type values, so every frame carries the
	 * same seq.
	 */
	private byte[] encodeHeader(Donsonim.Cmd cmd) {
		final int protocolCode = 2;
		final int serialNumber = 20150116;
		Donsonim.ReqHeader.Builder builder = Donsonim.ReqHeader.newBuilder();
		builder.setCmd(cmd).setUid((int)getAccount().getUid());
		builder.setAppid(mVersionCode).setSeq(serialNumber).setVer(protocolCode);
		builder.setLang(mLangType).setDevicetype(4);
		return builder.build().toByteArray();
	}

	/**
	 * Always consumes exactly five bytes. The header length cannot be negative because byte2int
	 * yields 0 to 65535, and a zero body length is accepted.
	 */
	private int[] readDataLength(SocketChannel chan) throws SocketTimeoutException, IOException {
		mLog.v("SimpleNioNetwork readDataLength");
		final byte[] buffer = new byte[5];
		read(chan, buffer);
		final int[] ret;
		if (buffer[0] == PACKAGE_START_FLAG) {
			ret = extract(buffer);
			if (ret[0] <= 0) {
				return null;
			}
		} else {
			ret = null;
		}
		return ret;
	}

	private int[] extract(byte[] buffer) {
		final int[] lens = new int[2];
		final byte[] b1 = new byte[2];
		final byte[] b2 = new byte[2];
		b1[0] = buffer[1];
		b1[1] = buffer[2];
		b2[0] = buffer[3];
		b2[1] = buffer[4];
		lens[0] = byte2int(b1);
		lens[1] = byte2int(b2);
		return lens;
	}

	private void read(SocketChannel chan, byte[] data) throws SocketTimeoutException, IOException {
		final int sum = data.length;
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, sum);
		int count = 0;
		// Allows three zero-byte reads, 200 ms apart, before timing out. The counter is never
		// reset after progress.
		int timeout_count = 3;
		while (count < sum) {
			int result = chan.read(buffer);
			if (result > 0) {
				count += result;
			} else if (result == 0) {
				String str = "read result == 0 " + Helper.getCurTime();
				mLog.e(str);
				Helper.SaveLocationUpdateRecord(str);
				if (timeout_count > 0) {
					try {
						Thread.sleep(READ_WRITE_SLEEP_TIME);
						timeout_count--;
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Restores the interrupt flag so callers still see the interrupt once it
						// becomes an InterruptedIOException.
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("read interrupted");
					}
				} else {
					str = "read SocketTimeoutException " + Helper.getCurTime();
					Helper.SaveLocationUpdateRecord(str);
					mLog.e(str);
					throw new SocketTimeoutException("read timeout");
				}
			} else {
				String str = "read ChannelClosedException " + Helper.getCurTime();
				Helper.SaveLocationUpdateRecord(str);
				mLog.e(str);
				throw new ChannelClosedException("read channel EOF");
			}
		}
	}

	/**
	 * The scattering read fills header first, then body, and the three empty-read retries cover
	 * the whole frame.
	 */
	private void read(SocketChannel chan, byte[] header, byte[] body) throws SocketTimeoutException, IOException {
		ByteBuffer[] buffers = { ByteBuffer.wrap(header, 0, header.length), ByteBuffer.wrap(body, 0, body.length) };
		long sum = header.length + body.length;
		long count = 0;
		int timeout_count = 3;
		while (count < sum) {
			long result = chan.read(buffers);
			if (result > 0) {
				count += result;
			} else if (result == 0) {
				String str = "read result == 0 " + Helper.getCurTime();
				mLog.e(str);
				Helper.SaveLocationUpdateRecord(str);
				if (timeout_count > 0) {
					try {
						Thread.sleep(READ_WRITE_SLEEP_TIME);
						timeout_count--;
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("read interrupted");
					}
				} else {
					str = "read SocketTimeoutException " + Helper.getCurTime();
					Helper.SaveLocationUpdateRecord(str);
					mLog.e(str);
					throw new SocketTimeoutException("read timeout");
				}
			} else {
				String str = "read ChannelClosedException " + Helper.getCurTime();
				Helper.SaveLocationUpdateRecord(str);
				mLog.e(str);
				throw new ChannelClosedException("read channel EOF");
			}
		}
	}

	/**
	 * The channel advances each buffer's position, so a partial gathering write resumes where it
	 * stopped. Three zero-byte writes over the whole call raise SocketTimeoutException.
	 */
	private void write(SocketChannel chan, byte[]... bufs) throws SocketTimeoutException, IOException {
		long sum = 0;
		int bufcount = bufs.length;
		ByteBuffer[] buffers = new ByteBuffer[bufcount];
		for (int i = 0; i < bufcount; i++) {
			final byte[] data = bufs[i];
			sum += data.length;
			buffers[i] = ByteBuffer.wrap(data, 0, data.length);
		}
		long count = 0;
		int timeout_count = 3;
		while (count < sum) {
			long result = chan.write(buffers);
			if (result > 0) {
				count += result;
			} else if (result == 0) {
				String str = "write result == 0 " + Helper.getCurTime();
				mLog.e(str);
				Helper.SaveLocationUpdateRecord(str);
				if (timeout_count > 0) {
					try {
						Thread.sleep(READ_WRITE_SLEEP_TIME);
						timeout_count--;
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("write interrupted");
					}
				} else {
					str = "write SocketTimeoutException " + Helper.getCurTime();
					Helper.SaveLocationUpdateRecord(str);
					mLog.e(str);
					throw new SocketTimeoutException("write timeout");
				}
			} else {
				String str = "write ChannelClosedException " + Helper.getCurTime();
				Helper.SaveLocationUpdateRecord(str);
				mLog.e(str);
				throw new ChannelClosedException("write channel EOF");
			}
		}
	}

	abstract boolean isWorkspace();

}
