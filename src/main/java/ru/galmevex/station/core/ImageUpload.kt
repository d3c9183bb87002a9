/*
 * Turns a picked image into JPEG bytes of bounded size for upload. prepare reads the content URI
 * fully into memory and passes the bytes to prepareBytes. prepareBytes decodes them at reduced
 * size and scales the longest side to at most maxDim. When the decoder did not apply the EXIF
 * rotation, prepareBytes applies it, then compresses the result to JPEG. Every failure along this
 * path yields null rather than an exception, and exifOrientation and applyOrientation run only on
 * the BitmapFactory path.
 */
package ru.galmevex.station.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * Prepares/compresses user-picked photos before upload.
 *
 * Caps the longest side to [MAX_DIM] and re-encodes as JPEG at [QUALITY]. The
 * BitmapFactory decode honours [inSampleSize] so a large frame is down-sampled
 * in the decoder rather than materialized full-size first.
 *
 * The EXIF rotation is baked into the pixels here so every consumer sees the
 * same upright image.
 */
object ImageUpload {
    const val MAX_DIM = 1600
    const val QUALITY = 85
    /**
     * Matches the JPEG format written by prepareBytes and the .jpg name returned by fileName.
     */
    const val MIME = "image/jpeg"

    fun fileName(): String = "photo.jpg"

    fun prepare(ctx: Context, uri: Uri, maxDim: Int = MAX_DIM, quality: Int = QUALITY): ByteArray? = runCatching {
        // A provider that returns no stream makes prepare return null.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        prepareBytes(bytes, maxDim, quality)
    }.getOrNull()

