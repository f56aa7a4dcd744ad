/*
 * SSL socket factory set up for a single HttpsURLConnection. The public constructor builds a TLSv1
 * context whose trust manager checks each server certificate's dates and then the system trust
 * store. It installs that context on the connection, wrapping it on older Android versions so that
 * created sockets enable TLSv1.1 and TLSv1.2. It also sets a hostname verifier that delegates to
 * the default. Each createSocket call takes a socket from the context's factory and restricts its
 * protocols.
 */
package es.lorlavan.paysys.Utils;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLSocketFactoryValidate extends SSLSocketFactory {

    public final String TAG = SSLSocketFactoryValidate.class.getName();

    private SSLContext sslContext = null;
    private SSLSocketFactory delegateFactory;

    /**
     * Built over an empty key store in the public constructor. It answers the client-certificate
     * checks and the accepted issuers, but not the server checks.
     */
    private X509TrustManager defaultTrustManager;
    private X509TrustManager validatingTrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(x509Certificates, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            // Every certificate in the chain must be within its validity dates. Any failure
            // becomes one CertificateException before the system store is consulted.
            for (X509Certificate cert : certs) {
                try {
                    cert.checkValidity();
                } catch (Exception e) {
                    throw new CertificateException("Certificate not valid or trusted1029");
                }
            }
            // The chain must also lead to a CA trusted by the system
            getSystemTrustManager().checkServerTrusted(certs, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    };

    public SSLSocketFactoryValidate(HttpsURLConnection httpsURL) throws KeyManagementException, NoSuchAlgorithmException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty key store, not one read
            // from disk.
            keyStore.load(null, null);

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            TrustManager[] trustManagers = factory.getTrustManagers();
            // Only the first manager the factory returns is used, and the cast assumes it is an
            // X509TrustManager.
            defaultTrustManager = (X509TrustManager) trustManagers[0];

            // Only validatingTrustManager is passed in. Null key managers mean no client
            // certificate is offered, and a null SecureRandom leaves the default source.
            sslContext = SSLContext.getInstance("TLSv1");
            sslContext.init(null, new TrustManager[]{validatingTrustManager}, null);
            delegateFactory = sslContext.getSocketFactory();

            // KITKAT is API level 19. Up to that level the connection gets a wrapper whose sockets
            // have TLSv1.1 and TLSv1.2 enabled; later levels take the context's factory unchanged.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                httpsURL.setSSLSocketFactory(new SSLSocketFactoryValidate(sslContext.getSocketFactory()));
            } else {
                httpsURL.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            // Keeps the platform default hostname check, read at verify time, for this connection
            // only.
            httpsURL.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
        } catch (CertificateException e) {
            // The three checked failures from key store setup are rethrown as
            // KeyManagementException carrying only the message, so the original cause is not
            // chained.
            throw new KeyManagementException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (IOException e) {
            throw new KeyManagementException(e.getMessage());
        }
    }

    private SSLSocketFactoryValidate(SSLSocketFactory delegate) throws KeyManagementException, NoSuchAlgorithmException {
        this.delegateFactory = delegate;

        // At this point sslContext still holds its field initializer, null, so the wrapper always
        // builds its own TLSv1 context on its own validatingTrustManager. The passed delegate only
        // supplies the cipher suite lists.
        if (sslContext == null) {
            sslContext = SSLContext.getInstance("TLSv1");
            sslContext.init(null, new TrustManager[]{validatingTrustManager}, null);
        }
    }

    private static X509TrustManager getSystemTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trusted CA
            // certificates. The factory is rebuilt on every server check.
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    private Socket enableTlsProtocols(Socket sslSocket) {
        if (sslSocket instanceof SSLSocket) {
            // The enabled protocols are replaced with exactly these two. Sockets that are not
            // SSLSockets are returned untouched.
            String[] protocols = new String[]{"TLSv1.1", "TLSv1.2"};
            ((SSLSocket)sslSocket).setEnabledProtocols(protocols);
        }
        return sslSocket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Each overload asks the context for its factory on every call and passes the new socket
        // through enableTlsProtocols before returning it.
        return enableTlsProtocols(sslContext.getSocketFactory().createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTlsProtocols(sslContext.getSocketFactory().createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTlsProtocols(sslContext.getSocketFactory().createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTlsProtocols(sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTlsProtocols(sslContext.getSocketFactory().createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suite lists come from the delegate factory, not from sslContext, which
        // createSocket uses.
        return delegateFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegateFactory.getSupportedCipherSuites();
    }

}
