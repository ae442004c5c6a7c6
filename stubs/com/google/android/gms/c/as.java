// Stand-in for Google Play services' sign-in client (com.google.android.gms.c.as), one of the
// sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.c;

/**
 * A sign-in client.
 */
public interface as {
   /** Connects; the client's connection callbacks are told when it is connected. */
   void l();

   /** Disconnects. */
   void a();

   /** Signs in; the callbacks are told the response. */
   void a(aw callbacks);
}
