/*
 * Declares an abstract bridge to OkHttp connection, pool and TLS operations, reached through the
 * static instance field. ConnectionSpecSelector calls through that field, so a concrete subclass
 * must be assigned to it before those calls run.
 */
package app.net2;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Connection;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Route;
import com.squareup.okhttp.internal.InternalCache;
import com.squareup.okhttp.internal.RouteDatabase;
import com.squareup.okhttp.internal.http.HttpStream;
import com.squareup.okhttp.internal.http.RouteException;
import com.squareup.okhttp.internal.http.StreamAllocation;

import java.io.IOException;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

public abstract class ConnectionInternal
{

	/**
	 * Holds the single shared implementation. ConnectionSpecSelector.configureSecureSocket
	 * dereferences it without a null check.
	 */
	public static ConnectionInternal instance;

	/**
	 * Named after ConnectionPool's class, so its records go through that logger's name.
	 */
	public static final Logger logger= Logger.getLogger(ConnectionPool.class.getName());

	public abstract void addLenient(Headers.Builder builder, String line);

	public abstract RouteDatabase getRouteDatabase(ConnectionPool connectionPool);

	public abstract InternalCache getConnectionCache(ConnectionPool connectionPool);

	public abstract ConnectionPool getConnectionPool(ConnectionPool connectionPool);

	public abstract void setConnectionOwner(Callback requestCallbacks, Connection connection);

	public abstract boolean isReadable(Connection pooled);

	public abstract void releaseConnection(Connection connection, StreamAllocation streamAllocation);

	public abstract void connectWithEngine(ConnectionPool connectionPool, Connection connection, StreamAllocation streamAllocation, Route route) throws RouteException;

	public abstract void setProtocol(Connection connection, Protocol selectedProtocol);

	public abstract boolean isSpdyConnection(Connection connection);

	public abstract HttpStream newCodec(Connection connection, StreamAllocation streamAllocation) throws IOException;

	public abstract int getHttpMinorVersion(Connection conn);

	/**
	 * ConnectionSpecSelector passes whether shouldRetry has already been called for an earlier
	 * failure.
	 */
	public abstract void applySpec(ConnectionSpec connectionSpec, SSLSocket sslSocket, boolean isFallback);

}
