/*
 * Int IDs of color resources; each value only identifies an entry in the app's resource table, so
 * code must pass it to a resource lookup to get an actual color.
 */
package com.brivofen.my.wifi;

public final class R$color {
        private R$color() {
        }

        public static final int black = 2131099681;
        public static final int color_28c193 = 2131099698;
        public static final int color_f8f8f8 = 2131099699;
        public static final int purple_200 = 2131100334;
        public static final int purple_500 = 2131100335;
        public static final int purple_700 = 2131100336;
        public static final int teal_200 = 2131100349;
        public static final int teal_700 = 2131100350;
        public static final int white = 2131100353;
    }
