// Stand-in for ARCore (a device): the availability probe. It answers from the device's state as
// Android reports it: AR needs a camera with the `android.hardware.camera.ar` feature and the AR
// services package (`com.google.ar.core`) installed. Under Robolectric neither is there, so the
// answer is "unsupported" until a test or the start sets them through ShadowPackageManager
// (setSystemFeature, installPackage).
package com.google.ar.core

import android.content.Context
import android.content.pm.PackageManager

class ArCoreApk private constructor() {

    enum class Availability(val isSupported: Boolean) {
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false),
        SUPPORTED_NOT_INSTALLED(true),
        SUPPORTED_INSTALLED(true);

        /** The device answers at once from its own state, so no answer is pending. */
        val isTransient: Boolean get() = false
    }

    fun checkAvailability(context: Context): Availability {
        val packages = context.packageManager
        return when {
            !packages.hasSystemFeature(PackageManager.FEATURE_CAMERA_AR) -> Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE
            runCatching { packages.getPackageInfo(SERVICES_PACKAGE, 0) }.isFailure -> Availability.SUPPORTED_NOT_INSTALLED
            else -> Availability.SUPPORTED_INSTALLED
        }
    }

    companion object {
        private const val SERVICES_PACKAGE = "com.google.ar.core"
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}
