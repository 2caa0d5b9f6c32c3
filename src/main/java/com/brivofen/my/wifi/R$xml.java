/*
 * Int IDs of two XML resources, read through the resource table by their IDs.
 */
package com.brivofen.my.wifi;

public final class R$xml {
        private R$xml() {
        }

        public static final int backup_rules = 2132017153;
        public static final int data_extraction_rules = 2132017154;
    }
