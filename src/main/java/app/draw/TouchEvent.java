/*
 * Holds one recorded touch: its slot index, position, pointer id and kind.
 */
package app.draw;

public class TouchEvent {
	public int index;
	public float x;
	public float y;
	public int pointerId;
	public int kind;
}
