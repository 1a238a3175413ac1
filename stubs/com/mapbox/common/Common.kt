// Stand-in for the Mapbox Maps SDK's common module (part of a renderer, not served by the
// registry); it draws nothing. Holds the access token, the application context, a key-value
// settings store and a log that writes to android.util.Log.
package com.mapbox.common

import android.content.Context
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.Value
import java.util.concurrent.ConcurrentHashMap

object MapboxOptions {
  @Volatile private var token: String? = null

  @JvmStatic fun setAccessToken(accessToken: String) {
    token = accessToken
  }

  @JvmStatic fun getAccessToken(): String? = token
}

/** The application context, set when the first map view is created. */
object MapboxSDKCommon {
  lateinit var context: Context
    internal set
}

object Log {
  @JvmStatic fun warning(message: String, category: String?) {
    android.util.Log.w(category ?: "Mapbox", message)
  }
}

enum class SettingsServiceStorageType { PERSISTENT, NON_PERSISTENT }

/** Key-value settings, kept for the life of the process. */
class SettingsService internal constructor() {
  private val values = ConcurrentHashMap<String, Value>()

  fun set(key: String, value: Value): Expected<String, Unit> {
    values[key] = value
    return Expected.success(Unit)
  }

  fun get(key: String): Expected<String, Value> =
    values[key]?.let { Expected.success<String, Value>(it) } ?: Expected.failure("No value for $key")
}

object SettingsServiceFactory {
  private val services = ConcurrentHashMap<SettingsServiceStorageType, SettingsService>()

  @JvmStatic fun getInstance(storageType: SettingsServiceStorageType): SettingsService =
    services.getOrPut(storageType) { SettingsService() }
}
