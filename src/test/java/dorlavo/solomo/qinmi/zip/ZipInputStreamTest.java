package dorlavo.solomo.qinmi.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * GetWatchRemindRunnable unpacks the reminder files with this reader: every entry's name and bytes
 * must come back, whether stored or deflated (with a data descriptor, as ZipOutputStream writes).
 */
public class ZipInputStreamTest {

	@Test
	public void readsStoredAndDeflatedEntries() throws Exception {
		byte[] sound = new byte[3000];
		for (int i = 0; i < sound.length; i++) {
			sound[i] = (byte) (i * 7 % 251);
		}
		byte[] icon = "icon bytes".getBytes("UTF-8");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new java.util.zip.ZipEntry("1.amr"));
		out.write(sound);
		java.util.zip.ZipEntry stored = new java.util.zip.ZipEntry("icons/2.png");
		stored.setMethod(java.util.zip.ZipEntry.STORED);
		stored.setSize(icon.length);
		CRC32 crc = new CRC32();
		crc.update(icon);
		stored.setCrc(crc.getValue());
		out.putNextEntry(stored);
		out.write(icon);
		out.putNextEntry(new java.util.zip.ZipEntry("3.amr"));
		out.write(sound, 0, 100);
		out.close();

		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		assertEquals("1.amr", in.getNextEntry().getName());
		assertArrayEquals(sound, readEntry(in));
		assertEquals("icons/2.png", in.getNextEntry().getName());
		assertArrayEquals(icon, readEntry(in));
		// The third entry is skipped unread, as closeEntry does for an entry outside the folder.
		assertEquals("3.amr", in.getNextEntry().getName());
		in.closeEntry();
		assertNull(in.getNextEntry());
	}

	private static byte[] readEntry(ZipInputStream in) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1) {
			data.write(buf, 0, n);
		}
		in.closeEntry();
		return data.toByteArray();
	}
}
