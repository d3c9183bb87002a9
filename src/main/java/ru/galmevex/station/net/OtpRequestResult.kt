/*
 * Gson model of a one-time-code request reply; debug_code maps to debugCode, and the other fields
 * use their own names.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName

/** Результат запроса OTP-кода. */
class OtpRequestResult {
    var sent: Boolean = false
    var ttl: Int? = null
    var method: String? = null
    @SerializedName("debug_code")
    var debugCode: String? = null
}
