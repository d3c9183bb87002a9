/*
 * Gson type token for a courier envelope holding one OtpVerifyResult.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class CourierLoginType : TypeToken<CourierEnvelope<OtpVerifyResult>>()
