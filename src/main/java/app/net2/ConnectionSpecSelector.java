/*
 * Chooses TLS connection specs in list order across connection attempts. Each
 * configureSecureSocket call takes the next spec that is compatible with the socket and applies it
 * through ConnectionInternal.instance. After a failure, shouldRetry says whether another attempt
 * is worthwhile. Because state carries over between calls, the same instance has to be used for
 * every attempt.
 */
package app.net2;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import com.squareup.okhttp.ConnectionSpec;

public final class ConnectionSpecSelector
{
	private final List<ConnectionSpec>	connectionSpecs;
	private int nextModeIndex= 0;
	private boolean isFallbackPossible;
	private boolean isFallback;

	public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs)
	{
		this.connectionSpecs= connectionSpecs;
	}

	private boolean hasCompatibleSpec(SSLSocket socket)
	{
		for(int i= nextModeIndex; i < connectionSpecs.size(); i++)
		{
			ConnectionSpec connectionSpec= connectionSpecs.get(i);
			if(connectionSpec.isCompatible(socket))
			{
				return true;
			}
		}
		return false;
	}

	public ConnectionSpec configureSecureSocket(SSLSocket sslSocket) throws IOException
	{
		ConnectionSpec socketSpec= null;
		int i= nextModeIndex;
		final int length= connectionSpecs.size();
		for(; i < length; i++)
		{
			ConnectionSpec connectionSpec= connectionSpecs.get(i);
			if(connectionSpec.isCompatible(sslSocket))
			{
				socketSpec= connectionSpec;
				// Resuming after the chosen spec makes the next call skip it: with specs A and B
				// both compatible, the first call picks A and the second picks B.
				nextModeIndex= i + 1;
				break;
			}
		}

		if(socketSpec == null)
		{
			throw new UnknownServiceException(
					"Unable to find acceptable protocols. isFallback=" + isFallback + ", modes="
							+ connectionSpecs + ", supported protocols="
							+ Arrays.toString(sslSocket.getEnabledProtocols()));
		}

		// shouldRetry returns this value for retryable TLS failures.
		isFallbackPossible= hasCompatibleSpec(sslSocket);

		ConnectionInternal.instance.applySpec(socketSpec, sslSocket, isFallback);

		return socketSpec;
	}

	public boolean shouldRetry(IOException e)
	{
		// Marks later attempts as fallbacks. Protocol, interruption, peer-verification and
		// certificate-caused handshake failures never retry. Other handshake failures and
		// SSLProtocolException retry only when a later compatible spec remains, and anything else
		// returns false.
		isFallback= true;
		if(!(e instanceof ProtocolException))
		{
			if(!(e instanceof InterruptedIOException))
			{
				boolean tlsFailure= e instanceof SSLHandshakeException;
				if(!tlsFailure || !(e.getCause() instanceof CertificateException))
				{
					if(!(e instanceof SSLPeerUnverifiedException))
					{
						return tlsFailure || e instanceof SSLProtocolException
								? isFallbackPossible
								: false;
					}
				}
			}
		}
		return false;
	}
}
