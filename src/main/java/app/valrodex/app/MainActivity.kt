package app.valrodex.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import app.valrodex.app.notifications.TourNotifications
import app.valrodex.app.texts.RemoteTexts
import app.valrodex.app.texts.RemoteTextsContext
import app.valrodex.app.ui.ValrodexApp
import app.valrodex.app.ui.map.RouteDeepLinkInbox
import app.valrodex.app.ui.settings.AppPrefs
import app.valrodex.app.ui.theme.ValrodexTheme
import app.valrodex.app.ui.theme.appUiTheme
import app.valrodex.core.network.OAuthDeepLink
import com.mapbox.bindgen.Value
import com.mapbox.common.SettingsServiceFactory
import com.mapbox.common.SettingsServiceStorageType
import kotlinx.coroutines.launch
import java.util.Locale

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Локаль берём из настроек синхронно (AppPrefs.init уже прошёл в Application), иначе
        // строковые ресурсы первого экрана рисуются на языке системы до переключения.
        // Поверх оборачиваем в RemoteTextsContext для серверных текстов (RemoteTexts).
        val tag = AppPrefs.appLanguageTag()
        // Null means no language was chosen in settings, so the system locale stays.
        if (tag == null) {
            super.attachBaseContext(RemoteTextsContext(newBase))
        } else {
            // Copies the configuration so the base context's own configuration is not mutated by
            // setLocale.
            val config = Configuration(newBase.resources.configuration)
            config.setLocale(Locale.forLanguageTag(tag))
            // The locale context is built first and RemoteTextsContext wraps it, so the outer
            // wrapper sits on resources already switched to the chosen language.
            super.attachBaseContext(RemoteTextsContext(newBase.createConfigurationContext(config)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Отдаём deep link из интента OAuth-обработчику.
        OAuthDeepLink.deliver(intent?.dataString)
        // Deep link на сохранённый маршрут кладём в свой буфер, чтобы холодный старт
        // с маршрута работал так же, как onNewIntent.
        val routeToken = RouteDeepLinkInbox.deliver(intent?.dataString)
        if (routeToken != null) Log.i("valrodex", "deep link trasy: $routeToken (onCreate)")

        // Светлые стили статус- и навбара с прозрачным фоном; контент рисуется под барами.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
        )
        // Content draws under the system bars, so composables must apply window insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        AppPrefs.init(this)
        RemoteTexts.init(this)
        // Assumes the manifest uses ValrodexApplication; its onCreate has already set container
        // before any activity is created.
        val container = (application as ValrodexApplication).container
        // Язык подписей карты Mapbox задаём явно — он не берётся из ресурсов приложения.
        runCatching {
            // The PERSISTENT store keeps the value across launches, so it is rewritten on every
            // onCreate to follow the current setting. A failure is only logged and the UI still
            // composes.
            SettingsServiceFactory.getInstance(SettingsServiceStorageType.PERSISTENT).set(
                "com.mapbox.common.i18n.language",
                Value.valueOf(
                    // Если язык в настройках не выбран — язык системы.
                    AppPrefs.appLanguageTag() ?: Locale.getDefault().language,
                ),
            )
        }.onFailure { e ->
            Log.w("valrodex", "map language failed: ${e.message}")
        }
        // Обновляем серверный словарь в фоне.
        lifecycleScope.launch { RemoteTexts.refresh(this@MainActivity, container.textsRepository) }
        setContent {
            // Стиль системных баров следует за темой приложения и перевыставляется при её смене.
            val uiTheme = appUiTheme()
            // Keyed on uiTheme, so bar styles are reapplied only when the theme changes. The light
            // styles set above cover the frames before the first composition.
            LaunchedEffect(uiTheme) {
                enableEdgeToEdge(
                    statusBarStyle = if (uiTheme.isDark) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(scrim = Color.TRANSPARENT, darkScrim = Color.TRANSPARENT)
                    },
                    navigationBarStyle = if (uiTheme.isDark) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(scrim = Color.TRANSPARENT, darkScrim = Color.TRANSPARENT)
                    },
                )
            }
            ValrodexTheme(theme = uiTheme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    ValrodexApp(container)
                }
            }
        }
    }

    /**
     * onStart also runs on every return from background, so startSession is called once per
     * foreground entry.
     */
    override fun onStart() {
        super.onStart()
        // Приложение вышло на передний план — начинаем сессию уведомлений тура.
        TourNotifications.startSession(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later reads of intent would still return the launch intent instead of
        // this one.
        setIntent(intent)
        // Новый интент при уже запущенной активности: deep link обрабатываем так же, как в onCreate.
        OAuthDeepLink.deliver(intent.dataString)
        // Same handling as onCreate, so a route link behaves the same on cold start and while
        // running.
        val routeToken = RouteDeepLinkInbox.deliver(intent.dataString)
        if (routeToken != null) Log.i("valrodex", "deep link trasy: $routeToken (onNewIntent)")
    }
}
