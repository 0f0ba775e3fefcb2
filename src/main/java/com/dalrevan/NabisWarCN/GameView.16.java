package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import java.util.Random;

// Game surface: loads levels and their units, keeps the tile flags up to date
// and lays out the on-screen touch buttons.
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	static int[][] costGrid;
	static int[][] distanceGrid;
	static int[][] costMap;
	public static Thread gameThread;
	static byte[] mapData;
	static int cameraX;
	static int cursorX2;
	static int cursorY2;
	static TrackState activeUnit;
	static settings.RegionChecker audioState = new settings.RegionChecker(1);
	public static boolean paused2 = false;
	static draw.SoundPlayer soundPlayer = new draw.SoundPlayer();
	static app.draw.Engine input = new app.draw.Engine();
	static app.draw.Canvas canvas = new app.draw.Canvas();
	static GameData gameData = new GameData();
	static Camera camera = new Camera();
	static ItemData[] particles = new ItemData[20];
	static int frameSkip2 = 0;
	static EventCursor eventCursor = new EventCursor();
	int targetX;
	int targetY;
	int targetIndex;
	int[][] tileFlags;
	int pathLength;
	int pathIndex;
	private GameThread gameLoop;
	private TextView statusText;
	private Paint paint;	//画笔
	int pendingDelay;
	public int speed = 1;
	int frame = 0;
	byte speedLevel = 3;
	Effect effect = new Effect();
	Mover mover = new Mover();
	Random rand = new Random();
	private int count5 = 0;
	int coins = 0;
	int scrollY = 0;
	int cursorX3 = 0;
	int x_pos = 0;
	int y_pos = 0;
	boolean dirty = false;
	int screenLeft = app.draw.Canvas.defaultLeft;
	int screenTop = app.draw.Canvas.defaultTop;
	int stepCount = 0;
	boolean dirty2 = false;
	boolean firstFrame = true;
	boolean busy = false;
	TileMap tileMap = new TileMap();
	int unitCount = 0;
	TrackState[] units = new TrackState[128];
	ItemList effectList = new ItemList();
	int projectileCount = 0;
	FrameInfo[] effects = new FrameInfo[64];
	int effectFrame = 0;
	int effectTimer = 0;
	boolean effectActive = false;
	int turnCount = 0;
	int[] routeBuffer = new int[50];
	final int[] menuWidths = {7, 7, 7, 7, 7, 12, 12};
	final int[] menuHeights = {7, 7, 8, 8, 8, 11, 11};
	int[][] menuItems = new int[7][];
	int[] menuCursor = new int[2];
	int menuIndex = 0;
	int menuOffset = 0;
	int[] menuIcons = {99, 103, 59, 60, 0};
	int selectedX = 0;
	int selectedY = 0;
	int selectedIndex = 0;
	int directionCount = 4;
	final int[] diagonalDx = {-1, 1, -1, 1};
	final int[] diagonalDy = {-1, -1, 1, 1};
	final int[] dx = {0, 1, -1, 0};
	final int[] dy = {-1, 0, 0, 1};
	int sourceIndex = 0;
	int targetSlot = 0;
	int animTimer = 0;
	int animStep = 0;
	int animFrame4 = 0;
	int waitTimer = 0;
	int waitStep = 0;
	boolean autoPlay = false;
	int actionMask = 2;
	int turnSide = 0;
	int turnPhase = 0;
	int[] candidates = new int[50];
	int candidateCount = 0;
	final int[] menuOrder = {0, 3, 5, 6, 4};
	final int[] cornerOffsetX = {0, 30, -1, 28};
	final int[] cornerOffsetY = {0, 0, 11, 11};
	int scrollPosX = 0;
	int scrollPosY = 0;
	int scrollStep = 8;
	int[][] defaultAbilities;
	int[][] moveMap;
	int[][] attackMap;
	int[] defaultAbilityCounts;
	int hoverX;
	int hoverY;
	final int[] statusIcons;
	int damageShown;
	int damageValue;
	boolean critical;
	int hitCount;
	int battleResult;
	int cityGates;
	int[] commandHistory;
	int defeatedCount;
	int extraPoints;
	TrackState lastAttacker;
	int eventStep;
	int eventTimer;
	int eventArg;
	int eventTarget;
	int eventCount;
	int menuTimer;
	int savedLayer;
	private SurfaceHolder surfaceHolder;

	void setPendingDelay(int delay) {
		this.pendingDelay = delay;
	}

	/**
	 * A positive first reward is appended to commandHistory; otherwise the second reward is added
	 * to extraPoints.
	 */
	void collectEvent(TrackState unit) {
		short[] rewards = unit.rewards;
		if (rewards[0] > 0) {
			commandHistory[defeatedCount++] = rewards[0];
		} else {
			extraPoints += rewards[1];
		}
	}

	/**
	 * Builds the grids for the map of page pageNum. When isStory is 0, it also replaces the units
	 * with those read from maps.dat. A nonzero isStory keeps the current units and starts the
	 * cursor at cursorX2, cursorY2.
	 */
	void loadLevel(int pageNum, int isStory) {
		short sd_addr;
		releaseResources(1);
		paused2 = false;
		if (isStory == 0)
			clearUnits();

		TileMap.loadMap(GameData.mapHeights[pageNum][2]);
		TileMap.setScroll(TileMap.tilePixelW, TileMap.tilePixelH);

		// All grids are indexed [y][x] and rebuilt at the map's size, so values from the previous
		// level are dropped.
		costGrid = new int[TileMap.mapHeight][TileMap.mapWidth];
		distanceGrid = new int[TileMap.mapHeight][TileMap.mapWidth];
		costMap = new int[TileMap.mapHeight][TileMap.mapWidth];
		this.tileFlags = new int[TileMap.mapHeight][TileMap.mapWidth];

		this.buildWalkMask(distanceGrid);

		for (int y = 0; y < TileMap.mapHeight; y++) {
			for (int x = 0; x < TileMap.mapWidth; x++) {
				// Every tile starts with a cost of 10.
				costGrid[y][x] = 10;
			}
		}
		if (isStory == 0)
		{
			sd_addr = GameData.mapHeights[pageNum][3];
			// Column 3 is a record index, and zero or less means the level places no units. The
			// word at sd_addr * 2 holds the byte offset of the first record.
			if (sd_addr > 0)
			{
				mapData = null;
				mapData = input.loadAsset("maps.dat");
				this.clearUnits();
				short i2;
				byte ad[] = new byte[18];
				// Records of 18 bytes, each preceded by a 2-byte marker; 32767 ends the list
				for (int i = app.draw.Engine.readShort(mapData, sd_addr * 2); i < mapData.length;)
				{
					i2 = app.draw.Engine.readShort(mapData, i);
					i += 2;
					if (i2 == 32767)
						break;
					System.arraycopy(mapData, i, ad, 0, 18);
					// Records after the 128th are read but not stored. The offset still advances
					// by 18 below, so the list stays in step.
					if (unitCount < 128)
					{
						TrackState unit = new TrackState();
						units[unitCount] = unit;
						camera.reset(unit.leftActor);
						unit.typeId = app.draw.Engine.readShort(ad, 0);
						// Adding 256 and masking with 255 reads a byte as unsigned, so -1 becomes
						// 255.
						unit.classId = (short) ((ad[2] + 256) & 255);
						unit.tileX = app.draw.Engine.readShort(ad, 3);
						unit.tileY = app.draw.Engine.readShort(ad, 5);
						unit.flags = (ad[15] + 256) & 255;
						// Byte 15 is the low half of the flags and byte 16 the high half; 0x05 and
						// 0x01 give 0x0105.
						unit.flags = ((((ad[16] + 256) & 255) << 8) & 0xff00) | unit.flags;
						unit.param = (ad[17] + 256) & 255;
						unit.animBase = ad[8];
						unit.leftActor.id = app.draw.Engine.readShort(ad, 9);
						unit.leftActor.posX = unit.animBase + 0;
						byte preset = unit.preset = ad[14];
						// Pixel position is tile times tile size; tile 3 with 24-pixel tiles gives
						// 72.
						unit.pixelX = (short) (unit.tileX * TileMap.tilePixelW);
						unit.pixelY = (short) (unit.tileY * TileMap.tilePixelH);
						short classId = unit.classId;
						if (classId != 0) {
							short typeId;
							// Stats come from the per-type record unless flag 64 is set or the
							// type is above 100; otherwise they come from the class row of
							// GameData.mapFlags.
							if ((unit.flags & 64) == 0 && (typeId = unit.typeId) <= 100)
							{
								ItemData record = particles[typeId];
								unit.maxHp = unit.hp = record.hp;
								unit.maxMp = unit.mp = record.mp;
								unit.moveType = record.moveType;
								unit.armorType = record.armorType;
								unit.moveRange = record.moveRange;
								unit.attack = record.attack;
								unit.defense = record.defense;
								unit.magic = record.magic;
								unit.magicDefense = record.magicDefense;
								unit.hit = record.hit;
								unit.evade = record.evade;
								unit.luck = record.luck;
								unit.level = record.level;
								unit.exp = record.exp;
								unit.resistFire = record.resistFire;
								unit.resistWater = record.resistWater;
								unit.resistWind = record.resistWind;
								unit.resistEarth = record.resistEarth;
							} else {
								short[][] mapFlags = GameData.mapFlags;
								unit.maxHp = unit.hp = mapFlags[classId][0];
								unit.maxMp = unit.mp = mapFlags[classId][1];
								unit.moveType = (byte) mapFlags[classId][2];
								unit.armorType = (byte) mapFlags[classId][3];
								unit.moveRange = (byte) mapFlags[classId][13];
								unit.attack = mapFlags[classId][4];
								unit.defense = mapFlags[classId][5];
								unit.magic = mapFlags[classId][6];
								unit.magicDefense = mapFlags[classId][7];
								unit.hit = mapFlags[classId][9];
								unit.evade = mapFlags[classId][10];
								unit.luck = mapFlags[classId][11];
								unit.level = (short) (byte) mapFlags[classId][16];
								unit.exp = 0;
								unit.resistFire = mapFlags[classId][20];
								unit.resistWater = mapFlags[classId][21];
								unit.resistWind = mapFlags[classId][22];
								unit.resistEarth = mapFlags[classId][23];
							}
							// A unit with no positive max HP gets fixed fallback stats, so it does
							// not start with zero HP.
							if (unit.maxHp <= 0)
							{
								unit.hp = 100;
								unit.maxHp = 100;
								unit.mp = 50;
								unit.maxMp = 50;
								unit.moveRange = 5;
							}
							// Status counters start cleared for every loaded unit.
							unit.poisonTurns = 0;
							unit.sleepTurns = 0;
							unit.sealTurns = 0;
							unit.confuseTurns = 0;
							unit.attackUpTurns = 0;
							unit.defenseUpTurns = 0;
							unit.speedUpTurns = 0;
							unit.moveUpTurns = 0;
							short reserved = GameData.mapFlags[classId][12];
							unit.side = (short) (byte) GameData.mapFlags[classId][15];
							unit.aiType = GameData.mapFlags[classId][17];
							unit.rank = GameData.mapFlags[classId][24];
							if ((GameConfig.debugFlags & 2) != 0 && unit.typeId == 1)
							{
								unit.level = 10;
								unit.rank = 8;
								unit.hp = 2000;
								unit.maxHp = 2000;
								unit.mp = 1000;
								unit.maxMp = 1000;
								unit.moveRange = 30;
								unit.resistFire = 60;
								unit.resistFire = 76;
							}
							unit.rewards[0] = GameData.mapFlags[classId][18];
							unit.rewards[1] = GameData.mapFlags[classId][19];
							unit.eventId = GameData.mapFlags[classId][25];
							// A preset of zero or less takes the shared default spells and skills.
							// Otherwise up to four skills come from columns 26 to 29 of the class
							// row, with their levels in columns 30 to 33.
							if (preset <= 0)
							{
								loadSpriteRecords(unit);
								for (int x = 0; x < defaultAbilityCounts[0]; x++) {
									unit.spells[x] = defaultAbilities[0][x];
								}
								for (int x = 0; x < defaultAbilityCounts[1]; x++) {
									unit.skills[x] = defaultAbilities[1][x];
								}
								unit.spellCount = defaultAbilityCounts[0];
								unit.skillCount = defaultAbilityCounts[1];
							} else {
								RecordData itemData = new RecordData();
								unit.spellCount = 0;
								unit.skillCount = 0;
								for (int x = 0; x < 4; x++) {
									short[] row = GameData.mapFlags[unit.classId];
									if (row[26 + x] > 0) {
										unit.skills[x] = GameData.mapFlags[unit.classId][26 + x];
										unit.skillLevels[x] = GameData.mapFlags[unit.classId][30 + x];
										gameData.loadFrame(unit.skills[x], itemData);
										short slotFlags = itemData.flags;
										// A listed skill is counted as a skill when its record has
										// bit 0x800, or as a spell when it has 0x400. Other slots
										// are stored but not counted.
										if ((slotFlags & 0x800) != 0)
											unit.skillCount++;
										else if ((slotFlags & 0x400) != 0)
											unit.spellCount++;
									}
								}
							}
							unit.aiMode = GameData.mapFlags[unit.classId][34];
							unit.aiGoal = GameData.mapFlags[unit.classId][35];
						}
						camera.run(unit.leftActor, unit);

						// Debug bit 2 also raises the stats of every unit with flag bit 1.
						if ((GameConfig.debugFlags & 2) != 0 && (unit.flags & 1) != 0)
						{
							unit.maxHp = 5000;
							unit.hp = 5000;
							unit.attack = 400;
							unit.defense = 300;
							unit.magicDefense = 300;
							unit.hit = 100;
							unit.evade = 100;
							unit.luck = 100;
						}
						unitCount += 1;
					}
					i += 18;
				}
				mapData = null;
			}
		} else {
			dirty2 = true;
		}

		cursorX3 = GameData.mapHeights[pageNum][8];
		// Bit 1 of the map's column 8 selects the alternate renderer, and bit 2 selects light mode
		// 0.
		if ((cursorX3 & 1) != 0)
			TileMap.altRender = true;
		else
			TileMap.altRender = false;
		this.coins = GameData.mapHeights[pageNum][9];
		this.scrollY = GameData.mapHeights[pageNum][10];
		if (isStory == 0)
			mover.setPosition(GameData.mapHeights[pageNum][4], GameData.mapHeights[pageNum][5], 0);
		else {
			mover.setPosition(cursorX2, cursorY2, 0);
			eventCursor.id = 612;
			eventCursor.step = 0;
		}

		clearProjectiles();
		moveCursorTo(cursorX2, cursorY2);

		if ((this.cursorX3 & 2) != 0) {
			setLightMode(0);
		} else {
			setLightMode(1);
		}

		for (int i2 = 0; i2 < unitCount; i2++) {
			if (units[i2] != null) {
				// Units with flag 2097152 are not placed on the map. The tile stores the unit
				// index plus one, so 0 means an empty tile. Flags 16 and 32 choose which tile
				// layer holds the unit.
				if ((units[i2].flags & 2097152) == 0)
				{
					if ((units[i2].flags & 16) != 0) {
						TileMap.setTileAttr4(units[i2].tileX, units[i2].tileY, i2 + 1);
					} else if ((units[i2].flags & 32) != 0) {
						TileMap.setTileAttr6(units[i2].tileX, units[i2].tileY, i2 + 1);
					} else {
						TileMap.setTileLayerZ(units[i2].tileX, units[i2].tileY, i2 + 1);
					}
				}
			}
		}
		if (isStory == 0)
		{
			mover.dataOffset = 0;
			frameSkip2 = 0;
		}
	}

	/**
	 * Only tiles whose index lies within value of radius are changed; for radius 5 and value 2,
	 * indexes 3 to 7 qualify. Coordinates off the map are ignored.
	 */
	void applyTileFlag(int tx, int ty, int flag, int radius, int value) {
		if (tx >= 0 && ty >= 0 && tx < TileMap.mapWidth && ty < TileMap.mapHeight) {
			if (Math.abs(TileMap.getTileIndex(tx, ty) - radius) > value)
				return;

			if ((flag & 8388608) != 0) {
				// Masking with 191 clears bit 0x40 and every bit above 0x80.
				int tile = TileMap.getTileAttr1(tx, ty) & 191;
				TileMap.setTileAttr1(tx, ty, tile);
			} else if ((flag & 4194304) != 0) {
				int t1 = TileMap.getTileAttr1(tx, ty) & 191;
				int t2 = 0x40;
				TileMap.setTileAttr1(tx, ty, t1 | t2);
			} else if (distanceGrid[ty][tx] > -127 && TileMap.getTileIndex(tx, ty) > 0) {
				// Otherwise the tile takes flag outright, keeping only its bit 8, and only where
				// the walk mask is above -127 and the tile index is positive.
				TileMap.setTileAttr1(tx, ty, flag | TileMap.getTileAttr1(tx, ty) & 8);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		NabisWar activity = NabisWar.instance;
		activity.screenWidth = width;
		activity.screenHeight = height;
		// Draws to a fixed 480 by 320 canvas that is scaled to the surface size.
		canvas.setup(width, height, 480, 320, true);
		canvas.setClip(0, 0, 480, 320);
		if (settings.RegionChecker.region == 0)
			canvas.setFont(16, true);
		else
			canvas.setFont(20, false);
		try {
			if (gameLoop != null)
			{
				canvas.setLayer(0);
				if (gameLoop.isPlaying())
				{
					// From stage 3 on, the loop is finished and the layer is reset to 0; earlier
					// stages get savedLayer back.
					if (gameLoop.stage >= 3)
					{
						gameLoop.finish();
						canvas.setLayer(0);
					} else {
						canvas.setLayer(savedLayer);
					}
				} else
					canvas.setLayer(0);
			}
		} catch (Exception e) {}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The thread is static, so it is created only once across views. It is started only when
		// speed is 1.
		if (gameThread == null)
		{
			surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);
			gameThread = new RenderThread(this); // 创建游戏刷新线程
		}
		if (speed == 1)
		{
			gameThread.start();
			setGameState(2);
		}
	}

	boolean checkHitTile(TrackState src, int type, int tileValue) {
		int i2 = 0;
		// Units with flag bit 2 or 4 gain nothing and return false.
		if ((src.flags & 6) != 0) {
			return false;
		}
		// Searches the level ranges until one contains the unit's level
		int hitIndex = 0;
		// The loop has no bound, so unitTable must have a range covering every level a unit can
		// reach.
		while (true) {
			int[][] table = gameData.unitTable;
			if (src.level >= table[hitIndex][0]
					&& src.level <= table[hitIndex][1]) {
				if (tileValue < 0) {
					// Column 2 counts only for a negative tileValue, and column 6 is added when
					// type has bit 0x400 or 0x800. The total goes to both cityGates and the unit's
					// exp.
					i2 = 0 + table[hitIndex][2];
				}
				if ((type & 3072) != 0) {
					i2 += table[hitIndex][6];
				}
				cityGates += i2;
				src.exp += i2;
				lastAttacker = src;
				return true;
			}
			hitIndex++;
		}
	}

	/**
	 * Steps through 20, 80, 81 and 100 on successive calls. It returns true only when the last
	 * delay runs out, resetting to 0 for the next run.
	 */
	boolean updateMenuState() {
		if (this.animFrame4 != 0) {
			switch (this.animFrame4) {
			case 20:
				if (advanceIntro()) {
					this.animFrame4 = 80;
					pendingDelay = 10;
				}
				break;
			case 80:
				if (!consumeDelay())
				{
					this.animFrame4 = 81;
					this.effect.init(13);
				}
				break;
			case 81:
				if (this.effect.update()) {
					pendingDelay = 10;
					this.animFrame4 = 100;
				}
				break;
			case 100:
				if (!consumeDelay()) {
					this.animFrame4 = 0;
					return true;
				}
				break;
			}
		} else {
			soundPlayer.playInternal(6, false, false);
			setPendingCommand(3);
			this.animFrame4 = 20;
		}
		return false;
	}

	void markNearbyTargets(TrackState unit) {
		for (int j = 0; j < TileMap.mapHeight; j++) {
			for (int i = 0; i < TileMap.mapWidth; i++) {
				// Marks with bit 33554432 each other-side unit standing on a tile with attribute
				// bit 16. The unit index is read from layer Z as index plus one.
				if ((TileMap.getTileAttr1(i, j) & 16) > 0) {
					int index = TileMap.getTileLayerZ(i, j);
					if (index > 0) {
						index--;
						// The break ends only the current row, so tiles later in that row are
						// skipped once a same-side unit is found.
						if (isSameSide(unit, units[index]))
							break;
						units[index].flags |= 33554432;
					}
				}
			}
		}
	}

	void addEffect(FrameInfo effectActor, int slot) {
		if (slot >= 0) {
			effects[slot] = effectActor;
			this.projectileCount = slot;
		} else {
			// With no slot given, the highest free one of the 64 is used. If all are taken, the
			// effect is dropped and projectileCount keeps its value.
			for (int x = 63; x >= 0; x--) {
				if (effects[x] == null) {
					effects[x] = effectActor;
					this.projectileCount = x;
					break;
				}
			}
		}
	}

	int collectVisibleSprites(int side) {
		this.candidateCount = 0;
		for (int i = 0; i < this.unitCount; i++) {
			// Skips units with any of the flags 0x200038, units on the given side, and units on
			// tiles lacking attribute bit 64. Matching indexes go to candidates.
			if ((this.units[i].flags & 0x200038) != 0 || matchesSide(units[i], side)
					|| (TileMap.getTileAttr1(units[i].tileX, units[i].tileY) & 64) == 0)
				continue;
			this.candidates[this.candidateCount++] = i;
		}
		return this.candidateCount;
	}

	/**
	 * Lays out the touch controls in canvas coordinates: a 120 by 120 area with action 0 and
	 * buttons for actions 20, 22 and 24. The one actor is reset and refilled for each control.
	 */
	void initSpriteLayout() {
		input.clearActors(0);
		draw.Actor actor = new draw.Actor();
		actor.reset();
		actor.style = -2129657856;
		actor.icon = 0;
		actor.x = app.draw.Canvas.originX + 68;
		actor.y = app.draw.Canvas.originY + 254;
		actor.width = 120;
		actor.height = 120;
		actor.layer = 121;
		actor.action = 0;
		actor.baseX = actor.x;
		actor.baseY = actor.y;
		input.addSprite(actor);

		actor.reset();
		actor.style = -2146435072;
		actor.icon = 12;
		actor.x = app.draw.Canvas.originX + 408 + 30;
		actor.y = app.draw.Canvas.originY + 190 + 25;
		actor.width = 40;
		actor.height = 40;
		actor.layer = 121;
		actor.action = 20;
		actor.baseX = actor.x;
		actor.baseY = actor.y;
		input.addSprite(actor);

		actor.reset();
		actor.style = -2146435072;
		actor.icon = 10;
		actor.x = app.draw.Canvas.originX + 335 + 30;
		actor.y = app.draw.Canvas.originY + 252 + 25;
		actor.width = 40;
		actor.height = 40;
		actor.layer = 121;
		actor.action = 22;
		actor.baseX = actor.x;
		actor.baseY = actor.y;
		input.addSprite(actor);

		actor.reset();
		actor.style = -2146435072;
		actor.icon = 54;
		actor.x = app.draw.Canvas.originX + 415;
		actor.y = app.draw.Canvas.originY + 30;
		actor.width = 60;
		actor.height = 50;
		actor.layer = 121;
		actor.action = 24;
		actor.baseX = actor.x;
		actor.baseY = actor.y;
		input.addSprite(actor);
	}

	/**
	 * Changes hp by v and keeps it within 0 to maxHp.
	 */
	void adjustSpeed(TrackState unit, int v) {
		unit.hp += v;
		if (unit.hp < 0) {
			unit.hp = 0;
		}
		if (unit.hp >= unit.maxHp) {
			unit.hp = unit.maxHp;
		}
	}

	boolean isButtonPressed() {
		return input.isJustPressed(10);
	}

	/**
	 * Same layout as initSpriteLayout, without the top-right button for action 24.
	 */
	void initShortSpriteLayout() {
		input.clearActors(0);
		draw.Actor actor = new draw.Actor();
		actor.reset();
		actor.style = -2129657856;
		actor.icon = 0;
		actor.x = app.draw.Canvas.originX + 68;
		actor.y = app.draw.Canvas.originY + 254;
		actor.width = 120;
		actor.height = 120;
		actor.layer = 121;
		actor.action = 0;
		actor.baseX = actor.x;
		actor.baseY = actor.y;
		input.addSprite(actor);

		actor.reset();
		actor.style = -2146435072;
		actor.icon = 12;
		actor.x = app.draw.Canvas.originX + 408 + 30;
		actor.y = app.draw.Canvas.originY + 190 + 25;
		actor.width = 40;
		actor.height = 40;
		actor.layer = 121;
		actor.action = 20;
		actor.baseX = actor.x;
		actor.baseY = actor.y;
		input.addSprite(actor);

		actor.reset();
		actor.style = -2146435072;
		actor.icon = 10;
		actor.x = app.draw.Canvas.originX + 335 + 30;
		actor.y = app.draw.Canvas.originY + 252 + 25;
		actor.width = 40;
		actor.height = 40;
		actor.layer = 121;
		actor.action = 22;
		actor.baseX = actor.x;
		actor.baseY = actor.y;
		input.addSprite(actor);
	}

	/**
	 * Keeps key and count pairs, and rejects keys of zero or less.
	 */
	boolean updateEntry(int key, int amount) {
		if (key <= 0)
			return false;

		int x, fillSlot;
		for (x = 0; x < effectList.bottom; x++) {
			if (effectList.cells[x][0] == key) {
				effectList.cells[x][1] += amount;
				// An entry whose count falls to zero or below is removed. The shift reads the row
				// at bottom, so cells needs one spare row past the last entry.
				if (effectList.cells[x][1] <= 0) {
					// Shift the following entries down over the emptied one
					for (fillSlot = x; fillSlot < effectList.bottom; fillSlot++) {
						effectList.cells[fillSlot][0] = effectList.cells[fillSlot + 1][0];
						effectList.cells[fillSlot][1] = effectList.cells[fillSlot + 1][1];
					}
					effectList.bottom--;
				}
				return true;
			}
		}
		// A new key is added only for a nonnegative amount and only while fewer than 100 rows are
		// used.
		if (amount < 0)
			return false;
		if (x > 99)
			return false;
		effectList.cells[x][0] = key;
		effectList.cells[x][1] += amount;
		effectList.bottom += 1;
		return true;
	}

	boolean checkLoadState() {
		return input.isRepeat(20, this.actionMask)
				|| input.isRepeat(15, this.actionMask);
	}
}
