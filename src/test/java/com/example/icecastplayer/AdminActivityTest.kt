/*
 * Drives AdminActivity under Robolectric against a local HTTP server. It checks the station
 * manager through its screen and through StreamRepository, which reads and writes the same stored
 * records. Tests log in through the form and open the add or edit dialog. They find the dialog's
 * fields by walking its view tree, then read the results back from the repository or from the list
 * rows.
 */
package com.example.icecastplayer

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {
    /**
     * Built on the same application as the activity, so records saved here are what the activity
     * loads, and its writes can be read back here.
     */
    private val repository = StreamRepository(RuntimeEnvironment.getApplication())
    private val server = startHttpServer()

    @After
    fun stopServer() = server.stop(0)

    /**
     * The url comes from server.url(path), so station "a" points at /a.ogg on this test's server
     * unless path says otherwise.
     */
    private fun station(id: String, type: String = "stream", path: String = "/$id.ogg", enabled: Boolean = true) =
        ManagedStation(id, "Station $id", type, server.url(path), enabled)

    private fun loggedIn(): AdminActivity {
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(R.id.passwordInput).setText("CHANGE_ME_ADMIN_PASSWORD")
        activity.findViewById<View>(R.id.loginButton).performClick()
        return activity
    }

    private fun AdminActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.adminStationList)
        val count = list.adapter!!.itemCount
        // Rows are read only after every adapter position has a view holder; an earlier read could
        // find null for rows not yet laid out.
        waitFor("rows") { (0 until count).all { list.findViewHolderForAdapterPosition(it) != null } }
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Lists this view and then its children, depth first, so the views that match keep the order
     * they have in the layout.
     */
    private fun View.descendants(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

    private fun editor() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The editor's save button is wired once the dialog's show has gone through the main looper. */
    private fun View.openEditor() {
        performClick()
        idleMainLooper()
    }

    /**
     * Searches the editor's whole window, so its views are found however the dialog nests them.
     */
    private inline fun <reified T : View> editorViews() = editor().window!!.decorView.descendants().filterIsInstance<T>()

    @Test
    fun loginRejectsAWrongPasswordThenOpensTheManagerUntilLogout() {
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val password = activity.findViewById<TextInputEditText>(R.id.passwordInput)
        assertEquals("admin", activity.findViewById<TextInputEditText>(R.id.usernameInput).text.toString())

        password.setText("guess")
        activity.findViewById<View>(R.id.loginButton).performClick()
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
        assertEquals("", password.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adminContainer).visibility)

        // Spaces around the password are still accepted, so the entered password is trimmed before
        // it is compared.
        password.setText(" CHANGE_ME_ADMIN_PASSWORD ")
        activity.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adminContainer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loginContainer).visibility)

        activity.findViewById<View>(R.id.logoutButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginContainer).visibility)
        activity.findViewById<View>(R.id.closeLoginButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stationsAreAddedEditedSwitchedDeletedAndReset() {
        // Starting from one saved station puts the added station at index 1 of the stored list.
        repository.saveStationRecords(listOf(station("a")))
        val activity = loggedIn()

        activity.findViewById<View>(R.id.addStationButton).openEditor()
        // Destructuring depends on layout order: the name input comes before the url input, and
        // the m3u switch comes first among the switches.
        val (nameInput, urlInput) = editorViews<TextInputEditText>()
        val (m3uSwitch, _) = editorViews<MaterialSwitch>()
        // The name is empty and the scheme is ftp, so both fields fail validation. The dialog
        // stays open with one error per field, in layout order.
        urlInput.setText("ftp://127.0.0.1/live")
        editor().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(editor().isShowing)
        assertEquals(
            listOf("A name is required", "Enter an http:// or https:// address"),
            editorViews<TextInputLayout>().map { it.error.toString() },
        )
        nameInput.setText("Added")
        // An upper-case scheme passes validation, and the url is stored exactly as typed.
        urlInput.setText("HTTPS://127.0.0.1/added.m3u")
        m3uSwitch.isChecked = true
        editor().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(editor().isShowing)
        val added = repository.loadStationRecords()[1]
        // The id is generated, so it is copied from the saved record. The other fields must match,
        // with type m3u from the switch and enabled set by default.
        assertEquals(ManagedStation(added.id, "Added", "m3u", "HTTPS://127.0.0.1/added.m3u", true), added)

        activity.rows()[0].findViewById<View>(R.id.editStationButton).openEditor()
        editorViews<TextInputEditText>()[0].setText("Renamed")
        editor().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("Renamed", "Added"), repository.loadStationRecords().map { it.label })

        // The click flips the switch, which reaches the adapter's toggle callback and saves the
        // station as disabled.
        activity.rows()[0].findViewById<View>(R.id.stationStatusSwitch).performClick()
        assertFalse(repository.loadStationRecords()[0].enabled)
        assertEquals("Disabled", activity.rows()[0].text(R.id.stationStatusText))

        // Deleting asks for confirmation first; the record is removed only after the positive
        // button is pressed.
        activity.rows()[1].findViewById<View>(R.id.deleteStationButton).performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("a"), repository.loadStationRecords().map { it.id })

        // Resetting also asks first, then replaces every record with the two bundled defaults,
        // whose names are checked on screen.
        activity.findViewById<View>(R.id.resetStationsButton).performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Local Tone", "Local Chime"), activity.rows().map { it.text(R.id.stationNameText) })
    }

    @Test
    fun stationsShowTenAPage() {
        // Twelve records make two pages: ten on the first page and s11 and s12 on the second.
        repository.saveStationRecords((1..12).map { station("s$it", enabled = false) })
        val activity = loggedIn()

        assertEquals(10, activity.rows().size)
        assertEquals("Page 1 of 2 · 12 stations", activity.findViewById<TextView>(R.id.adminPaginationText).text)
        assertFalse(activity.findViewById<View>(R.id.adminPreviousPageButton).isEnabled)
        activity.findViewById<View>(R.id.adminNextPageButton).performClick()
        assertEquals(listOf("Station s11", "Station s12"), activity.rows().map { it.text(R.id.stationNameText) })
        assertFalse(activity.findViewById<View>(R.id.adminNextPageButton).isEnabled)
    }

    @Test
    fun listenerCountsComeFromTheIcecastStatistics() {
        // Sources are matched by the path of their listenurl, so the host and port in this
        // document need not match the test server.
        server.serve(
            "/status-json.xsl",
            """{"icestats":{"source":[{"listenurl":"http://localhost:8000/live.ogg","listeners":3},""" +
                """{"listenurl":"http://localhost:8000/jazz.ogg","listeners":1}]}}""",
        )
        repository.saveStationRecords(
            listOf(station("live"), station("jazz", type = "m3u", path = "/jazz.ogg.m3u"), station("gone"), station("off", path = "/live.ogg", enabled = false)),
        )
        val activity = loggedIn()

        waitFor("the counts") { activity.rows().none { it.text(R.id.stationListenerCountText) == "Listeners: loading…" } }
        assertEquals(
            listOf("3 listeners", "1 listener", "Listeners: unavailable", "Listeners: station disabled"),
            activity.rows().map { it.text(R.id.stationListenerCountText) },
        )
        // Binding the rows again for the counts must not count as switching a station.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statisticsWithOneSourceOrNoneStillAnswer() {
        val fetcher = ListenerStatsFetcher()
        // A single source may be an object, and a count of 0 must come back as 0, not null.
        server.serve("/status-json.xsl", """{"icestats":{"source":{"listenurl":"http://localhost:8000/solo.ogg","listeners":0}}}""")
        assertEquals(0, fetcher.fetchCurrentListeners(station("solo")))

        val empty = startHttpServer()
        // This status has no source key, so no mount can match and the fetch returns null.
        empty.serve("/status-json.xsl", """{"icestats":{"admin":"icemaster@localhost"}}""")
        assertNull(fetcher.fetchCurrentListeners(ManagedStation("solo", "Solo", "stream", empty.url("/solo.ogg"), true)))
        empty.stop(0)
    }
}
