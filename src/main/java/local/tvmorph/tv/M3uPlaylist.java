/*
 * Loads an M3U channel list from an http(s) URL or from a supplied local file, and serves it as
 * live-only channel rows, categories and stream URLs. The constructor normalizes the config. Each
 * accessor calls ensure, which reloads when nothing is cached or the cache is ten minutes old,
 * following redirects and inflating gzip bodies. parseReader builds the rows and the id-to-URL map
 * locally and swaps both in only after a parse succeeds. All instance methods are synchronized, so
 * they share rows, streams and the load time under one lock.
 */
package local.tvmorph.tv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class M3uPlaylist {
    /**
     * Supplies the content for a localFileId; ensure throws when this is unset.
     */
    interface LocalFiles {
        InputStream open(String id) throws Exception;
    }

    /**
     * Static, so it is shared by every instance; volatile, so a value set on one thread is seen by
     * ensure on another.
     */
    static volatile LocalFiles localFiles;
    final JSONObject config;
    private JSONArray rows;
    private final Map<String, String> streams = new LinkedHashMap<>();
    private long loaded;

    static final String PUBLIC_URL = "https://iptv-org.github.io/iptv/languages/ara.m3u";
    /**
     * Only "arab-region" and "news" get their own paths; any other name, including an unknown one,
     * falls back to the Arabic-language list.
     */
    static String publicUrl(String s) { return "https://iptv-org.github.io/iptv/" + (s.equals("arab-region") ? "regions/arab.m3u" : s.equals("news") ? "categories/news.m3u" : "languages/ara.m3u"); }
    /**
     * A publicSource among the three known names wins. Otherwise the server URL is matched back to
     * a public URL, and anything unmatched, such as a custom server, reports "arabic".
     */
    static String publicSource(JSONObject config) { String s = config.optString("publicSource", ""); if (Arrays.asList("arabic","arab-region","news").contains(s)) return s; s = config.optString("server"); return s.equals(publicUrl("news")) ? "news" : s.equals(publicUrl("arab-region")) ? "arab-region" : "arabic"; }
    M3uPlaylist(JSONObject config) throws Exception { this.config = normalize(config); }
    /**
     * Works on a copy made by a JSON round-trip, so the caller's object is untouched. Public mode
     * replaces the server with the public URL, credentials are blanked and the capabilities are
     * forced to live-only m3u8.
     */
    static JSONObject normalize(JSONObject source) throws Exception {
        JSONObject c = new JSONObject(source.toString());
        String publicSourceName = publicSource(c);
        String url = c.optBoolean("publicMode") ? publicUrl(publicSourceName) : c.optString("server", "").trim();
        if (c.optBoolean("publicMode")) c.put("publicSource", publicSourceName);
        validate(url);
        c.put("type", "m3u").put("server", url).put("username", "").put("password", "").put("live", true).put("vod", false).put("series", false).put("format", "m3u8");
        return c;
    }
    static URI validate(String raw) throws Exception {
        URI u = new URI(raw);
        // Reject server addresses where a comma (Latin or Arabic) was typed instead of a dot.
        if (u.getRawAuthority() != null && (u.getRawAuthority().contains(",") || u.getRawAuthority().contains("،"))) throw new IOException("راجع عنوان السيرفر: استخدم نقطة (.) بدل الفاصلة (,).");
        // Only http or https with a host, no user info and at most 4000 characters passes; a
        // malformed string already threw in the URI constructor.
        if (raw.length() > 4000 || !Arrays.asList("http","https").contains(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null) throw new IOException("اكتب رابط M3U كاملًا مع http أو https.");
        return u;
    }
    /**
     * Two 32-bit multiply-xor hashes with different multipliers run over the characters. a shifted
     * left 12 bits plus the top 12 bits of b gives a decimal id of at most 44 bits, so equal
     * strings always get equal ids.
     */
    static String id(String url) { long a=0x811C9DC5L, b=0x811C9DC5L; for(int i=0;i<url.length();i++){a=(a^url.charAt(i))*16777619 & 0xffffffffL;b=(b^url.charAt(i))*2246822519L & 0xffffffffL;} return Long.toString(a * 4096 + (b >>> 20)); }
    /**
     * Matches key=value at the line start or after whitespace, ignoring case; the value is
     * double-quoted, single-quoted or bare up to whitespace or a comma. Example:
     * group-title="News" in an #EXTINF line yields News; no match yields "".
     */
    static String attr(String line, String key) { Matcher m=Pattern.compile("(?:^|\\s)"+Pattern.quote(key)+"\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))", Pattern.CASE_INSENSITIVE).matcher(line); if(m.find())return m.group(1)!=null?m.group(1):m.group(2)!=null?m.group(2):m.group(3);return ""; }
    /**
     * Returns the index of the first comma outside quotes, or -1. In tvg-name="A, B",Show it finds
     * the comma before Show; an unclosed quote hides every later comma.
     */
    static int comma(String line){char q=0;for(int i=0;i<line.length();i++){char c=line.charAt(i);if(q!=0){if(c==q)q=0;}else if(c=='\'' ||c=='"')q=c;else if(c==',')return i;}return -1;}

    /**
     * Reading char by char caps a line with no newline at 65,536 characters. Null comes only at
     * end of stream with nothing read, so a last line without '\n' is still returned; a trailing
     * '\r' is removed later by trim.
     */
    static String limitedLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder(); int ch;
        while ((ch = reader.read()) != -1 && ch != '\n') {
            if (line.length() >= 65_536) throw new IOException("سطر M3U أطول من الحد المسموح.");
            line.append((char) ch);
        }
        return ch == -1 && line.length() == 0 ? null : line.toString();
    }

    synchronized void parse(String body, String baseUrl) throws Exception { parseReader(new BufferedReader(new StringReader(body)), baseUrl, Long.MAX_VALUE); }

    /**
     * The first non-blank line must start with #EXTM3U. #EXTINF stores pending metadata, #EXTGRP
     * replaces the group, and the next non-comment line is the media URL that consumes and resets
     * both.
     */
    synchronized void parseReader(BufferedReader reader, String baseUrl, long deadline) throws Exception {
        JSONArray channels=new JSONArray(); Map<String,String> mapped=new LinkedHashMap<>(); String pending="", group=""; URI root=validate(baseUrl);
        String line; boolean started=false; long bytes=0;
        while ((line = limitedLine(reader)) != null) {
            // Do not read a playlist forever when it is enormous or has endless lines.
            // We enforce both total and per-line limits.
            bytes += line.length() + 1L;
            if (bytes > 96L * 1024 * 1024) throw new IOException("قائمة M3U تجاوزت الحد الآمن (96 MB). استخدم ربط Xtream أو قائمة أصغر.");
            if (line.length() > 65_536) throw new IOException("سطر M3U أطول من الحد المسموح.");
            // deadline is a System.nanoTime value; parse passes Long.MAX_VALUE, which disables it.
            if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) throw new IOException("انتهت مهلة تحميل القائمة. أعد المحاولة.");
            // Strips a BOM so a BOM-prefixed header still matches #EXTM3U.
            line=line.replace("\uFEFF","").trim();
            if(line.isEmpty())continue;
            if(!started){if(!line.startsWith("#EXTM3U"))throw new IOException("الرابط مش قائمة M3U صالحة.");started=true;continue;}
            // These tags belong to a single stream's playlist, so the whole load is rejected.
            if(line.startsWith("#EXT-X-TARGETDURATION")||line.startsWith("#EXT-X-STREAM-INF"))throw new IOException("استخدم رابط قائمة القنوات، مش رابط بث قناة واحدة.");
            if(line.startsWith("#EXTINF:")){pending=line;group=attr(line,"group-title");continue;}
            if(line.startsWith("#EXTGRP:")){group=line.substring(8).trim();continue;}
            if(line.isEmpty()||line.startsWith("#"))continue;
            // Any failure here skips only this entry and drops its pending metadata.
            String url; try{ // local playlist files have no base to resolve relative media URLs against
                if(!config.optString("localFileId").isEmpty() && !new URI(line).isAbsolute()) throw new IOException("Absolute HTTP media URLs required");
                url = root.resolve(line).toString();
                validate(url);
            }catch(Exception ignored){pending="";group="";continue;}
            // A repeated URL hashes to the same id, so only its first occurrence is kept.
            String cid=id(url); if(mapped.containsKey(cid)){pending="";group="";continue;}
            // A URL with no preceding #EXTINF has empty pending and is named "Channel N" by its
            // position.
            int comma=comma(pending); String name=comma>=0?pending.substring(comma+1).trim():attr(pending,"tvg-name");
            if(name.isEmpty())name="Channel "+(channels.length()+1); String logo=attr(pending,"tvg-logo");
            // A bad logo is blanked instead of dropping the channel.
            try{ if(!logo.isEmpty()) { logo = root.resolve(logo).toString(); validate(logo); } }catch(Exception ignored){logo="";}
            // The category id hashes the full group name, so channels with the same group share a
            // category.
            if(group.isEmpty()) group="General"; String gid=id(group);
            channels.put(new JSONObject().put("id",cid).put("kind","live").put("name", name.substring(0,Math.min(250,name.length()))).put("icon",logo).put("category",gid).put("group", group.substring(0,Math.min(160,group.length()))).put("ext","m3u8"));
            mapped.put(cid,url);pending="";group="";
            // Checked after adding, so the 100,001st channel throws.
            if(channels.length()>100_000) throw new IOException("القائمة تجاوزت 100000 قناة. استخدم ربط Xtream أو قائمة أصغر.");
        }
        // Throwing before the swap leaves the previous rows and map in place.
        if(channels.length()==0)throw new IOException("القائمة مفيهاش روابط قنوات HTTP صالحة.");
        rows=channels; streams.clear(); streams.putAll(mapped); loaded=System.currentTimeMillis();
    }

    synchronized void ensure() throws Exception {
        if(rows!=null&&System.currentTimeMillis()-loaded<600_000)return;
        String localId=config.optString("localFileId");
        if(!localId.isEmpty()){
            if(localFiles==null)throw new IOException("ملف القائمة غير متاح في هذه النسخة.");
            try(BufferedReader r=new BufferedReader(new InputStreamReader(localFiles.open(localId),"UTF-8"),16_384)){parseReader(r,config.getString("server"),System.nanoTime()+90L*1_000_000_000L);}return;
        }
        String raw=config.getString("server"); long deadline=System.nanoTime()+90L*1_000_000_000L;
        // Hops 0 to 5 allow the first request plus five redirects; validate runs on every target
        // before connecting.
        for(int hop=0;hop<=5;hop++){validate(raw);HttpURLConnection c=(HttpURLConnection)new URL(raw).openConnection();try{
            c.setConnectTimeout(8_000);c.setReadTimeout(10_000);c.setInstanceFollowRedirects(false);c.setRequestProperty("User-Agent","Morph TV M3U");c.setRequestProperty("Accept-Encoding","gzip");
            // The Location is resolved against the current URL, so relative redirects work;
            // continue still runs finally.
            int code=c.getResponseCode(); if(Arrays.asList(301,302,303,307,308).contains(code)){String loc=c.getHeaderField("Location");if(loc==null)throw new IOException("رابط تحويل القائمة غير صالح.");raw=new URI(raw).resolve(loc).toString();continue;}
            if(code!=200)throw new IOException("تعذر تحميل قائمة M3U (HTTP "+code+").");
            // gzip was requested explicitly, so the body is inflated here when the server uses it.
            InputStream input=c.getInputStream(); if("gzip".equalsIgnoreCase(c.getContentEncoding())) input=new GZIPInputStream(input);
            // raw now holds the final URL after redirects and is the base for relative entries.
            try(BufferedReader r=new BufferedReader(new InputStreamReader(input,"UTF-8"),16_384)){parseReader(r,raw,deadline);} return;
        }finally{c.disconnect();}}
        throw new IOException("تعذّر تحميل قائمة M3U. راجع الرابط والإنترنت.");
    }
    synchronized void clear(){rows=null;streams.clear();loaded=0;}
    synchronized JSONObject auth() throws Exception{ensure();return new JSONObject().put("connected",true).put("name",config.optString("name","M3U")).put("type","m3u").put("live",true).put("vod",false).put("series",false).put("channels",rows.length());}
    synchronized JSONArray categories(String kind) throws Exception{ensure();JSONArray out=new JSONArray();if(!kind.equals("live"))return out;Set<String>seen=new LinkedHashSet<>();for(int i=0;i<rows.length();i++){JSONObject r=rows.getJSONObject(i);if(seen.add(r.getString("category")))out.put(new JSONObject().put("category_id",r.getString("category")).put("category_name",r.getString("group")));}return out;}
    /**
     * An empty cat returns all channels; each row is copied so callers cannot alter the cache.
     */
    synchronized JSONArray list(String kind,String cat)throws Exception{ensure();JSONArray out=new JSONArray();if(!kind.equals("live"))return out;for(int i=0;i<rows.length();i++){JSONObject r=rows.getJSONObject(i);if(cat.isEmpty()||cat.equals(r.getString("category")))out.put(new JSONObject(r.toString()));}return out;}
    /**
     * An id from a replaced playlist, or a kind other than live, throws.
     */
    synchronized String stream(JSONObject item)throws Exception{ensure();String url=streams.get(item.optString("id"));if(!"live".equals(item.optString("kind"))||url==null)throw new IOException("اختار قناة من القائمة الحالية.");return url;}
}
