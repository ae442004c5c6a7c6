/*
 * Stand-in for the shrunk name of the support library's Fragment (android.support.v4.app.Fragment,
 * support library 28.0.0). No registry serves the shrunk names: this class extends the real
 * Fragment and maps each shrunk member the app calls or overrides onto the real one.
 */
package android.support.v4.a;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends Fragment {

    public final FragmentActivity i() { return getActivity(); }

    public final Resources j() { return getResources(); }

    public final View q() { return getView(); }

    public final Bundle g() { return getArguments(); }

    public void g(Bundle args) { setArguments(args); }

    public final String a(int resId, Object... formatArgs) { return getString(resId, formatArgs); }

    public void d(boolean hasMenu) { setHasOptionsMenu(hasMenu); }

    public final void a(Intent intent) { startActivity(intent); }

    public final void a(String[] permissions, int requestCode) { requestPermissions(permissions, requestCode); }

    public final boolean m() { return isAdded(); }

    public final boolean o() { return isResumed(); }

    @Override
    public void onAttach(Activity activity) { a(activity); }

    public void a(Activity activity) { super.onAttach(activity); }

    @Override
    public void onCreate(Bundle savedInstanceState) { a(savedInstanceState); }

    public void a(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { d(savedInstanceState); }

    public void d(Bundle savedInstanceState) { super.onActivityCreated(savedInstanceState); }

    @Override
    public void onResume() { r(); }

    public void r() { super.onResume(); }

    @Override
    public void onPause() { s(); }

    public void s() { super.onPause(); }

    @Override
    public void onStop() { t(); }

    public void t() { super.onStop(); }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) { f(isVisibleToUser); }

    public void f(boolean isVisibleToUser) { super.setUserVisibleHint(isVisibleToUser); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { a(requestCode, resultCode, data); }

    public void a(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }
}
