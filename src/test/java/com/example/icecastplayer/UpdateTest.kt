/*
 * Drives MainActivity and UpdateChecker against a local HTTP server that serves an update config
 * and, at a chosen path, an APK. serveConfig writes the config and points UpdateChecker at it
 * through a system property, so each test serves its files before building the activity. The tests
 * then wait for dialogs, click their buttons and inspect the started intents for the installer or
 * the install-permission settings.
 */
package com.example.icecastplayer

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.core.content.FileProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = startHttpServer()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and bound
     * PlaybackService, and stop releases both.
     */
    private val service = bindPlaybackService()

    /** FileProvider keeps the first app's folders for the whole JVM; each Robolectric test has new ones. */
    @Before
    fun forgetEarlierTestsFolders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stop() {
        service.destroy()
        server.stop(0)
    }

    /**
     * The apkUrl points back at this same server, so a test picks a served or unserved path to
     * decide whether the download succeeds.
     */
    private fun serveConfig(versionCode: Int, apkPath: String = "/app.apk") {
        server.serve(
            "/update.json",
            """{"versionCode":$versionCode,"versionName":"1.7","title":"Update required","message":"Please update.","apkUrl":"${server.url(apkPath)}"}""",
        )
        // The property outlives the test, so each test that reads the config sets it again.
        System.setProperty(UpdateChecker.CONFIG_URL_PROPERTY, server.url("/update.json"))
    }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    private fun installerIntent(activity: MainActivity): Intent {
        val shadow = shadowOf(activity)
        // Peeking leaves the intent queued while polling; nextStartedActivity then removes and
        // returns it.
        waitFor("the installer") { shadow.peekNextStartedActivity()?.action == Intent.ACTION_INSTALL_PACKAGE }
        return shadow.nextStartedActivity
    }

    @Test
    fun requiredUpdateShowsBothVersionsDownloadsAndOpensTheInstaller() {
        server.serve("/app.apk", "apk bytes")
        // versionCode 6 must exceed BuildConfig.VERSION_CODE for the dialog to appear, which the
        // expected text "Installed version: 1.6" reflects.
        serveConfig(versionCode = 6)
        // With install permission granted, the positive button goes straight to the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Please update.\n\nInstalled version: 1.6\nRequired version: 1.7", dialogText(android.R.id.message))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        val install = installerIntent(activity)
        // The APK is handed to the installer as a FileProvider content URI, which is why the
        // provider's cache is cleared before each test.
        assertEquals("content://com.example.icecastplayer.fileprovider/updates/update.apk", install.dataString)
        assertEquals("apk bytes", app.contentResolver.openInputStream(install.data!!)!!.bufferedReader().readText())
    }

    @Test
    fun withoutInstallPermissionTheSettingsOpenAndTheUpdateGoesOnAfterReturn() {
        server.serve("/app.apk", "apk bytes")
        serveConfig(versionCode = 6)
        // Install permission is not granted here, so the first positive click leads to the
        // permission dialog instead of the download.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        assertEquals("To install version 1.7, allow this app to install apps.", dialogText(android.R.id.message))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.example.icecastplayer", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands in for returning from Settings, after which the update goes
        // on.
        controller.pause().resume()
        installerIntent(controller.get())
    }

    @Test
    fun failedDownloadOffersRetryAndExitClosesTheApp() {
        // Nothing serves /missing.apk, so the download gets a 404.
        serveConfig(versionCode = 6, apkPath = "/missing.apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        // The check matches on the message text, because the update dialog stays the latest until
        // the retry dialog replaces it.
        waitFor("the retry dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "The update could not be downloaded." }
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlyANewerReadableConfigIsARequiredUpdate() {
        val checker = UpdateChecker(app)
        serveConfig(versionCode = BuildConfig.VERSION_CODE)
        // An equal version code is not newer, so no update is required.
        assertNull(runBlocking { checker.getRequiredUpdate() })

        server.serve("/broken.json", "<html>")
        System.setProperty(UpdateChecker.CONFIG_URL_PROPERTY, server.url("/broken.json"))
        // A body that is not JSON also yields no required update.
        assertNull(runBlocking { checker.getRequiredUpdate() })
    }
}
