/*
 * Gson model of the server's offered app build: code, name, APK address, size, SHA-256, notes and
 * whether the update is mandatory.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** Доступная версия приложения. */
class AppVersion {
    @SerializedName("version_code") var versionCode: Int = 0
    @SerializedName("version_name") var versionName: String? = null
    var url: String? = null
    var size: Long = 0L
    var sha256: String? = null
    var notes: String? = null
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false)
    var mandatory: Boolean = false
}
