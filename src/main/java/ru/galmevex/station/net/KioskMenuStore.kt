/*
 * Callback that receives the menu response and the parsed menu. It overwrites the single
 * Api.menuEtag slot, tying the ETag and menu to the token given at construction.
 */
package ru.galmevex.station.net

import okhttp3.Response

// запоминает принятое меню вместе с его ETag и токеном
internal class KioskMenuStore(private val tok: String) : (Response, KioskMenu) -> Unit {
    override fun invoke(res: Response, m: KioskMenu) {
        val etag = res.header("ETag")
        // без ETag кэш сбрасывается
        Api.menuEtag = if (etag.isNullOrBlank()) null else Api.MenuEtag(tok, etag, m)
    }
}
