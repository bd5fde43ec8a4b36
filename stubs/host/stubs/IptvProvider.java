/*
 * Serves a fixed catalog from one HttpServer, where serve routes each request by path to the
 * Xtream JSON API, to an M3U playlist, to the Stalker portal, or to stream and image bytes, then
 * picks the Content-Type from the answer's type and the path. Xtream calls and Xtream stream paths
 * carry USER and PASSWORD themselves, while the portal needs a handshake first: its random token
 * is stored in sessions against the request's mac cookie, and every later portal call must send
 * that token as "Bearer" with the same cookie or gets 401. Only the MAC account sees the catalog;
 * any other mac gets a profile and then js(false). create_link adds a random play_token to links,
 * and /portal/ paths are served only with a token from that set. Neither sessions nor links is
 * ever emptied, so tokens stay valid until close.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an IPTV provider (10.77.0.7:8080) holding a small catalog of channels, movies and
 * one series, for one Xtream account (USER/PASSWORD) and one registered set-top MAC:
 * Xtream player_api.php (auth, categories, streams, vod/series info, short EPG), get.php and the
 * stream URLs; a Stalker portal at /portal.php and /stalker_portal/server/load.php (handshake,
 * profile, account info, genres/categories, ordered lists PAGE rows a page, create_link); and a
 * plain M3U playlist at /playlist.m3u. Start: bash stubs/run IptvProvider [ADDRESS [PORT]]
 */
public final class IptvProvider implements AutoCloseable {
    public static final String USER = "morph", PASSWORD = "stand-in", MAC = "00:1A:79:00:00:01";
    public static final int PAGE = 2;
    /** The account's end date, epoch seconds. */
    static final String EXPIRES = "1924992000";

    private static final String[][] CATEGORIES = {
        {"live", "1", "News"}, {"live", "2", "Sports"},
        {"vod", "10", "Drama"}, {"vod", "11", "Comedy"},
        {"series", "20", "Family"}};
    /** kind, id, name, category, added (epoch s), container, programmes (live) or plot. */
    private static final String[][] ITEMS = {
        {"live", "101", "Nile News", "1", "1700000100", "", "Morning Bulletin|Headlines|Evening Report"},
        {"live", "102", "Gulf News", "1", "1700000300", "", "World Today|Market Watch"},
        {"live", "103", "Arena Sports", "2", "1700000200", "", "Match Day|Goals Review"},
        {"vod", "201", "The Long Road", "10", "1700001000", "mkv", "Two brothers cross the desert."},
        {"vod", "202", "Amber Nights", "10", "1700003000", "mp4", "A singer returns to Alexandria."},
        {"vod", "203", "Bright Side", "11", "1700002000", "mp4", "A family opens a bakery."},
        {"series", "301", "Harbor Lights", "20", "1700004000", "", "A port town through one year."}};
    /** series, season, episode number in its season, episode id, title. */
    private static final String[][] EPISODES = {
        {"301", "1", "1", "3011", "Arrival"}, {"301", "1", "2", "3012", "Storm"}, {"301", "2", "1", "3021", "Return"}};

