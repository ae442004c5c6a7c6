// Stand-in for Google Play services App Indexing (com.google.android.gms.appindexing.Thing):
// a plain replacement that lets ActivityConnect run; it holds nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {
	public static class Builder {
		public Builder setName(String name) {
			return this;
		}

		public Builder setUrl(Uri url) {
			return this;
		}

		public Thing build() {
			return new Thing();
		}
	}
}
