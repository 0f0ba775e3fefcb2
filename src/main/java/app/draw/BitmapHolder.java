/*
 * Decodes an image from part of a byte array and reports its size, giving 0 for each side when
 * decoding returned null.
 */
package app.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHolder {
	public Bitmap bitmap;

	public BitmapHolder(byte[] data, int offset, int length) {
		this.bitmap = BitmapFactory.decodeByteArray(data, offset, length);
	}

	public int getHeight() {
		if (this.bitmap == null)
			return 0;
		return this.bitmap.getHeight();
	}

	public int getWidth() {
		if (this.bitmap == null)
			return 0;
		return this.bitmap.getWidth();
	}
}
