/*
 * Implements the view side of UnlockPremiumContract. UnlockPremiumPresenter is created in onCreate
 * and is told onCreate and onDestroy; it pushes progress, colours, and the two cards' data and
 * content lines into this activity. Both cards share one helper for title, button text, button
 * colour and deep link, and another for filling a list of text lines. The colour given to
 * setTextColor is kept and applied only to content lines added afterwards, so it needs to arrive
 * before the card content.
 */
package com.tellalio.android.argus.post_premium_purchase;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;

import java.util.ArrayList;

/**
 * Shown after a premium purchase: two cards of what premium unlocks, each with a button into the
 * app, as the remote settings describe them.
 */
public class PostPremiumActivity extends AppCompatActivity implements UnlockPremiumContract.View {

    private UnlockPremiumContract.Presenter mPresenter;
    /**
     * Colour for the content lines that showCardContent adds; black until setTextColor replaces
     * it.
     */
    private int mTextColor = Color.BLACK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_premium);
        // The close button is wired before the presenter starts, so it already works while data is
        // loading.
        findViewById(R.id.post_premium_close).setOnClickListener(v -> finish());
        mPresenter = new UnlockPremiumPresenter(this, this);
        mPresenter.onCreate();
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy, so the presenter hears of it while the activity is still
        // intact.
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void showProgress(boolean show) {
        findViewById(R.id.post_premium_progress).setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    public void showCardOneData(String title, String buttonText, String buttonColor, String deeplink) {
        showCardData(R.id.post_premium_card_one, R.id.post_premium_card_one_title, R.id.post_premium_card_one_button,
                title, buttonText, buttonColor, deeplink);
    }

    @Override
    public void showCardOneContent(ArrayList<String> content) {
        showCardContent(R.id.post_premium_card_one_content, content);
    }

    @Override
    public void showCardTwoData(String title, String buttonText, String buttonColor, String deeplink) {
        showCardData(R.id.post_premium_card_two, R.id.post_premium_card_two_title, R.id.post_premium_card_two_button,
                title, buttonText, buttonColor, deeplink);
    }

    @Override
    public void showCardTwoContent(ArrayList<String> content) {
        showCardContent(R.id.post_premium_card_two_content, content);
    }

    @Override
    public void setBackgroundColor(int color) {
        findViewById(R.id.post_premium_root).setBackgroundColor(color);
    }

    @Override
    public void setHeaderColor(int color) {
        ((TextView) findViewById(R.id.post_premium_header)).setTextColor(color);
    }

    @Override
    public void setTextColor(int color) {
        // Content lines already shown keep their old colour; only the titles and lines added later
        // take this one.
        mTextColor = color;
        ((TextView) findViewById(R.id.post_premium_card_one_title)).setTextColor(color);
        ((TextView) findViewById(R.id.post_premium_card_two_title)).setTextColor(color);
    }

    private void showCardData(int cardId, int titleId, int buttonId, String title, String buttonText,
                              String buttonColor, String deeplink) {
        // Shows the card, whatever visibility the layout gave it.
        findViewById(cardId).setVisibility(android.view.View.VISIBLE);
        ((TextView) findViewById(titleId)).setText(title);
        Button button = (Button) findViewById(buttonId);
        button.setText(buttonText);
        try {
            // A colour without "#" gets one, so "FF8800" and "#FF8800" both parse; a text such as
            // "zzz" becomes "#zzz" and throws the exception caught below.
            button.setBackgroundColor(Color.parseColor(buttonColor.startsWith("#") ? buttonColor : "#" + buttonColor));
        } catch (IllegalArgumentException e) {
            // An invalid color leaves the button's background as it is.
        }
        // The link is parsed only when the button is tapped, and ParseDeepLinkActivity decides
        // which screen it opens.
        button.setOnClickListener(v -> ParseDeepLinkActivity.launchDeepLinkActivity(this, Uri.parse(deeplink)));
    }

    private void showCardContent(int containerId, ArrayList<String> content) {
        LinearLayout container = (LinearLayout) findViewById(containerId);
        // Cleared first so that a repeated call replaces the lines rather than adding to them;
        // null content leaves the list empty.
        container.removeAllViews();
        if (content != null) {
            for (String line : content) {
                TextView text = new TextView(this);
                text.setText(line);
                text.setTextColor(mTextColor);
                container.addView(text);
            }
        }
    }
}
