/*
 * Builds and checks a JSON queue of local videos from content URIs, either picked documents
 * (`selected`) or a document-tree folder (`folder`), with folders sorted in natural name order.
 * Each row holds uri, name and mime. Both paths end in `clean`, which enforces the content scheme,
 * video MIME type, no duplicates, 200 rows and a size cap. `grants` turns a non-empty queue into
 * ClipData that carries every URI.
 */
package local.tvmorph.tv;

import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalMediaQueue {
  static final int LIMIT = 200;
  private LocalMediaQueue() {}

  /**
   * Uses the provider's display name; if the query throws a RuntimeException or returns no row, it
   * falls back to the URI's last path segment.
   */
  static String name(Context context, Uri uri) {
    try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
    } catch (RuntimeException ignored) {
    }
    return uri.getLastPathSegment();
  }

  static JSONObject row(Context context, Uri uri) throws Exception {
    String name = name(context, uri);
    // The provider's type is resolved together with the name; a null return means the caller skips
    // the URI.
    String mime = UsbMediaTypes.resolve(context.getContentResolver().getType(uri), name);
    if (mime == null || !mime.startsWith("video/")) return null;
    return new JSONObject().put("uri", uri.toString()).put("name", name).put("mime", mime);
  }

  static JSONArray selected(Context context, List<Uri> uris) throws Exception {
    JSONArray array = new JSONArray();
    HashSet<String> seen = new HashSet<>();
    for (Uri uri : uris) {
      if (array.length() >= LIMIT) break;
      // Null, non-content and repeated URIs are skipped before the provider is queried; the count
      // check comes first, so at most 200 rows are built.
      if (uri == null || !"content".equals(uri.getScheme()) || !seen.add(uri.toString())) continue;
      JSONObject row = row(context, uri);
      if (row != null) array.put(row);
    }
    return clean(array);
  }

  /**
   * Checks rows again whatever their source; null input gives an empty array. Names default to
   * "Video" and are cut to 250 characters; URIs over 4000 characters are dropped.
   */
  static JSONArray clean(JSONArray input) throws Exception {
    JSONArray output = new JSONArray();
    HashSet<String> seen = new HashSet<>();
    int payload = 0;
    for (int index = 0; input != null && index < input.length() && output.length() < LIMIT; index++) {
      JSONObject source = input.optJSONObject(index);
      if (source == null) continue;
      String rawUri = source.optString("uri");
      String display = source.optString("name", "Video");
      Uri uri = Uri.parse(rawUri);
      String mime = UsbMediaTypes.resolve(source.optString("mime"), display);
      if (!"content".equals(uri.getScheme()) || uri.getAuthority() == null || rawUri.length() > 4000 || mime == null || !mime.startsWith("video/") || !seen.add(rawUri)) continue;
      JSONObject row = new JSONObject().put("uri", rawUri).put("name", display.substring(0, Math.min(250, display.length()))).put("mime", mime);
      // Running total of serialized row lengths; the row that takes it past 80,000 characters is
      // not added, and scanning stops there.
      payload += row.toString().length();
      if (payload > 80_000) break;
      output.put(row);
    }
    return output;
  }

  /**
   * Needs at least one row: `getJSONObject(0)` throws on an empty queue. The first URI creates the
   * ClipData and the rest are appended.
   */
  static ClipData grants(JSONArray queue) throws Exception {
    ClipData data = ClipData.newRawUri("Selected videos", Uri.parse(queue.getJSONObject(0).getString("uri")));
    for (int index = 1; index < queue.length(); index++) data.addItem(new ClipData.Item(Uri.parse(queue.getJSONObject(index).getString("uri"))));
    return data;
  }

  /**
   * Digit runs are compared by value without parsing, so long numbers cannot overflow: leading
   * zeros are stripped (a lone "0" is kept), a longer run is larger and equal lengths compare as
   * text. Other characters compare case-insensitively. Example: "ep2" vs "ep10" compares 2 with 10
   * by length, so "ep2" sorts first; "ep02" and "ep2" compare equal.
   */
  static int natural(String left, String right) {
    int first = 0;
    int second = 0;
    while (first < left.length() && second < right.length()) {
      char a = left.charAt(first);
      char b = right.charAt(second);
      if (Character.isDigit(a) && Character.isDigit(b)) {
        int end = first;
        while (end < left.length() && Character.isDigit(left.charAt(end))) end++;
        int otherEnd = second;
        while (otherEnd < right.length() && Character.isDigit(right.charAt(otherEnd))) otherEnd++;
        String n1 = left.substring(first, end).replaceFirst("^0+(?!$)", "");
        String n2 = right.substring(second, otherEnd).replaceFirst("^0+(?!$)", "");
        int comparison = n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
        if (comparison != 0) return comparison;
        first = end;
        second = otherEnd;
        continue;
      }
      int comparison = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
      if (comparison != 0) return comparison;
      first++;
      second++;
    }
    // Once one string runs out, the shorter remainder sorts first; equal remainders give 0.
    return Integer.compare(left.length() - first, right.length() - second);
  }

  static JSONArray folder(Context context, Uri tree) throws Exception {
    // Only a content tree URI is accepted; anything else throws before the provider is queried.
    if (tree == null || !"content".equals(tree.getScheme()) || !DocumentsContract.isTreeUri(tree)) throw new IllegalArgumentException("Choose a video folder");
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    ArrayList<JSONObject> found = new ArrayList<>();
    try (Cursor cursor = context.getContentResolver().query(children, new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
      int checked = 0;
      // Lists only the folder's direct children and reads at most 2000 rows.
      while (cursor != null && cursor.moveToNext() && checked++ < 2000) {
        String name = cursor.getString(1);
        String mime = UsbMediaTypes.resolve(cursor.getString(2), name);
        if (mime == null || !mime.startsWith("video/")) continue;
        found.add(new JSONObject().put("uri", DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)).toString()).put("name", name).put("mime", mime));
      }
    }
    // Sorting happens before the 200-row cut, so the first 200 names in natural order are the ones
    // kept.
    Collections.sort(found, (a, b) -> natural(a.optString("name"), b.optString("name")));
    JSONArray queue = new JSONArray();
    for (int index = 0; index < Math.min(LIMIT, found.size()); index++) queue.put(found.get(index));
    return clean(queue);
  }
}
