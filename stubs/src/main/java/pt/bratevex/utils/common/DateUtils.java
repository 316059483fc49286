package pt.bratevex.utils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the utility library's date helpers. Simple date times are "dd-MM-yyyy HH:mm:ss".
 */
public class DateUtils {

	private static final String SIMPLE_DATE_TIME = "dd-MM-yyyy HH:mm:ss";

	/**
	 * The date moved by the given number of working days (Monday to Friday).
	 */
	public static Date addWorkingDays(Date date, long days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		for (long added = 0; added < days;) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				added++;
			}
		}
		return calendar.getTime();
	}

	public static String getTimePassedAsFormattedString(long milliseconds) {
		return getTimePassedAsFormattedString(milliseconds, false);
	}

	/**
	 * "1d 2h 3m 4s", or with milliseconds "... 5ms"; parts that are zero are left out.
	 */
	public static String getTimePassedAsFormattedString(long milliseconds, boolean withoutMilliseconds) {
		long[] amounts = {milliseconds / 86400000, milliseconds / 3600000 % 24, milliseconds / 60000 % 60, milliseconds / 1000 % 60, milliseconds % 1000};
		String[] units = {"d", "h", "m", "s", "ms"};
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < (withoutMilliseconds ? 4 : 5); i++) {
			if (amounts[i] > 0) {
				text.append(text.length() > 0 ? " " : "").append(amounts[i]).append(units[i]);
			}
		}
		return text.length() > 0 ? text.toString() : (withoutMilliseconds ? "0s" : "0ms");
	}

	public static String simpleDateTimeToString(Date date) {
		return new SimpleDateFormat(SIMPLE_DATE_TIME).format(date);
	}

	public static Date stringToSimpleDateTime(String text) throws ParseException {
		return new SimpleDateFormat(SIMPLE_DATE_TIME).parse(text);
	}
}
