/*
 * Turns the outcome of an install-referrer connection into a single string-or-null callback and,
 * on the first successful connection ever, uploads the install event through TbaManager.
 */
package com.brivofen.my.wifi.manager

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.brivofen.my.wifi.tba.TbaManager

class ReferrerStateListener(
    private val referrerClient: InstallReferrerClient,
    private val onResult: (String?) -> Unit
) : InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerResponse.OK -> {
                try {
                    if (!MMKVManager.isUploadInstallTba) {
                        // Marked before the upload, so a throw while reading or uploading still
                        // counts as done and is not repeated.
                        MMKVManager.markUploadInstallTba()
                        val referrerDetails: ReferrerDetails = referrerClient.installReferrer
                        TbaManager.uploadInstallEvent(referrerDetails)
                    }
                    onResult(referrerClient.installReferrer.installReferrer)
                } catch (e: Exception) {
                    onResult(null)
                }
            }
            InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                // This fixed string contains "not set", so isKnownReferrer treats an unsupported
                // feature as a known referrer.
                onResult("sdfasdfsdafnot setdfnaslfjjnlfj")
            }
            InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                onResult(null)
            }
            else -> {
                onResult(null)
            }
        }
    }

    /**
     * A dropped connection is reported as null, which getInstallReferrer treats like an empty
     * reply.
     */
    override fun onInstallReferrerServiceDisconnected() {
        onResult(null)
    }

}
