// Stand-in for Google Play services' saved sign-in store (com.google.android.gms.auth.api.signin.a.b),
// one of the sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.auth.api.signin.a;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * The sign-in options saved for an app.
 */
public class b {
   private b() {
   }

   /** The store of the given context's app. */
   public static b a(Context context) {
      return new b();
   }

   /**
    * The saved sign-in options, or null when there are none. Only a sign-in flow saves them, and
    * none is rebuilt here, so there are none.
    */
   public GoogleSignInOptions b() {
      return null;
   }
}
