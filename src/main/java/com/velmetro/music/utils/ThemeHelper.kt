/*
 * Sets the theme stored in MusicDataManager on an activity and records which theme that activity
 * received, so shouldRecreate can later compare it with the current setting. resolveColor reads
 * color attributes from whatever theme a context carries.
 */
package com.velmetro.music.utils

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import com.velmetro.music.R
import com.velmetro.music.data.AppTheme
import com.velmetro.music.data.MusicDataManager
import java.util.WeakHashMap

/**
 * Applies the selected app theme to activities and resolves theme colors.
 */
object ThemeHelper {
    /**
     * Weak keys let destroyed activities drop out of the map without explicit removal.
     */
    private val activityThemeMap = WeakHashMap<Activity, AppTheme>()

    fun applyTheme(activity: Activity) {
        val theme = MusicDataManager.getAppTheme()
        activityThemeMap[activity] = theme
        when (theme) {
            AppTheme.DARK -> activity.setTheme(R.style.Theme_Velmetro)
            AppTheme.AMOLED -> activity.setTheme(R.style.Theme_Velmetro_Amoled)
            AppTheme.MIDNIGHT -> activity.setTheme(R.style.Theme_Velmetro_Midnight)
            AppTheme.LIGHT -> activity.setTheme(R.style.Theme_Velmetro_Light)
        }
    }

    /**
     * Returns false for an activity never passed to applyTheme. Returns true once the current
     * setting differs from the theme it was given.
     */
    fun shouldRecreate(activity: Activity): Boolean {
        val applied = activityThemeMap[activity] ?: return false
        return applied != MusicDataManager.getAppTheme()
    }

    fun resolveColor(context: Context, attrRes: Int): Int {
        val tv = TypedValue()
        // If the attribute does not resolve, data keeps the TypedValue's initial value of 0.
        context.theme.resolveAttribute(attrRes, tv, true)
        return tv.data
    }

    fun getTextPrimary(context: Context) = resolveColor(context, R.attr.appTextPrimary)
    fun getTextSecondary(context: Context) = resolveColor(context, R.attr.appTextSecondary)
    fun getIconTint(context: Context) = resolveColor(context, R.attr.appIconTint)
}
