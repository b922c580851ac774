/*
 * Draws rounded bars and text labels produced by a BarGraphAdapter, plus a vertical selection line
 * at the touched x position. The adapter builds bars and labels in fillData, which runs when the
 * adapter is set and on every size change, after the adapter has been given the new size. While a
 * finger moves, its x is mapped to an interval index, the adapter sums values up to that index,
 * and the resulting map goes to every registered update-layout listener. On lift or cancel the
 * listeners get the sum for the interval count, and the line moves to whatever position the
 * adapter returns.
 */
package com.tellalio.android.argus.view.charts;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.tellalio.android.argus.check_ins.details.sections.descriptors.StepsDetailDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * View that displays passed data in graph.  It can be used for any data both in time
 * or value scale. To do this one should pass BarGraphAdapter implementation which knows
 * how set data on interval.
 *
 * Responsible also for drawing selection line in place of current touch and share values after move
 * using View.addUpdateLayoutListener method.
 *
 * Steps:
 *     - pass AdapterView to View
 *     - pass Data to AdapterView
 */
public class BarGraph extends View {

    /**
     * Sentinel x coordinate meaning no selection line; onDraw skips the line when the position
     * equals it.
     */
    public static final int INDICATOR_POSITION_HIDDEN = -1;

    private BarGraphAdapter mBarGraphAdapter;
    private Paint mPaintFull;
    private float mCornerRadius;
    private List<StepsDetailDescriptor.UpdateLayoutListener> mUpdateLayoutListenerList;
    /**
     * Pixel x of the selection line; it is reset to hidden at the start of every touch event.
     */
    private int mSelectionLinePositionX = INDICATOR_POSITION_HIDDEN;
    /**
     * Bars and labels are cached here and rebuilt from the adapter only in fillData, so onDraw
     * does no generation work.
     */
    private final List<ChartDisplayElement> mChartBars = new ArrayList<>();
    private final List<ChartDisplayElement> mChartLabels = new ArrayList<>();

