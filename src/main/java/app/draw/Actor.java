package app.draw;

/**
 * A touch button or overlay sprite as Engine.addSprite copies it. With flags & 0x1100000, x and y
 * give its centre and width and height half its size until addSprite converts them.
 */
public class Actor {
	public int x;
	public int y;
	public int width;
	public int height;
	public int flags;
	public int id;
	public int image;
	public int frame;
	public int frameOffset;
	public int srcX;
	public int srcY;
	public int layer;
	public int color;
	public float alpha;
	public int angle;
	public float scaleX;
	public float scaleY;
	public int pivotX;
	public int pivotY;

	public void reset() {
		this.x = this.y = this.width = this.height = this.flags = this.id = this.image = 0;
		this.frame = this.frameOffset = this.srcX = this.srcY = this.layer = this.color = 0;
		this.alpha = this.scaleX = this.scaleY = 0;
		this.angle = this.pivotX = this.pivotY = 0;
	}
}
