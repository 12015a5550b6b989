package app.selsario;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_apple = 2130968597;
        public static int ic_google = 2130968604;
        public static int ic_microsoft = 2130968605;
        public static int ic_stat_selsario = 2130968606;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_monochrome = 2131230723;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131558401;

        private xml() {
        }
    }
}
