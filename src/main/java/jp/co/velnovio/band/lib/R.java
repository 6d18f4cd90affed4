package jp.co.velnovio.band.lib;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int colorAccent = 2130968624;
        public static final int colorPrimary = 2130968625;
        public static final int colorPrimaryDark = 2130968626;
    }
    public static final class string {
        private string() {
        }

        public static final int app_name = 2131558432;
        public static final int provider_path_bundlename = 2131558486;
    }
    public static final class style {
        private style() {
        }

        public static final int AppTheme = 2131623942;
    }
    public static final class xml {
        private xml() {
        }

        public static final int provider_paths = 2131755009;
    }
}
