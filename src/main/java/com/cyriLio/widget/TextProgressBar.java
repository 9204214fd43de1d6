/*
 * Draws a progress bar with a text label centred over it, and animates the bar toward a target
 * value one step per timer tick, recording each step in a device entry. setProgress goes through
 * setProgressSuper, which also refreshes drawable state. TimerClass keeps its own current and
 * target values, and setDetail has to supply the entry before ticks can record or move the bar.
 */
package com.cyriLio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import com.cyriLio.Device;

import java.util.Timer;
import java.util.TimerTask;

public class TextProgressBar extends ProgressBar {

  private String text = "HP";

  private Paint textPaint = new Paint();
  private int valor;
  Device detail;
  
  int before = 0;

  public TextProgressBar(Context context) {

    super(context);
    textPaint.setColor(Color.WHITE);
  }

  public TextProgressBar(Context context, AttributeSet attrs) {

    super(context, attrs);
    textPaint.setColor(Color.WHITE);
  }

  public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
    textPaint.setColor(Color.WHITE);
    
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {

    // First draw the regular progress bar, then custom draw our text
    super.onDraw(canvas);

    Rect bounds = new Rect();
    textPaint.getTextBounds(text, 0, text.length(), bounds);
    // Offsets by the text bounds' centre so the glyphs sit centred; with a 200x40 view and bounds
    // from (0,-12) to (20,0), x = 100 - 10 = 90 and the baseline y = 20 - (-6) = 26.
    int x = getWidth() / 2 - bounds.centerX();
    int y = getHeight() / 2 - bounds.centerY();
    
    canvas.drawText(text, x, y, textPaint);
  }

  public synchronized void setText(String text) {

    this.text = text;
    drawableStateChanged();
    invalidate();
  }

  @Override
  public synchronized void setProgress(int progress) {

		setProgressSuper(progress);
  }


public void setTextColor(int color){
	  textPaint.setColor(color);
	  drawableStateChanged();
	  invalidate();
  }

  public void setProgressSuper(int progress){
	    super.setProgress(progress); 
	    drawableStateChanged();
  }
	  
  public void setBefore(int before){
	  this.before = before;
  }
  
  public void setDetail(Device detail){
	  this.detail = detail;
  }
	  
  /**
   * Steps from before to after by one per tick; the delay is 1000 divided by the remaining
   * distance in ms and is recomputed each tick, so 20 to 23 waits 333, 500 and 1000 ms.
   */
  public class TimerClass{
		Timer timer;
		int before, after;
		public boolean pause = false, left = false;
		TextProgressBar progressBar;
		
		public TimerClass(int before, int after, TextProgressBar pb){
			this.before = before;    
			this.after = after;
			progressBar = pb;
			Log.v("Timer3", after + " Inicio " + before);
			iniTemp();
			
		}
		
		public void resume(){
			iniTemp();
		}
		
		public void iniTemp(){
			if(after != before){
	    	    timer = new Timer();
	    	    // Distances above 1000 give a 0 ms delay through integer division.
	    	    timer.schedule(new RemindTask(), 1000/Math.abs(after-before));
	    	    pause = false;
	    	}
		}
		
		
		class RemindTask extends TimerTask {
		    @Override
		    public void run() {
		    	try{ 
		    		Log.v("Timer3D", after + " run " + before); 
		    	if(after > before)
		    		before++;
		    	else if(after < before)
			    	before--;
		    	// detail is the enclosing bar's field, while progress goes to the bar passed to
		    	// the constructor; if detail is null the exception is swallowed and this tick
		    	// leaves the bar unchanged.
		    	detail.put("currentOld", before + "");
		    	progressBar.setProgressSuper(before);
		    	if(after == before){
		    		pause = true;
		    	}
		    	}catch(Exception e){}
		        // Each tick schedules a fresh Timer instead of repeating, so pause stops the chain
		        // and resume restarts it; the Timer of this tick ends its thread.
		        timer.cancel();
		        if(!pause)
		        	iniTemp();	
		    }  
		  }
	  }

}
