package com.dalrevan.NabisWarCN;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements
		SurfaceHolder.Callback {

	private Paint paint;
	byte difficulty2 = 3;
	int scrollY = 0;
	boolean paused3 = false;

	int unitCount = 0;
	static int cursorX2, cursorY2, cursorFlags;
	static int globalState = 0;
	TrackState[] units = new TrackState[128];
	int countdownB = 0;
	final int[] bounds = {0, 0, 11, 11};
	int cellSize3 = 8;
	int bgColor, alertTimer, bonusCount;


	void setLightMode(int lightMode) {
		int cx = cursorX2, cy = cursorY2;
		// Masking with 0xF7 keeps only the low byte and clears bit 3, so any mode other than 1
		// leaves that bit off.
		int attr = MapRenderer.getTileAttr1(cx, cy) & 0xF7;
		cursorFlags = lightMode;
		if (lightMode == 1) {
			MapRenderer.setTileAttr1(cx, cy, attr | 0x08);
		} else {
			MapRenderer.setTileAttr1(cx, cy, attr);
		}
	}

	// Copies every positive pending value into its current value.
	void updateSprites() {
		// Only the first unitCount slots are visited, and each of them must hold a non-null entry.
		for (int i = 0; i < unitCount; i++) {
			TrackState u = units[i];
			if (u.pending1 > 0) u.value1 = u.pending1;
			if (u.pending2 > 0) u.value2 = u.pending2;
			if (u.pending3 > 0) u.value3 = u.pending3;
			if (u.pending4 > 0) u.value4 = u.pending4;
			if (u.pending5 > 0) u.value5 = u.pending5;
			if (u.pending6 > 0) u.value6 = u.pending6;
			if (u.pending7 > 0) u.value7 = u.pending7;
			if (u.pending8 > 0) u.value8 = u.pending8;
		}
	}
}
