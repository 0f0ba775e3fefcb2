package app.draw;

/**
 * Maps a touch on the surface to the logical frame: x * scaleX, (y - offsetY) * scaleY. Canvas
 * sets all three whenever it works out its scaling.
 */
public class Screen {
	public static int offsetY;
	public static float scaleX;
	public static float scaleY;
}
