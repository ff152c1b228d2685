/*
 * Loads a list of playable streams from StreamRepository, shows them ten per page with a live text
 * filter, and plays them through a MediaController connected to PlaybackService. At startup it
 * also runs a required-update flow through UpdateChecker: a blocking dialog, then the
 * install-from-this-app permission if needed, then an APK download and an installer intent. Only
 * after that does it prompt about battery optimization and background data. Boolean flags on the
 * activity decide which of these dialogs may appear, and onResume moves the flow along. The
 * controller's playlist mirrors the full `streams` list, with each media item's mediaId compared
 * against the stream url, and the UI is refreshed from controller callbacks.
 */
package com.example.icecastplayer

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerControlView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most fields below are lateinit views bound in onCreate. Code that can run before binding
 * finishes guards itself with isInitialized checks.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var repository: StreamRepository
    private lateinit var updateChecker: UpdateChecker
    private lateinit var statusText: TextView
    private lateinit var nowPlayingTitle: TextView
    private lateinit var nowPlayingGroup: TextView
    private lateinit var permissionStatusText: TextView
    private lateinit var loadingIndicator: CircularProgressIndicator
    private lateinit var refreshButton: MaterialButton
    private lateinit var exitButton: MaterialButton
    private lateinit var adminButton: MaterialButton
    private lateinit var nextStationPageButton: MaterialButton
    private lateinit var previousStationPageButton: MaterialButton
    private lateinit var playerControls: PlayerControlView
    private lateinit var stationSearchInput: TextInputEditText
    private lateinit var noSearchResultsText: TextView
    private lateinit var stationPaginationText: TextView
    private lateinit var streamList: RecyclerView
    private lateinit var adapter: StreamAdapter

    /**
     * Assigned once in connectToPlaybackService during onCreate and released in onDestroy, so it
     * is always initialized by the time onDestroy runs.
     */
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    /**
     * Stays null until the future completes successfully. Every caller either returns early or
     * uses a safe call when it is null.
     */
    private var controller: MediaController? = null
    /**
     * Kept so a new attach can remove the previous listener first, and so onDestroy can unregister
     * it.
     */
    private var controllerListener: Player.Listener? = null
    /**
     * Set to true before the asynchronous update check starts, so a second onResume does not start
     * another check. It is reset to false when the installer or a settings screen cannot be
     * opened.
     */
    private var checkedUpdateThisSession = false
    private var isDownloadingUpdate = false
    private var isPermissionDialogShowing = false
    private var isUpdateDialogShowing = false
    /**
     * Non-null together with waitingForInstallPermission while an update waits for the user to
     * grant install permission in system settings. resumePendingUpdateFlow clears both.
     */
    private var pendingUpdateInfo: UpdateInfo? = null
    private var promptedBackgroundDataThisSession = false
    private var promptedBatteryThisSession = false
    private var updateDownloadDialog: AlertDialog? = null
    private var waitingForInstallPermission = false
    /**
     * Set before AdminActivity opens, so the station list is reloaded with a forced playlist
     * replace on return.
     */
    private var reloadStationsWhenResumed = false
    private var streams: List<StreamItem> = emptyList()
    /**
     * Keyed by stream url. A missing key means not checked yet, null means a check is running, and
     * true or false is the result. The map is cleared on every load so each reload checks again.
     */
    private val streamOnlineStatuses = mutableMapOf<String, Boolean?>()
    /**
     * Zero-based page index. applyStationFilter clamps it to the valid range, so the buttons may
     * move it past either end.
     */
    private var currentStationPage = 0
    /**
     * Trimmed query from the last page reset. Comparing against it stops every keystroke that
     * leaves the trimmed text unchanged from jumping back to page 0.
     */
    private var lastStationSearchQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)
        // Makes hardware volume keys adjust the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        repository = StreamRepository(this)
        updateChecker = UpdateChecker(this)

        nowPlayingTitle = findViewById(R.id.nowPlayingTitle)
        nowPlayingGroup = findViewById(R.id.nowPlayingGroup)
        statusText = findViewById(R.id.statusText)
        permissionStatusText = findViewById(R.id.permissionStatusText)
        loadingIndicator = findViewById(R.id.loadingIndicator)
        refreshButton = findViewById(R.id.refreshButton)
        exitButton = findViewById(R.id.exitButton)
        adminButton = findViewById(R.id.adminButton)
        playerControls = findViewById(R.id.playerControls)
        stationSearchInput = findViewById(R.id.stationSearchInput)
        noSearchResultsText = findViewById(R.id.noSearchResultsText)
        stationPaginationText = findViewById(R.id.stationPaginationText)
        previousStationPageButton = findViewById(R.id.previousStationPageButton)
        nextStationPageButton = findViewById(R.id.nextStationPageButton)
        streamList = findViewById(R.id.streamList)

        // Tapping a row passes that StreamItem to playStream.
        adapter = StreamAdapter(::playStream)
        streamList.layoutManager = LinearLayoutManager(this)
        streamList.adapter = adapter
        streamList.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(streamList, false)

        // Refresh forces a playlist replace even if the controller already holds the same urls.
        refreshButton.setOnClickListener { loadStreams(forceReplace = true) }
        exitButton.setOnClickListener { exitApp() }
        adminButton.setOnClickListener {
            // The flag is set before leaving so that onResume reloads stations that may have
            // changed in the admin screen.
            reloadStationsWhenResumed = true
            startActivity(Intent(this, AdminActivity::class.java))
        }
        // Re-filters on every edit using the default resetPageOnQueryChange = true, so the page
        // returns to 0 only when the trimmed query really changed.
        stationSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                applyStationFilter()
            }
        })
        previousStationPageButton.setOnClickListener {
            if (currentStationPage > 0) {
                currentStationPage -= 1
                applyStationFilter(resetPageOnQueryChange = false)
            }
        }
        // No upper bound check here. For example, with 3 pages and page 2 showing, this makes 3,
        // and applyStationFilter clamps it back to 2.
        nextStationPageButton.setOnClickListener {
            currentStationPage += 1
            applyStationFilter(resetPageOnQueryChange = false)
        }

        // Both calls are asynchronous and may finish in either order. bindPlaylistIfReady returns
        // early until both the controller and a non-empty stream list exist, so whichever finishes
        // second fills the playlist.
        connectToPlaybackService()
        loadStreams(forceReplace = false)
        updatePermissionStatus()
    }

    /**
     * Order matters here. The permission text is refreshed first, then a pending reload runs, then
     * a pending update takes priority. Permission dialogs appear only once the update check has
     * run and no update dialog or download is active.
     */
    override fun onResume() {
        super.onResume()
        updatePermissionStatus()
        if (reloadStationsWhenResumed) {
            reloadStationsWhenResumed = false
            loadStreams(forceReplace = true)
        }
        if (resumePendingUpdateFlow()) return
        if (checkedUpdateThisSession) {
            if (!isUpdateDialogShowing && !isDownloadingUpdate) {
                maybeShowPermissionDialogs()
            }
        } else {
            checkForRequiredUpdate()
        }
    }

    // Continues an update that was waiting for the user to allow installs from this app.
    private fun resumePendingUpdateFlow(): Boolean {
        // Returns true when the resume was handled here, which keeps onResume from also running
        // the update check or the permission dialogs.
        if (!waitingForInstallPermission || pendingUpdateInfo == null) return false
        // If the user came back without granting install permission, the dialog is shown again
        // unless another update dialog or download is active. The flow stays in its waiting state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            if (!isUpdateDialogShowing && !isDownloadingUpdate) {
                showInstallPermissionDialog(checkNotNull(pendingUpdateInfo))
            }
            return true
        }
        // Already checked as non-null above. The state is cleared before downloading, so a later
        // resume cannot start the same download twice.
        val updateInfo = pendingUpdateInfo ?: return false
        waitingForInstallPermission = false
        pendingUpdateInfo = null
        downloadAndInstallUpdate(updateInfo)
        return true
    }

    private fun checkForRequiredUpdate() {
        if (checkedUpdateThisSession || isUpdateDialogShowing || isFinishing) return
        checkedUpdateThisSession = true
        // Runs on the activity's lifecycle scope, so the result is handled on the main thread and
        // is dropped if the activity is destroyed first.
        lifecycleScope.launch {
            val updateInfo = updateChecker.getRequiredUpdate()
            // A null result means no update is required, and only then do the permission prompts
            // run in this path.
            if (updateInfo != null) {
                showRequiredUpdateDialog(updateInfo)
            } else {
                maybeShowPermissionDialogs()
            }
        }
    }

    private fun showRequiredUpdateDialog(updateInfo: UpdateInfo) {
        if (isFinishing || isDestroyed) return
        isUpdateDialogShowing = true
        // If the package lookup throws, the text falls back to "1.0". A null versionName becomes
        // an empty string.
        val installedVersionName = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        }.getOrDefault("1.0")
        val finalMessage = buildString {
            append(updateInfo.message)
            // The version comparison lines are added only when the server supplied a non-blank
            // required version.
            if (updateInfo.versionName.isNotBlank()) {
                append("\n\nInstalled version: ")
                append(installedVersionName)
                append("\nRequired version: ")
                append(updateInfo.versionName)
            }
        }
        // The dialog is not cancelable, so the user must either update or exit. The dismiss
        // listener clears the showing flag once a button closes it.
        MaterialAlertDialogBuilder(this)
            .setTitle(updateInfo.title)
            .setMessage(finalMessage)
            .setCancelable(false)
            .setPositiveButton(R.string.update_now) { _, _ -> beginRequiredInAppUpdate(updateInfo) }
            .setNegativeButton(R.string.exit) { _, _ -> exitApp() }
            .setOnDismissListener { isUpdateDialogShowing = false }
            .show()
    }

    /**
     * From Android O the app needs per-app permission to install packages. Without it, the update
     * is stored and marked as waiting, so onResume can continue after the user returns from
     * settings.
     */
    private fun beginRequiredInAppUpdate(updateInfo: UpdateInfo) {
        if (isDownloadingUpdate) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            pendingUpdateInfo = updateInfo
            waitingForInstallPermission = true
            showInstallPermissionDialog(updateInfo)
            return
        }
        downloadAndInstallUpdate(updateInfo)
    }

    /**
     * Shows the required version, or the latest_version string when the server sent a blank
     * version.
     */
    private fun showInstallPermissionDialog(updateInfo: UpdateInfo) {
        if (isFinishing || isDestroyed) return
        isUpdateDialogShowing = true
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.install_permission_title)
            .setMessage(
                getString(
                    R.string.install_permission_message,
                    updateInfo.versionName.ifBlank { getString(R.string.latest_version) },
                ),
            )
            .setCancelable(false)
            .setPositiveButton(R.string.allow_now) { _, _ -> openUnknownAppSourcesSettings() }
            .setNegativeButton(R.string.exit) { _, _ -> exitApp() }
            .setOnDismissListener { isUpdateDialogShowing = false }
            .show()
    }

    private fun openUnknownAppSourcesSettings() {
        // On O and later this opens the per-app unknown-sources screen for this package. Older
        // versions open the general security settings.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            }
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        // If no settings screen can be opened, the update check flag is reset for the next resume.
        // The waiting state stays set, so resumePendingUpdateFlow still handles that resume first.
        if (!startActivitySafely(intent, R.string.install_permission_opened)) {
            checkedUpdateThisSession = false
        }
    }

    private fun downloadAndInstallUpdate(updateInfo: UpdateInfo) {
        // Guards against a second tap or resume starting a parallel download.
        if (isDownloadingUpdate) return
        isDownloadingUpdate = true
        showUpdateDownloadDialog(updateInfo)
        lifecycleScope.launch {
            // A null result is treated as a failed download.
            val apkFile = updateChecker.downloadApk(updateInfo.apkUrl)
            // The progress dialog is closed and the flag is cleared before branching, so Retry
            // from the failure dialog can start a new download.
            hideUpdateDownloadDialog()
            isDownloadingUpdate = false
            if (apkFile == null) {
                showUpdateDownloadFailedDialog(updateInfo)
                return@launch
            }
            installDownloadedApk(apkFile)
        }
    }

    private fun showUpdateDownloadDialog(updateInfo: UpdateInfo) {
        // Dismisses any earlier progress dialog first, so only one is ever referenced and
        // dismissed.
        hideUpdateDownloadDialog()
        // 24dp converted to pixels. For example, at density 2.0 this gives 48px padding on the
        // sides and 24px above and below.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding / 2, padding, padding / 2)
            gravity = Gravity.CENTER_VERTICAL
        }
        val spinner = CircularProgressIndicator(this).apply {
            isIndeterminate = true
        }
        val message = TextView(this).apply {
            text = getString(
                R.string.downloading_update_message,
                updateInfo.versionName.ifBlank { getString(R.string.latest_version) },
            )
            setPadding(padding, 0, 0, 0)
        }
        container.addView(spinner)
        container.addView(message)
        updateDownloadDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.downloading_update_title)
            .setView(container)
            .setCancelable(false)
            .create()
        updateDownloadDialog?.show()
    }

    /**
     * Safe to call when no dialog is shown, and called again in onDestroy and exitApp.
     */
    private fun hideUpdateDownloadDialog() {
        updateDownloadDialog?.dismiss()
        updateDownloadDialog = null
    }

    private fun showUpdateDownloadFailedDialog(updateInfo: UpdateInfo) {
        if (isFinishing || isDestroyed) return
        isUpdateDialogShowing = true
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.update_download_failed_title)
            .setMessage(R.string.update_download_failed_message)
            .setCancelable(false)
            .setPositiveButton(R.string.retry) { _, _ -> beginRequiredInAppUpdate(updateInfo) }
            .setNegativeButton(R.string.exit) { _, _ -> exitApp() }
            .setOnDismissListener { isUpdateDialogShowing = false }
            .show()
    }

    private fun installDownloadedApk(apkFile: File) {
        // The authority must match a FileProvider set up for this app, and the file must lie under
        // its configured paths. If getUriForFile throws, runCatching turns that into null.
        val apkUri = runCatching {
            FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        }.getOrNull()

        if (apkUri == null) {
            Toast.makeText(this, getString(R.string.installer_failed_open), Toast.LENGTH_LONG).show()
            checkedUpdateThisSession = false
            return
        }

        // The dedicated install action is tried first. Because of the short-circuiting &&, the
        // generic ACTION_VIEW with the APK MIME type is tried only if the first cannot be
        // resolved. The read grant lets the installer read the content URI.
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = apkUri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }
        val fallbackIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        if (!startActivitySafely(installIntent, R.string.installer_opened) &&
            !startActivitySafely(fallbackIntent, R.string.installer_opened)
        ) {
            // This point is reached only after both intents failed, each of which already showed
            // the settings_not_available toast. The update check will run again on the next
            // resume.
            Toast.makeText(this, getString(R.string.installer_failed_open), Toast.LENGTH_LONG).show()
            checkedUpdateThisSession = false
        }
    }

    private fun connectToPlaybackService() {
        val sessionToken = SessionToken(
            this,
            ComponentName(this, PlaybackService::class.java),
        )
        // The connection completes asynchronously. The listener runs on the main executor, so it
        // may touch views directly.
        controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()
        controllerFuture.addListener(
            {
                // get() throws if the connection failed, and runCatching routes that to onFailure.
                // On success the controls, listener, playlist and labels are wired in that order.
                runCatching { controllerFuture.get() }
                    .onSuccess { mediaController ->
                        controller = mediaController
                        playerControls.player = mediaController
                        attachControllerListener(mediaController)
                        bindPlaylistIfReady(forceReplace = false)
                        syncUiFromController(mediaController)
                    }
                    .onFailure { error ->
                        statusText.text = getString(R.string.failed_connect)
                        Toast.makeText(this, error.message ?: getString(R.string.failed_connect), Toast.LENGTH_LONG).show()
                    }
            },
            ContextCompat.getMainExecutor(this),
        )
    }

    private fun attachControllerListener(mediaController: MediaController) {
        // Removes any previous listener first, so the UI is not synced twice per event.
        controllerListener?.let(mediaController::removeListener)
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) = syncUiFromController(mediaController)
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = syncUiFromController(mediaController)
            override fun onPlaybackStateChanged(playbackState: Int) = syncUiFromController(mediaController)
        }
        controllerListener = listener
        mediaController.addListener(listener)
    }

    /**
     * Each load clears the known online statuses, so the visible stations are checked again once
     * the new list is filtered.
     */
    private fun loadStreams(forceReplace: Boolean) {
        lifecycleScope.launch {
            setLoading(true)
            streamOnlineStatuses.clear()
            if (::adapter.isInitialized) adapter.setStreamOnlineStatuses(emptyMap())
            // Only exceptions from loadPlayableStreams reach onFailure, and the earlier list stays
            // in place in that case. setLoading(false) runs after either branch.
            runCatching { repository.loadPlayableStreams() }
                .onSuccess { loadedStreams ->
                    streams = loadedStreams
                    // The filter runs before the playlist is bound, so the visible page and its
                    // status checks reflect the new list even if no controller exists yet.
                    applyStationFilter()
                    if (streams.isEmpty()) {
                        // With no streams, the controller's old items are cleared so it cannot
                        // keep playing a station that is gone from the list.
                        controller?.clearMediaItems()
                        nowPlayingTitle.text = getString(R.string.nothing_selected)
                        nowPlayingGroup.text = getString(R.string.no_streams)
                        statusText.text = getString(R.string.no_streams)
                    } else {
                        bindPlaylistIfReady(forceReplace = forceReplace)
                        val modeText = if (forceReplace) getString(R.string.reloaded_suffix) else getString(R.string.ready_suffix)
                        statusText.text = getString(R.string.loaded_count, streams.size, modeText)
                    }
                }
                .onFailure { error ->
                    statusText.text = getString(R.string.failed_load)
                    Toast.makeText(this@MainActivity, error.message ?: getString(R.string.failed_load), Toast.LENGTH_LONG).show()
                }
            setLoading(false)
        }
    }

    /**
     * Returns early if called before the views or adapter are bound. Page buttons pass false, so
     * they keep their page even when the stored query differs.
     */
    private fun applyStationFilter(resetPageOnQueryChange: Boolean = true) {
        if (!::stationSearchInput.isInitialized || !::adapter.isInitialized) return
        val query = stationSearchInput.text?.toString()?.trim().orEmpty()
        if (resetPageOnQueryChange && query != lastStationSearchQuery) {
            currentStationPage = 0
            lastStationSearchQuery = query
        }
        val filteredStreams = if (query.isBlank()) {
            streams
        } else {
            streams.filter { stream -> matchesSearch(stream, query) }
        }
        val totalStations = filteredStreams.size
        // Example: 23 matches give 3 pages, the page index is clamped to 0..2, and page 2 starts
        // at index 20 and shows 3 items. With 0 matches, getPageCount returns 1, the index clamps
        // to 0, and the page is empty.
        val totalPages = getPageCount(totalStations)
        currentStationPage = currentStationPage.coerceIn(0, (totalPages - 1).coerceAtLeast(0))
        val pageStart = currentStationPage * PAGE_SIZE
        val pageStreams = if (pageStart < totalStations) {
            filteredStreams.drop(pageStart).take(PAGE_SIZE)
        } else {
            emptyList()
        }
        adapter.submitList(pageStreams)
        checkVisibleStationStatuses(pageStreams)
        // The no-results message appears only when stations exist, a query is entered, and nothing
        // matches. An empty station list never shows it.
        noSearchResultsText.visibility = if (streams.isNotEmpty() && query.isNotBlank() && filteredStreams.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        updateStationPagination(totalStations, totalPages)
        // Re-syncing refreshes the adapter's selected-url highlight for the newly shown rows.
        controller?.let(::syncUiFromController)
    }

    private fun checkVisibleStationStatuses(pageStreams: List<StreamItem>) {
        if (!::adapter.isInitialized) return
        // Only streams with no entry in the map are checked. Marking them null right away means
        // repeated filtering during a running check does not launch duplicate requests.
        val unknownStreams = pageStreams.filter { stream -> stream.url !in streamOnlineStatuses }
        if (unknownStreams.isEmpty()) return
        unknownStreams.forEach { stream ->
            streamOnlineStatuses[stream.url] = null
        }
        adapter.setStreamOnlineStatuses(streamOnlineStatuses)

        // Each check runs on the IO dispatcher and resumes on the lifecycle scope's main thread
        // before writing the map. The adapter is handed the same mutable map after every result.
        unknownStreams.forEach { stream ->
            lifecycleScope.launch {
                val isOnline = withContext(Dispatchers.IO) {
                    isStreamOnline(stream.url)
                }
                streamOnlineStatuses[stream.url] = isOnline
                adapter.setStreamOnlineStatuses(streamOnlineStatuses)
            }
        }
    }

    // Requests a single byte so the check stays cheap on live streams.
    private fun isStreamOnline(urlValue: String): Boolean {
        // Any exception, including a bad URL or a 6-second connect or read timeout, counts as
        // offline. After redirects are followed, any 2xx or 3xx code counts as online.
        return runCatching {
            val connection = (URL(urlValue).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 6_000
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "StreamPlayerAndroidApp/1.0")
                // The standard Icecast header asking the server to include stream metadata.
                setRequestProperty("Icy-MetaData", "1")
                setRequestProperty("Range", "bytes=0-0")
            }
            try {
                connection.connect()
                connection.responseCode in 200..399
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    /**
     * The label shows a 1-based page number, for example "2 of 3" for index 1. Each button is
     * disabled at its end of the range or when there are no stations.
     */
    private fun updateStationPagination(totalStations: Int, totalPages: Int) {
        if (!::stationPaginationText.isInitialized) return
        stationPaginationText.text = if (totalStations == 0) {
            getString(R.string.pagination_empty)
        } else {
            getString(R.string.pagination_status, currentStationPage + 1, totalPages, totalStations)
        }
        previousStationPageButton.isEnabled = totalStations > 0 && currentStationPage > 0
        nextStationPageButton.isEnabled = totalStations > 0 && currentStationPage < totalPages - 1
    }

    /**
     * Ceiling division: 10 items give 1 page and 11 give 2. Zero items still give 1 page, so the
     * clamp in applyStationFilter always has a valid upper bound.
     */
    private fun getPageCount(totalItems: Int): Int {
        if (totalItems <= 0) return 1
        return ((totalItems - 1) / PAGE_SIZE) + 1
    }

    /**
     * Every whitespace-separated term must appear somewhere in the title, group or url, compared
     * in lowercase under Locale.ROOT. Terms contain no spaces and the fields are joined with a
     * space, so a term cannot match across two fields. For example, "jazz 128" matches a title
     * "Smooth Jazz" whose url contains "128".
     */
    private fun matchesSearch(stream: StreamItem, query: String): Boolean {
        val searchableText = listOf(stream.title, stream.group, stream.url)
            .joinToString(" ")
            .lowercase(Locale.ROOT)
        return query.lowercase(Locale.ROOT)
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .all { term -> searchableText.contains(term) }
    }

    private fun bindPlaylistIfReady(forceReplace: Boolean) {
        val mediaController = controller ?: return
        if (streams.isEmpty()) return
        // A replace happens only when forced or when the controller's list differs from `streams`,
        // which avoids interrupting playback when a reload returns the same stations.
        val shouldReplace = forceReplace || !controllerPlaylistMatches(mediaController)
        if (shouldReplace) {
            // The current item is kept by matching its mediaId to a stream url. If it no longer
            // exists, indexOfFirst returns -1, which becomes 0. The play intent is captured before
            // setMediaItems and restored after prepare.
            val currentMediaId = mediaController.currentMediaItem?.mediaId
            val targetIndex = streams.indexOfFirst { it.url == currentMediaId }.coerceAtLeast(0)
            val playWhenReady = mediaController.playWhenReady || mediaController.isPlaying
            mediaController.setMediaItems(
                streams.map(StreamItem::toMediaItem),
                targetIndex,
                C.TIME_UNSET,
            )
            mediaController.prepare()
            mediaController.playWhenReady = playWhenReady
            syncUiFromController(mediaController)
        } else {
            syncUiFromController(mediaController)
        }
    }

    private fun controllerPlaylistMatches(mediaController: MediaController): Boolean {
        // Two lists match only if they have the same size and the mediaId at each position equals
        // that stream's url.
        if (mediaController.mediaItemCount != streams.size) return false
        return streams.indices.all { index ->
            mediaController.getMediaItemAt(index).mediaId == streams[index].url
        }
    }

    private fun playStream(stream: StreamItem) {
        val mediaController = controller ?: return
        // The index is looked up in the full `streams` list, not the filtered page, because the
        // controller holds the full list.
        val index = streams.indexOfFirst { it.url == stream.url }
        if (index !in streams.indices) return
        // The playlist is bound before seeking, so the index refers to the same station in the
        // controller.
        bindPlaylistIfReady(forceReplace = false)
        mediaController.seekToDefaultPosition(index)
        mediaController.prepare()
        mediaController.playWhenReady = true
        syncUiFromController(mediaController)
    }

    /**
     * Shows the metadata title and artist when a title exists. Otherwise it falls back to the
     * stream at the controller's index, or the first stream if that index is out of range, and to
     * placeholders when the list is empty.
     */
    private fun syncUiFromController(mediaController: MediaController) {
        val currentIndex = mediaController.currentMediaItemIndex
        val currentMetadata = mediaController.currentMediaItem?.mediaMetadata
        val currentTitle = currentMetadata?.title?.toString().orEmpty()
        val currentGroup = currentMetadata?.artist?.toString().orEmpty()
        adapter.setSelectedUrl(mediaController.currentMediaItem?.mediaId)

        if (currentTitle.isNotBlank()) {
            nowPlayingTitle.text = currentTitle
            nowPlayingGroup.text = currentGroup.ifBlank { getString(R.string.group_placeholder) }
        } else if (streams.isNotEmpty()) {
            val fallbackItem = streams.getOrNull(currentIndex.coerceAtLeast(0)) ?: streams.first()
            nowPlayingTitle.text = fallbackItem.title
            nowPlayingGroup.text = fallbackItem.group
        } else {
            nowPlayingTitle.text = getString(R.string.nothing_selected)
            nowPlayingGroup.text = getString(R.string.group_placeholder)
        }

        when {
            mediaController.isPlaying -> statusText.text = getString(R.string.status_playing)
            mediaController.playbackState == Player.STATE_BUFFERING -> statusText.text = getString(R.string.status_buffering)
            mediaController.playbackState == Player.STATE_READY && mediaController.playWhenReady -> statusText.text = getString(R.string.status_ready_playing)
            mediaController.playerError != null -> statusText.text = getString(R.string.status_error)
            mediaController.playbackState == Player.STATE_ENDED -> statusText.text = getString(R.string.status_ended)
            mediaController.playbackState == Player.STATE_READY -> statusText.text = getString(R.string.status_paused)
        }
    }

    private fun updatePermissionStatus() {
        // Builds four lines: the battery state, the background-data state, and two fixed notices.
        val lines = buildList {
            add(
                if (isBatteryUnrestricted()) getString(R.string.battery_unrestricted_on)
                else getString(R.string.battery_unrestricted_off),
            )
            add(getBackgroundDataStatusText())
            add(getString(R.string.network_permission_ready))
            add(getString(R.string.permission_popup_notice))
        }
        permissionStatusText.text = lines.joinToString("\n")
    }

    private fun maybeShowPermissionDialogs() {
        // At most one dialog is shown per call. The battery prompt comes first and returns, so the
        // background-data prompt waits for a later call. Each prompt is shown at most once per
        // activity instance.
        if (isPermissionDialogShowing || isFinishing) return
        if (!isBatteryUnrestricted() && !promptedBatteryThisSession) {
            promptedBatteryThisSession = true
            showPermissionDialog(
                R.string.battery_prompt_title,
                R.string.battery_prompt_message,
                R.string.allow_now,
                R.string.not_now,
            ) { requestBatteryOptimizationExemption() }
            return
        }
        if (shouldPromptBackgroundData() && !promptedBackgroundDataThisSession) {
            promptedBackgroundDataThisSession = true
            showPermissionDialog(
                R.string.background_data_prompt_title,
                R.string.background_data_prompt_message,
                R.string.open_settings,
                R.string.not_now,
            ) { openBackgroundDataSettings() }
        }
    }

    private fun showPermissionDialog(
        titleRes: Int,
        messageRes: Int,
        positiveRes: Int,
        negativeRes: Int,
        positiveAction: () -> Unit,
    ) {
        isPermissionDialogShowing = true
        // Unlike the update dialogs, this one is cancelable, and the negative button only
        // dismisses it.
        MaterialAlertDialogBuilder(this)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setCancelable(true)
            .setPositiveButton(positiveRes) { _, _ -> positiveAction() }
            .setNegativeButton(negativeRes, null)
            .setOnDismissListener { isPermissionDialogShowing = false }
            .show()
    }

    private fun shouldPromptBackgroundData(): Boolean {
        // The Data Saver status API exists only from Android N, so older versions are never
        // prompted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        return getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    private fun isBatteryUnrestricted(): Boolean {
        val powerManager = getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as restricted.
        return powerManager?.isIgnoringBatteryOptimizations(packageName) == true
    }

    private fun getBackgroundDataStatusText(): String {
        return when (getRestrictBackgroundStatus()) {
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> getString(R.string.background_data_data_saver)
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED,
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> getString(R.string.background_data_unrestricted)
            else -> getString(R.string.background_data_unknown)
        }
    }

    private fun getRestrictBackgroundStatus(): Int {
        // -1 marks the status as unavailable and maps to the unknown text in
        // getBackgroundDataStatusText.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return -1
        return getSystemService(ConnectivityManager::class.java)?.restrictBackgroundStatus ?: -1
    }

    private fun requestBatteryOptimizationExemption() {
        // The check is repeated because the state may have changed since the dialog was shown.
        if (isBatteryUnrestricted()) {
            Toast.makeText(this, getString(R.string.battery_already_unrestricted), Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivitySafely(intent, R.string.battery_request_opened)
    }

    private fun openBackgroundDataSettings() {
        val primaryIntent = Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }
        val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }
        // If the per-app data restriction screen cannot be resolved, the app details screen is
        // opened instead.
        if (!startActivitySafely(primaryIntent, R.string.background_data_settings_opened)) {
            startActivitySafely(fallbackIntent, R.string.app_settings_opened)
        }
    }

    private fun startActivitySafely(intent: Intent, successMessageRes: Int): Boolean {
        // Only ActivityNotFoundException is caught. The success toast is shown as soon as
        // startActivity returns.
        return try {
            startActivity(intent)
            Toast.makeText(this, getString(successMessageRes), Toast.LENGTH_SHORT).show()
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.settings_not_available), Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun exitApp() {
        hideUpdateDownloadDialog()
        // Playback is stopped and cleared through the controller before PlaybackService receives
        // ACTION_EXIT. finishAffinity then closes every activity in this task.
        controller?.apply {
            stop()
            clearMediaItems()
        }
        startService(
            Intent(this, PlaybackService::class.java).apply {
                action = PlaybackService.ACTION_EXIT
            },
        )
        finishAffinity()
    }

    private fun setLoading(isLoading: Boolean) {
        loadingIndicator.isVisible = isLoading
        refreshButton.isEnabled = !isLoading
        exitButton.isEnabled = !isLoading
        // Guarded unlike the other buttons, because it reads a separate lateinit field.
        if (::adminButton.isInitialized) adminButton.isEnabled = !isLoading
        if (isLoading) statusText.text = getString(R.string.loading_streams)
    }

    override fun onDestroy() {
        // The listener is removed and the controls are detached before the future is released, so
        // no callback touches views after the controller goes away.
        hideUpdateDownloadDialog()
        controllerListener?.let { controller?.removeListener(it) }
        playerControls.player = null
        MediaController.releaseFuture(controllerFuture)
        controller = null
        controllerListener = null
        super.onDestroy()
    }

    companion object {
        /**
         * Number of stations per page, used by the page slicing and by getPageCount.
         */
        private const val PAGE_SIZE = 10
    }
}
