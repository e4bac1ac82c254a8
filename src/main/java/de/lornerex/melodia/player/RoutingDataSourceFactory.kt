package de.lornerex.melodia.player

import androidx.media3.datasource.DataSource

/**
 * Creates a [RoutingDataSource] that combines a source from the cache-aware
 * factory with one from the plain factory.
 */
internal class RoutingDataSourceFactory(
    private val cached: DataSource.Factory,
    private val plain: DataSource.Factory,
) : DataSource.Factory {
    /**
     * Each call builds a fresh pair of upstream sources, so no source is shared between two
     * RoutingDataSource instances.
     */
    override fun createDataSource(): DataSource =
        RoutingDataSource(cached.createDataSource(), plain.createDataSource())
}
