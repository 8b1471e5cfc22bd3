/*
 * Holds a watch card's number, first date and flag as strings, with no setters.
 * WatchDetailOtherActivity builds it from bridge replies or the database, and WatchCardDialog
 * displays it.
 */
package dorlavo.solomo.qinmi.watch;

public final class WatchCard {

	private String mCardNum;

	private String mFirstDate;

	private String mCardFlag;

	public WatchCard(String cardnum, String firstdate, String cardflag) {
		mCardNum = cardnum;
		mCardFlag = cardflag;
		mFirstDate = firstdate;
	}

	public String getCardNum() {
		return mCardNum;
	}

	public String getCardFlag() {
		return mCardFlag;
	}

	public String getFirstDate() {
		return mFirstDate;
	}

}
