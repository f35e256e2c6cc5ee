/*
 * Hands a fixed web address to a viewing app and finishes at once; a failed launch is swallowed,
 * so it still closes.
 */
package com.ixvilin.app.health

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class HealthPrivacyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/datenschutz.html"))) }
        finish()
    }
}
