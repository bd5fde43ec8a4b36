package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** Prayer times through the Adhan library: a known place and date, then the method, madhab, adjustment and day rules. */
public class FaithPrayerMathTest {
    private static final TimeZone CAIRO = TimeZone.getTimeZone("Africa/Cairo");

    private static String clock(Date[] times) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(CAIRO);
        StringBuilder text = new StringBuilder();
        for (Date time : times) text.append(text.length() == 0 ? "" : " ").append(format.format(time));
        return text.toString();
    }

    private static long at(String day) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(CAIRO);
        return format.parse(day).getTime();
    }

    @Test public void sixTimesForCairoOnANewYearsDay() throws Exception {
        Date[] times = FaithPrayerMath.times(30.0444, 31.2357, CAIRO, at("2024-01-01 12:00"), 0, "egyptian", false, new HashMap<>());
        assertEquals("05:18 06:51 11:59 14:47 17:06 18:29", clock(times));
    }

    @Test public void methodMadhabAdjustmentsAndDayOffsetChangeTheTimes() throws Exception {
        long now = at("2024-01-01 23:30");
        Map<String, Integer> none = new HashMap<>();
        // An unknown method is Muslim World League (Fajr 18°, Isha 17°; Egyptian 19.5°, 17.5°).
        assertEquals(clock(FaithPrayerMath.times(30.0444, 31.2357, CAIRO, now, 0, "mwl", false, none)),
            clock(FaithPrayerMath.times(30.0444, 31.2357, CAIRO, now, 0, "no-such-method", false, none)));
        assertEquals("05:26 06:51 11:59 14:47 17:06 18:26", clock(FaithPrayerMath.times(30.0444, 31.2357, CAIRO, now, 0, "mwl", false, none)));
        // Hanafi Asr comes later (double shadow); only Asr moves.
        assertEquals("05:18 06:51 11:59 15:29 17:06 18:29", clock(FaithPrayerMath.times(30.0444, 31.2357, CAIRO, now, 0, "egyptian", true, none)));
        // Adjustments add minutes to their prayer; sunrise takes none.
        Map<String, Integer> adjustments = new HashMap<>();
        adjustments.put("fajr", 2); adjustments.put("isha", -3); adjustments.put("sunrise", 10);
        assertEquals("05:20 06:51 11:59 14:47 17:06 18:26", clock(FaithPrayerMath.times(30.0444, 31.2357, CAIRO, now, 0, "egyptian", false, adjustments)));
        // 23:30 local with dayOffset 1 is the next local day.
        assertEquals("05:19 06:51 12:00 14:48 17:07 18:29", clock(FaithPrayerMath.times(30.0444, 31.2357, CAIRO, now, 1, "egyptian", false, none)));
    }
}
