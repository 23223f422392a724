/*
 * Shows a web page in its own screen: onCreate inflates the layout, makes the close button finish
 * the activity, and loads the URL passed in the intent under EXTRA_URL. The URL is also written to
 * the saved instance state and read back on restore.
 */
package me.calrolix.standard2.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.AbstractCompatActivity;

public class WebViewActivity extends AbstractCompatActivity {

    private WebView mWebView;
    private ImageButton closeButton;

    private String mUrl;

    /**
     * Serves as the key for both the launching intent's extra and the saved-state entry.
     */
    public static String EXTRA_URL = "EXTRA_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        mWebView = (WebView) findViewById(R.id.webView);
        closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mUrl = getIntent().getStringExtra(EXTRA_URL);
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_URL, mUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so it replaces the URL read from the intent with the saved one.
        mUrl = savedInstanceState.getString(EXTRA_URL);
    }
}
