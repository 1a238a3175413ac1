package app.valrodex.app.update

import kotlinx.serialization.Serializable

/** The latest app release as the server's `updates/latest.json` describes it. */
@Serializable
data class ApkReleaseInfo(
    val versionName: String,
    val versionCode: Int,
    /** Where the APK is downloaded from; blank when the release ships no APK. */
    val apkUrl: String = "",
    val sizeBytes: Long = 0,
    /** Hex SHA-256 of the APK; blank when the server gives none. */
    val sha256: String = "",
)
