/*
 * Gson model of the kiosk menu: shop name, logo, and the category and product lists.
 */
package ru.galmevex.station.net

import com.google.gson.annotations.SerializedName

class KioskMenu {
    @SerializedName("shop_name") var shopName: String? = null
    var logo: String? = null
    var categories: List<KioskCategory>? = null
    var products: List<KioskProduct>? = null
}
