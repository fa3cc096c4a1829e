package com.zalmetix.school.student.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zalmetix.decatur.object.SurveyResults;

import java.util.List;

public class SimplePieChart extends View 
{
	private List<SurveyResults.SurveyResult> mResults;
	private RectF rect;
	public final static int MAX_RESPONSE_CHARACTERS = 11;//max number of characters in a response and displayed within the graph
	
	

	public SimplePieChart(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	public void setResults(List<SurveyResults.SurveyResult> results) 
	{
		mResults = results;
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Inset of 10 on the left and top, 20 on the right and bottom. A 200x200 view gives
		// 10..180, centre (95, 95).
		rect = new RectF(10, 10, right - left - 20, bottom - top - 20);
	}

	/**
	 * Relies on rect set by onLayout, so it must not run before the first layout.
	 */
	protected void onDraw(Canvas canvas) 
	{
		if (mResults != null)
		{
			float totalDegrees = 0;
			
			float cx= (rect.left+rect.right)/2;
			float cy= (rect.top+rect.bottom)/2;

			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.FILL);

			for (SurveyResults.SurveyResult sr : mResults)
			{
				p.setColor(sr.getColor());
				
				// drawArc takes degrees, clockwise from 3 o'clock; this value is used as degrees
				// and converted below.
				float angle = sr.getRadians();
				canvas.drawArc(rect, totalDegrees, angle, true, p);
				totalDegrees += angle;
			}
			
			//Now, the labels on each sector of the graph
			totalDegrees = 0;
			Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
			p.setTypeface(tf);
			p.setTextSize(14);
			p.setTextAlign(Paint.Align.CENTER);
			p.setColor( Color.BLACK );
			
			for (SurveyResults.SurveyResult sr:mResults)
			{
				float angle = sr.getRadians();
				// Empty sectors and names over 11 characters get no label.
				if (sr.getCount()>0 && sr.getName().length()<=MAX_RESPONSE_CHARACTERS)
				{
					float ldeg=(angle/2)+totalDegrees;
					float lrad = ldeg*(float) Math.PI/180;						//Centre point of text in sector, taking into account only one option selected
					float labelDistance;
					// A 100% slice is the whole circle, so its label sits at the centre.
					if ((int)sr.getPercentage()==100) labelDistance = 0f; else labelDistance = (rect.right-rect.left)/4;				//Move labels away from centre.

					canvas.drawText(sr.getName(), (float) (cx+(labelDistance*Math.cos(lrad))),(float) (cy+(labelDistance*Math.sin(lrad))), p);

				}
				// Advanced even for skipped labels so later labels stay on their own sectors.
				totalDegrees += angle;
			}
			
		}
	}
}
