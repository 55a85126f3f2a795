package de.ixveza.eclipse.launcher.utils;

/**
 * Provides general cancel capability.
 *
 */
public interface Cancelable {
	/**
	 * Signals the associated task to cancel execution as soon as possible.
	 * There is no guarantee on how soon the execution is going to be aborted.
	 *
	 */
	void cancel();
	
	/**
	 * Returns whether the associated task should be canceled or not.
	 *
	 * @return the current canceled status
	 */
	boolean isCanceled();

	/**
	 * A simple {@link Cancelable} implementation.
	 *
	 */
	public static class Impl implements Cancelable {
		private boolean canceled;

		@Override
		public void cancel() {
			// doCancel runs only on the first call. If it throws, canceled stays false and a later
			// call retries it.
			if (!canceled) {
				doCancel();
			}
			canceled = true;
		}

		/**
		 * Executed the first time {@link Cancelable#cancel()} is executed.
		 *
		 */
		protected void doCancel() {
		}

		@Override
		public boolean isCanceled() {
			return this.canceled;
		}
	}
}
