/*
 * Sends progress callbacks for one download to the UI thread. Whether downloadId is in
 * activity.backgroundDownloads decides if the download's dialog views or its notification get
 * updated. The progress value doubles as a code: -2 means line is a status message, -1 means no
 * percentage, and positive values are percentages stored into the shared currentProgress ref.
 */
package com.velmetro.music

import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Listens for download progress updates and refreshes the appropriate UI element
 * (the active download dialog, or the notification of a background download).
 */
internal class DownloadProgressListener(
    private val activity: MainActivity,
    private val downloadId: String,
    private val tvDialogPercent: TextView,
    private val tvDialogTitle: TextView,
    private val currentProgress: Ref.FloatRef,
    private val progressBarDialog: ProgressBar,
) : (Float, String) -> Unit {
    override fun invoke(progress: Float, line: String) {
        // Every view, map and ref access below runs inside this UI-thread block, whatever thread
        // invoked the callback.
        activity.runOnUiThread {
            val isBackground = activity.backgroundDownloads.contains(downloadId)

            val currentDialog = activity.activeDownloadDialogs[downloadId]
            // A background download, or a dialog that is absent or already dismissed, skips all
            // dialog updates; a progress of 0, or a negative code other than -1 and -2, matches no
            // branch.
            if (!isBackground && currentDialog?.isShowing == true) {
                when {
                    // Status message instead of a percentage
                    progress == -2f -> {
                        tvDialogPercent.text = line
                        tvDialogTitle.text = "Downloading..."
                    }
                    // Actual progress update
                    progress > 0f -> {
                        currentProgress.element = progress
                        // toInt truncates, so 42.7 shows as 42 on the bar and as 42% in the text.
                        progressBarDialog.progress = progress.toInt()
                        tvDialogPercent.text = "${progress.toInt()}%"
                        tvDialogTitle.text = "Downloading..."
                    }
                    // No progress info
                    progress == -1f -> {
                        tvDialogPercent.text = line
                    }
                }
            }

            // Update notification for background downloads
            if (isBackground && progress > 0f) {
                currentProgress.element = progress
                val downloadInfo = activity.activeBackgroundDownloads[downloadId]
                if (downloadInfo != null) {
                    downloadInfo.progress = progress
                    downloadInfo.status = "Downloading: ${progress.toInt()}%"
                    activity.showDownloadProgressNotification(
                        downloadInfo.notificationId,
                        downloadInfo.title,
                        progress.toInt()
                    )
                }
            }
        }
    }
}
