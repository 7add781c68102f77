package tv.seldevo.nativeplayer.data

import android.content.Context
import tv.seldevo.nativeplayer.model.Credentials
import java.io.File
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Persistent filesystem cache of the catalog and short guide data that the app needs
 * immediately for Live/Movies/Series. Data is stored as split files plus a legacy
 * monolithic snapshot; the split files are only used while the meta fingerprint matches.
 */
class StartupCacheStore(context: Context) {
    private val dir = File(context.filesDir, "startup-cache").apply { mkdirs() }
    private val legacyFile = File(dir, "catalog-v2.bin.gz")
    private val metaFile = File(dir, "catalog-v3-meta.bin")
    private val liveFile = File(dir, "catalog-v3-live.bin.gz")
    private val epgFile = File(dir, "catalog-v3-epg.bin.gz")
    private val moviesFile = File(dir, "catalog-v3-movies.bin.gz")
    private val seriesFile = File(dir, "catalog-v3-series.bin.gz")

    fun load(credentials: Credentials): StartupSnapshot? {
        // Legacy monolithic cache. A broken snapshot or one for other credentials is ignored.
        if (!legacyFile.exists() || legacyFile.length() <= 0L) return null
        return runCatching { readGzip<StartupSnapshot>(legacyFile) }
            .getOrNull()
            ?.takeIf { it.fingerprint == fingerprint(credentials) }
    }

    fun loadMeta(credentials: Credentials): FastCacheMeta? {
        if (!metaFile.exists() || metaFile.length() <= 0L) return null
        return runCatching {
            // Meta is written uncompressed by writePlainAtomic, so it is read without GZIP.
            CacheInputStream(metaFile.inputStream().buffered(32 * 1024)).use { input ->
                val value = input.readObject() as FastCacheMeta
                value.takeIf { it.fingerprint == fingerprint(credentials) }
            }
        }.getOrNull()
    }

    /**
     * Meta is read again on every call, and the split files are used only while its fingerprint
     * matches these credentials.
     */
    fun loadLive(credentials: Credentials): FastLiveCache? =
        if (loadMeta(credentials) == null) null else readGzip<FastLiveCache>(liveFile)

    fun loadEpg(credentials: Credentials): FastEpgCache? =
        if (loadMeta(credentials) == null) null else readGzip<FastEpgCache>(epgFile)

    fun loadMovies(credentials: Credentials): FastLibraryCache? =
        if (loadMeta(credentials) == null) null else readGzip<FastLibraryCache>(moviesFile)

    fun loadSeries(credentials: Credentials): FastLibraryCache? =
        if (loadMeta(credentials) == null) null else readGzip<FastLibraryCache>(seriesFile)

    /**
     * Serializes saves so two callers never write the same temp files at once.
     */
    @Synchronized
    fun save(credentials: Credentials, snapshot: StartupSnapshot) {
        val fingerprint = fingerprint(credentials)
        val saved = snapshot.copy(fingerprint = fingerprint)
        // Nothing is written when there are no live channels, so an earlier cache stays in place.
        if (saved.liveChannels.isEmpty()) return
        // The remaining files are only written once live data and meta were saved.
        runCatching {
            // Within one save, meta is written only after the live file succeeded.
            writeGzipAtomic(liveFile, FastLiveCache(saved.liveCategories, saved.liveChannels))
            // Counts channels with at least one guide entry; three channels with programs for two
            // of them gives 2.
            val guideCount = saved.liveChannels.count { saved.epgByChannel[it.id].orEmpty().isNotEmpty() }
            writePlainAtomic(
                metaFile,
                FastCacheMeta(
                    fingerprint,
                    saved.savedAtMillis,
                    saved.liveChannels.size,
                    guideCount,
                    saved.movies.size,
                    saved.series.size,
                ),
            )
        }.mapCatching {
            // Each write has its own runCatching, so one failed file still lets the later ones be
            // written.
            runCatching { writeGzipAtomic(epgFile, FastEpgCache(saved.epgByChannel)) }
            runCatching { writeGzipAtomic(moviesFile, FastLibraryCache(saved.movieCategories, saved.movies)) }
            runCatching { writeGzipAtomic(seriesFile, FastLibraryCache(saved.seriesCategories, saved.series)) }
            runCatching { writeGzipAtomic(legacyFile, saved) }
        }
    }

    fun clear() {
        listOf(legacyFile, metaFile, liveFile, epgFile, moviesFile, seriesFile).forEach { file ->
            runCatching { file.delete() }
        }
    }

    /**
     * Trimmed and lowercased, so " Host " and "host" match. The password is not part of it.
     */
    private fun fingerprint(credentials: Credentials): String =
        credentials.serverUrl.trim().lowercase() + "|" + credentials.username.trim().lowercase()

    @Suppress("UNCHECKED_CAST")
    private fun <T : Serializable> readGzip(file: File): T? {
        // Missing, empty, unreadable or truncated files all yield null instead of throwing.
        if (!file.exists() || file.length() <= 0L) return null
        return runCatching {
            CacheInputStream(GZIPInputStream(file.inputStream().buffered(128 * 1024))).use { input ->
                input.readObject() as T
            }
        }.getOrNull()
    }

    /**
     * Resolves the cached classes through the loader of the app's own classes. The default is the
     * nearest loader on the call stack, which is the Kotlin library's while it reads a list built
     * by buildList; where that library has a loader of its own (Robolectric), it can't see them.
     */
    private class CacheInputStream(input: InputStream) : ObjectInputStream(input) {
        override fun resolveClass(desc: ObjectStreamClass): Class<*> =
            runCatching { Class.forName(desc.name, false, StartupCacheStore::class.java.classLoader) }
                .getOrElse { super.resolveClass(desc) }
    }

    private fun writeGzipAtomic(file: File, value: Serializable) {
        val temp = File(file.parentFile, "${file.name}.tmp")
        ObjectOutputStream(GZIPOutputStream(temp.outputStream().buffered(128 * 1024))).use { output ->
            output.writeObject(value)
        }
        replaceAtomic(temp, file)
    }

    private fun writePlainAtomic(file: File, value: Serializable) {
        val temp = File(file.parentFile, "${file.name}.tmp")
        ObjectOutputStream(temp.outputStream().buffered(32 * 1024)).use { output ->
            output.writeObject(value)
        }
        replaceAtomic(temp, file)
    }

    private fun replaceAtomic(temp: File, file: File) {
        // The target is deleted before the rename, so until the rename or copy finishes, readers
        // find no file and get null.
        if (file.exists()) file.delete()
        if (!temp.renameTo(file)) {
            temp.copyTo(file, overwrite = true)
            temp.delete()
        }
    }
}
