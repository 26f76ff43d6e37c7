/*
 * Robolectric tests of the daily campaign sync and the dialog shown after a message is sent. A
 * sync counts as done for a day when the "tiny" preferences hold that day's Sofia date under
 * "last_update" and no download is running. Tests roll that date back to force the next resume to
 * sync again, then compare PortalServer's request log and the cached files with what should have
 * been fetched. The dialog checks compare each shown item with the properties PortalServer serves
 * for it.
 */
package com.ralnevo.bgsmssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.PortalServer;
import tiny.CampaignItem;

public class CampaignsTest extends AppTestCase {

    /**
     * The date is formatted in Sofia time, shifted by whole 86400000 ms days; for example day(-1)
     * is yesterday's date. The long literal keeps the product from overflowing an int.
     */
    static String day(int fromToday) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("Europe/Sofia"));
        return df.format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences tinyPrefs() {
        return app().getSharedPreferences("tiny", Context.MODE_PRIVATE);
    }

    /** Waits until a screen's campaign task has synced today and is done. */
    static void waitForSync() {
        // Both conditions must hold: today's stamp and no download still in progress.
        waitFor("the campaign sync", () -> day(0).equals(tinyPrefs().getString("last_update", null))
                && !app().isTinyDownloadingInProgres());
    }

    /** Moves the last sync to yesterday and resumes the screen, as on a later day. */
    static void resumeOnALaterDay(ActivityController<? extends Activity> screen) {
        // Yesterday's stamp makes the next resume treat the sync as due. Clearing the request log
        // means the assertions see only this resume's requests.
        tinyPrefs().edit().putString("last_update", day(-1)).commit();
        PortalServer.campaignRequests.clear();
        screen.pause().resume();
        waitForSync();
    }

    static String file(String name) throws Exception {
        // "tiny\\name" is a backslash inside one file name, not a subfolder, so it names a single
        // file in the app's files directory.
        return new String(Files.readAllBytes(app().getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
    }

    /** Checks the item's dialog against the campaign the server serves, then presses Go. */
    static void checkItemDialog(Activity screen, AlertDialog dialog, CampaignItem item) {
        // Property prefix of the served item; for example local id 1 reads "item1.type",
        // "item1.text2" and so on.
        String p = "item" + item.getLocalId() + ".";
        View layout = shadowOf(dialog).getView();
        assertEquals("Message sent", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(PortalServer.campaign.getProperty(p + "type"), String.valueOf(item.getType()));
        assertEquals(Html.fromHtml(PortalServer.campaign.getProperty(p + "text2")).toString(), ((TextView) layout.findViewById(R.id.text2)).getText().toString());
        assertEquals(PortalServer.campaign.getProperty(p + "link1.title"), ((TextView) layout.findViewById(R.id.link1)).getText().toString());
        // text1 is checked for every type but 2, and the image for every type but 1.
        if (item.getType() != 2) {
            assertEquals(Html.fromHtml(PortalServer.campaign.getProperty(p + "text1")).toString(), ((TextView) layout.findViewById(R.id.text1)).getText().toString());
        }
        if (item.getType() != 1) {
            assertNotNull(((ImageView) layout.findViewById(R.id.image)).getDrawable());
        }
        boolean share = PortalServer.campaign.getProperty(p + "share").equals("1");
        // A share value of "1" shows the neutral button; any other value hides it with GONE.
        assertEquals(share ? View.VISIBLE : View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // The negative button is Go. After the looper idles, it must have started an ACTION_VIEW
        // intent for the item's link1.src.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent go = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertEquals(PortalServer.campaign.getProperty(p + "link1.src"), go.getDataString());
    }

    @Test
    public void resumeDownloadsTheCampaignAndASentSmsShowsAnItem() {
        Activity form = OperatorsTest.loggedIn(OperatorsTest.MTEL, false).get();
        // Resuming the logged-in form runs the first sync, which must leave the info file plus
        // three item files and three pictures.
        waitForSync();
        for (String name : new String[] {"campaignInfo.xml", "campaignItem0.xml", "campaignItem1.xml", "campaignItem2.xml",
                "campaignItem0Pic1.png", "campaignItem1Pic1.png", "campaignItem2Pic1.png"}) {
            assertTrue(name, app().getFileStreamPath("tiny\\" + name).exists());
        }

        OperatorsTest.send(form, "359881234567", "Hi");
        waitFor("the campaign dialog", () -> ((TinyActivity) form).campaignItem != null);
        checkItemDialog(form, (AlertDialog) ShadowDialog.getLatestDialog(), ((TinyActivity) form).campaignItem);

        Set<Integer> types = new HashSet<Integer>();
        // Items are drawn at random, so the loop allows up to 300 dialogs to see all three types
        // and stays bounded if one never comes up.
        for (int i = 0; i < 300 && types.size() < 3; i++) {
            AlertDialog dialog = ((TinyActivity) form).getTinyRandomAlertDialog();
            dialog.show();
            checkItemDialog(form, dialog, ((TinyActivity) form).campaignItem);
            types.add(((TinyActivity) form).campaignItem.getType());
            dialog.dismiss();
        }
        assertEquals(3, types.size());
    }

    @Test
    public void aLaterDayRefetchesOnlyTheChangedItems() throws Exception {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitForSync();
        // Only item 1's served content changes. The expected requests show that the info and then
        // item 1 with its photo are fetched again, and items 0 and 2 are not.
        PortalServer.campaign.setProperty("item1.text2", "Newer phones in store");

        resumeOnALaterDay(main);
        assertEquals(Arrays.asList("check", "get_campaign_items_hash", "get_campaign_info", "get_campaign_item 1",
                "/s/tiny/photos/item1.png"), PortalServer.campaignRequests);
        assertTrue(file("tiny\\campaignItem1.xml").contains("Newer phones in store"));
        // The info file must record all three items as downloaded again after the partial refetch.
        assertTrue(file("tiny\\campaignInfo.xml").contains("downloaded=\"3\""));

        resumeOnALaterDay(main);
        // With nothing changed since the last sync, a later day makes only the "check" request.
        assertEquals(Arrays.asList("check"), PortalServer.campaignRequests);
    }

    @Test
    public void aHalfDoneDownloadResumesWhereItStopped() throws Exception {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitForSync();
        // Lowering the downloaded count to 1 simulates a stop after item 0. The next sync then
        // fetches items 1 and 2 with their photos right after "check", without asking for hashes
        // or info.
        String info = file("tiny\\campaignInfo.xml").replace("downloaded=\"3\"", "downloaded=\"1\"");
        Files.write(app().getFileStreamPath("tiny\\campaignInfo.xml").toPath(), info.getBytes(StandardCharsets.UTF_8));

        resumeOnALaterDay(main);
        assertEquals(Arrays.asList("check", "get_campaign_item 1", "/s/tiny/photos/item1.png", "get_campaign_item 2",
                "/s/tiny/photos/item2.png"), PortalServer.campaignRequests);
        assertTrue(file("tiny\\campaignInfo.xml").contains("downloaded=\"3\""));
    }

    @Test
    public void withTheServerDownCachedItemsStillLoad() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitForSync();
        PortalServer.campaignsDown = true;

        resumeOnALaterDay(main);
        // With the server refusing campaign requests, an item must still come from the files
        // cached by the first sync.
        assertNotNull(app().getMyTiny().getRandomCampaignItem());
    }

    /** The loaded item with that server id, drawn at random like the dialog does. */
    static CampaignItem loadedItem(int id) {
        // Random draws again; 300 tries make missing an item that is loaded very unlikely, and the
        // test fails if the item never appears.
        for (int i = 0; i < 300; i++) {
            CampaignItem item = app().getMyTiny().getRandomCampaignItem();
            if (item != null && item.getId() == id) {
                return item;
            }
        }
        throw new AssertionError("item " + id + " is not loaded");
    }

    @Test
    public void textsWithMarkupCharactersLoadWholeFromTheServerAndFromTheCache() {
        // Values with &, quotes, apostrophes and < must survive being written to and read back
        // from the cached XML unchanged.
        PortalServer.campaign.setProperty("name", "Tom & Jerry's \"winter\"");
        PortalServer.campaign.setProperty("item1.link1.title", "The \"new\" phones");
        PortalServer.campaign.setProperty("item1.link1.src", "http://campaigns.example/offers/phones?model=a&color=b");
        PortalServer.campaign.setProperty("item1.share.subject", "Tom & Jerry <3");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitForSync();
        // The first pass checks the items parsed from the server. The resume at the end of it
        // reloads them from the cache with only a "check" request, and the second pass checks that
        // cached copy.
        for (int load = 0; load < 2; load++) {
            CampaignItem item = loadedItem(1);
            assertEquals("The \"new\" phones", item.getLink1Title());
            assertEquals("http://campaigns.example/offers/phones?model=a&color=b", item.getLink1Src());
            assertEquals("Tom & Jerry <3", item.getShareSubject());
            assertEquals("Tom & Jerry's \"winter\"", app().getMyTiny().getCampaignInfo().getName());
            resumeOnALaterDay(main);
            assertEquals(Arrays.asList("check"), PortalServer.campaignRequests);
        }
    }

    @Test
    public void aDayOutsideTheCampaignGivesThePlainDialog() {
        // A campaign that ended yesterday loads no item, so the dialog falls back to the plain
        // title with no custom view.
        PortalServer.campaign.setProperty("endDate", day(-1));
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitForSync();

        assertNull(app().getMyTiny().getRandomCampaignItem());
        AlertDialog dialog = main.get().getTinyRandomAlertDialog();
        dialog.show();
        assertEquals("Message sent", String.valueOf(shadowOf(dialog).getTitle()));
        assertNull(shadowOf(dialog).getView());
    }
}
