/*
 * Builds a point in time by applying chained adjustments to one wrapped Calendar and handing it
 * out with generate(). Constructors fix the starting instant, with-methods set the time zone and
 * first day of week, at-methods set absolute fields and add-methods shift from the current value.
 * Each returns this so calls chain, and their order matters. Calendar.set defers recomputing the
 * other fields, which is why some methods force a read before relying on the resolved date.
 */
package si.elmevo.common.utils;

import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarGenerator {

    /**
     * Mutated in place by every adjuster; with the Calendar constructor this is the caller's own
     * object, so the caller sees each change.
     */
    private Calendar calendar;

    public CalendarGenerator() {
        this.calendar = Calendar.getInstance();
    }

    public CalendarGenerator(Calendar calendar) {
        this.calendar = calendar;
    }

    public CalendarGenerator(Date date) {
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(date);
    }

    /**
     * Milliseconds since the epoch, shown in the default time zone until withTimeZone changes it.
     */
    public CalendarGenerator(long timestamp) {
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(timestamp);
    }

    public CalendarGenerator(Instant instant) {
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(instant.toEpochMilli());
    }

    // calendar settings

    public CalendarGenerator withTimeZone(TimeZone timeZone) {
        this.calendar.setTimeZone(timeZone);
        return this;
    }

    public CalendarGenerator withTimeZone(String timeZone) {
        // TimeZone.getTimeZone returns GMT for an ID it does not know, so a misspelled zone does
        // not fail.
        return withTimeZone(TimeZone.getTimeZone(timeZone));
    }

    public CalendarGenerator withTimeZoneUTC() {
        return withTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    public CalendarGenerator withTimeZoneDefault() {
        return withTimeZone(TimeZone.getDefault());
    }
    
    public CalendarGenerator withWeekStartsAt(int firstDayOfWeek) {
        // Takes a Calendar.SUNDAY to Calendar.SATURDAY value; it changes how atStartOfWeek,
        // atEndOfWeek and week numbers resolve.
        this.calendar.setFirstDayOfWeek(firstDayOfWeek);
        return this;
    }

    // adjusters by value to change

    public CalendarGenerator atTime(int hours, int minutes, int seconds) {
        return atTime(hours,minutes,seconds,0);
    }
    
    public CalendarGenerator atHourOfDay(int hourOfDay) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        return this;
    }

    public CalendarGenerator atMinute(int minutes) {
        calendar.set(Calendar.MINUTE, minutes);
        return this;
    }

    public CalendarGenerator atSecond(int seconds) {
        calendar.set(Calendar.SECOND, seconds);
        return this;
    }

    public CalendarGenerator atMillisecond(int milliseconds) {
        calendar.set(Calendar.MILLISECOND, milliseconds);
        return this;
    }

    public CalendarGenerator atTime(int hours, int minutes, int seconds, int milliseconds) {
        this.calendar.set(Calendar.HOUR_OF_DAY, hours);
        this.calendar.set(Calendar.MINUTE, minutes);
        this.calendar.set(Calendar.SECOND, seconds);
        this.calendar.set(Calendar.MILLISECOND, milliseconds);
        return this;
    }

    /**
     * No clamping here: on a lenient calendar, 2023, 2, 31 becomes 3 March.
     */
    public CalendarGenerator atDate(int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1); // months are zero-based in Calendar
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return this;
    }

    public CalendarGenerator atYear(int year) {
        calendar.set(Calendar.YEAR, year);
        return this;
    }

    public CalendarGenerator atMonth(int month) {
        calendar.set(Calendar.MONTH, month - 1); // months are zero-based in Calendar
        // A kept day past the end of the requested month, e.g. 31 for February, would roll into
        // the next month: go back to the requested month's last day instead.
        if (calendar.get(Calendar.MONTH) != Math.floorMod(month - 1, 12)) {
            // E.g. 31 January 2023 with month 2: the set resolves to 3 March, MONTH reads 2 rather
            // than 1, and subtracting 3 days lands on 28 February. floorMod keeps out-of-range
            // months working: 13 rolls to January, whose MONTH 0 equals floorMod(12, 12).
            calendar.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_MONTH));
        }
        return this;
    }

    public CalendarGenerator atWeek(int week) {
        // Week numbering depends on the calendar's first day of week and its minimal days in the
        // first week.
        calendar.set(Calendar.WEEK_OF_YEAR, week);
        return this;
    }
    
    public CalendarGenerator atDayOfMonth(int dayOfMonth) {
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return this;
    }

    // adjusters for time of day

    public CalendarGenerator atStartOfDay() {
        return this.atTime(0, 0, 0);
    }

    public CalendarGenerator atEndOfDay() {
        // Ends at 23:59:59.999, since the seconds are then set to the calendar's actual maximum
        // second, 59 for a Gregorian calendar.
        this.atTime(23, 59, 0, 999);
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        return this;
    }

    public CalendarGenerator atNoon() {
        return this.atTime(12, 0, 0);
    }

    // adjusters for months, weeks, etc...

    public CalendarGenerator atStartOfMonth() {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return this;
    }

    public CalendarGenerator atEndOfMonth() {
        // Uses the current month and year, e.g. 29 in February 2024 and 28 in February 2023.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return this;
    }

    public CalendarGenerator atStartOfWeek() {
        calendar.getTimeInMillis(); // resolve earlier changes first, or the day is found in the old week
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return this;
    }

    public CalendarGenerator atEndOfWeek() {
        calendar.getTimeInMillis(); // resolve earlier changes first, or the day is found in the old week
        // Picks the day before the first day of week, with SUNDAY=1 to SATURDAY=7: a first day of
        // SUNDAY gives (1+5)%7+1 = 7, SATURDAY; a first day of MONDAY gives 7%7+1 = 1, SUNDAY.
        calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek() + 5) % 7 + 1);
        return this;
    }

    // adjusters for relative time spans

    public CalendarGenerator addMilliseconds(int milliseconds) {
        this.calendar.add(Calendar.MILLISECOND, milliseconds);
        return this;
    }

    public CalendarGenerator addSeconds(int seconds) {
        this.calendar.add(Calendar.SECOND, seconds);
        return this;
    }

    public CalendarGenerator addMinutes(int minutes) {
        this.calendar.add(Calendar.MINUTE, minutes);
        return this;
    }

    public CalendarGenerator addHours(int hours) {
        this.calendar.add(Calendar.HOUR_OF_DAY, hours);
        return this;
    }

    public CalendarGenerator addDays(int days) {
        // Days carry across month and year ends, e.g. 31 December plus 1 gives 1 January of the
        // next year.
        this.calendar.add(Calendar.DAY_OF_YEAR, days);
        return this;
    }

    public CalendarGenerator addWeek(int weeks) {
        this.calendar.add(Calendar.WEEK_OF_YEAR, weeks);
        return this;
    }

    public CalendarGenerator addMonths(int months) {
        // Calendar.add clamps the day to the new month's length, e.g. 31 January plus one month
        // gives the last day of February.
        calendar.add(Calendar.MONTH, months);
        return this;
    }

    public CalendarGenerator addYears(int years) {
        calendar.add(Calendar.YEAR, years);
        return this;
    }

    // adjusters for common relative points in time

    public CalendarGenerator atNextSecond() {
        return addSeconds(1);
    }

    public CalendarGenerator atPreviousSecond() {
        return addSeconds(-1);
    }

    public CalendarGenerator atNextMinute() {
        return addMinutes(1);
    }

    public CalendarGenerator atPreviousMinute() {
        return addMinutes(-1);
    }

    public CalendarGenerator atNextHour() {
        return addHours(1);
    }

    public CalendarGenerator atPreviousHour() {
        return addHours(-1);
    }

    public CalendarGenerator atNextDay() {
        return addDays(1);
    }

    public CalendarGenerator atPreviousDay() {
        return addDays(-1);
    }

    public CalendarGenerator atTomorrow() {
        // Relative to the held value, not to today, so it does the same as atNextDay.
        return addDays(1);
    }

    public CalendarGenerator atYesterday() {
        return addDays(-1);
    }

    public CalendarGenerator atNextWeek() {
        return addWeek(1);
    }

    public CalendarGenerator atPreviousWeek() {
        return addWeek(-1);
    }

    public CalendarGenerator atNextMonth() {
        return addMonths(1);
    }

    public CalendarGenerator atPreviousMonth() {
        return addMonths(-1);
    }

    public CalendarGenerator atNextYear() {
        return addYears(1);
    }

    public CalendarGenerator atPreviousYear() {
        return addYears(-1);
    }

    // finisher

    public Calendar generate() {
        // Returns the live Calendar, not a copy, so later calls on this generator still change it.
        return calendar;
    }


}
