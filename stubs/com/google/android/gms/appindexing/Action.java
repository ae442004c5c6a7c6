// Stand-in for Google Play services App Indexing (com.google.android.gms.appindexing.Action):
// a plain replacement that lets ActivityConnect run; it holds nothing.
package com.google.android.gms.appindexing;

public class Action {
	public static class Builder {
		public Builder(String actionType) {
		}

		public Builder setObject(Thing object) {
			return this;
		}

		public Builder setActionStatus(String actionStatus) {
			return this;
		}

		public Action build() {
			return new Action();
		}
	}
}
