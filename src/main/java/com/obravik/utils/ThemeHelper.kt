/*
 * Stores the chosen theme in TinyDB under THEME by its enum name and maps it onto AppCompat's
 * night mode. getCurrentTheme reads that name back, and a stored name that matches no entry also
 * gives DEFAULT_MODE.
 */
package com.obravik.utils

import androidx.appcompat.app.AppCompatDelegate
import com.obravik.CoreApplication

object ThemeHelper {
    enum class THEME {
        LIGHT_MODE, DARK_MODE, DEFAULT_MODE
    }

    // The stored choice; nothing stored means the system theme
    fun getCurrentTheme(): THEME = THEME.entries
        .find { it.name == CoreApplication.instance.tinyDB.getString("THEME") } ?: THEME.DEFAULT_MODE

    /**
     * The name is stored for the next start, and setDefaultNightMode then applies the mode to the
     * running app; each enum value maps to exactly one AppCompat mode.
     */
    fun applyTheme(theme: THEME) {
        CoreApplication.instance.tinyDB.putString("THEME", theme.name)
        AppCompatDelegate.setDefaultNightMode(
            when (theme) {
                THEME.LIGHT_MODE -> AppCompatDelegate.MODE_NIGHT_NO
                THEME.DARK_MODE -> AppCompatDelegate.MODE_NIGHT_YES
                THEME.DEFAULT_MODE -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
