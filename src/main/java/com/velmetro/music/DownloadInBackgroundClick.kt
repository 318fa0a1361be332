/*
 * Click listener that holds an activity, a download id, a search result, a shared progress holder
 * and a dialog, and passes each click with its view to MainActivity.onDownloadInBackgroundClick.
 */
package com.velmetro.music

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.velmetro.music.model.SearchResult
import kotlin.jvm.internal.Ref

class DownloadInBackgroundClick(
    private val activity: MainActivity,
    private val downloadId: String,
    private val result: SearchResult,
    private val currentProgress: Ref.FloatRef,
    val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onDownloadInBackgroundClick(activity, downloadId, result, currentProgress, dialog, view)
    }
}
