/*
 * Holds one stream and builds its Media3 item, using the URL as both media id and URI, with title
 * and group as title and artist metadata.
 */
package com.example.icecastplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

data class StreamItem(
    val group: String,
    val title: String,
    val url: String,
) {
    fun toMediaItem(): MediaItem =
        MediaItem.Builder()
            .setMediaId(url)
            .setUri(url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(group)
                    .build()
            )
            .build()
}
