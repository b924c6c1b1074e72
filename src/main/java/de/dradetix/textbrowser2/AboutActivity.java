/*
 * Shows the about screen with up navigation, an app-named title, a fixed version label and a
 * libraries resource rendered as HTML.
 */
package de.dradetix.textbrowser2;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("About " + getString(R.string.app_name));

        setContentView(R.layout.activity_about);

        TextView version = findViewById(R.id.version);
        version.setText("Version 1.1.7");

        TextView libs = findViewById(R.id.libs);
        // The resource holds HTML markup, so it is rendered instead of shown with its tags.
        libs.setText(Html.fromHtml(getResources().getText(R.string.libraries).toString()));
    }
}
