/*
 * Gates a station-management screen behind a username and password check, then lists the stored
 * ManagedStation records ten per page, each with a live listener count. Records flow from
 * StreamRepository into stationRecords. renderStationPage slices them per page and hands each
 * slice to AdminStationAdapter together with the shared listenerCounts map. Every edit, toggle,
 * delete or reset writes through the repository, removes the affected cached counts, then reloads
 * the whole list so the current page re-renders. Counts are fetched per station in lifecycle-bound
 * coroutines on the IO dispatcher, and two negative sentinel values mark the loading and
 * unavailable states.
 */
package com.example.icecastplayer

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdminActivity : AppCompatActivity() {

    companion object {
        /**
         * tryLogin compares the trimmed input against these two constants for an exact match, and
         * showLogin prefills the username field with the first one.
         */
        private const val DEFAULT_ADMIN_USERNAME = "admin"
        private const val DEFAULT_ADMIN_PASSWORD = "CHANGE_ME_ADMIN_PASSWORD"
        /**
         * Stations per page: with 23 records, getPageCount gives 3 pages and the last page holds 3
         * stations.
         */
        private const val PAGE_SIZE = 10
        /**
         * Sentinels stored in listenerCounts in place of a real count: LOADING while a fetch is in
         * flight, UNAVAILABLE when the fetcher returned null.
         */
        const val LISTENER_COUNT_LOADING = -2
        const val LISTENER_COUNT_UNAVAILABLE = -1
    }

    private lateinit var repository: StreamRepository
    private lateinit var loginContainer: View
    private lateinit var adminContainer: View
    private lateinit var usernameInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var loginButton: MaterialButton
    private lateinit var closeLoginButton: MaterialButton
    private lateinit var logoutButton: MaterialButton
    private lateinit var addStationButton: MaterialButton
    private lateinit var resetStationsButton: MaterialButton
    private lateinit var adminStationList: RecyclerView
    private lateinit var emptyStationsText: TextView
    private lateinit var adminPaginationText: TextView
    private lateinit var adminPreviousPageButton: MaterialButton
    private lateinit var adminNextPageButton: MaterialButton
    private lateinit var stationAdapter: AdminStationAdapter
    private val listenerStatsFetcher = ListenerStatsFetcher()
    /**
     * Maps a station id to its count or a sentinel. Any entry, even LOADING, stops
     * refreshListenerCountsForPage from querying that station again, so callers remove an id to
     * force a refetch.
     */
    private val listenerCounts = mutableMapOf<String, Int>()
    /**
     * Holds the full list loaded from the repository; only the current page's slice is given to
     * the adapter.
     */
    private var stationRecords: List<ManagedStation> = emptyList()
    /**
     * Zero-based page index that renderStationPage clamps back into range before using it.
     */
    private var currentStationPage: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_admin)

        repository = StreamRepository(this)
        loginContainer = findViewById(R.id.loginContainer)
        adminContainer = findViewById(R.id.adminContainer)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        closeLoginButton = findViewById(R.id.closeLoginButton)
        logoutButton = findViewById(R.id.logoutButton)
        addStationButton = findViewById(R.id.addStationButton)
        resetStationsButton = findViewById(R.id.resetStationsButton)
        adminStationList = findViewById(R.id.adminStationList)
        emptyStationsText = findViewById(R.id.emptyStationsText)
        adminPaginationText = findViewById(R.id.adminPaginationText)
        adminPreviousPageButton = findViewById(R.id.adminPreviousPageButton)
        adminNextPageButton = findViewById(R.id.adminNextPageButton)

        // Row actions from the adapter route back into the activity's editor, delete-confirmation
        // and enable-toggle flows.
        stationAdapter = AdminStationAdapter(
            onEdit = { station -> showStationEditor(station) },
            onDelete = { station -> confirmDelete(station) },
            onToggleEnabled = { station, enabled -> updateStationStatus(station, enabled) }
        )
        adminStationList.layoutManager = LinearLayoutManager(this)
        adminStationList.adapter = stationAdapter
        adminStationList.isNestedScrollingEnabled = false

        loginButton.setOnClickListener {
            tryLogin()
        }

        closeLoginButton.setOnClickListener {
            finish()
        }

        logoutButton.setOnClickListener {
            showLogin()
        }

        addStationButton.setOnClickListener {
            showStationEditor(existingStation = null)
        }

        resetStationsButton.setOnClickListener {
            confirmResetStations()
        }

        // The paging buttons move one page at a time and re-render from the cached stationRecords
        // without reloading the repository.
        adminPreviousPageButton.setOnClickListener {
            if (currentStationPage > 0) {
                currentStationPage -= 1
                renderStationPage()
            }
        }

        adminNextPageButton.setOnClickListener {
            val pageCount = getPageCount(stationRecords.size)
            if (currentStationPage < pageCount - 1) {
                currentStationPage += 1
                renderStationPage()
            }
        }

        // onCreate always ends on the login view, so every creation of the activity requires
        // logging in again.
        showLogin()
    }

    private fun tryLogin() {
        // Both fields are trimmed, so leading or trailing spaces typed around the password are
        // ignored in the comparison.
        val username = usernameInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString()?.trim().orEmpty()

        if (username == DEFAULT_ADMIN_USERNAME && password == DEFAULT_ADMIN_PASSWORD) {
            passwordInput.text?.clear()
            showAdmin()
        } else {
            passwordInput.text?.clear()
            Toast.makeText(this, getString(R.string.admin_login_failed), Toast.LENGTH_LONG).show()
        }
    }

    private fun showLogin() {
        loginContainer.visibility = View.VISIBLE
        adminContainer.visibility = View.GONE
        // The username is reset to the default every time, so logging out discards whatever
        // username was typed.
        usernameInput.setText(DEFAULT_ADMIN_USERNAME)
        passwordInput.text?.clear()
    }

    private fun showAdmin() {
        loginContainer.visibility = View.GONE
        adminContainer.visibility = View.VISIBLE
        refreshStationList()
    }

    /**
     * Reloads from the repository. Passing false jumps to the first page; otherwise the old index
     * is kept and renderStationPage clamps it if the list shrank.
     */
    private fun refreshStationList(keepCurrentPage: Boolean = true) {
        stationRecords = repository.loadStationRecords()
        if (!keepCurrentPage) {
            currentStationPage = 0
        }
        renderStationPage()
    }

    private fun renderStationPage() {
        val totalItems = stationRecords.size
        val pageCount = getPageCount(totalItems)
        // Clamping example: page index 2 with 20 records (2 pages) becomes 1; an empty list gives
        // pageCount 1, so the index becomes 0.
        currentStationPage = currentStationPage.coerceIn(0, (pageCount - 1).coerceAtLeast(0))

        val startIndex = currentStationPage * PAGE_SIZE
        // Page index 1 with 23 records gives startIndex 10, so the slice shows records 10 through
        // 19.
        val pageItems = if (startIndex < totalItems) stationRecords.drop(startIndex).take(PAGE_SIZE) else emptyList()
        stationAdapter.submitList(pageItems)
        // Counts are pushed before refreshing so values already cached from earlier visits appear
        // immediately.
        stationAdapter.setListenerCounts(listenerCounts)
        refreshListenerCountsForPage(pageItems)

        emptyStationsText.visibility = if (totalItems == 0) View.VISIBLE else View.GONE
        adminPaginationText.text = if (totalItems == 0) {
            getString(R.string.pagination_empty)
        } else {
            getString(R.string.pagination_status, currentStationPage + 1, pageCount, totalItems)
        }
        adminPreviousPageButton.isEnabled = totalItems > 0 && currentStationPage > 0
        adminNextPageButton.isEnabled = totalItems > 0 && currentStationPage < pageCount - 1
    }

    private fun refreshListenerCountsForPage(pageItems: List<ManagedStation>) {
        // Only enabled stations without a known (or pending) count are queried
        val stationsToRefresh = pageItems.filter { it.enabled && !listenerCounts.containsKey(it.id) }
        if (stationsToRefresh.isEmpty()) {
            return
        }

        // Marking stations LOADING before launching lets the adapter show a loading state. It also
        // stops a re-render that happens before the fetches finish from launching duplicate
        // requests.
        stationsToRefresh.forEach { station ->
            listenerCounts[station.id] = LISTENER_COUNT_LOADING
        }
        stationAdapter.setListenerCounts(listenerCounts)

        stationsToRefresh.forEach { station ->
            lifecycleScope.launch {
                val count = withContext(Dispatchers.IO) {
                    listenerStatsFetcher.fetchCurrentListeners(station)
                }
                listenerCounts[station.id] = count ?: LISTENER_COUNT_UNAVAILABLE
                stationAdapter.setListenerCounts(listenerCounts)
            }
        }
    }

    private fun getPageCount(totalItems: Int): Int {
        // Ceiling division with a minimum of one page: 0 items gives 1, 10 gives 1, 11 gives 2.
        return if (totalItems <= 0) 1 else ((totalItems - 1) / PAGE_SIZE) + 1
    }

    private fun updateStationStatus(station: ManagedStation, enabled: Boolean) {
        // Writes a copy with only enabled changed. Removing the cached count means re-enabling
        // triggers a fresh fetch, while disabled stations are filtered out of fetching entirely.
        repository.upsertStation(station.copy(enabled = enabled))
        listenerCounts.remove(station.id)
        refreshStationList(keepCurrentPage = true)
        Toast.makeText(
            this,
            getString(if (enabled) R.string.station_enabled else R.string.station_disabled),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Builds the form in code; a null station opens it as an add dialog, a non-null one pre-fills
     * it for editing.
     */
    private fun showStationEditor(existingStation: ManagedStation?) {
        val context = this
        // Converts 20dp to pixels for the dialog padding.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }

        val nameLayout = TextInputLayout(context).apply {
            hint = getString(R.string.station_name_hint)
        }
        val nameInput = TextInputEditText(nameLayout.context).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setSingleLine(true)
            setText(existingStation?.label.orEmpty())
        }
        nameLayout.addView(nameInput)

        val urlLayout = TextInputLayout(context).apply {
            hint = getString(R.string.station_url_hint)
            helperText = getString(R.string.station_url_helper)
        }
        val urlInput = TextInputEditText(urlLayout.context).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine(true)
            setText(existingStation?.url.orEmpty())
        }
        urlLayout.addView(urlInput)

        val m3uSwitch = MaterialSwitch(context).apply {
            text = getString(R.string.station_type_m3u)
            // The switch is checked only when the existing type is exactly "m3u". New stations
            // start unchecked and with enabled on.
            isChecked = existingStation?.type == "m3u"
            setPadding(0, pad / 2, 0, 0)
        }

        val enabledSwitch = MaterialSwitch(context).apply {
            text = getString(R.string.station_enabled_switch)
            isChecked = existingStation?.enabled ?: true
            setPadding(0, pad / 2, 0, 0)
        }

        container.addView(nameLayout)
        container.addView(urlLayout)
        container.addView(m3uSwitch)
        container.addView(enabledSwitch)

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(if (existingStation == null) R.string.add_station else R.string.edit_station)
            .setView(container)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()

        // The positive click handler is replaced after show, so the default auto-dismiss no longer
        // applies and invalid input keeps the dialog open with its field errors.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Clearing old errors first means each press re-validates from scratch.
                nameLayout.error = null
                urlLayout.error = null

                val name = nameInput.text?.toString()?.trim().orEmpty()
                val urlRaw = urlInput.text?.toString()?.trim().orEmpty()
                var valid = true

                if (name.isBlank()) {
                    nameLayout.error = getString(R.string.station_name_required)
                    valid = false
                }
                // Both fields are checked before returning, so both errors can appear on the same
                // press.
                if (!isValidStreamUrl(urlRaw)) {
                    urlLayout.error = getString(R.string.station_url_required)
                    valid = false
                }
                if (!valid) {
                    return@setOnClickListener
                }

                // Keeping the existing id makes upsert replace the record; a new station gets a
                // random UUID.
                val station = ManagedStation(
                    id = existingStation?.id ?: UUID.randomUUID().toString(),
                    label = name,
                    type = if (m3uSwitch.isChecked) "m3u" else "stream",
                    url = urlRaw,
                    enabled = enabledSwitch.isChecked
                )
                repository.upsertStation(station)
                listenerCounts.remove(station.id)
                // Saving an edit stays on the current page, while adding a station returns to the
                // first page.
                refreshStationList(keepCurrentPage = existingStation != null)
                Toast.makeText(this, getString(R.string.station_saved), Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    private fun confirmDelete(station: ManagedStation) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_station_title)
            .setMessage(getString(R.string.delete_station_message, station.label))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                repository.deleteStation(station.id)
                // Removing the deleted station's cached count keeps the map limited to stations
                // that still exist.
                listenerCounts.remove(station.id)
                refreshStationList(keepCurrentPage = true)
                Toast.makeText(this, getString(R.string.station_deleted), Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun confirmResetStations() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.reset_stations_title)
            .setMessage(R.string.reset_stations_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.reset) { _, _ ->
                repository.resetStationRecordsToDefaults()
                // Clearing every count makes each enabled station on the first page be fetched
                // again after the reset.
                listenerCounts.clear()
                refreshStationList(keepCurrentPage = false)
                Toast.makeText(this, getString(R.string.stations_reset), Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun isValidStreamUrl(url: String): Boolean {
        return url.startsWith("http://", ignoreCase = true) ||
            url.startsWith("https://", ignoreCase = true)
    }
}
