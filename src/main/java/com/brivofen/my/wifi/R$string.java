/*
 * Int IDs of string resources; each value is a key into the resource table, not the text itself.
 * Code reads the text with getString(id), and using the constant directly yields an int rather
 * than a String.
 */
package com.brivofen.my.wifi;

public final class R$string {
        private R$string() {
        }

        public static final int app_name = 2131820596;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131820618;
        public static final int default_web_client_id = 2131820671;
        public static final int facebook_app_id = 2131820686;
        public static final int facebook_client_token = 2131820687;
        public static final int gcm_defaultSenderId = 2131820695;
        public static final int google_api_key = 2131820696;
        public static final int google_app_id = 2131820697;
        public static final int google_crash_reporting_api_key = 2131820698;
        public static final int google_storage_bucket = 2131820699;
        public static final int project_id = 2131820848;
    }
