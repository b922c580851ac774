package com.tellalio.android.argus.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.tellalio.android.argus.api.model.Tag;
import com.tellalio.android.argus.newsfeed.StyledClickableSpan;

import java.util.List;

/**
 * This class provide static methods to build {@link Spannable} strings with click-able subsets of text.
 */
public class SpannableTags {

    /**
     * These shared builders are reused by every call. Calls must stay on one thread, and build
     * returns the same Spannable each time, changed by the next call.
     */
    private static final StringBuilder stringBuilder = new StringBuilder("");
    private static final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("");

    /**
     * Add tags which are not included in the given string.
     *
     * @param string String from which we want to add absent tags
     * @param tags Tags to be included in the String
     * @return Result of joining tags which isn't included in the given string and the message itself.
     */
    private static String createStringWithAbsentTags(String string, List<Tag> tags) {
        // Cleared first because the builder still holds the previous call's text.
        stringBuilder.setLength(0);
        // A null string yields "" rather than null. A non-null string requires non-null tags.
        if (string != null) {
            stringBuilder.append(string);
            for (Tag tag : tags) {
                // Presence is a plain substring test, so "#run" counts as present inside
                // "#running".
                if (!string.contains(tag.getText())) {
                    stringBuilder.append(" ").append(tag.getText());
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Build {@link Spannable} string by adding tags with given formatting
     * and creating a span of the text to make it "clickable".
     * @param text String which will be used to build the {@link Spannable} string.
     * @param tags Tags to make the {@link Spannable} string, they must be included in the text to be taken into account.
     * @return The {@link Spannable} string with the clickable subset of text added.
     */
    private static Spannable attachTagsToString(String text, List<Tag> tags) {
        // Clearing also removes the spans set by the previous call.
        spannableStringBuilder.clear();
        if (text != null) {
            spannableStringBuilder.append(text);
            if (tags == null) {
                return spannableStringBuilder;
            }
            for (Tag tag : tags) {
                // Only the first occurrence of each tag gets spans.
                int tagStartPosition = text.indexOf(tag.getText());
                if (tagStartPosition != -1) {
                    // Bold and clickable spans cover the same range. EXCLUSIVE_EXCLUSIVE keeps
                    // text inserted at either edge outside them.
                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), tagStartPosition,
                            tagStartPosition + tag.getText().length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.setSpan(new StyledClickableSpan(tag.getUrl()), tagStartPosition,
                            tagStartPosition + tag.getText().length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableStringBuilder;
    }

    /**
     * Build the {@link Spannable} string.
     * @param text String to which the {@link Spannable} string will be built.
     * @param tags Tags which are included in the {@link Spannable} string, if they aren't included such tag will not be used.
     * @param createMissing If true {@link SpannableTags#createStringWithAbsentTags} is called and tags will be added at the end.
     * @return the {@link Spannable} string.
     */
    public static Spannable build(String text, List<Tag> tags, boolean createMissing) {
        // Without createMissing, tags absent from the text are simply left unstyled.
        String processingString = text;
        if (createMissing) {
            processingString = createStringWithAbsentTags(text, tags);
        }
        return attachTagsToString(processingString, tags);
    }
}
