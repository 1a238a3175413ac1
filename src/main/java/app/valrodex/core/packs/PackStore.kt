/*
 * Maps pack locations to files and records which pack is installed for each city. Directory and
 * file lookups go through resolveInside, which rejects any path that canonicalizes outside its
 * base. markInstalled stores the version and id read back by the two getters.
 */
package app.valrodex.core.packs

import android.content.Context
import android.content.SharedPreferences
import app.valrodex.core.model.ContentPackDto
import java.io.File

/** File layout: filesDir/packs/<city>/v<version>/<relativePath>.
 * The installed version and pack id are kept in shared preferences, keyed by city. */
class PackStore(context: Context) {
    private val root = File(context.filesDir, "packs")
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns 0 when no version has been recorded for the city.
     */
    fun installedVersion(city: String): Int =
        prefs.getInt(versionKey(city), 0)

    fun installedPackId(city: String): String? = prefs.getString(idKey(city), null)

    /**
     * A city like "../x" resolves outside root and fails the containment check.
     */
    fun packDir(city: String, version: Int): File = resolveInside(root, "$city/v$version")

    fun markInstalled(pack: ContentPackDto) {
        // The version and id are written in one edit, and apply saves it without blocking the
        // caller.
        prefs.edit()
            .putInt(versionKey(pack.city), pack.version)
            .putString(idKey(pack.city), pack.id)
            .apply()
    }

    fun localFile(city: String, version: Int, relativePath: String): File =
        resolveInside(packDir(city, version), relativePath)

    private fun resolveInside(base: File, child: String): File {
        val file = File(base, child)
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        // The separator suffix stops a sibling such as v10 from passing as inside base v1.
        require(filePath == basePath || filePath.startsWith(basePath + File.separator)) {
            "Path outside pack directory: $child"
        }
        return file
    }

    companion object {
        private const val PREFS = "valrodex_packs"
        private fun versionKey(city: String) = "ver_$city"
        private fun idKey(city: String) = "id_$city"
    }
}
