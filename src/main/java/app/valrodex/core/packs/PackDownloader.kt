package app.valrodex.core.packs

import app.valrodex.core.model.ContentPackDto
import app.valrodex.core.model.PackFileDto
import app.valrodex.core.network.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Downloads a pack's files and installs it on disk.
 *
 * Each file is streamed to disk and its **sha256 is verified before publishing** — on
 * mismatch the partial is discarded and an [ApiException] `pack_download_failed` is
 * raised rather than installing a corrupt pack. Every destination is checked by
 * [resolveDestination], which rejects escaping paths with `pack_invalid_path`, so a
 * tampered manifest can't write outside the pack dir.
 *
 * Returns a [Result] carrying any failure.
 */
class PackDownloader(
    private val http: OkHttpClient = OkHttpClient(),
    private val store: PackStore,
) {

    /**
     * Download every file of [pack] into its pack dir, verifying sha256,
     * then mark the pack installed. [onProgress] gets `(filesDone, filesTotal)`.
     */
    suspend fun download(
        pack: ContentPackDto,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val files = pack.files
            // An empty file list fails instead of marking an empty pack installed.
            if (files.isEmpty()) throw ApiException.fromCode("pack_empty")
            val dir = store.packDir(pack.city, pack.version).apply { mkdirs() }
            // Files are fetched one by one; the first failure aborts the loop, earlier files stay
            // on disk, and the pack is not marked installed.
            files.forEachIndexed { index, file ->
                downloadOne(file, resolveDestination(dir, file.path))
                // Progress is reported after each verified file, e.g. (1,3), (2,3), (3,3).
                onProgress(index + 1, files.size)
            }
            // Only mark installed once every file is verified — never a partial pack.
            store.markInstalled(pack)
        }
    }

    /**
     * Resolve [relativePath] under [dir], rejecting any path that escapes it.
     * Uses canonical paths so `..` segments are caught; an escaping path surfaces
     * as an [ApiException] rather than an uncaught [IllegalArgumentException].
     */
    internal fun resolveDestination(dir: File, relativePath: String): File {
        val resolved = File(dir, relativePath)
        val root = dir.canonicalPath
        val path = resolved.canonicalPath
        // The trailing separator rejects a sibling such as "pack-10" sharing the prefix "pack-1",
        // and also rejects a path equal to the root itself.
        if (!path.startsWith(root + File.separator)) {
            throw ApiException.fromCode("pack_invalid_path")
        }
        return resolved
    }

    /** Stream one file to [dest], verifying its sha256 before publishing. */
    internal fun downloadOne(meta: PackFileDto, dest: File) {
        // Manifest paths may be nested, so parent directories are created first.
        dest.parentFile?.mkdirs()
        val request = Request.Builder().url(meta.url).get().build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException.fromCode("pack_download_failed", response.code)

            val body = response.body ?: throw ApiException.fromCode("pack_download_failed")
            // Stream to a temp file first, hashing as we go, so the real path is only
            // ever written via rename once the bytes are verified.
            val tmp = File.createTempFile("pack-", ".part", dest.parentFile)
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                DigestInputStream(body.byteStream(), digest).use { input ->
                    tmp.outputStream().use { output -> input.copyTo(output) }
                }
                // This builds lowercase hex, 64 characters for the 32-byte digest; the
                // case-insensitive compare accepts uppercase manifest hashes.
                val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
                if (!meta.sha256.equals(actual, ignoreCase = true)) {
                    throw ApiException.fromCode("pack_download_failed")
                }
                // The old file is removed first because renameTo can fail when the target exists.
                if (dest.exists() && !dest.delete()) throw ApiException.fromCode("pack_write_failed")
                // If the rename still fails, the verified bytes are copied instead.
                if (!tmp.renameTo(dest)) tmp.copyTo(dest, overwrite = true)
            } finally {
                // This also runs on a hash mismatch or an exception, discarding the partial
                // download.
                tmp.delete() // best-effort cleanup; no-op once renamed away
            }
        }
    }
}
