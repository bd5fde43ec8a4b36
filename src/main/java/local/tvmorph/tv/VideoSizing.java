/*
 * Computes the video view's size for a scale mode from the available area and the video's pixel
 * size. Dimensions are multiplied as long so that large products cannot overflow int, and results
 * are rounded to whole pixels.
 */
package local.tvmorph.tv;

final class VideoSizing {
    /**
     * Returns {width, height} for the video view. "fit" is the largest box of the video's aspect
     * inside the area, "fill" the smallest such box covering it (the parent centres and crops it),
     * "stretch" the whole area; any other value fits. Video sizes must be at least 1.
     */
    static int[] measure(String scale, int availW, int availH, int videoW, int videoH) {
        if ("stretch".equals(scale)) return new int[]{availW, availH};
        // Compares availW / availH with videoW / videoH without division.
        boolean wider = (long) videoW * availH > (long) availW * videoH;
        // A video wider than the area fits by width and fills by height, and the other way round.
        boolean byWidth = "fill".equals(scale) ? !wider : wider;
        // Example for area 1920x1080 and a 640x480 video: 640*1080 is not greater than 1920*480,
        // so the video is not wider, and "fill" takes this branch, giving 1920 by
        // round(1920*480/640) = 1440 before cropping.
        if (byWidth) return new int[]{availW, (int) Math.round((double) availW * videoH / videoW)};
        // The same example under "fit" gives round(1080*640/480) = 1440 by 1080, leaving bars at
        // the sides.
        return new int[]{(int) Math.round((double) availH * videoW / videoH), availH};
    }
}
