package de.ixveza.eclipse.launcher.communication;

import static de.ixveza.eclipse.launcher.Launcher.LOGGER;
import static fi.iki.elonen.NanoHTTPD.MIME_PLAINTEXT;
import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.NamedThreadFactory;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoHTTPD.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.concurrent.Task;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HTTPListener {

	/**
	 * With the one-argument constructor the range is 8726 to 8726 + 10 - 1 = 8735, inclusive.
	 */
	public static final int PORT_RANGE_START = 8726;
	public static final int PORT_RANGE_LENGTH = 10;

	/**
	 * respondOkScript serves this as text/javascript, so a page that loads it as a script writes
	 * the word Ok.
	 */
	static final String SCRIPT_SHOW_OK = "document.write('Ok')";
	static final String MIME_TYPE_SCRIPT = "text/javascript";
	static final String MIME_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";

	/**
	 * Set by the constructor to the first server that started; sslHttpd stays null until
	 * requestSSL starts one successfully.
	 */
	private HTTPD httpd;
	private HTTPD sslHttpd;
	/**
	 * Encoded form of the HTTPS certificate, written by startSSLServer before that server starts.
	 */
	private byte[] sslCertificate;
	private final Launcher launcher;
	/**
	 * Copy-on-write lists, so handlers can be added or removed while worker threads iterate them
	 * in doServe.
	 */
	protected final List<RequestHandler> requestHandlers;
	protected final List<RequestHandler> sslRequestHandlers;

	/**
	 * Supplies status codes to the respond helpers through NanoHTTPD's IStatus interface.
	 */
	public enum ServerStatus implements Response.IStatus {
		SEE_OTHER(303, "See Other"),
		SERVICE_UNAVAILABLE(503, "Service Unavailable");

		private final int requestStatus;

		private final String description;

		ServerStatus(int requestStatus, String description) {
			this.requestStatus = requestStatus;
			this.description = description;
		}

		@Override
		public int getRequestStatus() {
			return requestStatus;
		}

		@Override
		public String getDescription() {
			// Returns code and text together, e.g. "503 Service Unavailable", which
			// respondError(status) uses as the response body.
			return "" + requestStatus + " " + description;
		}

	}

	/**
	 * NanoHTTPD server with its own thread pool and the handler list it routes requests through.
	 */
	private class HTTPD extends NanoHTTPD {

		private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(HTTPListener.class.getSimpleName()));
		private final List<RequestHandler> requestHandlers;

		public HTTPD(int port, List<RequestHandler> requestHandlers) {
			// Binding to the loopback address keeps the server reachable only from processes on
			// this machine.
			super("127.0.0.1", port);
			// Sockets from this factory turn setReuseAddress(true) into false, so binding a port
			// that is still taken fails and the constructor's loop moves on to the next port.
			setServerSocketFactory(new DefaultServerSocketFactory() {

				@Override
				public ServerSocket create() throws IOException {
					return new ServerSocket() {
						@Override
						public void setReuseAddress(boolean on) throws SocketException {
							super.setReuseAddress(false);
						}
					};
				}
			});
			this.requestHandlers = requestHandlers;
			// Runs each connection on the executor and keeps the running ones, so closeAll can
			// close their sockets.
			setAsyncRunner(new AsyncRunner() {

				// Synchronized, because exec and closed are called from different threads.
				private final List<ClientHandler> running = Collections.synchronizedList(new ArrayList<ClientHandler>());

				// Shuts the pool down first so that no new task is accepted. It closes a copy of
				// the list so other threads can still call closed, then interrupts whatever is
				// left.
				public void closeAll() {
					executor.shutdown();
					for (ClientHandler clientHandler : new ArrayList<ClientHandler>(this.running)) {
						clientHandler.close();
					}
					executor.shutdownNow();
					running.clear();
				}

				public void closed(ClientHandler clientHandler) {
					this.running.remove(clientHandler);
				}

				public void exec(ClientHandler code) {
					this.running.add(code);
					executor.submit(code);
				}
			});
		}

		/**
		 * Once stop sets this, doServe answers every further request with 503.
		 */
		private boolean stopped = false;
		/**
		 * NanoHTTPD calls createClientHandler on its accept-loop thread, so this records that
		 * thread for forceStop and awaitStop; it stays null until the first connection.
		 */
		private Thread mainServerThread;

		@Override
		protected ClientHandler createClientHandler(final Socket finalAccept, final InputStream inputStream) {
			mainServerThread = Thread.currentThread();
			return super.createClientHandler(finalAccept, inputStream);
		}

		/**
		 * A ResponseException becomes a plain-text response with its status and message. Any other
		 * exception is logged and answered with 500. Every result, including a null one, goes
		 * through decorateResponse.
		 */
		@Override
		public Response serve(IHTTPSession session) {
			Response response;
			try {
				response = doServe(session);
			} catch (ResponseException e) {
				response = newFixedLengthResponse(e.getStatus(), MIME_PLAINTEXT, e.getMessage());
			} catch (Exception e) {
				Launcher.LOGGER.log(Level.WARNING, "Error serving " + session.getUri() + ": " + e.getMessage(), e);
				response = respondInternalError();
			}
			return decorateResponse(session, response);
		}

		private Response doServe(IHTTPSession session) throws Exception {
			if (!stopped && isAlive()) {

				// Filters run before any handler; a ResponseException they throw is turned into
				// the response by serve.
				HTTPListener.this.filter(this, session);
				getLauncher().log(Level.FINEST, "HTTP request {0}", session.getUri());

				// Order matters: the first handler that accepts wins, and on the plain server the
				// redirect handler comes after all common ones.
				for (RequestHandler requestHandler : requestHandlers) {
					if (requestHandler.accepts(session)) {
						return requestHandler.handle(session);
					}
				}

				return respondNotFound();
			} else {
				return respondError(ServerStatus.SERVICE_UNAVAILABLE);
			}
		}

		private Response decorateResponse(IHTTPSession session, Response response) {
			// A handler that returns null produces a 500 instead.
			if (response == null) {
				response = respondError(Status.INTERNAL_ERROR);
			}
			String uri = session.getUri();
			// CR and LF are stripped from the URI before it goes into a header, so it cannot start
			// a new header line.
			response.addHeader("X-Request-To", uri == null ? null : uri.replaceAll("[\\r\\n]", ""));
			// NanoHTTPD writes the body after a HEAD response too: the client must not read it as its next answer
			if (session.getMethod() == Method.HEAD) {
				response.closeConnection(true);
			}
			return response;
		}

		public boolean isStopped() {
			return stopped;
		}

		/**
		 * The flag is set before the socket closes, so requests already inside doServe that have
		 * not yet checked it get 503.
		 */
		@Override
		public void stop() {
			stopped = true;
			super.stop();
			executor.shutdown();
		}

		/**
		 * Interrupts the accept thread as well, in case it is still alive after stop.
		 */
		public void forceStop() {
			stop();
			executor.shutdownNow();
			Thread mainServerThread = this.mainServerThread;
			if (mainServerThread != null && mainServerThread.isAlive()) {
				mainServerThread.interrupt();
			}
		}

		/**
		 * Waits up to 10 seconds for the pool, then joins the accept thread with no time limit.
		 */
		public void awaitStop() throws InterruptedException {
			executor.awaitTermination(10, TimeUnit.SECONDS);
			Thread mainServerThread = this.mainServerThread;
			if (mainServerThread != null && mainServerThread.isAlive()) {
				mainServerThread.join();
			}
		}

	}

	public HTTPListener(Launcher launcher) throws IOException {
		this(launcher, PORT_RANGE_START, PORT_RANGE_START + PORT_RANGE_LENGTH - 1);
	}

	/**
	 * The SSL list copies the common handlers before the plain-only ones are added, so the
	 * redirect handler is never in the SSL list. Both lists hold the same handler objects.
	 * prepareStart runs before any server starts.
	 */
	public HTTPListener(Launcher launcher, int fromPort, int toPort) throws IOException {
		this.launcher = launcher;
		final List<RequestHandler> requestHandlers = new ArrayList<RequestHandler>();
		createCommonRequestHandlers(requestHandlers);
		final List<RequestHandler> sslRequestHandlers = new ArrayList<RequestHandler>(requestHandlers);
		createSSLOnlyRequestHandlers(sslRequestHandlers);
		createPlainOnlyRequestHandlers(requestHandlers);

		this.sslRequestHandlers = new CopyOnWriteArrayList<RequestHandler>(sslRequestHandlers);
		this.requestHandlers = new CopyOnWriteArrayList<RequestHandler>(requestHandlers);

		prepareStart();

		HTTPD httpd;
		IOException lastException = null;
		// One factory is shared by every server this loop tries.
		final NanoHTTPD.TempFileManagerFactory nanoHttpdTempFileManagerFactory = createTempFileManagerFactory();
		this.httpd = null;
		// Tries each port from fromPort to toPort in turn; the first successful start is kept, and
		// each failure is remembered as lastException.
		for (int port = fromPort; port <= toPort; port++) {
			httpd = new HTTPD(port, this.requestHandlers);
			try {
				LOGGER.info("Listening on HTTP port " + port + ".");
				httpd.setTempFileManagerFactory(nanoHttpdTempFileManagerFactory);
				httpd.start();
				this.httpd = httpd;
				break;
			} catch (IOException e) {
				lastException = e;
				if (fromPort == -1) {
					break;
				}
			}
		}

		// If no port could be bound, the last bind failure becomes the cause of the thrown
		// exception.
		if (null == this.httpd) {
			throw new IOException("Failed to start a HTTP server on port range 8726-8735.", lastException);
		}
	}

	/**
	 * Picks the filter by server identity: the plain server uses filterPlainHttp, the HTTPS server
	 * uses filterHttps, and any other instance gets 404 with an empty message.
	 */
	private void filter(final NanoHTTPD server, final IHTTPSession session) throws ResponseException {
		if (server == this.httpd) {
			filterPlainHttp(session);
		} else if (server == this.sslHttpd) {
			filterHttps(session);
		} else {
			throw new ResponseException(Status.NOT_FOUND, "");
		}
	}

	/**
	 * Filters both secure and insecure requests. By default it does nothing, making all requests succeed.
	 */
	protected void filter(IHTTPSession session) throws ResponseException {

	}

	/**
	 * By default both protocol-specific hooks delegate to filter(session), so a subclass can
	 * override one protocol or both together.
	 */
	protected void filterHttps(IHTTPSession session) throws ResponseException {
		filter(session);
	}

	protected void filterPlainHttp(IHTTPSession session) throws ResponseException {
		filter(session);
	}

	/**
	 * Adds request handlers which are only available using plain HTTP. Per default it contains a {@link RedirectSSLRequestHandler}
	 * to redirect secure calls.
	 *
	 * @param requestHandlers
	 *            The requestHandlers to which new RequestHandlers shall be added
	 */
	private void createPlainOnlyRequestHandlers(List<RequestHandler> requestHandlers) {
		// Added last, so it is consulted only after every common handler has declined.
		requestHandlers.add(new RedirectSSLRequestHandler(this));
	}

	/**
	 * Adds request handlers which are only available using SSL. Per default it does nothing.
	 *
	 * @param sslRequestHandlers
	 *            The requestHandlers to which new RequestHandlers shall be added
	 */
	private void createSSLOnlyRequestHandlers(List<RequestHandler> sslRequestHandlers) {

	}

	/**
	 * Adds request handlers which are available using both SSL and plain HTTP.
	 * <p/>
	 * Note: Request handlers may reject some requests in the {@link RequestHandler#accepts(NanoHTTPD.IHTTPSession)} method.
	 *
	 * @param requestHandlers
	 *            The requestHandlers to which new RequestHandlers shall be added
	 */
	private void createCommonRequestHandlers(List<RequestHandler> requestHandlers) {
		// These four run directly; the GuardedHandler wrappers below may be queued.
		requestHandlers.add(new ShowRequestHandler(this));
		requestHandlers.add(new RegisterClientRequestHandler(this));
		requestHandlers.add(new EventListenerRequestHandler(this));
		requestHandlers.add(new EventPublisherRequestHandler(this));

		// Guarded handlers are deferred until full features are activated
		requestHandlers.add(new GuardedHandler(new InstallRequestHandler(this), true));
		requestHandlers.add(new GuardedHandler(new LauncherStartedRequestHandler(this), true));
		requestHandlers.add(new GuardedHandler(new LaunchProfileRequestHandler(this), true));
		requestHandlers.add(new GuardedHandler(new EditProfileClientRequestHandler(this), false));
		requestHandlers.add(new GuardedHandler(new ClientShareRequestHandler(this), false));
		requestHandlers.add(new GuardedHandler(new TransferValueRequestHandler(this), true));
		requestHandlers.add(new GuardedHandler(new RefreshLoginRequestHandler(this), false));
		requestHandlers.add(new GuardedHandler(new DownloadChangesRequestHandler(this), false));
		requestHandlers.add(new GuardedHandler(new UploadChangesRequestHandler(this), false));

	}

	/**
	 * Factory for temporary file managers, which handle temporary files on HTTP uploads.
	 *
	 * @return The created temp file manager factory
	 */
	private NanoHTTPD.TempFileManagerFactory createTempFileManagerFactory() {
		// Builds a new factory on each call, so the HTTPS server does not share the plain server's
		// factory.
		return new ProfilesNanoHttpdTempFileManagerFactory();
	}

	/**
	 * Returns the {@link RequestHandler} of a certain type, looking at the plain HTTP handlers first.
	 *
	 * @param type
	 *            The requestHandler type
	 * @return The {@link RequestHandler} of this type, or null if there is none.
	 */
	public <T extends RequestHandler> T getRequestHandler(Class<T> type) {
		// A handler added to both lists is the same object in each, so looking in the plain list
		// first finds it there.
		T requestHandler = getPlainRequestHandler(type);

		if (requestHandler == null) {
			requestHandler = getSSLRequestHandler(type);
		}

		return requestHandler;
	}

	public <T extends RequestHandler> T getPlainRequestHandler(Class<T> type) {
		return getRequestHandler(type, requestHandlers);
	}

	public <T extends RequestHandler> T getSSLRequestHandler(Class<T> type) {
		return getRequestHandler(type, sslRequestHandlers);
	}

	/**
	 * Returns the first handler in list order that is an instance of type or of a subtype.
	 */
	private <T extends RequestHandler> T getRequestHandler(Class<T> type, List<RequestHandler> requestHandlers) {
		for (RequestHandler requestHandler : requestHandlers) {
			if (type.isInstance(requestHandler)) {
				return type.cast(requestHandler);
			}
		}

		return null;
	}

	/**
	 * Synchronized, so concurrent callers start at most one HTTPS server. A failure is reported
	 * through showInternalError and leaves sslHttpd null, so a later call tries again. The result
	 * is true only if the server is running.
	 */
	public synchronized boolean requestSSL() {
		if (sslHttpd == null) {
			// Start a server with a self signed certificate
			try {
				startSSLServer();
			} catch (Exception ex) {
				launcher.showInternalError("Error initializing https server", ex);
			}
		}
		return sslHttpd != null && sslHttpd.isAlive();
	}

	private void startSSLServer() throws Exception {
		// A random password for each start, used both for the key store entry and for the key
		// manager.
		char[] keyPass = UUID.randomUUID().toString().toCharArray();

		String certificateAlias = "self-signed-cert";

		KeyStore keyStore = createCertificateKeyStore("todo-should-be-random", certificateAlias, keyPass);
		Certificate certificate = keyStore.getCertificate(certificateAlias);
		sslCertificate = certificate.getEncoded();

		SSLContext sslContext = createSSLContext(keyStore, keyPass);

		// Port 0 lets the system pick a free port; getSSLPort reports it.
		HTTPD sslHttpd = new HTTPD(0, sslRequestHandlers);
		sslHttpd.setTempFileManagerFactory(createTempFileManagerFactory());
		sslHttpd.makeSecure(sslContext.getServerSocketFactory(), null);
		sslHttpd.start();
		// Assigned only after start succeeds, so a failed start leaves the field null.
		this.sslHttpd = sslHttpd;
	}

	private KeyStore createCertificateKeyStore(String serverId, String alias, char[] keyPass) throws Exception {
		return new SelfSignedCertificateFactory().generate(serverId, alias, keyPass);
	}

	/**
	 * Passing null trust managers and a null random source makes the JSSE defaults apply.
	 */
	SSLContext createSSLContext(KeyStore keyStore, char[] storePass) throws Exception {
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, storePass);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		return sslContext;
	}

	public byte[] getSSLCertificate() {
		return sslCertificate;
	}

	/**
	 * Called before starting the servers. By default it does nothing.
	 */
	protected void prepareStart() {
	}

	/**
	 * Delegates accepts unchanged and defers handle until full features are active.
	 */
	class GuardedHandler implements RequestHandler {

		private final RequestHandler actualHandler;
		private boolean responseIsImportant;

		GuardedHandler(final RequestHandler actualHandler, boolean responseIsImportant) {
			this.actualHandler = actualHandler;
			this.responseIsImportant = responseIsImportant;
		}

		@Override
		public boolean accepts(IHTTPSession session) {
			return actualHandler.accepts(session);
		}

		@Override
		public Response handle(final IHTTPSession session) throws Exception {

			FutureTask<Response> future = null;
			// Checking the flag and queueing under the same lock that activateFullFeatures takes
			// means a request is either queued before activation, and then run by it, or sees the
			// flag already set.
			synchronized (pendingGuardedRequests) {
				if (!fullFeaturesActive) {
					future = new FutureTask<Response>(new Callable<Response>() {
						@Override
						public Response call() throws Exception {
							return actualHandler.handle(session);
						}
					});
					pendingGuardedRequests.add(future);
				}
			}

			if (future != null) {
				// Each deferred request also starts a launcher task that calls show(false).
				getLauncher().start(new Task<Boolean>() {

					@Override
					protected Boolean call() throws Exception {
						return getLauncher().show(false);
					}
				}, true);

				if (responseIsImportant) {
					// Blocks this worker thread until activateFullFeatures runs the task. A
					// handler exception arrives as ExecutionException, and serve turns it into
					// 500.
					return future.get();
				} else {
					// The caller gets 202 at once, and the response the handler produces later is
					// dropped.
					return respond(Response.Status.ACCEPTED, "text/plain", "Ok. Will perform request later.");
				}
			} else {
				return actualHandler.handle(session);
			}
		}

	}

	/**
	 * Guarded requests received before activation; the list also serves as the lock for
	 * fullFeaturesActive.
	 */
	private final List<Runnable> pendingGuardedRequests = new LinkedList<Runnable>();
	private boolean fullFeaturesActive;

	/**
	 * Sets the flag and hands each queued task to the launcher while holding the lock, which
	 * completes the futures that blocked callers wait on.
	 */
	public void activateFullFeatures() {
		synchronized (pendingGuardedRequests) {
			this.fullFeaturesActive = true;

			for (Runnable request : pendingGuardedRequests) {
				getLauncher().start(request);
			}
		}
	}

	/**
	 * Triggers the server to stop. Will finish pending requests.
	 */
	public void stop() {
		// httpd is non-null once the constructor has returned.
		LOGGER.log(Level.FINER, "Stopping HTTP listener on port " + httpd.getListeningPort());
		httpd.stop();
		if (sslHttpd != null) {
			LOGGER.log(Level.FINER, "Stopping HTTPS listener on port " + sslHttpd.getListeningPort());
			sslHttpd.stop();
		}
	}

	/**
	 * Triggers the server to stop, aborting all pending requests, and waits for it to terminate.
	 */
	public void forceStop() throws InterruptedException {
		httpd.forceStop();
		if (sslHttpd != null) {
			sslHttpd.forceStop();
		}
		httpd.awaitStop();
		if (sslHttpd != null) {
			sslHttpd.awaitStop();
		}
	}

	public Launcher getLauncher() {
		return launcher;
	}

	public int getPort() {
		return httpd.getListeningPort();
	}

	public int getSSLPort() {
		// -1 while no HTTPS server has started.
		return sslHttpd == null ? -1 : sslHttpd.getListeningPort();
	}

	/**
	 * Handlers are appended at the end, so existing handlers that accept a request, including the
	 * plain redirect handler, still take it first.
	 */
	public void addRequestHandler(RequestHandler handler) {
		requestHandlers.add(handler);
		sslRequestHandlers.add(handler);
	}

	public void addSSLOnlyRequestHandler(RequestHandler handler) {
		sslRequestHandlers.add(handler);
	}

	public void addPlainOnlyRequestHandler(RequestHandler handler) {
		requestHandlers.add(handler);
	}

	/**
	 * Removes from both lists; a handler that is absent from one is simply ignored there.
	 */
	public void removeRequestHandler(RequestHandler handler) {
		requestHandlers.remove(handler);
		sslRequestHandlers.remove(handler);
	}

	/**
	 * handle is called only after accepts returned true for the same session, on a worker thread
	 * of the server.
	 */
	public interface RequestHandler {
		boolean accepts(IHTTPSession session);

		Response handle(IHTTPSession session) throws Exception;
	}

	public static Response respond(IStatus status, String mimeType, String text) {
		return newFixedLengthResponse(status, mimeType, text);
	}

	public static Response respondOk() {
		return respondOk("");
	}

	public static Response respondOk(String body) {
		return respond(Status.OK, "text/html", body);
	}

	public static Response respondLaunchProfileCallback() {
		return respondLaunchProfileCallback("null");
	}

	public static Response respondLaunchProfileCallback(String launcherUuid) {
		// Without an argument the quoted value is the text null, giving callback('ok','null');.
		return respond(Status.OK, MIME_TYPE_SCRIPT, "callback('ok','" + launcherUuid + "');");
	}

	public static Response respondOkScript() {
		return respond(Status.OK, MIME_TYPE_SCRIPT, SCRIPT_SHOW_OK);
	}

	public static Response respondError(IStatus status) {
		return respondError(status, status.getDescription());
	}

	public static Response respondError(IStatus status, String message) {
		return respond(status, MIME_PLAINTEXT, message);
	}

	public static Response respondError(IStatus status, Throwable ex) {
		return respondError(status, status.getDescription(), ex);
	}

	/**
	 * The body is the message followed by the full stack trace, e.g. "400 Bad Request:
	 * java.lang.IllegalArgumentException ...".
	 */
	public static Response respondError(IStatus status, String message, Throwable ex) {
		String trace = toString(ex);
		return respondError(status, message + ": " + trace);
	}

	public static Response respondBadRequest() {
		return respondError(Status.BAD_REQUEST);
	}

	public static Response respondBadRequest(Throwable ex) {
		return respondError(Status.BAD_REQUEST, ex);
	}

	public static Response respondBadRequest(String message) {
		return respondError(Status.BAD_REQUEST, message);
	}

	/**
	 * Prints the stack trace into a string; the flush makes sure all text reaches the writer.
	 */
	private static String toString(Throwable ex) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		ex.printStackTrace(printWriter);
		printWriter.flush();
		return stringWriter.toString();
	}

	/**
	 * Only the status is used, so the exception's own message does not reach the client.
	 */
	public static Response respondError(ResponseException ex) {
		return respondError(ex.getStatus());
	}

	/**
	 * With retry 30 the body is "Retry in 30 seconds" and Retry-After is 30; with zero or a
	 * negative value the body is "Retry later" and no header is added.
	 */
	public static Response respondServiceUnavailable(int retry) {
		Response response = respondError(ServerStatus.SERVICE_UNAVAILABLE, "Retry " + (retry > 0 ? ("in " + retry + " seconds") : "later"));
		if (retry > 0) {
			response.addHeader("Retry-After", String.valueOf(retry));
		}
		return response;
	}

	public static Response respondFormEncodedData(IStatus status, Map<?, ?> formData) {
		String encodedFormData = HttpUtils.toFormUrlEncoded(formData);
		return respond(status, MIME_TYPE_FORM_URLENCODED, encodedFormData);
	}

	public static Response respondFormEncodedData(IStatus status, Object... formData) {
		String encodedFormData = HttpUtils.toFormUrlEncoded(formData);
		return respond(status, MIME_TYPE_FORM_URLENCODED, encodedFormData);
	}

	public static Response respondFormEncodedData(Map<?, ?> formData) {
		return respondFormEncodedData(Status.OK, formData);
	}

	public static Response respondFormEncodedData(Object... formData) {
		return respondFormEncodedData(Status.OK, formData);
	}

	public static Response respondNotFound() {
		return respondError(Status.NOT_FOUND);
	}

	public static Response respondNotFound(String message) {
		return respondError(Status.NOT_FOUND, message);
	}

	public static Response respondInternalError() {
		return respondError(Status.INTERNAL_ERROR);
	}

	public static Response respondInternalError(Throwable ex) {
		return respondError(Status.INTERNAL_ERROR, ex);
	}

	/**
	 * parseBody reads the request body into the map. The parameters from getParms are then put
	 * over it, so a parameter replaces a body entry with the same key, and the LinkedHashMap keeps
	 * insertion order.
	 */
	public static Map<String, String> parsePostData(IHTTPSession session) throws IOException, ResponseException {
		Map<String, String> body = new LinkedHashMap<String, String>();
		session.parseBody(body);
		body.putAll(session.getParms());
		return body;
	}

}
