/*
 * Wraps a user-picked content URI as a video, audio or image item that can be streamed to a DLNA
 * receiver on the local network. The constructor reads the display name, size and MIME type
 * through the content resolver and rejects anything else, or anything without a positive size, so
 * the fields are fixed once built. serve checks the receiver host with Network.local and finds the
 * local address that routes to it. It then builds a Source that reopens the URI at a byte offset
 * for every request, test-opens it once, and hands it to DlnaMediaServer with the name's extension
 * as the URL suffix.
 */
package local.cleartv.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

import org.json.JSONObject;

final class DlnaLocalFile {
    final Uri uri;
    final String name;
    final String mime;
    final long size;
    final ContentResolver resolver;

    DlnaLocalFile(Context context, Uri uri) throws Exception {
        // Only content scheme URIs are accepted, and the check comes before any provider query
        // runs.
        if (uri == null || !"content".equals(uri.getScheme()))
            throw new IOException("Choose a media file using the file picker.");
        this.uri = uri;
        resolver = context.getContentResolver();
        String type = resolver.getType(uri);
        String fileName = "Media";
        long fileSize = -1;
        // Only the first row is used, and a missing or null column keeps the defaults "Media" and
        // -1.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isNull(0)) fileName = cursor.getString(0);
                if (!cursor.isNull(1)) fileSize = cursor.getLong(1);
            }
        }
        int dot = fileName.lastIndexOf('.');
        // Fall back to the file extension when the provider gives no useful type
        if ((type == null || type.equals("application/octet-stream")) && dot >= 0)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        // The subtype must be non-empty and use only letters, digits, dots, plus and minus, so
        // "video/mp4" passes while "text/plain" or a bare "video/" is rejected.
        if (type == null || !type.matches("(?:video|audio|image)/[a-zA-Z0-9.+-]+"))
            throw new IOException("Select a video, audio file or photo.");
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            if (descriptor == null)
                throw new IOException("File is unavailable.");
            // The size comes from three sources, tried in order: the provider's SIZE column, the
            // descriptor's declared length, and the file's stat size, where -1 at each step means
            // unknown.
            if (fileSize < 0) fileSize = descriptor.getLength();
            if (fileSize < 0)
                fileSize = descriptor.getParcelFileDescriptor().getStatSize();
        }
        // An unknown or zero size is refused here because DlnaMediaServer also requires a positive
        // length.
        if (fileSize <= 0)
            throw new IOException("Download this file to the phone first, then select it again.");
        name = fileName;
        mime = type;
        size = fileSize;
    }

    /**
     * Any type that is not audio or image is reported as video, which the constructor's check
     * limits to video types.
     */
    String kind() {
        return mime.startsWith("audio/") ? "audio" : mime.startsWith("image/") ? "image" : "video";
    }

    JSONObject info() throws Exception {
        return new JSONObject().put("name", name).put("mime", mime)
                .put("kind", kind()).put("bytes", size);
    }

    DlnaMediaServer serve(String receiverHost) throws Exception {
        if (!Network.local(receiverHost))
            throw new IOException("Select a local DLNA receiver first.");
        InetAddress receiver = InetAddress.getByName(receiverHost);
        final InetAddress local;
        // Find the local interface address that routes to the receiver
        try (DatagramSocket probe = new DatagramSocket()) {
            // Connecting a UDP socket sends nothing; it only makes the system pick a route, so
            // getLocalAddress then returns the interface address that faces the receiver.
            probe.connect(receiver, 1900);
            local = probe.getLocalAddress();
        }
        if (!Network.local(local.getHostAddress()))
            throw new IOException("Connect the phone and receiver to the same Wi-Fi.");
        DlnaMediaServer.Source source = new DlnaMediaServer.Source() {
            @Override public long length() { return size; }
            @Override public String mime() { return mime; }
            // Every call opens a fresh descriptor, so parallel range requests get independent
            // streams, and the caller must close the returned stream.
            @Override public InputStream open(long offset) throws Exception {
                AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
                if (descriptor == null) throw new IOException("File is unavailable.");
                try {
                    FileInputStream input = descriptor.createInputStream();
                    // The descriptor's start offset is added because an asset descriptor may begin
                    // partway into the underlying file; with a start offset of 0, offset 1000
                    // positions at byte 1000.
                    input.getChannel().position(descriptor.getStartOffset() + offset);
                    return input;
                } catch (Exception e) {
                    descriptor.close();
                    throw new IOException("Choose a file stored locally on the phone.");
                }
            }
        };
        // Make sure the file can actually be opened and seeked before serving it
        try (InputStream ignored = source.open(0)) { }
        // The suffix keeps the dot, so "clip.mp4" gives ".mp4" and a name with no dot gives "",
        // which the server then validates again.
        int dot = name.lastIndexOf('.');
        return new DlnaMediaServer(local, receiver, source,
                dot < 0 ? "" : name.substring(dot));
    }
}
