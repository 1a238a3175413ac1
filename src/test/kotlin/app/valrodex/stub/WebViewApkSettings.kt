package app.valrodex.stub

import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's WebView APK, which the host lacks: on API 33+ androidx.webkit reports algorithmic
 * darkening as available (the platform has it) but hands the call to the WebView APK, so here the
 * call has nothing to reach and does nothing. Use with `@Config(shadows = [WebViewApkSettings::class],
 * instrumentedPackages = ["androidx.webkit"])`.
 */
@Implements(WebSettingsCompat::class)
class WebViewApkSettings {
    companion object {
        @JvmStatic
        @Implementation
        fun setAlgorithmicDarkeningAllowed(settings: WebSettings, allow: Boolean) = Unit
    }
}
