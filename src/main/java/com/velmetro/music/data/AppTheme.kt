/*
 * Themes the user can pick, each with its shown label.
 */
package com.velmetro.music.data

enum class AppTheme(val displayName: String) {
    DARK("Dark"),
    AMOLED("AMOLED Black"),
    MIDNIGHT("Midnight Blue"),
    LIGHT("Light")
}
