// Stand-in for Getui's Tag: a push tag's name.
package com.igexin.sdk;

public class Tag {
	private String mName;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
