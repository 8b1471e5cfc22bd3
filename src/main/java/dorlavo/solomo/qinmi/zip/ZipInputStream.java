package dorlavo.solomo.qinmi.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Reads a zip archive front to back through the local headers. Entries are stored or deflated;
 * read() returns the current entry's bytes and -1 at its end.
 */
public class ZipInputStream extends InputStream implements ZipConstants {
	private static final int STORED = 0;
	private static final int DEFLATED = 8;
	/**
	 * General flag bit 3: sizes and CRC follow the data in a data descriptor.
	 */
	private static final int FLAG_DESCRIPTOR = 8;

	private final PushbackInputStream in;
	private final Inflater inflater = new Inflater(true);
	private final byte[] buf = new byte[512];
	/**
	 * Bytes of buf last handed to the inflater.
	 */
	private int bufLen;
	private ZipEntry entry;
	private boolean entryEnded;
	private int method;
	private int flag;
	/**
	 * Bytes left of a stored entry.
	 */
	private long remaining;

	public ZipInputStream(InputStream in) {
		this.in = new PushbackInputStream(in, buf.length);
	}

	/**
	 * Skips what is left of the current entry and reads the next local header. Returns null at the
	 * central directory or the end of the stream.
	 */
	public ZipEntry getNextEntry() throws IOException {
		if (entry != null) {
			closeEntry();
		}
		byte[] hdr = new byte[LOCHDR];
		int n = readUpTo(hdr, LOCHDR);
		if (n < 4 || get32(hdr, 0) != LOCSIG) {
			return null;
		}
		if (n < LOCHDR) {
			throw new EOFException("truncated zip header");
		}
		flag = get16(hdr, LOCFLG);
		method = get16(hdr, LOCHOW);
		byte[] name = new byte[get16(hdr, LOCNAM)];
		readFully(name, name.length);
		readFully(new byte[get16(hdr, LOCEXT)], get16(hdr, LOCEXT));
		if (method == STORED) {
			if ((flag & FLAG_DESCRIPTOR) != 0) {
				throw new ZipException("stored entry with data descriptor");
			}
			remaining = get32(hdr, LOCSIZ);
		} else if (method == DEFLATED) {
			inflater.reset();
		} else {
			throw new ZipException("unsupported compression method " + method);
		}
		entryEnded = false;
		entry = new ZipEntry(new String(name, StandardCharsets.UTF_8));
		return entry;
	}

	/**
	 * Skips to the end of the current entry.
	 */
	public void closeEntry() throws IOException {
		byte[] skip = new byte[buf.length];
		while (read(skip, 0, skip.length) != -1) {
		}
		entry = null;
	}

	@Override
	public void close() throws IOException {
		inflater.end();
		in.close();
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (entry == null || entryEnded) {
			return -1;
		}
		if (len == 0) {
			return 0;
		}
		if (method == STORED) {
			if (remaining == 0) {
				entryEnded = true;
				return -1;
			}
			int n = in.read(b, off, (int) Math.min(len, remaining));
			if (n == -1) {
				throw new EOFException("truncated zip entry " + entry.getName());
			}
			remaining -= n;
			return n;
		}
		try {
			int n;
			while ((n = inflater.inflate(b, off, len)) == 0) {
				if (inflater.finished()) {
					endDeflated();
					return -1;
				}
				if (inflater.needsDictionary()) {
					throw new ZipException("deflated entry needs a dictionary");
				}
				bufLen = in.read(buf, 0, buf.length);
				if (bufLen == -1) {
					throw new EOFException("truncated zip entry " + entry.getName());
				}
				inflater.setInput(buf, 0, bufLen);
			}
			return n;
		} catch (DataFormatException e) {
			throw new ZipException(e.getMessage());
		}
	}

	/**
	 * Gives back the input the inflater did not use and skips the data descriptor, so the stream
	 * stands at the next header.
	 */
	private void endDeflated() throws IOException {
		int rest = inflater.getRemaining();
		if (rest > 0) {
			in.unread(buf, bufLen - rest, rest);
		}
		if ((flag & FLAG_DESCRIPTOR) != 0) {
			byte[] ext = new byte[EXTHDR];
			readFully(ext, EXTHDR);
			// The descriptor's signature is optional; without it the record is 4 bytes shorter.
			if (get32(ext, 0) != EXTSIG) {
				in.unread(ext, EXTHDR - 4, 4);
			}
		}
		entryEnded = true;
	}

	private int readUpTo(byte[] b, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(b, total, len - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		return total;
	}

	private void readFully(byte[] b, int len) throws IOException {
		if (readUpTo(b, len) < len) {
			throw new EOFException("truncated zip archive");
		}
	}

	private static int get16(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
	}

	private static long get32(byte[] b, int off) {
		return (get16(b, off) | ((long) get16(b, off + 2) << 16)) & 0xffffffffL;
	}
}
