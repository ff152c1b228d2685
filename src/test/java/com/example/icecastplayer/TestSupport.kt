package com.example.icecastplayer

import android.content.ComponentName
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.media3.session.MediaSessionService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

/** An HTTP server on 127.0.0.1; paths that nothing serves answer 404. */
fun startHttpServer(): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Without an executor every exchange runs on the server's one dispatcher thread; a pool
        // lets requests overlap.
        executor = Executors.newCachedThreadPool()
        start()
    }

/**
 * The server was bound to port 0, so the port the system picked is read back from the bound
 * address.
 */
fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

fun HttpServer.serve(path: String, body: String) {
    createContext(path) { exchange ->
        val bytes = body.toByteArray()
        // The length is the byte count of the encoded body, which differs from body.length for
        // non-ASCII text.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        // Closing the response body ends the exchange.
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds; the app's network work runs on other threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        // Idling first lets main-thread work posted by finished background tasks run before the
        // check.
        idleMainLooper()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        // The pause gives the app's background threads time to progress.
        Thread.sleep(20)
    }
}

/**
 * The host's part of binding PlaybackService, which Robolectric does not start by itself. Destroy it
 * after the test: media3 keeps every live session's id for the whole JVM.
 */
fun bindPlaybackService(): ServiceController<PlaybackService> {
    val application = RuntimeEnvironment.getApplication()
    // The device has a built-in speaker, for media and for calls.
    val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
    shadowOf(application.getSystemService(AudioManager::class.java)).apply {
        setOutputDevices(listOf(speaker))
        setAvailableCommunicationDevices(listOf(speaker))
    }
    val service = Robolectric.buildService(PlaybackService::class.java).create()
    // Robolectric then hands this binder to any bindService call for the service's component.
    shadowOf(application).setComponentNameAndServiceForBindService(
        ComponentName(application, PlaybackService::class.java),
        service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
    )
    return service
}

/** Clicks a button of the dialog on top; AlertDialog hands the click on through the main looper. */
fun clickDialogButton(which: Int) {
    waitFor("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    // Idling runs the click's listener before the test goes on.
    idleMainLooper()
}

/** Every text that a TextView shows from now on, as the status line changes faster than a test can look. */
fun TextView.history(): List<String> {
    // The text shown now is the first entry.
    val texts = mutableListOf(text.toString())
    // The listener stays on the view, so the returned list keeps growing.
    doAfterTextChanged { texts += it.toString() }
    return texts
}
