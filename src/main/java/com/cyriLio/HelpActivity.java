/*
 * Screen that shows the help text as scrollable HTML, styled through FormatStyle, with a button
 * that closes it.
 */
package com.cyriLio;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class HelpActivity extends FragmentActivity { 
	
	Typeface face0;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FormatStyle frmt = new FormatStyle(getApplicationContext());
        setContentView(R.layout.activity_help);
        Typeface.createFromAsset(getAssets(), "font.ttf");
        
        TextView helpText=findViewById(R.id.help_text);
 	    helpText.setMovementMethod(new ScrollingMovementMethod());
 	    helpText.setVerticalScrollBarEnabled(true);
 	   // The help string resource is parsed as HTML, so markup in it becomes styled text in the
 	   // TextView.
 	   helpText.setText(Html.fromHtml(getResources().getText(R.string.help_text).toString(),Html.FROM_HTML_MODE_COMPACT));
 	  
 	   // 45 and 60 are sizes on the 950 px reference width, scaled by FormatStyle to the actual
 	   // screen.
 	   frmt.formatTextView( helpText, Color.WHITE, 45f, 1);
 	   Button btn = findViewById(R.id.help_exit);
 	   frmt.formatButton(btn, Color.WHITE, 60f, 1);
 	    
    }
	/**
	 * Takes a View, matching the signature Android uses for click handlers.
	 */
	public void dismiss(View v){
		finish();
	}

}
