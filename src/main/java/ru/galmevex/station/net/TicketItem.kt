/*
 * Gson model of one ticket line, shared by Ticket and PickerOrder, carrying quantity and ready
 * quantity, modifiers as a raw JSON string, product details, course and seat data, a comment and
 * set components.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class TicketItem {
    var id: Int = 0
    var name: String? = null
    /**
     * Keys absent from the JSON leave the initializers in place, so a missing qty reads as 1.0 and
     * a missing qty_ready as 0.0.
     */
    @JsonAdapter(FlexibleDoubleAdapter::class, nullSafe = false)
    var qty: Double = 1.0
    @JsonAdapter(FlexibleDoubleAdapter::class, nullSafe = false)
    @SerializedName("qty_ready") var qtyReady: Double = 0.0
    /**
     * Kept as an unparsed JSON string, so decoding is left to the reader.
     */
    @SerializedName("modifiers_json") var modifiersJson: String? = null
    @SerializedName("product_id") var productId: Int? = null
    @SerializedName("product_description") var productDescription: String? = null
    @SerializedName("product_photo") var productPhoto: String? = null
    var category: String? = null
    var catsort: Int? = null
    var unit: String? = null
    @JsonAdapter(FlexibleIntOrNullAdapter::class, nullSafe = false)
    var course: Int? = null                        // порядок подачи
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false)
    @SerializedName("course_wait") var courseWait: Boolean = false
    @SerializedName("course_served_at") var courseServedAt: String? = null
    /** Комментарий к позиции. */
    @JsonAdapter(FlexibleStringOrNullAdapter::class, nullSafe = false)
    var comment: String? = null
    /** Состав набора. */
    @JsonAdapter(FlexibleComponentsAdapter::class, nullSafe = false)
    var components: List<ItemComponent>? = null
    /** Номер места. */
    @JsonAdapter(FlexibleIntOrNullAdapter::class, nullSafe = false)
    var seat: Int? = null
}
