/*
 * Tests StreamRepository against SharedPreferences and a local HTTP server. Station records are
 * saved, changed or written raw into the preferences. They are then read back either as records or
 * as playable streams, for which enabled m3u stations are fetched and expanded into entries.
 */
package com.example.icecastplayer

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StreamRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = StreamRepository(app)
    private val server = startHttpServer()

    @After
    fun stopServer() = server.stop(0)

    private fun station(id: String, type: String, url: String, enabled: Boolean = true) =
        ManagedStation(id, "Label $id", type, url, enabled)

    @Test
    fun bundledDefaultsLoadWhenNothingIsSaved() {
        val defaults = repository.loadStationRecords()
        // With nothing saved, the two bundled defaults come back, ids default-0 and default-1, one
        // stream and one m3u.
        assertEquals(listOf("default-0", "default-1"), defaults.map { it.id })
        assertEquals(listOf("stream", "m3u"), defaults.map { it.type })
    }

    @Test
    fun enabledPlaylistsAreExpandedAndRepeatedUrlsDropped() {
        val live = server.url("/live")
        // The playlist mixes CRLF and LF lines and includes a blank line, a title containing a
        // comma, and relative entries. Relative paths resolve against /lists/. An entry without
        // EXTINF takes its last path segment, without the query, as its title. The second copy of
        // live is dropped.
        server.serve(
            "/lists/jazz.m3u",
            "#EXTM3U\r\n#EXTINF:-1,Jazz, Live\r\n$live\r\n\r\n#EXTINF:-1,Relative\nnested/deep.ogg\nplain.ogg?x=1\n$live\n",
        )
        // Station 2 repeats live, which the playlist already gave, so it adds nothing. Station 3
        // is disabled and left out.
        repository.saveStationRecords(
            listOf(
                station("1", "m3u", server.url("/lists/jazz.m3u")),
                station("2", "stream", live),
                station("3", "stream", server.url("/off"), enabled = false),
            ),
        )

        val streams = runBlocking { repository.loadPlayableStreams() }

        assertEquals(
            listOf(
                StreamItem("Label 1", "Jazz, Live", live),
                StreamItem("Label 1", "Relative", server.url("/lists/nested/deep.ogg")),
                StreamItem("Label 1", "plain.ogg", server.url("/lists/plain.ogg?x=1")),
            ),
            streams,
        )
    }

    @Test
    fun aPlaylistThatFailsOrIsUnreachableAddsNothingAndTheRestStillLoad() {
        // Started and stopped at once, so its url refuses connections.
        val closed = startHttpServer().apply { stop(0) }
        repository.saveStationRecords(
            listOf(
                station("1", "m3u", server.url("/missing.m3u")),
                station("2", "m3u", closed.url("/gone.m3u")),
                station("3", "stream", server.url("/live")),
            ),
        )

        val streams = runBlocking { repository.loadPlayableStreams() }

        // A plain stream station yields one item whose group and title are both its label.
        assertEquals(listOf(StreamItem("Label 3", "Label 3", server.url("/live"))), streams)
    }

    @Test
    fun upsertDeleteAndResetChangeTheNextLoad() {
        repository.upsertStation(station("new", "stream", "http://127.0.0.1:1/new"))
        assertEquals(listOf("default-0", "default-1", "new"), repository.loadStationRecords().map { it.id })

        // Upserting an existing id replaces that record in its place instead of adding a new one.
        repository.upsertStation(station("default-0", "stream", "http://127.0.0.1:1/edited", enabled = false))
        repository.deleteStation("default-1")
        assertEquals(
            listOf(station("default-0", "stream", "http://127.0.0.1:1/edited", enabled = false), station("new", "stream", "http://127.0.0.1:1/new")),
            repository.loadStationRecords(),
        )

        repository.resetStationRecordsToDefaults()
        assertEquals(listOf("default-0", "default-1"), repository.loadStationRecords().map { it.id })
    }

    @Test
    fun savedRecordsFallBackToDefaultsOnlyWhenCorrupt() {
        val prefs = app.getSharedPreferences("managed_stations", 0)
        // A record with no id and no enabled value gets the fallback id station-0 and enabled
        // true.
        prefs.edit().putString("stations_json", """[{"label":"A","type":"stream","url":"http://a"}]""").commit()
        assertEquals(listOf(ManagedStation("station-0", "A", "stream", "http://a", true)), repository.loadStationRecords())

        // Unparseable JSON is the one case here that brings the defaults back.
        prefs.edit().putString("stations_json", "[{not json").commit()
        assertEquals(listOf("default-0", "default-1"), repository.loadStationRecords().map { it.id })
    }
}
