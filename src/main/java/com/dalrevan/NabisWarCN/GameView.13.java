package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.draw.BitmapHolder;
import app.draw.Canvas;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	// canvas
	static Canvas canvas = new Canvas();
	static SpriteSheet sprites = new SpriteSheet();
	static ScriptRunner camera = new ScriptRunner();
	static Actor drawParams = new Actor();

	int mapWidth, mapHeight, mapTiles;
	public int speed = 1;
	int phase = 0;
	byte difficulty2 = 3;
	private int frameCounter = 0;
	int cursorX3 = 0;
	boolean dirty2 = false;
	boolean running = true;
	boolean dirty3 = false;
	Camera camera2 = new Camera();
	int unitCount = 0;
	TrackState[] units = new TrackState[128];
	int projectileCount = 0;
	Projectile[] effects = new Projectile[64];
	int stage = 0;
	int actionCount = 0;
	boolean gameOver = false;
	int bossIndex = 0;
	int cellsVisited = 0;
	int targetY = 0;
	final int[] dirY = {-1, -1, 1, 1};
	int actorState;
	int scoreState;
	int digitState;

	private Paint paint;
	private SurfaceHolder surfaceHolder;
	private GameThread thread;
	private TextView statusText;

	// Draws a unit's status panel: portrait, HP/MP bars, level values and
	// the stat values, highlighted when a modifier raises or lowers them
	void drawUnitPanel(TrackState unit, SpatialGrid grid, int x, int y) {
		MessageWindow.drawFrame(x, y, 14, 7, 0, 22);
		// Panel contents sit 8 pixels left of the frame origin; every offset below is relative to
		// px, not x
		int px = x - 8;
		int i;
		int j;
		int k;
		int l;
		sprites.drawSprite(StageData.tileFlags[unit.type][0],
				StageData.tileFlags[unit.type][1],
				px + 81, y, 0);
		BitmapHolder image = sprites.loadImage(106);
		canvas.drawBitmap(image, px + 73, y + 28);
		// Bar width is hp scaled to 64 pixels, e.g. hp 30 of maxHp 120 gives 16; maxHp must be
		// nonzero or the integer division throws
		i = (unit.hp << 6) / unit.maxHp;
		canvas.fillRect(px + 73 + 3, y + 31, (px + 73 + 3) + i, (y + 31) + 1,
				canvas.makeColor(152, 236, 148));
		// The second row scales to 66 pixels instead of 64, so a full bar (hp 60 of 60) is 64 wide
		// on top and 66 below
		j = (unit.hp * 66) / unit.maxHp;
		canvas.fillRect(px + 73 + 3, (y + 31) + 1, (px + 73 + 3) + j,
				(y + 31) + 3, canvas.makeColor(71, 165, 67));
		image = sprites.loadImage(106);
		canvas.drawBitmap(image, px + 73, y + 28 + 11);
		// Units with no MP skip both bars to avoid dividing by zero, but their MP digits are still
		// drawn
		if (unit.maxMp > 0) {
			k = (unit.mp << 6) / unit.maxMp;
			canvas.fillRect(px + 73 + 3, y + 42, (px + 73 + 3) + k,
					(y + 42) + 1, canvas.makeColor(250, 246, 108));
			l = (unit.mp * 66) / unit.maxMp;
			canvas.fillRect(px + 73 + 3, (y + 42) + 1, (px + 73 + 3) + l,
					(y + 42) + 3, canvas.makeColor(250, 190, 22));
		}
		drawDigitsAt(px + 119, y + 26, 2, unit.hp, 3);
		drawDigitsAt(px + 143, y + 26, 2, unit.maxHp, 3);
		image = sprites.loadImage(112);
		// The same 7x8 region sits between the current and maximum values on both the HP and MP
		// rows
		canvas.drawRegion(image, 91, 0, 7, 8, px + 137, y + 26);
		drawDigitsAt(px + 119, y + 37, 2, unit.mp, 3);
		drawDigitsAt(px + 143, y + 37, 2, unit.maxMp, 3);
		image = sprites.loadImage(112);
		canvas.drawRegion(image, 91, 0, 7, 8, px + 137, y + 37);
		image = sprites.loadImage(105);
		canvas.drawRegion(image, 0, 0, 12, 11, px + 61, y + 15);
		canvas.drawRegion(image, 12, 0, 12, 11, px + 61, y + 26);
		canvas.drawRegion(image, 24, 0, 12, 11, px + 61, y + 37);
		image = sprites.loadImage(100);
		canvas.drawBitmap(image, px + 73, y + 19);
		image = sprites.loadImage(101);
		canvas.drawRegion(image, 0, 0, 20, 3, px + 74, y + 20);
		sprites.drawSprite(2, 3, px + 123, y + 14, 0);
		drawDigitsAt(px + 106, y + 16, 0, unit.skill, 2);
		image = sprites.loadImage(40);
		// rank picks a 10-pixel-wide cell from image 40, e.g. rank 3 starts at x 30
		canvas.drawRegion(image, unit.rank * 10, 0, 10, 10, px + 145, y + 15);
		drawDigitsAt(px + 146, y + 18, 0, unit.exp, 2);
		sprites.drawSprite(2, 4, px + 13, y + 49, 0);
		// A raised stat is drawn in style 4 and a lowered one in style 3, each showing stat plus
		// modifier and a second glyph at the same spot; an unchanged stat uses style 2 alone
		if (grid.atkMod > 0) {
			drawScore(px + 56, y + 50, unit.atk + grid.atkMod, 4, 2);
			drawScore(px + 56, y + 50, 14, 4, 4);
		} else if (grid.atkMod < 0) {
			drawScore(px + 56, y + 50, unit.atk + grid.atkMod, 3, 2);
			drawScore(px + 56, y + 50, 14, 3, 4);
		} else {
			drawScore(px + 56, y + 50, unit.atk, 2, 2);
		}

		sprites.drawSprite(2, 5, px + 13 + 53, y + 49, 0);
		if (grid.defMod > 0) {
			drawScore(px + 56 + 51, y + 50, unit.def + grid.defMod, 4, 2);
			drawScore(px + 56 + 51, y + 50, 14, 4, 4);
		} else if (grid.defMod < 0) {
			drawScore(px + 56 + 51, y + 50, unit.def + grid.defMod, 3, 2);
			drawScore(px + 56 + 51, y + 50, 14, 3, 4);
		} else {
			drawScore(px + 56 + 51, y + 50, unit.def, 2, 2);
		}

		sprites.drawSprite(2, 8, px + 13, y + 49 + 10, 0);
		if (grid.spdMod > 0) {
			drawScore(px + 56, y + 50 + 10, unit.spd + grid.spdMod, 4, 2);
			drawScore(px + 56, y + 50 + 10, 14, 4, 4);
		} else if (grid.spdMod < 0) {
			drawScore(px + 56, y + 50 + 10, unit.spd + grid.spdMod, 3, 2);
			drawScore(px + 56, y + 50 + 10, 14, 3, 4);
		} else {
			drawScore(px + 56, y + 50 + 10, unit.spd, 2, 2);
		}

		sprites.drawSprite(2, 9, px + 13 + 53, y + 49 + 10, 0);
		if (grid.luckMod > 0) {
			drawScore(px + 56 + 51, y + 50 + 10, unit.luck + grid.luckMod, 4, 2);
			drawScore(px + 56 + 51, y + 50 + 10, 14, 4, 4);
		} else if (grid.luckMod < 0) {
			drawScore(px + 56 + 51, y + 50 + 10, unit.luck + grid.luckMod, 3, 2);
			drawScore(px + 56 + 51, y + 50 + 10, 14, 3, 4);
		} else {
			drawScore(px + 56 + 51, y + 50 + 10, unit.luck, 2, 2);
		}

		sprites.drawSprite(2, 6, px + 117, y + 49, 0);
		if (grid.magMod > 0) {
			drawScore(px + 56 + 103, y + 50, unit.mag + grid.magMod, 4, 2);
			drawScore(px + 56 + 103, y + 50, 14, 4, 4);
		} else if (grid.magMod < 0) {
			drawScore(px + 56 + 103, y + 50, unit.mag + grid.magMod, 3, 2);
			drawScore(px + 56 + 103, y + 50, 14, 3, 4);
		} else {
			drawScore(px + 56 + 103, y + 50, unit.mag, 2, 2);
		}

		sprites.drawSprite(2, 7, px + 117, y + 49 + 10, 0);
		if (grid.resMod > 0) {
			drawScore(px + 56 + 103, y + 50 + 10, unit.res + grid.resMod, 4, 2);
			drawScore(px + 56 + 103, y + 50 + 10, 14, 4, 4);
		} else if (grid.resMod < 0) {
			drawScore(px + 56 + 103, y + 50 + 10, unit.res + grid.resMod, 3, 2);
			drawScore(px + 56 + 103, y + 50 + 10, 14, 3, 4);
		} else {
			drawScore(px + 56 + 103, y + 50 + 10, unit.res, 2, 2);
		}

		sprites.drawSprite(2, 10, px + 13, y + 49 + 20, 0);
		if (grid.hpBonusMod > 0) {
			drawScore(px + 56, y + 50 + 20, unit.hpBonus + grid.hpBonusMod, 4, 2);
			drawScore(px + 56, y + 50 + 20, 14, 4, 4);
		} else if (grid.hpBonusMod < 0) {
			drawScore(px + 56, y + 50 + 20, unit.hpBonus + grid.hpBonusMod, 3, 2);
			drawScore(px + 56, y + 50 + 20, 14, 3, 4);
		} else {
			drawScore(px + 56, y + 50 + 20, unit.hpBonus, 2, 2);
		}

		sprites.drawSprite(2, 11, px + 13 + 53, y + 49 + 20, 0);
		if (grid.equipAMod > 0) {
			drawScore(px + 56 + 51, y + 50 + 20, unit.equipA + grid.equipAMod, 4, 2);
			drawScore(px + 56 + 51, y + 50 + 20, 14, 4, 4);
		} else if (grid.equipAMod < 0) {
			drawScore(px + 56 + 51, y + 50 + 20, unit.equipA + grid.equipAMod, 3, 2);
			drawScore(px + 56 + 51, y + 50 + 20, 14, 3, 4);
		} else {
			drawScore(px + 56 + 51, y + 50 + 20, unit.equipA, 2, 2);
		}

		// drawParams is one static Actor shared by every call, so id and posX are overwritten here
		// and must be set before camera.load reads them
		drawParams.id = unit.leftActor.id;
		drawParams.posX = 2;
		camera.load(drawParams);
		drawActor(drawParams, px + 37, y + 47, 8, unit.facing);
	}
}
