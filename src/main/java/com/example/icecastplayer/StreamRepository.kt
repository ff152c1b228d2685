/*
 * Keeps a list of managed stations as a JSON array in private shared preferences and turns it into
 * playable streams. When nothing is saved, or the saved text fails to parse, the list comes from
 * the bundled sources.json asset instead. loadPlayableStreams runs on the IO dispatcher and keeps
 * enabled stations that have a URL. It fetches and expands each "m3u" entry and passes any other
 * type through as one stream. Edits load the current list, change it and write the whole array
 * back, so the first edit on a fresh install also saves the defaults. Reset removes the saved key
 * so the defaults appear again.
 */
package com.example.icecastplayer

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class StreamRepository(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "managed_stations"
        private const val KEY_STATIONS_JSON = "stations_json"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    suspend fun loadPlayableStreams(): List<StreamItem> = withContext(Dispatchers.IO) {
        val output = mutableListOf<StreamItem>()
        val records = loadStationRecords()

        records
            .filter { it.enabled && it.url.isNotBlank() }
            .forEach { record ->
                when (record.type) {
                    "m3u" -> {
                        // A playlist that can't be fetched adds no streams, and the other stations
                        // still load.
                        val contents = runCatching { fetchRemoteText(record.url) }.getOrDefault("")
                        if (contents.isNotBlank()) {
                            output += parseM3u(contents, record.url, record.label)
                        }
                    }

                    else -> {
                        // Any type other than "m3u", including unknown ones, becomes one item with
                        // the label as both group and title.
                        output += StreamItem(record.label, record.label, record.url)
                    }
                }
            }

        // The first occurrence of a URL wins, so a direct station that repeats a playlist entry's
        // URL yields one item.
        output.distinctBy { it.url }
    }

    fun loadStationRecords(): List<ManagedStation> {
        val savedJson = prefs.getString(KEY_STATIONS_JSON, null)
        // Defaults returned here are not saved, so they stay in effect until the next edit.
        if (savedJson.isNullOrBlank()) {
            return loadDefaultStationRecords()
        }

        // If parsing throws, the list falls back to the defaults rather than ending up empty.
        return runCatching {
            parseStationRecords(savedJson)
        }.getOrElse {
            loadDefaultStationRecords()
        }.filter { it.url.isNotBlank() }
    }

    fun saveStationRecords(stations: List<ManagedStation>) {
        val array = JSONArray()
        // A station with a blank URL is dropped here, so saving it removes it from the list.
        stations.filter { it.url.isNotBlank() }.forEach { station ->
            array.put(station.toJson())
        }

        prefs.edit().putString(KEY_STATIONS_JSON, array.toString()).apply()
    }

    fun upsertStation(station: ManagedStation) {
        val current = loadStationRecords().toMutableList()
        // Stations are matched by id only, and only the first match is replaced.
        val index = current.indexOfFirst { it.id == station.id }
        if (index >= 0) {
            current[index] = station
        } else {
            current += station
        }
        saveStationRecords(current)
    }

    fun deleteStation(stationId: String) {
        // Removes every record with this id; an unknown id still rewrites the list unchanged.
        val current = loadStationRecords().filterNot { it.id == stationId }
        saveStationRecords(current)
    }

    fun resetStationRecordsToDefaults() {
        prefs.edit().remove(KEY_STATIONS_JSON).apply()
    }

    private fun parseStationRecords(jsonText: String): List<ManagedStation> {
        val array = JSONArray(jsonText)
        val stations = mutableListOf<ManagedStation>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // For index 2, "station-2" is offered to ManagedStation.fromJson as the fallback id.
            stations += ManagedStation.fromJson(item, fallbackId = "station-$index")
        }
        return stations
    }

    private fun loadDefaultStationRecords(): List<ManagedStation> {
        val jsonText = context.assets.open("sources.json").bufferedReader().use { it.readText() }
        val array = JSONArray(jsonText)
        val stations = mutableListOf<ManagedStation>()

        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val label = item.optString("label", "Source").ifBlank { "Source" }
            // Lowercasing lets "M3U" in the asset match the "m3u" branch in loadPlayableStreams.
            val type = item.optString("type", "stream").lowercase().ifBlank { "stream" }
            val url = item.optString("url", "").trim()
            // Ids follow the array index, so skipped entries leave gaps, for example default-0 and
            // default-2.
            if (url.isNotBlank()) {
                stations += ManagedStation(
                    id = "default-$index",
                    label = label,
                    type = type,
                    url = url,
                    enabled = true
                )
            }
        }

        return stations
    }

    private fun fetchRemoteText(urlString: String): String {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            // Connect and read each time out after 12 seconds.
            connectTimeout = 12000
            readTimeout = 12000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "IcecastPlayerApp")
            instanceFollowRedirects = true
        }

        return try {
            connection.connect()
            // Non-2xx responses yield "", so an error page is never read as a playlist.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                // The finally block still disconnects.
                return ""
            }

            BufferedReader(InputStreamReader(stream)).use { reader ->
                reader.readText()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseM3u(
        content: String,
        playlistUrl: String,
        groupLabel: String
    ): List<StreamItem> {
        // Handles CRLF, LF and lone CR line endings.
        val lines = content.split("\r\n", "\n", "\r")
        val items = mutableListOf<StreamItem>()
        var pendingTitle: String? = null

        lines.forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isBlank()) return@forEach

            if (line.startsWith("#EXTINF:", ignoreCase = true)) {
                // "#EXTINF:-1,Jazz FM" yields "Jazz FM"; no comma or an empty title yields
                // "Untitled Stream".
                pendingTitle = line.substringAfter(",", "Untitled Stream").trim().ifBlank { "Untitled Stream" }
                return@forEach
            }

            // Other directives are skipped without clearing a pending title.
            if (line.startsWith("#")) return@forEach

            val absolute = makeAbsoluteUrl(playlistUrl, line)
            val title = pendingTitle ?: absolute.substringAfterLast("/").substringBefore("?").ifBlank { "Stream" }
            items += StreamItem(
                group = groupLabel,
                title = title,
                url = absolute
            )
            // A title names only the next URL line.
            pendingTitle = null
        }

        return items
    }

    private fun makeAbsoluteUrl(baseUrl: String, maybeRelative: String): String {
        return try {
            val candidate = URI(maybeRelative)
            if (candidate.isAbsolute) maybeRelative else URI(baseUrl).resolve(candidate).toString()
        } catch (e: Exception) {
            // A line that is not a valid URI is kept as written.
            maybeRelative
        }
    }
}
