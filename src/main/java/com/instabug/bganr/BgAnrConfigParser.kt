/*
 * Reads the crashes.bg_anr flag from a features JSON response and stores it on the given
 * FeatureAvailability.
 */
package com.instabug.bganr

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

/**
 * Parses the BG ANR availability flag from the features response into
 * [FeatureAvailability].
 */
class BgAnrConfigParser(
    private val provider: FeatureAvailability
) : ConfigurationsHandler {

    override fun migrateCurrentConfiguration() = Unit

    override fun handleConfiguration(configs: String?) {
        try {
            // A null input, a missing crashes object or a missing bg_anr key leaves isAvailable
            // unchanged. When the key is present, optBoolean gives false for a value it cannot
            // read as a boolean.
            configs
                ?.let { JSONObject(it).optJSONObject("crashes") }
                ?.takeIf { crashes -> crashes.has("bg_anr") }
                ?.let { crashes ->
                    provider.isAvailable = crashes.optBoolean("bg_anr")
                }
        } catch (e: Throwable) {
            // Malformed JSON ends up here, and the stored flag keeps its previous value.
            val message = "Something went wrong while parsing BG ANRs configurations from features response${e.message.orEmpty()}"
            InstabugCore.reportError(e, message)
            InstabugSDKLogger.e("IBG-CR", message, e)
        }
    }
}
