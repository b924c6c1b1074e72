package de.dradetix.textbrowser2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Serves the test pages on loopback, where a path with no page answers 404, and drives the page view. */
class PageServer {
    /**
     * Looked up by request path only, so a query string does not change which page is served.
     */
    final Map<String, String> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    PageServer() throws Exception {
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of -1 sends no body, which is what a missing path gets: status 404 with
            // nothing after the headers.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        page("/page", "Test Page", "<h1>Heading</h1><p>Paragraph text</p><a href='/second'>Second link</a>");
        page("/second", "Second Page", "<h2>Second heading</h2>");
        page("/third", "Third Page", "<p>Third paragraph</p>");
    }

    void page(String path, String title, String body) {
        // Wraps title and body in a full HTML document; calling again for the same path replaces
        // the earlier page.
        pages.put(path, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // No delay: open exchanges are not waited for.
        server.stop(0);
    }

    /** Waits for every queued page load, then runs what the loads posted to the main thread. */
    static void waitForLoads() throws Exception {
        // The serial executor runs tasks one after another, so this no-op finishes only after
        // every task queued before it; the wait gives up after 30 seconds.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the URL box, presses Enter and waits for the load. */
    static void enter(Activity activity, String text) throws Exception {
        EditText urlBox = activity.findViewById(R.id.urlBox);
        urlBox.setText(text);
        urlBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForLoads();
    }

    /** Taps the middle of the link with this index, as a finger on the screen would. */
    static void tapLink(TextView view, int index) {
        // Runs a second of main-thread work first so the view is laid out before positions are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Spanned text = (Spanned) view.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[index];
        // Aims at the middle character of the link; e.g. a span from 40 to 51 gives offset 45.
        int offset = (text.getSpanStart(link) + text.getSpanEnd(link)) / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        // View coordinates: padding plus the offset's x inside the layout, and the vertical middle
        // of its line.
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, well short of a long press, so it counts as a single
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
