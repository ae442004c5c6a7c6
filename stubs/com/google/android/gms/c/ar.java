// Stand-in for Google Play services' sign-in client (com.google.android.gms.c.ar) and its builder
// ar.c, sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
// It connects at once and signs in with the first Google account on the device.
package com.google.android.gms.c;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.a_2;
import com.google.android.gms.common.api.a;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.internal.f;
import com.google.android.gms.common.internal.o;
import com.google.android.gms.common.internal.y;

public class ar implements as {
   /** Builds the stand-in sign-in client. */
   public static final a.b<ar, at> c = new a.b<ar, at>() {
      public ar a(Context context, Looper looper, o settings, at options, c.b connectionCallbacks, c.c_2 failureListener) {
         return new ar(context, looper, connectionCallbacks);
      }
   };
   private final Context a;
   private final Handler b;
   private final Runnable d;

   private ar(Context context, Looper looper, final c.b connectionCallbacks) {
      this.a = context;
      this.b = new Handler(looper);
      this.d = new Runnable() {
         public void run() {
            connectionCallbacks.a((Bundle) null);
         }
      };
   }

   public void l() {
      this.b.post(this.d);
   }

   public void a() {
      // A connection not yet reported is dropped.
      this.b.removeCallbacks(this.d);
   }

   public void a(aw callbacks) {
      Account[] accounts = AccountManager.get(this.a).getAccountsByType("com.google");
      if(accounts.length == 0) {
         // No account to sign in with: a failure code.
         callbacks.a(new bg(new a_2(1), null));
         return;
      }

      a_2 success = new a_2(0);
      callbacks.a(new bg(success, new f(new y(accounts[0].name, accounts[0].type), success)));
   }
}
