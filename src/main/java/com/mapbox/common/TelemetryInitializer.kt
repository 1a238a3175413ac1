package com.mapbox.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlin.jvm.JvmStatic

/**
 *  Helper object for determining if the application should proactively initialize telemetry.
 */
public object TelemetryInitializer {

  private const val TAG = "TelemetryInitializer"

  // List of known Chinese app store package names that preclude early telemetry initialization
  private val CHINESE_APP_STORE_PACKAGE_NAMES: Set<String> = setOf(
    "com.huawei.appmarket",
    "com.xiaomi.market",
    "com.xiaomi.mipicks",
    "com.tencent.android.qqdownloader",
    "com.oppo.market",
    "com.heytap.market",
    "com.bbk.appstore",
    "com.baidu.appsearch",
    "com.qihoo.appstore",
    "com.wandoujia.phoenix2",
    "com.meizu.mstore",
    "com.pp.assistant",
  )

  /**
   * Evaluate the current application's install source for being a known Chinese app store.
   */
  @JvmStatic
  public fun isEarlyTelemetryInitializationEnabledForPlatform(): Boolean {
    return try {
      val installerPackageName = getInstallerPackageName(MapboxSDKCommon.context)
      // A null installer name counts as enabled; only a listed store name disables early
      // initialization.
      val result = installerPackageName?.let { !CHINESE_APP_STORE_PACKAGE_NAMES.contains(it) } ?: true
      result
    } catch (e: Throwable) {
      // Any failure, such as an unknown package name, also falls back to enabling early
      // initialization.
      Log.warning ("Unable to determine installer package name: ${e.message}", TAG)
      true
    }
  }

  @Suppress("DEPRECATION")
  private fun getInstallerPackageName(context: Context): String? {
    val packageManager: PackageManager = context.packageManager
    // getInstallSourceInfo exists only from API 30, so older versions use the deprecated call,
    // which is why the deprecation warning is suppressed.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    } else {
      packageManager.getInstallerPackageName(context.packageName)
    }
  }
}
