// Stand-in for Firebase (not served here): analytics writes each call to the log.
package com.google.firebase.ktx

object Firebase
