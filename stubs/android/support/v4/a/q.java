/*
 * Stand-in for the shrunk name of the support library's FragmentManager
 * (android.support.v4.app.FragmentManager, support library 28.0.0), wrapping the real one.
 */
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class q {

    final FragmentManager manager;

    q(FragmentManager manager) { this.manager = manager; }

    /** beginTransaction() */
    public w a() { return new w(manager.beginTransaction()); }

    /** findFragmentByTag(String) */
    public Fragment a(String tag) { return manager.findFragmentByTag(tag); }
}
