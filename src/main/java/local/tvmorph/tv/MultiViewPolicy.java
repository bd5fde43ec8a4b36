/*
 * Places up to four video tiles on screen and picks one audible tile: layout 1 shows two side by
 * side, 2 one large over three small, 3 one left with two stacked right, and anything else a 2x2
 * grid.
 */
package local.tvmorph.tv;

final class MultiViewPolicy {
    static final int COUNT = 4;
    int layout = 0, audio = 0; boolean muted = false;
    int visible() { return layout == 1 ? 2 : layout == 3 ? 3 : COUNT; }
    boolean audible(int i) { return !muted && i == audio && i < visible(); }
    void sound(int i) { if (i < 0 || i >= visible()) return; audio = i; muted = false; }
    /**
     * When the audible tile is hidden, sound moves to tile 0.
     */
    void layout(int value) { layout = value < 0 || value > 3 ? 0 : value; if (audio >= visible()) audio = 0; }
    /**
     * Returns {x, y, width, height} as screen fractions; a hidden tile gets zeros.
     */
    float[] rectangle(int i) {
        if (i < 0 || i >= visible()) return new float[]{0, 0, 0, 0};
        if (layout == 1) return new float[]{i * .5f, 0, .5f, 1};
        if (layout == 3) return i == 0 ? new float[]{0, 0, .5f, 1} : new float[]{.5f, (i - 1) * .5f, .5f, .5f};
        if (layout == 2) return i == 0 ? new float[]{0, 0, 1, .67f} : new float[]{(i - 1) / 3f, .67f, 1 / 3f, .33f};
        return new float[]{(i % 2) * .5f, (i / 2) * .5f, .5f, .5f};
    }
}
