package st.ata.mc.exim;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import st.ata.util.X;

/**
 * Sockets for servers reached over SSL. They trust what the JVM trusts (javax.net.ssl.trustStore).
 */
public class SecurableConnection
{
	/** Its createSocket() gives an unconnected SSLSocket. */
	public static SSLSocketFactory getSSLFactory()
	{
		try {
			return SSLContext.getDefault().getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked, because without a default SSL context no secure socket can be
			// made.
			throw X.toRTE(e);
		}
	}

	/** An unconnected SSLSocket that checks the server's name against its certificate. */
	public static Socket createSocket() throws IOException
	{
		SSLSocket socket = (SSLSocket) getSSLFactory().createSocket();
		SSLParameters params = socket.getSSLParameters();
		// Without this the socket checks the certificate chain but not that it names the host. The
		// check runs at handshake against the name the socket connects to.
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		return socket;
	}
}
