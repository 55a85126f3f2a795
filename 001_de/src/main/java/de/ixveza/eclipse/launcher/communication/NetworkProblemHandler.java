package de.ixveza.eclipse.launcher.communication;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * This handler handles {@link NetworkProblemException}s and the common network exceptions that are mapped to them.
 */
public abstract class NetworkProblemHandler {
	/**
	 * This exception is thrown in case of network problems.
	 */
	public static class NetworkProblemException extends IOException {
		public NetworkProblemException(String message, Throwable cause) {
			super(message, cause);
		}

		public NetworkProblemException(Throwable throwable) {
			super(throwable);
		}
	}

	public enum Resolution {
		/**
		 * Proceed with the current operation, maybe simply ignore the problem.
		 */
		PROCEED,
		/**
		 * Fail the current operation.
		 */
		FAIL,
		/**
		 * Try again.
		 */
		RETRY
	}

	/**
	 * Handles the given <code>exception</code>.
	 *
	 * @param canProceed
	 *            Whether the user might proceed.
	 * @param canRetry
	 *            Whether the user might try again.
	 *
	 * @return
	 *            The resolution outcome of this handler, or <code>null</code> if the given <code>exception</code>
	 *            is not a network problem.
	 */
	public Resolution handleNetworkProblemException(Throwable exception, boolean canProceed, boolean canRetry) {
		NetworkProblemException networkProblem = getNetworkProblemException(exception);
		if (networkProblem != null) {
			return doHandle(networkProblem, canProceed, canRetry);
		}
		return null;
	}

	/**
	 * Do handle the given <code>exception</code>. This implementation is called
	 * once the <code>exception</code> has already been recognized as a network problem by
	 * {@link #handleNetworkProblemException(Throwable, boolean, boolean)}.
	 */
	protected abstract Resolution doHandle(NetworkProblemException exception, boolean canProceed, boolean canRetry);

	/**
	 * Returns the effective network problem exception, or <code>null</code> if there is none.
	 *
	 * <p>The cause chain is traversed until a network problem is found, the chain ends or an exception is its own cause.
	 */
	public NetworkProblemException getNetworkProblemException(Throwable exception) {
		for (Throwable t = exception; t != null; t = t.getCause()) {
			NetworkProblemException networkProblem = doGetNetworkProblemException(t, exception);
			if (networkProblem != null) {
				return networkProblem;
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return null;
	}

	/**
	 * An easily overridden variant of {@link #getNetworkProblemException(Throwable)} for detecting effective
	 * network problems. Returns the network problem for the given <code>cause</code>, or <code>null</code>
	 * if it is none.
	 */
	protected NetworkProblemException doGetNetworkProblemException(Throwable cause, Throwable exception) {
		if (cause instanceof NetworkProblemException) {
			return (NetworkProblemException) cause;
		}
		if (cause instanceof UnknownHostException) {
			return new NetworkProblemException("Unknown Host", exception);
		} else if (cause instanceof NoRouteToHostException) {
			return new NetworkProblemException("Unknown Host", exception);
		} else if (cause instanceof ConnectException) {
			return new NetworkProblemException("Connection failed", exception);
		} else if (cause instanceof SocketException) {
			return new NetworkProblemException("Connection failed", exception);
		} else if (cause instanceof SocketTimeoutException) {
			return new NetworkProblemException("Connection failed", exception);
		}

		return null;
	}
}
