package net.norvito.waplesdk;

/**
 * Height bounds and line limit for each mode. SINGLE_LINE is fixed at 48 for one line. MULTI_LINE
 * ranges from 48 to 80 for up to two lines.
 */
public enum LineMode {
    SINGLE_LINE(48, 48, 1),
    MULTI_LINE(48, 80, 2),
    ;

    private int minHeight;
    private int maxHeight;
    private int maxLines;

    private LineMode(int minHeight, int maxHeight, int maxLines) {
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.maxLines = maxLines;
    }

    /**
     * @return The minimum height for this mode.
     */
    public int getMinHeight() {
        return minHeight;
    }

    /**
     * @return The maximum height for this mode.
     */
    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * @return The maximum number of lines for this mode.
     */
    public int getMaxLines() {
        return maxLines;
    }

}
