/*
 * Static helpers for formatting, parsing and shifting dates with java.util.Calendar in the default
 * time zone and locale. Several helpers build on each other: the SQL parse cuts the time through
 * getDate, the work-day counter steps with nextBusinessDay, and the month and period movers use
 * addToDate, isLastDayOfMonth and shiftDateBy30_360. convertToDate combines isLeapYear with
 * getParsedDateSQL. The business-day logic treats only Saturday and Sunday as non-working days. No
 * static state is kept: each call builds its own Calendar or SimpleDateFormat.
 */
package com.galreza.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class DateUtilities {

    /**
     * Pattern strings for SimpleDateFormat; SDF_SHORT_DATE is the eight-digit form that
     * convertToDate parses.
     */
    public static final String SDF_YEAR = "yyyy";
    public static final String SDF_NAME = "dd. MMM yy";
    public static final String SDF_NAME4Y = "dd. MMM yyyy";
    public static final String SDF_LONG_DE = "dd.MM.yyyy";
    public static final String SDF_LONG_ENP = "yyyy.MM.dd";
    public static final String SDF_LONG_EN = "dd/MM/yyyy";
    public static final String SDF_LONG_GB = "yyyy-MM-dd";
    public static final String SDF_TIME = "yyyyMMddHHmmss";
    public static final String SDF_SHORT_DATE = "yyyyMMdd";

    public static String getFormattedDate(Date date, String pattern) {
        // A fresh formatter per call, since SimpleDateFormat instances are not meant to be shared
        // across threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date getParsedDate(String date, String pattern) throws Exception {
        SimpleDateFormat sf = new SimpleDateFormat(pattern);
        // Lenient parsing rolls out-of-range fields over instead of failing, so with
        // SDF_SHORT_DATE a day 32 in January becomes the first of February. Only text that does
        // not match the pattern throws.
        sf.setLenient(true);
        return sf.parse(date);
    }

    public static java.sql.Date getParsedDateSQL(String date, String pattern) throws Exception {
        // The java.sql.Date carries the midnight milliseconds of the parsed day in the default
        // time zone.
        return new java.sql.Date((getDate(getParsedDate(date, pattern))).getTime()); // cut the time away!
    }

    // min/max dates
    public static java.sql.Date minDate(java.sql.Date a, java.sql.Date b) {
        // Equal dates return b. There is no null check here, so a null argument throws.
        return ((a.before(b)) ? a : b);
    }

    public static java.sql.Date maxDate(java.sql.Date a, java.sql.Date b) {
        // A null side yields the other, so two nulls give null; equal dates return b.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return ((a.after(b)) ? a : b);
    }

    public static Date getDate(Date date) {    // cut time
        Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        // HOUR is the 12-hour field, so AM_PM must also be zeroed to land on midnight rather than
        // noon for afternoon inputs.
        cal.set(java.util.Calendar.HOUR, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.set(java.util.Calendar.AM_PM, 0);
        return cal.getTime();
    }

    public static java.sql.Date getCurrentDateTimeSQL() {
        Calendar cal = java.util.Calendar.getInstance();
        // Same midnight truncation as getDate, applied to the current instant.
        cal.set(java.util.Calendar.HOUR, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.set(java.util.Calendar.AM_PM, 0);
        return new java.sql.Date(cal.getTime().getTime());
    }

    
    
    public static java.sql.Date getMinSQLDate() {
        Calendar cal = java.util.Calendar.getInstance();
        // Overwrites the current instant's fields one by one, down to midnight on the first of
        // January of year 1.
        cal.set(java.util.Calendar.YEAR, 1);
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.JANUARY);
        cal.set(java.util.Calendar.DATE, 1);
        cal.set(java.util.Calendar.HOUR, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.set(java.util.Calendar.AM_PM, 0);
        return new java.sql.Date(cal.getTimeInMillis());
    }

    public static java.sql.Date getMaxSQLDate() {
        Calendar cal = java.util.Calendar.getInstance();
        // Midnight on the last day of year 9999, built the same way as getMinSQLDate.
        cal.set(java.util.Calendar.YEAR, 9999);
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.DECEMBER);
        cal.set(java.util.Calendar.DATE, 31);
        cal.set(java.util.Calendar.HOUR, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.set(java.util.Calendar.AM_PM, 0);
        return new java.sql.Date(cal.getTimeInMillis());
    }

    public static Date getDate(Date date, int... param) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        // cut time
        cal.set(java.util.Calendar.HOUR, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.set(java.util.Calendar.AM_PM, 0);
        // do add/substract
        int cnt = (param.length / 2) * 2; // make sure to get only even numbers
        int calType, value;
        for (int p = 0; p < cnt; p += 2) {
            calType = param[p];
            value = param[p + 1];
            // Pairs are (Calendar field, amount), applied in order after truncation; a negative
            // field skips its pair. Example: getDate(d, Calendar.MONTH, 1, -1, 5, Calendar.DATE,
            // -2) truncates d, adds one month, ignores (-1, 5) and subtracts two days.
            if (calType > -1) {
                cal.add(calType, value);
            }
        }
        return cal.getTime();
    }

    public static Date getReportEndDate(Date date, int addYears, int addMonth, int addDays) {
        Date result = new Date(date.getTime());
        // Days are added first, then months, then years, and at month ends the order changes the
        // result. From January 30 in a non-leap year, one day then one month gives February 28;
        // one month then one day would give March 1.
        result = DateUtils.addDays(result, addDays);
        result = DateUtils.addMonths(result, addMonth);
        result = DateUtils.addYears(result, addYears);
        return result;
    }

    public static Date getEndDate(Date now, int years) {
        GregorianCalendar gcal = new GregorianCalendar();
        gcal.setTime(now);
        // Keeps the time of day; February 29 plus one year clamps to February 28.
        gcal.add(java.util.Calendar.YEAR, years);
        return gcal.getTime();
    }

    public static Date getNextDay(Date day) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(day);
        //add one day to the date/calendar
        gc.add(GregorianCalendar.DAY_OF_YEAR, 1);
        //jump over the weekend dates
        while (gc.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY
                || gc.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) {
            gc.add(GregorianCalendar.DAY_OF_YEAR, 1);
        }
        // Time of day is kept, and Friday, Saturday and Sunday all give the following Monday.
        return gc.getTime();
    }

    public static long getDifferenceInDays(Date startDate, Date endDate) {
        Calendar sd = Calendar.getInstance();
        Calendar ed = Calendar.getInstance();

        if (startDate.before(endDate)) {
            sd.setTime(startDate);
            ed.setTime(endDate);
        } else {
            sd.setTime(endDate);
            ed.setTime(startDate);
        }

        long diffDays = 0;
        // Counts whole calendar-day steps until the start reaches or passes the end. Time of day
        // is kept, so a partial day counts as a full step: day 1 10:00 to day 3 09:00 gives 2.
        // Equal dates give 0, and the order of the arguments does not matter.
        while (sd.before(ed)) {
            sd.add(Calendar.DATE, 1);
            diffDays++;
        }

        return diffDays;
    }

    /**
     * Count the number of work-days between startDate and endDate
     */
    public static long getDifferenceInWorkDays(Date startDate, Date endDate) {

        GregorianCalendar gc = new GregorianCalendar();
        // set the clock (hh:mm:ss) to 00:00:00
        long diff = 0;
        Date sd, ed;
        // Both dates are cut to midnight before ordering, so the count ignores time of day and
        // argument order.
        if (setClockToZero(startDate).before(setClockToZero(endDate))) {
            sd = setClockToZero(startDate);
            ed = setClockToZero(endDate);
        } else {
            sd = setClockToZero(endDate);
            ed = setClockToZero(startDate);
        }
        gc.setTime(sd);
        diff = 0;

        // Each nextBusinessDay step counts as one, and Friday jumps straight to Monday: Monday to
        // Friday gives 4, Friday to the next Monday gives 1. A weekend end date is overshot to
        // Monday but still counts its step, so Friday to Sunday gives 1.
        while (ed.after(sd)) {
            sd = nextBusinessDay(sd);
            diff++;
        }

        return diff;
    }

    private static Date setClockToZero(final Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        // Rebuilding from year, month and day gives midnight with zero milliseconds in the default
        // time zone, as a new Date.
        return new GregorianCalendar(gc.get(GregorianCalendar.YEAR), gc.get(GregorianCalendar.MONTH), gc.get(GregorianCalendar.DAY_OF_MONTH)).getTime();
    }

    public static Date nextBusinessDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Friday +3 and Saturday +2 both land on Monday; Sunday takes the default +1, also Monday.
        // Time of day is kept.
        if (dayOfWeek == Calendar.FRIDAY) {
            calendar.add(Calendar.DATE, 3);
        } else if (dayOfWeek == Calendar.SATURDAY) {
            calendar.add(Calendar.DATE, 2);
        } else {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTime();
    }

    // ensure that the date is a business day else advance a day until it is
    public static Date adjustToBusinessDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Weekdays come back at the same instant; Saturday and Sunday both move forward to Monday.
        if (dayOfWeek == Calendar.SATURDAY) {
            calendar.add(Calendar.DATE, 2);
        } else if (dayOfWeek == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTime();
    }

    // advance the date k days to a business day
    public static Date advanceToBusinessDay(Date date, long dayOffset) {
        Calendar calendar = Calendar.getInstance();
        if (0 != dayOffset) {
            long millis = date.getTime();
            // The offset is added as fixed 86,400,000 ms days, computed in long because dayOffset
            // is long; a weekend landing then moves to Monday. Example: two days from Thursday
            // reaches Saturday, then Monday. A negative offset moves backward before the weekend
            // check.
            millis += (dayOffset * 24 * 60 * 60 * 1000);
            calendar.setTimeInMillis(millis);
        } else {
            calendar.setTime(date);
        }
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY) {
            calendar.add(Calendar.DATE, 2);
        } else if (dayOfWeek == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTime();
    }

    public static Date lastBusinessDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Monday -3 and Sunday -2 both reach Friday; every other day steps back one, so Saturday
        // gives Friday and Tuesday gives Monday.
        if (dayOfWeek == Calendar.MONDAY) {
            calendar.add(Calendar.DATE, -3);
        } else if (dayOfWeek == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, -2);
        } else {
            calendar.add(Calendar.DATE, -1);
        }
        return calendar.getTime();
    }

    public static Date shiftWeekendToFriday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SUNDAY) { // friday = 2 days before
            calendar.add(Calendar.DATE, -2);
        } else if (dayOfWeek == Calendar.SATURDAY) {
            calendar.add(Calendar.DATE, -1);
        }
        // Weekdays come back unchanged.
        return calendar.getTime();
    }

    public static Date[] getMinMaxDates(Map<Date, ?>... hashmaps) {
        Date[] retDates = new Date[2];
        // Both bounds start at the current instant, so the minimum returned is never after now and
        // the maximum never before it. With no maps, or only null or empty ones, both come back as
        // today's midnight.
        Date minDate = new Date();
        Date maxDate = new Date();
        for (Map<Date, ?> map : hashmaps) {
            if (map != null && map.size() > 0) {
                Set<Date> set = map.keySet();
                List<Date> list = new ArrayList<Date>(set);
                // Sorting puts each map's earliest key at index 0 and its latest at the end; a
                // null key makes the sort throw.
                Collections.sort(list);
                int last = list.size() - 1;
                Date min = list.get(0);
                Date max = list.get(last);
                if (min.before(minDate)) {
                    minDate = min;
                }
                if (max.after(maxDate)) {
                    maxDate = max;
                }
            }
        }
        // Both bounds are cut to midnight, so a maximum later today still reports today's date.
        retDates[0] = getDate(minDate);
        retDates[1] = getDate(maxDate);
        return retDates;
    }

    // is the day a work day?
    public static boolean isWorkDay(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        // Only Saturday and Sunday return false; holidays are not considered.
        switch (calendar.get(GregorianCalendar.DAY_OF_WEEK)) {
            case GregorianCalendar.SATURDAY:
            case GregorianCalendar.SUNDAY:
                return false;
            default:
                return true;
        }
    }

    /**
     * @param cType is one of year, month, date, hour, minute, seconds ...
     * @param value number to be added to cType
     * @return new Date
     */
    public static Date addToDate(Date date, int cType, int value) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries into larger fields and clamps the day, so adding one MONTH to
        // January 31 gives the last day of February.
        calendar.add(cType, value);
        return calendar.getTime();
    }

    public static Date validateCentury(Date date) {
        Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(java.util.Calendar.YEAR);
        // A year below 100 gets 2000 added: 15 becomes 2015 and 99 becomes 2099. Any later year
        // returns the same Date instance unchanged.
        if (year < 100) { //we only have xx as year not xxxx
            year = 2000 + year;
            cal.set(java.util.Calendar.YEAR, year);
            return cal.getTime();
        }
        return date;
    }

    public static String getDatePattern(Locale localeValue) {
        Locale locale = localeValue;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String pattern = null;
        // Only the language code de gets the dotted pattern; every other language gets the slash
        // pattern.
        if (locale.getLanguage().equals("de")) {
            pattern = "dd.MM.yyyy";
        } else {
            pattern = "dd/MM/yyyy";
        }
        return pattern;
    }

    public static String dateToStdFormat(Date aDate) {
        if (aDate != null) {
            // Uses the default locale's pattern; a null date gives the empty string instead of
            // throwing.
            return new SimpleDateFormat(getDatePattern(null)).format(aDate);
        } else {
            return "";
        }
    }

    public static Date get2kDate() {
        Date startDate = null;
        SimpleDateFormat sdfs = new SimpleDateFormat("dd.MM.yyyy");

        try {
            // Parsing this fixed literal with its own pattern yields midnight at the start of the
            // year 2000 in the default time zone. startDate stays null only if parsing threw.
            startDate = sdfs.parse("01.01.2000");
        } catch (Exception e) {
            //no error possible
        }

        return startDate;
    }

    public static DateFormat getDateFormat(Locale locale) {
        return new SimpleDateFormat(getDatePattern(locale));
    }

    public static boolean isLeapYear(String pYear) {
        int year = Integer.parseInt(pYear);
        // Gregorian rule: divisible by 4 but not by 100, or divisible by 400. So 1900 is not a
        // leap year and 2000 is. Non-numeric text throws NumberFormatException.
        boolean isLeapYear = (year % 4 == 0);
        isLeapYear = isLeapYear && (year % 100 != 0);
        isLeapYear = isLeapYear || (year % 400 == 0);
        return isLeapYear;
    }

    public static java.sql.Date convertDAR_ZUDT(BigDecimal dar_ZUDT) {
        return DateUtilities.convertToDate(dar_ZUDT, "DAR_ZUDT");
    }

    public static java.sql.Date convertToDate(BigDecimal dar_ZUDT, String column) {
        java.sql.Date sqlDate = null;

        // Null or zero input returns null; any other value must print as exactly eight characters
        // in yyyyMMdd form.
        if (dar_ZUDT != null && dar_ZUDT.doubleValue() != 0) {
            String sDarZudat = dar_ZUDT.toString();
            // toString includes any decimal scale, so a value such as 20200131.0 prints ten
            // characters and is rejected.
            if (sDarZudat.length() > 8 || sDarZudat.length() < 8) {
                throw new IllegalArgumentException("MESSErrCodes.INVALID_DATE_FORMATDAR_TABcolumn, sDarZudat");
            }
            // Day 29 or 30 of February becomes the real last day of that year's February: 19000230
            // becomes 19000228 and 20000230 becomes 20000229.
            if (StringUtils.equals("0230", sDarZudat.substring(4))
                    || StringUtils.equals("0229", sDarZudat.substring(4))) {
                String sYear = sDarZudat.substring(0, 4);
                if (DateUtilities.isLeapYear(sYear)) {
                    sYear += "0229";
                } else {
                    sYear += "0228";
                }
                sDarZudat = sYear;
            }

            try {
                // The lenient parse lets other impossible days roll over, so day 31 in April
                // becomes the first of May. Text that cannot be parsed at all is rethrown as
                // IllegalArgumentException.
                sqlDate = DateUtilities.getParsedDateSQL(sDarZudat, DateUtilities.SDF_SHORT_DATE);
            } catch (Exception e) {
                throw new IllegalArgumentException("MESSErrCodes.INVALID_DATE_FORMAT, DAR_TAB, column, sDarZudat");
            }
        }

        return sqlDate;
    }

    public static int lastDayOfMonth(int pYear, int pMonth) {
        Calendar calCurr = GregorianCalendar.getInstance();
        // pMonth is 1-based, hence the minus one. Day 1 stops the current day from rolling into
        // the next month, so (2024, 2) returns 29.
        calCurr.set(pYear, pMonth - 1, 1);
        return calCurr.getActualMaximum(GregorianCalendar.DATE);
    }

    public static boolean isLastDayOfMonth(Date date) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        // Compares the day with the actual length of that month, so February 28 is the last day
        // only in a non-leap year.
        if (cal.getActualMaximum(Calendar.DATE) == cal.get(Calendar.DATE)){
			return true;
        }
        return false;
    }

    /**
     * @param startDate Date which is used to calulate the new date
     * @param monthToIncrement number of months to step forward
     * @return next start date
     */
    public static java.sql.Date moveDateByMonth(java.sql.Date startDate, int monthToIncrement, java.sql.Date targetDate) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(startDate);
        int startDateDay = cal.get(Calendar.DATE);
        java.sql.Date newDate = new java.sql.Date(startDate.getTime());
        boolean wasLastDayOfMonth = DateUtilities.isLastDayOfMonth(newDate);

        // Each step starts from the previous result, so month-end clamping can lower the day along
        // the way; the block below restores the start's day. monthToIncrement must be positive for
        // this loop to end when startDate is before targetDate. A start on or after the target
        // comes back with the same value.
        while (newDate.before(targetDate)) {
            newDate = new java.sql.Date(DateUtilities.addToDate(newDate, Calendar.MONTH, monthToIncrement).getTime());
        }
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(newDate);
        if (wasLastDayOfMonth) {//if startDate was end of month, new date has to be end of the month
            // Example: starting February 28 in a non-leap year, with one-month steps and a
            // mid-March target, the loop stops at March 28 and this sets March 31.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            newDate = new java.sql.Date(calendar.getTimeInMillis());
        } else if (calendar.get(Calendar.DATE) != startDateDay) {
            // A day the new month lacks is clamped to its end, e.g. Jan 30 gives Feb 28, not Mar 2.
            calendar.set(Calendar.DATE, Math.min(startDateDay, calendar.getActualMaximum(Calendar.DATE)));
            // Example: starting January 30, stepping one month, target March 15: the loop passes
            // February 28 and stops at March 28, which is reset here to March 30.
            newDate = new java.sql.Date(calendar.getTimeInMillis());
        }
        return newDate;
    }

    /**
     * Return the year of migration and the month/day of mmdd field
     *
     * @param mmdd format is an integer representing mmdd
     * @return generated date
     */
    public static Date generateDateFromParisPaymentDate(Date migrationDate, BigDecimal mmdd) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(migrationDate);
        // Division by 100 splits the number, so 1231 gives month 12 and day 31; intValue drops any
        // fraction.
        BigDecimal[] values = mmdd.divideAndRemainder(BigDecimal.valueOf(100));
        int month = values[0].intValue();
        int day = values[1].intValue();
        if (month < 1 || month > 12) {
            // Only the month is validated; the year and time of day come from migrationDate.
            return null;
        }
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE)); // first day of month
        calendar.set(Calendar.MONTH, month - 1); //cause month starts with 1 not 0
        // Setting day 1 first stops a date on the 31st from rolling April into May. A day past the
        // month's end clamps to its last day, so 0231 gives February 28 or 29. Day 0 falls to the
        // previous month's last day through lenient handling.
        if (day > calendar.getActualMaximum(Calendar.DATE)) {
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        } else {
            calendar.set(Calendar.DATE, day);
        }
        return calendar.getTime();
    }

    /**
     * Finds the first period date after the target date, stepping from the
     * given start date. Handling is based on 30/360 counting convention.
     *
     * @return The corresponding amortization date
     */
    public static Date getNextPeriodAfterTargetDate(Date targetDate, Date lastAmortizationDate, int periodLength) {
        // Null inputs give null, and a start already after the target is returned as is.
        if (lastAmortizationDate == null || targetDate == null) {
            return null;
        }
        if (lastAmortizationDate.after(targetDate)) {
            return lastAmortizationDate;
        }
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(targetDate);
        int targetYear = targetCal.get(Calendar.YEAR);
        int targetMonth = targetCal.get(Calendar.MONTH);

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(lastAmortizationDate);
        int startMonth = startCal.get(Calendar.MONTH);

        // The start keeps its month and day but moves its year next to the target. A month before
        // the target's goes into the target year, otherwise into the year before, so stepping
        // always begins before the target.
        if (startMonth < targetMonth) {
            startCal.set(Calendar.YEAR, targetYear);
        } else {
            startCal.set(Calendar.YEAR, targetYear - 1);
        }
        Date tmpDate = new Date(startCal.getTimeInMillis());

        // Each period is 30 days per month of periodLength, so periodLength must be positive for
        // the loop below to advance.
        BigDecimal daysToShift = BigDecimal.valueOf(30 * periodLength);

        // Example: target June 15, last date March 10 of an earlier year, periodLength 3. The
        // start becomes March 10 of the target year, then June 10, which is not after the target,
        // then September 10, which is returned. A step landing exactly on the target goes one more
        // period.
        while (!tmpDate.after(targetDate)) {
            tmpDate = shiftDateBy30_360(tmpDate, daysToShift);
        }
        return tmpDate;
    }

    /**
     * Adds/Subtracts a specified number of days to a date based on 30/360
     * counting convention.
     */
    public static Date shiftDateBy30_360(Date date, BigDecimal daysToShift) {
        if (date == null) {
            return null;
        }
        // A null or zero shift returns the input instance unchanged.
        if (daysToShift == null || BigDecimal.ZERO.compareTo(daysToShift) == 0) {
            return date;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Measured before shifting, so a month-end start counts as day 30 whatever the month's
        // length.
        boolean isLastDayofMonth = calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Whole 30-day blocks become calendar months, and the remainder keeps the sign of
        // daysToShift, so -10 splits into 0 months and -10 days.
        BigDecimal[] xy = daysToShift.divideAndRemainder(new BigDecimal(30));
        calendar.add(Calendar.MONTH, xy[0].intValue());
        int calDay = isLastDayofMonth ? 30 : calendar.get(Calendar.DAY_OF_MONTH);

        // Days overflow or underflow into the neighbouring month in 30-day units. January 20 plus
        // 15 gives 35, so February 5; March 5 minus 10 gives -5, so February 25.
        int days = calDay + xy[1].intValue();
        if (days > 30) {
            calendar.add(Calendar.MONTH, 1);
            days -= 30;
        }
        if (days < 1) {
            days += 30;
            calendar.add(Calendar.MONTH, -1);
        }
        // Day 30 means month end, so January 31 plus 30 and January 15 plus 45 both land on the
        // last day of February.
        if (days == 30) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, days);
        }

        return new Date(calendar.getTimeInMillis());
    }
    
    public static java.sql.Timestamp getCurrentTimestamp(){
        // Current instant at millisecond precision.
        return new Timestamp(java.util.Calendar.getInstance().getTime().getTime());
    }
}
