// Stand-in for Google Play services' client connection callbacks (com.google.android.gms.common.api.c,
// c.b and c.c_2), sign-in types com.google.android.gms.c.ad names: a plain replacement; sign-in is not rebuilt.
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.a_2;

public class c {
   /** Told when a client connects or its connection is suspended. */
   public interface b {
      void a(Bundle connectionHint);

      void a(int cause);
   }

   /** Told when a client fails to connect. */
   public interface c_2 {
      void a(a_2 result);
   }
}
