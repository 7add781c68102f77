package tv.seldevo.nativeplayer.ui.components

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException
import tv.seldevo.nativeplayer.data.LiveStreamTrace

/**
 * Builds live sources as DefaultMediaSourceFactory does, and records every HTTP request a source
 * makes (open, reads, close and failures) in the LiveStreamTrace session begun for its media id.
 * Items with no session, as when nothing is recording, load untraced.
 */
internal class DiagnosticMediaSourceFactory(private val http: DataSource.Factory) : MediaSource.Factory {
    private var drmSessionManagerProvider: DrmSessionManagerProvider? = null
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null

    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) =
        apply { drmSessionManagerProvider = provider }

    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) =
        apply { loadErrorHandlingPolicy = policy }

    override fun getSupportedTypes(): IntArray = DefaultMediaSourceFactory(http).supportedTypes

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // One factory per item, so a request its source opens after a switch still counts
        // against that item's session.
        val session = LiveStreamTrace.find(mediaItem.mediaId)
        val upstream = if (session == null) http else DataSource.Factory { TracedDataSource(http.createDataSource(), session) }
        return DefaultMediaSourceFactory(upstream).apply {
            drmSessionManagerProvider?.let { setDrmSessionManagerProvider(it) }
            loadErrorHandlingPolicy?.let { setLoadErrorHandlingPolicy(it) }
        }.createMediaSource(mediaItem)
    }
}

private class TracedDataSource(
    private val upstream: DataSource,
    private val session: LiveStreamTrace.Session
) : DataSource {
    private var request: LiveStreamTrace.Request? = null

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        // The role names the file type only ("TS", "M3U8"), never the URL, which holds the
        // account's credentials.
        val request = session.open(dataSpec.uri.lastPathSegment.orEmpty().substringAfterLast('.', "GET").uppercase())
        this.request = request
        return try {
            upstream.open(dataSpec).also { request?.opened() }
        } catch (e: IOException) {
            request?.error(if (e is HttpDataSource.InvalidResponseCodeException) "OPEN HTTP ${e.responseCode}" else "OPEN")
            throw e
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        try {
            upstream.read(buffer, offset, length).also { request?.read(it) }
        } catch (e: IOException) {
            request?.error("READ")
            throw e
        }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        val request = request
        this.request = null
        request?.closing()
        try {
            upstream.close()
        } catch (e: IOException) {
            request?.closed(false)
            throw e
        }
        request?.closed(true)
    }
}
