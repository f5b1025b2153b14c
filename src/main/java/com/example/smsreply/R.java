package com.example.smsreply;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0e001d;
        public static int auto_send_title = 0x7f0e001f;
        public static int auto_send_desc = 0x7f0e001e;
        public static int templates_title = 0x7f0e0093;
        public static int templates_hint = 0x7f0e0092;
        public static int add_template = 0x7f0e001b;
        public static int save = 0x7f0e0082;
        public static int delete = 0x7f0e0030;
        public static int use_for_auto = 0x7f0e0096;
        public static int template_label = 0x7f0e0090;
        public static int err_no_number = 0x7f0e0032;
        public static int err_no_sms_permission = 0x7f0e0033;
        public static int err_send_failed = 0x7f0e0034;
        public static int sms_sent = 0x7f0e0088;
        public static int perm_needed = 0x7f0e007f;
        public static int grant_permissions = 0x7f0e003f;
        public static int notif_title = 0x7f0e007e;
        public static int notif_text = 0x7f0e007d;
        public static int channel_name = 0x7f0e0029;
        public static int channel_desc = 0x7f0e0028;
        public static int saved = 0x7f0e0083;
        public static int shortcut_dialpad_short = 0x7f0e0087;
        public static int shortcut_dialpad_long = 0x7f0e0086;
        public static int call_block = 0x7f0e0020;
        public static int call_blocked = 0x7f0e0021;
        public static int call_unblocked = 0x7f0e0022;
        public static int contacts_block_remove = 0x7f0e002a;

        private string() {}
    }

    public static final class color {
        public static int purple_200 = 0x7f06004d;
        public static int purple_500 = 0x7f06004e;
        public static int purple_700 = 0x7f06004f;
        public static int teal_200 = 0x7f06005c;
        public static int teal_700 = 0x7f06005d;
        public static int black = 0x7f060022;
        public static int white = 0x7f060062;

        private color() {}
    }

    public static final class style {
        public static int Theme_SMSReply = 0x7f0f010e;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
        public static int ic_fcsi = 0x7f0d0001;
        public static int ic_dialer = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f08006c;
        public static int ic_launcher_foreground = 0x7f08006d;
        public static int ic_sms = 0x7f08006f;
        public static int ic_wcall = 0x7f080071;
        public static int ic_wwhatsapp = 0x7f080074;
        public static int ic_wrdv = 0x7f080072;
        public static int ic_wsms = 0x7f080073;
        public static int ic_dialpad = 0x7f08006b;
        public static int ic_bluetooth = 0x7f080062;
        public static int ic_mic_off = 0x7f08006e;
        public static int ic_volume_up = 0x7f080070;
        public static int ic_dialer_foreground = 0x7f08006a;
        public static int ic_dialer_background = 0x7f080069;
        public static int fcsilog = 0x7f08005f;
        public static int widget_bg = 0x7f080084;

        private drawable() {}
    }

    public static final class layout {
        public static int widget_journal = 0x7f0c002a;
        public static int widget_journal_item = 0x7f0c002b;

        private layout() {}
    }

    public static final class id {
        public static int widget_list = 0x7f0900cd;
        public static int widget_title = 0x7f0900ce;
        public static int widget_empty = 0x7f0900cc;

        public static int item_root = 0x7f090070;
        public static int item_avatar = 0x7f09006b;
        public static int item_name = 0x7f09006e;
        public static int item_sub = 0x7f090072;
        public static int item_info = 0x7f09006d;
        public static int item_call = 0x7f09006c;
        public static int item_sms = 0x7f090071;
        public static int item_rdv = 0x7f09006f;
        public static int item_whatsapp = 0x7f090074;

        private id() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
        public static int journal_widget_info = 0x7f110003;
        public static int shortcuts = 0x7f110004;

        private xml() {}
    }
}
