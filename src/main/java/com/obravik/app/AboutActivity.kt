/*
 * Shows the app name, the installed version and a description as one padded text view, with the
 * action bar's up arrow enabled.
 */
package com.obravik.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        setContentView(TextView(this).apply {
            // setPadding takes raw pixels, so the visible spacing varies with screen density.
            setPadding(48, 48, 48, 48)
            text = "${getString(R.string.app_name)}\n${getString(R.string.version, version)}\n\n" +
                getString(R.string.app_description)
        })
    }
}
