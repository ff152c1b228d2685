/*
 * Runs the app under Robolectric and prints a text snapshot of the main screen. The playback
 * service is bound first, and then MainActivity goes through setup. The launcher then waits until
 * three things hold: the station list has loaded, every adapter position has a laid-out row, and
 * no badge still shows the checking text. Only then are the badges final. It prints the status,
 * now-playing and permission texts, each station row, and the title and message of any dialog
 * still showing, and finally destroys the service.
 */
package com.example.icecastplayer

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start on this machine, where Robolectric is its Android host (see the README's start command): it binds
 * PlaybackService, creates, starts and resumes MainActivity, and prints what the screen shows once every visible
 * station has its badge.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val service = bindPlaybackService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.streamList)
        // Positions with no laid-out view holder are skipped, so this list's size equals itemCount
        // only once every row is on screen.
        fun rows() = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        waitFor("the stations and their badges") {
            // While the list is empty the pagination shows its empty text, so this part keeps the
            // wait going until stations arrive.
            text(R.id.stationPaginationText) != getString(R.string.pagination_empty) &&
                rows().size == list.adapter!!.itemCount &&
                rows().none { it.findViewById<TextView>(R.id.streamStatusBadgeText).text == getString(R.string.stream_status_checking) }
        }

        println("== ${getString(R.string.app_name)} ==")
        println("Status: ${text(R.id.statusText)}")
        println("Now playing: ${text(R.id.nowPlayingTitle)} / ${text(R.id.nowPlayingGroup)}")
        println("Permissions:\n  " + text(R.id.permissionStatusText).toString().replace("\n", "\n  "))
        println("Stations (${text(R.id.stationPaginationText)}):")
        rows().forEach { row ->
            fun field(id: Int) = row.findViewById<TextView>(id).text
            println("  [${field(R.id.streamStatusBadgeText)}] ${field(R.id.groupText)} · ${field(R.id.titleText)} · ${field(R.id.helperText)}")
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            val message = dialog.findViewById<TextView>(android.R.id.message)?.text
            println("Dialog: ${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}\n  " + message.toString().replace("\n", "\n  "))
        }
        service.destroy()
    }

    private fun getString(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)
}
