/*
 * Builds a TLS socket factory for the Apache HTTP client whose sockets check server chains against
 * the given trust store through a wrapping trust manager. For chains of three or more
 * certificates, that wrapper also requires valid dates and a recognised issuer pattern. The
 * constructor must first load the store's default X509 trust manager with initTrustManager,
 * because the wrapper delegates every check to that field, and only then installs the wrapper into
 * the private context. Each createSocket call takes sockets from that context and limits their
 * protocols to TLSv1.1 and TLSv1.2; the layered variant also checks the host name.
 */
package es.lorlavan.paysys.Utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressWarnings("deprecation")
public class MySSLSocketFactoryCertValidate extends SSLSocketFactory {


	/**
	 * The context is requested during field initialisation, before the constructor body runs; if
	 * the protocol is unavailable, getInstance throws the NoSuchAlgorithmException that the
	 * constructor declares.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLSv1");

	public final String TAG = MySSLSocketFactoryCertValidate.class.getName();

	private X509TrustManager trustManager;


	public MySSLSocketFactoryCertValidate(KeyStore truststore)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        // The superclass keeps its own use of the store, but every socket returned below comes
        // from sslContext, so the trust decision rests on controlTrustManager.
        super(truststore);

        // Must run before the wrapper is used, since each of its methods dereferences
        // trustManager.
        initTrustManager(truststore);

		X509TrustManager controlTrustManager = new X509TrustManager() {

			@Override
			public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {

				trustManager.checkClientTrusted(x509Certificates, authType);

			}


			@Override
			public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {

				// Chains of one or two certificates get only the default path check; the extra
				// checks below read indices 0 to 2, so they need at least three entries.
				if (x509Certificates.length <= 2) {

					// Cadenas cortas: se validan con el gestor de confianza por defecto
					trustManager.checkServerTrusted(x509Certificates, authType);

				} else {

					// La cadena se valida con el gestor de confianza antes de comprobar los emisores conocidos
					trustManager.checkServerTrusted(x509Certificates, authType);

					//se obtiene el SubjectDN de los 3 certificados
					String subj1 = x509Certificates[0].getSubjectDN().toString();
					String subj2 = x509Certificates[1].getSubjectDN().toString();
					String subj3 = x509Certificates[2].getSubjectDN().toString();

					//se obtine el IssuerDN de los 3 certificados
					String issuer1 = x509Certificates[0].getIssuerDN().toString();
					String issuer2 = x509Certificates[1].getIssuerDN().toString();
					String issuer3 = x509Certificates[2].getIssuerDN().toString();

					// Any of the first three certificates that is expired or not yet valid raises
					// an exception here, which is rethrown as a CertificateException and aborts
					// the handshake.
					try {
						x509Certificates[0].checkValidity();
						x509Certificates[1].checkValidity();
						x509Certificates[2].checkValidity();
					} catch (Exception e) {
						e.printStackTrace();
						//el certificado ha expirado, se lanza una excepción
						throw new CertificateException("Certificate expired1029", e);
					}

					try {

						String[] subj = new String[]{subj1, subj2, subj3};
						String[] issuer = new String[]{issuer1, issuer2, issuer3};

						// The chain passes if either pattern matches; the bare
						// CertificateException thrown here is caught just below and rewrapped with
						// a message.
						if (!isDigiCertChain(subj, issuer) && !isKnownLorlavanChain(subj, issuer)) {

							throw new CertificateException();

						}

					} catch (Exception e) {

						e.printStackTrace();

						//El certificado o el numero de certificados en la cadena no es válido, se lanza una excepcion
						throw new CertificateException("Cadena de certificados no válida 1029", e);
					}
				}
			}


			// Accepts when any single test holds: the first issuer CN or the second subject CN
			// names one of the two server CAs, a root CN appears in positions 1 or 2, or every
			// subject or every issuer carries the given O and OU. Both arrays hold exactly the
			// first three certificates.
			private boolean isKnownLorlavanChain(String[] subj, String[] issuer) {

				return (getDnPart(0, issuer[0]).equals("LORLAVAN-AC-Servidores-C1"))
						|| (getDnPart(0, subj[1]).equals("LORLAVAN-AC-Servidores-C1"))

						|| (getDnPart(0, issuer[0]).equals("LORLAVAN-AC-Servidores-C2"))
						|| (getDnPart(0, subj[1]).equals("LORLAVAN-AC-Servidores-C2"))

						|| (getDnPart(0, issuer[1]).equals("LORLAVAN-AC-Raiz-C"))
						|| (getDnPart(0, subj[2]).equals("LORLAVAN-AC-Raiz-C"))
						|| (getDnPart(0, issuer[2]).equals("LORLAVAN-AC-Raiz-C"))


						|| allMatchOrganization(subj, "LORLAVAN", "PKI")
						|| allMatchOrganization(issuer, "LORLAVAN", "PKI");
			}


			// Maps index 0, 1 and 2 to the CN, O and OU prefixes and never returns null; with dn
			// "CN=A, O=B, OU=C", index 0 gives "A" through extractDnField, while index 2 finds no
			// comma after "OU=", so substringAfter yields "C". An absent field gives "".
			private String getDnPart(int index, String dn) {

				String[] dnPartNames = {"CN=", "O=", "OU="};

				return extractDnField(dn, dnPartNames[index]) != null ? extractDnField(dn, dnPartNames[index])
						: substringAfter(dn, dnPartNames[index]) != null ? substringAfter(dn, dnPartNames[index])
						: "";

			}


			// Returns the text between the first occurrence of fieldPrefix and the next comma, or
			// null when the prefix is absent or starts the last field, which lets getDnPart fall
			// back to substringAfter.
			private String extractDnField(final String dn, final String fieldPrefix) {

				if ((dn != null) && (fieldPrefix != null)) {

					final int prefixIndex = dn.indexOf(fieldPrefix);

					if (prefixIndex != -1) {

						final int fieldEndIndex = dn.indexOf(",", prefixIndex + fieldPrefix.length());

						if (fieldEndIndex != -1) {

							return dn.substring(prefixIndex + fieldPrefix.length(), fieldEndIndex);

						}
					}
				}

				return null;
			}


			// Every test must hold: fixed CNs for the intermediate and root in positions 0 to 2,
			// and matching O and OU for all three issuers and for subjects 1 and 2; issuerSubjects
			// drops the leaf subject from that organisation check.
			private boolean isDigiCertChain(String[] subj, String[] issuer) {

				String[] issuerSubjects = new String[subj.length - 1];
				System.arraycopy(subj, 1, issuerSubjects, 0, subj.length - 1);

				return (getDnPart(0, issuer[0]).equals("DigiCert SHA2 Extended Validation Server CA"))
						&& (getDnPart(0, subj[1]).equals("DigiCert SHA2 Extended Validation Server CA"))
						&& (getDnPart(0, issuer[1]).equals("DigiCert High Assurance EV Root CA"))
						&& (getDnPart(0, subj[2]).equals("DigiCert High Assurance EV Root CA"))
						&& (getDnPart(0, issuer[2]).equals("DigiCert High Assurance EV Root CA"))
						&& allMatchOrganization(issuerSubjects, "DigiCert Inc", "www.digicert.com")
						&& allMatchOrganization(issuer, "DigiCert Inc", "www.digicert.com");
			}


			private boolean isNullOrEmpty(final CharSequence str) {

				return (str == null || str.length() == 0);

			}


			// Returns true for an empty array; otherwise it returns false as soon as one
			// principal's O or OU differs, using exact equals.
			private boolean allMatchOrganization(String[] principals, final String o, final String ou) {

				for (String principal : principals) {

					if (!getDnPart(1, principal).equals(o) || !getDnPart(2, principal).equals(ou)) {

						return false;

					}

				}

				return true;

			}


			// Unlike extractDnField, this keeps everything after the separator, including any
			// later fields; null or empty input is returned unchanged, and a missing separator
			// gives "".
			private String substringAfter(final String str, final String separator) {

				if (isNullOrEmpty(str)) {
					return str;
				}

				if (separator == null) {
					return "";
				}

				int index = str.indexOf(separator);

				// if not found, return empty string
				if (index == -1) {
					return "";
				}

				// return the rest of the string
				return str.substring(index + separator.length());

			}


			@Override
			public X509Certificate[] getAcceptedIssuers() {

				return trustManager.getAcceptedIssuers();

			}
		};


		// If init fails, the exception only reaches Log.e, which writes nothing unless debug
		// logging is enabled.
		try {

			sslContext.init(null, new TrustManager[]{controlTrustManager}, null);

		} catch (KeyManagementException e) {

			Log.e("KeyManagementException", e.getLocalizedMessage(), e);

		}
	}

	private void initTrustManager(KeyStore truststore) throws KeyManagementException, NoSuchAlgorithmException {

		try {

			// Uses the platform's default algorithm and takes the first manager returned, cast to
			// X509TrustManager; a KeyStoreException is rethrown as KeyManagementException carrying
			// only its message.
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());

			trustManagerFactory.init(truststore);

			TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();

			trustManager = (X509TrustManager) trustManagers[0];

		} catch (KeyStoreException e) {

			throw new KeyManagementException(e.getMessage());

		}

	}

	/**
	 * Non-SSL sockets pass through unchanged; SSL sockets are limited to TLSv1.1 and TLSv1.2
	 * before any handshake, replacing the context's default set.
	 */
	private Socket enableTlsProtocols(Socket socket) {

		if (socket instanceof SSLSocket) {

			((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});

		}

		return socket;

	}

	@Override
	public Socket createSocket() throws IOException {

		return enableTlsProtocols(sslContext.getSocketFactory().createSocket());

	}


	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

		// Layers TLS over an already connected socket; the verifier then compares host with the
		// peer certificate and throws an IOException on mismatch.
		Socket sslSocket = enableTlsProtocols(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));

		// Como en la conexión directa, el certificado ha de ser del host pedido
		getHostnameVerifier().verify(host, (SSLSocket) sslSocket);

		return sslSocket;

	}
}
