/*
 * Int IDs for the app's drawable resources, held as static constants in a class that cannot be
 * instantiated. Callers pass an ID to a lookup such as setImageResource or getDrawable, and the
 * platform maps it to the matching entry in the resource table. The numbers mean nothing beyond
 * matching entries in that table, and a lookup of an ID the table lacks throws
 * Resources.NotFoundException. The values here increase strictly in declaration order, so no two
 * names share an ID. The range also stays apart from the other resource classes in this package,
 * for example R$id starts at 2131296322.
 */
package com.brivofen.my.wifi;

public final class R$drawable {
        /**
         * The private constructor keeps this class a holder of static constants that is never
         * instantiated.
         */
        private R$drawable() {
        }

        public static final int bg_000000_r24 = 2131230843;
        public static final int bg_28c193_1baf7c = 2131230844;
        public static final int bg_28c193_1baf7c_r2 = 2131230845;
        public static final int bg_28c193_1baf7c_r_b_60 = 2131230846;
        public static final int bg_28c193_r12 = 2131230847;
        public static final int bg_28c193_r16 = 2131230848;
        public static final int bg_28c193_r20 = 2131230849;
        public static final int bg_28c193_r8 = 2131230850;
        public static final int bg_28c193_st_16 = 2131230851;
        public static final int bg_80ffffff_r16 = 2131230852;
        public static final int bg_action_guide = 2131230853;
        public static final int bg_ad = 2131230854;
        public static final int bg_ad_result = 2131230855;
        public static final int bg_f8f8f8_r16 = 2131230856;
        public static final int bg_f8f8f8_r8 = 2131230857;
        public static final int bg_f8f8f8_r_b_60 = 2131230858;
        public static final int bg_ffffff_l_t_60 = 2131230859;
        public static final int bg_ffffff_r2 = 2131230860;
        public static final int bg_ffffff_r8 = 2131230861;
        public static final int bg_skip = 2131230862;
        public static final int bg_skip_over = 2131230863;
        public static final int bg_splash = 2131230864;
        public static final int bg_white_r16 = 2131230865;
        public static final int bg_white_r24 = 2131230866;
        public static final int bg_wifi = 2131230867;
        public static final int bg_wifi_connect = 2131230868;
        /**
         * The values skip ranges: bg_wifi_connect is 2131230868 while ic_ad_pas is 2131230926, a
         * gap of 58. Code must not reach one drawable from another by adding to an ID.
         */
        public static final int ic_ad_pas = 2131230926;
        public static final int ic_ad_tag = 2131230927;
        public static final int ic_arrow_right = 2131230930;
        public static final int ic_as = 2131230931;
        public static final int ic_back_white = 2131230932;
        public static final int ic_ca = 2131230933;
        public static final int ic_cancel = 2131230934;
        public static final int ic_connect = 2131230937;
        public static final int ic_et_pas = 2131230938;
        public static final int ic_fr = 2131230940;
        /**
         * Some select and unselect pairs sit one apart, such as 2131230941 and 2131230942 here,
         * and ic_speed_wifi_select and ic_speed_wifi_unselect are also adjacent. But ic_v_select
         * is 2131230981 and ic_v_unselect is 2131230984, three apart, so a toggle should name both
         * constants rather than add one.
         */
        public static final int ic_game_select = 2131230941;
        public static final int ic_game_unselect = 2131230942;
        public static final int ic_gb = 2131230943;
        public static final int ic_hide_pas = 2131230944;
        public static final int ic_home_vpn = 2131230945;
        public static final int ic_info_select = 2131230946;
        public static final int ic_info_unselect = 2131230947;
        public static final int ic_jp = 2131230948;
        public static final int ic_net_game = 2131230960;
        public static final int ic_net_information = 2131230961;
        public static final int ic_net_speed_ok = 2131230962;
        public static final int ic_net_speed_select = 2131230963;
        public static final int ic_net_speed_unselect = 2131230964;
        public static final int ic_net_video = 2131230965;
        public static final int ic_network_test = 2131230966;
        public static final int ic_no_has_wifi = 2131230967;
        public static final int ic_remember_pas_select = 2131230968;
        public static final int ic_remember_pas_unselect = 2131230969;
        public static final int ic_sa = 2131230970;
        public static final int ic_show_pas = 2131230973;
        public static final int ic_speed_wifi_select = 2131230974;
        public static final int ic_speed_wifi_unselect = 2131230975;
        public static final int ic_splash = 2131230976;
        public static final int ic_st = 2131230977;
        public static final int ic_uk = 2131230978;
        public static final int ic_ukd = 2131230979;
        public static final int ic_us = 2131230980;
        public static final int ic_v_select = 2131230981;
        public static final int ic_v_splach = 2131230982;
        public static final int ic_v_splash_close = 2131230983;
        public static final int ic_v_unselect = 2131230984;
        public static final int ic_video_select = 2131230985;
        public static final int ic_video_unselect = 2131230986;
        public static final int ic_vpn_connect = 2131230987;
        public static final int ic_vpn_unconnect = 2131230988;
        public static final int ic_watch_ad = 2131230989;
        public static final int ic_wifi_connect = 2131230990;
        public static final int ic_wifi_connecting = 2131230991;
        public static final int ic_wifi_fail = 2131230992;
        public static final int ic_wifi_fail_again = 2131230993;
        public static final int ic_wifi_item = 2131230994;
        public static final int ic_wifi_password = 2131230995;
        public static final int ic_wifi_return = 2131230996;
        public static final int ic_wifi_select = 2131230997;
        public static final int ic_wifi_success = 2131230998;
        public static final int ic_wifi_system = 2131230999;
        public static final int ic_wifi_unchecked = 2131231000;
        /**
         * The values jump from 2131231000 to 2131231082 for these last two entries, another gap in
         * the sequence.
         */
        public static final int pro_wifi_connecting = 2131231082;
        /**
         * Although the name ends in style, this entry is declared among the drawables, so it is
         * reached as R$drawable.splash_progress_bar_style and not through R$style.
         */
        public static final int splash_progress_bar_style = 2131231083;
    }
