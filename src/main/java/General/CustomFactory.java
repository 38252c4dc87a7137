/*
 * Acts as an ExoPlayer DataSource.Factory that wraps every data source from a base factory in a
 * CustomAES. The base factory is a DefaultHttpDataSourceFactory built from the user agent unless
 * one is supplied. createDataSource hands each wrapper the factory's current key and attaches the
 * optional transfer listener.
 */
package General;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class CustomFactory implements DataSource.Factory {

    /**
     * Read at each createDataSource call, so it must be set before the player asks for a source. A
     * later change reaches only sources created after it.
     */
    public String key;
    private final DataSource.Factory baseDataSourceFactory;
    private final TransferListener listener;
    private final Context context;

    public CustomFactory(Context context, String userAgent) {
        this(context, userAgent, null);
    }

    public CustomFactory(Context context, String userAgent, TransferListener listener) {
        // The same listener goes both to the HTTP factory and, through createDataSource, to each
        // CustomAES wrapper.
        this(context, listener, new DefaultHttpDataSourceFactory(userAgent, listener));
    }

    public CustomFactory(Context context, DataSource.Factory baseDataSourceFactory) {
        this(context, null, baseDataSourceFactory);
    }

    public CustomFactory(Context context,
                                   TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        // Only the application context is kept, so the factory does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;

    }

    @Override
    public CustomAES createDataSource() {
        CustomAES dataSource = new CustomAES(context,
                baseDataSourceFactory.createDataSource());
        dataSource.key = key;
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

}
