// Stand-in for Instabug's core event bus events that features react to.
package com.instabug.library.core.eventbus.coreeventbus

sealed class IBGSdkCoreEvent {
    /** The features response arrived from the backend. */
    class FeaturesFetched(val response: String?) : IBGSdkCoreEvent()

    /** Feature flags were (re)applied. */
    object Features : IBGSdkCoreEvent()

    object NetworkActivated : IBGSdkCoreEvent()

    object UserLoggedOut : IBGSdkCoreEvent()
}
