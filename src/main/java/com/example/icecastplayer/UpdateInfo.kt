package com.example.icecastplayer

/** A required update, as read from the update config. */
data class UpdateInfo(
    val title: String,
    val message: String,
    val versionName: String,
    val apkUrl: String,
)
