/*
 * Builds an X509 trust manager that accepts a server only under three conditions: its leading
 * certificates are within their dates, they match one of two fixed chains by CN, O and OU, and
 * they also pass the platform's default check. allowSSLValidatedCertificates loads an empty key
 * store and derives the static trustManager from it for client checks and accepted issuers. It
 * then wraps the custom server checks in an anonymous manager and initializes a TLSv1 SSLContext
 * with it. Failures while building are logged and not rethrown.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import es.lorlavan.paysys.Utils.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RedCLSSSLConection {
    public final String TAG = getClass().getName();
    /**
     * Replaced on every allowSSLValidatedCertificates call. The anonymous manager hands client
     * checks and getAcceptedIssuers to it.
     */
    private static X509TrustManager trustManager;

    private static void initTrustManager(KeyStore keyStore) throws KeyManagementException,
            NoSuchAlgorithmException {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            trustManagerFactory.init(keyStore);
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (KeyStoreException e) {
            // A KeyStoreException from init is rethrown as KeyManagementException, so callers
            // handle a single type.
            throw new KeyManagementException(e.getMessage());
        }
    }

    public static void allowSSLValidatedCertificates() {

        KeyStore keyStore = null;
        try {

            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store instead of reading one, so the
            // static manager is built from a store with no certificates.
            keyStore.load(null, null);
            initTrustManager(keyStore);

            X509TrustManager tm = new X509TrustManager() {

                // validatedCertsNames drops the leaf subject, so only the intermediate and root
                // subjects, plus all three issuers, must carry the fixed O and OU values. The CN
                // checks tie each issuer to the next certificate's subject and require a
                // self-issued root.
                private boolean matchesDigiCertChain(String[] certsNames, String[] certsIssuers) {
                    String[] validatedCertsNames = new String[certsNames.length - 1];
                    System.arraycopy(certsNames, 1, validatedCertsNames, 0, certsNames.length -1);
                    return (
                                       getDistinguishedField(0, certsIssuers[0]).equals("DigiCert SHA2 Extended Validation Server CA")
                                    && getDistinguishedField(0, certsNames[1]).equals("DigiCert SHA2 Extended Validation Server CA")
                                    && getDistinguishedField(0, certsIssuers[1]).equals("DigiCert High Assurance EV Root CA")
                                    && getDistinguishedField(0, certsNames[2]).equals("DigiCert High Assurance EV Root CA")
                                    && getDistinguishedField(0, certsIssuers[2]).equals("DigiCert High Assurance EV Root CA")
                                    && allCertsMatch(validatedCertsNames, "DigiCert Inc", "www.digicert.com")
                                    && allCertsMatch(certsIssuers, "DigiCert Inc", "www.digicert.com")
                    );
                }

                // Examina un campo distinguido en busca de una clave concreta y devuelve su valor.
                // Si no existe la clave especificada, devuelve una cadena vacía.
                private String getDistinguishedField (int position, String certIssuer) {
                    // Position 0, 1 or 2 selects CN=, O= or OU=.
                    String[] keys = { "CN=", "O=", "OU=" };
                    String field = "";
                    if (findFieldValue(certIssuer, keys[position]) != null) field = findFieldValue(certIssuer, keys[position]);
                    else if (extractField(certIssuer, keys[position]) != null) field = extractField(certIssuer, keys[position]);

                    return field;
                }

                private String extractField (String certIssuer, String key)
                {
                    // Retorna cadena nula o vaciá sin procesar
                    if (isEmpty(certIssuer))
                        return certIssuer;

                    if (key == null)
                        return "";

                    // Ubicar la clave
                    int index = certIssuer.indexOf(key);

                    // Llave no encontrada
                    if (index == -1)
                        return "";

                    // Desplazar puntero tras la clave
                    certIssuer = certIssuer.substring(index + key.length());

                    return certIssuer;
                }

                // Fails on the first DN whose O or OU differs, so every entry must match both
                // values.
                private boolean allCertsMatch(String[] certsNames, String matchWithO, String matchWithOU) {

                    for(String certIssuer : certsNames) {
                        // Solo se están examinando los campos que nos interesan
                        String fieldO = getDistinguishedField(1, certIssuer);
                        String fieldOU = getDistinguishedField(2, certIssuer);

                        if (!fieldO.equals(matchWithO) || !fieldOU.equals(matchWithOU)) {
                            return false;
                        }
                    }
                    return true;
                }

                private boolean isEmpty(CharSequence str) {
                    if (str == null || str.length() == 0)
                        return true;
                    else
                        return false;
                }

                private String findFieldValue(String input, String key) {
                    if (input == null || key == null)
                        return null;
                    // Ubicar la clave
                    int start = input.indexOf(key);
                    // si hemos encontrado la clave, buscar la coma
                    if (start != -1) {

                        // The comma search starts after the key, so a comma earlier in the DN is
                        // not used.
                        int end = input.indexOf(",", start+key.length());
                        // Si hemos encontrado la coma, devolver el subtexto
                        if (end != -1) {
                            return input.substring(start+key.length(), end);
                        }
                    }
                    return null;
                }

                // Either of two intermediate CNs is accepted, provided the leaf's issuer names the
                // same one. Unlike the other chain check, the leaf subject must also carry the
                // fixed O and OU.
                private boolean matchesLorlavanChain(String[] certsNames, String[] certsIssuers) {
                    return(
                        (getDistinguishedField(0, certsIssuers[0]).equals("LORLAVAN-AC-Servidores-C1") &&
                        getDistinguishedField(0, certsNames[1]).equals("LORLAVAN-AC-Servidores-C1") ||
                        getDistinguishedField(0, certsIssuers[0]).equals("LORLAVAN-AC-Servidores-C2") &&
                        getDistinguishedField(0, certsNames[1]).equals("LORLAVAN-AC-Servidores-C2")) &&
                        getDistinguishedField(0, certsIssuers[1]).equals("LORLAVAN-AC-Raiz-C") &&
                        getDistinguishedField(0, certsNames[2]).equals("LORLAVAN-AC-Raiz-C") &&
                        getDistinguishedField(0, certsIssuers[2]).equals("LORLAVAN-AC-Raiz-C") &&
                        allCertsMatch(certsNames, "LORLAVAN", "PKI") &&
                        allCertsMatch(certsIssuers, "LORLAVAN", "PKI")
                    );
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {

                    // Client certificates are judged only by the manager built from the empty
                    // store.
                    trustManager.checkClientTrusted(chain, authType);
                }

                // Reads indexes 0 and 1 without a guard, so the chain must hold at least two
                // certificates. With exactly two, the second certificate's issuer DN fills both
                // root slots, and the self-issued root check compares it with itself.
                @Override
                public void checkServerTrusted(
                        X509Certificate[] certs, String authType)
                        throws CertificateException {

                    // Lista de DN de los certificados raíz, intermedios y finales
                    // (si el servidor no envía la raíz, su DN es el emisor del intermedio)
                    String certsNames[] = {
                            certs[0].getSubjectDN().toString(),
                            certs[1].getSubjectDN().toString(),
                            (certs.length > 2 ? certs[2].getSubjectDN() : certs[1].getIssuerDN()).toString()};

                    //Lista de DN de los emisores de los certificados raíz, intermedios y finales
                    String certsIssuers[] = {
                            certs[0].getIssuerDN().toString(),
                            certs[1].getIssuerDN().toString(),
                            (certs.length > 2 ? certs[2] : certs[1]).getIssuerDN().toString()};

                    // Confirmamos que los certificados son válidos
                    try {
                        // Only the two or three certificates named above are date-checked; a
                        // failure surfaces as a CertificateException carrying the original cause.
                        certs[0].checkValidity();
                        certs[1].checkValidity();
                        if (certs.length > 2) certs[2].checkValidity();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        throw new CertificateException("Certificate expired1029", e);
                    }

                    // Dos modos de validar éxito
                    // Comprobar cadena certificación contra una cadena conocida
                    // O comprobar los campos O y OU de la cadena de certificados
                    try {

                        // This exception is thrown inside the try, so the catch below wraps it
                        // like any other error.
                        if (!matchesDigiCertChain(certsNames, certsIssuers) && !matchesLorlavanChain(certsNames, certsIssuers) )
                            throw new CertificateException();

                        // La cadena debe llevar además a una CA de confianza del sistema
                        TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // A null key store makes the factory use the platform's default CA set. A
                        // chain with matching names but a root outside that set is still refused.
                        systemFactory.init((KeyStore) null);
                        ((X509TrustManager) systemFactory.getTrustManagers()[0]).checkServerTrusted(certs, authType);

                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        throw new CertificateException("Cadena de certificados no válida 1029", e);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Reports the static manager's issuers, not the platform CAs that
                    // checkServerTrusted consults.
                    return trustManager.getAcceptedIssuers();
                }
            };

            // Only TLSv1 is requested, and the custom manager is the only trust manager given.
            SSLContext sslcontext = SSLContext.getInstance("TLSv1");

            sslcontext.init(null, new TrustManager[] { tm }, null);
        } catch (KeyStoreException e) {
            // Each failure is logged and swallowed, so the method returns normally either way and
            // callers get no sign that setup failed.
            Log.e("", e.getLocalizedMessage(), e);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e("", e.getLocalizedMessage(), e);
            e.printStackTrace();
        } catch (CertificateException e) {
            Log.e("", e.getLocalizedMessage(), e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("", e.getLocalizedMessage(), e);
            e.printStackTrace();
        } catch (KeyManagementException kme) {
            kme.printStackTrace();
            Log.e("allowAllSSL", kme.toString());
        }
    }

}
