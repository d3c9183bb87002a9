/*
 * Decides from a server-sent JSON description of an APK whether the app should download and
 * install it, and manages cached download file names and resume checks. parseApk turns the JSON
 * into an Apk. Malformed fields become empty or zero rather than throwing, so verdict rejects them
 * later. verdict runs its gates in a fixed order and returns the first failure, and shouldDownload
 * proceeds only on OK. Every fingerprint comparison goes through normHex, so colon-separated and
 * plain hex forms compare equal.
 */
package ru.galmevex.station.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.NoSuchAlgorithmException

/**
 * Pure decision logic for APK self-update — NO android / network / file I/O here.
 */
object SelfUpdateLogic {

    /** Opportunistic install runs only after the app has been idle this long. */
    const val SILENT_DELAY_MS = 5 * 60_000L
    // Hard size ceiling for a downloaded APK.
    const val MAX_SIZE = 400L * 1024 * 1024
    /** Free space that must remain free AFTER a download. */
    const val SPACE_RESERVE = 20L * 1024 * 1024

    /**
     * The empty and zero defaults are what parseApk stores for absent or rejected fields.
     */
    data class Apk(val version: String = "", val versionCode: Int = 0, val url: String = "",
                   val size: Long = 0L, val sha256: String = "", val certSha256: String = "",
                   val pkg: String = "")

    /**
     * Returns null only for a non-object element or a version_code outside 1..Int.MAX_VALUE; other
     * fields are kept as read and judged later by verdict. A cert_sha256 that fails to normalize
     * keeps its raw text, so a malformed value stays distinguishable from an absent one.
     */
    fun parseApk(el: JsonElement?): Apk? {
        val o = el?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // Long + range guard: .asInt() on 2147483648 wraps to negative -> downgrade-by-API.
        val code = longField(o, "version_code")
        if (code <= 0L || code > Int.MAX_VALUE) return null
        return Apk(
            version = stringField(o, "version"), versionCode = code.toInt(),
            url = stringField(o, "url"), size = longField(o, "size"),
            sha256 = normHex(stringField(o, "sha256")),
            certSha256 = stringField(o, "cert_sha256").let { raw -> if (raw.isEmpty()) "" else normHex(raw).ifEmpty { raw } },
            pkg = stringField(o, "package"))
    }

    /**
     * Writes the same keys parseApk reads, so an Apk produced by parseApk parses back to an equal
     * value.
     */
    fun apkToJson(a: Apk): JsonObject = JsonObject().apply {
        addProperty("version", a.version); addProperty("version_code", a.versionCode)
        addProperty("url", a.url); addProperty("size", a.size); addProperty("sha256", a.sha256)
        addProperty("cert_sha256", a.certSha256); addProperty("package", a.pkg)
    }

    /**
     * Absent keys, JSON null, booleans, arrays and objects all read as empty, and numbers come
     * back as their trimmed text.
     */
    private fun stringField(o: JsonObject, k: String): String {
        val p = o.get(k) ?: return ""
        // Primitives may be unquoted numbers (version 1.0);
        // arrays/objects -> "" so the gate rejects them instead of getting toString().
        if (p.isJsonPrimitive && !p.asJsonPrimitive.isBoolean)
            return runCatching { p.asString.trim() }.getOrDefault("")
        return ""
    }

    private fun longField(o: JsonObject, k: String): Long {
        val p = o.get(k) ?: return 0L
        // Never p.asLong()/asInt() here: those throw or overflow on "3.14"/"9.9e19".
        // BigDecimal absorbs fractional, huge and negative values without a throw; a bogus
        // value just reads as 0 and the later gates reject it.
        if (!p.isJsonPrimitive || p.asJsonPrimitive.isBoolean) return 0L
        // Example: "3.14" truncates to 3, "0" and "-5" give 0, and "9.9e19" exceeds
        // Long.MAX_VALUE, so it also gives 0.
        val v = p.asJsonPrimitive.asString.trim().toBigDecimalOrNull() ?: return 0L
        return if (v.signum() <= 0 || v > java.math.BigDecimal(Long.MAX_VALUE)) 0L else v.toLong()
    }

