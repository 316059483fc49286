package pt.bratevex.utils.common;

/**
 * Stand-in for the utility library's chronometer: time passed since it was made.
 */
public class Chronometer {

	private final long start = System.currentTimeMillis();

	public String getTimePassedAsFormattedString() {
		return getTimePassedInMilisecs() + " ms";
	}

	public long getTimePassedInMilisecs() {
		return System.currentTimeMillis() - start;
	}
}
