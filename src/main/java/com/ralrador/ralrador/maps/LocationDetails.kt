/*
 * Value holder for one reverse-geocoded point: getCoordinatesDetails builds it with named
 * arguments and extractLocation reads it. Only latitude and longitude are non-nullable, and
 * altitude is always null from that parser.
 */
package com.ralrador.ralrador.maps

data class LocationDetails (val latitude: Double,
                            val longitude: Double,
                            val altitude: Double?,
                            val country: String?,
                            val county: String?,
                            val city: String?,
                            val state: String?,
                            val suburb: String?,
                            val neighborhood: String?,
                            val district: String?,
                            val category: String?,
                            val type: String?,
                            val road: String?,
                            val postCode: String?,
                            val countryCode: String?
) {


}
