/*
 * Opens the support section of the app's home site in a WebView, under a titled toolbar whose back
 * arrow closes the screen.
 */
package com.tellalio.android.argus.rate;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.R;

/**
 * The help articles of the support site, inside the app.
 */
public class KnowledgeBaseActivity extends AppCompatActivity {

    private static final String KNOWLEDGE_BASE_PATH = "support";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_base);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.knowledge_base_toolbar);
        toolbar.setTitle(R.string.knowledge_base_title);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());

        final WebView webView = (WebView) findViewById(R.id.knowledge_base_web_view);
        // Links stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        // The path segment is appended to the BuildConfig home URI, so the page loaded is that
        // home address followed by a "support" segment.
        webView.loadUrl(BuildConfig.TELLALIO_HOME.buildUpon().appendPath(KNOWLEDGE_BASE_PATH).build().toString());
    }
}
