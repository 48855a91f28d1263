// Stand-in for the AChartEngine chart library (org.achartengine): a view that draws a pie, stacked bar
// or line chart as plain solid shapes, and names the series point under the last touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
	static final int PIE = 0;
	static final int BAR = 1;
	static final int LINE = 2;
	// pie slices start at the top and go clockwise
	private static final float PIE_START = -90;
	private static final SimpleSeriesRenderer PLAIN = new SimpleSeriesRenderer();

	private final int mKind;
	private final CategorySeries mCategories;
	private final XYMultipleSeriesDataset mDataset;
	private final DefaultRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mTouchX = -1;
	private float mTouchY = -1;

	/**
	 * Built from the raw data rather than from an AChartEngine chart object. Unlike AChartEngine's
	 * ChartFactory, which throws IllegalArgumentException when renderer and dataset series counts
	 * differ, nothing is checked here, and seriesRenderer wraps the index instead.
	 */
	GraphicalView(Context context, int kind, CategorySeries categories,
			XYMultipleSeriesDataset dataset, DefaultRenderer renderer) {
		super(context);
		mKind = kind;
		mCategories = categories;
		mDataset = dataset;
		mRenderer = renderer;
	}

	public void repaint() {
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchX = event.getX();
		mTouchY = event.getY();
		return super.onTouchEvent(event);
	}

	/** The last touch in data units (x, y); for a pie, in pixels. */
	public double[] toRealPoint(int scale) {
		if (mKind == PIE) {
			return new double[] { mTouchX, mTouchY };
		}
		float[] a = plotArea();
		double[] v = range();
		return new double[] { v[0] + (mTouchX - a[0]) / (a[2] - a[0]) * (v[1] - v[0]),
				v[2] + (a[3] - mTouchY) / (a[3] - a[1]) * (v[3] - v[2]) };
	}

	/**
	 * Bars: the point whose x slot (x +- 0.5) holds the touch, in the topmost series whose bar
	 * covers it (the first series when the touch is above every bar). Lines: the nearest point of
	 * that slot. Pie: the slice. null for a touch outside these, or when clicks are off.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		// AChartEngine tests the touch against each drawn point's clickable area, widened by the
		// renderer's selectable buffer. Here only the data slot and bar height count. With bars 20
		// and 18 in one slot, a touch at y 10 selects the later series; a touch at y 19 selects
		// the first.
		if (!mRenderer.isClickEnabled() || mTouchX < 0) {
			return null;
		}
		if (mKind == PIE) {
			return pieSelection();
		}
		float[] a = plotArea();
		if (mTouchX < a[0] || mTouchX > a[2] || mTouchY < a[1] || mTouchY > a[3]) {
			return null;
		}
		double[] p = toRealPoint(0);
		double[] v = range();
		SeriesSelection best = null;
		double bestDist = 0;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double x = series.getX(i);
				double y = series.getY(i);
				if (Math.abs(x - p[0]) > 0.5) {
					continue;
				}
				if (mKind == BAR) {
					if (best == null || p[1] <= y) {
						best = new SeriesSelection(s, i, y);
					}
				} else {
					double dx = px(x, a, v) - mTouchX;
					double dy = py(y, a, v) - mTouchY;
					double dist = dx * dx + dy * dy;
					if (best == null || dist < bestDist) {
						best = new SeriesSelection(s, i, y);
						bestDist = dist;
					}
				}
			}
		}
		return best;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mKind == PIE) {
			drawPie(canvas);
		} else {
			drawXY(canvas);
		}
	}

	private SimpleSeriesRenderer seriesRenderer(int index) {
		int count = mRenderer.getSeriesRendererCount();
		return count == 0 ? PLAIN : mRenderer.getSeriesRendererAt(index % count);
	}

	private void paint(int color, Paint.Style style, float textSize, Paint.Align align) {
		mPaint.setColor(color);
		mPaint.setStyle(style);
		mPaint.setStrokeWidth(style == Paint.Style.STROKE ? 2 : 0);
		mPaint.setTextSize(textSize);
		mPaint.setTextAlign(align);
	}

	private static String format(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
	}

	// ---- pie ----

	private float pieRadius() {
		float text = mRenderer.getLabelsTextSize();
		return Math.max(10, Math.min(getWidth() / 2f - text * 6, getHeight() / 2f - text * 2));
	}

	private double pieTotal() {
		double total = 0;
		for (int i = 0; i < mCategories.getItemCount(); i++) {
			total += mCategories.getValue(i);
		}
		return total;
	}

	private void drawPie(Canvas canvas) {
		double total = pieTotal();
		if (total <= 0) {
			return;
		}
		float text = mRenderer.getLabelsTextSize();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = pieRadius();
		RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
		float start = PIE_START;
		for (int i = 0; i < mCategories.getItemCount(); i++) {
			float sweep = (float) (360 * mCategories.getValue(i) / total);
			paint(seriesRenderer(i).getColor(), Paint.Style.FILL, text, Paint.Align.LEFT);
			canvas.drawArc(oval, start, sweep, true, mPaint);
			double mid = Math.toRadians(start + sweep / 2);
			float cos = (float) Math.cos(mid);
			float sin = (float) Math.sin(mid);
			float lx = cx + cos * (r + text);
			float ly = cy + sin * (r + text);
			paint(mRenderer.getLabelsColor(), Paint.Style.STROKE, text,
					cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
			canvas.drawLine(cx + cos * r, cy + sin * r, lx, ly, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(mCategories.getCategory(i), lx + (cos >= 0 ? 4 : -4), ly + text / 3, mPaint);
			start += sweep;
		}
	}

	private SeriesSelection pieSelection() {
		double total = pieTotal();
		float dx = mTouchX - getWidth() / 2f;
		float dy = mTouchY - getHeight() / 2f;
		float r = pieRadius();
		if (total <= 0 || dx * dx + dy * dy > r * r) {
			return null;
		}
		double angle = (Math.toDegrees(Math.atan2(dy, dx)) - PIE_START + 720) % 360;
		double end = 0;
		for (int i = 0; i < mCategories.getItemCount(); i++) {
			end += 360 * mCategories.getValue(i) / total;
			if (angle < end) {
				return new SeriesSelection(0, i, mCategories.getValue(i));
			}
		}
		return null;
	}

	// ---- bars and lines ----

	/** Plot area in pixels: left, top, right, bottom. */
	private float[] plotArea() {
		// Margins come only from the label text size. The renderer's margins, legend, and chart
		// and axis titles, which AChartEngine lays out, get no space and are not drawn.
		float text = mRenderer.getLabelsTextSize();
		return new float[] { text * 3, text * 2, getWidth() - text, getHeight() - text * 3.5f };
	}

	/** Axis ranges: x min, x max, y min, y max; a range the renderer leaves unset comes from the data. */
	private double[] range() {
		XYMultipleSeriesRenderer r = (XYMultipleSeriesRenderer) mRenderer;
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = 0;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i) - 0.5);
				maxX = Math.max(maxX, series.getX(i) + 0.5);
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		double[] v = { Double.isNaN(r.getXAxisMin()) ? minX : r.getXAxisMin(),
				Double.isNaN(r.getXAxisMax()) ? maxX : r.getXAxisMax(),
				Double.isNaN(r.getYAxisMin()) ? 0 : r.getYAxisMin(),
				Double.isNaN(r.getYAxisMax()) ? maxY : r.getYAxisMax() };
		if (!(v[0] > -Double.MAX_VALUE && v[0] < Double.MAX_VALUE)) {
			v[0] = 0;
		}
		if (!(v[1] > v[0] && v[1] < Double.MAX_VALUE)) {
			v[1] = v[0] + 1;
		}
		if (!(v[3] > v[2] && v[3] < Double.MAX_VALUE)) {
			v[3] = v[2] + 1;
		}
		return v;
	}

	private static float px(double x, float[] a, double[] v) {
		return (float) (a[0] + (x - v[0]) / (v[1] - v[0]) * (a[2] - a[0]));
	}

	private static float py(double y, float[] a, double[] v) {
		return (float) (a[3] - (y - v[2]) / (v[3] - v[2]) * (a[3] - a[1]));
	}

	private void drawXY(Canvas canvas) {
		XYMultipleSeriesRenderer r = (XYMultipleSeriesRenderer) mRenderer;
		float text = r.getLabelsTextSize();
		float[] a = plotArea();
		double[] v = range();

		// y labels, with grid lines
		int n = Math.max(r.getYLabels(), 2);
		for (int i = 0; i < n; i++) {
			double y = v[2] + (v[3] - v[2]) * i / (n - 1);
			float y0 = py(y, a, v);
			if (r.isShowGrid()) {
				paint(Color.LTGRAY, Paint.Style.STROKE, text, Paint.Align.RIGHT);
				canvas.drawLine(a[0], y0, a[2], y0, mPaint);
			}
			paint(r.getYLabelsColor(), Paint.Style.FILL, text, Paint.Align.RIGHT);
			canvas.drawText(format(y), a[0] - 4, y0 + text / 3, mPaint);
		}
		paint(r.getAxesColor(), Paint.Style.STROKE, text, Paint.Align.CENTER);
		canvas.drawLine(a[0], a[3], a[2], a[3], mPaint);
		canvas.drawLine(a[0], a[1], a[0], a[3], mPaint);

		// x text labels under the axis
		float angle = r.getXLabelsAngle();
		paint(r.getXLabelsColor(), Paint.Style.FILL, text,
				angle < 0 ? Paint.Align.RIGHT : angle > 0 ? Paint.Align.LEFT : Paint.Align.CENTER);
		for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet()) {
			if (e.getKey() < v[0] || e.getKey() > v[1]) {
				continue;
			}
			float x0 = px(e.getKey(), a, v);
			float y0 = a[3] + text * 1.2f;
			canvas.save();
			canvas.rotate(angle, x0, y0);
			canvas.drawText(e.getValue(), x0, y0, mPaint);
			canvas.restore();
		}

		// the series, each over the previous one
		canvas.save();
		canvas.clipRect(a[0], 0, a[2], a[3]);
		float half = (float) ((px(1, a, v) - px(0, a, v)) / (1 + r.getBarSpacing()) / 2);
		float base = py(Math.max(0, v[2]), a, v);
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			SimpleSeriesRenderer sr = seriesRenderer(s);
			float lastX = 0;
			float lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x0 = px(series.getX(i), a, v);
				float y0 = py(series.getY(i), a, v);
				if (mKind == BAR) {
					paint(sr.getColor(), Paint.Style.FILL, text, Paint.Align.CENTER);
					canvas.drawRect(x0 - half, Math.min(y0, base), x0 + half, Math.max(y0, base), mPaint);
				} else {
					paint(sr.getColor(), Paint.Style.STROKE, text, Paint.Align.CENTER);
					if (i > 0) {
						canvas.drawLine(lastX, lastY, x0, y0, mPaint);
					}
					drawPoint(canvas, sr, x0, y0);
				}
				if (sr.isDisplayChartValues()) {
					paint(sr.getColor(), Paint.Style.FILL, sr.getChartValuesTextSize(),
							sr.getChartValuesTextAlign());
					canvas.drawText(format(series.getY(i)), x0, y0 - 6, mPaint);
				}
				lastX = x0;
				lastY = y0;
			}
		}
		canvas.restore();
	}

	private void drawPoint(Canvas canvas, SimpleSeriesRenderer sr, float x, float y) {
		mPaint.setStyle(Paint.Style.FILL);
		if (sr instanceof XYSeriesRenderer
				&& ((XYSeriesRenderer) sr).getPointStyle() == PointStyle.DIAMOND) {
			Path path = new Path();
			path.moveTo(x, y - 6);
			path.lineTo(x + 6, y);
			path.lineTo(x, y + 6);
			path.lineTo(x - 6, y);
			path.close();
			canvas.drawPath(path, mPaint);
		} else {
			canvas.drawCircle(x, y, 3, mPaint);
		}
	}
}
