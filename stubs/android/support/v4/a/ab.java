/*
 * Stand-in for the shrunk name of the support library's NavUtils (android.support.v4.app.NavUtils,
 * support library 28.0.0): a(Activity) is navigateUpFromSameTask.
 */
package android.support.v4.a;

import android.app.Activity;
import android.support.v4.app.NavUtils;

public final class ab {

    private ab() { }

    public static void a(Activity activity) { NavUtils.navigateUpFromSameTask(activity); }
}
