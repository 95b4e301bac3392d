/*
 * Date arithmetic for token expiries: rollDate shifts a date by seconds, and compareDate tells
 * whether one date is strictly before another.
 */
package com.welmenia.util;

import java.util.Date;

public class DateUtil {

	/**
	 * @param date
	 * @param seconds
	 * @return date moved on by the seconds
	 * */
	public static Date rollDate(Date date, int seconds) {
		// 1000L makes the product a long, so large second counts don't overflow int.
		return new Date(date.getTime() + seconds * 1000L);
	}

	/**
	 * @param a
	 * @param b
	 * @return true while a is before b
	 * */
	public static boolean compareDate(Date a, Date b) {
		return a.before(b);
	}

}
