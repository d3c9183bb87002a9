/*
 * Gson model of the item-ready response.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class ItemReadyResult {
    @SerializedName("item_id") var itemId = 0

    /**
     * nullSafe = false hands JSON null to FlexibleBoolAdapter itself instead of Gson's automatic
     * null handling.
     */
    @SerializedName("item_ready")
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false)
    var itemReady = false

    @SerializedName("order_status") var orderStatus: String? = null
    var pending = 0
}
