/*
 * Text helpers. They check for empty text and compare without regard to case, treating null
 * specially. They also build spannables with bold, colour, relative-size and typeface spans, join
 * word lists, read strings from a TypedArray with defaults, and cache typefaces loaded from
 * assets. createTwoLineSpannable is createSpannable with a newline separator and no typeface. A
 * typeface is applied through the private TypefaceSpan. The TYPEFACES cache is shared across the
 * process and guarded by synchronizing on the map itself.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Text helpers: null-safe comparisons, styled spannables and typefaces loaded from assets.
 */
public final class TextUtils {

    private static final String LOG_TAG = "TextUtils";

    /**
     * Keyed by asset path; entries are never removed, and failed loads are not stored.
     */
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String emptyIfNull(String text) {
        return text != null ? text : "";
    }

    /**
     * @return the text with its first letter in upper case.
     */
    public static String capitalise(String text) {
        if (isEmpty(text)) {
            return text;
        }
        // Only the first UTF-16 unit is upper-cased, in the default locale, so "hello" becomes
        // "Hello".
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static boolean stringEqualsIgnoreCase(String first, String second) {
        // Two nulls count as equal; null against any text does not.
        return stringCompareIgnoreCase(first, second) == 0;
    }

    /**
     * Compares ignoring case; null sorts before any text.
     */
    public static int stringCompareIgnoreCase(String first, String second) {
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareToIgnoreCase(second);
    }

    public static CharSequence bold(CharSequence text) {
        final SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Joins the first text and the second one with the separator; the second one is drawn at
     * sizeRatio of the first one's size. Each part has its own colour; the typeface (if any)
     * applies to the whole text.
     */
    public static CharSequence createSpannable(CharSequence first, int firstColor, CharSequence second, int secondColor,
                                               float sizeRatio, String separator, Typeface typeface) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(first != null ? first : "");
        // The colour span is set before the separator is appended, so it covers only the first
        // text. With "12", " " and "kg", it covers 0–2, the separator sits at 2, and "kg" spans
        // 3–5.
        builder.setSpan(new ForegroundColorSpan(firstColor), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(separator != null ? separator : "");

        // Taken after the separator, so the size and colour spans of the second part leave the
        // separator unscaled and uncoloured.
        final int secondStart = builder.length();
        builder.append(second != null ? second : "");
        builder.setSpan(new ForegroundColorSpan(secondColor), secondStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(sizeRatio), secondStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (typeface != null) {
            // Covers the whole builder, including the separator.
            builder.setSpan(new TypefaceSpan(typeface), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static CharSequence createTwoLineSpannable(CharSequence firstLine, int firstColor, CharSequence secondLine,
                                                      int secondColor, float sizeRatio) {
        return createSpannable(firstLine, firstColor, secondLine, secondColor, sizeRatio, "\n", null);
    }

    /**
     * Joins the words with the separator, the last two with the last separator, and adds the end,
     * e.g. "A, B and C.".
     */
    public static CharSequence getConjunctedText(List<? extends CharSequence> words, String separator,
                                                 String lastSeparator, String end) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        // The words list must not be null. An empty list yields only the end text. For
        // ["A","B","C"], index 1 gets the separator and index 2 (count-1) gets the last separator.
        final int count = words.size();

        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                builder.append(i == count - 1 ? lastSeparator : separator);
            }
            builder.append(words.get(i));
        }
        if (end != null) {
            builder.append(end);
        }
        return builder;
    }

    public static String getStringWithDefaultValue(TypedArray array, int index, String defaultValue) {
        // hasValue guards unset indices; getString can still return null for a non-text value,
        // which also falls back to the default.
        final String value = array.hasValue(index) ? array.getString(index) : null;
        return value != null ? value : defaultValue;
    }

    public static String getStringWithDefaultValue(Context context, TypedArray array, int index, int defaultValueResId) {
        // The default string is resolved every time, even when the array has a value.
        return getStringWithDefaultValue(array, index, context.getString(defaultValueResId));
    }

    /**
     * Loads (once) a typeface from the assets; falls back to the default typeface if the file
     * can't be read.
     */
    public static Typeface loadTypefaceFromAssets(Context context, String path) {
        // The lock is held while the asset loads, so concurrent first loads of any path run one
        // after another.
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(path);

            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Could not load typeface \"" + path + "\"!", e);
                    // Nothing is cached on failure, so a bad path is retried and logged on every
                    // call.
                    return Typeface.DEFAULT;
                }
                TYPEFACES.put(path, typeface);
            }
            return typeface;
        }
    }

    /**
     * Sets the typeface for both drawing and measuring, so laid-out widths match the rendered
     * glyphs.
     */
    private static final class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface mTypeface;

        TypefaceSpan(Typeface typeface) {
            mTypeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(mTypeface);
        }
    }
}
