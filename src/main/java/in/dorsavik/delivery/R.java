package in.dorsavik.delivery;

public final class R {

    public static final class drawable {

        public static int dorsavik_logo = 2131165338;
        public static int ic_launcher_background = 2131165351;
        public static int ic_launcher_foreground = 2131165352;
        public static int splash_background = 2131165434;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class layout {

        public static int activity_main = 2131427356;
        public static int activity_new_delivery = 2131427357;

        private layout() {
        }
    }

    public static final class color {

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034219;
        public static int white = 2131034898;

        private color() {
        }
    }

    public static final class id {

        public static int btnViewDetails = 2131230820;
        public static int swipeRefresh = 2131231154;
        public static int tripCard = 2131231204;
        public static int tvAmount = 2131231205;
        public static int tvAmountLabel = 2131231206;
        public static int tvDrop = 2131231207;
        public static int tvHeader = 2131231208;
        public static int tvOrderNumber = 2131231209;
        public static int tvPayBadge = 2131231210;
        public static int tvPickup = 2131231211;
        public static int webView = 2131231226;

        private id() {
        }
    }

    public static final class raw {

        public static int new_delivery = 2131689473;

        private raw() {
        }
    }

    public static final class string {

        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755192;

        private string() {
        }
    }

    public static final class style {

        public static int Base_Theme_DorsavikDelivery = 2131820633;
        public static int Theme_DorsavikDelivery = 2131821096;
        public static int Theme_DorsavikDelivery_Splash = 2131821097;

        private style() {
        }
    }

    public static final class xml {

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }

    private R() {
    }
}