    public BarGraph(Context context) {
        super(context);
        init();
    }

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BarGraph(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Clears the will-not-draw flag so onDraw is called for this view.
        setWillNotDraw(false);

        mPaintFull = new Paint();
        mPaintFull.setAntiAlias(true);
        mPaintFull.setColor(Color.WHITE);

        // A 1 dp corner radius converted to pixels for the current screen density.
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        mUpdateLayoutListenerList = new ArrayList<>();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Hiding first means a move that falls outside the width leaves no line on the next draw,
        // because that branch does not set a new position.
        mSelectionLinePositionX  = INDICATOR_POSITION_HIDDEN;

        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
            if ( mBarGraphAdapter != null)
            {
                // Passes the interval count, one past the last index setSelectionAt can produce,
                // so listeners get the adapter's sum for that position when the finger lifts.
                onTouchBarByPosition(mBarGraphAdapter.getNumberOfIntervals());
                // The final line position comes from the adapter and may itself be
                // INDICATOR_POSITION_HIDDEN.
                mSelectionLinePositionX  = mBarGraphAdapter.getIndicatorPositionOnEventTouchUp(event);
            }
            invalidate();
            return true;
        } else if (event.getX() < 0 || event.getX() > getWidth()){//blocking outside
            // The touch is consumed without notifying listeners or redrawing.
            return true;
        } else {
            setSelectionAt((int) event.getX());
            invalidate();
            return true;
        }
    }

    /**
     * Stores the raw x first, so onDraw shows the line even when the early returns below skip
     * notifying listeners.
     */
    private void setSelectionAt(int positionX) {
        mSelectionLinePositionX = positionX;

        if (mBarGraphAdapter == null || mSelectionLinePositionX == INDICATOR_POSITION_HIDDEN) {
            return;
        }

        // Not laid out yet; the selection is applied once the first size is known.
        if (getWidth() == 0) {
            return;
        }

        // Converts x to a bar index measured from bar centres. Example: width 300 and 10 intervals
        // give 30 px each; x 75 gives (75 - 15) / 30 = 2.0, so bar 2; x 300 gives 9.5, clamped to
        // 9; x 10 gives about -0.17.
        float singleIntervalWidth = ((float) getWidth() / mBarGraphAdapter.getNumberOfIntervals());
        float position = (mSelectionLinePositionX - singleIntervalWidth / 2) / singleIntervalWidth;

        position = Math.min(
                Math.max(-1, position),
                mBarGraphAdapter.getNumberOfIntervals() - 1);

        // A negative position must be caught here because the int cast truncates toward zero,
        // which would turn -0.17 into bar 0 instead of OUT_OF_BOUNDS.
        onTouchBarByPosition(position < 0 ? BarGraphAdapter.OUT_OF_BOUNDS : (int)position);
    }

    /**
     * Needs a non-null adapter; the summed map, which the adapter may return as null, is handed
     * unchanged to each listener in the order they were added.
     */
    private void onTouchBarByPosition(int position){
        Map<String, Number> updatedData = mBarGraphAdapter.sumValuesToPosition(position);

        for (StepsDetailDescriptor.UpdateLayoutListener updateLayoutListener : mUpdateLayoutListenerList) {
            updateLayoutListener.updateLayout(updatedData);
        }
    }

    public void clearUpdateLayoutListener(){
        mUpdateLayoutListenerList.clear();
    }

    public void addUpdateLayoutListener(StepsDetailDescriptor.UpdateLayoutListener updateLayoutListener){
        mUpdateLayoutListenerList.add(updateLayoutListener);
    }

    /**
     * The adapter must not be null; the initial selection is set and listeners are notified right
     * away, or after the first layout if the view has no size yet.
     */
    public void setAdapter(BarGraphAdapter barGraphAdapter) throws Exception {
        mBarGraphAdapter = barGraphAdapter;

        fillData();
        // If the view has no width yet, setSelectionAt only stores the x position, and
        // onSizeChanged applies the selection again after the first layout.
        setSelectionAt(mBarGraphAdapter.getSelectionInitialPosition());
    }

    public BarGraphAdapter getBarGraphAdapter(){
        return mBarGraphAdapter;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mBarGraphAdapter != null){
            // The adapter must learn the new size before fillData, because bars and labels are
            // generated from that width and height.
            mBarGraphAdapter.onSizeChanged(getWidth(), getHeight());
        }

        fillData();

        // Only the change from zero width to a real width reapplies the initial selection that
        // setAdapter could not resolve; later resizes keep the current line.
        if (oldw == 0 && w > 0 && mBarGraphAdapter != null) {
            setSelectionAt(mBarGraphAdapter.getSelectionInitialPosition());
        }
    }

    private void fillData() {
        if (mBarGraphAdapter != null){
            mChartBars.clear();
            mChartBars.addAll(mBarGraphAdapter.generateBars());
            mChartLabels.clear();
            mChartLabels.addAll(mBarGraphAdapter.generateLabels());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The paint is shared, so the selection line below uses the colour of the last bar drawn,
        // or white when there are no bars.
        for (ChartDisplayElement chartDisplayElement : mChartBars) {
            mPaintFull.setColor(chartDisplayElement.getColor());
            canvas.drawRoundRect(chartDisplayElement.getRectangle(), mCornerRadius, mCornerRadius, mPaintFull);
        }

        for (ChartDisplayElement chartLabel : mChartLabels) {
            // Each label's baseline sits at the bottom edge of the view, starting at its
            // rectangle's left x; only the label rectangle's horizontal position is used here.
            canvas.drawText(chartLabel.getLabel(), chartLabel.getRectangle().left, getHeight(), mBarGraphAdapter.getTextPaint());
        }

        if(mSelectionLinePositionX != INDICATOR_POSITION_HIDDEN)
            canvas.drawLine(mSelectionLinePositionX, 0, mSelectionLinePositionX, getHeight(), mPaintFull);
    }
}