    /** Normalize to lowercase 64-hex (SHA-256 AND cert fingerprint), else "". */
    fun normHex(raw: String?): String {
        val s = (raw ?: "").trim()
        if (s.isEmpty()) return ""
        // A colon-separated fingerprint of exactly 32 byte pairs is joined into 64 hex characters.
        val cc = Regex("^([0-9a-fA-F]{2}:){31}[0-9a-fA-F]{2}$")
        if (cc.matches(s)) return s.replace(":", "").lowercase()
        // Otherwise the first run of exactly 64 hex digits not bordered by further hex is taken,
        // so a labelled value like "SHA256: <hex>" still normalizes, while a run of 65 hex digits
        // yields "".
        return Regex("(?<![0-9a-fA-F])[0-9a-fA-F]{64}(?![0-9a-fA-F])").find(s)?.value?.lowercase() ?: ""
    }

    /**
     * Accepts only the lowercase form normHex produces, so input must be normalized first.
     */
    fun isSha256(s: String?) = s != null && s.matches(Regex("^[0-9a-f]{64}$"))

    /** Lowercase hex encoding of the bytes. */
    fun hex(bytes: ByteArray): String {
        val chars = "0123456789abcdef"; val out = StringBuilder(bytes.size * 2)
        // Masking maps the signed byte to 0..255 before splitting it into nibbles, e.g. -1 becomes
        // 255 and encodes as "ff".
        for (b in bytes) { val v = b.toInt() and 0xff; out.append(chars[v shr 4]).append(chars[v and 0x0f]) }
        return out.toString()
    }

    /**
     * Yields 64 lowercase hex characters, the same form normHex produces, so it compares directly
     * with normalized fingerprints.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun certHash(der: ByteArray): String =
        hex(java.security.MessageDigest.getInstance("SHA-256").digest(der))

    /** Both sides normalized, non-empty, equal — any empty fingerprint kills it. */
    fun sameSigners(installed: Collection<String>, candidate: Collection<String>): Boolean {
        val a = installed.map { normHex(it) }.toSet()
        val b = candidate.map { normHex(it) }.toSet()
        // Comparing sets ignores order and duplicates but requires exactly the same signers on
        // both sides, with no extra or missing one.
        if (a.isEmpty() || b.isEmpty() || "" in a || "" in b) return false
        return a == b
    }

    /** Pinned cert (when set): raw present-but-NORMALIZES-TO-EMPTY ⇒ invalid (NOT "no
     * constraint"); blank ⇒ no constraint; else candidate must contain it. */
    fun certExpectedOk(expectedRaw: String?, candidate: Collection<String>): Boolean {
        if (expectedRaw == null || expectedRaw.isBlank()) return true
        val expected = normHex(expectedRaw); if (expected.isEmpty()) return false
        // Membership, not equality: a candidate with several signers passes if any one of them
        // matches the pinned value.
        return candidate.any { normHex(it) == expected }
    }

    /** The APK URL must be https and share the HOST of the configured API base.
     * No apiBase configured ⇒ untrusted. */
    fun isTrustedUrl(url: String?, apiBase: String?): Boolean {
        // Syntax errors, or a missing scheme or host on either URI, yield false rather than an
        // exception.
        return try {
            val u = java.net.URI(url?.trim() ?: return false)
            if (!"https".equals(u.scheme, true)) return false
            // A URL with embedded credentials is refused.
            if (u.userInfo != null) return false
            val h = (u.host ?: return false).lowercase()
            val base = java.net.URI(apiBase?.trim() ?: return false)
            val bh = (base.host ?: return false).lowercase()
            // Only hosts are compared, so the port and path may differ from apiBase.
            h.isNotEmpty() && h == bh
        } catch (_: Exception) { false }
    }

    enum class Verdict { OK, NO_APK, NOT_NEWER, WRONG_PACKAGE, UNTRUSTED_URL, BAD_SHA, BAD_SIZE }

