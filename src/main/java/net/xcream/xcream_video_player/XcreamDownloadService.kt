/*
 * Hosts the shared download manager as a download service, so downloads run while started. With no
 * scheduler, nothing restarts downloads when their requirements are met while the service is
 * stopped. The notification shows progress for the downloads the service is given.
 */
package net.xcream.xcream_video_player

import android.app.Notification
import app.bridge.R
import app.bridge.XcreamDownloadUtils
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper

/**
 * Runs the shared download manager in the foreground. It has no scheduler: the plugin's network
 * receiver pauses and resumes the downloads.
 */
class XcreamDownloadService : DownloadService(
    FOREGROUND_NOTIFICATION_ID,
    DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    CHANNEL_ID,
    R.string.exo_download_notification_channel_name,
    0
) {
    /**
     * Returns the process-wide manager, so the plugin and the service act on the same downloads.
     */
    override fun getDownloadManager(): DownloadManager = XcreamDownloadUtils.getDownloadManager(this)

    override fun getScheduler(): Scheduler? = null

    /**
     * Rebuilt on each update with the system download icon, no content intent and no message.
     * notMetRequirements lets the helper show a waiting state.
     */
    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification {
        return DownloadNotificationHelper(this, CHANNEL_ID).buildProgressNotification(
            this, android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements
        )
    }

    companion object {
        /**
         * Passed as the id of the foreground notification to the service's constructor.
         */
        private const val FOREGROUND_NOTIFICATION_ID = 1
        /**
         * The constructor creates this channel, named by the string resource, and notifications
         * are built on it.
         */
        private const val CHANNEL_ID = "download_channel"
    }
}
