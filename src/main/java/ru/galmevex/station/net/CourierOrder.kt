/*
 * Gson model of a courier order. Loosely typed server fields go through flexible adapters, and
 * getters derive the payment mode and display number.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class CourierOrder {
    var id: Int = 0
    @SerializedName("daily_number") var dailyNumber: Int? = null
    var status: String? = null
    @JsonAdapter(FlexibleMoneyAdapter::class, nullSafe = false)
    var total: BigDecimal = BigDecimal.ZERO
    var shop: String? = null
    @SerializedName("shop_address") var shopAddress: String? = null
    @SerializedName("delivery_type") var deliveryType: String? = null
    @SerializedName("address_text") var addressText: String? = null
    @JsonAdapter(FlexibleStringOrNullAdapter::class, nullSafe = false)
    var intercom: String? = null
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false)
    @SerializedName("leave_at_door") var leaveAtDoor: Boolean = false
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false)
    var issued: Boolean = false
    @SerializedName("payment_type") var paymentType: String? = null
    @SerializedName("payment_status") var paymentStatus: String? = null
    @SerializedName("recipient_name") var recipientName: String? = null
    @SerializedName("recipient_phone") var recipientPhone: String? = null
    /**
     * Kept as a raw string; nothing here parses it.
     */
    @SerializedName("address_json") var addressJson: String? = null

    /**
     * True when the payment status is one of the settled states; such
     * orders are not collected on delivery.
     */
    val isPaid: Boolean
        get() = paymentStatus in setOf("paid", "succeeded", "success", "completed", "captured")

    /**
     * Status matching is case-sensitive: paymentType "cash" with status "pending" gives true,
     * "paid" gives false, but "Paid" counts as unpaid and gives true.
     */
    val cashOnDelivery: Boolean
        get() = !isPaid && (paymentType == "cash" || paymentType == "cash_courier")

    /** Payment due ON DELIVERY (by card) and not yet settled online. */
    val cardOnDelivery: Boolean
        get() = !isPaid && paymentType == "card_courier"

    /** Daily number, falling back to the order id for display. */
    val displayNumber: Int get() = dailyNumber ?: id
}
