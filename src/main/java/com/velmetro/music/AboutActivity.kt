package com.velmetro.music

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velmetro.music.databinding.ActivityAboutBinding
import com.velmetro.music.utils.ThemeHelper

/**
 * About screen: share the app, or e-mail the developer.
 */
class AboutActivity : AppCompatActivity() {

    companion object {
        const val SUPPORT_EMAIL = "support@velmetro.app"
    }

    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate so the inflated views pick it up.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without an icon the toolbar shows no navigation button to click.
        if (binding.toolbarAbout.navigationIcon == null) binding.toolbarAbout.setNavigationIcon(R.drawable.ic_back)
        binding.toolbarAbout.setNavigationOnClickListener { finish() }
        binding.btnShareApp.setOnClickListener { shareApp() }
        binding.btnContactDeveloper.setOnClickListener { contactDeveloper() }
    }

    private fun shareApp() {
        val appName = getString(R.string.app_name)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, appName)
            putExtra(Intent.EXTRA_TEXT, "$appName: search, stream and download music, and play the songs on your phone.")
        }
        startActivity(Intent.createChooser(send, "Share $appName"))
    }

    /** ACTION_SENDTO with a mailto: URI, so only e-mail apps answer it. */
    private fun contactDeveloper() {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)} ${BuildConfig.VERSION_NAME}")
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No e-mail app found", Toast.LENGTH_SHORT).show()
        }
    }
}
