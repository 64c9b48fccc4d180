package oracle.imaging.common.viewer;

/**
 * Choices offered by the document viewer that the system configuration stores: the initial
 * zoom (stored as its percentage) and where a panel is placed (stored as its ordinal).
 */
public class ViewerOptions {
    public enum ZoomLevel {
        /**
         * The order fixes the ordinals that getZoomFromOrdinal reads: ordinal 3 gives 100.
         */
        ZOOM_25(25),
        ZOOM_50(50),
        ZOOM_75(75),
        ZOOM_100(100),
        ZOOM_150(150),
        ZOOM_200(200),
        ZOOM_400(400);

        private final int zoom;

        ZoomLevel(int zoom) {
            this.zoom = zoom;
        }

        /** @return the zoom percentage of the level with the given ordinal */
        public static Integer getZoomFromOrdinal(int ordinal) {
            // An ordinal outside 0 to 6 throws ArrayIndexOutOfBoundsException, not
            // IllegalArgumentException.
            return values()[ordinal].zoom;
        }

        /** @throws IllegalArgumentException when no level has this zoom percentage */
        public static ZoomLevel getZoomLevel(Integer zoom) {
            for (ZoomLevel level : values()) {
                // A null zoom throws NullPointerException when it is unboxed.
                if (level.zoom == zoom.intValue())
                    return level;
            }
            throw new IllegalArgumentException("Invalid zoom level: " + zoom);
        }
    }

    public enum PanelPosition {
        /**
         * The stored value is the ordinal, so LEFT must stay 0 and RIGHT 1.
         */
        LEFT,
        RIGHT;

        /** @throws IllegalArgumentException when no position has this ordinal */
        public static PanelPosition getPanelPosition(Integer ordinal) {
            // Null is checked first, because the comparisons that follow unbox the value.
            if (ordinal == null || ordinal < 0 || ordinal >= values().length)
                throw new IllegalArgumentException("Invalid panel position: " + ordinal);
            return values()[ordinal];
        }
    }
}
