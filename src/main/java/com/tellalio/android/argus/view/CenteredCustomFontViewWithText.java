/*
 * A checkable compound view made of a custom-font icon and a text label, each of which shows
 * different text and colour when checked. Construction inflates the two children, reads icon and
 * label strings, sizes and colours from XML attributes, applies them, and then sets the unchecked
 * state. The checked flag itself is kept by the icon child, so isChecked, toggle and the setters
 * that update only the visible variant all read it from there. Tags and click and long-click
 * listeners are forwarded to both children, so touching either one reaches the same listener.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;

public class CenteredCustomFontViewWithText extends RelativeLayout implements Checkable {

    /**
     * The checked state set comes first because the empty default set matches any state. The
     * colour arrays built against this table list the checked colour first to line up with it.
     */
    private static int[][] STATES = new int[][] {
            new int[] { android.R.attr.state_checked}, // checked
            new int[] { } // default
    };

    private String iconText;
    private String iconTextChecked;
    private String text;
    private String textChecked;
    private int iconSize;
    private int iconColor;
    private int iconColorChecked;
    private int textSize;
    private int textColor;
    private int textColorChecked;
    private CenteredCustomFontView centeredCustomFontView;
    private TextView textView;

    private static ColorStateList createColorStateList(int normalColor, int checkedColor){
        int[] colors = new int[] {checkedColor,normalColor};
        ColorStateList myColorStateList = new ColorStateList(
                STATES, colors
        );
        return myColorStateList;
    }

    public CenteredCustomFontViewWithText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CenteredCustomFontViewWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CenteredCustomFontViewWithText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Order matters. The children must exist before attributes are applied, initViews reads the
     * fields loadXmlVariables fills, and setChecked(false) finally applies the unchecked text,
     * colour and icon text.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        createViews(context);

        loadXmlVariables(context, attrs, defStyle);

        initViews();

        setChecked(false);
    }

    private void createViews(Context context){
        LayoutInflater.from(context).inflate(R.layout.centered_custom_font_view_with_text, this, true);
        centeredCustomFontView = (CenteredCustomFontView)findViewById(R.id.centered_custom_font_view_with_text_font_view);
        textView = (TextView)findViewById(R.id.centered_custom_font_view_with_text_text_view);

        // A ViewGroup skips onDraw by default. This turns drawing on for this view.
        setWillNotDraw(false);
    }

    private void loadXmlVariables(Context context, AttributeSet attrs, int defStyle){
        String fontPath;
        // When built from code without attributes, only the font path is set. Strings stay null
        // and sizes and colours stay 0 until the setters are called.
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CenteredCustomFontViewWithText, defStyle, 0);
            // Each checked variant defaults to its normal counterpart, so a missing checked colour
            // or text reuses the normal one. Sizes default to 25 px.
            iconText = TextUtils.getStringWithDefaultValue(a, 1, "");
            iconTextChecked = TextUtils.getStringWithDefaultValue(a, 2, iconText);
            iconSize = a.getDimensionPixelSize(3, 25);
            iconColor = a.getColor(4, Color.BLACK);
            iconColorChecked = a.getColor(5, iconColor);
            fontPath = TextUtils.getStringWithDefaultValue(context, a, 6, R.string.font_path_argus_set);

            text = TextUtils.getStringWithDefaultValue(a, 7, "");
            textChecked = TextUtils.getStringWithDefaultValue(a, 9, text);
            textSize = a.getDimensionPixelSize(8, 25);
            textColor = a.getColor(10, Color.BLACK);
            textColorChecked = a.getColor(11, textColor);

            a.recycle();
        }else{
            fontPath = context.getString(R.string.font_path_argus_set);
        }

        // setup the icon view
        if (!isInEditMode()) {
            centeredCustomFontView.setFontPath(fontPath);
        }
    }

    private void initViews(){
        textView.setText(text);

        // The icon child shows the checked colour when it reports the checked state and the normal
        // colour otherwise. The label colour is instead set directly in setChecked.
        ColorStateList myColorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{} // default
        }, new int[]{iconColorChecked, iconColor});
        centeredCustomFontView.setTextColor(myColorStateList);
        centeredCustomFontView.setTextSize(iconSize);

        // The label size is applied in raw pixels to match the pixel value read from the
        // attributes.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setIconText(String iconText){
        this.iconText = iconText;
        centeredCustomFontView.setText(iconText);
        // Redraws only while unchecked, since only then is the normal icon text visible.
        if (!centeredCustomFontView.isChecked()) {
            centeredCustomFontView.invalidate();
            invalidate();
        }
    }

    public void setIconTextChecked(String iconTextChecked){
        this.iconTextChecked = iconTextChecked;
        centeredCustomFontView.setTextChecked(iconTextChecked);
        if (centeredCustomFontView.isChecked()) {
            centeredCustomFontView.invalidate();
            invalidate();
        }
    }

    public CharSequence getText() {
        return textView.getText();
    }

    /**
     * The label text and colour are set directly for each state. The icon colour follows the
     * colour state list through the icon child's checked flag.
     */
    @Override
    public void setChecked(boolean isChecked) {
        centeredCustomFontView.setChecked(isChecked);
        if (isChecked) {
            textView.setText(textChecked);
            textView.setTextColor(textColorChecked);
            centeredCustomFontView.setTextChecked(iconTextChecked);
        } else {
            textView.setText(text);
            textView.setTextColor(textColor);
            centeredCustomFontView.setText(iconText);
        }
    }

    public void setTextChecked(String textChecked) {
        this.textChecked = textChecked;
        if (isChecked()) {
            textView.setText(textChecked);
        }
    }

    public void setText(String text) {
        this.text = text;
        if (!isChecked()) {
            textView.setText(text);
        }
    }

    /**
     * Both colour setters apply their colour to the label at once, whatever the state. The next
     * setChecked call replaces it with the colour for the current state.
     */
    public void setTextColor(int textColor){
        this.textColor = textColor;
        textView.setTextColor(textColor);
        invalidate();
    }

    public void setTextColorChecked(int textColorChecked) {
        this.textColorChecked = textColorChecked;
        textView.setTextColor(textColorChecked);
        invalidate();
    }

    @Override
    public void setTag(int key, Object tag) {
        super.setTag(key, tag);
        centeredCustomFontView.setTag(key, tag);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        centeredCustomFontView.setTag(tag);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        centeredCustomFontView.setOnClickListener(l);
        textView.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        super.setOnLongClickListener(l);
        centeredCustomFontView.setOnLongClickListener(l);
        textView.setOnLongClickListener(l);
    }

    /**
     * Rebuilds the whole state list from both stored colours, so the checked colour is kept.
     */
    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        centeredCustomFontView.setTextColor(createColorStateList(this.iconColor, this.iconColorChecked));
    }

    public void setIconColorChecked(int iconColorChecked) {
        this.iconColorChecked = iconColorChecked;
        centeredCustomFontView.setTextColor(createColorStateList(this.iconColor, this.iconColorChecked));
    }

    public CenteredCustomFontView getCenteredCustomFontView() {
        return centeredCustomFontView;
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    public boolean isChecked() {
        return centeredCustomFontView.isChecked();
    }

    @Override
    public void toggle() {
        setChecked(!centeredCustomFontView.isChecked());
    }
}
