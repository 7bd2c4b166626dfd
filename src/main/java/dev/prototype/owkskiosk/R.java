package dev.prototype.owkskiosk;

public final class R {

    private R() {
    }

    public static final class id {
        public static int install_button = 2131230917;
        public static int owks_button = 2131231025;
        public static int phone_button = 2131231037;
        public static int reapply_button = 2131231046;
        public static int sms_button = 2131231086;
        public static int status_text = 2131231108;
        public static int status_title = 2131231109;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_home = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int install_button = 2131623990;
        public static int owks_button = 2131624092;
        public static int phone_button = 2131624098;
        public static int reapply_button = 2131624099;
        public static int sms_button = 2131624106;
        public static int status_title = 2131624108;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_OwksKioskAdmin = 2131690100;

        private style() {
        }
    }

    public static final class xml {
        public static int device_admin_receiver = 2131820544;

        private xml() {
        }
    }
}
