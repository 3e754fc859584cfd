package top.dorrebex.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 2130837506;
        public static int ic_launcher_background = 2130837509;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968583;
        public static int mi_chatgpt = 2130968584;
        public static int mi_claude = 2130968585;
        public static int mi_gemini = 2130968586;
        public static int mi_glm = 2130968587;
        public static int mi_image = 2130968588;
        public static int mi_kimi = 2130968589;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {}

        public static int Theme_SmertApp = 2131361802;
    }
}
