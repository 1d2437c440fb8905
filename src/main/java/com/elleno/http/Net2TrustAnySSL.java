/*
 * An X509TrustManager whose client and server checks return without throwing, so every chain
 * passes, and which advertises no accepted issuers.
 */
package com.elleno.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate; used only when Net2Client.isTrustAny() is set.
 */
public class Net2TrustAnySSL implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array rather than null, for callers that iterate it.
		return new X509Certificate[0];
	}
}
