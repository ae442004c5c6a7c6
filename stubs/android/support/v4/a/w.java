/*
 * Stand-in for the shrunk name of the support library's FragmentTransaction
 * (android.support.v4.app.FragmentTransaction, support library 28.0.0), wrapping the real one.
 */
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public class w {

    private final FragmentTransaction transaction;

    w(FragmentTransaction transaction) { this.transaction = transaction; }

    /** add(int, Fragment, String) */
    public w a(int containerViewId, Fragment fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    /** remove(Fragment) */
    public w a(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    /** commit() */
    public int b() { return transaction.commit(); }
}
