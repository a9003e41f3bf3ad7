/*
 * Draws a small red dot, radius 4 dp, at a top corner of a docked view, placed from the dock's
 * window coordinates plus per-view margins in dp; setDock must be called before the first draw.
 */
package com.yy.gamesdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("DrawAllocation")
public class MessageReminderView extends View{
	//新消息标志，显示在上相对应位置，负margin就是显示在其内，右就是向左，左就是向右
	private int top_x, top_y, top_x_margin, top_y_margin;
	private View mDock;
	private boolean isLeftTop;
	/**
	 * Static, so setting it dims the dot of every instance to alpha 80 out of 255.
	 */
	public static boolean tReminder = false; 
	public MessageReminderView(Context context) {
		super(context);
	}
	public MessageReminderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDock(View v) {
		mDock = v;
	}
	
	protected void onDraw(Canvas canvas) {  
		super.onDraw(canvas); 
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Paint paintCircle = new Paint(); 
		paintCircle.setColor(Color.RED); 
		if(tReminder) paintCircle.setAlpha(80);
		paintCircle.setAntiAlias(true);
		
		float raduis = 4 * dm.density;
		int location[] = new int[2];
		mDock.getLocationInWindow(location);
		
		int locationP[] = new int[2];
		((ViewGroup)this.getParent()).getLocationInWindow(locationP);
		
		top_y = location[1];
		if(isLeftTop){
			top_x = location[0];
			canvas.drawCircle(top_x + top_x_margin * dm.density, top_y + top_y_margin * dm.density, raduis, paintCircle);
		}else{
			top_x = location[0] + mDock.getMeasuredWidth();
			// The right corner is the dock's left edge plus its measured width, minus the margin,
			// with y shifted by the parent's window offset; e.g. a margin of 3 at density 2 moves
			// the dot 6 px left.
			canvas.drawCircle(top_x - top_x_margin * dm.density, top_y -locationP[1] + top_y_margin * dm.density, raduis, paintCircle);
		}
	}
	
	public void setLocationAndMargin(boolean leftTop, int xmargin, int ymargin){
		isLeftTop = leftTop;
		top_x_margin = xmargin;
		top_y_margin = ymargin;
	}
}
