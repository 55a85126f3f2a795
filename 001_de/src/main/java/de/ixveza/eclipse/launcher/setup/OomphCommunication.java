/*
 * Runs a command channel between the launcher and an installer process over the shared HTTP
 * listener. Callers enqueue commands, and each one becomes a CommandSession future. The installer
 * long-polls the command URL and receives one queued command with its id per request. It then
 * reports back on per-command URLs, where a FeedbackHandler turns each report into progress,
 * messages or completion on that session. The started and stopped URLs toggle the running flag,
 * and stopped also closes the channel. When the key exchange initializes, SSL-only handshake and
 * credentials handlers are registered as well; the session map is guarded by the instance monitor.
 */
package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.communication.DHExchange;
import de.ixveza.eclipse.launcher.communication.HTTPListener;
import de.ixveza.eclipse.launcher.communication.HTTPListener.RequestHandler;
import de.ixveza.eclipse.launcher.tasks.ProgressCallback;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.ResponseException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

public class OomphCommunication
{

	/**
	 * Every reply on the command URL uses this type, because its body is a form-encoded string.
	 */
	private static final String MIMETYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";

	private final HTTPListener listener;

	/**
	 * Hands sessions from enqueue to the installer's polling requests; poll removes a session, so
	 * each queued command is delivered to only one request.
	 */
	private BlockingQueue<CommandSession> commandQueue = new LinkedBlockingQueue<CommandSession>();

	/**
	 * Sessions keyed by hex id; read and written only under this object's monitor, and entries are
	 * only added here, so ids stay unique for the object's lifetime.
	 */
	private Map<String, CommandSession> commandSessions = new HashMap<String, OomphCommunication.CommandSession>();

	private HTTPListener.RequestHandler stopHandler;

	private HTTPListener.RequestHandler startHandler;

	private RequestHandler commandHandler;

	/**
	 * Volatile because listener threads set it through started/stopped while callers of enqueue
	 * read it.
	 */
	private volatile boolean oomphRunning;

	private final String pathPrefix;

	private SecuredHandshakeRequestHandler handshakeHandler;

	private SecuredCredentialsRequestHandler credentialsHandler;

	private final DHExchange dhExchange;

	/**
	 * Each name matches, after upper-casing, the first path segment after a session's path, e.g.
	 * ".../progress/50" maps to PROGRESS.
	 */
	private enum Update
	{
		CANCELLED, DONE, INFO, ERROR, PROGRESS, FAILED
	}

	public OomphCommunication(HTTPListener listener, String secret)
	{
		this.listener = listener;
		// The secret is embedded in every URL; the prefix ends with "/", which the handler URLs
		// below rely on.
		this.pathPrefix = "/oomph/" + secret + "/";
		// Null if initialization failed; the two secure handlers are then not created, and
		// getPublicKey returns null.
		dhExchange = initKeyExchange();

		commandHandler = new HTTPListener.RequestHandler()
		{
			public boolean accepts(IHTTPSession session)
			{
				return session.getMethod() == Method.GET && (pathPrefix + "command").equals(session.getUri());
			}

			public Response handle(IHTTPSession session) throws Exception
			{
				CommandSession command = null;
				try
				{
					// Long poll: the request is held for up to 5 seconds waiting for a command
					// before the empty reply below.
					command = commandQueue.poll(5000, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
					// carry on if interrupted
				}
				if (command == null)
				{
					// 204 with an empty body tells the installer nothing was queued, so it can
					// poll again.
					return NanoHTTPD.newFixedLengthResponse(Response.Status.NO_CONTENT, MIMETYPE_FORM_URLENCODED, "");
				}

				String commandId = command.getId();
				String idPart = HttpUtils.toFormUrlEncoded("id", commandId);
				// Body looks like "id=1a2&command=stop&...", since the session's command string is
				// already form-encoded by enqueue.
				return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, MIMETYPE_FORM_URLENCODED, idPart + "&" + command.getCommand());
			}
		};

		startHandler = new HTTPListener.RequestHandler()
		{
			public boolean accepts(IHTTPSession session)
			{
				return (session.getMethod() == Method.GET || session.getMethod() == Method.HEAD) && (pathPrefix + "started").equals(session.getUri());
			}

			public Response handle(IHTTPSession session) throws Exception
			{
				started();
				return HTTPListener.respondOk();
			}
		};

		stopHandler = new HTTPListener.RequestHandler()
		{
			public boolean accepts(IHTTPSession session)
			{
				return (session.getMethod() == Method.GET || session.getMethod() == Method.HEAD) && (pathPrefix + "stopped").equals(session.getUri());
			}

			public Response handle(IHTTPSession session) throws Exception
			{
				stopped();
				return HTTPListener.respondOk();
			}
		};

		// substring(1) drops the leading slash, so with the prefix's trailing slash this yields
		// prefix + "secure" with no double slash.
		String handshakeUrl = pathPrefix + "/secure".substring(1);
		handshakeHandler = dhExchange == null ? null : new SecuredHandshakeRequestHandler(listener, dhExchange, handshakeUrl);

		String credentialsUrl = pathPrefix + "/secure/credentials".substring(1);
		credentialsHandler = dhExchange == null ? null : new SecuredCredentialsRequestHandler(listener, dhExchange, credentialsUrl);

		// Registration happens in the constructor, so the listener routes these URLs as soon as
		// the object exists.
		addHandlers();
	}

