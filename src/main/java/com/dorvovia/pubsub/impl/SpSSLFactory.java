package com.dorvovia.pubsub.impl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * SSL factory to get one and only one instance of SSLContext
 * for the platform, optionally initialized with the platform's
 * default server certificate validation.
 * 
 */
class SpSSLFactory {

	// static so that all callers share the same SSL context
	private static SSLContext sslContext = null;

	private SpSSLFactory() {}

	/**
	 * For first call, creates the SSL context, initializes it with the
	 * default TrustManager and, if requested, installs it for HttpsUrlConnection.
	 * @param setHttpsDefault if true install the context as the HTTPS default
     * @return 0 or error code for the failure
	 */
	static synchronized int init (boolean setHttpsDefault) {
	// iResult stays 0 when the context already exists.
	int iResult = 0;

		// initialize
		if (sslContext == null) {
			try {
				// On any failure sslContext is reset to null, so a later call starts again from
				// scratch.
				sslContext = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException e) {
				sslContext = null;
				return -209;
			}
	
			if((iResult = initWithDefaultTrustManagers(sslContext)) != 0) {
				sslContext = null;
				return iResult;
			}
			// When setHttpsDefault is false the context is initialized but not installed as the HTTPS
			// default.
			if(setHttpsDefault) {
				if((iResult = installAsHttpsDefault(sslContext)) != 0) {
					sslContext = null;
					return iResult;
				}
			}
			
		}
		return iResult;
	}

	/**
	 * Layers an SSL socket over an existing socket connected to the server.
	 *
	 * @param s socket that will be converted to an SSLSocket
	 * @param host server host name
	 * @param port server port
	 * @param autoClose close underlying socket when SSL socket is closed if true
	 * @return SSLSocket that will replace socket created by adapter
	 * @exception IOException if the SSL socket cannot be created
	 */
	static Socket createSocket (Socket s, String host, int port,
								boolean autoClose) throws IOException {
		// Requires a successful init first, since sslContext is null until then; a failed init
		// is reported here to the encrypted connection that needs it.
		if (sslContext == null) {
			throw new IOException(SpUtils.getErrorMessage(-209));
		}
		return sslContext.getSocketFactory().createSocket(s, host, port,
								autoClose);
	}


	/* Initializes the context with the platform's default trust managers */
	private static int initWithDefaultTrustManagers (SSLContext sslContext) {
		// Install the context using the default trust managers
		try {
			// Null key and trust managers make the context use the JSSE defaults.
			sslContext.init(null, null, new SecureRandom());
		} catch (KeyManagementException ke) {
			return -208;
		}

		return 0;
	}

	/* Installs the context as HTTPS default, keeping the default host name verifier */
	private static int installAsHttpsDefault (SSLContext sslContext) {
		// Install the default SSL Socket Factory class
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		// The factory installed above becomes the default for every HttpsURLConnection in the JVM.
		// The host name verifier is left unchanged.
		return 0;
	}
}
