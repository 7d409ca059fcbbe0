/*
 * Keeps the byte array passed to updateVisualizer and redraws it as line segments joining
 * consecutive samples, spread evenly across the view's width.
 */
package com.ralvania.incallrecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the last waveform capture of the player's Visualizer as a line across the view.
 */
public class VisualizerView extends View {

	private byte[] mBytes;
	private float[] mPoints;
	private Paint mPaint = new Paint();

	public VisualizerView(Context context) {
		super(context);
		mPaint.setStrokeWidth(2f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(0, 128, 255));
	}

	public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBytes == null || mBytes.length < 2)
			return;
		// The point array is reused across frames unless a longer capture arrives; each pair of
		// neighbouring samples takes four floats, x0 y0 x1 y1.
		if (mPoints == null || mPoints.length < mBytes.length * 4)
			mPoints = new float[mBytes.length * 4];
		// Waveform bytes are unsigned 8 bit samples centred on 128.
		for (int i = 0; i < mBytes.length - 1; i++) {
			mPoints[i * 4] = getWidth() * i / (mBytes.length - 1);
			// Adding 128 and casting turns the unsigned sample into a signed offset. With height
			// 200, an unsigned 255 gives (byte) 127, so y = 100 + 127*100/128 = 199; an unsigned
			// 128 gives 0, which lands on the middle line.
			mPoints[i * 4 + 1] = getHeight() / 2 + ((byte) (mBytes[i] + 128)) * (getHeight() / 2) / 128;
			mPoints[i * 4 + 2] = getWidth() * (i + 1) / (mBytes.length - 1);
			mPoints[i * 4 + 3] = getHeight() / 2 + ((byte) (mBytes[i + 1] + 128)) * (getHeight() / 2) / 128;
		}
		canvas.drawLines(mPoints, mPaint);
	}
}
