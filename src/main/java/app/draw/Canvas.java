package app.draw;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.util.ArrayList;

/**
 * Every frame is drawn on backdrop, a logical bitmap (480x320 until init), through targetCanvas.
 * showFrame scales it onto the surface below the ad banner; without a surface canvas the frame
 * stays in backdrop and the game goes on. Colours are 0xRRGGBB; text y is the top of the line.
 */
public class Canvas {
	public static int width = 480;
	public static int height = 320;
	public static int originX;
	public static int originY;
	public static int fontHeight;
	public static int touchLayer;
	/**
	 * drawScrollText shadows its lines in outlineColor while textStyle is not 0.
	 */
	public static int textStyle;
	public static int outlineColor;
	public static float scale;
	public static float alpha;
	public static Paint paint = new Paint();
	public static Bitmap backdrop;
	public static android.graphics.Canvas targetCanvas;
	static Paint imagePaint = new Paint();
	static SurfaceHolder holder;
	static int realWidth;
	static int realHeight;
	static Rect src = new Rect();
	static RectF dst = new RectF();
	static Rect surfaceRect = new Rect();

	/**
	 * The frame is stretched over the whole surface width and the height below the banner; only
	 * stretching (true) is used.
	 */
	public void init(int realW, int realH, int w, int h, boolean stretch) {
		realWidth = realW;
		realHeight = realH;
		if (backdrop == null || w != width || h != height) {
			width = w;
			height = h;
			backdrop = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			targetCanvas = new android.graphics.Canvas(backdrop);
		}
		reserveBanner(Screen.offsetY);
	}

	/**
	 * Leaves the top banner pixels of the surface to the ad banner (0 for none).
	 */
	public void reserveBanner(int banner) {
		surfaceRect.set(0, banner, realWidth, realHeight);
		Screen.offsetY = banner;
		Screen.scaleX = (float) width / realWidth;
		Screen.scaleY = (float) height / (realHeight - banner);
	}

	public void setClip(int x, int y, int w, int h) {
		targetCanvas.restoreToCount(1);
		targetCanvas.save();
		targetCanvas.clipRect(x, y, x + w, y + h);
	}

	public void setLayer(int layer) {
		touchLayer = layer;
	}

	public void setFont(int size, boolean antiAlias) {
		fontHeight = size;
		paint.setTextSize(size);
		paint.setAntiAlias(antiAlias);
	}

	/**
	 * Opacity 0..255 of the images drawn after it.
	 */
	public void setAlpha(int a) {
		imagePaint.setAlpha(a);
	}

	/**
	 * Returns the canvas the frame is drawn on; the surface is only locked by showFrame.
	 */
	public android.graphics.Canvas attachSurface(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		return targetCanvas;
	}

	/**
	 * Shows the finished frame on the surface, if the holder gives a canvas.
	 */
	public void showFrame() {
		android.graphics.Canvas surface = holder == null ? null : holder.lockCanvas();
		if (surface == null)
			return;
		surface.drawBitmap(backdrop, null, surfaceRect, null);
		holder.unlockCanvasAndPost(surface);
	}

