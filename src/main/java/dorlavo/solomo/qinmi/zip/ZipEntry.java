package dorlavo.solomo.qinmi.zip;

/**
 * One entry of a zip archive, as read from its local header by ZipInputStream.
 */
public class ZipEntry {
	private final String name;

	ZipEntry(String name) {
		this.name = name;
	}

	/**
	 * The path stored in the archive, with '/' separators; it may contain "..".
	 */
	public String getName() {
		return name;
	}
}
