/*
 * Typed get and put wrappers over one private preferences file named TinyDB. Every put uses apply,
 * so later gets see the value at once while the disk write happens asynchronously.
 */
package com.obravik.utils

import android.content.Context

/**
 * Local data of the app, kept in SharedPreferences.
 */
class TinyDB(context: Context) {
    private val preferences = context.getSharedPreferences("TinyDB", Context.MODE_PRIVATE)

    /**
     * A missing key reads as false, an empty string or 0; getIntWithDefault lets the caller choose
     * the missing value.
     */
    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun getIntWithDefault(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
}
