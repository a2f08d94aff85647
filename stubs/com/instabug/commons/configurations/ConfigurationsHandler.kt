// Stand-in for Instabug's feature configuration handler: receives the features response.
package com.instabug.commons.configurations

interface ConfigurationsHandler {
    fun migrateCurrentConfiguration()
    fun handleConfiguration(configs: String?)
}
