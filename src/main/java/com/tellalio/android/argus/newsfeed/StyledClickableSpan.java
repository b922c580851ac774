/*
 * Link span for news-feed text that opens its link through the deep-link screen and draws it in
 * the news-feed link color, without underline or background. The link string is parsed once, in
 * the constructor.
 */
package com.tellalio.android.argus.newsfeed;

import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

public class StyledClickableSpan extends ClickableSpan {

    private Uri uri;

    public StyledClickableSpan(String link) {
        // An empty or null link leaves uri null, so the span still draws as a link but a click
        // does nothing.
        uri = TextUtils.isEmpty(link) ? null : Uri.parse(link);
    }

    @Override
    public void onClick(View v) {
        if (v != null && v.getContext() != null) {
            if (uri != null) {
                ParseDeepLinkActivity.launchDeepLinkActivity(v.getContext(), uri);
            }
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // linkColor has to be set before super.updateDrawState, because the base ClickableSpan
        // copies linkColor into the text color.
        ds.linkColor = ContextCompat.getColor(ApplicationContextProvider.getApplicationContext(), R.color.newsfeed_clickable_string);
        ds.bgColor = Color.TRANSPARENT;
        super.updateDrawState(ds);
        // The base implementation turns underlining on, so it is turned off only after the super
        // call.
        ds.setUnderlineText(false);
        ds.bgColor = Color.TRANSPARENT;
    }
}