	private DHExchange initKeyExchange()
	{
		try
		{
			DHExchange dhExchange = new DHExchange();
			dhExchange.initialize();
			return dhExchange;
		}
		catch (Exception e)
		{
			// The failure is reported to the user, and null disables the secure handlers instead
			// of failing construction.
			listener.getLauncher().showInternalError("Error initializing secure key exchange", e);
			return null;
		}
	}

	private void addHandlers()
	{
		listener.addRequestHandler(startHandler);
		listener.addRequestHandler(stopHandler);
		listener.addRequestHandler(commandHandler);
		// Handshake and credentials are registered as SSL-only, unlike the plain command, start
		// and stop URLs.
		addOptionalSSLHandler(handshakeHandler);
		addOptionalSSLHandler(credentialsHandler);
	}

	private void addOptionalSSLHandler(RequestHandler optional)
	{
		if (optional != null)
		{
			listener.addSSLOnlyRequestHandler(optional);
		}
	}

	private void removeHandlers()
	{
		listener.removeRequestHandler(commandHandler);
		listener.removeRequestHandler(startHandler);
		listener.removeRequestHandler(stopHandler);
		removeOptionalHandler(handshakeHandler);
		removeOptionalHandler(credentialsHandler);
	}

	private void removeOptionalHandler(RequestHandler optional)
	{
		if (optional != null)
		{
			listener.removeRequestHandler(optional);
		}
	}

	protected void started()
	{
		this.oomphRunning = true;
	}

	protected void stopped()
	{
		this.oomphRunning = false;
		// Clearing the flag first makes commands enqueued from now on fail at once; close then
		// removes the handlers, so the started URL stops being answered too.
		close();
	}

	public void close()
	{
		removeHandlers();

		List<CommandSession> sessions;
		synchronized (this)
		{
			// The values are copied under the lock and cancelled outside it, because cancel calls
			// into the listener to remove each session's feedback handler.
			sessions = new ArrayList<CommandSession>(this.commandSessions.values());
		}
		for (CommandSession commandSession : sessions)
		{
			if (!commandSession.isDone())
			{
				// cancel releases any thread blocked in get and notifies the session's progress
				// callback with aborted.
				commandSession.cancel(true);
			}
		}
	}

	public CommandSession enqueue(String command, Map<String, String> parameters)
	{
		return enqueue(command, null, parameters);
	}

