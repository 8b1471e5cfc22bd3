// Stand-in for the AMap search SDK's Tip: a suggested name.
package com.amap.api.services.help;

public class Tip {
	private final String mName;

	Tip(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
