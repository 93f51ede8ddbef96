/*
 * Tests the launcher screen under Robolectric. Each check builds MainActivity, reads the titles of
 * the rows in its entries layout, clicks one row and inspects the intent the application was asked
 * to start. The store-link tests use handle to register a package-manager match for a single URI,
 * which makes that link openable. They also overwrite Build.MANUFACTURER to take the other store's
 * branch. restoreManufacturer puts the captured value back after every test, so later tests see
 * the real value.
 */
package com.ralvitro.tidur;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final String manufacturer = Build.MANUFACTURER;

    @After
    public void restoreManufacturer() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    /**
     * Reads each child row's title view in layout order, so the returned list also shows the order
     * of the rows.
     */
    static List<String> entryTitles(MainActivity activity) {
        LinearLayout entries = activity.findViewById(R.id.entries);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            titles.add(((TextView) entries.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Builds a fresh activity on every call, clicks the row whose title matches the string
     * resource, and returns the next activity the application was asked to start, or null when the
     * click started none. If no title matches, indexOf gives -1, getChildAt(-1) returns null and
     * the click throws.
     */
    static Intent openEntry(int titleRes) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout entries = activity.findViewById(R.id.entries);
        entries.getChildAt(entryTitles(activity).indexOf(activity.getString(titleRes))).performClick();
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /**
     * Makes a fake store package the match for a VIEW intent on exactly this URI, so the package
     * manager resolves that link. URIs that were never registered resolve to nothing.
     */
    private static void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.Main";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void launcherListsItsEntries() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<String> expected = new ArrayList<>();
        // The expected order is the four audio screens followed by the two store links.
        for (int title : new int[] {R.string.Audio304108_activity_title, R.string.Audio304198_activity_title,
                R.string.Audio304205_activity_title, R.string.Audio304207_activity_title,
                R.string.Market243825_activity_title, R.string.Market243826_activity_title}) {
            expected.add(activity.getString(title));
        }
        assertEquals(expected, entryTitles(activity));
    }

    @Test
    public void audioScreenEntriesOpenTheirScreens() {
        Class<?>[] screens = {Audio304108.class, Audio304198.class, Audio304205.class, Audio304207.class};
        int[] titles = {R.string.Audio304108_activity_title, R.string.Audio304198_activity_title,
                R.string.Audio304205_activity_title, R.string.Audio304207_activity_title};
        // Each entry is opened from a new launcher activity, and the started intent must name the
        // screen class explicitly.
        for (int i = 0; i < screens.length; i++) {
            Intent intent = openEntry(titles[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The manifest declares the screen, so the intent starts it on a device too.
            assertNotNull(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0));
        }
    }

    @Test
    public void playStoreLinkOpensTheStoreAppOrFallsBackToTheWeb() {
        // Only the app-details link is registered, so the first store entry keeps its market URI.
        handle("market://details?id=com.ralvitro.tidur");
        assertEquals("market://details?id=com.ralvitro.tidur",
                openEntry(R.string.Market243825_activity_title).getDataString());
        // Nothing handles the developer page's market link: the web page opens.
        assertEquals("http://play.google.com/store/apps/developer?id=Ralvitro",
                openEntry(R.string.Market243826_activity_title).getDataString());
    }

    @Test
    public void amazonDeviceOpensTheAmazonLinkOrSaysItCannot() {
        // With no handler registered for the amzn scheme, the app-details entry falls back to its
        // web address.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.ralvitro.tidur",
                openEntry(R.string.Market243825_activity_title).getDataString());
        // Once that scheme resolves, the same entry opens it instead.
        handle("amzn://apps/android?p=com.ralvitro.tidur");
        assertEquals("amzn://apps/android?p=com.ralvitro.tidur",
                openEntry(R.string.Market243825_activity_title).getDataString());

        // On this manufacturer the developer-page entry has no fallback: no activity starts, and a
        // short toast says the link cannot be opened.
        assertNull(openEntry(R.string.Market243826_activity_title));
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_market_link),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
