package com.my.leo.bleshield;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plot of the ADC history on the control screen. UserInterface shifts a new sample into slot 0
 * of the static arrays every 500 ms; each sample is drawn as a bar from PingDnTime up to
 * PingUpTime above the base line BottomY, newest on the right.
 */
public class MyViewPing extends View {
	static float[] PingDnTime = new float[50];
	static float[] PingUpTime = new float[50];
	static int BottomY, mYOffset;
	private final Paint paint = new Paint();

	public MyViewPing(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GREEN);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		BottomY = h;
		mYOffset = h / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float barWidth = (float) getWidth() / PingUpTime.length;
		for (int i = 0; i < PingUpTime.length; i++) {
			float right = getWidth() - i * barWidth;
			canvas.drawRect(right - barWidth + 1, BottomY - PingUpTime[i], right, BottomY - PingDnTime[i], paint);
		}
		// The samples change outside this view, so it redraws at their pace.
		postInvalidateDelayed(500);
	}
}
