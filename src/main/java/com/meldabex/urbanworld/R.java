package com.meldabex.urbanworld;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f060000;
        public static final int ga_reportUncaughtExceptions=0x7f060001;
    }
    public static final class drawable {
        public static final int _1_with_line=0x7f020000;
        public static final int _200=0x7f020001;
        public static final int _200_with_line=0x7f020002;
        public static final int _2400=0x7f020003;
        public static final int _2400_with_line=0x7f020004;
        public static final int _25=0x7f020005;
        public static final int _25_with_line=0x7f020006;
        public static final int _2_with_line=0x7f020007;
        public static final int _3_with_line=0x7f020008;
        public static final int _4_with_line=0x7f020009;
        public static final int _5_with_line=0x7f02000a;
        public static final int _600=0x7f02000b;
        public static final int _600_with_line=0x7f02000c;
        public static final int _75=0x7f02000d;
        public static final int _75_with_line=0x7f02000e;
        public static final int africa_middle_east=0x7f02000f;
        public static final int africa_middle_east_hit=0x7f020010;
        public static final int africa_middle_east_hit_phone=0x7f020011;
        public static final int africa_middle_east_phone=0x7f020012;
        public static final int asia=0x7f020013;
        public static final int asia_hit=0x7f020014;
        public static final int asia_hit_phone=0x7f020015;
        public static final int asia_phone=0x7f020016;
        public static final int australasia=0x7f020017;
        public static final int australasia_hit=0x7f020018;
        public static final int australasia_hit_phone=0x7f020019;
        public static final int australasia_phone=0x7f02001a;
        public static final int beta=0x7f02001b;
        public static final int bottom_arrow=0x7f02001c;
        public static final int circle_toggle=0x7f02001d;
        public static final int close_compare=0x7f02001e;
        public static final int close_datavis=0x7f02001f;
        public static final int compare_city=0x7f020020;
        public static final int compare_continent=0x7f020021;
        public static final int compare_country=0x7f020022;
        public static final int compare_line=0x7f020023;
        public static final int continent=0x7f020024;
        public static final int dot=0x7f020025;
        public static final int dot_map=0x7f020026;
        public static final int europe=0x7f020027;
        public static final int europe_hit=0x7f020028;
        public static final int europe_hit_phone=0x7f020029;
        public static final int europe_phone=0x7f02002a;
        public static final int fave_off=0x7f02002b;
        public static final int fave_on=0x7f02002c;
        public static final int flat_map=0x7f02002d;
        public static final int glass=0x7f02002e;
        public static final int globe=0x7f02002f;
        public static final int globe_gradient=0x7f020030;
        public static final int latin_america=0x7f020031;
        public static final int latin_america_hit=0x7f020032;
        public static final int latin_america_hit_phone=0x7f020033;
        public static final int latin_america_phone=0x7f020034;
        public static final int left_arrow_nav=0x7f020035;
        public static final int map_light=0x7f020036;
        public static final int menu=0x7f020037;
        public static final int mgi_2=0x7f020038;
        public static final int mgi_phone=0x7f020039;
        public static final int mk=0x7f02003a;
        public static final int mk_phone=0x7f02003b;
        public static final int padlock=0x7f02003c;
        public static final int phone_bottom=0x7f02003d;
        public static final int phone_hint_bottom=0x7f02003e;
        public static final int phone_hint_top=0x7f02003f;
        public static final int phone_top=0x7f020040;
        public static final int right_arrow_nav=0x7f020041;
        public static final int share_facebook=0x7f020042;
        public static final int share_icon=0x7f020043;
        public static final int share_mail=0x7f020044;
        public static final int share_twitter=0x7f020045;
        public static final int spinner=0x7f020046;
        public static final int step=0x7f020047;
        public static final int step_selected=0x7f020048;
        public static final int tablet_left_arrow=0x7f020049;
        public static final int tablet_middle=0x7f02004a;
        public static final int tablet_right_arrow=0x7f02004b;
        public static final int toggle_city_back=0x7f02004c;
        public static final int toggle_city_level=0x7f02004d;
        public static final int toggle_country_level=0x7f02004e;
        public static final int top_arrow=0x7f02004f;
        public static final int us_and_canada=0x7f020050;
        public static final int us_and_canada_hit=0x7f020051;
        public static final int us_and_canada_hit_phone=0x7f020052;
        public static final int us_and_canada_phone=0x7f020053;
        public static final int uw_launcher=0x7f020054;
        public static final int vignette=0x7f020055;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int city_light=0x7f040000;
        public static final int close2=0x7f040001;
        public static final int metric_click_alt=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int ga_trackingId=0x7f050000;
    }
}
