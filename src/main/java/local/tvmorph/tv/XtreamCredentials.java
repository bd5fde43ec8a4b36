/*
 * Canonicalizes Xtream account configs. normalize trims the fields, adds http when no scheme is
 * given, takes credentials from a pasted get.php link and strips trailing endpoint segments.
 * playlistAccount turns a qualifying M3U source into a complete Xtream config. Both parse the
 * server with java.net.URI and decode queries with parameters. normalize throws on an empty or
 * unparseable server, while playlistAccount returns null instead.
 */
package local.tvmorph.tv;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Canonical Xtream account configs, so that one account typed in different ways is saved and
 * matched as the same entry.
 */
final class XtreamCredentials {
    private XtreamCredentials() {}

    /**
     * Returns a copy and leaves source unchanged, with type forced to xtream and other keys kept.
     * "host:8080", "http://host:8080/", "http://host:8080/player_api.php" and
     * "http://host:8080/c/" all become "http://host:8080". A pasted playlist link such as
     * "http://host:8080/get.php?username=U&password=P&type=m3u_plus" fills a username or password
     * left empty, and its query is dropped. Normalizing twice gives the same result.
     */
    static JSONObject normalize(JSONObject source) throws Exception {
        // The copy is made by re-parsing source's JSON text, so the put calls below change only
        // the copy.
        JSONObject normalized = new JSONObject(source.toString());
        String server = source.optString("server").trim();
        String username = source.optString("username").trim();
        String password = source.optString("password").trim();
        // The value is checked after trimming, so a server made only of spaces also throws.
        if (server.isEmpty()) throw new IOException("أدخل رابط المزوّد مع http أو https والمنفذ.");
        // Without a scheme, URI would not parse "host:8080" as a host.
        if (!server.contains("://")) server = "http://" + server;
        URI uri = new URI(server);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String query = uri.getRawQuery();
        // The path test ignores case, so "/GET.PHP" counts. A path without a query is left to the
        // stripping below.
        if (query != null && path.matches("(?i).*/get\\.php")) {
            Map<String, String> parameters = parameters(query);
            // Values typed into the config win; the link only fills the fields that are empty.
            if (username.isEmpty()) username = parameters.getOrDefault("username", "").trim();
            if (password.isEmpty()) password = parameters.getOrDefault("password", "").trim();
            // Clearing the query keeps the credentials out of the rebuilt server string.
            query = null;
        }
        // Any other query, a fragment or user info stays, so Xtream still refuses the server.
        path = path.replaceAll("(?i)(/+(player_api\\.php|get\\.php|c))*/*$", "");
        server = uri.getScheme() + "://" + (uri.getRawAuthority() == null ? "" : uri.getRawAuthority()) + path
                + (query == null ? "" : "?" + query) + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
        // put replaces the keys already present in the copy, and keys such as name pass through
        // unchanged.
        return normalized.put("type", "xtream").put("server", server).put("username", username).put("password", password);
    }

    /**
     * An M3U link "scheme://host[:port][/prefix]/get.php?username=U&password=P[&output=ts]" is an
     * Xtream account in disguise; this returns that account, with every section enabled. Public
     * lists, imported files and any other source give null. Never throws.
     */
    static JSONObject playlistAccount(JSONObject source) {
        try {
            // Public-mode lists and imported local files are excluded before any parsing.
            if (source == null || !source.optString("type").equals("m3u") || source.optBoolean("publicMode")
                    || !source.optString("localFileId").isEmpty()) return null;
            URI uri = new URI(source.optString("server").trim());
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            // Only http or https with a parsed host, a query and a path ending in get.php qualify,
            // with case ignored for the path.
            if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawQuery() == null || !path.matches("(?i).*/get\\.php")) return null;
            Map<String, String> parameters = parameters(uri.getRawQuery());
            String username = parameters.getOrDefault("username", "").trim();
            String password = parameters.getOrDefault("password", "").trim();
            // Both credentials are required here because, unlike in normalize, there are no typed
            // fields to complete them.
            if (username.isEmpty() || password.isEmpty()) return null;
            return new JSONObject().put("type", "xtream")
                    .put("server", uri.getScheme() + "://" + uri.getRawAuthority() + path.substring(0, path.length() - "/get.php".length()))
                    .put("username", username).put("password", password)
                    .put("format", "ts".equals(parameters.get("output")) ? "ts" : "m3u8")
                    .putOpt("name", source.opt("name")).putOpt("profileId", source.opt("profileId"))
                    .put("live", true).put("vod", true).put("series", true);
        } catch (Exception odd) {
            // Every failure, such as a URI syntax error or a bad percent escape in the query, ends
            // here as null.
            return null;
        }
    }

    /** Decoded query parameters; the first of repeated names wins. */
    private static Map<String, String> parameters(String rawQuery) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        // Splitting with limit 2 keeps later '=' in the value, so "password=a=b" yields "a=b". A
        // pair without '=' maps to "", and URLDecoder turns '+' into a space.
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.putIfAbsent(URLDecoder.decode(parts[0], "UTF-8"), parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8"));
        }
        return parameters;
    }
}
