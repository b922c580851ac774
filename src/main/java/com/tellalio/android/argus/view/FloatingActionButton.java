package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tellalio.android.argus.R;

public class FloatingActionButton extends View {

    //Shadow paint
    private Paint backgroundPaint;

    //Icon center point
    private int halfWidth;
    private int halfHeight;

    //Colors
    private int backgroundColor;
    private int backgroundColorPressed;
    private int iconColor;
    private int iconColorPressed;

    //Icon and scale relative of icon
    private Drawable iconDrawable;
    private float iconScale;
    private int iconRotateAngle;


    public FloatingActionButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        // A plain View skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);
        setClickable(true);
        setDuplicateParentStateEnabled(true);
        // Software layer is needed for the paint's shadow layer to render on the drawn circle.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        initBackgroundPaint();
        initIconDrawable();
        // Must run after initIconDrawable and initBackgroundPaint, since it replaces the icon and
        // recolors the paint those created.
        loadXmlVariables(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Colors switch on down and revert on up or cancel; moves keep the pressed colors.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            setColors(iconColorPressed, backgroundColorPressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setColors(iconColor, backgroundColor);
        }

        invalidate();
        // Delegating keeps the click handling enabled by setClickable.
        return super.onTouchEvent(event);
    }

    private void setColors(int iconColor, int backgroundColor) {
        // A disabled button keeps its current colors on touch.
        if (isEnabled()) {
            iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            backgroundPaint.setColor(backgroundColor);
        }
    }

    private void initBackgroundPaint() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // The shadow is left out in the layout editor preview.
        if (!this.isInEditMode()) {
            backgroundPaint.setShadowLayer(10, 0, 5, Color.argb(100, 0, 0, 0));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        halfWidth = w / 2;
        halfHeight = h / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void initIconDrawable() {
        iconDrawable = ResourcesCompat.getDrawable(getResources(), android.R.drawable.btn_plus, getContext().getTheme());
    }

    private void loadXmlVariables(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes (by name: the built styleable also holds the support library FAB's attributes)
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.FloatingActionButton, defStyle, 0);

        backgroundColor = typedArray.getColor(R.styleable.FloatingActionButton_fabBackgroundColor, Color.WHITE);
        backgroundColorPressed = typedArray.getColor(R.styleable.FloatingActionButton_fabBackgroundColorPressed, Color.GRAY);
        iconColor = typedArray.getColor(R.styleable.FloatingActionButton_fabIconColor, Color.BLACK);
        // Pressed icon color falls back to the normal icon color, so without the attribute
        // pressing leaves the icon unchanged.
        iconColorPressed = typedArray.getColor(R.styleable.FloatingActionButton_fabIconColorPressed, iconColor);

        iconScale = typedArray.getFloat(R.styleable.FloatingActionButton_fabIconScale, 1);
        iconRotateAngle = typedArray.getInteger(R.styleable.FloatingActionButton_fabIconRotateAngle, 0);

        int iconDrawableId = typedArray.getResourceId(R.styleable.FloatingActionButton_fabIcon, android.R.drawable.ic_input_add);
        iconDrawable = ResourcesCompat.getDrawable(getResources(), iconDrawableId, getContext().getTheme());
        iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        backgroundPaint.setColor(backgroundColor);

        typedArray.recycle();
    }

    public void setIconColor(int color) {
        iconColor = color;
        iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        invalidate();
    }

    /**
     * Takes effect only on the next press, since the current filter is not changed here.
     */
    public void setIconColorPressed(int colorPressed) {
        iconColorPressed = colorPressed;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        backgroundPaint.setColor(color);
        invalidate();
    }

    /**
     * Like the pressed icon color, used only from the next press; no redraw needed.
     */
    public void setBackgroundColorPressed(int color) {
        backgroundColorPressed = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Draw background
        canvas.drawCircle(halfWidth, halfHeight, (float) (getWidth() / 2.6), backgroundPaint);

        //Draw Icon
        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        canvas.rotate(iconRotateAngle, halfWidth, halfHeight);
        canvas.scale(iconScale, iconScale, halfWidth, halfHeight);
        // Icon bounds cover the whole view; scaling around the center then sizes it.
        iconDrawable.setBounds(0, 0, getWidth(), getHeight());
        iconDrawable.draw(canvas);

        canvas.restore();
    }
}
