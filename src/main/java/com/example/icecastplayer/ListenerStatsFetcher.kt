package com.example.icecastplayer

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/** Reads a station's current listeners from its Icecast server's /status-json.xsl. */
class ListenerStatsFetcher {

    /** Blocking; returns null when the statistics can't be read or list no source for the station's mount. */
    fun fetchCurrentListeners(station: ManagedStation): Int? = runCatching {
        val stationUri = URI(station.url)
        // An Icecast playlist is served at the mount path plus ".m3u".
        val mount = if (station.type == "m3u") stationUri.path.removeSuffix(".m3u") else stationUri.path
        // The status page is asked on the stream's own scheme, host and port. A url without a port
        // keeps -1, the default port.
        val statusUrl = URI(stationUri.scheme, null, stationUri.host, stationUri.port, "/status-json.xsl", null, null).toURL()
        val connection = (statusUrl.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        val statusJson = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        // One source is written as an object, several as an array, none leaves the key out.
        val sources = when (val source = JSONObject(statusJson).getJSONObject("icestats").opt("source")) {
            is JSONArray -> (0 until source.length()).map(source::getJSONObject)
            is JSONObject -> listOf(source)
            else -> emptyList()
        }
        // Only paths are compared, so the listenurl host may differ from the station's. For an
        // "m3u" station at "/jazz.ogg.m3u" the mount is "/jazz.ogg". A source without "listeners"
        // throws and so gives null.
        sources.firstOrNull { URI(it.optString("listenurl")).path == mount }?.getInt("listeners")
    }.getOrNull()
}
