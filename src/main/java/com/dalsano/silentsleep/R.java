package com.dalsano.silentsleep;

public final class R {
    public static final class array {
        public static final int list_mode = 0x7f050000;
        public static final int list_mode_values = 0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon = 0x7f020000;
        public static final int icon2 = 0x7f020001;
        public static final int icon2l = 0x7f020002;
    }
    public static final class id {
        public static final int WidgetSwitchButton = 0x7f070000;
        public static final int text = 0x7f070001;
    }
    public static final class layout {
        public static final int silentsleep_widget_off = 0x7f030000;
        public static final int silentsleep_widget_on = 0x7f030001;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int cat_dayofweek = 0x7f060003;
        public static final int cat_general = 0x7f060002;
        public static final int cat_settime = 0x7f060001;
        public static final int cat_summary_dayofweek = 0x7f060004;
        public static final int check_24h = 0x7f060008;
        public static final int check_24h_off = 0x7f06000a;
        public static final int check_24h_on = 0x7f060009;
        public static final int check_day_0 = 0x7f06000b;
        public static final int check_day_1 = 0x7f06000c;
        public static final int check_day_2 = 0x7f06000d;
        public static final int check_day_3 = 0x7f06000e;
        public static final int check_day_4 = 0x7f06000f;
        public static final int check_day_5 = 0x7f060010;
        public static final int check_day_6 = 0x7f060011;
        public static final int check_enable = 0x7f060005;
        public static final int check_enable_off = 0x7f060007;
        public static final int check_enable_on = 0x7f060006;
        public static final int day0_short = 0x7f06001b;
        public static final int day1_short = 0x7f06001c;
        public static final int day2_short = 0x7f06001d;
        public static final int day3_short = 0x7f06001e;
        public static final int day4_short = 0x7f06001f;
        public static final int day5_short = 0x7f060020;
        public static final int day6_short = 0x7f060021;
        public static final int gen_disabled = 0x7f060019;
        public static final int gen_enabled = 0x7f060018;
        public static final int gen_nodayselected = 0x7f06001a;
        public static final int list_mode = 0x7f060016;
        public static final int list_mode_summary = 0x7f060017;
        public static final int time_end = 0x7f060014;
        public static final int time_end_summary = 0x7f060015;
        public static final int time_start = 0x7f060012;
        public static final int time_start_summary = 0x7f060013;
    }
    public static final class xml {
        public static final int preferences = 0x7f040000;
        public static final int silentsleep_widget_info = 0x7f040001;
    }
}
