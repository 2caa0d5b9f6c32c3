// Stand-in for Google Mobile Ads (not served here; an ad service): only the members this app calls.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
