// Stand-in for Google Play services' API type (com.google.android.gms.common.api.a) and its client
// builder a.b, sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.o;

public class a {
   /**
    * Builds an API's client of type T, with options of type O.
    */
   public abstract static class b<T, O> {
      /**
       * A client that runs on the looper's thread and reports its connection to the two callbacks.
       */
      public abstract T a(Context context, Looper looper, o settings, O options, c.b connectionCallbacks, c.c_2 failureListener);
   }
}
