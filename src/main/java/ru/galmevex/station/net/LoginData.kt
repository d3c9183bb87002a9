/*
 * Gson model of a station login or check reply: the station's token, type and names, its
 * permissions, the venue settings and the venue time zone.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName

/** Ответ входа станции. */
class LoginData {
    var token: String? = null
    @SerializedName("station_type") var stationType: String? = null
    @SerializedName("station_name") var stationName: String? = null
    @SerializedName("shop_name") var shopName: String? = null
    var permissions: List<String>? = null
    @SerializedName("cafe_settings") var cafeSettings: CafeSettings? = null
    /** Часовой пояс заведения, например Europe/Moscow. */
    var timezone: String? = null
}