    /**
     * The first failing gate wins, so an older APK with a bad hash reports NOT_NEWER. sha256 is
     * normalized again so that an Apk built without parseApk is judged by its hex form.
     */
    fun verdict(apk: Apk?, currentCode: Int, ownPackage: String, apiBase: String): Verdict {
        if (apk == null) return Verdict.NO_APK
        if (apk.versionCode <= currentCode) return Verdict.NOT_NEWER
        if (apk.pkg != ownPackage) return Verdict.WRONG_PACKAGE
        if (!isTrustedUrl(apk.url, apiBase)) return Verdict.UNTRUSTED_URL
        if (!isSha256(normHex(apk.sha256))) return Verdict.BAD_SHA
        // Example: a 500 MiB APK exceeds the 400 MiB MAX_SIZE, and size 0, which longField returns
        // for bad input, also fails.
        if (apk.size <= 0 || apk.size > MAX_SIZE) return Verdict.BAD_SIZE
        return Verdict.OK
    }

    /** Auto-download gate: any failure ⇒ no download. */
    fun shouldDownload(apk: Apk?, currentCode: Int, ownPackage: String, apiBase: String): Boolean =
        verdict(apk, currentCode, ownPackage, apiBase) == Verdict.OK

    /**
     * Only BACKGROUND is treated differently by mayInstall and openConfirmNow.
     */
    enum class Trigger { BACKGROUND, USER_TAP, FORCE_SCREEN }
    /** Only the background trigger defers while blocked or busy; user-initiated
     * triggers may always install. */
    fun mayInstall(trigger: Trigger, blocked: Boolean, busy: Boolean): Boolean = when (trigger) {
        Trigger.BACKGROUND -> !blocked && !busy
        Trigger.USER_TAP, Trigger.FORCE_SCREEN -> true
    }

    /**
     * The confirmation opens immediately only for a user-initiated trigger while the app is in the
     * foreground.
     */
    fun openConfirmNow(trigger: Trigger, foreground: Boolean): Boolean =
        foreground && trigger != Trigger.BACKGROUND

    // --- Pending-cache file lifecycle.
    fun apkName(code: Int) = "$code.apk"
    /**
     * Matches finished "N.apk" and partial "N.apk.part" names; a number too large for an Int gives
     * null.
     */
    fun codeOfFileName(name: String): Int? =
        Regex("""^(\d+)\.apk(\.part)?$""").matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Unrecognized names and versions at or below the installed one are deleted, and a non-null
     * keep spares only that version. Example: with current 10 and keep 12, 11.apk and 13.apk.part
     * go while 12.apk.part stays.
     */
    fun shouldDeleteFile(name: String, currentCode: Int, keep: Int?): Boolean {
        val code = codeOfFileName(name) ?: return true
        if (code <= currentCode) return true
        return keep != null && code != keep
    }

    /** Strict resume check: byte offset must equal existing partial length, range must be
     * well-formed, and the total must match server size (when known). */
    fun contentRangeOk(header: String?, offset: Long, size: Long): Boolean {
        val m = Regex("""^\s*bytes\s+(\d+)-(\d+)/(\d+|\*)\s*$""").matchEntire(header ?: "") ?: return false
        val start = m.groupValues[1].toLongOrNull() ?: return false
        val end = m.groupValues[2].toLongOrNull() ?: return false
        if (start != offset || end < start) return false
        // A size of zero or less means unknown and skips both the end check and the total check.
        if (size > 0 && end != size - 1) return false
        val total = m.groupValues[3].toLongOrNull()
        return total == null || size <= 0 || total == size
    }

    /** A partial is resumable iff it is STRICTLY inside the server size; have==size and
     * have>size are not resumable. */
    fun canResume(have: Long, size: Long): Boolean = have > 0L && size > 0L && have < size

    /** Requires room for twice the APK size plus SPACE_RESERVE. */
    fun enoughSpace(usable: Long, size: Long): Boolean =
        usable >= size * 2 + SPACE_RESERVE
}
