/*
 * Runs the browser screen: a url box, a WebTextView that shows pages as plain text, a header with
 * favorite, reload and menu buttons, and a progress bar. Submitting the box shows the about:home
 * favorites list, runs a web search or loads a url. The view reports progress and page completion
 * through a WebTextViewClient, whose callbacks this class moves onto the UI thread. The favorite
 * button and each finished page consult DBHelper, opening and closing it around each use. Back
 * first walks the view's history, then returns to about:home, and only there leaves the activity.
 */
package de.dradetix.textbrowser2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class MainActivity extends Activity {

    private EditText urlBox;
    private SharedPreferences prefs;
    private WebTextView webTextView;
    private ProgressBar progressBar;
    private LinearLayout header;
    private ObservableScrollView scrollView;
    private ImageButton favorite;
    private DBHelper dbHelper;
    private ImageButton menu;
    private ImageButton reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this call comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The size is stored as a string and parsed below, e.g. "16" gives 16f; a value that is
        // not a number makes parseFloat throw.
        String text_size = prefs.getString("text_size", "16");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        dbHelper = new DBHelper(getApplicationContext());

        webTextView = findViewById(R.id.webTextView);
        webTextView.setTextSize(Float.parseFloat(text_size));

        progressBar = findViewById(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        header = findViewById(R.id.header_layout);


        scrollView = findViewById(R.id.ScrollView01);
        scrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                // When a gesture ends after scrolling up, the header is hidden, and after
                // scrolling down it is shown again; other states leave it as is.
                if(scrollState == ScrollState.UP) {
                    header.setVisibility(View.GONE);
                } else if(scrollState == ScrollState.DOWN) {
                    header.setVisibility(View.VISIBLE);
                }
            }
        });

        urlBox = findViewById(R.id.urlBox);
        // Focusing the box selects its whole text, so typing replaces the current url.
        urlBox.setSelectAllOnFocus(true);
        urlBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmit();
                    handled = true;
                }
                return handled;
            }
        });
        urlBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down half of Enter submits, so one press does not submit twice.
                if( event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER ) {
                    onSubmit();
                    handled = true;
                }
                return handled;
            }
        });

        favorite = findViewById(R.id.favorite);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = urlBox.getText().toString();
                String title = webTextView.getTitle();
                dbHelper.open();
                // Toggles the stored state: an existing url is removed and the outline icon shown;
                // otherwise the url is added with the last fetched title and the filled icon
                // shown.
                boolean exist = dbHelper.checkExist(url);
                if(exist) {
                    dbHelper.delete(url);
                    favorite.setImageResource(R.drawable.favorite_border_white_48x48);
                } else {
                    dbHelper.add(url, title);
                    favorite.setImageResource(R.drawable.favorite_white_48x48);
                }
                dbHelper.close();
            }
        });

        menu = findViewById(R.id.menu);
        TextView textView = findViewById(R.id.textView);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(textView);
            }
        });

        reload = findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webTextView.reload();
            }
        });

        // These callbacks are invoked from ReadUrl's background thread, so every view change is
        // posted with runOnUiThread.
        webTextView.setWebTextViewClient(new WebTextView.WebTextViewClient() {
            @Override
            public void onProgressChanged(final int progress) {
                MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            header.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(progress);
                        }
                });
            }
            @Override
            public void onPageFinished(WebTextView webTextView, final String url) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        urlBox.setText(url);
                        progressBar.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                        scrollView.scrollTo(0, 0);
                        dbHelper.open();
                        if(dbHelper.checkExist(url)) {
                            favorite.setImageResource(R.drawable.favorite_white_48x48);
                        } else {
                            favorite.setImageResource(R.drawable.favorite_border_white_48x48);
                        }
                        dbHelper.close();
                    }
                });
            }
        });

        // The screen starts on the favorites page.
        this.showAboutHome();
    }
    @Override
    protected void onPause() {
        // Keeps the shown text so that onResume can put it back with restoreData.
        webTextView.saveData();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        urlBox.clearFocus();
        webTextView.requestFocus();
        webTextView.restoreData();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the view's history first; when none is left, about:home leaves the
        // activity and any other page returns to about:home.
        if(webTextView.canGoBack()) {
            webTextView.goBack();
        } else if(urlBox.getText().toString().equals("about:home")) {
            super.onBackPressed();
        } else {
            showAboutHome();
        }
    }

    private void onSubmit() {
        progressBar.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) urlBox.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        webTextView.requestFocus();
        webTextView.restoreData();
        imm.hideSoftInputFromWindow(urlBox.getWindowToken(), 0);

        String data = urlBox.getText().toString();

        if(data.equals("about:home")) {
            showAboutHome();
        } else if(data.contains(" ")) {
            search(data);
        } else if(isValidUrl(data)){
            webTextView.loadUrl(data);
        } else {
            if(!data.startsWith("http://") && data.contains(".")) {
                String url = "http://" + data;
                if(isValidUrl(url)) {
                    webTextView.loadUrl(url);
                }else{
                    search(data);
                }
            }else{
                search(data);
            }
        }

    }

    private void search(String data) {
        try {
            // The query is percent-encoded for the q parameter, e.g. "a b&c" becomes "a+b%26c"; an
            // encoding failure is only printed and nothing loads.
            String url = URLEncoder.encode(data, "UTF-8");
            url = "https://www.google.com/search?q=" + url;
            webTextView.loadUrl(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Valid means java.net.URL parses it, which needs a known protocol such as http or https;
     * "x.org" alone fails for lack of one.
     */
    private boolean isValidUrl(String url) {
        boolean valid = false;
        try {
            new URL(url);
            valid = true;
        } catch (MalformedURLException e) {
        }
        return valid;
    }

    public void showPopup(View v) {
        // The menu is anchored to the given view; the favorite item opens the favorites page, and
        // the other items start AboutActivity or SettingsActivity.
        PopupMenu popup = new PopupMenu(getApplicationContext(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch(menuItem.getItemId())
                {
                    case R.id.favorite:
                        showAboutHome();
                        break;
                    case R.id.about:
                        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                        break;
                    case R.id.settings:
                        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                        break;
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        popup.show();
    }
    public void showAboutHome() {
        urlBox.setText("about:home");
        dbHelper.open();
        List<FavoriteModel> fav = dbHelper.getAll();

        StringBuilder str = new StringBuilder();

        for(FavoriteModel model : fav) {
            str.append("<p><a href=\"").append(model.getUrl()).append("\">").append(model.getId()).append("</a></p>");
        }


        webTextView.loadData(str.toString());
        dbHelper.close();
    }
}
