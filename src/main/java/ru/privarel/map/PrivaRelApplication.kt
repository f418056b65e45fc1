/*
 * Builds the app's shared services lazily on first access and wires them together: the API gets
 * the native session store, the authenticator gets the API and the session store, and the tile
 * cache asks the offline region store which tile keys to protect. onCreate initialises each debug
 * log and then asks the sync scheduler for its periodic work. The Context extension casts the
 * application context, so it only works inside this application class.
 */
package ru.privarel.map

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import androidx.work.Configuration
import ru.privarel.map.cache.OfflineCityCatalog
import ru.privarel.map.cache.OfflineRegionCatalog
import ru.privarel.map.cache.OfflineRegionStore
import ru.privarel.map.cache.TileCacheManager
import ru.privarel.map.cache.WebAppCacheManager
import ru.privarel.map.data.AppDatabase
import ru.privarel.map.data.TrackRepository
import ru.privarel.map.network.ServerReachability
import ru.privarel.map.network.TrackApi
import ru.privarel.map.session.NativeSessionStore
import ru.privarel.map.session.SessionAuthenticator
import ru.privarel.map.session.SessionStore
import ru.privarel.map.sync.SyncScheduler

/**
 * Holds the app-wide services; each is built on first use. WorkManager starts from the manifest's
 * initialiser, or on demand from this configuration where no provider ran.
 */
class PrivaRelApplication : Application(), Configuration.Provider {
    val repository: TrackRepository by lazy { TrackRepository(AppDatabase.get(this)) }
    val nativeSessionStore: NativeSessionStore by lazy { NativeSessionStore(this) }
    internal val sessionStore: SessionStore by lazy { SessionStore(this) }
    val api: TrackApi by lazy { TrackApi(nativeSessionStore) }
    internal val sessionAuthenticator: SessionAuthenticator by lazy { SessionAuthenticator(api, sessionStore) }
    val serverReachability: ServerReachability by lazy { ServerReachability() }
    internal val offlineCityCatalog: OfflineCityCatalog by lazy { OfflineCityCatalog() }
    internal val offlineRegionCatalog: OfflineRegionCatalog by lazy { OfflineRegionCatalog(this) }
    internal val offlineRegionStore: OfflineRegionStore by lazy { OfflineRegionStore(this) }
    val tileCacheManager: TileCacheManager by lazy {
        // The lambda reads the region store only when the tile cache calls it, so building the
        // tile cache does not build the region store.
        TileCacheManager(this, protectedTileKeys = { offlineRegionStore.protectedTileKeys() })
    }
    val webAppCacheManager: WebAppCacheManager by lazy {
        // Cookies come from the WebView's CookieManager for each URL, so shell downloads carry the
        // same cookies the page has.
        WebAppCacheManager(this, cookieProvider = { url -> CookieManager.getInstance().getCookie(url) })
    }

    /**
     * A fresh default configuration on every read, with no custom executor or worker factory.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        MapCacheDebug.initialize(this)
        NativeAuthDebug.initialize(this)
        OfflineDebug.initialize(this)
        RecDebug.initialize(this)
        SyncDebug.initialize(this)
        TrackDebug.initialize(this)
        // Comes last, after every debug log has been initialised.
        SyncScheduler.ensurePeriodic(this)
    }
}

/**
 * Throws ClassCastException if the application context is not a PrivaRelApplication.
 */
val Context.privaRelApplication: PrivaRelApplication
    get() = applicationContext as PrivaRelApplication
