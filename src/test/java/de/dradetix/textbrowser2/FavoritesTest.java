/*
 * Robolectric tests of the favourites feature, each run against a fresh loopback PageServer and a
 * DBHelper on the test application. Favourites are stored either through the favorite button or
 * directly through DBHelper. The tests then check the stored URLs, the button's drawable and the
 * links shown on about:home. The database is opened and closed around each use, so no handle stays
 * open between steps.
 */
package de.dradetix.textbrowser2;

import static de.dradetix.textbrowser2.PageServer.enter;
import static de.dradetix.textbrowser2.PageServer.tapLink;
import static de.dradetix.textbrowser2.PageServer.waitForLoads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private PageServer server;
    private DBHelper db;
    /**
     * Built inside each test, after any favourites it needs are stored, because about:home is
     * rendered when the activity starts.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new PageServer();
        db = new DBHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EditText urlBox() {
        return activity.findViewById(R.id.urlBox);
    }

    private int favoriteImage() {
        ImageButton favorite = activity.findViewById(R.id.favorite);
        // The drawable's source resource id is how these tests tell whether the shown page counts
        // as a favourite.
        return shadowOf(favorite.getDrawable()).getCreatedFromResId();
    }

    private List<String> pageLinks() {
        // Collects the URL of every link span in the page text, in span order; on about:home these
        // are the stored favourites.
        Spanned text = (Spanned) ((WebTextView) activity.findViewById(R.id.webTextView)).getText();
        List<String> links = new ArrayList<>();
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            links.add(link.getURL());
        }
        return links;
    }

    private List<String> storedUrls() {
        db.open();
        List<String> urls = db.getUrls();
        db.close();
        return urls;
    }

    @Test
    public void favoriteButtonTogglesTheLoadedPage() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        enter(activity, server.url("/page"));
        assertEquals(R.drawable.favorite_border_white_48x48, favoriteImage());

        activity.findViewById(R.id.favorite).performClick();
        assertEquals(Collections.singletonList(server.url("/page")), storedUrls());
        db.open();
        // One click stores exactly one row.
        assertEquals(1, db.getAll().size());
        db.close();
        assertEquals(R.drawable.favorite_white_48x48, favoriteImage());

        // The icon follows the page being shown: it is filled only while a stored URL is loaded.
        enter(activity, server.url("/second"));
        assertEquals(R.drawable.favorite_border_white_48x48, favoriteImage());
        enter(activity, server.url("/page"));
        assertEquals(R.drawable.favorite_white_48x48, favoriteImage());

        // A second click on a favourite page removes it again.
        activity.findViewById(R.id.favorite).performClick();
        assertEquals(Collections.emptyList(), storedUrls());
        assertEquals(R.drawable.favorite_border_white_48x48, favoriteImage());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutHomeLinksEveryFavorite() throws Exception {
        db.open();
        db.add(server.url("/second"), "Second Page");
        db.add(server.url("/third"), "Third Page");
        db.close();
        // The expected links keep the order in which the favourites were added.
        List<String> favorites = Arrays.asList(server.url("/second"), server.url("/third"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(favorites, pageLinks());

        enter(activity, server.url("/page"));
        // Back from the first entered page returns to about:home, which must show the same links
        // again.
        activity.onBackPressed();
        assertEquals(favorites, pageLinks());

        enter(activity, server.url("/page"));
        activity.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The Favourites item is triggered through the popup's listener, which switches the page
        // to about:home.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.favorite));
        assertEquals("about:home", urlBox().getText().toString());
        assertEquals(favorites, pageLinks());

        enter(activity, server.url("/page"));
        // Typing about:home by hand renders the same list.
        enter(activity, "about:home");
        assertEquals(favorites, pageLinks());

        // Index 1 is the second favourite, /third.
        tapLink(activity.findViewById(R.id.webTextView), 1);
        waitForLoads();
        assertEquals(server.url("/third"), urlBox().getText().toString());
    }

    @Test
    public void dbHelperListsStoredUrls() {
        db.open();
        // With no rows, the most-visited HTML is the empty string.
        assertEquals("", db.getMostVisited(5));
        db.add("http://a.example/", "A");
        db.add("http://b.example/", "B");
        // Adding a URL again under another title leaves one entry for it in getUrls, and a
        // repeated title under a new URL is still kept.
        db.add("http://a.example/", "Another title");
        db.add("http://c.example/", "A");
        assertEquals(Arrays.asList("http://a.example/", "http://b.example/", "http://c.example/"), db.getUrls());
        // With a limit of 1, a.example, added twice, is listed and b.example, added once, is left
        // out.
        String html = db.getMostVisited(1);
        assertTrue(html, html.startsWith("<ul>") && html.contains("http://a.example/"));
        assertTrue(html, !html.contains("b.example"));
        db.close();
    }
}
