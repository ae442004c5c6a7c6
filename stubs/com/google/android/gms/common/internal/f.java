// Stand-in for Google Play services' resolved-account response (com.google.android.gms.common.internal.f),
// one of the sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.common.internal;

import com.google.android.gms.common.a_2;

/**
 * The account a sign-in resolved, and the result of resolving it.
 */
public class f {
   private final y a;
   private final a_2 b;

   public f(y account, a_2 result) {
      this.a = account;
      this.b = result;
   }

   /** The account. */
   public y a() {
      return this.a;
   }

   /** The result of resolving the account. */
   public a_2 b() {
      return this.b;
   }
}
