package com.milarex.introxappstore;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
        public static int purple_200 = 0x7f020008;
        public static int purple_500 = 0x7f020009;
        public static int purple_700 = 0x7f02000a;
        public static int teal_200 = 0x7f02000b;
        public static int teal_700 = 0x7f02000c;
        public static int white = 0x7f02000f;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;

        private drawable() {
        }
    }

    public static final class font {
        public static int inter_bold = 0x7f050000;
        public static int inter_medium = 0x7f050001;
        public static int inter_regular = 0x7f050002;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int file_provider_authority = 0x7f0a000f;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Introxappstore = 0x7f0b0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;

        private xml() {
        }
    }
}
