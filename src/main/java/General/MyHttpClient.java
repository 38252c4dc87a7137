/*
 * Prepares one HttpsURLConnection for a form-encoded POST. When lan is true, the connection uses a
 * TLS context whose trust store holds only the rootca.pem asset, hostname checks go to the
 * platform default verifier, and timeouts are 80 seconds. Otherwise the default TLS setup is used
 * with 8-second timeouts. Callers write the body through GetOutputStream before calling
 * GetResponseCode or GetInputStream, because HttpURLConnection sends the request once the response
 * is read.
 */
package General;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class MyHttpClient {
    final Context context;
    HttpsURLConnection urlConnection;

    /**
     * Parses one X.509 certificate from the rootca.pem asset, stores it in an empty KeyStore and
     * builds trust managers from that store.
     */
    public TrustManager[] GetTrustManager() throws Exception {
        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        AssetManager assetManager = context.getAssets();
        InputStream caInput = null;
        try {
            caInput = assetManager.open("rootca.pem");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Certificate ca;
        InputStream in = new BufferedInputStream(caInput);

        try {
            ca = cf.generateCertificate(in);
            System.out.println(ca.toString());
        } finally {
            in.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty store, which must happen before setCertificateEntry
        // or KeyStoreException is thrown.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

// Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        return trustManagers;
    }

    public MyHttpClient(boolean lan,Context ctx,String url) throws Exception{
        context=ctx;
        if (lan==true){
            final SSLContext sslContext = SSLContext.getInstance("TLS");

            // Trust only the CA bundled with the app
            sslContext
                    .init(null, GetTrustManager(), null);

            // The cast throws ClassCastException for a URL that is not https.
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            urlConnection
                    .setSSLSocketFactory(sslContext.getSocketFactory());
            // Hostname checking is left to the platform default verifier, so only the TLS trust
            // store is customized.
            urlConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });


            // 80000 ms means 80 seconds for both connect and read.
            urlConnection.setReadTimeout(80000 /* milliseconds */);
            urlConnection.setConnectTimeout(80000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("content-type",  "application/x-www-form-urlencoded");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

        } else{
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();


            // The non-lan branch uses 8-second timeouts and keeps the platform's default trust and
            // hostname checks.
            urlConnection.setReadTimeout(8000 /* milliseconds */);
            urlConnection.setConnectTimeout(8000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("content-type",  "application/x-www-form-urlencoded");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
        }
    }

    public int GetResponseCode() throws Exception{
        // Sends the request if it has not been sent yet; after that, GetOutputStream can no longer
        // be used.
        return urlConnection.getResponseCode();
    }

    public OutputStream GetOutputStream() throws Exception{

        return urlConnection.getOutputStream();
    }
    public InputStream GetInputStream() throws Exception{
        return urlConnection.getInputStream();
    }


}
