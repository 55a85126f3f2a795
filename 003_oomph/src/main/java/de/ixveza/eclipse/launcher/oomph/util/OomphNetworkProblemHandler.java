/*
 * Adds Eclipse status trees to the throwable checks for network problems.
 * doGetNetworkProblemException first asks the inherited check and then, for a CoreException, walks
 * its status. recursiveGetNetworkException checks each status and then its children depth-first,
 * stopping at the first match. A status matches through its p2 read-failure code or through its
 * attached exception, and every match is rebuilt with the outermost exception as its cause.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import de.ixveza.eclipse.launcher.communication.NetworkProblemHandler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.ProvisionException;

@SuppressWarnings("all")
public abstract class OomphNetworkProblemHandler extends NetworkProblemHandler {
  /**
   * The status of a CoreException is examined only when the inherited check finds nothing; other
   * throwables give null here.
   */
  @Override
  protected NetworkProblemHandler.NetworkProblemException doGetNetworkProblemException(final Throwable t, final Throwable originalException) {
    NetworkProblemHandler.NetworkProblemException networkProblem = super.doGetNetworkProblemException(t, originalException);
    boolean _tripleNotEquals = (networkProblem != null);
    if (_tripleNotEquals) {
      return networkProblem;
    }
    if ((t instanceof CoreException)) {
      final CoreException coreException = ((CoreException)t);
      final IStatus status = coreException.getStatus();
      networkProblem = this.recursiveGetNetworkException(status, originalException);
      boolean _tripleNotEquals_1 = (networkProblem != null);
      if (_tripleNotEquals_1) {
        return networkProblem;
      }
    }
    return null;
  }
  
  /**
   * Entry point for a bare status. A new CoreException around the status serves as the original
   * exception, so any match has a cause that carries the whole status.
   */
  public NetworkProblemHandler.NetworkProblemException getNetworkProblemException(final IStatus status) {
    CoreException _coreException = new CoreException(status);
    return this.recursiveGetNetworkException(status, _coreException);
  }
  
  /**
   * Depth-first search: the status itself first, then each child in order, and the first non-null
   * result ends the walk. A status without a match gives null, as does a multi-status whose
   * children all fail.
   */
  private NetworkProblemHandler.NetworkProblemException recursiveGetNetworkException(final IStatus status, final Throwable originalException) {
    NetworkProblemHandler.NetworkProblemException networkProblem = this.doGetNetworkProblemException(status, originalException);
    boolean _tripleNotEquals = (networkProblem != null);
    if (_tripleNotEquals) {
      return networkProblem;
    }
    boolean _isMultiStatus = status.isMultiStatus();
    if (_isMultiStatus) {
      IStatus[] _children = status.getChildren();
      for (final IStatus childStatus : _children) {
        {
          networkProblem = this.recursiveGetNetworkException(childStatus, originalException);
          boolean _tripleNotEquals_1 = (networkProblem != null);
          if (_tripleNotEquals_1) {
            return networkProblem;
          }
        }
      }
      return null;
    }
    return null;
  }
  
  /**
   * A status with code REPOSITORY_FAILED_READ from a plugin whose id starts with
   * org.eclipse.equinox.p2 counts as a failed connection. Otherwise the status exception is
   * checked. Any match is rebuilt with its message but with originalException as its cause, so
   * callers get the outermost exception.
   */
  protected NetworkProblemHandler.NetworkProblemException doGetNetworkProblemException(final IStatus status, final Throwable originalException) {
    NetworkProblemHandler.NetworkProblemException _xifexpression = null;
    int _code = status.getCode();
    boolean _equals = (_code == ProvisionException.REPOSITORY_FAILED_READ);
    // Example: a status with plugin org.eclipse.equinox.p2.repository and code
    // REPOSITORY_FAILED_READ matches here. The same code from any other plugin, or with a null
    // plugin, falls through to the exception check.
    if (_equals) {
      boolean _and = false;
      boolean _tripleNotEquals = (status.getPlugin() != null);
      if (!_tripleNotEquals) {
        _and = false;
      } else {
        String _plugin = status.getPlugin();
        boolean _startsWith = _plugin.startsWith("org.eclipse.equinox.p2");
        _and = (_tripleNotEquals && _startsWith);
      }
      if (_and) {
        return new NetworkProblemHandler.NetworkProblemException("Connection failed", originalException);
      }
    }
    NetworkProblemHandler.NetworkProblemException _xifexpression_1 = null;
    // The attached exception is checked through the inherited
    // getNetworkProblemException(Throwable); with no exception attached the result is null.
    boolean _tripleNotEquals_1 = (status.getException() != null);
    if (_tripleNotEquals_1) {
      NetworkProblemHandler.NetworkProblemException _networkProblemException = this.getNetworkProblemException(status.getException());
      _xifexpression_1 = _networkProblemException;
    } else {
      _xifexpression_1 = null;
    }
    NetworkProblemHandler.NetworkProblemException networkProblem = _xifexpression_1;
    if ((networkProblem != null)) {
      String _message = networkProblem.getMessage();
      NetworkProblemHandler.NetworkProblemException _networkProblemException = new NetworkProblemHandler.NetworkProblemException(_message, originalException);
      _xifexpression = _networkProblemException;
    }
    return _xifexpression;
  }
}
