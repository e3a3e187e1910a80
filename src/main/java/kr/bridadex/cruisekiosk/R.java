package kr.bridadex.cruisekiosk;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int black = 2131034147;
        public static int brand = 2131034148;
        public static int brand_dark = 2131034149;
        public static int ink = 2131034181;
        public static int muted = 2131034194;
        public static int scrim = 2131034207;
        public static int white = 2131034220;
        private color() {}
    }

    public static final class drawable {
        public static int face_guide = 2131165290;
        public static int ic_launcher = 2131165299;
        private drawable() {}
    }

    public static final class id {
        public static int barQuality = 2131230785;
        public static int boxError = 2131230789;
        public static int btnCancel = 2131230790;
        public static int btnDone = 2131230791;
        public static int btnEnroll = 2131230792;
        public static int btnRetry = 2131230793;
        public static int btnSave = 2131230794;
        public static int btnUpdate = 2131230795;
        public static int edId = 2131230812;
        public static int edPath = 2131230813;
        public static int edPin = 2131230814;
        public static int edPw = 2131230815;
        public static int edUrl = 2131230816;
        public static int hotCorner = 2131230832;
        public static int preview = 2131230858;
        public static int txtError = 2131230916;
        public static int txtState = 2131230917;
        public static int txtStatus = 2131230918;
        public static int txtTitle = 2131230919;
        public static int web = 2131230929;
        private id() {}
    }

    public static final class layout {
        public static int activity_face = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_setup = 2131427358;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131492892;
        private string() {}
    }

    public static final class style {
        public static int Theme_Cruise = 2131558666;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        private xml() {}
    }
}
