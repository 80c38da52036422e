/*
 * Checks that the enabled download mode follows connectivity. With the network marked
 * disconnected, setEnabled must pause the shared manager's downloads. A connectivity broadcast
 * after the network returns must resume them. The test restores the original network info by hand
 * and switches the mode off before the host closes.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Apart from the other download tests: the download manager it watches is made in this process. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val host = TestHost()

    @After
    fun close() = host.close()

    @Test
    fun setEnabledPausesOfflineAndResumesOnNetworkChange() {
        // A null headers list still starts a session and asks for the service, whose intent the
        // next line delivers.
        host.call("FlutterApi", "setHeaders", Messages.Headers.fromList(arrayListOf(null)))
        host.runDownloadService()
        val connectivityManager = host.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so that the connected state can be put back later.
        val online = connectivityManager.activeNetworkInfo
        val downloadManager = XcreamDownloadUtils.getDownloadManager(host.context)
        // A disconnected Wi-Fi network makes the connectivity check report false.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // The connectivity is read at once, so the pause shows without a broadcast.
        host.call("Api", "setEnabled", true)
        assertTrue(downloadManager.downloadsPaused)

        shadowOf(connectivityManager).setActiveNetworkInfo(online)
        // The broadcast drives the network receiver, which now reads a connected network.
        host.context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        host.await("resumed") { !downloadManager.downloadsPaused }
        // Switches the mode off again before the host closes.
        host.call("Api", "setEnabled", false)
    }
}
