// Stand-in for Google Play services' client settings (com.google.android.gms.common.internal.o), one of
// the sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.common.internal;

import com.google.android.gms.c.at;
import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * The settings a client is built with: the scopes it asks for and its sign-in options. ad passes
 * null and 0 for the other values, which the stand-ins do not use.
 */
public class o {
   private final Set<Scope> a;
   private final at b;

   public o(Object a1, Set<Scope> scopes, Object a3, int a4, Object a5, String a6, String a7, at options) {
      this.a = scopes;
      this.b = options;
   }

   /** The scopes. */
   public Set<Scope> c() {
      return this.a;
   }

   /** The sign-in options. */
   public at h() {
      return this.b;
   }
}
