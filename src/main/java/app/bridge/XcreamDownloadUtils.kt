/*
 * Keeps process-wide download machinery: an HTTP factory, a database, a cache on disk and a
 * download manager, plus the current session. Each getter builds its object on first use and keeps
 * it for the life of the process. Builds are serialised on the object's lock, and only the
 * application context is held. The download manager, the player's data source and each session's
 * preparation share the one HTTP factory and cache, so headers set by createSession apply to all
 * of them.
 */
package app.bridge

import android.content.Context
import android.net.ConnectivityManager
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import java.util.concurrent.Executors

/**
 * The download parts shared by the process: one HTTP data source factory, database, cache and
 * download manager, and the current download session.
 */
object XcreamDownloadUtils {
    /**
     * Mutated in place by createSession; every holder of the factory sends the new headers on
     * later requests.
     */
    private var httpDataSourceFactory: DefaultHttpDataSource.Factory? = null
    private var databaseProvider: DatabaseProvider? = null
    private var downloadCache: Cache? = null
    private var downloadManager: DownloadManager? = null
    private var session: DownloadSessionController? = null

    @Synchronized
    fun getHttpDataSourceFactory(context: Context): DefaultHttpDataSource.Factory {
        // The context is unused; it is accepted only to match the other getters.
        return httpDataSourceFactory ?: DefaultHttpDataSource.Factory().also { httpDataSourceFactory = it }
    }

    /** The player's data source: the download cache first, then the network; nothing is cached. */
    fun getDataSourceFactory(context: Context): DataSource.Factory {
        // A new factory on each call. With no write sink, playback reads spans already in the
        // download cache and fetches the rest from the network without storing it.
        return CacheDataSource.Factory()
            .setCache(getDownloadCache(context))
            .setUpstreamDataSourceFactory(getHttpDataSourceFactory(context))
            .setCacheWriteDataSinkFactory(null)
    }

    @Synchronized
    fun getDownloadManager(context: Context): DownloadManager {
        // Two pool threads means at most two downloads transfer at once. The manager shares the
        // database and cache built below.
        return downloadManager ?: DownloadManager(
            context.applicationContext,
            getDatabaseProvider(context),
            getDownloadCache(context),
            getHttpDataSourceFactory(context),
            Executors.newFixedThreadPool(2)
        ).also { downloadManager = it }
    }

    /** The HTTP factory sends these headers from now on; the new session becomes the current one. */
    @Synchronized
    fun createSession(context: Context, headers: Map<String, String>?): DownloadSessionController {
        // A null map clears the headers. The previous session is replaced without being released;
        // only initialize releases one.
        getHttpDataSourceFactory(context).setDefaultRequestProperties(headers ?: emptyMap())
        return DownloadSessionController(context.applicationContext).also { session = it }
    }

    @Synchronized
    fun getDownloadSession(context: Context): DownloadSessionController {
        // When no session exists, this goes through createSession with null and so also clears the
        // HTTP headers.
        return session ?: createSession(context, null)
    }

    /** Ends the current session, if any. */
    @Synchronized
    fun initialize() {
        // Releases the session, then drops it, so the next getDownloadSession builds a fresh one
        // with empty headers.
        session?.release()
        session = null
    }

    /**
     * These words are the state names that download events carry, as the tests read them; any
     * other code gives "unknown".
     */
    fun stateToString(state: Int): String {
        return when (state) {
            Download.STATE_QUEUED -> "queued"
            Download.STATE_STOPPED -> "stopped"
            Download.STATE_DOWNLOADING -> "downloading"
            Download.STATE_COMPLETED -> "completed"
            Download.STATE_FAILED -> "failed"
            Download.STATE_REMOVING -> "removing"
            Download.STATE_RESTARTING -> "restarting"
            else -> "unknown"
        }
    }

    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as not connected.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    @Synchronized
    private fun getDatabaseProvider(context: Context): DatabaseProvider {
        return databaseProvider ?: StandaloneDatabaseProvider(context.applicationContext).also { databaseProvider = it }
    }

    @Synchronized
    private fun getDownloadCache(context: Context): Cache {
        // SimpleCache allows one instance per folder in a process, and this single field keeps it
        // to one. The no-op evictor means downloaded media stays until it is removed.
        return downloadCache ?: SimpleCache(
            File(context.applicationContext.filesDir, "downloads"),
            NoOpCacheEvictor(),
            getDatabaseProvider(context)
        ).also { downloadCache = it }
    }
}
