/*
 * Keeps strings, and objects serialised to JSON with Gson, in one private preferences file,
 * written asynchronously with apply. getObject parses what putObject stored and returns null for
 * an absent key.
 */
package com.syvemex.common.util

import android.content.Context
import com.google.gson.Gson

/**
 * Small wrapper over the app's shared preferences; objects are kept as JSON.
 */
class PrefHelper(context: Context) {

    private val preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    /**
     * The value comes before the key here, the reverse of putObject.
     */
    fun putString(value: String?, key: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    fun putObject(key: String, data: Any) {
        preferences.edit().putString(key, Gson().toJson(data)).apply()
    }

    fun <T> getObject(key: String, clazz: Class<T>): T? {
        val json = preferences.getString(key, null) ?: return null
        return Gson().fromJson(json, clazz)
    }
}
