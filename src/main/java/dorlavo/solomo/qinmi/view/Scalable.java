/*
 * Declares scaling by index and access to begin, end, content and color-index values.
 */
package dorlavo.solomo.qinmi.view;

public interface Scalable {
	void scale(int index);
	
	boolean hasContent();
	
	String begin();
	
	String end();
	
	int colorIndex();
	
	void setParams(String begin, String end, boolean hasContent, int index);
}
