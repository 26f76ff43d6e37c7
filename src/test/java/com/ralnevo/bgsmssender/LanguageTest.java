/*
 * Drives the language choice through Robolectric. One test picks the second language in Settings
 * and checks that a Main created afterwards shows Bulgarian labels. The other checks that the
 * first-start prompt appears while no language is stored and does not appear again once one is
 * picked. Both read dialogs through getLatestAlertDialog, so each step depends on which dialog was
 * shown last.
 */
package com.ralnevo.bgsmssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LanguageTest extends AppTestCase {

    @Test
    public void choosingBulgarianInSettingsShowsTheNextScreenInBulgarian() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main opens with the language prompt while no language is stored, so it is dismissed here
        // to free the menu.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        main.onOptionsItemSelected(menuItem(main, R.id.menu_settings));
        Settings settings = started(main, Settings.class).get();

        ListView list = settings.getListView();
        // Position 1 of the settings list is the row that opens the language dialog, as the title
        // check below confirms.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select language", String.valueOf(shadowOf(languages).getTitle()));
        languages.getListView().performItemClick(null, 1, 1);
        languages.dismiss(); // the pick posts this to the dialog's window, which Robolectric leaves pending
        // Idling the main looper runs the posted pick, which then shows the notice checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The new language applies to the screens you open next.",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        Main next = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("Мтел", text(next, R.id.btnMtel));
        assertEquals("Версия 0.6.4", text(next, R.id.txtVersion));
    }

    @Test
    public void theFirstStartPromptShowsOnlyWhileNoLanguageIsStored() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select language", String.valueOf(shadowOf(prompt).getTitle()));
        assertTrue(MyPreferences.isUsingDefaultLanguage(main));
        shadowOf(prompt).clickOnItem(0);
        assertEquals("en", MyPreferences.getCurrentLanguage(main));

        Robolectric.buildActivity(Main.class).setup();
        // The count stays at 1, the first prompt, because the second Main finds a stored language.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
