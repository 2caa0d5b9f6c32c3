/*
 * Attached by ShowAdvertHelper to native ads with classId 0 and to interstitials with 1.
 * onPaidEvent takes no action.
 */
package com.brivofen.my.wifi.adver

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener

class PaidEventListener(

    private val ad: Any,
    private val advert: Advert,
    private val advertBean: AdBean,
    private val classId: Int
) : OnPaidEventListener {

    override fun onPaidEvent(adValue: AdValue) {
    }
}
