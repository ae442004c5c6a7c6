// Stand-in for Google Play services' sign-in scope (com.google.android.gms.common.api.Scope), one
// of the sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.common.api;

/**
 * One access scope a sign-in asks for, by name.
 */
public class Scope {
   private final String a;

   public Scope(String name) {
      this.a = name;
   }

   public String toString() {
      return this.a;
   }
}
