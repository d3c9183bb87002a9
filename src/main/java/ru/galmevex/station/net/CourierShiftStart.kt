/*
 * Gson payload returned on shift start, carrying only the new shift id.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName

class CourierShiftStart {
    @SerializedName("shift_id") var shiftId: Int = 0
}
