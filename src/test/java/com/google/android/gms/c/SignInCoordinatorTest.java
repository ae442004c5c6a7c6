/*
 * Checks under Robolectric that one sign-in run, with no Google account on the device, reports
 * only a failure, and that after an account is added a second run reports that account's name and
 * the requested scopes. One callback object records both runs into a shared list, and the main
 * looper is idled before each check so that posted work runs.
 */
package com.google.android.gms.c;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.a_2;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.o;
import com.google.android.gms.common.internal.y;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SignInCoordinatorTest {
   @Test
   public void reportsFailureWithoutAccountThenAccountWithScopes() {
      Context context = RuntimeEnvironment.getApplication();
      Set<Scope> scopes = Collections.singleton(new Scope("profile"));
      ad coordinator = new ad(context, new Handler(Looper.getMainLooper()),
            new o(null, scopes, null, 0, null, null, null, at.a), ar.c);
      final List<Object> reports = new ArrayList<>();
      ad.a callbacks = new ad.a() {
         public void a(y account, Set<Scope> reportedScopes) {
            reports.add(account.name);
            reports.add(reportedScopes);
         }

         public void b(a_2 result) {
            // b() is true only for code 0, and ar answers code 1 when no account exists, so a
            // failed run records false.
            reports.add(result.b());
         }
      };

      coordinator.a(callbacks);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Arrays.<Object>asList(false), reports);

      // ar signs in with the first account of type "com.google", so the type must match.
      shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
      // Clearing the list keeps the first run's false out of the second assertion.
      reports.clear();
      coordinator.a(callbacks);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Arrays.<Object>asList("user@example.com", scopes), reports);
   }
}
