/*
 * Applies a shared look to Android text widgets: a typeface chosen by index, a text colour, an
 * optional shadow with a faded background, and a size scaled to the screen width. Each format
 * method picks a face, sets the colour and styling, then, when the size is non-zero, converts it
 * with getStandardTextSize. It passes the result in pixels to setTextSize, which dispatches on the
 * widget's class name. The application context given to the constructor is kept for the width
 * lookup.
 */
package com.cyriLio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class FormatStyle {
	/**
	 * Each of the three faces is loaded from the same "font.ttf" asset; an index of 0, 1 or 2
	 * picks one.
	 */
	public Typeface face0,face1,face2;
	Context appContext;
	public FormatStyle(Context appContext){
		face0= Typeface.createFromAsset(appContext.getAssets(), "font.ttf");
		face1=Typeface.createFromAsset(appContext.getAssets(), "font.ttf");
		face2=Typeface.createFromAsset(appContext.getAssets(), "font.ttf");
		this.appContext=appContext;
	}	
	/**
	 * Dispatch is by class name, so AppCompat variants match after their prefix is stripped; other
	 * subclasses match no branch and keep their size.
	 */
	public void setTextSize(Object view, float realSize){
		 // An AppCompat widget such as androidx.appcompat.widget.AppCompatButton becomes "Button"
		 // after the prefix is removed. That matches Button's simple name, taken from
		 // "android.widget.Button" without its package.
		 String reflectClassName= view.getClass().getName();
		 reflectClassName=reflectClassName.replace("androidx.appcompat.widget.AppCompat", "");
	       // The size is in raw pixels (COMPLEX_UNIT_PX) because getStandardTextSize has already
	       // scaled it to the display.
	       if((TextView.class.getName().replace("android.widget.", "").equals(reflectClassName))||(TextView.class.getName().equals(reflectClassName))){
	      	 ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize );
	       }else if((Button.class.getName().replace("android.widget.", "").equals(reflectClassName))||(Button.class.getName().equals(reflectClassName))){
	    	 ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize );
	       }else if((EditText.class.getName().replace("android.widget.", "").equals(reflectClassName))||(EditText.class.getName().equals(reflectClassName))){
	    	 ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize );
	       }else if((Chronometer.class.getName().replace("android.widget.", "").equals(reflectClassName))||(Chronometer.class.getName().equals(reflectClassName))){
	    	 ((Chronometer) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize );
	       }else if((ToggleButton.class.getName().replace("android.widget.", "").equals(reflectClassName))){
	    	 ((ToggleButton) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize );
	       }else if((ToggleButton.class.getName().equals(reflectClassName))){
		    	 ((ToggleButton) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize );
	       }
	}
	
	/**
	 * Same as formatTextView but with the shadow and faded background turned on.
	 */
	public void formatTextViewBg(final TextView item,int color,float size,final int index ){
		formatTextView( item,color, size, true,  index );
	}
	public void formatTextView(final TextView item,int color,float size,final int index ){
		formatTextView( item,color, size, false,  index );
	}
	  
	public void formatTextView(final TextView item,int color,float size, boolean background,final int index ){
		// An index outside 0 to 2 leaves the current typeface unchanged.
		switch (index) {
		case 0:
			item.setTypeface(face0);
			break;
		case 1:
			item.setTypeface(face1);
			break;
		case 2:
			item.setTypeface(face2);
			break;

		default:
			break;
		}
		
		item.setTextColor(color);
  		if(background){
      		// A view without a background drawable makes mutate() fail. The catch swallows this,
      		// so the colour and any shadow already set stay in place.
      		try {
      			item.setShadowLayer(6, 6, 6, Color.parseColor("#000222"));
      			// mutate() gives this view its own drawable state, so the alpha of 25 out of 255
      			// does not spread to other views sharing the drawable.
      			item.getBackground().mutate().setAlpha(25);
				
			} catch (Exception e) {
				item.setTextColor(color);
			}
      		
      	}
		// A size of 0 means keep the widget's current text size.
		if(size!=0){
			float realSize = getStandardTextSize( size );
			setTextSize( item,  realSize);
      	}
	}
	
	public void formatEditText(final EditText editText,int color,float size,final int index ){
		formatEditText( editText, color, size, false, index );
	}

	/**
	 * Follows the same steps as formatTextView, applied to an EditText.
	 */
	public void formatEditText(final EditText editText,int color,float size, boolean background,final int index ){
		switch (index) {
		case 0:
			editText.setTypeface(face0);
			break;
		case 1:
			editText.setTypeface(face1);
			break;
		case 2:
			editText.setTypeface(face2);
			break;

		default:
			break;
		}
		editText.setTextColor(color);
		if(background){
      		try {
      			editText.setShadowLayer(6, 6, 6, Color.parseColor("#000222"));
      			editText.getBackground().mutate().setAlpha(25);
				
			} catch (Exception e) {
				editText.setTextColor(color);
			}
      		
      	}
		if(size!=0){
			float realSize = getStandardTextSize( size );
			setTextSize( editText,  realSize);
      	}
	}

	public void formatButton(final Button button,int color,float size,final int index){
		
		switch (index) {
		case 0:
			button.setTypeface(face0);
			break;
		case 1:
			button.setTypeface(face1);
			break;
		case 2:
			button.setTypeface(face2);
			break;
		default:
			break;
		}
		button.setTextColor(color);
		
		// Not wrapped in a try block as the text-view path is, so the button must have a
		// background drawable here. The alpha of 150 leaves it partly see-through.
		button.getBackground().mutate().setAlpha(150);
		button.setShadowLayer(16, 6, 6, Color.parseColor("#000222"));
		if(size!=0){
			float realSize = getStandardTextSize( size );
			setTextSize( button,  realSize);
      	}
	}
	
	/**
	 * Of the compound buttons, only ToggleButton is resized by setTextSize; others, such as
	 * CheckBox, match no branch there and keep their size.
	 */
	public void formatCompoundButton(final CompoundButton button,int color,float size,final int index){
		
		switch (index) {
		case 0:
			button.setTypeface(face0);
			break;
		case 1:
			button.setTypeface(face1);
			break;
		case 2:
			button.setTypeface(face2);
			break;
		default:
			break;
		}
		button.setTextColor(color);
		
		button.getBackground().mutate().setAlpha(150);
		button.setShadowLayer(16, 6, 6, Color.parseColor("#000222"));
		if(size!=0){
			float realSize = getStandardTextSize( size );
			setTextSize( button,  realSize);
      	}
	}

	/**
	 * Only fades the image button's background; it has no text to style.
	 */
	public void formatButton(final ImageButton button){
		 
		button.getBackground().mutate().setAlpha(150);
	}
	
	// Scales a size given for a 950 px wide screen to the current display width
	public float getStandardTextSize(float size){
	    // The width is the default display's width in pixels, read each time the method is called.
	    float screenWidth = ((WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	    // Example: size 45 on a 1080 px wide screen gives (45 + 2) / 950 × 1080 ≈ 53.43, which
	    // rounds to 53 px.
	    float value = Math.round((size+2)/950f * screenWidth);
	    return value;	
	}
}
