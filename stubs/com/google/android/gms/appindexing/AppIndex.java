// Stand-in for Google Play services App Indexing (com.google.android.gms.appindexing.AppIndex):
// a plain replacement that lets ActivityConnect run; it indexes nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
	/** The App Indexing API, added to a GoogleApiClient. */
	public static final Object API = new Object();
	/** The App Indexing calls. */
	public static final AppIndex AppIndexApi = new AppIndex();

	/** Reports that the user started viewing the action's page; nothing is indexed here. */
	public void start(GoogleApiClient client, Action action) {
	}

	/** Reports that the user stopped viewing the action's page; nothing is indexed here. */
	public void end(GoogleApiClient client, Action action) {
	}
}
