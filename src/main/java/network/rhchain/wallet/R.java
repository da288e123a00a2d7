package network.rhchain.wallet;

public final class R {
    private R() {}

    public static final class color {
        public static int void_black 	 = 2131099741;
        public static int surface 	 = 2131099732;
        public static int phosphor 	 = 2131099717;
        public static int chrome 		 = 2131099692;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher 		   = 2131558400;
        public static int ic_launcher_round 	   = 2131558402;
        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules 			= 2131820544;
        public static int data_extraction_rules 	= 2131820545;
        public static int network_security_config = 2131820546;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {}
    }

    public static final class style {
        public static int Theme_RHWallet = 2131689738;

        private style() {}
    }
}
