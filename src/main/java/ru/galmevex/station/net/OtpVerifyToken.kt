/*
 * Captures the CourierEnvelope<OtpVerifyResult> generic type so Gson can parse it.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

private class OtpVerifyToken : TypeToken<CourierEnvelope<OtpVerifyResult>>()
