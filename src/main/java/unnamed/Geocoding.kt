/*
 * Forward and reverse geocoding run through the platform Geocoder, with results handed to a
 * GeocodeCallback. On API 33 and above the geocoder's asynchronous listener delivers them. On
 * older versions the blocking call runs on the caller's thread, and an IOException becomes an
 * error. CoordinateReply turns the outcome into a channel reply, and LocationEncoding turns each
 * Address into a map for that reply.
 */
package unnamed

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import java.util.Locale

// The geocoding plugin behind `flutter.baseflow.com/geocoding` (MultiRoleHandler role 25).

/** Looks addresses up with the Android Geocoder, in [locale] when one is set. */
class GeocodingHandler(private val context: Context) {
    var locale: Locale? = null
        set(value) {
            field = value
            geocoder = newGeocoder(value)
        }

    /** The geocoder the lookups use; rebuilt when the locale changes. */
    var geocoder: Geocoder = newGeocoder(null)
        /**
         * Only the locale setter replaces the geocoder.
         */
        private set

    private fun newGeocoder(locale: Locale?) = if (locale == null) Geocoder(context) else Geocoder(context, locale)

    fun placemarkFromCoordinates(latitude: Double, longitude: Double, callback: GeocodeCallback) {
        // From API 33 on, the result arrives later through the listener. Before that, the call
        // blocks the current thread until the lookup ends.
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocation(latitude, longitude, MAX_RESULTS, listener(callback))
        } else {
            @Suppress("DEPRECATION")
            deliver(callback) { geocoder.getFromLocation(latitude, longitude, MAX_RESULTS) }
        }
    }

    fun geocodeAddress(address: String, callback: GeocodeCallback) {
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(address, MAX_RESULTS, listener(callback))
        } else {
            @Suppress("DEPRECATION")
            deliver(callback) { geocoder.getFromLocationName(address, MAX_RESULTS) }
        }
    }

    private fun listener(callback: GeocodeCallback) = object : Geocoder.GeocodeListener {
        override fun onGeocode(addresses: MutableList<Address>) = callback.onGeocode(addresses)

        override fun onError(errorMessage: String?) = callback.onError(errorMessage)
    }

    /**
     * An IOException goes to onError and returns early, so onGeocode is never called for it. Other
     * exceptions propagate, and a null list is passed on unchanged.
     */
    private fun deliver(callback: GeocodeCallback, lookup: () -> List<Address>?) {
        val addresses = try {
            lookup()
        } catch (e: IOException) {
            callback.onError(e.message)
            return
        }
        callback.onGeocode(addresses)
    }

    companion object {
        /**
         * At most 5 addresses are requested per lookup.
         */
        const val MAX_RESULTS = 5
    }
}

/** Answers `placemarkFromCoordinates`: placemarks, or NOT_FOUND naming the coordinates. */
class CoordinateReply(private val reply: ChannelReplyImpl, private val latitude: Double, private val longitude: Double) :
    GeocodeCallback {
    override fun onError(message: String?) {
        reply.error("IO_ERROR", message ?: "Unknown error occurred", null)
    }

    override fun onGeocode(list: List<*>?) {
        // A null list and an empty list both reply NOT_FOUND. With Locale.ENGLISH and %f, latitude
        // 52.5 appears as 52.500000 regardless of the device locale.
        if (list.isNullOrEmpty()) {
            reply.error(
                "NOT_FOUND",
                String.format(
                    Locale.ENGLISH,
                    "No address information found for supplied coordinates (latitude: %f, longitude: %f).",
                    latitude,
                    longitude
                ),
                null
            )
            return
        }
        reply.success(LocationEncoding.encode(list))
    }
}

/** Turns Addresses into the maps the Dart side reads. */
object LocationEncoding {
    /** Placemark maps, one per Address. */
    fun encode(list: List<*>): Any? = list.map { placemark(it as Address) }

    /** Location maps (latitude, longitude, timestamp), one per Address. */
    fun locations(list: List<*>): List<Map<String, Any?>> = list.map {
        // Any entry that is not an Address throws ClassCastException.
        val address = it as Address
        // The timestamp is the time of encoding, read separately for each entry.
        mapOf("latitude" to address.latitude, "longitude" to address.longitude, "timestamp" to System.currentTimeMillis())
    }

    private fun placemark(address: Address): Map<String, Any?> = mapOf(
        "name" to address.featureName,
        "street" to if (address.maxAddressLineIndex >= 0) address.getAddressLine(0) else null,
        "isoCountryCode" to address.countryCode,
        "country" to address.countryName,
        "thoroughfare" to address.thoroughfare,
        "subThoroughfare" to address.subThoroughfare,
        "postalCode" to address.postalCode,
        "administrativeArea" to address.adminArea,
        "subAdministrativeArea" to address.subAdminArea,
        "locality" to address.locality,
        "subLocality" to address.subLocality,
    )
}
