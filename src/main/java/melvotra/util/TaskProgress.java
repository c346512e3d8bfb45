package melvotra.util;

/** The progress of a long task, which another thread may cancel; the task calls {@link #check()} as it goes. */
public class TaskProgress {
	/**
	 * volatile, so a cancel from another thread is seen by the task's next check.
	 */
	private volatile boolean d_cancelled = false;

	/** asks the task to stop at its next check */
	public void cancel() {
		d_cancelled = true;
	}

	/** @return false once the task has been cancelled */
	public boolean isRunning() {
		return !d_cancelled;
	}

	/** throws an unchecked exception, caused by a {@link CancelledException}, once the task has been cancelled */
	public void check() {
		// The exception is unchecked, so check can be called from code that declares no
		// exceptions.
		if (d_cancelled)
			throw new RuntimeException(CancelledException.INSTANCE);
	}
}
