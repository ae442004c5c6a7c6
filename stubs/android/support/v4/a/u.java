/*
 * Stand-in for the shrunk name of the support library's FragmentPagerAdapter
 * (android.support.v4.app.FragmentPagerAdapter, support library 28.0.0): a(int) is getItem,
 * b() is getCount.
 */
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class u extends FragmentPagerAdapter {

    public u(q fm) { super(fm.manager); }

    @Override
    public Fragment getItem(int position) { return a(position); }

    public abstract l a(int position);

    @Override
    public int getCount() { return b(); }

    public abstract int b();
}
