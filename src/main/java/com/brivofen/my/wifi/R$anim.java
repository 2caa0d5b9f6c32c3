/*
 * Int IDs of two animation resources, resolved at runtime through Android's resource table.
 */
package com.brivofen.my.wifi;

public final class R$anim {
        private R$anim() {
        }

        public static final int common_dialog_enter = 2130771992;
        public static final int common_dialog_exit = 2130771993;
    }
