/*
 * Runs an ExoPlayer inside a MediaSession so controllers can drive playback from outside the UI.
 * onCreate builds the player, prefers the built-in speaker, then wraps the player in the one
 * session that onGetSession returns to every controller. An EXIT intent stops and empties the
 * player, clears the speaker preference and ends the service. onDestroy releases the session
 * before the player it wraps.
 */
package com.example.icecastplayer

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {
    companion object {
        const val ACTION_EXIT = "com.example.icecastplayer.action.EXIT"
    }

    private var player: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    private var audioManager: AudioManager? = null

    override fun onCreate() {
        super.onCreate()

        audioManager = getSystemService(AudioManager::class.java)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        val exoPlayer = ExoPlayer.Builder(this).build().apply {
            // Passing true lets the player request audio focus itself and pause or duck when
            // another app takes it.
            setAudioAttributes(audioAttributes, true)
            setHandleAudioBecomingNoisy(true)
            // WAKE_MODE_NETWORK keeps the CPU and Wi-Fi awake during playback, so a network stream
            // keeps buffering with the screen off.
            setWakeMode(C.WAKE_MODE_NETWORK)
        }

        player = exoPlayer
        // This runs after player is assigned, because preferSpeakerOutput reaches the player
        // through that nullable field and would otherwise do nothing.
        preferSpeakerOutput()
        mediaSession = MediaSession.Builder(this, exoPlayer).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    /**
     * Only the EXIT action is handled here; any other intent, or a null one, goes to the
     * MediaSessionService default.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return when (intent?.action) {
            ACTION_EXIT -> {
                player?.stop()
                player?.clearMediaItems()
                releaseSpeakerPreference()
                @Suppress("DEPRECATION")
                stopForeground(true)
                stopSelf()
                // NOT_STICKY keeps the system from restarting the service after this deliberate
                // exit.
                START_NOT_STICKY
            }

            else -> super.onStartCommand(intent, flags, startId)
        }
    }

    private fun preferSpeakerOutput() {
        val manager = audioManager ?: return

        // Media is not routed by the call audio mode or the communication device, so the built-in
        // speaker is handed to the player as its preferred output; without one, routing is left
        // as it was.
        val speaker = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

        if (speaker != null) {
            player?.setPreferredAudioDevice(speaker)
        }
    }

    private fun releaseSpeakerPreference() {
        // Without a preferred device the player follows the system's routing again.
        player?.setPreferredAudioDevice(null)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val currentPlayer = player ?: return
        // When the app's task is swiped away, the service stops if the player is paused or has
        // nothing queued, and keeps running while a stream is set to play.
        if (!currentPlayer.playWhenReady || currentPlayer.mediaItemCount == 0) {
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        releaseSpeakerPreference()
        // Fields are nulled after release so later calls through the safe-call operator become
        // no-ops.
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
        super.onDestroy()
    }
}
