/*
 * Stores the keyword sanitization switch and keyword set as preference-backed properties built by
 * the given factory, and changes them only through setter methods. Each property delegates to its
 * preference, so every assignment writes that stored value. The switch defaults to true and the
 * keyword set to the default keywords.
 */
package com.instabug.apm.networkinterception.configuration

import com.instabug.apm.configuration.ApmConfig
import com.instabug.apm.configuration.PreferencePropertyFactory

class KeywordSanitizationConfig(
    private val apmConfig: ApmConfig,
    preferencePropertyFactory: PreferencePropertyFactory
) : KeywordSanitizationContract {
    private val sanitizationEnabledPref = preferencePropertyFactory.create(
        "IS_KW_SANITIZATION_FEATURE_ENABLED",
        true
    )
    private val sanitizationKeywordsPref = preferencePropertyFactory.create(
        "SANITIZATION_KEYWORDS",
        defaultSanitizationKeywords()
    )

    private var keywordSanitizationFeatureEnabled: Boolean by sanitizationEnabledPref
    private var iBGSanitizationKeywords: Set<String> by sanitizationKeywordsPref

    override fun resetKeywords() {
        setKeywords(defaultSanitizationKeywords())
    }

    override fun setKeywords(keywords: Set<String>) {
        iBGSanitizationKeywords = keywords
    }

    override fun setFeatureEnabled(enabled: Boolean) {
        keywordSanitizationFeatureEnabled = enabled
    }

    override fun enableSanitization() {
        setFeatureEnabled(true)
        // Turns the feature on and then replaces any custom keywords with the default set, so
        // keywords set earlier are lost.
        resetKeywords()
    }
}
