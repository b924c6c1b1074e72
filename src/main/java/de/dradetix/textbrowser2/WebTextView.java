/*
 * Renders web pages as plain text: each url is fetched on a background thread with jsoup, reduced
 * to links, paragraphs and h1 to h6 headings, and shown through Html.fromHtml. A NavigateList
 * holds the back and forward history that loadUrl, link clicks, goBack and goForward move through.
 * mUrl and mTitle keep the last fetched page for reload and getTitle. Registered
 * WebTextViewClients get progress and page-finished events from the fetch thread, and saveData and
 * restoreData keep a copy of the shown text.
 */
package de.dradetix.textbrowser2;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebTextView extends TextView implements TextViewClickMovement.OnTextViewClickMovementListener {

    private String mUrl;
    private String mTitle;
    private CharSequence mSavedData;
    private NavigateList navigateList;
    private WebTextViewClientListener webTextViewClientListener;

    public WebTextView(Context context) {
        super(context);
        init();
    }

    public WebTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        webTextViewClientListener = new WebTextViewClientListener();
        mUrl = "";
        mTitle = "";
        mSavedData = "";
        navigateList = new NavigateList();
        // TextViewClickMovement reports link taps to this view's onLinkClicked, which is how links
        // navigate.
        setMovementMethod(new TextViewClickMovement(this, getContext()));
    }

    public void loadUrl(String url) {
        this.requestFocus();
        // The url is pushed onto history before the fetch starts, so a failed load still keeps a
        // history entry.
        navigateList.add(url);
        new ReadUrl().execute(url);
    }

    public void loadData(String data) {
        // Renders synchronously and stores the result as the saved text; history, mUrl and mTitle
        // stay unchanged.
        Spanned s = Html.fromHtml(data);
        this.setText(s);
        this.mSavedData = s;
    }

    public void setWebTextViewClient(WebTextViewClient webTextViewClient) {
        webTextViewClientListener.add(webTextViewClient);
    }

    public void reload() {
        // Reload fetches mUrl again without adding a history entry; before the first fetch mUrl is
        // empty and nothing happens.
        if(mUrl.length() > 0) {
            new ReadUrl().execute(mUrl);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void saveData() {
        mSavedData = this.getText();
    }

    public void restoreData() {
        this.setText(mSavedData);
    }

    @Override
    public void onLinkClicked(String linkText, String link, TextViewClickMovement.LinkType linkType) {
        // A small progress value is sent at once so the progress bar appears before the fetch
        // starts reporting.
        webTextViewClientListener.onProgressChanged(2);
        navigateList.add(link);
        new ReadUrl().execute(link);
    }

    @Override
    public void onLongClick(String text) {

    }

    public boolean canGoBack() {
        return navigateList.canBack();
    }

    public void goBack() {
        new ReadUrl().execute(navigateList.goBack());
    }

    public boolean canGoForward() {
        return navigateList.canForward();
    }

    public void goForward() {
        new ReadUrl().execute(navigateList.goForward());
    }

    /**
     * History kept as a list with currPos at the current entry; add drops everything after currPos
     * before appending. E.g. [a, b, c] at 2, goBack gives b at 1, then add d gives [a, b, d] at 2.
     */
    class NavigateList {
        private List<String> list;
        private int index;
        private int currPos;
        private boolean listCleared;

        public NavigateList() {
            list = new ArrayList<>();
            index = -1;
            currPos = -1;
        }

        public void add(String s) {
            // After goBack has emptied the list, the next entry starts again at position 0.
            if(listCleared) {
                listCleared = false;
                currPos = -1;
            }
            list.subList(currPos + 1, list.size()).clear();
            list.add(s);
            currPos++;
            System.out.println(this);
        }

        public void clear() {
            list.clear();
            index = -1;
            currPos = -1;
        }

        public String get(int pos) {
            return list.get(pos);
        }

        public boolean canBack() {
            return (currPos - 1 > -1);
        }

        public boolean canForward() {
            return (list.size() - 1 > currPos);
        }

        /**
         * Callers must check canBack first. Reaching position 0 empties the list and sets
         * listCleared; e.g. [a, b] at 1 returns a, and afterwards canBack and canForward are both
         * false.
         */
        public String goBack() {
            currPos--;
            String s = list.get(currPos);
            if(currPos == 0) {
                list.clear();
                listCleared = true;
            }else{
                listCleared = false;
            }

            return s;
        }

        public String goForward() {
            String s = list.get(currPos+1);
            currPos++;
            return s;
        }

        @Override
        public String toString() {
            return "List[ [" + list + "], " + currPos + " ]";
        }
    }

    class ReadUrl extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            Log.d("ReadUrl", "Load url " + urls[0]);
            String s = "";
            try {
                // mUrl and mTitle are set here on the worker thread, and mUrl changes even if the
                // fetch then fails.
                mUrl = urls[0].trim();
                Document doc = Jsoup.connect(mUrl).timeout(120000).get();
                mTitle = doc.title();
                Log.d("ReadUrl", "Title " + mTitle);
                doc.select("section");
                doc.select("a[href]");
                doc.select("[src]");
                StringBuilder html = new StringBuilder();
                // getAllElements walks the document and every nested element in document order, so
                // a link inside a paragraph appears both in the paragraph text and as its own
                // link.
                Elements all = doc.getAllElements();

                int max = all.size();
                int pos = 0;

                // Flatten the page into links, paragraphs and headings only
                for(Element e : all) {
                    pos++;
                    // Progress is the share of elements visited, e.g. element 50 of 200 reports
                    // 25, and the last element reports 100.
                    webTextViewClientListener.onProgressChanged(pos * 100/ max);

                    // Elements with no visible text, counting their descendants, are skipped.
                    if(e.text().trim().length() < 1) {
                        continue;
                    }else {
                        if(e.hasAttr("href")) {
                            // abs:href resolves relative links against the page url, and
                            // htmlEncode makes page text show literally instead of being read as
                            // markup by Html.fromHtml.
                            html.append("<a href='" + TextUtils.htmlEncode(e.attr("abs:href")) + "'>" + TextUtils.htmlEncode(e.text().trim()) + "</a><br>");
                        } else if (e.tagName().equals("p")) {
                            html.append("<p>" + TextUtils.htmlEncode(e.text().trim()) + "</p>");
                        } else if (e.tagName().startsWith("h")) {
                            String tag = e.tagName();
                            switch (tag) {
                                case "h1":
                                case "h2":
                                case "h3":
                                case "h4":
                                case "h5":
                                case "h6":
                                    html.append("<").append(tag).append(">").append(TextUtils.htmlEncode(e.text().trim())).append("</").append(tag).append(">");
                                    break;
                                default:
                            }
                        }
                    }
                }

                // This fires on the worker thread, before onPostExecute has set the text.
                webTextViewClientListener.onPageFinished(WebTextView.this, mUrl);
                s = new String(html.toString().getBytes(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the exception message, or its name when it has none, is shown as
                // the page text.
                s = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String html) {
            // Runs on the UI thread and replaces the whole text, including any error message from
            // doInBackground.
            WebTextView.this.setText("");
            WebTextView.this.append(Html.fromHtml(html));
        }
    }

    public interface WebTextViewClient {
        void onProgressChanged(int progress);
        void onPageFinished(WebTextView webTextView, String url);
    }

    /**
     * Sends each event to every registered client in registration order; setWebTextViewClient only
     * adds, so earlier clients keep receiving events.
     */
    class WebTextViewClientListener implements WebTextViewClient {
        private ArrayList<WebTextViewClient> listener = new ArrayList<>();

        public WebTextViewClientListener() {}

        public void add(WebTextViewClient webTextViewClient) {
            listener.add(webTextViewClient);
        }

        @Override
        public void onProgressChanged(int progress) {
            for(WebTextViewClient l : listener) {
                l.onProgressChanged(progress);
            }
        }

        @Override
        public void onPageFinished(WebTextView webTextView, String url) {
            for(WebTextViewClient l : listener) {
                l.onPageFinished(webTextView, url);
            }
        }

    }
}
