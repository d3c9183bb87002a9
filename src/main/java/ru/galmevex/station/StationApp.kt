/*
 * Sets up the process on start and supplies coil's image loader. onCreate installs the crash
 * handler first, then initialises Prefs, copies both tokens into Api, prepares Cache and Outbox,
 * sweeps photos on a daemon thread and initialises Updater last.
 */
package ru.galmevex.station

/**
 * Application: coil с жёсткими таймаутами и лимитом соединений — мёртвая сеть не вешает загрузку
 * аватаров и фото на минуты.
 */
class StationApp : android.app.Application(), coil.ImageLoaderFactory {
    /**
     * Coil calls this because the Application implements ImageLoaderFactory; the OkHttp client
     * gives up connecting after 15 s and reading after 20 s.
     */
    override fun newImageLoader(): coil.ImageLoader =
        coil.ImageLoader.Builder(this)
            .okHttpClient {
                okhttp3.OkHttpClient.Builder()
                    .dispatcher(
                        okhttp3.Dispatcher().apply {
                            // At most 64 concurrent requests, 16 per host; up to 16 idle
                            // connections are kept for 5 minutes.
                            maxRequests = 64
                            maxRequestsPerHost = 16
                        }
                    )
                    .connectionPool(
                        okhttp3.ConnectionPool(maxIdleConnections = 16, keepAliveDuration = 5, timeUnit = java.util.concurrent.TimeUnit.MINUTES)
                    )
                    .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
            }
            .build()

    override fun onCreate() {
        super.onCreate()
        // Самое первое: ловец падений ставится до всего остального.
        ru.galmevex.station.core.Crash.install(this)
        ru.galmevex.station.core.Prefs.init(this)
        ru.galmevex.station.net.Api.stationToken = ru.galmevex.station.core.Prefs.stationToken
        ru.galmevex.station.net.Api.courierToken = ru.galmevex.station.core.Prefs.courierToken
        // Кэш снимков станции — сразу, чистка фото — в фоне, вне главного потока.
        ru.galmevex.station.core.Cache.init(this)
        ru.galmevex.station.core.Outbox.init()
        // Being a daemon, the sweep thread never keeps the process alive.
        Thread {
            ru.galmevex.station.core.PhotoCache.sweep(this)
        }.apply { isDaemon = true }.start()
        ru.galmevex.station.core.Updater.init(this)
    }
}
