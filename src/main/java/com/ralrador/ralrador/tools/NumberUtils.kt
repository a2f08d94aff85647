/*
 * Phone-number helpers built on libphonenumber: two formatters parse a string against a region and
 * print it as E.164 or international text, returning null when parsing fails, and
 * getNetworkCountry supplies a country code from the telephony service or the device
 * configuration.
 */
package com.ralrador.ralrador.tools

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.util.Locale

object NumberUtils {

    private val PHONE_NUMBER_UTIL: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    /**
     * Returns null for null or empty input and for anything the parser rejects; region may be null
     * only when phoneNumber starts with a "+" country code.
     */
    fun formatE164(phoneNumber: String?, region: String?): String? {

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null
        }

        return try {
            val number = PHONE_NUMBER_UTIL.parse(phoneNumber, region)
            // E.164 is the digits with a leading plus and no spacing, for example "+16502530000".
            PHONE_NUMBER_UTIL.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        }
        catch (e: NumberParseException) {
            null
        }
    }

    fun formatInternational(number: String, region: String? = null): String? {
        return try {
            PHONE_NUMBER_UTIL.format(
                PHONE_NUMBER_UTIL.parse(number, region),
                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        }
        catch (e: NumberParseException) {
            return null
        }
    }

    fun getNetworkCountry(context: Context, network: Boolean): String? {

        var country: String? = null
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // The network branch returns the ISO code as given; only the SIM branch is
            // upper-cased.
            country = if (network) {
                tm.networkCountryIso // country using network
            }
            else {
                tm.simCountryIso.uppercase(Locale.ROOT)
            }

            // Falls back to the mobile country code from the resource configuration when telephony
            // reports nothing.
            if (country == null || country.isEmpty()) {
                val mcc = context.resources.configuration.mcc
                country = MccTable.countryCodeForMcc(mcc)
            }

        } catch (e: Exception) {
            context.logException(e)
            Log.e("EmergencyContact", "Country network error", e)
        }
        return country
    }
}
