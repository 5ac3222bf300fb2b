/*
 * Checks the launcher list: it shows four items in order, the E-mail item starts a SENDTO intent
 * with recipient, subject and body filled in, and the other three items start their screens by
 * class name. launch() lays the list out at a fixed 480x800 so its rows exist as children, and
 * tap() clicks a child by position, so positions follow the list's order.
 */
package com.ixlerel.dev864390.app963326;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Hands back the activity through a one-element array, because callers need both it and the
     * list.
     */
    private ListView launch(MainActivity[] out) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        out[0] = activity;
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // ListView creates its row views only during layout; without measure and layout,
        // getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void tap(ListView list, int position) {
        // The position doubles as the row id passed to the click listener.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void startsToTheLauncherWithTheFourItems() {
        ListView list = launch(new MainActivity[1]);
        // Counts only the rows laid out within the 800 px height, which here is all four.
        String[] shown = new String[list.getChildCount()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = ((TextView) list.getChildAt(i)).getText().toString();
        assertArrayEquals(new String[] { "Audio Player", "Photo Gallery", "Website", "E-mail" }, shown);
    }

    @Test
    public void emailItemStartsAnEmailIntent() {
        MainActivity[] activity = new MainActivity[1];
        tap(launch(activity), 3);
        Intent intent = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The data URI holds the recipient as its scheme-specific part, and EXTRA_EMAIL repeats it
        // as an array.
        assertEquals("contact@example.com", intent.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[] { "contact@example.com" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sent from the app.", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherItemsStartTheirScreens() {
        MainActivity[] activity = new MainActivity[1];
        ListView list = launch(activity);
        // Screen class names in list order, so index i matches the tapped position i.
        String[] screens = { "Audioplayer_1602534687_c46a7ca14d", "Photogallery_1602532806_2307ca68f9", "Website_1602537374_933e2f1b7f" };
        for (int i = 0; i < screens.length; i++) {
            tap(list, i);
            assertEquals("com.ixlerel.dev864390.app963326." + screens[i],
                    shadowOf(activity[0]).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