	/**
	 * Builds "command=<name>[&params]", queues it and returns its session. If the installer is not
	 * running, the command is still queued but the session is failed at once. Null or empty
	 * parameters add nothing.
	 */
	public CommandSession enqueue(String command, ProgressCallback progress, Map<String, String> parameters)
	{
		String encodedCommand = HttpUtils.toFormUrlEncoded("command", command);
		if (parameters != null && !parameters.isEmpty())
		{
			encodedCommand += "&" + HttpUtils.toFormUrlEncoded(parameters);
		}
		CommandSession session = newSession(encodedCommand, progress);
		// The session is queued before the running check, so a command issued while the installer
		// is down still sits in the queue after its session has failed.
		commandQueue.add(session);

		if (!isOomphRunning())
		{
			// failed marks the session as failed, removes its feedback handler and releases
			// waiters, whose get then throws CancellationException.
			session.failed("Installer is not running");
		}

		return session;
	}

	public void abortAll()
	{
		enqueue("abort", null, null);
	}

	public void stop()
	{
		enqueue("stop", null, null);
	}

	public boolean isOomphRunning()
	{
		return oomphRunning;
	}

	private synchronized CommandSession newSession(String command, ProgressCallback progress)
	{
		int id;
		String idStr;
		do
		{
			// With no sessions, nextInt(100) gives 0..99, so ids run 0x111..0x174 (hex
			// "111".."174"); each stored session widens the range by 10, so with n sessions there
			// are 100+10n candidates and a free id always exists for the retry loop to find.
			id = 0x111 + new Random().nextInt(0x64 + 0xa * commandSessions.size());
			idStr = Integer.toHexString(id);
		}
		while (commandSessions.containsKey(idStr));

		// The session path becomes prefix + "command/" + id, e.g. ".../command/1a2", and its
		// feedback URLs hang below that.
		CommandSession session = new CommandSession(pathPrefix + "command", idStr, command, listener, progress);
		commandSessions.put(idStr, session);
		return session;
	}

	public synchronized byte[] getPublicKey()
	{
		if (dhExchange == null || !dhExchange.isInitialized())
		{
			return null;
		}
		return dhExchange.getPublicKey();
	}

	/**
	 * Future for one queued command. It registers its feedback handler on construction, and done,
	 * cancel and failed each remove that handler and count down the latch once the installer
	 * reports back.
	 */
	public static class CommandSession implements Future<String>
	{
		private final String id;

		private final String command;

		private final FeedbackHandler handler;

		private final String path;

		/**
		 * Fraction from 0 to 1 reported by the installer, or NaN when it sent -1.
		 */
		private double progress;

		private String result;

		private boolean cancelled;

		private boolean failed;

		private boolean done;

		private String message;

		private final ProgressCallback progressCallback;

		/**
		 * Released by done or cancel; get blocks on it.
		 */
		private final CountDownLatch latch = new CountDownLatch(1);

		CommandSession(String prefix, String id, String command, HTTPListener listener, ProgressCallback progress)
		{
			this.id = id;
			// The prefix passed by newSession has no trailing slash, so "/" is inserted before the
			// id.
			this.path = prefix + (prefix.endsWith("/") ? id : "/" + id);
			this.command = command;
			this.progressCallback = progress;

			handler = new FeedbackHandler(this, listener);
			handler.start();
		}

