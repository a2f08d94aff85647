package com.ralrador.ralrador

import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.maps.LocationDetails

/**
 * Shows the tips for the given location details.
 */
internal fun MainActivity.showTipsForLocation(locationDetails: LocationDetails?, location: String?) {
    // Country and city fall back to null when no location details are known, so only the raw
    // location string reaches the tips.
    showTips(DM.TipType.TIP, true, locationDetails?.country, locationDetails?.city, location)
}
