// Stand-in for the AMap SDK's MapsInitializer: the cache directory setting, which the stand-in keeps but needs no files for.
package com.amap.api.maps;

public class MapsInitializer {
	public static String sdcardDir;
}
