package app.valrodex.core.packs

import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto
import app.valrodex.core.network.networkJson
import java.io.File

/**
 * Offline content repository. Reads `routes.json`/`points.json` out of an installed
 * content pack and serves routes and points without any network call.
 *
 * All files are re-read from disk on each call rather than cached.
 */
class LocalPackContent(
    private val store: PackStore,
    /** Which regional pack to read — see [PackStore.installedVersion]. */
    private val city: String = "warsaw",
) {

    /** True once a pack version is installed locally and usable offline. */
    fun isInstalled(): Boolean = store.installedVersion(city) > 0

    /** Installed local version of this pack, `0` when none is installed. */
    fun installedVersion(): Int = store.installedVersion(city)

    /**
     * Every route in the local pack, or `null` if no local pack is installed, the
     * file is missing or it can't be decoded.
     */
    fun listRoutes(): List<RouteDto>? {
        // Null covers both "no pack installed" and "routes.json absent".
        val file = routesFile() ?: return null
        // Any read or decode failure also yields null, so callers can't tell a corrupt file from a
        // missing pack.
        val decoded = runCatching {
            networkJson.decodeFromString(PackRoutesFile.serializer(), file.readText())
        }.getOrNull() ?: return null
        // Every route gets its stops sorted and its missing summary fields filled before leaving
        // the repository.
        return decoded.routes.map { it.enrichFromStops() }
    }

    /** One route by id, from the local catalog, or `null` if not installed/not found. */
    fun getRoute(id: String): RouteDto? = listRoutes()?.firstOrNull { it.id == id }

    /**
     * Every point in the local pack, optionally filtered to one [kind], or `null` if
     * no local pack is installed, the file is missing or it can't be decoded.
     */
    fun listPoints(kind: String? = null): List<PointDto>? {
        val file = pointsFile() ?: return null
        val points = runCatching {
            networkJson.decodeFromString(PackPointsFile.serializer(), file.readText())
        }.getOrNull()?.points ?: return null
        // A null or blank kind means no filter; otherwise kind must match exactly, including case.
        return if (kind.isNullOrBlank()) points else points.filter { it.kind == kind }
    }

    /** One point by id, scanning the local pack, or `null` if not installed/not found. */
    fun getPoint(id: String): PointDto? = listPoints()?.firstOrNull { it.id == id }

    private fun routesFile(): File? = packFile("routes.json")

    private fun pointsFile(): File? = packFile("points.json")

    /** A named file inside the currently-installed pack, or `null` if absent/missing. */
    private fun packFile(relative: String): File? {
        // The version is looked up on every call, so a newly installed pack is picked up without
        // recreating this object.
        val version = store.installedVersion(city)
        // Zero or negative means no installed pack.
        if (version <= 0) return null
        // A vanished pack file degrades gracefully (caller gets null) instead of throwing.
        val file = store.localFile(city, version, relative)
        // A directory with this name is treated the same as a missing file.
        return if (file.isFile) file else null
    }

}