	public int rgb(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	public int stringWidth(String s) {
		return (int) paint.measureText(s);
	}

	public int countLines(String text, int lineWidth) {
		return wrap(text, lineWidth).size();
	}

	public void drawText(String s, int x, int y, int color, int shadow) {
		text(s, x, y, color, shadow, 1);
	}

	public void drawChar(char c, int x, int y, int color, int shadow, int offset) {
		text(String.valueOf(c), x, y, color, shadow, offset);
	}

	/**
	 * Draws lines first to first + count - 1 of text wrapped at lineWidth, from y down, each
	 * centred in lineWidth when centred is not 0. Returns how many are not yet above the top edge.
	 */
	public int drawScrollText(String text, int lineHeight, int gap, int lineWidth, int first, int count, int x,
			int y, int color, int centred) {
		ArrayList<String> lines = wrap(text, lineWidth);
		int left = 0;
		for (int i = first; i < first + count && i < lines.size(); i++, y += lineHeight + gap) {
			String line = lines.get(i);
			if (y + lineHeight > 0)
				left++;
			text(line, centred != 0 ? x + (lineWidth - stringWidth(line)) / 2 : x, y, color, outlineColor,
					textStyle != 0 ? 1 : 0);
		}
		return left;
	}

	public void drawBitmap(BitmapHolder img, int x, int y) {
		drawScaled(img, x, y, 1, 1);
	}

	public void drawScaled(BitmapHolder img, int x, int y, float scaleX, float scaleY) {
		if (missing(img))
			return;
		dst.set(x, y, x + img.getWidth() * scaleX, y + img.getHeight() * scaleY);
		targetCanvas.drawBitmap(img.bitmap, null, dst, imagePaint);
	}

	/**
	 * Copies the w x h region at sx, sy to dx, dy; transform 1 mirrors it left to right in place.
	 */
	public void drawRegion(BitmapHolder img, int sx, int sy, int w, int h, int dx, int dy, int transform) {
		if (missing(img))
			return;
		int saved = targetCanvas.save();
		if (transform == 1)
			targetCanvas.scale(-1, 1, dx + w / 2f, 0);
		src.set(sx, sy, sx + w, sy + h);
		dst.set(dx, dy, dx + w, dy + h);
		targetCanvas.drawBitmap(img.bitmap, src, dst, imagePaint);
		targetCanvas.restoreToCount(saved);
	}

	/**
	 * Draws cell index of an image cut into w x h cells, numbered row by row.
	 */
	public void drawTile(BitmapHolder img, int index, int w, int h, int x, int y, int transform) {
		if (missing(img))
			return;
		int cols = img.getWidth() / w;
		drawRegion(img, index % cols * w, index / cols * h, w, h, x, y, transform);
	}

	public void fillRect(int x, int y, int w, int h, int color) {
		fillRegion(x, y, x + w, y + h, color);
	}

	public void fillRegion(int left, int top, int right, int bottom, int color) {
		paint.setColor(0xFF000000 | color);
		targetCanvas.drawRect(left, top, right, bottom, paint);
	}

	public void drawRect(int x, int y, int w, int h, int color) {
		paint.setColor(0xFF000000 | color);
		paint.setStyle(Paint.Style.STROKE);
		targetCanvas.drawRect(x, y, x + w, y + h, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	public void drawLine(int x1, int y1, int x2, int y2, int color) {
		paint.setColor(0xFF000000 | color);
		targetCanvas.drawLine(x1, y1, x2, y2, paint);
	}

	private static boolean missing(BitmapHolder img) {
		return img == null || img.bitmap == null;
	}

	/**
	 * The shadow goes offset pixels right and down, under the text.
	 */
	private static void text(String s, int x, int y, int color, int shadow, int offset) {
		float baseline = y - paint.ascent();
		paint.setColor(0xFF000000 | shadow);
		targetCanvas.drawText(s, x + offset, baseline + offset, paint);
		paint.setColor(0xFF000000 | color);
		targetCanvas.drawText(s, x, baseline, paint);
	}

	/**
	 * Breaks text where the next character would pass lineWidth, and at the %N, %Q and %P breaks
	 * MessageWindow reads; other % codes are left out.
	 */
	private static ArrayList<String> wrap(String text, int lineWidth) {
		ArrayList<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 1 < text.length()) {
				c = text.charAt(++i);
				if (c == 'N' || c == 'Q' || c == 'P') {
					lines.add(line.toString());
					line.setLength(0);
				}
				continue;
			}
			if (line.length() > 0 && paint.measureText(line.toString() + c) > lineWidth) {
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		if (line.length() > 0)
			lines.add(line.toString());
		return lines;
	}
}
