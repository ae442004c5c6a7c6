// Stand-in for Google Play services' sign-in callbacks (com.google.android.gms.c.aw), one of the
// sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.c;

/**
 * Told a sign-in client's response.
 */
public abstract class aw {
   public abstract void a(bg response);
}