    /**
     * Byte-source entry point for callers that already hold the bytes. API 28+
     * decodes with [ImageDecoder]; otherwise, or if that fails, [BitmapFactory]
     * is used and the EXIF orientation is applied afterwards.
     */
    fun prepareBytes(raw: ByteArray, maxDim: Int = MAX_DIM, quality: Int = QUALITY): ByteArray? {
        // Any Throwable, including running out of memory while decoding, ends in a null result.
        return try {
            // Decoder may hand back an already-oriented bitmap on API 28+, so we
            // only reapply EXIF when we know we used the generic BitmapFactory
            // path (which never applies it).
            var handledOrientation = false
            val decoded: Bitmap? = if (Build.VERSION.SDK_INT >= 28) {
                // handledOrientation becomes true only if this decode succeeds; an exception here
                // falls through to the BitmapFactory path.
                runCatching {
                    // ALLOCATOR_SOFTWARE keeps the bitmap off the HARDWARE config
                    // so it can be re-encoded by compress().
                    ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(raw))) { dec, info, _ ->
                        dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                        dec.isMutableRequired = false
                        val m = max(info.size.width, info.size.height)
                        // Only shrinks: an image already within maxDim keeps its size, while
                        // 4000x3000 at 1600 gives r 0.4 and a 1600x1200 target.
                        if (m > maxDim) {
                            val r = maxDim.toFloat() / m
                            dec.setTargetSize(
                                (info.size.width * r).toInt().coerceAtLeast(1),
                                (info.size.height * r).toInt().coerceAtLeast(1),
                            )
                        }
                    }
                }.getOrNull()?.also { handledOrientation = true }
            } else null
            val bmp = decoded ?: run {
                // Cheap bounds pass, then decode at the matching power-of-two
                // subsample so we never allocate the full-resolution bitmap.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
                var sample = 1
                // Halves until both sides fit within twice maxDim, leaving the exact resize to
                // createScaledBitmap; for example, 6000x4000 at 1600 stops at sample 2 and decodes
                // 3000x2000.
                while (opts.outWidth / sample > maxDim * 2 || opts.outHeight / sample > maxDim * 2) {
                    sample *= 2
                }
                BitmapFactory.decodeByteArray(
                    raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample },
                )
            } ?: return null
            val m = max(bmp.width, bmp.height)
            // Continuing that example, 3000 / 1600 gives 1.875, so the scaled size is 1600x1066
            // after truncation.
            val ratio = m.toFloat() / maxDim
            var out = if (ratio > 1f) {
                // createScaledBitmap can return its input unchanged, so the source is recycled
                // only when a new bitmap was made.
                Bitmap.createScaledBitmap(
                    bmp, (bmp.width / ratio).toInt().coerceAtLeast(1),
                    (bmp.height / ratio).toInt().coerceAtLeast(1), true,
                ).also { if (it !== bmp) bmp.recycle() }
            } else bmp
            // Bake EXIF rotation into pixels.
            if (!handledOrientation) {
                val angle = exifOrientation(raw)
                // 0 means no tag and 1 is already upright, so only codes 2 to 8 change the bitmap.
                if (angle > 1) out = applyOrientation(out, angle)
            }
            ByteArrayOutputStream().use { baos ->
                out.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                // out is recycled once compressed, so the caller gets only the bytes.
                out.recycle()
                baos.toByteArray()
            }
        } catch (e: Throwable) { null }
    }

    // --- EXIF orientation baking -----------------------------------------

    private fun applyOrientation(bmp: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            // Codes 2 and 4 mirror the image, 3 turns it half round, 6 and 8 are quarter turns,
            // and 5 and 7 are a quarter turn plus a mirror.
            2 -> m.setScale(-1f, 1f)
            3 -> m.setRotate(180f)
            4 -> m.setScale(1f, -1f)
            5 -> { m.setRotate(90f); m.postScale(-1f, 1f) }
            6 -> m.setRotate(90f)
            7 -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
            8 -> m.setRotate(-90f)
            else -> return bmp
        }
        // If building the transformed bitmap throws, the unrotated input is returned and is not
        // recycled.
        return runCatching {
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                .also { if (it !== bmp) bmp.recycle() }
        }.getOrDefault(bmp)
    }

    /**
     * Minimal JPEG APP1/EXIF parser. Walks segments until SOS, reads the EXIF
     * Orientation tag (0x0112) from IFD0, and returns 1..8 or 0 if no
     * orientation tag was found.
     */
    private fun exifOrientation(b: ByteArray): Int = runCatching {
        fun u8(i: Int): Int = b[i].toInt() and 0xFF
        // le selects little-endian reading; otherwise bytes are combined big-endian.
        fun u16(le: Boolean, i: Int): Int =
            if (le) u8(i) or (u8(i + 1) shl 8)
            else (u8(i) shl 8) or u8(i + 1)
        fun u32(le: Boolean, i: Int): Int =
            if (le) u8(i) or (u8(i + 1) shl 8) or (u8(i + 2) shl 16) or (u8(i + 3) shl 24)
            else (u8(i) shl 24) or (u8(i + 1) shl 16) or (u8(i + 2) shl 8) or u8(i + 3)
        // Data that does not start with the JPEG start-of-image marker reports no orientation.
        if (b.size < 4 || u8(0) != 0xFF || u8(1) != 0xD8) return 0
        var p = 2
        while (p + 3 < b.size) {
            // Bytes other than 0xFF between segments are skipped one at a time.
            if (u8(p) != 0xFF) { p++; continue }
            val marker = u8(p + 1)
            // These markers carry no length field, so only their two bytes are skipped.
            if (marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7) { p += 2; continue }
            // Reaching end of image or start of scan means no EXIF segment came earlier.
            if (marker == 0xD9 || marker == 0xDA) return 0
            // The big-endian length counts its own two bytes, which is why the next marker is at p
            // + 2 + segLen.
            val segLen = u16(false, p + 2)
            if (segLen < 2 || p + 2 + segLen > b.size) return 0
            // The APP1 payload must begin with the Exif identifier, and the TIFF header follows
            // two padding bytes at p + 10.
            if (marker == 0xE1 && p + 10 < b.size &&
                u8(p + 4) == 0x45 && u8(p + 5) == 0x78 && u8(p + 6) == 0x69 && u8(p + 7) == 0x66) {
                val tiff = p + 10
                if (tiff + 8 > b.size) return 0
                // The "II" byte-order mark means little-endian; anything else is read as
                // big-endian.
                val le = (u8(tiff) == 0x49 && u8(tiff + 1) == 0x49)
                // The IFD0 offset is relative to the start of the TIFF header.
                val ifd0 = tiff + u32(le, tiff + 4)
                if (ifd0 + 2 > b.size) return 0
                val count = u16(le, ifd0)
                for (i in 0 until count) {
                    // Each entry is 12 bytes (tag, type, count, value field), and a short
                    // orientation sits in the first two bytes of the value field at e + 8.
                    val e = ifd0 + 2 + 12 * i
                    if (e + 12 > b.size) break
                    if (u16(le, e) == 0x0112) {
                        val v = u16(le, e + 8)
                        return if (v in 1..8) v else 0
                    }
                }
                // An Exif segment without the tag ends the search; later segments are not
                // examined.
                return 0
            }
            p += 2 + segLen
        }
        0
    }.getOrDefault(0)
}
