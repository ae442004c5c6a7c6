/*
 * Stand-in for the shrunk name of the support library's FragmentActivity
 * (android.support.v4.app.FragmentActivity, support library 28.0.0): maps f() onto the real
 * getSupportFragmentManager().
 */
package android.support.v4.a;

import android.support.v4.app.FragmentActivity;

public class m extends FragmentActivity {

    public q f() { return new q(getSupportFragmentManager()); }
}
