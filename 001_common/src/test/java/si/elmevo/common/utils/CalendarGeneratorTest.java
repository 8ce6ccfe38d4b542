/*
 * Tests CalendarGenerator, which starts from a Date, applies chained date operations, and returns
 * a Calendar from generate. Dates are built and read back in the system default zone, so results
 * are compared as local wall-clock times.
 */
package si.elmevo.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CalendarGeneratorTest {

    /**
     * Midnight of the given day in the system default zone.
     */
    private static CalendarGenerator at(int year, int month, int day) {
        return new CalendarGenerator(Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    private static LocalDateTime local(Calendar calendar) {
        return LocalDateTime.ofInstant(calendar.toInstant(), ZoneId.systemDefault());
    }

    @Test
    void dateArithmetic() {
        // Adding one month to 31 January clamps to the last day of February, which is 28 in 2026.
        assertEquals(LocalDateTime.of(2026, 2, 28, 0, 0), local(at(2026, 1, 31).addMonths(1).generate()));
        // 2028 is a leap year, so moving to the end of February gives the 29th.
        assertEquals(LocalDateTime.of(2028, 2, 29, 0, 0), local(at(2028, 2, 10).atEndOfMonth().generate()));
        // 23:00 plus two hours rolls over to 01:00 on the next day.
        assertEquals(LocalDateTime.of(2026, 3, 16, 1, 0), local(at(2026, 3, 15).atTime(23, 0, 0).addHours(2).generate()));
        assertEquals(LocalDateTime.of(2026, 3, 15, 0, 0), local(at(2026, 1, 1).atDate(2026, 3, 15).generate()));
    }

    @Test
    void weekFollowsFirstDayOfWeek() {
        // 2026-12-09 is a Wednesday
        assertEquals(LocalDate.of(2026, 12, 7), local(at(2026, 12, 9).withWeekStartsAt(Calendar.MONDAY).atStartOfWeek().generate()).toLocalDate());
        assertEquals(LocalDate.of(2026, 12, 13), local(at(2026, 12, 9).withWeekStartsAt(Calendar.MONDAY).atEndOfWeek().generate()).toLocalDate());
        // With Monday as the first day, Wednesday 9 December lies in the week from the 7th to the
        // 13th; with Sunday as the first day, the week runs from the 6th to the 12th.
        assertEquals(LocalDate.of(2026, 12, 6), local(at(2026, 12, 9).withWeekStartsAt(Calendar.SUNDAY).atStartOfWeek().generate()).toLocalDate());
        assertEquals(LocalDate.of(2026, 12, 12), local(at(2026, 12, 9).withWeekStartsAt(Calendar.SUNDAY).atEndOfWeek().generate()).toLocalDate());
        // 2027-03-18 is a Thursday, set after the week of 2026-12-09
        assertEquals(LocalDate.of(2027, 3, 15), local(at(2026, 12, 9).withWeekStartsAt(Calendar.MONDAY).atDate(2027, 3, 18).atStartOfWeek().generate()).toLocalDate());
        // The chosen first day survives a later date change: the Sunday-start week of Thursday 18
        // March runs from the 14th to Saturday the 20th.
        assertEquals(LocalDate.of(2027, 3, 20), local(at(2026, 12, 9).withWeekStartsAt(Calendar.SUNDAY).atDate(2027, 3, 18).atEndOfWeek().generate()).toLocalDate());
    }

    @Test
    void atMonthStaysInTheRequestedMonth() {
        // The day 31 clamps to 28 instead of rolling over into March.
        assertEquals(LocalDateTime.of(2026, 2, 28, 0, 0), local(at(2026, 1, 31).atMonth(2).generate()));
        // 2025 has no 29 February, yet the result is 29 March, so the day 29 is kept through the
        // year change and restored once the month allows it.
        assertEquals(LocalDateTime.of(2025, 3, 29, 0, 0), local(at(2024, 2, 29).atYear(2025).atMonth(3).generate()));
    }
}
