package pt.bratevex.utils.common;

/**
 * Stand-in for the utility library's chronometer: time passed since it was made, until it ends.
 */
public class Chronometer {

	private Long end;

	private final long start = System.currentTimeMillis();

	/**
	 * Stops the time passed.
	 */
	public void end() {
		end = System.currentTimeMillis();
	}

	public String getTimePassedAsFormattedString() {
		return getTimePassedInMilisecs() + " ms";
	}

	public long getTimePassedInMilisecs() {
		return (end != null ? end : System.currentTimeMillis()) - start;
	}
}
