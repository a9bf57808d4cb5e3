package com.cybelix.game.client.payment;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 2131099650;
        public static final int AppTheme = 2131099648;
        public static final int ctestore_title_style = 2131099649;
    }

    public static final class string {
        public static final int action_settings = 2131034120;
        public static final int app_name = 2131034112;
        public static final int buy_gold_5 = 2131034116;
        public static final int buy_gold_5000 = 2131034117;
        public static final int buy_hanbingjian_1 = 2131034118;
        public static final int buy_jifengxie_1 = 2131034119;
        public static final int change_portrait_prompt = 2131034131;
        public static final int crash_dialog_cancel = 2131034129;
        public static final int crash_dialog_message = 2131034124;
        public static final int crash_dialog_report = 2131034128;
        public static final int crash_dialog_title = 2131034123;
        public static final int crash_report_send_toast = 2131034122;
        public static final int crop_portrait_failed = 2131034135;
        public static final int hello = 2131034121;
        public static final int hello_world = 2131034113;
        public static final int load_portrait_failed = 2131034134;
        public static final int menu_settings = 2131034114;
        public static final int pick_portrait_title = 2131034132;
        public static final int processing = 2131034130;
        public static final int report_email_subject = 2131034125;
        public static final int report_email_text = 2131034126;
        public static final int report_email_title = 2131034127;
        public static final int title_activity_main = 2131034115;
        public static final int unable_to_use_camara = 2131034133;
    }

    public static final class menu {
        public static final int activity_main = 2131230720;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int activity_uninstall_watcher = 2130903041;
        public static final int dpay_childbrowser = 2130903042;
        public static final int main = 2130903044;
    }

    public static final class id {
        public static final int button1 = 2131296266;
        public static final int button2 = 2131296267;
        public static final int button3 = 2131296268;
        public static final int button4 = 2131296269;
        public static final int equips_layout = 2131296265;
        public static final int menu_settings = 2131296275;
        public static final int player_gold = 2131296262;
        public static final int player_name = 2131296259;
        public static final int progressBar1 = 2131296272;
        public static final int tableRow1 = 2131296257;
        public static final int tableRow2 = 2131296260;
        public static final int tableRow3 = 2131296263;
        public static final int text = 2131296270;
        public static final int textView1 = 2131296256;
        public static final int textView2 = 2131296258;
        public static final int textView4 = 2131296261;
        public static final int textView6 = 2131296264;
        public static final int webView1 = 2131296271;
    }

    public static final class drawable {
        public static final int ic_action_search = 2130837504;
        public static final int ic_launcher = 2130837505;
        public static final int icon = 2130837506;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130968579;
        public static final int activity_vertical_margin = 2130968580;
        public static final int padding_large = 2130968578;
        public static final int padding_medium = 2130968577;
        public static final int padding_small = 2130968576;
    }

    public static final class array {
        public static final int select_image_dialog_items = 2131165184;
    }
}
