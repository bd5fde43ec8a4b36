/*
 * Supplies the match schedule feed and caches the last good copy in private preferences for an
 * hour. validate parses and bounds-checks any feed text, whether cached or freshly fetched. load
 * returns a fresh cached feed, or else fetches, validates and stores a new one, and falls back to
 * the cache when the fetch fails.
 */
package local.cleartv.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

final class MatchSchedule {
  private static final String ENDPOINT = "https://app.example/api/matches";
  private static final long HOUR = 3600000L;
  private static final long WEEK = 7L * 24L * HOUR;

  static JSONObject validate(String value) throws Exception {
    JSONObject feed = new JSONObject(value);
    JSONArray matches = feed.optJSONArray("matches");
    JSONArray teams = feed.optJSONArray("teams");
    if (matches == null || matches.length() > 32 || teams == null || teams.length() > 32
      || !"TheSportsDB".equals(feed.optString("source"))) throw new IOException("invalid_match_schedule");
    // updatedAt is in seconds, so it is scaled to milliseconds to compare with the clock.
    long updated = feed.optLong("updatedAt") * 1000L;
    // A timestamp up to five minutes ahead is tolerated for clock skew; anything later rejects the
    // feed.
    if (updated > System.currentTimeMillis() + 5L * 60L * 1000L) throw new IOException("invalid_match_date");
    // A missing timestamp, which reads as 0, or one older than a week keeps the teams but empties
    // the matches and marks the feed stale; a feed updated eight days ago therefore shows no
    // matches.
    if (updated <= 0 || System.currentTimeMillis() - updated > WEEK)
      feed.put("matches", new JSONArray()).put("stale", true);
    return feed;
  }

  static synchronized JSONObject load(Context context, boolean refresh) throws Exception {
    SharedPreferences preferences = context.getSharedPreferences("morph-matches-cache", Context.MODE_PRIVATE);
    // An empty or corrupt cache makes validate throw, which leaves cached null.
    JSONObject cached = null; try { cached = validate(preferences.getString("feed", "")); } catch (Exception ignored) {}
    // With no fetch time stored the age is huge, and a clock moved backwards gives a negative age;
    // both force a network fetch.
    long age = System.currentTimeMillis() - preferences.getLong("fetched", 0);
    if (!refresh && cached != null && age >= 0 && age < HOUR && !cached.optBoolean("loading")
      && !cached.optBoolean("stale")) return cached;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
      connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "Morph-TV-Mobile/Matches");
      if (connection.getResponseCode() != 200) throw new IOException("match_schedule_unavailable");
      JSONObject current = validate(new String(Network.read(connection.getInputStream(), 512 * 1024), "UTF-8"));
      preferences.edit().putString("feed", current.toString()).putLong("fetched", System.currentTimeMillis()).apply();
      return current;
    } catch (Exception networkError) {
      // Fall back to the cached feed, marked as offline and stale.
      if (cached != null) return cached.put("phoneOffline", true).put("stale", true);
      throw new IOException("match_schedule_unavailable");
    } finally { if (connection != null) connection.disconnect(); }
  }
}
