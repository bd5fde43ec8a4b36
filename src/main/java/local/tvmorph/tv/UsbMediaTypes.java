/*
 * Maps a provider-reported MIME type and a file name to a video, audio or image type, or to null
 * when neither identifies one.
 */
package local.tvmorph.tv;

import java.util.Locale;

/** Resolves local media MIME types from the reported type or the file name extension. */
final class UsbMediaTypes {
    private UsbMediaTypes() { }

    static String resolve(String reported, String name) {
        // A reported type is kept only if it already belongs to one of the three media families; a
        // null type behaves like an empty one.
        String type = reported == null ? "" : reported.toLowerCase(Locale.ROOT);
        if (type.startsWith("video/") || type.startsWith("audio/") || type.startsWith("image/")) return type;
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        int dot = lowerName.lastIndexOf('.');
        String extension = dot >= 0 ? lowerName.substring(dot + 1) : "";
        if (extension.isEmpty()) return null;
        // Lists are space-padded and matched as " ext ", so only whole entries match: "ts" is not
        // found inside "mts". For example, "Clip.MKV" reported as "application/octet-stream" gives
        // "video/x-matroska", while "notes" (no dot) gives null.
        String video = " mp4 m4v mkv avi mov webm ts tp trp mts m2ts mpg mpeg mpe m2v vob vro wmv asf flv 3gp 3g2 divx ogv rm rmvb ";
        if (video.contains(" " + extension + " ")) {
            if (extension.equals("mkv")) return "video/x-matroska";
            if (extension.equals("ts") || extension.equals("m2ts") || extension.equals("mts")) return "video/mp2t";
            if (extension.equals("mp4") || extension.equals("m4v")) return "video/mp4";
            return "video/*";
        }
        if (" mp3 aac m4a wav flac ogg oga opus wma aif aiff ac3 eac3 dts ape alac ".contains(" " + extension + " ")) {
            return "audio/*";
        }
        if (" jpg jpeg png webp bmp gif heic heif avif tif tiff ".contains(" " + extension + " ")) {
            return "image/*";
        }
        return null;
    }
}
