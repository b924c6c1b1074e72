/*
 * Turns raw touches on a TextView into two callbacks: a single tap on a link reports the link's
 * visible text, its URL and a type read from the URL's prefix, and a long press reports the
 * pressed link's text or, off a link, the whole text. onTouchEvent stores the widget and buffer in
 * fields before it feeds each event to a GestureDetector, and the detector's callbacks read them
 * back from there. A long press fires after a delay, so it sees whatever the latest touch stored.
 * onTouchEvent returns false after the detector has seen the event.
 */
package de.dradetix.textbrowser2;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method that hands link taps and long presses to a listener instead of opening links.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    /**
     * Chosen by the URL's scheme prefix alone; NONE covers relative URLs and any scheme not
     * listed.
     */
    public enum LinkType {
        WEB_URL,
        EMAIL_ADDRESS,
        PHONE,
        NONE
    }

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String linkText, String link, LinkType linkType);
        void onLongClick(String text);
    }

    private final GestureDetector gestureDetector;
    private TextView widget;
    private Spannable buffer;

    public TextViewClickMovement(final OnTextViewClickMovementListener listener, Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                URLSpan link = getLink(event);
                if(link != null) {
                    String url = link.getURL();
                    listener.onLinkClicked(getText(link), url, getLinkType(url));
                }
                return link != null;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                URLSpan link = getLink(event);
                // Off a link, the whole buffer text goes to the listener.
                listener.onLongClick(link != null ? getText(link) : buffer.toString());
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        this.widget = widget;
        this.buffer = buffer;
        // The detector decides on tap or long press; links are never opened by the span itself.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    private URLSpan getLink(MotionEvent event) {
        // Moves from view coordinates to layout coordinates by removing padding and adding scroll;
        // e.g. a touch at x=120 with 20 px left padding and no scroll gives layout x=100.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        // The empty range at the offset finds the spans over that character; when several overlap,
        // the first one returned is used.
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        return links.length > 0 ? links[0] : null;
    }

    private String getText(URLSpan link) {
        return buffer.subSequence(buffer.getSpanStart(link), buffer.getSpanEnd(link)).toString();
    }

    private static LinkType getLinkType(String url) {
        if(url.startsWith("mailto:")) {
            return LinkType.EMAIL_ADDRESS;
        } else if(url.startsWith("tel:")) {
            return LinkType.PHONE;
        } else if(url.startsWith("http://") || url.startsWith("https://")) {
            return LinkType.WEB_URL;
        }
        return LinkType.NONE;
    }
}
