package ch.daltetor.tracker;

public final class R {
    private R() { }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131165184;
    }

    public static final class id {
        private id() { }
        public static int btnConnect = 2131034157;
        public static int btnMap     = 2131034158;
        public static int btnRegEdit = 2131034159;
        public static int btnRegSave = 2131034160;
        public static int btnRegSkip = 2131034161;
        public static int btnReset   = 2131034162;
        public static int btnScan    = 2131034163;
        public static int btnToggle  = 2131034164;

        public static int cbConsent  = 2131034165;
        public static int etClassQuery = 2131034176;
        public static int etEmail    = 2131034177;
        public static int etHelm     = 2131034178;
        public static int etLink     = 2131034179;
        public static int etSail     = 2131034180;

        public static int regGroup   = 2131034200;
        public static int runGroup   = 2131034204;
        public static int setupGroup = 2131034205;
        public static int spClass    = 2131034206;

        public static int tvBoat       = 2131034227;
        public static int tvClassHint  = 2131034228;
        public static int tvMessage    = 2131034229;
        public static int tvPrivacy    = 2131034230;
        public static int tvReg        = 2131034231;
        public static int tvRegIntro   = 2131034232;
        public static int tvRegMsg     = 2131034233;
        public static int tvRegTitle   = 2131034234;
        public static int tvStatus     = 2131034235;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131230721;
    }

    public static final class style {
        private style() { }
        public static int Theme_Tracker = 2131296261;
    }
}
