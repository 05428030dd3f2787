/*
 * Finds server certificates that the local Java truststore does not yet trust and adds them to it.
 * getKnownTrustStore loads jssecacerts, or cacerts when that file is absent, from the JRE security
 * directory. getCertificate uses that store for a handshake with a host and returns the untrusted
 * certificates of its chain. saveCertificatesToTrustStore adds them to the same KeyStore and
 * writes it over the same file. The KeyStore from the first call feeds the other two, with the
 * same password, and the static SSLContext is replaced on every getCertificate call.
 */
package com.calsator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrustStoreUtils {


	static final Logger LOGGER = LogManager.getLogger(TrustStoreUtils.class);
	private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();
	/**
	 * Rebuilt by each getCertificate call, so every caller shares and overwrites the same field.
	 */
	private static SSLContext context;



	public static KeyStore getKnownTrustStore(String password) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException{
		KeyStore ksKnown = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = null;

		// Creating the known keystore based on the cacerts or jssecacerts file
		File systemSecurityDir = getJavaTrustStoreDirPath();
		// jssecacerts takes precedence when it exists; saveCertificatesToTrustStore makes the same
		// choice, so the file loaded and the file written match.
		File trustStoreFile = new File(systemSecurityDir, "jssecacerts");

		if (!trustStoreFile.exists()) {
			trustStoreFile = new File(systemSecurityDir, "cacerts");
		}

		/*loading the trust store file into the known key store*/
		try {
			in = new FileInputStream(trustStoreFile);
			// The password checks the store's integrity; a wrong one makes load throw an
			// IOException.
			ksKnown.load(in, password.toCharArray());
		} catch (FileNotFoundException e) {
			LOGGER.error("The TrustStore was not found!");
			throw e;
		}finally{
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				LOGGER.error(e.getMessage(),e);
			}
		}

		return ksKnown;

	}


	public static File getJavaTrustStoreDirPath() {
		String fileSeparator = File.separator;
		// Example: with java.home set to /opt/jre this gives /opt/jre/lib/security.
		return new File(
				System.getProperty("java.home")
				+ fileSeparator + "lib" + fileSeparator + "security"
				);
	}


	public static Set<X509Certificate> getCertificate(KeyStore ksKnown, String host,
			int port) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, CertificateEncodingException, InvalidNameException, IOException{

		context = SSLContext.getInstance("TLS");

		Set<X509Certificate> certsToSave = new HashSet<X509Certificate>();

		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(ksKnown);
		// The first trust manager from the default factory is cast to X509TrustManager and
		// wrapped, so the chain is recorded when it rejects the server.
		final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory
				.getTrustManagers()[0];
		SavingTrustManager tm = new SavingTrustManager(
				defaultTrustManager);
		context.init(null, new TrustManager[] { tm }, null);
		SSLSocketFactory factory = context.getSocketFactory();

		LOGGER.info("Opening connection to " + host + ":" + port);
		SSLSocket sslSocket = null;
		try {
			sslSocket = (SSLSocket) factory.createSocket(host, port);
			// Reads during the handshake time out after 10000 ms, that is 10 seconds.
			sslSocket.setSoTimeout(10000);

			LOGGER.info("... starting SSL handshake ...");
			
			/* Starting the SSL handshake */
			
			sslSocket.startHandshake();
			LOGGER.info("No errors, certificate is already trusted");

		} catch (SSLException e) {
			// An SSLException is the expected outcome for an untrusted server. It is swallowed so
			// the chain recorded by SavingTrustManager can be read below. It must be caught before
			// IOException, its superclass, as must the socket exceptions.
			LOGGER.error(e.getMessage(),e);
		} catch (ConnectException e) {
			LOGGER.error(e.getMessage(),e);
			throw e;
		} catch (SocketException e) {
			LOGGER.error(e.getMessage(),e);
			throw e;
		} catch (UnknownHostException e) {
			LOGGER.error(e.getMessage(),e);
			// The rethrown exception carries only the host text in a new message and drops the
			// original cause.
			throw new UnknownHostException("The host "+e.getMessage()+" Is Unknown.");
		} catch (IOException e) {
			LOGGER.error(e.getMessage(),e);
			throw e;
		}finally{

			try {
				if (sslSocket != null){
					sslSocket.close();
				}
			} catch (IOException e) {
				LOGGER.error(e.getMessage(),e);
			}

		}

		// newCerts is filled only when validation failed, so a successful handshake gives an empty
		// array and an empty result.
		X509Certificate[] chain = tm.newCerts.toArray(new X509Certificate[0]);
		if (chain.length > 0) {
			LOGGER.debug("Server sent " + chain.length + " certificate(s):");
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];

				LOGGER.debug(" "+ (i + 1) + "Subject: " + cert.getSubjectDN());
				LOGGER.debug("Issuer: " + cert.getIssuerDN());
				LOGGER.debug("CN: " + getCommonName(cert));

				sha1.update(cert.getEncoded());
				// digest() resets the digest after each use, so every certificate gets its own
				// fingerprint; these values are only logged.
				LOGGER.debug("SHA 1: " + DatatypeConverter.printHexBinary(sha1.digest()));

				md5.update(cert.getEncoded());
				LOGGER.debug("MD5: " + DatatypeConverter.printHexBinary(md5.digest()));

				// Checking to see if the certificate is already in the known key
				// store (jssecacerts or cacerts)
				if (ksKnown.getCertificateAlias(cert) != null) {
					LOGGER.info("Certificate Known!");
				} else {
					certsToSave.add(cert);
				}

			}
		}
		
		return certsToSave;
	}
	
	
	
	public static void saveCertificatesToTrustStore(Set<X509Certificate> certsToSave, KeyStore ksKnown, String alias, String password) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException{

		OutputStream out = null;

		// An empty set writes nothing and leaves the file untouched.
		if (!certsToSave.isEmpty()) {
			/*
			 * 
			 * We only save the certificates that are not already in the
			 * known key store
			 */
			int certCount = 0;
			String newAlias = null;
			for (X509Certificate cert : certsToSave) {
				// Example: alias srv with three certificates gives srv1, srv2 and srv3, and with
				// one it stays srv. HashSet order decides which certificate gets which number.
				// setCertificateEntry replaces any entry already stored under that alias.
				if (certsToSave.size() > 1) {
					// add a serial number to the certificate alias if there is
					// more than one to be added
					newAlias = alias + (certCount + 1);
					certCount++;
				} else {
					newAlias = alias;
				}
				ksKnown.setCertificateEntry(newAlias, cert);
				LOGGER.debug("Certificate will be added using alias '" + newAlias + "'.");
			}

			// writes to jssecacerts, or to cacerts if jssecacerts does not exist
			File systemSecurityDir = getJavaTrustStoreDirPath();
			File jssecacertsFile = new File(systemSecurityDir,"jssecacerts");
			if (!jssecacertsFile.exists()) {
				jssecacertsFile = new File(systemSecurityDir, "cacerts");
			}

			try {
				// FileOutputStream truncates the file, and store writes the whole KeyStore, old
				// entries included, protected by the password.
				out = new FileOutputStream(jssecacertsFile);
				ksKnown.store(out, password.toCharArray());
			} catch (FileNotFoundException e) {
				LOGGER.error(e.getMessage(),e);
				throw e;
			} catch (IOException e) {
				LOGGER.error(e.getMessage(),e);
				throw e;
			} finally {

				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					LOGGER.error(e.getMessage(),e);
				}

			}
		} else {
			LOGGER.debug("No new certificates found to be added to the extra truststore.");
		}


	}


	/**
	 * Returns an empty string when the subject has no CN; if there are several, the one visited
	 * last in getRdns order wins.
	 */
	public static String getCommonName(X509Certificate cert) throws InvalidNameException {
		LdapName ldapDN = new LdapName(cert.getSubjectX500Principal().getName());
		String cn = "";
		for (Rdn rdn : ldapDN.getRdns()) {
			if (rdn.getType().equals("CN")) {
				cn = rdn.getValue().toString();
			}
		}
		return cn;
	}


	/**
	 * 
	 * The following class implements a trust manager that saves the certificates
	 * in a collection and is used to look for certificates when a handshake fails
	 *
	 */
	private static class SavingTrustManager implements X509TrustManager {

		private final X509TrustManager tm;
		/**
		 * Collects certificates for the life of this trust manager; getCertificate creates a new
		 * one on each call, so the set starts empty.
		 */
		protected Set<X509Certificate> newCerts = new HashSet<X509Certificate>();

		SavingTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return tm.getAcceptedIssuers();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// Only server validation is used here; any client check throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

			CertificateException exceptionToRethrow = null;
			try {
				tm.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				exceptionToRethrow = e;

				for (X509Certificate cert : chain) {
					// Every certificate of the rejected chain is recorded, including ones the
					// store may already hold; getCertificate filters those out.
					newCerts.add(cert);
				}
			}
			if (exceptionToRethrow != null) {
				// Rethrowing keeps the handshake failing, so this connection trusts nothing new.
				throw exceptionToRethrow;
			}
		}
	}

}
