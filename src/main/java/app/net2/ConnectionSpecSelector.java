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

public final class ConnectionSpecSelector
{
	private final List<com.squareup.okhttp.i_2>	connectionSpecs;
	private int nextModeIndex= 0;
	private boolean isFallbackPossible;
	private boolean isFallback;

	public ConnectionSpecSelector(List<com.squareup.okhttp.i_2> connectionSpecs)
	{
		this.connectionSpecs= connectionSpecs;
	}

	private boolean hasCompatibleSpec(SSLSocket socket)
	{
		for(int i= nextModeIndex; i < connectionSpecs.size(); i++)
		{
			com.squareup.okhttp.i_2 connectionSpec= connectionSpecs.get(i);
			if(connectionSpec.f(socket))
			{
				return true;
			}
		}
		return false;
	}

	public com.squareup.okhttp.i_2 configureSecureSocket(SSLSocket sslSocket) throws IOException
	{
		com.squareup.okhttp.i_2 socketSpec= null;
		int i= nextModeIndex;
		final int length= connectionSpecs.size();
		for(; i < length; i++)
		{
			com.squareup.okhttp.i_2 connectionSpec= connectionSpecs.get(i);
			if(connectionSpec.f(sslSocket))
			{
				socketSpec= connectionSpec;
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

		isFallbackPossible= hasCompatibleSpec(sslSocket);

		ConnectionInternal.instance.applySpec(socketSpec, sslSocket, isFallback);

		return socketSpec;
	}

	public boolean shouldRetry(IOException e)
	{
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
