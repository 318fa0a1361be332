package com.velmetro.music

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.velmetro.music.model.SearchResult
import kotlin.jvm.internal.Ref

class MainActivityExternalSyntheticLambda41(
    private val activity: MainActivity,
    private val text: String,
    private val result: SearchResult,
    private val ref: Ref.FloatRef,
    val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onSearchResultActionClick(activity, text, result, ref, dialog, view)
    }
}
