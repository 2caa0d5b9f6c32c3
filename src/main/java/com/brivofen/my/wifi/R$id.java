/*
 * Int IDs that tag individual views in the app's layouts; code passes one to findViewById to reach
 * that view. An ID finds a view only within the hierarchy being searched. findViewById returns
 * null when no view there carries it, so the same constant may resolve in one inflated layout and
 * not in another. Values rise strictly in declaration order from 2131296322 to 2131296925, so each
 * name maps to one distinct ID. That range does not overlap the drawable or layout IDs in this
 * package.
 */
package com.brivofen.my.wifi;

public final class R$id {
        /**
         * The private constructor keeps this class a constant holder that is never instantiated.
         */
        private R$id() {
        }

        public static final int action_guide = 2131296322;
        public static final int ad_view = 2131296332;
        public static final int animationScan = 2131296344;
        public static final int bgAds = 2131296360;
        public static final int bgNetworkSpeed = 2131296361;
        public static final int bg_guide = 2131296362;
        public static final int body_guide = 2131296364;
        public static final int body_view = 2131296365;
        public static final int clAds = 2131296396;
        public static final int csl = 2131296426;
        public static final int csrLayout = 2131296427;
        public static final int cta_view = 2131296428;
        public static final int etPassword = 2131296477;
        /**
         * flAd and flAds are separate IDs one apart (2131296492 and 2131296493). A one-letter slip
         * compiles but looks up a different view, or gets null if the layout lacks it.
         */
        public static final int flAd = 2131296492;
        public static final int flAds = 2131296493;
        public static final int gameView = 2131296500;
        public static final int group_guide = 2131296507;
        public static final int headline_view = 2131296512;
        public static final int icon_view = 2131296522;
        public static final int infoView = 2131296534;
        public static final int ivClose = 2131296540;
        public static final int ivEye = 2131296541;
        public static final int ivFunctionalArea = 2131296542;
        public static final int ivGame = 2131296543;
        public static final int ivInfo = 2131296544;
        public static final int ivLocation = 2131296545;
        public static final int ivNetwork = 2131296546;
        public static final int ivNoHasWifi = 2131296547;
        public static final int ivPas = 2131296548;
        public static final int ivRememberPas = 2131296549;
        public static final int ivResult = 2131296550;
        public static final int ivTag = 2131296551;
        public static final int ivVideo = 2131296552;
        public static final int ivVideoSpeed = 2131296553;
        public static final int ivVpn = 2131296554;
        public static final int ivVpnConnect = 2131296555;
        public static final int ivWifi = 2131296556;
        public static final int ivWifiConnect = 2131296557;
        public static final int ivWifiResult = 2131296558;
        public static final int iv_guide = 2131296559;
        /**
         * line1 to line4 happen to be consecutive (2131296573 to 2131296576), as are speed1 to
         * speed4 (2131296788 to 2131296791). Code that walks such a set should still list each
         * constant rather than add an offset to the first, since nothing in the class guarantees
         * the run stays unbroken.
         */
        public static final int line1 = 2131296573;
        public static final int line2 = 2131296574;
        public static final int line3 = 2131296575;
        public static final int line4 = 2131296576;
        public static final int ll = 2131296580;
        public static final int llConnectWifi = 2131296581;
        public static final int llConnecting = 2131296582;
        public static final int llNetInformation = 2131296583;
        public static final int llNetWorkTest = 2131296584;
        public static final int llNv = 2131296585;
        public static final int llPas = 2131296586;
        public static final int llSever = 2131296587;
        public static final int llWifi = 2131296588;
        public static final int lottieVpn = 2131296596;
        public static final int media_view = 2131296626;
        public static final int progressBar = 2131296708;
        public static final int rcyList = 2131296714;
        public static final int rcyWifi = 2131296715;
        public static final int rootView = 2131296725;
        public static final int skip_guide = 2131296776;
        public static final int speed1 = 2131296788;
        public static final int speed2 = 2131296789;
        public static final int speed3 = 2131296790;
        public static final int speed4 = 2131296791;
        public static final int splash = 2131296793;
        public static final int toolbar = 2131296852;
        public static final int tvAddress = 2131296864;
        public static final int tvCancel = 2131296865;
        public static final int tvCommunityNetwork = 2131296866;
        public static final int tvConnect = 2131296867;
        public static final int tvDetails = 2131296868;
        public static final int tvIp = 2131296869;
        public static final int tvLinkSpeed = 2131296870;
        public static final int tvLocation = 2131296871;
        public static final int tvMac = 2131296872;
        public static final int tvName = 2131296873;
        public static final int tvNameTag = 2131296874;
        public static final int tvNetInformation = 2131296875;
        public static final int tvNetSpeed = 2131296876;
        public static final int tvNetWorkTest = 2131296877;
        public static final int tvOK = 2131296878;
        public static final int tvResult = 2131296879;
        public static final int tvRouter = 2131296880;
        /**
         * tvSpeed3 and tvSpeed4 are the only tvSpeed IDs in this class, so a reference to tvSpeed1
         * or tvSpeed2 would not compile.
         */
        public static final int tvSpeed3 = 2131296881;
        public static final int tvSpeed4 = 2131296882;
        public static final int tvSwitch = 2131296883;
        public static final int tvTag = 2131296884;
        public static final int tvTag1 = 2131296885;
        public static final int tvTag2 = 2131296886;
        public static final int tvTag3 = 2131296887;
        public static final int tvTag4 = 2131296888;
        public static final int tvTime = 2131296889;
        public static final int tvTip = 2131296890;
        public static final int tvTotalGame = 2131296891;
        public static final int tvTryNow = 2131296892;
        public static final int tvVideoSpeed = 2131296893;
        public static final int tvVideoSpeedDetails = 2131296894;
        public static final int tvVpn = 2131296895;
        /**
         * tvWiFiName (2131296896) and tvWifiName (2131296900) differ only in letter case but are
         * distinct IDs. Choosing the wrong one compiles yet finds a different view, or null where
         * the layout has only the other.
         */
        public static final int tvWiFiName = 2131296896;
        public static final int tvWifiConnect = 2131296897;
        public static final int tvWifiConnectName = 2131296898;
        public static final int tvWifiInfo = 2131296899;
        public static final int tvWifiName = 2131296900;
        /**
         * tv_tag (2131296902) and tvTag (2131296884) are likewise unrelated constants with
         * different values, despite the similar names.
         */
        public static final int tv_tag = 2131296902;
        public static final int vp = 2131296922;
        public static final int wifiView = 2131296925;
    }
