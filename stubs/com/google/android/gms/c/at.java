// Stand-in for Google Play services' sign-in client options (com.google.android.gms.c.at), one of
// the sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.c;

public class at {
   /** The default options. */
   public static final at a = new at();

   private at() {
   }
}
