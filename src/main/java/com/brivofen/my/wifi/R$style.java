/*
 * Int IDs of four style and theme resources, which can be applied with setTheme or passed where a
 * theme resource ID is taken.
 */
package com.brivofen.my.wifi;

public final class R$style {
        private R$style() {
        }

        public static final int Common_Animation_Center_Dialog = 2131886366;
        public static final int Common_Center_Dialog = 2131886367;
        public static final int SplashTheme = 2131886517;
        public static final int Theme_WIFIHelper = 2131886746;
    }