		public boolean cancel(boolean mayInterruptIfRunning)
		{
			// Sets the flag before releasing the latch, so a woken get sees the cancellation;
			// returns true even when the session had already finished.
			cancelled = true;
			handler.stop();
			latch.countDown();

			if (progressCallback != null)
			{
				progressCallback.aborted();
			}

			return true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isDone()
		{
			// Also true after a failure, because failed goes through cancel.
			return done || cancelled;
		}

		/**
		 * Waits for the command to complete (or fail).
		 */
		public String get() throws InterruptedException, ExecutionException, CancellationException
		{
			latch.await();
			// After the wait, only a session marked done yields its result; a cancelled or failed
			// one throws CancellationException.
			return doGet();
		}

		/**
		 * Waits for the command to complete (or fail).
		 */
		public String get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException, CancellationException
		{
			latch.await(timeout, unit);
			// If the timeout elapses first, the await result is not checked, so an unfinished
			// session falls through to doGet and throws CancellationException.
			return doGet();
		}

		private String doGet()
		{
			if (done)
			{
				return result;
			}
			throw new CancellationException();
		}

		protected void cancel(String message)
		{
			setMessage(message);
			cancel(true);
		}

		protected void done(String result, Map<String, String> params)
		{
			// The installer's data segment or body wins; if it sent none, the request parameters
			// are re-encoded as the result.
			setResult(result != null ? result : HttpUtils.toFormUrlEncoded(params));
			// Reports 100% through the callback before the latch is released.
			setProgress(1, null);
			done = true;
			handler.stop();
			// Counting down last means a woken get sees done and the result already set.
			latch.countDown();
		}

		protected void failed(String result)
		{
			setMessage(result);
			// Set before cancel releases the waiters, which ask isFailed to tell a failure from a cancel.
			setFailed(true);
			cancel(true);
		}

		private void setFailed(boolean error)
		{
			this.failed = error;
		}

		public boolean isFailed()
		{
			return failed;
		}

		private void progress(double progress, String task)
		{
			setProgress(progress, task);
		}

		/**
		 * Unlike done, cancel and failed, info and error only log and store the message; the
		 * session stays open.
		 */
		private void info(String message)
		{
			Launcher.LOGGER.info("Oomph: " + message);
			setMessage(message);
		}

		private void error(String message)
		{
			Launcher.LOGGER.log(Level.SEVERE, "Oomph: " + message);
			setMessage(message);
		}

		protected void setMessage(String message)
		{
			this.message = message;
		}

		public String getMessage()
		{
			return message;
		}

		public double getProgress()
		{
			return progress;
		}

		protected void setProgress(double progress, String task)
		{
			this.progress = progress;
			if (progressCallback != null)
			{
				progressCallback.progress(progress, task);
			}
		}

		public String getResult()
		{
			return result;
		}

		protected void setResult(String result)
		{
			this.result = result;
		}

		public String getId()
		{
			return id;
		}

		public String getCommand()
		{
			return command;
		}

		protected String getPath()
		{
			return path;
		}
	}

	/**
	 * Per-session handler that accepts any method on "<session path>/<update>[/<data>]" while the
	 * session is open. GET and HEAD take the data from the path, and POST takes it from the body.
	 */
	protected static class FeedbackHandler implements HTTPListener.RequestHandler
	{
		private final CommandSession commandSession;

		private final HTTPListener listener;

		public FeedbackHandler(CommandSession commandSession, HTTPListener listener)
		{
			this.commandSession = commandSession;
			this.listener = listener;
		}

		public void start()
		{
			listener.addRequestHandler(this);
		}

		public void stop()
		{
			listener.removeRequestHandler(this);
		}

		public boolean accepts(IHTTPSession session)
		{
			// Once the session is done or cancelled the handler refuses every request, even if it
			// is still registered.
			return !commandSession.isDone() && acceptsMethod(session) && acceptsPath(session);
		}

		private boolean acceptsMethod(IHTTPSession session)
		{
			return true;
		}

		private boolean acceptsPath(IHTTPSession session)
		{
			return getUpdate(session.getUri()) != null;
		}

		/**
		 * For "<session path>/progress/50;Download", rest is "progress/50;Download", type becomes
		 * "PROGRESS"; an unknown type yields null, so accepts rejects the request.
		 */
		private Update getUpdate(String path)
		{
			String prefix = getPrefix();
			if (path.startsWith(prefix))
			{
				String rest = path.substring(prefix.length());
				String type = rest;
				int sep = rest.indexOf("/");
				if (sep != -1)
				{
					type = type.substring(0, sep);
				}
				type = type.toUpperCase();

				try
				{
					return Update.valueOf(type);
				}
				catch (IllegalArgumentException e)
				{
					// unknown update type
				}
			}

			return null;
		}

		private String getPrefix()
		{
			return commandSession.getPath() + "/";
		}

