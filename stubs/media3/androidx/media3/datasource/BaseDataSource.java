package androidx.media3.datasource;

/**
 * Stand-in for androidx.media3.datasource.BaseDataSource: the transfer events a data source
 * reports. The stand-in has no transfer listeners, so the events go nowhere.
 */
public abstract class BaseDataSource implements DataSource {
    protected BaseDataSource(boolean isNetwork) {}

    /**
     * Empty here, unlike media3, where each of these events is passed to the added transfer
     * listeners.
     */
    protected final void transferInitializing(DataSpec dataSpec) {}
    protected final void transferStarted(DataSpec dataSpec) {}
    protected final void bytesTransferred(int bytesTransferred) {}
    protected final void transferEnded() {}
}
