// Stand-in for Google Play services' com.google.android.gms.drive.ExecutionOptions (not served
// anywhere); only what GoogleSyncHelper uses.
package com.google.android.gms.drive;

/**
 * A commit here always replaces the file, which is what CONFLICT_STRATEGY_OVERWRITE_REMOTE asks
 * for, so the strategy is not kept.
 */
public class ExecutionOptions {
	public static final int CONFLICT_STRATEGY_OVERWRITE_REMOTE = 0;

	private ExecutionOptions() {
	}

	public static class Builder {
		public Builder setConflictStrategy(int strategy) {
			return this;
		}

		public ExecutionOptions build() {
			return new ExecutionOptions();
		}
	}
}
