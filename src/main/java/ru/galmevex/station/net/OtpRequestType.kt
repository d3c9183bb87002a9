/*
 * Gson type token for a courier envelope holding one OtpRequestResult.
 */
package ru.galmevex.station.net

import com.google.gson.reflect.TypeToken

internal class OtpRequestType : TypeToken<CourierEnvelope<OtpRequestResult>>()
