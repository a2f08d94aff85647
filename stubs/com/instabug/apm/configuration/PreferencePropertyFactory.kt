// Stand-in for Instabug's APM preference properties: values kept in the APM SharedPreferences.
package com.instabug.apm.configuration

import com.instabug.commons.preferences.PreferenceProperty

class PreferencePropertyFactory {
    fun <T> create(key: String, default: T) = PreferenceProperty("instabug_apm", key, default)
}
