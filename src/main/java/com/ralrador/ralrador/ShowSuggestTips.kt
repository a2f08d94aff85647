/*
 * Opens suggestion tips, passing country and city from the details, or null when details is null.
 */
package com.ralrador.ralrador

import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.maps.LocationDetails

internal fun MainActivity.showSuggestTips(details: LocationDetails?, locString: String?){
    showTips(DM.TipType.SUGGESTION,true, details?.country, details?.city, locString)
}
