/*
 * Checks, under Robolectric, which store link MainActivity starts when the third item of its list
 * is tapped, depending on the manufacturer set through ShadowBuild and on which links the shadow
 * package manager reports as handled. tapStore builds the activity, registers a resolver entry for
 * each given link, clicks child 2 of R.id.items and returns the data of the next started intent.
 * The tests also call MarketLauncher.amazonId and resolveId directly with a "dev?id=123" sublink.
 */
package com.kevin.o.chriss.offlinee;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /**
     * Equals the package of these classes and ends every expected store link.
     */
    private static final String ID = "com.kevin.o.chriss.offlinee";

    // Taps the start screen's store item; returns the link that opened, null where none did.
    private static Uri tapStore(String... handledLinks) {
        // setup() runs the create, start and resume steps and visible() attaches the window, so
        // the list has laid-out children to click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        for (String link : handledLinks) {
            // An activityInfo with a package and class name is enough for the entry to count as a
            // handler; these names are arbitrary.
            ResolveInfo store = new ResolveInfo();
            store.activityInfo = new ActivityInfo();
            store.activityInfo.packageName = "store";
            store.activityInfo.name = "Store";
            // Matches only an ACTION_VIEW intent with exactly this URI, so the link string must
            // equal the one the screen builds.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link)), store);
        }
        ((RecyclerView) activity.findViewById(R.id.items)).getChildAt(2).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        return opened == null ? null : opened.getData();
    }

    @Test
    public void googlePlayOpensTheStoreAppWhereThereIsOne() {
        assertEquals(Uri.parse("market://details?id=" + ID), tapStore("market://details?id=" + ID));
    }

    @Test
    public void amazonDeviceOpensTheAmazonStoreOrItsWebPage() {
        ShadowBuild.setManufacturer("Amazon");
        // With no handler registered the web page link opens; once the amzn: link resolves, it
        // opens instead.
        assertEquals(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + ID), tapStore());
        assertEquals(Uri.parse("amzn://apps/android?p=" + ID), tapStore("amzn://apps/android?p=" + ID));
        // A sublink with no Amazon form gives no id, and the screen shows a toast instead.
        assertEquals("", MarketLauncher.amazonId("dev?id=123"));
    }

    @Test
    public void samsungDeviceOpensTheSamsungStore() {
        ShadowBuild.setManufacturer("samsung");
        // This link is expected even with no handler registered.
        assertEquals(Uri.parse("samsungapps://ProductDetail/" + ID), tapStore());
        assertNull(MarketLauncher.resolveId(null, "dev?id=123"));
    }
}
