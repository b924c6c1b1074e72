/*
 * Robolectric tests of the screens around browsing: MainActivity's popup menu, AboutActivity's
 * content and up navigation, and how the text size chosen in SettingsActivity reaches
 * MainActivity's page view. Menu actions are checked through the intents they start rather than by
 * running the started activities. In the last test the preference set in SettingsActivity is read
 * by a MainActivity built afterwards in the same test.
 */
package de.dradetix.textbrowser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void menuOpensAboutAndSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        Menu menu = popup.getMenu();
        // The menu order is part of the check: Favourites, About, Settings.
        assertEquals("Favourites", menu.getItem(0).getTitle().toString());
        assertEquals("About", menu.getItem(1).getTitle().toString());
        assertEquals("Settings", menu.getItem(2).getTitle().toString());

        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        // Items are triggered through the popup's listener; each started intent is then taken from
        // the shadow in the order it was started.
        listener.onMenuItemClick(menu.findItem(R.id.about));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        listener.onMenuItemClick(menu.findItem(R.id.settings));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameVersionAndLibraries() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("About Text Browser", about.getActionBar().getTitle().toString());
        assertEquals("Version 1.1.7", ((TextView) about.findViewById(R.id.version)).getText().toString());
        CharSequence libs = ((TextView) about.findViewById(R.id.libs)).getText();
        assertTrue(libs.toString(), libs.toString().contains("jsoup"));
        assertTrue(libs.toString().contains("Android-ObservableScrollView"));
        // The library list comes from markup: no tag characters may remain, and bold or italic
        // spans must be present.
        assertFalse(libs.toString(), libs.toString().contains("<"));
        assertTrue(((Spanned) libs).getSpans(0, libs.length(), StyleSpan.class).length > 0);

        // The up arrow is handled as navigation up to the parent that the manifest names.
        assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), about.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void chosenTextSizeIsUsedOnTheNextStart() {
        // Setting up SettingsActivity loads the preference XML, so text_size starts at its default
        // of 16.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference textSize = (ListPreference) settings.findPreference("text_size");
        assertEquals("16", textSize.getValue());
        // The entry value at index 5 is 24, as the assertion below relies on; setValue stores it
        // in the default shared preferences.
        textSize.setValue(textSize.getEntryValues()[5].toString());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 24 sp in pixels under the test display's metrics, the size the next MainActivity must
        // use.
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                activity.getResources().getDisplayMetrics());
        assertEquals(expected, ((TextView) activity.findViewById(R.id.webTextView)).getTextSize(), 0.01f);
    }
}
