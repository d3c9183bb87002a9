/*
 * Gson model of a courier login reply (password or SMS code): the courier token.
 */
package ru.galmevex.station.net

/** Ответ входа курьера. */
class OtpVerifyResult {
    var token: String? = null
}
