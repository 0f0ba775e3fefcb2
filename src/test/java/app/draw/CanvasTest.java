/*
 * Checks Canvas scaling under Robolectric: touches map through Screen's factors after a banner is
 * reserved, and showFrame skips a holder that gives no canvas but stretches backdrop below the
 * banner when one is given.
 */
package app.draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasTest {

	/** Maps a raw touch as NabisWar.onTouchEvent does. */
	static int[] touch(int x, int y) {
		return new int[] { (int) (x * Screen.scaleX), (int) ((y - Screen.offsetY) * Screen.scaleY) };
	}

	/**
	 * A proxy holder whose lockCanvas returns surface and whose every other method returns null;
	 * showFrame also calls unlockCanvasAndPost on it.
	 */
	static SurfaceHolder holder(android.graphics.Canvas surface) {
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (p, m, a) -> m.getName().equals("lockCanvas") ? surface : null);
	}

	@Test
	public void touchesMapOntoTheLogicalFrameBelowTheBanner() {
		Canvas canvas = new Canvas();
		canvas.init(1280, 720, 480, 320, true);
		canvas.reserveBanner(80);
		// a surface change keeps the banner
		canvas.init(1280, 720, 480, 320, true);
		// Reserving 80 of 720 gives scaleX 480/1280 = 0.375 and scaleY 320/640 = 0.5, so 1279 and
		// 719 - 80 = 639 become 479.6 and 319.5, cut to 479 and 319.
		assertEquals(80, Screen.offsetY);
		assertArrayEquals(new int[] { 0, 0 }, touch(0, 80));
		assertArrayEquals(new int[] { 240, 160 }, touch(640, 400));
		assertArrayEquals(new int[] { 479, 319 }, touch(1279, 719));
	}

	@Test
	public void frameIsKeptWithoutSurfaceAndStretchedBelowTheBannerOntoOne() {
		Canvas canvas = new Canvas();
		canvas.init(960, 740, 480, 320, true);
		canvas.reserveBanner(100);
		// With a null canvas, showFrame returns before drawing anything.
		assertNotNull(canvas.attachSurface(holder(null)));
		canvas.showFrame();

		Rect[] shown = new Rect[1];
		canvas.attachSurface(holder(new android.graphics.Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				assertSame(Canvas.backdrop, bitmap);
				shown[0] = new Rect(dst);
			}
		}));
		canvas.showFrame();
		assertEquals(new Rect(0, 100, 960, 740), shown[0]);
	}
}
