/*
 * Holds three per-table counters that callers increment with count and read-and-reset with pop.
 */
package ixririo.plugins.forine.sql.api.performance;

public class TableTimings {
	public TimingsField objectsSaved = new TimingsField();
	public TimingsField objectsLoaded = new TimingsField();
	public TimingsField updateExecuted = new TimingsField();

	public static class TimingsField {
		public long counter;

		public void count() {
			++counter;
		}

		/**
		 * For example, three count calls then pop return 3, and a second pop returns 0.
		 */
		public long pop() {
			long l = counter;
			counter = 0;
			return l;
		}
	}
}
