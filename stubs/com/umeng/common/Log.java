// Stand-in for Umeng's Log switch: kept, though the stand-ins write no log of their own.
package com.umeng.common;

public class Log {
	public static boolean LOG;
}
