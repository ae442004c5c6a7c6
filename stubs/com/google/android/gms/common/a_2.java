// Stand-in for Google Play services' connection and sign-in result (com.google.android.gms.common.a_2),
// one of the sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.common;

/**
 * A result code: 0 is success, any other code a failure.
 */
public class a_2 {
   private final int a;

   public a_2(int code) {
      this.a = code;
   }

   /** True when the result is a success. */
   public boolean b() {
      return this.a == 0;
   }

   public String toString() {
      return "result code " + this.a;
   }
}
