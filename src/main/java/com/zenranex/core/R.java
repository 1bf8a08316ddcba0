package com.zenranex.core;

public final class R {
    private R() {
    }

    public static final class color {
        /**
         * color zenranex blue light
         */
        public static final int zenranex_blue_light = 0x7f020018;

        private color() {
        }
    }

    public static final class drawable {
        /**
         * Zenranex progress.
         */
        public static final int zenranex_shape_progress = 0x7f04001d;

        private drawable() {
        }
    }

    public static final class layout {
        /**
         * Zenranex dialog progress.
         */
        public static final int zenranex_dialog_progress = 0x7f060002;

        private layout() {
        }
    }

    public static final class style {
        /**
         * Style zenranex dialog.
         */
        public static final int Style_ZenranexDialog = 0x7f090002;
        /**
         * Theme zenranex fullscreen.
         */
        public static final int Theme_ZenranexFullscreen = 0x7f090005;

        private style() {
        }
    }
}
