// Stand-in for Instabug's preference-backed properties: values kept in the SDK's SharedPreferences.
package com.instabug.commons.preferences

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.Instabug
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferenceProperty<T>(
    private val fileName: String,
    private val key: String,
    private val default: T
) : ReadWriteProperty<Any?, T> {

    private val prefs: SharedPreferences?
        get() = Instabug.getApplicationContext()?.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val p = prefs ?: return default
        if (!p.contains(key)) return default
        return when (default) {
            is Boolean -> p.getBoolean(key, default)
            is Set<*> -> p.getStringSet(key, emptySet())!!.toSet()
            else -> p.getString(key, null)
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs?.edit() ?: return
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Set<*> -> editor.putStringSet(key, (value as Set<String>).toSet())
            else -> editor.putString(key, value?.toString())
        }
        editor.apply()
    }
}

/** A crashes-feature preference: the key and its default. */
fun <T> crashesPreferences(spec: Pair<String, T>): PreferenceProperty<T> =
    PreferenceProperty("instabug_crash", spec.first, spec.second)
