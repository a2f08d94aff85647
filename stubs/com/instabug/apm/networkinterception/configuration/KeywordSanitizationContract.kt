// Stand-ins for the APM keyword sanitization contract and its default keywords.
package com.instabug.apm.networkinterception.configuration

interface KeywordSanitizationContract {
    fun resetKeywords()
    fun setKeywords(keywords: Set<String>)
    fun setFeatureEnabled(enabled: Boolean)
    fun enableSanitization()
}

/** Header and parameter names whose values are masked in network logs. */
fun defaultSanitizationKeywords(): Set<String> = setOf("password", "token", "secret", "authorization")
