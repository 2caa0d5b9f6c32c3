// Stand-in for Google Mobile Ads (not served here; an ad service): only the members this app calls.
// The screen a full-screen ad shows in; this stand-in shows its ads without it.
package com.google.android.gms.ads

import android.app.Activity

class AdActivity : Activity()
