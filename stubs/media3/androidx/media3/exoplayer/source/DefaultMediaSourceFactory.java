package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

/** Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory: the data source media is read through. */
public final class DefaultMediaSourceFactory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

    /** Stand-in only: the stand-in ExoPlayer opens media items through this factory. */
    public DataSource.Factory dataSourceFactory() { return dataSourceFactory; }
}
