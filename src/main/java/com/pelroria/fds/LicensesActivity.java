/*
 * Shows the licence text from the licensesText string resource in a padded TextView built in code,
 * with no layout file.
 */
package com.pelroria.fds;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the licences of the libraries that the app ships.
 */
public class LicensesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // setPadding takes pixels, so the 32 margin does not scale with screen density.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.licensesText);
        setContentView(text);
    }
}