		public Response handle(IHTTPSession session) throws IOException, ResponseException
		{
			Update update = getUpdate(session.getUri());
			switch (session.getMethod())
			{
			case GET:
			case HEAD:
				// HEAD is treated like GET, both reading their data from the path.
				return handle(update, parseGetData(session), parseParams(session));
			case POST:
				return handle(update, parsePostData(session), parseParams(session));
			default:
				return HTTPListener.respondBadRequest();
			}
		}

		private Response handle(Update update, String data, Map<String, String> params)
		{
			switch (update)
			{
			case CANCELLED:
				commandSession.cancel(data);
				return HTTPListener.respondOk();

			case DONE:
				commandSession.done(data, params);
				return HTTPListener.respondOk();

			case ERROR:
				commandSession.error(data);
				return HTTPListener.respondOk();

			// FAILED sets the failed flag before cancelling, so waiters can tell it from a plain
			// CANCELLED.
			case FAILED:
				commandSession.failed(data);
				return HTTPListener.respondOk();

			case INFO:
				commandSession.info(data);
				return HTTPListener.respondOk();

			case PROGRESS:
				try
				{
					progress(data);
					return HTTPListener.respondOk();
				}
				catch (NumberFormatException e)
				{
					// A non-numeric percentage, or a missing one, answers 400 and leaves the
					// session unchanged.
					return HTTPListener.respondBadRequest();
				}

			default:
				return HTTPListener.respondNotFound();
			}
		}

		private Map<String, String> parseParams(IHTTPSession session)
		{
			Map<String, String> parameters = session.getParms();
			// A differing or missing protocolVersion throws in debug mode; otherwise it is only
			// logged and the request is still processed.
			String version = parameters.get("protocolVersion");
			if (!"1.3.1".equals(version))
			{
				String message = MessageFormat.format(
						"Protocol versions of LauncherHttpClient do not match: mine is {0}, setup process has {1}.",
						"1.3.1",
						version);
				if (listener.getLauncher().isDebug())
				{
					throw new IllegalStateException(message);
				}
				LogManager.get().log(Level.SEVERE, message);
			}

			return parameters;
		}

		private String parsePostData(IHTTPSession session) throws IOException, ResponseException
		{
			HashMap<String, String> body = new HashMap<>();
			session.parseBody(body);
			// Query parameters are merged over the parsed body fields, so a name given in both
			// takes the query value.
			body.putAll(session.getParms());
			// protocolVersion is dropped first.
			body.remove("protocolVersion");
			if (body.isEmpty())
			{
				return null;
			}
			else
			{
				// A single remaining value is returned raw, several are re-encoded.
				if (body.size() == 1)
				{
					return body.get(body.keySet().iterator().next());
				}
				return HttpUtils.toFormUrlEncoded(body);
			}
		}

		private String parseGetData(IHTTPSession session)
		{
			String prefix = getPrefix();
			String path = session.getUri();
			String data = path.substring(prefix.length());
			// "progress/50;Download" gives "50;Download". With no "/" there is no data segment,
			// so null is returned.
			int sep = data.indexOf("/");
			if (sep == -1)
			{
				return null;
			}
			return data.substring(sep + 1);
		}

		private void progress(String value) throws NumberFormatException
		{
			String percentageText;
			String task;

			// "75;Download" gives 75 and "Download"; "75;" gives task null; a null value has no
			// separator, and parseInt(null) throws NumberFormatException.
			int separatorIndex = value == null ? -1 : value.indexOf(';');
			if (separatorIndex >= 0)
			{
				percentageText = value.substring(0, separatorIndex);
				task = value.substring(separatorIndex + 1);
				if (task.length() == 0)
				{
					task = null;
				}
			}
			else
			{
				percentageText = value;
				task = null;
			}

			int progress = Integer.parseInt(percentageText);
			LogManager.get().log(Level.FINEST, "install progress {0}% - {1}", progress, task);
			// 50 becomes 0.5 and 100 becomes 1.0; -1 is passed on as NaN.
			commandSession.progress(progress == -1 ? Double.NaN : 0.01 * progress, task);
		}
	}

}
