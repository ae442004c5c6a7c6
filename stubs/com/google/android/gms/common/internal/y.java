// Stand-in for Google Play services' signed-in account (com.google.android.gms.common.internal.y), one
// of the sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.common.internal;

import android.accounts.Account;

/**
 * The account a sign-in resolved.
 */
public class y extends Account {
   public y(String name, String type) {
      super(name, type);
   }
}
