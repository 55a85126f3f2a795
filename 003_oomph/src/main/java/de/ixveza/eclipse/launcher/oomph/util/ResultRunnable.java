/*
 * Runs calculate() once as a Runnable and keeps its result or RuntimeException, so another caller
 * can read it through get() after run() finishes. State moves from INITIALIZED to RUNNING and then
 * to SUCCESS or ERROR.
 */
package de.ixveza.eclipse.launcher.oomph.util;

public abstract class ResultRunnable<V> implements Runnable
{
  public enum State
  {
    INITIALIZED, RUNNING, SUCCESS, ERROR
  };

  private State state = State.INITIALIZED;

  private V result;

  private RuntimeException error;

  @Override
  public void run()
  {
    state = State.RUNNING;
    try
    {
      // An Error or other non-runtime Throwable is not caught here, so the state stays RUNNING and
      // get() then throws IllegalStateException.
      result = calculate();
      state = State.SUCCESS;
    }
    catch(RuntimeException ex)
    {
      error = ex;
      state = State.ERROR;
      // Rethrown so that the thread running this Runnable also sees the failure; the same
      // exception stays stored for get() and getError().
      throw ex;
    }
  }

  protected abstract V calculate();

  public V get()
  {
    switch(state)
    {
      case SUCCESS:
        return result;
      case ERROR:
        throw error;
      default:
        // Programming error : call when run is in progress or job is not
        // scheduled
        throw new IllegalStateException(state.toString());
    }
  }

  public RuntimeException getError()
  {
    return error;
  }

  public State getState()
  {
    return state;
  }

  public boolean isSuccess()
  {
    if(state == State.SUCCESS)
    {
      return true;
    }
    return false;
  }

  public boolean isFinished()
  {
    if((state == State.SUCCESS) || (state == State.ERROR))
    {
      return true;
    }
    return false;
  }

  public boolean isError()
  {
    if(state == State.ERROR)
    {
      return true;
    }
    return false;
  }

}
