// Stand-in for Google Play services' sign-in response (com.google.android.gms.c.bg), one of the
// sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.c;

import com.google.android.gms.common.a_2;
import com.google.android.gms.common.internal.f;

/**
 * What a sign-in answers: its result, and the resolved account when it succeeded.
 */
public class bg {
   private final a_2 a;
   private final f b;

   public bg(a_2 result, f accountResponse) {
      this.a = result;
      this.b = accountResponse;
   }

   /** The sign-in result. */
   public a_2 a() {
      return this.a;
   }

   /** The resolved account, null when the sign-in failed. */
   public f b() {
      return this.b;
   }
}
