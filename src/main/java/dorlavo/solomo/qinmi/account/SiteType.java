/*
 * Maps category labels to small icon codes, and icon codes to drawable resources. The label hashes
 * are computed per instance in the constructor, and convert compares the input's String hash
 * against them in an if chain. toResId then switches on the constant codes 0 to 9 that convert
 * returns.
 */
package dorlavo.solomo.qinmi.account;

import dorlavo.solomo.qinmi.R;

public final class SiteType {

	/**
	 * These hashes are assigned at run time, so they cannot be case labels; that is why convert
	 * uses an if chain.
	 */
	public SiteType() {
		BUSINESS = "商务".hashCode();
		SCIEDU = "科教".hashCode();
		COMPANY = "公司".hashCode();
		GOVERNMENT = "政府".hashCode();
		CATERING = "餐饮".hashCode();
		LANDSCAPE = "风景".hashCode();
		SHOPPING = "购物".hashCode();
		TRAFFIC = "交通".hashCode();
		ROOM = "住宿".hashCode();
		FINANCIAL = "金融".hashCode();
		ENTERTAINMENT = "娱乐".hashCode();
		SPORTS = "体育".hashCode();
		LIFE = "生活".hashCode();
		HOSPITAL = "医院".hashCode();
	}

	final int BUSINESS;
	final int SCIEDU;
	final int COMPANY;
	final int GOVERNMENT;
	final int CATERING;
	final int LANDSCAPE;
	final int SHOPPING;
	final int TRAFFIC;
	final int ROOM;
	final int FINANCIAL;
	final int ENTERTAINMENT;
	final int SPORTS;

	final int LIFE;
	final int HOSPITAL;
	/**
	 * These final fields have constant initializers, which makes them compile-time constants that
	 * toResId can use as case labels.
	 */
	final int other = 0x0000;
	final int park = 0x0001;
	final int life = 0x0002;
	final int catering = 0x0003;
	final int shopping = 0x0004;
	final int traffic = 0x0005;
	final int bank = 0x0006;
	final int entertainment = 0x0007;
	final int sports = 0x0008;
	final int building = 0x0009;

	public int convert(String type) {
		// A null type throws NullPointerException here; a string whose hash matches none of the
		// labels returns other (0).
		int hashCode = type.hashCode();
		if (hashCode == BUSINESS
				|| hashCode == SCIEDU
				|| hashCode == GOVERNMENT
				|| hashCode == COMPANY) {
			// The business, sci-edu, government and company labels, and the hospital label further
			// down, all share building (9), which toResId turns into type_building.
			return building;
		} else if (hashCode == LANDSCAPE) {
			return park;
		} else if (hashCode == ROOM || hashCode == LIFE) {
			return life;
		} else if (hashCode == CATERING) {
			return catering;
		} else if (hashCode == SHOPPING) {
			return shopping;
		} else if (hashCode == TRAFFIC) {
			return traffic;
		} else if (hashCode == FINANCIAL) {
			return bank;
		} else if (hashCode == ENTERTAINMENT) {
			return entertainment;
		} else if (hashCode == SPORTS) {
			return sports;
		} else if (hashCode == HOSPITAL) {
			return building;
		} else {
			return other;
		}

	}
	
	// traffic has no icon of its own and falls back to the default one
	public int toResId(int type) {
		switch (type) {
		case park:
			return R.drawable.type_park;
		case life:
			return R.drawable.type_life;
		case catering:
			return R.drawable.type_catering;
		case shopping:
			return R.drawable.type_shopping;
		case bank:
			return R.drawable.type_bank;
		case entertainment:
			return R.drawable.type_entertainment;
		case sports:
			return R.drawable.type_sports;
		case building:
			return R.drawable.type_building;
		default:
			return R.drawable.type_other;
		}
	}

}
