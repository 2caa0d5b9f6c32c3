/*
 * Int IDs for three mipmap resources; the platform picks the version that matches the screen
 * density.
 */
package com.brivofen.my.wifi;

public final class R$mipmap {
        private R$mipmap() {
        }

        public static final int ic_launcher = 2131623938;
        public static final int img_connected = 2131623939;
        public static final int img_guide = 2131623940;
    }
