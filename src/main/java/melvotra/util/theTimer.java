package melvotra.util;

/** A stopwatch: the time since it was made or last reset. */
public class theTimer {
	private long d_start = System.nanoTime();

	/** starts timing again from now */
	public void reset() {
		d_start = System.nanoTime();
	}

	/** @return the seconds since it was made or last reset */
	public double curr() {
		// nanoTime counts nanoseconds, so a difference of 1.5e9 gives 1.5 seconds.
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
