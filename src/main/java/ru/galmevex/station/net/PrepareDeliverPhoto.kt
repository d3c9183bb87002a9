package ru.galmevex.station.net

import java.io.File
import ru.galmevex.station.core.ImageUpload

// байты фото для отправки; null — файл не прочитан или не обработан
internal suspend fun prepareDeliverPhoto(photo: File): ByteArray? =
    runCatching { ImageUpload.prepareBytes(photo.readBytes()) }.getOrNull()
