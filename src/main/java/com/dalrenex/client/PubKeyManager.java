package com.dalrenex.client;

import com.dalrenex.cloud.FileOpenInManager;
import com.dalrenex.cloud.MainActivity;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when the public key of its certificate matches one of the pins in
 * MainActivity.m_certpins (the hex of the encoded public key, compared ignoring case).
 */
public class PubKeyManager implements X509TrustManager
{
	public PubKeyManager()
	{
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		if (chain == null || chain.length == 0)
			throw new CertificateException("No server certificate");
		chain[0].checkValidity();
		String key = FileOpenInManager.byteArrayToHexString(chain[0].getPublicKey().getEncoded());
		if (MainActivity.m_certpins != null)
		{
			for (String pin : MainActivity.m_certpins)
			{
				if (pin.equalsIgnoreCase(key))
					return;
			}
		}
		throw new CertificateException("Server public key does not match a pinned key");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		throw new CertificateException("Client certificates are not accepted");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
