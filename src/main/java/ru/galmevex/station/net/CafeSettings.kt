/*
 * Holds cafe settings read from snake_case JSON keys. Each field stays null when its key is
 * absent, so callers must supply defaults.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName

class CafeSettings {
    @SerializedName("courier_cash_to_till") var courierCashToTill: Boolean? = null
    @SerializedName("kds_late_minutes") var kdsLateMinutes: Int? = null
    @SerializedName("kds_warn_minutes") var kdsWarnMinutes: Int? = null
    @SerializedName("picker_enabled") var pickerEnabled: Boolean? = null
}
