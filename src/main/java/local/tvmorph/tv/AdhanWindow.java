/*
 * Says whether a prayer time fell within the last tick's interval, with both that interval and the
 * lateness under 90 seconds.
 */
package local.tvmorph.tv;

final class AdhanWindow {
    static boolean due(long prayerMillis, long previousMillis, long currentMillis, boolean enabled) {
        long tolerance = 90_000;
        return enabled && currentMillis > previousMillis && currentMillis - previousMillis < tolerance &&
                prayerMillis > previousMillis && prayerMillis <= currentMillis &&
                currentMillis - prayerMillis < tolerance;
    }
}
