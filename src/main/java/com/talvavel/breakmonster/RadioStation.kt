/*
 * Plain station record; favourites match on url, and the optional fields default to empty, false
 * or "unverified".
 */
package com.talvavel.breakmonster

data class RadioStation(
    val stationUuid: String,
    val name: String,
    val url: String,
    val countryCode: String = "",
    val sampleRateKhz: String = "",
    val genre: String = "",
    val flacCandidate: Boolean = false,
    val verificationStatus: String = "unverified"
)
