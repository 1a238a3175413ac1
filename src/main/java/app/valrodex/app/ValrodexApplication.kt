package app.valrodex.app

import android.app.Application
import app.valrodex.app.texts.RemoteTexts
import app.valrodex.app.ui.settings.AppPrefs
import app.valrodex.core.AppContainer
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.crash.CrashReporter
import app.valrodex.core.location.LocationWarmup
import com.mapbox.common.MapboxOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Ручной композиционный корень. Всё создаётся здесь, прокидывается вниз — без фреймворка DI.
 */
class ValrodexApplication : Application() {

    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     * Activities read it after Application.onCreate has run.
     */
    lateinit var container: AppContainer
        private set

    // Холодный прогрев (см. [prewarm]); живёт столько же, сколько процесс.
    private val prewarmScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Самый первый шаг — обработчик необработанных исключений: всё, что ниже,
        // может само упасть, и краш такого старта иначе улетает без следа.
        val crashReportStore = CrashReportStore(this)
        CrashReporter(this, crashReportStore).install(this)
        AppPrefs.init(this)
        // Токен Mapbox зашит в код. Проверка формата отсекает плейсхолдер — чтобы запуск
        // не падал, пока токен ещё не заведён.
        val mapboxToken = "YOUR_MAPBOX_ACCESS_TOKEN"
        if (mapboxToken.startsWith("pk.")) {
            MapboxOptions.setAccessToken(mapboxToken)
        }
        // Must be set before uploadCrashReports and prewarm, whose coroutines read container.
        container = AppContainer(this, crashReportStore)
        // Выгрузка скопившихся краш-репортов — на старте, в бэкграунде.
        uploadCrashReports()
        // Серверный словарь текстов (см. RemoteTextsContext в MainActivity).
        RemoteTexts.init(this)
        // Холодный прогрев: берём последнюю известную локацию и кладём её в
        // in-memory LocationWarmup, чтобы первый экран сразу встал на точку.
        prewarm()
    }

    /** Выгружает накопленные краш-репорты — на старте, в бэкграунде; ошибки глотаются. */
    private fun uploadCrashReports() {
        // SupervisorJob keeps the scope alive if one launched job fails, so a failed upload never
        // cancels prewarm.
        prewarmScope.launch { runCatching { container.crashReportRepository.uploadPending() } }
    }

    private fun prewarm() {
        prewarmScope.launch {
            // A failure or null result skips the warmup, and the first screen starts without a
            // preset point.
            val last = runCatching { container.locationProvider.lastKnown() }.getOrNull()
            if (last != null) LocationWarmup.set(last)
        }
    }
}
