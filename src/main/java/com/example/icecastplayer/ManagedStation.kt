package com.example.icecastplayer

import org.json.JSONObject

/**
 * A station as the station manager stores it. The type is "stream" for a direct stream url or "m3u"
 * for a playlist that is fetched and expanded into its entries.
 */
data class ManagedStation(
    val id: String,
    val label: String,
    val type: String,
    val url: String,
    val enabled: Boolean,
) {
    /**
     * Every field is written, so fromJson reads the record back unchanged.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("label", label)
            .put("type", type)
            .put("url", url)
            .put("enabled", enabled)

    companion object {
        // A blank or missing id takes fallbackId. The type defaults to "stream" and enabled to
        // true. A missing label or url becomes an empty string.
        fun fromJson(json: JSONObject, fallbackId: String): ManagedStation =
            ManagedStation(
                id = json.optString("id").ifBlank { fallbackId },
                label = json.optString("label"),
                type = json.optString("type", "stream"),
                url = json.optString("url"),
                enabled = json.optBoolean("enabled", true),
            )
    }
}
