/*
 * Kiosk order request body; Gson sends the annotated properties under their snake_case keys, such
 * as idempotency_key.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName

class KioskOrderReq(
    var items: List<KioskOrderItem>,
    @SerializedName("delivery_type") var deliveryType: String,
    @SerializedName("payment_type") var paymentType: String,
    var source: String,
    @SerializedName("idempotency_key") var idempotencyKey: String,
)