    /** A 1x1 PNG, every poster and logo. */
    private static final byte[] PIXEL = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final String origin;
    private final HttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Set<String> links = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public IptvProvider(String address, int port) throws IOException {
        origin = "http://" + address + ":" + port;
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String origin() { return origin; }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            Object answer;
            if (path.equals("/player_api.php")) answer = xtream(query);
            else if (path.equals("/get.php")) answer = account(query) ? playlist(query.getOrDefault("output", "ts"), true) : null;
            else if (path.equals("/playlist.m3u")) answer = playlist("m3u8", false);
            else if (path.equals("/portal.php") || path.equals("/stalker_portal/server/load.php")) {
                answer = portal(exchange, query);
                // portal answers 401 as an Integer, which is sent with no body, so it must be
                // checked before the null and body handling below.
                if (answer instanceof Integer) { exchange.sendResponseHeaders((Integer) answer, -1); return; }
            } else if (path.startsWith("/portal/")) answer = links.contains(query.get("play_token")) ? stream(path) : null;
            else answer = stream(path);
            if (answer == null) { exchange.sendResponseHeaders(404, -1); return; }
            byte[] body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer instanceof JSONObject || answer instanceof JSONArray ? "application/json"
                    : path.endsWith(".m3u") || path.equals("/get.php") ? "audio/x-mpegurl" : path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : path.endsWith(".png") ? "image/png" : path.endsWith(".ts") ? "video/mp2t" : "video/mp4");
            // Passing 0 as the length makes the JDK server send the .ts body chunked, while every
            // other answer gets a fixed Content-Length.
            exchange.sendResponseHeaders(200, path.endsWith(".ts") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.putIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static boolean account(Map<String, String> query) {
        return USER.equals(query.get("username")) && PASSWORD.equals(query.get("password"));
    }

    private static List<String[]> items(String kind, String category) {
        List<String[]> rows = new ArrayList<>();
        for (String[] item : ITEMS) if (item[0].equals(kind) && (category == null || category.isEmpty() || category.equals("*") || item[3].equals(category))) rows.add(item);
        return rows;
    }

    private static String[] item(String kind, String id) {
        for (String[] item : ITEMS) if (item[0].equals(kind) && item[1].equals(id)) return item;
        return null;
    }

    private String image(String id) { return origin + "/images/" + id + ".png"; }

    // Xtream

    private Object xtream(Map<String, String> query) throws Exception {
        if (!account(query)) return new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        String action = query.getOrDefault("action", "");
        if (action.isEmpty()) return new JSONObject()
                .put("user_info", new JSONObject().put("username", USER).put("password", PASSWORD).put("auth", 1).put("status", "Active")
                        .put("exp_date", EXPIRES).put("active_cons", "0").put("max_connections", "1"))
                .put("server_info", new JSONObject().put("url", origin.replaceFirst("^http://", "").replaceFirst(":\\d+$", ""))
                        .put("port", origin.replaceFirst(".*:", "")).put("server_protocol", "http"));
        Matcher categories = Pattern.compile("get_(live|vod|series)_categories").matcher(action);
        if (categories.matches()) {
            JSONArray rows = new JSONArray();
            for (String[] category : CATEGORIES) if (category[0].equals(categories.group(1)))
                rows.put(new JSONObject().put("category_id", category[1]).put("category_name", category[2]).put("parent_id", 0));
            return rows;
        }
        String kind = action.equals("get_live_streams") ? "live" : action.equals("get_vod_streams") ? "vod" : action.equals("get_series") ? "series" : null;
        if (kind != null) {
            JSONArray rows = new JSONArray();
            int number = 0;
            for (String[] item : items(kind, query.get("category_id"))) {
                JSONObject row = new JSONObject().put("num", ++number).put("name", item[2]).put("category_id", item[3]);
                if (kind.equals("series")) rows.put(row.put("series_id", Integer.parseInt(item[1])).put("cover", image(item[1])).put("plot", item[6]).put("last_modified", item[4]));
                else rows.put(row.put("stream_type", kind.equals("live") ? "live" : "movie").put("stream_id", Integer.parseInt(item[1]))
                        .put("stream_icon", image(item[1])).put("added", item[4]).put("container_extension", item[5]).put("direct_source", ""));
            }
            return rows;
        }
        if (action.equals("get_vod_info")) {
            String[] movie = item("vod", query.get("vod_id"));
            if (movie == null) return new JSONArray();
            return new JSONObject()
                    .put("info", new JSONObject().put("name", movie[2]).put("plot", movie[6]).put("genre", category(movie[3]))
                            .put("releasedate", Instant.ofEpochSecond(Long.parseLong(movie[4])).toString().substring(0, 10)).put("duration", "01:40:00").put("rating", "7.5")
                            .put("movie_image", image(movie[1])).put("backdrop_path", new JSONArray().put(image(movie[1] + "-wide")))
                            .put("youtube_trailer", "").put("container_extension", movie[5]))
                    .put("movie_data", new JSONObject().put("stream_id", Integer.parseInt(movie[1])).put("name", movie[2])
                            .put("category_id", movie[3]).put("container_extension", movie[5]).put("direct_source", ""));
        }
        if (action.equals("get_series_info")) {
            String[] series = item("series", query.get("series_id"));
            if (series == null) return new JSONArray();
            JSONObject episodes = new JSONObject();
            for (String[] episode : EPISODES) if (episode[0].equals(series[1])) {
                JSONArray season = episodes.optJSONArray(episode[1]);
                if (season == null) episodes.put(episode[1], season = new JSONArray());
                season.put(new JSONObject().put("id", episode[3]).put("episode_num", Integer.parseInt(episode[2])).put("title", episode[4])
                        .put("season", Integer.parseInt(episode[1])).put("container_extension", "mp4").put("direct_source", "")
                        .put("info", new JSONObject().put("movie_image", image(episode[3])).put("duration", "00:42:00").put("plot", episode[4] + " in " + series[2]).put("rating", "8")));
            }
            return new JSONObject().put("info", new JSONObject().put("name", series[2]).put("cover", image(series[1])).put("plot", series[6]))
                    .put("episodes", episodes);
        }
        if (action.equals("get_short_epg")) {
            String[] channel = item("live", query.get("stream_id"));
            JSONArray listings = new JSONArray();
            if (channel != null) {
                // Each programme lasts an hour; the guide starts with the hour now running.
                String[] programmes = channel[6].split("\\|");
                long start = System.currentTimeMillis() / 1000 / 3600 * 3600;
                int limit = Integer.parseInt(query.getOrDefault("limit", "4"));
                for (int i = 0; i < limit; i++) {
                    String title = programmes[i % programmes.length];
                    listings.put(new JSONObject().put("id", channel[1] + i).put("channel_id", channel[1])
                            .put("title", Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)))
                            .put("description", Base64.getEncoder().encodeToString((title + " on " + channel[2]).getBytes(StandardCharsets.UTF_8)))
                            .put("start_timestamp", String.valueOf(start + i * 3600L)).put("stop_timestamp", String.valueOf(start + (i + 1) * 3600L)));
                }
            }
            return new JSONObject().put("epg_listings", listings);
        }
        return new JSONArray();
    }

    private static String category(String id) {
        for (String[] category : CATEGORIES) if (category[1].equals(id)) return category[2];
        return "";
    }

    /** The M3U list of the live channels (and, for get.php, the movies) with their stream URLs. */
    private String playlist(String output, boolean absolute) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        String base = absolute ? origin + "/" : "";
        for (String[] item : ITEMS) {
            if (item[0].equals("series") || item[0].equals("vod") && !absolute) continue;
            text.append("#EXTINF:-1 tvg-id=\"").append(item[1]).append("\" tvg-logo=\"").append(image(item[1]))
                    .append("\" group-title=\"").append(category(item[3])).append("\",").append(item[2]).append('\n')
                    .append(base).append(item[0].equals("live") ? "live" : "movie").append('/').append(USER).append('/').append(PASSWORD).append('/')
                    .append(item[1]).append('.').append(item[0].equals("live") ? (output.equals("m3u8") ? "m3u8" : "ts") : item[5]).append('\n');
        }
        return text.toString();
    }

    /** The stream (or image) at an Xtream or portal path, or null for none. */
    private Object stream(String path) {
        Matcher image = Pattern.compile("/images/([0-9]+(?:-wide)?)\\.png").matcher(path);
        if (image.matches()) return PIXEL;
        Matcher xtream = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([0-9]+)\\.([a-z0-9]+)").matcher(path);
        Matcher portal = Pattern.compile("/portal/(live|movie)/([0-9]+)\\.([a-z0-9]+)").matcher(path);
        Matcher episode = Pattern.compile("/portal/series/([0-9]+)/([0-9]+)\\.mp4").matcher(path);
        String kind, id, ext;
        if (xtream.matches() && USER.equals(xtream.group(2)) && PASSWORD.equals(xtream.group(3))) {
            kind = xtream.group(1); id = xtream.group(4); ext = xtream.group(5);
        } else if (portal.matches()) {
            kind = portal.group(1); id = portal.group(2); ext = portal.group(3);
        } else if (episode.matches()) {
            String[] found = portalEpisode(episode.group(1), Integer.parseInt(episode.group(2)));
            return found == null ? null : video("episode " + found[3], 2_700);
        } else return null;
        if (kind.equals("series")) {
            for (String[] row : EPISODES) if (row[3].equals(id) && ext.equals("mp4")) return video("episode " + id, 2_700);
            return null;
        }
        String[] item = item(kind.equals("movie") ? "vod" : "live", id);
        if (item == null) return null;
        // This live HLS playlist has only header tags and no segment URIs or end tag, so a player
        // finds no media in it, whereas an HLS media playlist names the segments to fetch.
        if (kind.equals("live") && ext.equals("m3u8"))
            return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n";
        return kind.equals("live") ? ext.equals("ts") ? MediaServer.transportStream(100) : null
                : ext.equals(item[5]) ? video(item[2], 5_400) : null;
    }

    /** A movie or episode: a small MP4 without frames (ftyp; moov with the mvhd of its length; its title in a free box). */
    private static byte[] video(String title, int seconds) {
        byte[] name = ("stand-in video: " + title).getBytes(StandardCharsets.UTF_8);
        ByteBuffer file = ByteBuffer.allocate(20 + 116 + 8 + name.length);
        file.putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isom".getBytes(StandardCharsets.US_ASCII));
        file.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII));
        file.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100);
        file.position(file.position() + 10);
        for (int cell : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) file.putInt(cell);
        file.position(file.position() + 24);
        file.putInt(2);
        file.putInt(8 + name.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(name);
        return file.array();
    }

    // Stalker portal

    /** An episode by its number across its series, as the portal counts them (1, 2, …). */
    private static String[] portalEpisode(String series, int number) {
        int count = 0;
        for (String[] episode : EPISODES) if (episode[0].equals(series) && ++count == number) return episode;
        return null;
    }

    private Object portal(HttpExchange exchange, Map<String, String> query) throws Exception {
        String type = query.getOrDefault("type", ""), action = query.getOrDefault("action", "");
        // With no Cookie header, String.valueOf gives "null", which has no mac= pair, so mac
        // becomes the empty string.
        Matcher cookie = Pattern.compile("(?:^|;\\s*)mac=([^;]*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        String mac = cookie.find() ? URLDecoder.decode(cookie.group(1), StandardCharsets.UTF_8) : "";
        if (type.equals("stb") && action.equals("handshake")) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02X", b & 255));
            sessions.put(token.toString(), mac);
            return new JSONObject().put("js", new JSONObject().put("token", token.toString()).put("random", ""));
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String session = authorization.startsWith("Bearer ") ? sessions.get(authorization.substring(7)) : null;
        if (session == null || !session.equals(mac)) return 401;
        boolean registered = mac.equals(MAC);
        if (type.equals("stb") && action.equals("get_profile"))
            return js(new JSONObject().put("id", registered ? 1 : 0).put("mac", mac).put("status", registered ? 0 : 1).put("blocked", "0"));
        if (!registered) return js(false);
        if (type.equals("account_info") && action.equals("get_main_info"))
            return js(new JSONObject().put("mac", mac).put("end_date", EXPIRES).put("phone", ""));
        String kind = type.equals("itv") ? "live" : type;
        if (action.equals("get_genres") || action.equals("get_categories")) {
            JSONArray rows = new JSONArray();
            for (String[] category : CATEGORIES) if (category[0].equals(kind)) rows.put(new JSONObject().put("id", category[1]).put("title", category[2]));
            return js(rows);
        }
        if (action.equals("get_ordered_list") && type.equals("series") && query.containsKey("movie_id")) {
            // Seasons of one series; the portal numbers episodes across the series (1, 2, …).
            JSONArray seasons = new JSONArray();
            int number = 0;
            for (String[] episode : EPISODES) if (episode[0].equals(query.get("movie_id"))) {
                JSONObject season = seasons.length() > 0 ? seasons.getJSONObject(seasons.length() - 1) : null;
                if (season == null || !season.getString("id").equals(episode[1]))
                    seasons.put(season = new JSONObject().put("id", episode[1]).put("name", "Season " + episode[1]).put("series", new JSONArray()));
                season.getJSONArray("series").put(++number);
            }
            return js(new JSONObject().put("total_items", seasons.length()).put("max_page_items", PAGE).put("data", seasons));
        }
        if (action.equals("get_ordered_list")) {
            List<String[]> rows = items(kind, query.get(kind.equals("live") ? "genre" : "category"));
            // Page numbers start at 1, and anything lower is raised to 1; with PAGE 2 and three
            // live channels, p=2 gives row index 2 only, and p=3 gives an empty data array but the
            // same total_items.
            int page = Math.max(1, Integer.parseInt(query.getOrDefault("p", "1")));
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(rows.size(), page * PAGE); i++) {
                String[] item = rows.get(i);
                data.put(new JSONObject().put("id", item[1]).put("name", item[2]).put("logo", image(item[1])).put("added", Long.parseLong(item[4]))
                        .put(kind.equals("live") ? "tv_genre_id" : "category_id", item[3])
                        .put("cmd", kind.equals("live") ? "ffrt http://localhost/ch/" + item[1] : "/media/" + item[1] + ".mpg"));
            }
            return js(new JSONObject().put("total_items", rows.size()).put("max_page_items", PAGE).put("cur_page", page).put("data", data));
        }
        if (action.equals("create_link")) {
            String cmd = query.getOrDefault("cmd", ""), episode = query.getOrDefault("series", "");
            Matcher live = Pattern.compile("ffrt http://localhost/ch/([0-9]+)").matcher(cmd);
            Matcher media = Pattern.compile("/media/([0-9]+)\\.mpg").matcher(cmd);
            String link = null;
            if (type.equals("itv") && live.matches() && item("live", live.group(1)) != null) link = "/portal/live/" + live.group(1) + ".m3u8";
            else if (type.equals("vod") && media.matches() && episode.isEmpty() && item("vod", media.group(1)) != null)
                link = "/portal/movie/" + media.group(1) + "." + item("vod", media.group(1))[5];
            else if (type.equals("vod") && media.matches() && episode.matches("[0-9]{1,6}") && portalEpisode(media.group(1), Integer.parseInt(episode)) != null)
                link = "/portal/series/" + media.group(1) + "/" + episode + ".mp4";
            if (link == null) return js(false);
            // Each link gets a new token and a client can reuse it, since nothing in links is
            // checked off or expires.
            String token = Long.toHexString(random.nextLong());
            links.add(token);
            return js(new JSONObject().put("id", cmd).put("cmd", "ffmpeg " + origin + link + "?play_token=" + token));
        }
        return js(false);
    }

    private static JSONObject js(Object value) throws Exception { return new JSONObject().put("js", value); }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "10.77.0.7";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        try (IptvProvider provider = new IptvProvider(address, port)) {
            System.out.println("IPTV provider on " + provider.origin() + ": Xtream " + USER + "/" + PASSWORD + ", portal MAC " + MAC
                    + ", M3U " + provider.origin() + "/playlist.m3u");
            while (System.in.read() != -1) { }
        }
    }
}
