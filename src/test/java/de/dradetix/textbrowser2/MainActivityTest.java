/*
 * Robolectric tests of MainActivity's browsing: the start state and text size, typed addresses,
 * the search fallback, link taps, back and forward history, reload, the lifecycle and hiding the
 * header on scroll. Each test gets a fresh PageServer and calls start() only after any preference
 * or page it needs is in place. Loads are driven step by step or through PageServer.enter, which
 * waits for the background load and for the main-thread work it posts. Expected URLs are read from
 * the URL box, which shows the address of the page that was loaded.
 */
package de.dradetix.textbrowser2;

import static de.dradetix.textbrowser2.PageServer.enter;
import static de.dradetix.textbrowser2.PageServer.tapLink;
import static de.dradetix.textbrowser2.PageServer.waitForLoads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PageServer server;
    /**
     * Kept so a test can step the activity through pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new PageServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() {
        // setup() creates, starts and resumes the activity, so its views and the about:home page
        // exist before the test goes on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private EditText urlBox() {
        return activity.findViewById(R.id.urlBox);
    }

    private WebTextView page() {
        return activity.findViewById(R.id.webTextView);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startsOnAboutHomeWithTheTextSizeSetting() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("text_size", "22").commit();
        start();

        assertEquals("about:home", urlBox().getText().toString());
        assertEquals(View.GONE, visibility(R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(R.id.header_layout));
        // 22 sp turned into pixels with the test display's metrics; the page text size must match
        // within 0.01 px.
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                activity.getResources().getDisplayMetrics());
        assertEquals(expected, page().getTextSize(), 0.01f);
    }

    @Test
    public void opensTypedAddressesAndShowsLoadErrors() throws Exception {
        start();
        urlBox().setText(server.url("/page"));
        // A single Enter key-down is enough to start the load.
        urlBox().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Checked before waiting: the bar already shows while the load is queued.
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        waitForLoads();

        String text = page().getText().toString();
        assertTrue(text, text.contains("Heading"));
        assertTrue(text, text.contains("Paragraph text"));
        assertTrue(text, text.contains("Second link"));
        URLSpan[] links = ((Spanned) page().getText()).getSpans(0, text.length(), URLSpan.class);
        // The relative href /second becomes an absolute URL on the test server.
        assertEquals(server.url("/second"), links[0].getURL());
        assertEquals(server.url("/page"), urlBox().getText().toString());
        assertEquals(View.GONE, visibility(R.id.progressBar));

        // Without http:// and submitted with the keyboard's Done action.
        urlBox().setText(server.url("/third").substring("http://".length()));
        urlBox().onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForLoads();
        assertEquals(server.url("/third"), urlBox().getText().toString());
        assertTrue(page().getText().toString().contains("Third paragraph"));

        enter(activity, server.url("/missing"));
        // A 404 from the server shows up as error text in the page.
        assertTrue(page().getText().toString().contains("HTTP error fetching URL"));
    }

    @Test
    public void searchesTextThatIsNoAddress() throws Exception {
        start();
        // Cleared so only this test's ReadUrl log lines are counted.
        ShadowLog.clear();
        enter(activity, "text browser");
        enter(activity, "word");
        List<String> loads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReadUrl")) {
            if (item.msg.startsWith("Load url ")) {
                loads.add(item.msg.substring("Load url ".length()));
            }
        }
        // Text that is no address becomes a search query with the space encoded as a plus; the log
        // is checked because the search host is not reached.
        assertEquals(Arrays.asList("https://www.google.com/search?q=text+browser",
                "https://www.google.com/search?q=word"), loads);
        // The search host can't be reached here: its error is the page text.
        assertFalse(page().getText().toString().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappedLinkLoadsInsideTheView() throws Exception {
        start();
        enter(activity, server.url("/page"));
        tapLink(page(), 0);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        waitForLoads();

        assertEquals(server.url("/second"), urlBox().getText().toString());
        assertTrue(page().getText().toString().contains("Second heading"));
    }

    /**
     * Presses back, waits for any load it started and checks the URL box.
     */
    private void back(String expectedUrl) throws Exception {
        activity.onBackPressed();
        waitForLoads();
        assertEquals(expectedUrl, urlBox().getText().toString());
    }

    @Test
    public void backWalksTheHistoryForwardReturnsAndNoHistoryLeaves() throws Exception {
        start();
        enter(activity, server.url("/page"));
        enter(activity, server.url("/second"));
        enter(activity, server.url("/third"));
        back(server.url("/second"));
        // /third stays as a forward entry after going back.
        assertTrue(page().canGoForward());
        page().goForward();
        waitForLoads();
        assertEquals(server.url("/third"), urlBox().getText().toString());

        back(server.url("/second"));
        // A page opened after going back drops the pages ahead of it.
        enter(activity, server.url("/page"));
        assertFalse(page().canGoForward());
        back(server.url("/second"));
        back(server.url("/page"));
        // The first page ends the history: a page opened after it has nothing behind it.
        enter(activity, server.url("/third"));
        back("about:home");
        // Back from the first page lands on about:home without finishing; one more back with no
        // history left finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloadFetchesTheCurrentPageAgain() throws Exception {
        start();
        // Reloading about:home must render the same text.
        String home = page().getText().toString();
        activity.findViewById(R.id.reload).performClick();
        waitForLoads();
        assertEquals(home, page().getText().toString());

        enter(activity, server.url("/third"));
        // The page changes on the server after it was shown, so seeing the new text proves the
        // reload fetched it again.
        server.page("/third", "Third Page", "<p>Changed paragraph</p>");
        activity.findViewById(R.id.reload).performClick();
        waitForLoads();
        assertTrue(page().getText().toString().contains("Changed paragraph"));
    }

    @Test
    public void pauseAndResumeKeepThePageText() throws Exception {
        start();
        enter(activity, server.url("/page"));
        String text = page().getText().toString();
        // A full trip to the background and back must leave the shown text as it was.
        controller.pause().stop().restart().start().resume();
        assertEquals(text, page().getText().toString());
    }

    @Test
    public void scrollingUpHidesTheHeaderAndDownShowsIt() throws Exception {
        StringBuilder paragraphs = new StringBuilder();
        // A hundred paragraphs make the page taller than the screen so it can scroll.
        for (int i = 0; i < 100; i++) {
            paragraphs.append("<p>Paragraph ").append(i).append("</p>");
        }
        server.page("/long", "Long Page", paragraphs.toString());
        start();
        enter(activity, server.url("/long"));
        // A second of main-thread work lets layout and posted updates finish before scrolling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ObservableScrollView scrollView = activity.findViewById(R.id.ScrollView01);

        // The scroll position grows from 0 to 500 and the finger lifts: the header is hidden.
        scrollView.scrollTo(0, 500);
        long now = SystemClock.uptimeMillis();
        scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, visibility(R.id.header_layout));

        // Moving back to 100 and lifting brings the header back.
        scrollView.scrollTo(0, 100);
        scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, visibility(R.id.header_layout));
    }
}
