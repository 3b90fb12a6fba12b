/*
 * Draws a translucent rounded panel that lists each location provider in three columns: its name
 * (gray when disabled), the age of its last known fix, and that fix's accuracy in meters.
 * onMeasure sizes the panel from the three column titles and one row per provider plus a title
 * row. onDraw fills each column in its own pass over the provider list, advancing by the same row
 * height each time so the rows line up. The LocationManager is fetched once in the constructor and
 * queried on every measure and draw.
 */
package eu.brisario.android.commons.mapcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;

import eu.brisario.android.commons.WidgetStrings;
import eu.brisario.util.time.ElapsedTimeFormatter;

public class LocationProviderView extends View {

	final Paint      titlePaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint      rightTitlePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);

	final Paint      valuePaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint      rightValuePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint      disabledPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint      rightDisabledPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint      backgroundPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);

	RectF            bounds            = new RectF();

	/**
	 * Text size is 14 scaled pixels: with a scaledDensity of 2.0 it is 28 px, which makes padding
	 * 14 px, used both as the gap between columns and as row spacing.
	 */
	final int        textSize          = (int) (14 * getContext().getResources().getDisplayMetrics().scaledDensity);
	final int        padding           = textSize / 2;

	final LocationManager locationManager;

	public LocationProviderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		titlePaint.setColor(Color.WHITE);
		titlePaint.setTextSize(textSize);

		rightTitlePaint.setColor(Color.WHITE);
		rightTitlePaint.setTextSize(textSize);
		rightTitlePaint.setTextAlign(Align.RIGHT);

		valuePaint.setColor(Color.WHITE);
		valuePaint.setTextSize(textSize);

		disabledPaint.setColor(Color.GRAY);
		disabledPaint.setTextSize(textSize);

		rightValuePaint.setColor(Color.WHITE);
		rightValuePaint.setTextSize(textSize);
		rightValuePaint.setTextAlign(Align.RIGHT);

		rightDisabledPaint.setColor(Color.GRAY);
		rightDisabledPaint.setTextSize(textSize);
		rightDisabledPaint.setTextAlign(Align.RIGHT);

		backgroundPaint.setColor(Color.BLACK);
		// (int) (200 * 0.75) gives an alpha of 150 out of 255.
		backgroundPaint.setAlpha((int) (200 * 0.75));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = 0;

		// Width is each column title plus one padding per gap, plus the view's own padding;
		// provider names and values are not measured.
		int width = getPaddingLeft()
				+ padding
				+ (int) valuePaint.measureText(getContext().getResources().getString(WidgetStrings.w_provider))
				+ padding
				+ (int) valuePaint.measureText(getContext().getResources().getString(WidgetStrings.w_signal_age))
				+ padding
				+ (int) valuePaint.measureText(getContext().getResources().getString(WidgetStrings.w_accuracy))
				+ padding
				+ getPaddingRight();						

		width = resolveSize(width, widthMeasureSpec);

		size = locationManager.getAllProviders().size();

		// Each row is padding + textSize tall, with one extra row for the titles: with 3 providers
		// and textSize 28 this is 14 + 42 * 4 = 182 px, plus top and bottom padding.
		int height = getPaddingTop()
				+ padding
				+ (padding + textSize) * (size + 1)
				+ getPaddingBottom();

		height = resolveSize(height, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only right and bottom are set; left and top keep their initial 0.
		bounds.right = canvas.getWidth();
		bounds.bottom = canvas.getHeight();
		canvas.drawRoundRect(bounds, padding, padding, backgroundPaint);

		int xLeft = padding;
		int yTop = padding;

		// provider title
		canvas.drawText(getContext().getResources().getString(WidgetStrings.w_provider), xLeft, yTop + textSize, titlePaint);

		// Text is drawn at its baseline, so textSize is added to rowStart to place the text inside
		// its row.
		int rowStart = yTop + (padding + textSize);

		// provider items
		for (String provider : locationManager.getAllProviders()) {
			if (locationManager.isProviderEnabled(provider)) {
				canvas.drawText(provider, xLeft, rowStart + textSize, valuePaint);
			} else {
				canvas.drawText(provider, xLeft, rowStart + textSize, disabledPaint);
			}
			rowStart = rowStart + padding + textSize;
		}

		// signal age title
		xLeft = xLeft + (int)(valuePaint.measureText(
				getContext().getResources().getString(WidgetStrings.w_provider)) + padding +
				valuePaint.measureText(
						getContext().getResources().getString(WidgetStrings.w_signal_age)));
		yTop = padding;
		
		// The signal age and accuracy columns use right-aligned paints, so xLeft is their right
		// edge: padding + provider title width + padding + signal age title width.
		canvas.drawText(getContext().getResources().getString(WidgetStrings.w_signal_age), xLeft, yTop + textSize, rightTitlePaint);

		rowStart = yTop + (padding + textSize);
		
		// signal age items
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				// The age is the current wall-clock time minus the fix time in milliseconds,
				// formatted by ElapsedTimeFormatter.
				long millis = System.currentTimeMillis() - location.getTime();
				canvas.drawText(ElapsedTimeFormatter.format(millis), xLeft, rowStart + textSize, rightValuePaint);
			}
			// The row advances even when there is no last known location, leaving a blank cell so
			// the values stay level with the provider names.
			rowStart = rowStart + padding + textSize;
		}

		// accuracy title
		xLeft = xLeft + padding + (int) valuePaint.measureText(
				getContext().getResources().getString(WidgetStrings.w_accuracy));
		yTop = padding;

		canvas.drawText(getContext().getResources().getString(WidgetStrings.w_accuracy), xLeft, yTop + textSize, rightTitlePaint);
	
		rowStart = yTop + (padding + textSize);
		
		// accuracy items
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				// Accuracy is cut to whole meters, so 12.7 becomes "12 m".
				canvas.drawText(Integer.toString((int) location.getAccuracy()) + " m", xLeft, rowStart + textSize, rightValuePaint);
			}
			rowStart = rowStart + padding + textSize;
		}
	}

}
