/*
 * Date arithmetic on DateHolder values with 1-based months, bounded by the date read from the
 * clock when the helper is created. All methods share one Calendar. generate, whichday and
 * formatTime overwrite its time, so what get() returns changes with each call. generate lays out a
 * month as 42 cells for CalendarActivity, and the day and month steps drive the arrows in both
 * screens.
 */
package dorlavo.solomo.qinmi.track;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 有關日期的處理 ，
 */
public final class CalendarHelper {
	private final Calendar cal = Calendar.getInstance();
	/**
	 * Today is read once here and stays fixed for the helper's lifetime.
	 */
	private final int currday = cal.get(Calendar.DAY_OF_MONTH);
	private final int currmonth = cal.get(Calendar.MONTH)+1;
	private final int curryear = cal.get(Calendar.YEAR);

	public Calendar get() {
		return cal;
	}
	/**
	 * 初始化
	 * @param h DateHolder
	 */
	public void init(DateHolder h) {
		h.day = currday;
		h.month = currmonth;
		h.year = curryear;
	};
	/**
	 * 獲得唯一id
	 * @param h h表示日期持有人
	 * @return
	 */
	public Integer uniqueId(DateHolder h) {
		// Month 3 and day 5 add 305 to year × 10000. Since month and day stay under 100, every
		// date gets a distinct, sortable key.
		return h.year * 10000 + h.month * 100 + h.day;
	}
	/**
	 * 格式為 時:分
	 * @param time 
	 * @return 如8:15
	 */
	public String formatTime(long time) {
		cal.setTimeInMillis(time);
		// No zero padding: 8 hours 5 minutes gives "8:5".
		return new StringBuilder().append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(cal.get(Calendar.MINUTE)).toString();
	}
	/**
	 * 當前月份
	 * @return 月份
	 */
	public int maxMonth(){
		return currmonth;
	}
	/**
	 *  當前日
	 * @return 日
	 */
	public int maxDay(){
		return currday;
	}
	/**
	 * 最新年 
	 * @return 年
	 */
	public int maxYear(){
		return curryear;
	}
	/**
	 *  判斷是否為今日
	 * @param h  參考日期
	 * @return 是否為當天
	 */
	public boolean isCurrentDay(DateHolder h){
		return h.year == curryear && h.month == currmonth && h.day == currday;
 	}
	/**
	 * 是否可以前進一天
	 * @param h 參考日期
	 * @return 是否可以下一天
	 */
	public boolean canMoveNextDay(DateHolder h){
		// False only on today; a date after today still returns true.
		return !(h.year == curryear && h.month == currmonth && h.day == currday);
	}
	/**
	 * 是否可以前進一個月
	 * @param h 參考日期
	 * @return 是否可以前進下一個月
	 */
	public boolean canMoveNextMonth(DateHolder h){
		return !(h.year == curryear && h.month == currmonth);
	}
	/**
	 * 是哪天
	 * @param date 日期
	 * @return
	 */
	public int whichday(Date date) {
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	/**
	 * 基本格式化
	 * @param h
	 * @return 如2012-9-2
	 */
	public String formatDate(DateHolder h) {
		// Unpadded, so month 9 and day 2 give "year-9-2".
		return new StringBuilder().append(h.year).append("-").append(h.month).append("-").append(h.day).toString();
	}
	/**
	 * 格式化成 calendar模块的格式
	 * @param h
	 * @return 如2012/9
	 */
	public String yearmonth(DateHolder h){
		return new StringBuilder().append(h.year()).append("/").append(h.month).toString();
	}
	/**
	 * 得到前一天的日期
	 * @param h
	 */
	public DateHolder backwardDay(DateHolder h) {
	  return  backday(h);
	}
	/**
	 * 得到下一天的日期
	 * @param h
	 */
	public DateHolder forwardDay(DateHolder h) {
	  return nextday(h);
	}

	public void forwardMonth(DateHolder h){
		nextmonth(h);
	}
	
	public void backwardMonth(DateHolder h){
		backmonth(h);
	}
	/**
	 * 得到calendar的日期模式，主要用于滑动时更新日历表格
	 * @param list
	 * @param h
	 */
	public int generate(List<ItemHolder> list, DateHolder h) {
		list.clear();
		int year = h.year;
		int month = h.month;
		cal.set(year, month - 1, 1);
		// DAY_OF_WEEK is 1 for Sunday, so startindex counts the cells before the first day in a
		// week that starts on Sunday.
		int startindex = cal.get(Calendar.DAY_OF_WEEK) - 1;
		DateHolder backh = new DateHolder(h);
		backmonth(backh);
		int max = maxday(backh.year, backh.month);
		// If the first falls on a Saturday, startindex is 6, and a 31-day previous month
		// contributes days 26 to 31.
		for (int i = max - startindex + 1; i <= max; i++) {
			list.add(new ItemHolder(i, backh.month, backh.year, false));
		}
		max = maxday(year, month);
		for (int i = 1; i <= max; i++) {
			list.add(new ItemHolder(i, month, year, true));
		}
		DateHolder nexth = new DateHolder(h);
		nextmonth(nexth);
		// For a 30-day month with startindex 6, end is 7 and days 1 to 6 of the next month are
		// added: 6 + 30 + 6 = 42 cells.
		int end = 43 - startindex - max;
		for (int i = 1; i < end; i++) {
			list.add(new ItemHolder(i, nexth.month, nexth.year, false));
		}
		return startindex;
	}

	private DateHolder nextmonth(DateHolder h) {
		if (h.month < 12) {
			h.month++;
			h.day = 1;
		} else {
			h.year++;
			h.day = 1;
			h.month = 1;
		}
		return h;
	}

	private DateHolder backmonth(DateHolder h) {
		if (h.month == 1) {
			h.year--;
			h.month = 12;
			h.day = 1;
		} else {
			h.month--;
			h.day = 1;
		}
		return h;
	}

	/**
	 * 得到下一天的日期，不超過今日
	 * @param h
	 * @return
	 */
	private DateHolder nextday(DateHolder h) {
		// Never moves past today. A date after today falls through every branch unchanged.
		if (h.year == curryear && h.month == currmonth && h.day == currday) {
			return h;
		}
		int maxday = maxday(h.year, h.month);
		if (h.year == curryear && h.month == currmonth && h.day < currday) {
			h.day++;
		} else if (h.year == curryear && h.month < currmonth && h.day < maxday) {
			h.day++;
		} else if (h.year < curryear && h.day < maxday) {
			h.day++;
		} else if (h.day == maxday && h.year == curryear && h.month < currmonth) {
			h.month++;
			h.day = 1;
		} else if (h.day == maxday && h.year < curryear && h.month < 12) {
			h.month++;
			h.day = 1;
		} else if (h.day == maxday && h.month == 12 && h.year < curryear) {
			h.year++;
			h.day = 1;
			h.month = 1;
		}
		return h;
	}

	private DateHolder backday(DateHolder h) {
		// Wraps at month and year starts using maxday, so the first of January becomes the 31st of
		// December of the year before.
		if (h.day > 1) {
			h.day--;
		} else if (h.day == 1 && h.month > 1) {
			h.month--;
			h.day = maxday(h.year, h.month);
		} else if (h.day == 1 && h.month == 1) {
			h.year--;
			h.month = 12;
			h.day = maxday(h.year, h.month);
		}
		return h;
	}
	/**
	 * 当月最大天数
	 * @param year
	 * @param month
	 * @return
	 */
	private int maxday(int year, int month) {
		int max = 31;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			max = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			max = 30;
			break;
		default:
			// Gregorian leap rule: 2000 gives 29 and 1900 gives 28. This branch also catches any
			// month outside 1 to 12.
			if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
				max = 29;
			} else {
				max = 28;
			}
			break;
		}
		return max;
	}

}
