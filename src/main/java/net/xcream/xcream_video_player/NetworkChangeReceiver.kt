/*
 * Reports the current connectivity to a callback whenever a broadcast it is registered for
 * arrives.
 */
package net.xcream.xcream_video_player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.bridge.XcreamDownloadUtils

/** Tells onChange, on each connectivity broadcast, whether the device has a connected network. */
class NetworkChangeReceiver(private val onChange: (Boolean) -> Unit) : BroadcastReceiver() {
    /**
     * The intent is ignored; the state is read afresh from the connectivity service.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        onChange(XcreamDownloadUtils.isConnected(context))
    }
}
