// Stand-in for Google Play services' GoogleSignInOptions
// (com.google.android.gms.auth.api.signin.GoogleSignInOptions), one of the sign-in types
// com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * Saved sign-in options: the scopes the sign-in asked for.
 */
public class GoogleSignInOptions {
   private final Set<Scope> a;

   public GoogleSignInOptions(Set<Scope> scopes) {
      this.a = scopes;
   }

   /** The scopes. */
   public Set<Scope> a() {
      return this.a;
   }
}
