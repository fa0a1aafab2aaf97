package com.example.flutter_bohemicus;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034176;

        private color() {
        }
    }

    public static final class drawable {
        public static int android12splash = 2131165263;
        public static int background = 2131165264;
        public static int ic_launcher_foreground = 2131165300;
        public static int launch_background = 2131165301;
        public static int splash = 2131165315;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int launcher_icon = 2131492865;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131624097;
        public static int NormalTheme = 2131624098;

        private style() {
        }
    }

    private R() {
    }
}
