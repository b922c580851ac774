/*
 * Animated pie chart that draws slices in turn from a list of PieChartData. reload() turns each
 * item's value into start and end angles and a percentage. onDraw() then advances the first
 * unfinished slice by SWEEP_INC degrees per frame, redraws every slice through drawArcs(), and
 * calls invalidate() until all slices are complete. drawArcs() places each slice in a square
 * getRadius() pixels wide centred on the canvas and nudges selected slices outward. It writes a
 * percentage and title beside each titled slice, shifting labels so they stay on screen and clear
 * of earlier labels.
 */
package com.tellalio.android.argus.calories;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.tellalio.android.argus.R;

import java.util.ArrayList;

public class PieChartView extends View {


    /**
     * Left edge of the pie's bounding square; drawArcs() recomputes it from the canvas width on
     * every draw, so a value set from outside is overwritten.
     */
    private int startX;

    public int getStartX() {
        return startX;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public int getStartY() {
        return startY;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public ArrayList<PieChartData> getData() {
        return data;
    }

    /**
     * Angles are not derived here; reload() must run after setting data so each item gets its
     * start, end and current angles before the next draw.
     */
    public void setData(ArrayList<PieChartData> data) {
        this.data = data;
    }

    private int startY;
    private int radius;
    private static final String LOG_TAG = PieChartView.class.getSimpleName();
    /**
     * Degrees added to one slice's currentAngle per frame, so a slice from 0 to 90 takes 19 frames
     * (5, 10, ... up to 95).
     */
    private static final float SWEEP_INC = 5;
	
	private ArrayList<PieChartData> data;
	// The paint for either the black border or the colored fill for the slices
    private Paint myPaint, myFramePaint;
	boolean initalized =false;
	float angle;

	
	public PieChartView(Context context) {
		super(context);
		init();
	}

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init()
	{
		myPaint = new Paint();
		myPaint.setAntiAlias(true);
		myPaint.setStyle(Paint.Style.FILL);
		myPaint.setColor(Color.RED);
		myPaint.setStrokeWidth(3); 

        // The text size is set again in drawArcs before each percentage, because titles are drawn
        // at 70% of it.
        myPaint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.calories_pie_chart_dimen));
		
		myFramePaint = new Paint();		
		myFramePaint.setAntiAlias(true);
		myFramePaint.setColor(Color.BLACK);
    
	}

	
	/**
	 *  Create each slice of the pie, up to its currently animated angle, and its label
	 * @param canvas
	 */
	private void drawArcs(Canvas canvas)
	{

		// The square is getRadius() pixels on a side, so pieRadius below is half of that; e.g. a
		// 600x400 canvas with radius 300 gives an origin of (150, 50).
		this.setStartX((canvas.getWidth() - this.getRadius())/2);
		this.setStartY((canvas.getHeight() - this.getRadius())/2);

		ArrayList<RectF> rects = new ArrayList<RectF>();
		
		// shrinks the slice rectangle for every following slice
		int padding=0;

        // One arc for each slice
        for (int i = 0; i < data.size(); i++) {
        	PieChartData item = data.get(i);
        	
        	RectF rectF = new RectF();
        	
        	float viewportDelta;        	
        	int pieRadius = this.getRadius() / 2;

			//if current slice is selected, move it further out
        	if(item.selected) {
        		// Integer division: with getRadius() 300, pieRadius 150 gives an offset of 15
        		// pixels for a selected slice and 3 otherwise, along the slice's middle angle.
        		viewportDelta = pieRadius / 10;
        	} else {
        		viewportDelta = pieRadius / 50;
        	}

			//init point, pie slices originate from this.
        	Point currPos = new Point(this.getStartX(), this.getStartY());
        	
        	//middle angle of the current slice
        	double hoverAngle = (item.startAngle + item.endAngle)/2;
        	
        	//calculte new origin for current pie slice
        	Point newPos = new Point((int)(currPos.x + viewportDelta * Math.cos(Math.toRadians(hoverAngle))), (int)(currPos.y + viewportDelta * Math.sin(Math.toRadians(hoverAngle))));
        	
        	//set new coordinates for slice rectangle
        	rectF.set(newPos.x+padding, newPos.y+padding, newPos.x+this.getRadius()-padding, newPos.y+this.getRadius()-padding);
        	Log.v(LOG_TAG, "radius" + rectF.centerX() + ":" + rectF.centerY());
        	
        	float co = (float)Math.cos(Math.toRadians(hoverAngle));
        	float sn = (float)Math.sin(Math.toRadians(hoverAngle)); 
        	
        	// Label offset from the slice centre along its middle angle, scaled by width/1.2
        	// horizontally and height/1.4 vertically so the text lands beyond the slice edge.
        	float tX = co*(rectF.width()/1.2f);
        	float tY = sn*(rectF.height()/1.4f);
        	item.radius = rectF.width()/2;
        	
        	//"animate" sweep while not over yet
        	float sweep = item.currentAngle;
        	// currentAngle can run up to SWEEP_INC past endAngle (see onDraw), so the sweep is
        	// capped here to keep a slice from spilling into the next one.
        	if( sweep > item.endAngle) sweep = item.endAngle;
        	myPaint.setColor(item.color);
        	
        	// A slice whose animation has not begun still has currentAngle equal to startAngle and
        	// is skipped; path is rebuilt each frame and holds only the arc outline, not the lines
        	// to the centre.
        	if (item.startAngle != item.currentAngle) {
        		canvas.drawArc(rectF, item.startAngle, sweep - item.startAngle, true, myPaint);
        		item.path = new Path();
        		item.path.addArc(rectF, item.startAngle, sweep - item.startAngle);
        		Log.v(LOG_TAG, "start:" +item.startAngle +"end:" + sweep);
        	}
        	// Each following slice's square is inset 30 more pixels per side, so the third slice
        	// is 60 pixels smaller on each side than the first.
        	padding +=30;
        	
        	//write percentage
        	String s = String.format("%.1f%%", item.percentage);
        	float width = myPaint.measureText(s);

        	myPaint.setColor(Color.WHITE);
        	
        	// The label's x is fixed here; only rectF's vertical position is shifted below, and
        	// since the arc is already drawn, those shifts move just the label.
        	float xPos = rectF.centerX()+tX-width/2;
        	if(item.title.length()>0) {
        		float yBottom = rectF.centerY()+tY+40;

        		// Moves the label up 5 pixels at a time until the area 40 pixels below the
        		// percentage fits within the canvas height.
        		while (yBottom > canvas.getHeight()){
        			rectF.set(rectF.left, rectF.top-5, rectF.right, rectF.bottom-5);
        			yBottom = rectF.centerY()+tY+40;
        		}

        		RectF labelRect = new RectF(xPos, rectF.centerY() + tY - 10, xPos + 100, rectF.centerY() + tY + 60);
        		
        		for (RectF r2 : rects) {
        			// RectF.intersect overwrites labelRect with the overlap whenever they
        			// intersect, so the box is rebuilt from rectF after every 1-pixel step; the
        			// label moves away from the earlier label's centre until they no longer
        			// overlap.
        			while (labelRect.intersect(r2)) {
        				if (labelRect.centerY() > r2.centerY()) {
        					rectF.set(rectF.left, rectF.top+1, rectF.right, rectF.bottom+1);
        				}
        				else {
        					rectF.set(rectF.left, rectF.top-1, rectF.right, rectF.bottom-1);
        				}
        				labelRect.set(xPos, rectF.centerY() + tY - 10, xPos + 100, rectF.centerY() + tY + 60);
        			}
        		}
        		 
        		myPaint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.calories_pie_chart_dimen));
        		canvas.drawText(s, xPos, rectF.centerY()+tY, myPaint);
	    	
        		myPaint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.calories_pie_chart_dimen)*0.7f);

        		//write title of slice
        		canvas.drawText(item.title, xPos, rectF.centerY()+tY+30, myPaint);
        		
        		// Records this label's final 100-pixel-wide box so that later labels are pushed
        		// clear of it.
        		rects.add(new RectF(xPos, rectF.centerY() + tY - 10, xPos + 100, rectF.centerY() + tY + 60));
        		
        	} 
        }
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		boolean  done = false;
		
	    super.onDraw(canvas);
	       
	    if (this.data != null)
	    {
	    	for (int i = 0; i < data.size(); i++) {
	    		PieChartData item = data.get(i);
	    		
	    	    // Slices finish in list order: only the first slice still at or below its endAngle
	    	    // is advanced, and done stays false once every slice has passed its end.
	    	    if(item.currentAngle <= item.endAngle)
	    	    {
	    	    	done =true;
	    	    	// Advance the animation of the first unfinished slice
					item.currentAngle += SWEEP_INC;
	    	    	break;
	    	    }
	    	}

	    
	    	drawArcs(canvas); 
	            
	    	
	    	if(done)
	    	{
	    		// Schedules another frame while any slice is still animating; once done is false,
	    		// the chart stops redrawing itself.
	    		invalidate();
	    	}
	    }
	    

	}
	
	
	public void reload() {

		float sum=0;
		for (int i = 0; i < data.size(); i++) {
			sum += data.get(i).value;
		}
		float currentAngle = 0;
		for (int i = 0; i < data.size(); i++) {
			PieChartData item = data.get(i);

			item.startAngle = currentAngle;
			// Angles are proportional to value/sum; e.g. values 1 and 3 give a sum of 4, so the
			// first slice runs 0 to 90 at 25% and the second 90 to 360 at 75%.
			item.percentage = item.value/sum*100;
			item.currentAngle = item.startAngle;
			// endAngle is rounded up to a whole degree and the next slice starts there, so the
			// rounding carries forward; values 1 and 6 give ends at 52 and 361.
			item.endAngle = (int)Math.ceil(currentAngle + 360 * item.value/sum);
			currentAngle = item.endAngle ;
			item.path = new Path();
		}
		
		// The redraw starts the animation from each slice's startAngle.
		this.invalidate();
	}
}
