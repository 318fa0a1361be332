/*
 * Shows four preferences read from MusicDataManager and lets each be changed through a
 * single-choice dialog. onCreate applies the theme, inflates the layout, binds the four lateinit
 * value views, fills them and then wires the rows; the views must be bound before
 * loadCurrentSettings or any dialog touches them. Each dialog writes the chosen value to
 * MusicDataManager, relabels its row and dismisses itself, while Cancel changes nothing. A theme
 * choice recreates the activity, so the new theme is picked up on the next onCreate.
 */
package com.velmetro.music

import android.os.Bundle
import android.os.Environment
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velmetro.music.data.AppTheme
import com.velmetro.music.data.DownloadFormat
import com.velmetro.music.data.DownloadQuality
import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.utils.ThemeHelper
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

/**
 * Settings screen for theme, quality, format, and storage preferences.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var tvThemeValue: TextView
    private lateinit var tvQualityValue: TextView
    private lateinit var tvFormatValue: TextView
    private lateinit var tvStorageValue: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView, so the layout is
        // inflated with the stored theme's attributes.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarSettings)
        toolbar.setNavigationOnClickListener { finish() }

        tvThemeValue = findViewById(R.id.tvThemeValue)
        tvQualityValue = findViewById(R.id.tvQualityValue)
        tvFormatValue = findViewById(R.id.tvFormatValue)
        tvStorageValue = findViewById(R.id.tvStorageValue)

        loadCurrentSettings()
        setupClickListeners()
    }

    private fun loadCurrentSettings() {
        tvThemeValue.text = MusicDataManager.appTheme.displayName
        tvQualityValue.text = MusicDataManager.downloadQuality.displayName
        tvFormatValue.text = MusicDataManager.downloadFormat.displayName
        // The storage row shows the stored relative path string, for example "Music/Velmetro", not
        // an absolute filesystem path.
        tvStorageValue.text = MusicDataManager.getStorageLocation()
    }

    private fun setupClickListeners() {
        findViewById<LinearLayout>(R.id.settingTheme).setOnClickListener {
            showThemeDialog()
        }

        findViewById<LinearLayout>(R.id.settingQuality).setOnClickListener {
            showQualityDialog()
        }

        findViewById<LinearLayout>(R.id.settingFormat).setOnClickListener {
            showFormatDialog()
        }

        findViewById<LinearLayout>(R.id.settingStorage).setOnClickListener {
            showStorageDialog()
        }
    }

    private fun showThemeDialog() {
        val themes = AppTheme.entries.toTypedArray()
        val names = themes.map { it.displayName }.toTypedArray()
        // If the stored theme were not among the entries, indexOf gives -1 and the dialog opens
        // with no item checked.
        val currentIndex = themes.indexOf(MusicDataManager.appTheme)

        MaterialAlertDialogBuilder(this, R.style.Theme_Velmetro_Dialog)
            .setTitle("Select Theme")
            .setSingleChoiceItems(names, currentIndex) { dialog, which ->
                val selected = themes[which]
                // The choice is stored before recreate() runs, because the recreated activity
                // reads the theme back through ThemeHelper.applyTheme in onCreate.
                MusicDataManager.appTheme = selected
                tvThemeValue.text = selected.displayName
                // Apply theme changes
                applyThemeColors(selected)
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * recreate() restarts the activity and reruns onCreate, so the theme argument is not read
     * here; the stored value decides the colours.
     */
    private fun applyThemeColors(theme: AppTheme) {
        // Recreate activity to apply new theme colors
        recreate()
    }

    private fun showQualityDialog() {
        val qualities = DownloadQuality.entries.toTypedArray()
        val names = qualities.map { it.displayName }.toTypedArray()
        val currentIndex = qualities.indexOf(MusicDataManager.downloadQuality)

        MaterialAlertDialogBuilder(this, R.style.Theme_Velmetro_Dialog)
            .setTitle("Download Quality")
            .setSingleChoiceItems(names, currentIndex) { dialog, which ->
                val selected = qualities[which]
                MusicDataManager.downloadQuality = selected
                tvQualityValue.text = selected.displayName
                dialog.dismiss()
                Toast.makeText(this, "Download quality: ${selected.displayName}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showFormatDialog() {
        val formats = DownloadFormat.entries.toTypedArray()
        // Hint shown under each format name; a format with no entry in this map gets an empty
        // second line.
        val timeEstimates = mapOf(
            DownloadFormat.MP3 to "~2-3x slower (needs conversion)",
            DownloadFormat.AAC to "~Fast (direct download)",
            DownloadFormat.WEBM to "~Fast (direct download)"
        )
        // Each item is two lines, for example "MP3" followed by "~2-3x slower (needs conversion)".
        val names = formats.map { f ->
            "${f.displayName}\n${timeEstimates[f] ?: ""}"
        }.toTypedArray()
        val currentIndex = formats.indexOf(MusicDataManager.downloadFormat)

        MaterialAlertDialogBuilder(this, R.style.Theme_Velmetro_Dialog)
            .setTitle("Download Format")
            .setSingleChoiceItems(names, currentIndex) { dialog, which ->
                val selected = formats[which]
                MusicDataManager.downloadFormat = selected
                tvFormatValue.text = selected.displayName
                dialog.dismiss()
                Toast.makeText(this, "Download format: ${selected.displayName}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showStorageDialog() {
        // Common music folder options
        val options = arrayOf("Music/Velmetro", "Music/Downloads", "Music")
        val currentLocation = MusicDataManager.getStorageLocation()
        // A stored location that matches none of the three options gives -1, which is raised to 0
        // so "Music/Velmetro" is preselected; nothing is saved unless an item is tapped.
        val currentIndex = options.indexOf(currentLocation).coerceAtLeast(0)

        MaterialAlertDialogBuilder(this, R.style.Theme_Velmetro_Dialog)
            .setTitle("Storage Location")
            .setSingleChoiceItems(options, currentIndex) { dialog, which ->
                val selected = options[which]
                // The path is stored before the directory is created, so it is saved even when the
                // folder does not exist yet.
                MusicDataManager.setStorageLocation(selected)
                tvStorageValue.text = selected

                // Create the directory if it doesn't exist
                val musicDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                    if (selected == "Music") "" else selected.removePrefix("Music/")
                )
                // For "Music/Downloads" the folder is Downloads inside the public Music directory;
                // for plain "Music" no subfolder name is appended.
                if (!musicDir.exists()) {
                    // mkdirs also creates any missing parent folders.
                    musicDir.mkdirs()
                }

                dialog.dismiss()
                Toast.makeText(this, "Songs will be saved to $selected", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
