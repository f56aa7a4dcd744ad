package es.lorlavan.paysys.Utils;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLException;

import org.junit.Test;

import stubs.PaymentServicesServer;

public class MySSLSocketFactoryCertValidateTest {

    /** A connection layered on a tunnel (as through a proxy) takes the host check of a direct one. */
    @Test(expected = SSLException.class)
    public void aLayeredConnectionRefusesACertificateOfAnotherHost() throws Exception {
        PaymentServicesServer server = new PaymentServicesServer(PaymentServicesServer.PORT);
        // A plain TCP socket to the stub stands in for a proxy tunnel. TLS layered on it under
        // another host name must fail with SSLException.
        try (Socket tunnel = new Socket(InetAddress.getLoopbackAddress(), PaymentServicesServer.PORT)) {
            new MySSLSocketFactoryCertValidate((KeyStore) null)
                    .createSocket(tunnel, "other.payments.example", PaymentServicesServer.PORT, true);
        } finally {
            // The stub is stopped whether or not the expected exception was thrown.
            server.stop();
        }
    }
}
