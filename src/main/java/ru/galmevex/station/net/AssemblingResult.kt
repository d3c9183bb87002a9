/*
 * Parses a reply flag leniently; a missing key leaves assembling false.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.JsonAdapter

class AssemblingResult {
    @JsonAdapter(FlexibleBoolAdapter::class, nullSafe = false) var assembling = false
}
