/*
 * Exercises MainActivity under Robolectric with a bound playback service and a local HTTP server.
 * Stations are saved through StreamRepository before launch, with urls on that server; a path
 * nothing serves shows as offline. Tests read the list through adapter rows and drive playback
 * through the Player attached to the on-screen controls. The tests cover paging, search, online
 * badges, playing and refreshing, exit, reload on resume, and the permission card with its
 * prompts.
 */
package com.example.icecastplayer

import android.app.AlertDialog
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerControlView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = startHttpServer()
    /**
     * Bound before any activity is launched, and destroyed in stop along with the server.
     */
    private val service = bindPlaybackService()

    @Before
    fun noUpdate() {
        // UpdateChecker reads this property in place of its built-in config url, so every update
        // check in these tests goes to the local server.
        System.setProperty(UpdateChecker.CONFIG_URL_PROPERTY, server.url("/no-update.json"))
    }

    @After
    fun stop() {
        service.destroy()
        server.stop(0)
    }

    /**
     * Each name serves as id, label and url path; for example, "up" is played from
     * server.url("/up").
     */
    private fun saveStreams(vararg names: String) = StreamRepository(app).saveStationRecords(
        names.map { ManagedStation(it, it, "stream", server.url("/$it"), true) },
    )

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Each visible row as "title badge". */
    private fun MainActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.streamList)
        val count = list.adapter!!.itemCount
        waitFor("rows") { (0 until count).all { list.findViewHolderForAdapterPosition(it) != null } }
        return (0 until count).map {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            "${row.findViewById<TextView>(R.id.titleText).text} ${row.findViewById<TextView>(R.id.streamStatusBadgeText).text}"
        }
    }

    private fun MainActivity.tapRow(position: Int) {
        // Called only for its wait, so the row's view holder exists before it is clicked.
        rows()
        findViewById<RecyclerView>(R.id.streamList).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun MainActivity.connectedPlayer(): Player {
        val controls = findViewById<PlayerControlView>(R.id.playerControls)
        // The controls get a player only after the controller connects to the service, so every
        // test that uses the player starts here.
        waitFor("the controller") { controls.player != null }
        return controls.player!!
    }

    @Test
    fun stationsShowTenAPageWithTheLoadedCount() {
        // Twelve stations, s00 to s11, saved in order, so page 2 holds the last two.
        saveStreams(*Array(12) { "s%02d".format(it) })
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        // Taken after create but before start, so status texts set while the activity starts are
        // included in the history.
        val status = activity.findViewById<TextView>(R.id.statusText).history()
        controller.start().postCreate(null).resume().visible()
        waitFor("the list") { "Loaded 12 stations · ready" in status }

        assertEquals("Page 1 of 2 · 12 stations", activity.text(R.id.stationPaginationText))
        assertEquals(10, activity.rows().size)
        assertFalse(activity.findViewById<View>(R.id.previousStationPageButton).isEnabled)

        activity.findViewById<View>(R.id.nextStationPageButton).performClick()
        assertEquals("Page 2 of 2 · 12 stations", activity.text(R.id.stationPaginationText))
        assertEquals(listOf("s10", "s11"), activity.rows().map { it.substringBefore(" ") })
        assertFalse(activity.findViewById<View>(R.id.nextStationPageButton).isEnabled)
    }

    @Test
    fun searchNeedsEveryTermInTitleGroupOrUrlAndResetsThePage() {
        // The playlist yields two entries, Smooth and Bebop. Together with ten rock stations that
        // makes 12 items.
        server.serve("/jazz.m3u", "#EXTINF:-1,Smooth\n${server.url("/smooth")}\n#EXTINF:-1,Bebop\n${server.url("/bebop")}\n")
        StreamRepository(app).saveStationRecords(
            listOf(ManagedStation("j", "Jazz Hub", "m3u", server.url("/jazz.m3u"), true)) +
                (1..10).map { ManagedStation("r$it", "Rock $it", "stream", server.url("/rock$it"), true) },
        )
        val activity = launch().get()
        waitFor("the list") { activity.text(R.id.stationPaginationText) == "Page 1 of 2 · 12 stations" }
        // Moving to page 2 first shows that changing the search puts the list back on page 1.
        activity.findViewById<View>(R.id.nextStationPageButton).performClick()
        val search = activity.findViewById<TextInputEditText>(R.id.stationSearchInput)

        // Case and extra spaces are ignored. hub matches the group Jazz Hub and bebop matches the
        // title, and both must match the same item.
        search.setText("  HUB   bebop ")
        assertEquals(listOf("Bebop"), activity.rows().map { it.substringBefore(" ") })
        assertEquals("Page 1 of 1 · 1 stations", activity.text(R.id.stationPaginationText))

        // Both terms match only through the url ending in /rock10, so one row remains;
        // substringBefore cuts its title, Rock 10, to Rock.
        search.setText("rock10 /rock1")
        assertEquals(listOf("Rock"), activity.rows().map { it.substringBefore(" ") })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noSearchResultsText).visibility)

        // No item contains both hub and rock, so the list empties, the no-results text appears and
        // the pagination shows its empty text.
        search.setText("hub rock")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noSearchResultsText).visibility)
        assertEquals("No stations", activity.text(R.id.stationPaginationText))
    }

    @Test
    fun eachVisibleStationShowsWhetherItIsOnline() {
        server.serve("/up", "audio")
        saveStreams("up", "down")
        val activity = launch().get()

        // Every badge starts as Checking. /up is served and shows Online, while /down has no
        // handler and shows Offline.
        waitFor("the probes") { activity.rows().none { it.endsWith("Checking") } }
        assertEquals(listOf("up Online", "down Offline"), activity.rows())
    }

    @Test
    fun tappingARowPlaysItAndRefreshKeepsIt() {
        saveStreams("first", "second")
        val activity = launch().get()
        val player = activity.connectedPlayer()
        waitFor("the playlist") { player.mediaItemCount == 2 }

        val status = activity.findViewById<TextView>(R.id.statusText).history()
        // Row 1 is "second"; tapping it selects that item in the player's playlist and starts
        // playback.
        activity.tapRow(1)
        waitFor("the now-playing card") { activity.text(R.id.nowPlayingTitle) == "second" }
        assertEquals(server.url("/second"), player.currentMediaItem!!.mediaId)
        assertTrue(player.playWhenReady)
        assertEquals("second", activity.text(R.id.nowPlayingGroup))
        assertTrue("Buffering…" in status)
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager::class.java).mode)
        // Nothing serves /second, so its playback fails and the status says so. The player's thread
        // waits on the clock, which only moves when the test moves it.
        waitFor("the failure") {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            activity.text(R.id.statusText) == "Playback error"
        }

        // The reload adds a new station at the front. The current item keeps the same url, and its
        // index moves from 1 to 2.
        saveStreams("zero", "first", "second")
        activity.findViewById<View>(R.id.refreshButton).performClick()
        waitFor("the reload") { player.mediaItemCount == 3 }
        assertEquals(server.url("/second"), player.currentMediaItem!!.mediaId)
        assertEquals(2, player.currentMediaItemIndex)
    }

    @Test
    fun exitStopsPlaybackTellsTheServiceAndCloses() {
        saveStreams("only")
        val activity = launch().get()
        val player = activity.connectedPlayer()
        activity.tapRow(0)
        waitFor("playback") { player.playWhenReady }

        activity.findViewById<View>(R.id.exitButton).performClick()
        waitFor("the stop") { player.mediaItemCount == 0 }
        // Drains every service start the app recorded and collects their actions, so the exit
        // action is found wherever it falls.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
        assertTrue(PlaybackService.ACTION_EXIT in started)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theListReloadsOnReturnFromTheStationManager() {
        saveStreams("old")
        val controller = launch()
        val activity = controller.get()
        waitFor("the list") { activity.rows() == listOf("old Offline") }

        activity.findViewById<View>(R.id.adminButton).performClick()
        assertEquals(AdminActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        saveStreams("old", "added")
        // Pausing and resuming is what returning from the manager does to this activity, and the
        // resume must reload both rows.
        controller.pause().resume()
        waitFor("the reload") { activity.rows().size == 2 }
    }

    @Test
    fun permissionCardAndOnePromptEachResume() {
        // Data Saver is set to restrict the app before launch, so the card names both a battery
        // problem and a background-data problem.
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        saveStreams("only")
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.text(R.id.permissionStatusText).startsWith(
            "Battery: optimised (playback may stop in the background)\nBackground data: restricted by Data Saver"))

        // The first resume prompts about battery optimisation, and its positive button opens that
        // settings request.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)

        // The next resume prompts about background data and opens that setting for this package.
        controller.pause().resume()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val settings: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // After a third resume, idleMainLooper lets any pending dialog appear, and none must be
        // showing.
        controller.pause().resume()
        idleMainLooper()
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }
}
