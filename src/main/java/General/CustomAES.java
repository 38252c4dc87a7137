/*
 * Serves the key request of an HLS stream from memory and passes every other request to a
 * DefaultDataSource built over the given upstream. On each open it checks whether key is non-empty
 * and the URI path ends in ".key"; if so, it keeps the URI and the key's bytes and sets a read
 * position. While keyData is non-null, read, getUri and close use those bytes instead of the
 * wrapped source, so each open must be followed by a close before the next request.
 */
package General;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A DefaultDataSource that answers the key request of an AES-128 HLS stream (a path ending in
 * ".key") with the 16 characters of key, so the key is never fetched. Everything else is read
 * upstream.
 */
public class CustomAES implements DataSource {

    /**
     * Text served for key requests; when null or empty, every request goes to the wrapped source,
     * key files included.
     */
    public String key;
    private final DataSource dataSource;
    private Uri keyUri;
    /**
     * Non-null only between an open that matched a key path and the next close; read, getUri and
     * close test it to choose between the key bytes and the wrapped source.
     */
    private byte[] keyData;
    private int keyPosition;

    public CustomAES(Context context, DataSource upstream) {
        dataSource = new DefaultDataSource(context, upstream);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        dataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath();
        if (key != null && key.length() > 0 && path != null && path.endsWith(".key")) {
            keyUri = dataSpec.uri;
            keyData = key.getBytes();
            // The requested offset is honoured: a request at position 4 of a 16-byte key gets 12
            // as its length, and reading starts at byte 4.
            keyPosition = (int) dataSpec.position;
            return keyData.length - keyPosition;
        }
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (keyData == null) {
            return dataSource.read(buffer, offset, readLength);
        }
        // Once every byte has been copied, reads report end of input as the DataSource contract
        // expects.
        if (keyPosition >= keyData.length) {
            return C.RESULT_END_OF_INPUT;
        }
        // Copies at most what remains: with 16 bytes and a 10-byte buffer, the first read returns
        // 10, the second 6 and the third end of input.
        int count = Math.min(readLength, keyData.length - keyPosition);
        System.arraycopy(keyData, keyPosition, buffer, offset, count);
        keyPosition += count;
        return count;
    }

    @Override
    public Uri getUri() {
        if (keyData != null) {
            return keyUri;
        }
        return dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        // Clearing keyData sends the next open's reads back to the wrapped source; that source was
        // never opened for a key, so it is not closed here.
        if (keyData != null) {
            keyData = null;
            keyUri = null;
            return;
        }
        dataSource.close();
    }
}
