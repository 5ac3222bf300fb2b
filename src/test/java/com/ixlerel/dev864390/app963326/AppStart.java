/*
 * Launcher-driven run of the app. It resolves the package's MAIN/LAUNCHER activity and sets it up,
 * and show() lays it out at 480x800, prints the visible texts depth-first and writes one PNG per
 * activity class. When the tap property matches a TextView, click() goes through its list item if
 * it has one. host.run() then lets the services respond before the next started activity is built
 * and shown the same way.
 */
package com.ixlerel.dev864390.app963326;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (README): launches the manifest's launcher activity, prints
 * the texts it shows and saves a screenshot. -Dtap=TEXT taps the item with that text first and
 * shows the screen it opens; AppHost plays the system's part for the services it starts. Not a
 * test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; get(0) throws IndexOutOfBoundsException if the manifest declares
        // no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = show(Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get());
        String tap = System.getProperty("tap");
        // Nothing beyond the first screen happens when the property is absent or empty, or when no
        // TextView in the tree has exactly that text.
        if (tap != null && tap.length() > 0 && click(activity.getWindow().getDecorView(), tap)) {
            host.run();
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("tapped \"" + tap + "\": " + next);
            // A started intent without a component is printed but not opened, since there is no
            // class to build.
            if (next != null && next.getComponent() != null) {
                Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                host.run();
                show(screen);
            }
        }
    }

    private static Activity show(Activity activity) throws Exception {
        // Idling first lets work posted during setup settle before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Exact 480x800 specs and the matching layout give every view a size, which draw() needs
        // in order to render anything into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default prefix gives, for example, target/screenshot-MainActivity.png; the directory
        // must exist or FileOutputStream throws.
        String file = System.getProperty("screenshot", "target/screenshot") + "-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        return activity;
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, so texts under GONE or INVISIBLE containers
        // are never printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View item = view;
            // Climbs to the child directly under the nearest AdapterView ancestor, stopping at the
            // root, whose parent is not a View.
            while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView))
                item = (View) item.getParent();
            if (item.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                // List rows are clicked through the AdapterView so that its item-click listener
                // fires, which a click on the TextView itself would not do.
                return list.performItemClick(item, position, list.getItemIdAtPosition(position));
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
