/*
 * Checks how DateParser reads timestamps with and without a UTC offset and pulls out their offset
 * hours. It also checks the hour-and-weekday labels it builds under the 12- or 24-hour switch.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateParserTest {

    @Test
    public void readsServiceTimesWithOrWithoutAnOffset() {
        // Setting the default zone to UTC makes the offset-less string parse as UTC, so the two
        // results differ by exactly the five-hour offset: 18,000,000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals(1709676000000L, DateParser.parseDate("2024-03-05T17:00:00-05:00").getTime());
        assertEquals(1709658000000L, DateParser.parseDate("2024-03-05T17:00:00").getTime());
        assertEquals(1709676000000L, DateParser.parseRfc822Date("Tue, 5 Mar 2024 17:00:00 -0500").getTime());
        assertNull(DateParser.parseDate(null));
        assertEquals(-5, DateParser.parseOffsetHours("2024-03-05T17:00:00-05:00"));
        assertEquals(10, DateParser.parseOffsetHours("2024-03-05T17:00:00+10:00"));
        assertEquals(0, DateParser.parseOffsetHours("2024-03-05T17:00:00"));
    }

    @Test
    public void hourLabelsFollowThe12Or24HourSetting() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Date midnight = new Date(1709683200000L); // 2024-03-06T00:00Z, a Wednesday
        DateParser.use24HourFormat = false;
        assertEquals("12AM,Wednesday", DateParser.formatLabelUtc(midnight));
        // An offset of -18,000,000 ms moves midnight back five hours, to 7 PM on the day before.
        assertEquals("7PM,Tuesday", DateParser.formatLabel(midnight, -5 * 3600000));
        DateParser.use24HourFormat = true;
        assertEquals("00:00,Wednesday", DateParser.formatLabelUtc(midnight));
        // use24HourFormat is static, so it is reset to keep later tests on 12-hour labels.
        DateParser.use24HourFormat = false;
    }
}
