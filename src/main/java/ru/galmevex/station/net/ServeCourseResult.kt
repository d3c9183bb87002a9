/*
 * Gson model of a serve-course reply: the course that was served and the order's status after it.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName

class ServeCourseResult {
    var course: Int? = null
    @SerializedName("order_status") var orderStatus: String? = null
}
