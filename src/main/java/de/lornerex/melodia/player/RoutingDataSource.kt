package de.lornerex.melodia.player

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import de.lornerex.melodia.data.Api

/**
 * Sends each [open] to one of two sources: library files of the own server (fixed files that
 * playback and the mix analysis both read) go through the cache, everything else (offline files,
 * radio, On Air, uploads, foreign streams) through the plain source.
 */
internal class RoutingDataSource(
    private val cached: DataSource,
    private val plain: DataSource,
) : DataSource {
    private var current: DataSource? = null

    override fun addTransferListener(transferListener: TransferListener) {
        cached.addTransferListener(transferListener)
        plain.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val library = dataSpec.uri.toString().startsWith(Api.baseUrl + "/api/library/file/")
        return (if (library) cached else plain).also { current = it }.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = current!!.read(buffer, offset, length)

    override fun getUri(): Uri? = current?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = current?.responseHeaders ?: emptyMap()

    override fun close() {
        try { current?.close() } finally { current = null }
    }
}
