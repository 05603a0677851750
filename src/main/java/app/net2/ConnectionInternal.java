package app.net2;

import app.http.HttpCodec;
import app.http.StreamAllocation;

import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.internal.http.RouteException;
import com.squareup.okhttp.m_2;
import com.squareup.okhttp.q_2;
import com.squareup.okhttp.r_2;

import java.io.IOException;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

public abstract class ConnectionInternal
{

	public static ConnectionInternal instance;

	public static final Logger logger= Logger.getLogger(q_2.class.getName());

	public abstract void addLenient(m_2.b_2 builder, String line);

	public abstract ResponseProcessor getRouteDatabase(q_2 connectionPool);

	public abstract ListItem getConnectionCache(q_2 connectionPool);

	public abstract BookManager getConnectionPool(q_2 connectionPool);

	public abstract void setConnectionOwner(com.squareup.okhttp.h_2 requestCallbacks, com.squareup.okhttp.g_2 connection);

	public abstract boolean isReadable(com.squareup.okhttp.g_2 pooled);

	public abstract void releaseConnection(com.squareup.okhttp.g_2 connection, StreamAllocation streamAllocation);

	public abstract void connectWithEngine(q_2 connectionPool, com.squareup.okhttp.g_2 connection, StreamAllocation streamAllocation, r_2 route) throws RouteException;

	public abstract void setProtocol(com.squareup.okhttp.g_2 connection, Protocol selectedProtocol);

	public abstract boolean isSpdyConnection(com.squareup.okhttp.g_2 connection);

	public abstract HttpCodec newCodec(com.squareup.okhttp.g_2 connection, StreamAllocation streamAllocation) throws IOException;

	public abstract int getHttpMinorVersion(com.squareup.okhttp.g_2 conn);

	public abstract void applySpec(com.squareup.okhttp.i_2 connectionSpec, SSLSocket sslSocket, boolean isFallback);

}
