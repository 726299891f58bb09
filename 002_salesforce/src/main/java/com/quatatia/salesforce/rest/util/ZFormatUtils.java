/*
 * Formats and parses dates, times, currency amounts, byte sizes and durations for display, and
 * sanitizes HTML text. The constructor builds five Jira DateTimeFormatter instances from one
 * factory; the user-facing ones follow the logged-in user's settings and the picker-date and
 * ISO-date ones use the system time zone. The public fields can also be replaced through the
 * setters, and the format methods always read the current field. Time-of-day parsing and
 * formatting use SimpleDateFormat patterns held in constant fields. Most format methods return an
 * empty string or null instead of throwing when the input is missing or a formatter fails.
 */
package com.quatatia.salesforce.rest.util;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class ZFormatUtils {

	public DateTimeFormatter iso8601format;
	public DateTimeFormatter iso8601Dateformat;
	public DateTimeFormatter userFormatter;
	public DateTimeFormatter pickerDateTimeFormatter;
	public DateTimeFormatter pickerDateFormatter;

	private final String DEFAULT_TIME_FORMAT = "h:mm a";
	private final String NO_OFFSET_TIMEZONE_REGEX = "Z$";
	private final String NO_OFFSET_TIMEZONE = "+0000";
	private final String sfTimeFormat = "HH:mm:ss";
	
	public ZFormatUtils(DateTimeFormatterFactory dateTimeFormatterFactory) {
		// Formatters are captured once here, so the logged-in user's settings are those in effect
		// at construction time.
		this.userFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser();
		this.pickerDateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER);
		this.pickerDateFormatter = dateTimeFormatterFactory.formatter().withSystemZone().withStyle(DateTimeStyle.DATE_PICKER);
		this.iso8601Dateformat = dateTimeFormatterFactory.formatter().withSystemZone().withStyle(DateTimeStyle.ISO_8601_DATE);
		this.iso8601format = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.ISO_8601_DATE_TIME);
	}

	/**
	 * Throws ClassCastException for a non-Date value; isDate lets a caller check first.
	 */
	public Long getDateAsTimestamp(Object value) {
		if (value != null) {
			Date date = (Date) value;
			return date.getTime();
		}else{
			return null;
		}
	}
	
	public boolean isDate(Object value) {
		return value instanceof Date;
	}

	public DateTimeFormatter getIso8601format() {
		return iso8601format;
	}

	public void setIso8601format(DateTimeFormatter iso8601format) {
		this.iso8601format = iso8601format;
	}

	public DateTimeFormatter getUserFormatter() {
		return userFormatter;
	}

	public void setUserFormatter(DateTimeFormatter userFormatter) {
		this.userFormatter = userFormatter;
	}

	public DateTimeFormatter getPickerDateTimeFormatter() {
		return pickerDateTimeFormatter;
	}

	public void setPickerDateTimeFormatter(DateTimeFormatter pickerDateTimeFormatter) {
		this.pickerDateTimeFormatter = pickerDateTimeFormatter;
	}

	public DateTimeFormatter getPickerDateFormatter() {
		return pickerDateFormatter;
	}

	public void setPickerDateFormatter(DateTimeFormatter pickerDateFormatter) {
		this.pickerDateFormatter = pickerDateFormatter;
	}

	public DateTimeFormatter getIso8601Dateformat() {
		return iso8601Dateformat;
	}

    public Date string2Time(String stime) throws ParseException {
		
		if(!StringUtils.isBlank(stime)){
			// A trailing "Z" becomes "+0000", so "13:45:00.000Z" becomes "13:45:00.000+0000".
			String sTimeFixed = stime.replaceFirst(NO_OFFSET_TIMEZONE_REGEX, NO_OFFSET_TIMEZONE);
			// parse reads only the leading "HH:mm:ss" and ignores the remaining text, giving
			// 13:45:00 on 1 January 1970 in the JVM's default zone.
			return new SimpleDateFormat(sfTimeFormat).parse(sTimeFixed);
		}
		return null;
    }
 
    public String time2String(Date value) {
    	if(value != null) {
	        // A new SimpleDateFormat is created per call; for example 13:45 formats as "1:45 PM"
	        // in an English default locale.
	        SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_TIME_FORMAT);
	        return sdf.format(value);
    	}
    	return "";
    }

	public void setIso8601Dateformat(DateTimeFormatter iso8601Dateformat) {
		this.iso8601Dateformat = iso8601Dateformat;
	}

	/**
	 * The minimum fraction digits come from the value's own plain-string form, with grouping every
	 * three digits; for example 1234.5 gives "1,234.50" and Integer 1000 gives "1,000".
	 */
	public String formatCurrency(Object value) {
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setGroupingSize(3);
		
		try {
			decimalFormat.setMinimumFractionDigits(countDecimals(objectToPlainString(value)));
			return decimalFormat.format(value);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Values DecimalFormat cannot format, such as a String, fall back to their own
			// toString.
			return value.toString();
		}
	}

	public String clean(String value){
		if(!StringUtils.isEmpty(value)){
			// Entities are unescaped first, so encoded markup such as "&lt;b&gt;" is turned into
			// tags that the relaxed safelist then filters.
			return Jsoup.clean(StringEscapeUtils.unescapeHtml4(value), Safelist.relaxed());
		}
		return "";
		
	}
	
	/**
	 * Converts boxed numbers to plain decimal text without exponent notation so countDecimals can
	 * count the digits after the point; other types are returned unchanged.
	 */
	private Object objectToPlainString(Object value){
		if (value instanceof Integer) {
			Integer nVal = (Integer) value;
			value = BigDecimal.valueOf(nVal).toPlainString();
		}else if (value instanceof Float) {
			Float nVal = (Float) value;
			value = BigDecimal.valueOf(nVal).toPlainString();
		}else if (value instanceof Double) {
			Double nVal = (Double) value;
			value = BigDecimal.valueOf(nVal).toPlainString();
		}else if (value instanceof Long) {
			Long nVal = (Long) value;
			value = BigDecimal.valueOf(nVal).toPlainString();
		}
		
		return value;
	}
	
	// Numbers with at most one decimal digit are shown with two
	private int countDecimals(Object value){
		// For example "0.125" gives 3, "1.0" gives 2 and "1000" gives 0.
		String sValue = value.toString();
		String[] temporal = sValue.split("\\.");
		if(temporal.length > 1){
			if(temporal[1].length()<= 1){
				return 2;
			}else {
				return temporal[1].length();
			}
		}
		return 0;
	}

	/**
	 * Thresholds are powers of 1024 with two decimals; for example 1023 gives "1023 B" and 1536
	 * gives "1.50 KB".
	 */
	public String formatSizeValue(int size) {
		NumberFormat formatter = new DecimalFormat("#0.00");
		String formattedSize = null;

		final float oneKilobyteInBytes = 1024.0f;
		final float oneMegabyteInBytes = oneKilobyteInBytes * oneKilobyteInBytes;
		final float oneGigabyteInBytes = oneMegabyteInBytes * oneKilobyteInBytes;
		
		if (size < oneKilobyteInBytes) {
			formattedSize = String.valueOf(size) + " B";
		} else if (size < oneMegabyteInBytes) {
			formattedSize = formatter.format(size / oneKilobyteInBytes) + " KB";
		} else if (size < oneGigabyteInBytes) {
			formattedSize = formatter.format(size / oneMegabyteInBytes) + " MB";
		} else {
			formattedSize = formatter.format(size / oneGigabyteInBytes) + " GB";
		}
	
		return formattedSize;
	}
	
	/**
	 * Returns null when parsing fails, for example on unparseable text, so callers must handle
	 * null.
	 */
	public Date parseDateTime(SimpleDateFormat dateTimeFormat, String datetime) {
		Date date = null;
		try{
			date = dateTimeFormat.parse(datetime);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return date;
	}

	/**
	 * Null input or any formatter failure yields an empty string rather than an exception.
	 */
	public String formatDatetime(Date datetime) {
		String datetimeString = "";
		if (datetime != null) {
			try {
				datetimeString = this.userFormatter.format(datetime);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return datetimeString;
	}
	
	public String formatPickerDatetime(Date datetime){
		String datetimeString = "";
		if (datetime != null) {
			try {
				datetimeString = this.pickerDateTimeFormatter.format(datetime);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return datetimeString;
	}

	public String formatISO8601Datetime(Date datetime){
		String datetimeString = "";
		if (datetime != null) {
			try {
				datetimeString = this.iso8601format.format(datetime);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return datetimeString;
	}

	/**
	 * Example: 3,725,000 ms is 1 h, 2 min and 5 s, so the result is "01 hour, 02 minutes, 05
	 * seconds"; zero parts are omitted, so 3,600,000 ms gives "01 hour".
	 */
	public String formatTimeInterval(final long duration){
		List<String> time = new ArrayList<String>();
		
		if (duration < 1000L) {
			time.add("0 seconds");
		} else {

			// Each smaller unit is taken from what remains after the larger ones, and leftover
			// milliseconds are dropped.
			long hr = TimeUnit.MILLISECONDS.toHours(duration);
			long min = TimeUnit.MILLISECONDS.toMinutes(duration
					- TimeUnit.HOURS.toMillis(hr));
			long sec = TimeUnit.MILLISECONDS.toSeconds(duration
					- TimeUnit.HOURS.toMillis(hr)
					- TimeUnit.MINUTES.toMillis(min));
			
			if(hr > 0){
				time.add(String.format("%02d " + (hr == 1 ? "hour" : "hours"), hr));
			}
			
			if(min > 0){
				time.add(String.format("%02d " + (min == 1 ? "minute" : "minutes"), min));
			}
			
			if(sec > 0){
				time.add(String.format("%02d " + (sec == 1 ? "second" : "seconds"), sec));
			}
			
		}
		
		// Durations under one second never reach the unit split and are reported as "0 seconds".
		return StringUtils.join(time, ", ");
	}
}
