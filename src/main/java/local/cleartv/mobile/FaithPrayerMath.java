/*
 * Computes one day's six prayer times for a place using the adhan library. The day is chosen in
 * the caller's time zone, the method string selects the calculation parameters, and the madhab and
 * per-prayer minute adjustments are applied on top. The times come back in the same order as the
 * three name arrays.
 */
package local.cleartv.mobile;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

final class FaithPrayerMath {
  /**
   * KEYS, AR and EN are parallel arrays, so index i names the same entry in each and in the array
   * that times returns. Reordering one means reordering the others and the return statement too.
   */
  static final String[] KEYS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
  static final String[] AR = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
  static final String[] EN = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

  /**
   * dayOffset moves by calendar days in zone, not by 24-hour spans, so 0 means the local today and
   * 1 means tomorrow. method and adjustments must be non-null. A missing adjustment key counts as
   * 0 minutes, and no sunrise adjustment is read.
   */
  static Date[] times(double latitude, double longitude, TimeZone zone, long nowMs, int dayOffset,
                      String method, boolean hanafi, Map<String, Integer> adjustments) {
    Calendar calendar = Calendar.getInstance(zone);
    calendar.setTimeInMillis(nowMs);
    // Adding to DATE rolls over month and year ends in the given zone, so 31 January plus 1
    // becomes 1 February.
    calendar.add(Calendar.DATE, dayOffset);
    CalculationParameters parameters;
    switch (method) {
      case "karachi": parameters = CalculationMethod.KARACHI.getParameters(); break;
      case "isna": parameters = CalculationMethod.NORTH_AMERICA.getParameters(); break;
      case "umm_al_qura": parameters = CalculationMethod.UMM_AL_QURA.getParameters(); break;
      case "egyptian": parameters = CalculationMethod.EGYPTIAN.getParameters(); break;
      case "kuwait": parameters = CalculationMethod.KUWAIT.getParameters(); break;
      case "qatar": parameters = CalculationMethod.QATAR.getParameters(); break;
      case "singapore": parameters = CalculationMethod.SINGAPORE.getParameters(); break;
      case "dubai": parameters = CalculationMethod.DUBAI.getParameters(); break;
      case "moonsighting": parameters = CalculationMethod.MOON_SIGHTING_COMMITTEE.getParameters(); break;
      // Any method string not matched above, including a misspelling, silently uses Muslim World
      // League parameters.
      default: parameters = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters(); break;
    }
    parameters.madhab = hanafi ? Madhab.HANAFI : Madhab.SHAFI;
    parameters.adjustments.fajr = adjustments.getOrDefault("fajr", 0);
    parameters.adjustments.dhuhr = adjustments.getOrDefault("dhuhr", 0);
    parameters.adjustments.asr = adjustments.getOrDefault("asr", 0);
    parameters.adjustments.maghrib = adjustments.getOrDefault("maghrib", 0);
    parameters.adjustments.isha = adjustments.getOrDefault("isha", 0);
    // Calendar.MONTH is zero-based and DateComponents takes 1 to 12, hence the +1: March is 2 in
    // the Calendar and is passed as 3.
    PrayerTimes prayerTimes = new PrayerTimes(new Coordinates(latitude, longitude),
      new DateComponents(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DATE)), parameters);
    return new Date[]{prayerTimes.fajr, prayerTimes.sunrise, prayerTimes.dhuhr,
      prayerTimes.asr, prayerTimes.maghrib, prayerTimes.isha};
  }
}
