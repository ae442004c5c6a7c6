// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api.GoogleApiClient):
// a plain replacement that lets ActivityConnect run; it connects to nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
	/** Connects to Play services; there is none here, so nothing is done. */
	public void connect() {
	}

	/** Disconnects from Play services; nothing is connected here. */
	public void disconnect() {
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
