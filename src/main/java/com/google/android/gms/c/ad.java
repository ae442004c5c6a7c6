/*
 * Runs one sign-in attempt at a time. a(callbacks) builds a client through the stored builder with
 * the current settings, registers this object as both listeners and starts it. On connection,
 * a(Bundle) passes this object to the client. The response reaches a(bg), is posted to the
 * handler, and b(bg) reports the account and scopes or the failure to the callbacks, then calls
 * h.a().
 */
package com.google.android.gms.c;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class ad extends aw implements com.google.android.gms.common.api.c.b, com.google.android.gms.common.api.c.c_2 {
   private static com.google.android.gms.common.api.a.b<? extends as, at> a = ar.c;
   private as h;
   private final com.google.android.gms.common.api.a.b<? extends as, at> d;
   private com.google.android.gms.common.internal.o g;
   private ad.a i;
   private final Context b_3;
   private final Handler c;
   private Set<Scope> f;
   private final boolean e;

   public ad(Context context, Handler handler) {
      this.b_3 = context;
      this.c = handler;
      GoogleSignInOptions options = com.google.android.gms.auth.api.signin.a.b.a(this.b_3).b();
      Set scopeSet;
      // Without stored sign-in options the scope set starts empty rather than null.
      if(options == null) {
         scopeSet = new HashSet();
      } else {
         scopeSet = new HashSet(options.a());
      }

      this.f = scopeSet;
      this.g = new com.google.android.gms.common.internal.o(null, this.f, null, 0, null, null, null, at.a);
      this.d = a;
      this.e = true;
   }

   public ad(Context context, Handler handler, com.google.android.gms.common.internal.o settings, com.google.android.gms.common.api.a.b<? extends as, at> builder) {
      this.b_3 = context;
      this.c = handler;
      this.g = settings;
      this.f = settings.c();
      this.d = builder;
      this.e = false;
   }

   private void b(bg response) {
      com.google.android.gms.common.a_2 result = response.a();
      if(result.b()) {
         com.google.android.gms.common.internal.f accountResponse = response.b();
         result = accountResponse.b();
         // Sign-in succeeded but the account step failed, so it is reported as a failure; the
         // early return keeps h.a() from running twice.
         if(!result.b()) {
            String resultText = String.valueOf(result);
            Log.wtf("SignInCoordinator", (new StringBuilder(String.valueOf(resultText).length() + 48)).append("Sign-in succeeded with resolve account failure: ").append(resultText).toString(), new Exception());
            this.i.b(result);
            this.h.a();
            return;
         }

         this.i.a(accountResponse.a(), this.f);
      } else {
         this.i.b(result);
      }

      this.h.a();
   }

   public void a() {
      this.h.a();
   }

   public void a(ad.a callbacks) {
      // A client left from an earlier call is ended before it is replaced.
      if(this.h != null) {
         this.h.a();
      }

      Set scopeSet;
      // Only instances from the first constructor set e, so they rebuild scopes and settings on
      // each call and pick up changed sign-in options.
      if(this.e) {
         GoogleSignInOptions options = com.google.android.gms.auth.api.signin.a.b.a(this.b_3).b();
         if(options == null) {
            scopeSet = new HashSet();
         } else {
            scopeSet = new HashSet(options.a());
         }

         this.f = scopeSet;
         this.g = new com.google.android.gms.common.internal.o(null, this.f, null, 0, null, null, null, at.a);
      }

      this.h = this.d.a(this.b_3, this.c.getLooper(), this.g, this.g.h(), this, this);
      // The callbacks are stored before h.l() starts the client, so the response path finds i set.
      this.i = callbacks;
      this.h.l();
   }

   @Override
   public void a(Bundle bundle) {
      this.h.a(this);
   }

   @Override
   public void a(com.google.android.gms.common.a_2 result) {
      this.i.b(result);
   }

   @Override
   public void a(int cause) {
      this.h.a();
   }

   @Override
   public void a(final bg response) {
      // Posting runs b on the handler's looper, the same looper the client was built with.
      this.c.post(new Runnable() {
         public void run() {
            ad.this.b(response);
         }
      });
   }

   public interface a {
      void a(com.google.android.gms.common.internal.y account, Set<Scope> scopes);

      void b(com.google.android.gms.common.a_2 result);
   }
}
