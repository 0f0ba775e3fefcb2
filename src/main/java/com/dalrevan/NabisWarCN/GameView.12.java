package com.dalrevan.NabisWarCN;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.draw.BitmapHolder;
import app.draw.Canvas;
import draw.Input;
import draw.SoundPlayer;

public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	static int globalState;
	static SoundPlayer soundPlayer = new SoundPlayer();
	static Input input = new Input();
	static Canvas canvas = new Canvas();
	static Sprites sprites = new Sprites();
	static GameData gameData = new GameData();
	static int globalCounter = 0;
	TrackState targetUnit;
	TrackState activeUnit;
	int selectedId;
	int difficulty = 0;
	byte difficulty2 = 3;
	MathUtil aiController = new MathUtil();
	boolean paused3 = false;
	int spawnCount = 0;
	TrackState[] spawnedActors = new TrackState[128];
	Buffer mapBuffer = new Buffer();
	final int[] dirX = {-1, 1, -1, 1};
	final int[] dirY = {-1, -1, 1, 1};
	boolean flgPhase = false;
	int tipCount = 5;
	int menuIndex2 = 0;
	int step = 2;
	boolean dialogOpen = false;
	final int[] cornerOffsets = {0, 0, 11, 11};
	int newSkillSheet = 0;
	int newSkillFrame = 0;
	int[][] learnedIds;
	int[][] auxTable;
	int[] learnedCounts;
	int listStart;
	int listSize;
	int[] listValues;
	int[] listFlags;
	int listCursor;
	int viewX;
	int viewY;
	int viewMode;
	int shopState;
	int screenTop;
	int tabIndex;
	TrackState[] partyUnits;
	int partyCount;
	int partyIndex;
	int partyScroll;
	int partyPages;
	int slotIndex;
	int itemCount;
	int commandIndex;
	int itemIndex;
	int[][] items;
	int itemScroll;
	int itemPages;
	int panelOffset;
	SpatialGrid terrainGrid;
	String message;
	int messageWidth;
	int messageX;
	int levelUpState;
	int levelUpY;
	int newSkillCount;
	int[] statGains;
	int[] oldStats;
	int[] newSkills;
	int effectFrame;
	int effectTimer;

	// select == 0 clamps the cursor at both ends, otherwise it wraps around
	boolean checkMenuInput(int select) {
        // Returns true when an up/left or down/right repeat fired this call. Both are checked in
        // the same call, so both may apply.
        boolean moved = false;
        boolean ret = true;
        if (select == 0) {
            if (input.isRepeat(KeyEvent.KEYCODE_DPAD_UP, step) || input.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, step)) {
                soundPlayer.playEffect(21);
                menuIndex2--;
                if (menuIndex2 <= 0) {
                    menuIndex2 = 0;
                }
                moved = true;
            }
            if (input.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, step) || input.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, step)) {
                soundPlayer.playEffect(21);
                menuIndex2++;
                if (menuIndex2 >= tipCount) {
                    menuIndex2 = tipCount - 1;
                }
            } else {
                // Reached only without down/right, so the result falls back to whether up/left
                // moved.
                ret = moved;
            }
        } else {
            if (input.isRepeat(KeyEvent.KEYCODE_DPAD_UP, step) || input.isRepeat(KeyEvent.KEYCODE_DPAD_LEFT, step)) {
                soundPlayer.playEffect(21);
                --menuIndex2;
                if (menuIndex2 < 0) {
                    menuIndex2 = tipCount - 1;
                }
                moved = true;
            }
            if (input.isRepeat(KeyEvent.KEYCODE_DPAD_DOWN, step) || input.isRepeat(KeyEvent.KEYCODE_DPAD_RIGHT, step)) {
                soundPlayer.playEffect(21);
                menuIndex2++;
                // Equality is enough because the cursor grows by one per call from inside
                // 0..tipCount-1.
                if (menuIndex2 == tipCount) {
                    menuIndex2 = 0;
                }
            } else {
                ret = moved;
            }
        }
        return ret;
    }

	void drawEquipScreen() {
		RecordData record = new RecordData();
		canvas.fillRect(0, 0, Canvas.width, Canvas.height, canvas.rgb(143, 47, 47));

		// top and bottom border strips
		BitmapHolder border = sprites.getImage(26);
		// One extra tile covers the remainder: a width of 240 draws 7 tiles (280 px), with the
		// last one cut off at the edge.
		int tiles = Canvas.width / 40 + 1;
		for (int t = 0; t < tiles; t++) {
			int x = t * 40;
			canvas.drawRegion(border, 0, 0, 40, 40, x, 0, 0);
			canvas.drawRegion(border, 0, 40, 40, 40, x, Canvas.height - 40, 0);
		}

		int y = screenTop;
		sprites.drawSprite(2, 1, 3, y + 3, 0);
		int rowY = y + 6;
		drawScore(188, rowY, partyIndex + 1, 0, 2);
		drawScore(190, rowY, 13, 0, 4);
		drawScore(198, rowY, partyCount, 0, 0);
		sprites.drawSprite(2, 2, 212, rowY, 0);

		// party list
		int listX = (Canvas.width - 168) >> 1;
		int listY = y + 32;
		MessageWindow.drawFrame(listX, listY, 14, 7, 0, 22);
		int lineY = listY + 10;
		// At most 4 party rows are drawn, 16 px apart, starting at partyScroll.
		for (int n = partyScroll; n < partyScroll + 4 && n < partyCount; n++, lineY += 16) {
			short type = partyUnits[n].tileId;
			int[][] table = GameData.unitSprites;
			sprites.drawSprite(table[type][0], table[type][1], listX + 20, lineY, 0);
			if (partyIndex == n) {
				drawCursor(listX, lineY + 2, 12, 0);
			}
		}
		if (partyScroll > 0) {
			drawArrow(listX + 168 - 6, listY + 12, 0);
		}
		if (partyScroll < partyPages - 1 && partyCount > 4) {
			drawArrow(listX + 168 - 6, listY + 84 - 16, 1);
		}
		// partyIndex must lie within the party list.
		drawUnitPanel(aiController.get(partyUnits[partyIndex].id), terrainGrid, (Canvas.width - 168) >> 1, y + 84 + 42);
		// Everything below reads targetUnit's slots, so the tabs are left out when there is none.
		// The unit panel above is still drawn.
		if (targetUnit == null) {
			return;
		}

		// tabs
		y += 215;
		int[] tabIcons = {47, 40, 37, 38};
		for (int t = 0, tabX = 162; t < 4; t++, tabX += 40) {
			sprites.drawSprite(2, tabIcons[t], tabX, y, 0);
			if (tabIndex == t) {
				sprites.drawSprite(2, 35, tabX, y, 0);
			}
		}

		if (tabIndex == 0) {
			int x = (Canvas.width - 168) >> 1;
			int top = y + 18;
			MessageWindow.drawFrame(x, top, 14, 9, 2, 23);
			if (itemScroll > 0) {
				drawArrow(x + 168 - 6, y + 20 + 12, 0);
			}
			if (itemScroll < itemPages - 1 && itemCount > 5) {
				drawArrow(x + 168 - 6, y + 20 + 108 - 16, 1);
			}
			top += 8;
			// The loop stops at the first item whose record fails to load, so later rows are not
			// drawn either.
			for (int n = itemScroll; n < itemScroll + 5 && n < itemCount && gameData.loadFrame(items[n][0], record); n++, top += 17) {
				// Items without flag 7 are drawn through the grey 48,48,48 filter.
				if (hasFlag(items[n][0], 7)) {
					sprites.drawSprite(record.iconSheet, record.iconIndex, x + 16, top, 0);
				} else {
					sprites.setColor(48, 48, 48);
					sprites.drawSpriteFiltered(record.iconSheet, record.iconIndex, x + 16, top, 0, 4, 0);
				}
				int right = x + 168;
				int numY = top + 2;
				drawScore(right - 42, numY, 12, 2, 4);
				drawScore(right - 12, numY, items[n][1], 2, 2);
				if (itemIndex == n) {
					// State 31 marks the chosen row with a box instead of the cursor while the
					// command menu is open.
					if (shopState == 31) {
						canvas.drawRect(x + 16, top - 1, 140, 17, 0xFF00FF);
					} else {
						drawCursor(x, top + 3, 12, 0);
					}
				}
			}
			if (shopState >= 30) {
				// scrolling message line
				if ((messageX -= 2) < -messageWidth) {
					messageX = Canvas.width;
				}
				canvas.drawString(message, messageX, Canvas.height - Canvas.fontHeight - 16, 0xFFFFFF, 0);
			}
			if (shopState == 31) {
				int[] commandRows = {0, 13, 39};
				int commandX = Canvas.width - 48 - 12;
				y += 16;
				MessageWindow.drawFrame(commandX, y, 4, 6, 2, 21);
				BitmapHolder labels = sprites.getImage(36);
				for (int c = 0; c < 3; c++, y += 16) {
					int commandY = y + 12;
					canvas.drawRegion(labels, 0, commandRows[c], 25, 13, commandX + 12, commandY, 0);
					if (c == commandIndex) {
						drawCursor(commandX, commandY, 12, 0);
					}
				}
			}
		} else if (tabIndex == 1) {
			int x = (Canvas.width - 168) >> 1;
			int top = y + 18;
			MessageWindow.drawFrame(x, top, 7, 9, 2, 23);
			int labelX = x + 30;
			int slotY = top + 8;
			sprites.drawSprite(2, 15, labelX, slotY, 0);
			if (gameData.loadFrame(targetUnit.weaponId, record)) {
				sprites.drawSprite(record.iconSheet, record.iconIndex, x + 8, slotY + 12, 0);
			}
			int secondSlotY = slotY + 32;
			sprites.drawSprite(2, 16, labelX, secondSlotY, 0);
			if (gameData.loadFrame(targetUnit.armorId, record)) {
				sprites.drawSprite(record.iconSheet, record.iconIndex, x + 8, secondSlotY + 12, 0);
			}
			// slotIndex 0 is the weapon row and 1 the armor row, 32 px apart. It also indexes
			// equipped below, so it must stay 0 or 1.
			if (shopState == 32) {
				canvas.drawRect(x + 6, slotIndex * 32 + (top + 4), 72, 32, 0xFF00FF);
			} else {
				drawCursor(x + 8, slotIndex * 32 + slotY, 12, 0);
			}
			x += 86;
			if (shopState == 32) {
				// item picker sliding in beside the slots
				int panelX = x + panelOffset;
				MessageWindow.drawFrame(panelX, top, 7, 9, 2, 22);
				int itemY = top + 12;
				for (int n = itemScroll; n < itemScroll + 3 && n < itemCount && gameData.loadFrame(items[n][0], record); n++, itemY += 26) {
					sprites.drawSprite(record.iconSheet, record.iconIndex, panelX + 6, itemY, 0);
					int right = panelX + 84;
					int numY = itemY + 4 + 8;
					drawScore(right - 30, numY, 12, 2, 4);
					drawScore(right - 8, numY, items[n][1], 2, 2);
					if (itemIndex == n) {
						drawCursor(panelX - 2, itemY + 3, 12, 0);
					}
				}
				if (itemScroll > 0) {
					drawArrow(panelX + 84 - 6, y + 20 + 12, 0);
				}
				if (itemScroll < itemPages && itemCount > 3) {
					drawArrow(panelX + 84 - 6, y + 20 + 108 - 16, 1);
				}
			} else {
				// bonuses of the item in the selected slot
				MessageWindow.drawFrame(x, top, 7, 9, 2, 23);
				int[] equipped = new int[2];
				equipped[0] = targetUnit.weaponId;
				equipped[1] = targetUnit.armorId;
				// Only nonzero bonuses get a row, each 16 px high, so the list packs up with no
				// gaps.
				if (gameData.loadFrame(equipped[slotIndex], record)) {
					int bonusX = x + 8;
					if (record.hpBonus != 0) {
						sprites.drawSprite(2, 24, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.hpBonus, 2, 3);
						slotY += 16;
					}
					if (record.mpBonus != 0) {
						sprites.drawSprite(2, 25, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.mpBonus, 2, 3);
						slotY += 16;
					}
					if (record.attackBonus != 0) {
						sprites.drawSprite(2, 26, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.attackBonus, 2, 3);
						slotY += 16;
					}
					if (record.defenseBonus != 0) {
						sprites.drawSprite(2, 27, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.defenseBonus, 2, 3);
						slotY += 16;
					}
					if (record.intellectBonus != 0) {
						sprites.drawSprite(2, 28, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.intellectBonus, 2, 3);
						slotY += 16;
					}
					if (record.spiritBonus != 0) {
						sprites.drawSprite(2, 29, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.spiritBonus, 2, 3);
						slotY += 16;
					}
					if (record.speedBonus != 0) {
						sprites.drawSprite(2, 30, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.speedBonus, 2, 3);
						slotY += 16;
					}
					if (record.hitBonus != 0) {
						sprites.drawSprite(2, 31, bonusX, slotY, 0);
						drawScore(bonusX + 84 - 16, slotY + 2, record.hitBonus, 2, 3);
						slotY += 16;
					}
					if (record.special != 0) {
						sprites.drawSprite(2, 32, bonusX, slotY, 0);
					}
				}
			}
		} else if (tabIndex == 2 || tabIndex == 3) {
			int x = (Canvas.width - 168) >> 1;
			int top = y + 18;
			MessageWindow.drawFrame(x, top, 14, 9, 2, 23);
			if (itemScroll > 0) {
				drawArrow(x + 168 - 6, y + 20 + 12, 0);
			}
			if (itemScroll < itemPages && itemCount > 5) {
				drawArrow(x + 168 - 6, y + 20 + 108 - 16, 1);
			}
			top += 8;
			for (int n = itemScroll; n < itemScroll + 5 && n < itemCount && gameData.loadFrame(items[n][0], record); n++, top += 17) {
				sprites.drawSprite(record.iconSheet, record.iconIndex, x + 16, top, 0);
				drawScore(x + 168 - 12, top + 2, items[n][1], 2, 2);
				if (itemIndex == n) {
					drawCursor(x, top + 3, 12, 0);
				}
			}
			if ((messageX -= 2) < -messageWidth) {
				messageX = Canvas.width;
			}
			canvas.drawString(message, messageX, Canvas.height - Canvas.fontHeight - 16, 0xFFFFFF, 0);
		}
	}

	void clearSpawns() {
		// Every slot is nulled, not just the first spawnCount, so no old actor reference remains.
		for (int i = 127; i >= 0; i--) {
			spawnedActors[i] = null;
		}
		spawnCount = 0;
	}

	// Level-up sequence: 0 start, 5 roll gains, 10 slide in, 20 wait for key, 100 done
	boolean updateLevelUp() {
		switch (levelUpState) {
		case 0:
			levelUpState = 5;
			break;
		case 5: {
			TrackState unit = activeUnit;
			// Below 100 exp, the sequence goes straight to 100 without changing the unit.
			if (unit.exp >= 100) {
				// The panel starts one screen height above and slides down in state 10.
				levelUpY = -Canvas.height;

				// roll stat gains from the unit's growth table
				int[] gains = statGains;
				byte[] table = GameData.growthTable;
				int rolled = 0;
				if (table != null && gains != null) {
					// The table starts with one 2-byte offset per growthId, read unsigned so
					// offsets up to 65535 work.
					int pos = Input.unsignedShort(Input.readShort(table, unit.growthId << 1));
					while (true) {
						short tag = Input.readShort(table, pos);
						// A tag-10 block holds 10 entries of 6 bytes each: base, spread and
						// chance. A later block overwrites the gains. Only the 32767 terminator
						// makes the roll count; any other tag drops it and the unit is left
						// unchanged.
						if (tag == 10) {
							pos += 2;
							for (int k = 0; k < 10; k++, pos += 6) {
								gains[k] = 0;
								short chance = Input.readShort(table, pos + 4);
								// The mask keeps the random value non-negative before %, so the
								// roll is 0..99. A chance of 0 still passes on a roll of 0, and 99
								// or more always passes.
								if ((gameData.random.nextInt() & 0x7fffffff) % 100 <= chance) {
									short base = Input.readShort(table, pos + 0);
									short spread = Input.readShort(table, pos + 2);
									if (spread > 0) {
										// The gain is base plus 0..spread-1, so base 2 with spread
										// 3 gives 2, 3 or 4.
										gains[k] = (0x7fffffff & gameData.random.nextInt()) % spread + base;
									} else {
										gains[k] = base;
									}
								}
							}
							continue;
						}
						if (tag == 32767) {
							rolled = 1;
						}
						break;
					}
				}

				if (rolled == 1) {
					// Slot 5 of the rolled gains and of oldStats is neither applied nor filled
					// here.
					int[] old = oldStats;
					old[0] = unit.hp;
					old[1] = unit.mp;
					old[2] = unit.attack;
					old[3] = unit.defense;
					old[4] = unit.intellect;
					old[6] = unit.spirit;
					old[7] = unit.speed;
					old[8] = unit.hit;
					old[9] = unit.evade;
					gains = statGains;
					unit.hp += gains[0];
					unit.mp += gains[1];
					unit.attack += gains[2];
					unit.defense += gains[3];
					unit.intellect += gains[4];
					unit.spirit += gains[6];
					unit.speed += gains[7];
					unit.hit += gains[8];
					unit.evade += gains[9];
					unit.level++;
					// Subtracting keeps surplus exp, so 230 becomes 130 and state 20 sends the
					// unit back to 5 for another level.
					unit.exp -= 100;
					// Only a positive buff value is raised with the gain; a value of 0 or below
					// stays as it is.
					if (unit.buffHp > 0) {
						unit.buffHp += gains[0];
					}
					if (unit.buffMp > 0) {
						unit.buffMp += gains[1];
					}
					if (unit.buffAttack > 0) {
						unit.buffAttack += gains[2];
					}
					if (unit.buffDefense > 0) {
						unit.buffDefense += gains[3];
					}
					if (unit.buffIntellect > 0) {
						unit.buffIntellect += gains[4];
					}
					if (unit.buffSpirit > 0) {
						unit.buffSpirit += gains[6];
					}
					if (unit.buffSpeed > 0) {
						unit.buffSpeed += gains[7];
					}

					// skills learned at the new level
					int[] skills = newSkills;
					RecordData record = new RecordData();
					// Skill records are 8 bytes: tag 10, level, a short that is read but not used,
					// and the skill id. The scan ends at the first tag other than 10, and
					// newSkills must have room for every skill of that level.
					int pos = Input.readShort(GameData.skillTable, unit.skillTableId * 2);
					int count = 0;
					for (; Input.readShort(GameData.skillTable, pos) == 10; pos += 8) {
						if (unit.level == Input.readShort(GameData.skillTable, pos + 2)) {
							Input.readShort(GameData.skillTable, pos + 4);
							short skillId = Input.readShort(GameData.skillTable, pos + 6);
							gameData.loadFrame(skillId, record);
							skills[count] = skillId;
							count++;
						}
					}
					newSkillCount = count;
					// The first new skill's icon is kept for the level-up display.
					if (count > 0) {
						RecordData first = new RecordData();
						gameData.loadFrame(newSkills[0], first);
						newSkillSheet = first.iconSheet;
						newSkillFrame = first.iconIndex;
					}

					// After loadSpriteRecords runs for the unit, its skill and magic lists are
					// overwritten from learnedIds rows 0 and 1.
					loadSpriteRecords(activeUnit);
					for (int i = 0; i < learnedCounts[0]; i++) {
						activeUnit.skills[i] = learnedIds[0][i];
					}
					for (int i = 0; i < learnedCounts[1]; i++) {
						activeUnit.magics[i] = learnedIds[1][i];
					}
					activeUnit.skillCount = learnedCounts[0];
					activeUnit.magicCount = learnedCounts[1];
					levelUpState = 10;
					// Returning here skips the fall-through into state 100.
					return false;
				}
			}
			levelUpState = 100;
			break;
		}
		case 10:
			// The panel slides 40 px per call, so a 320-high screen takes 8 calls, and it is
			// clamped to exactly 0.
			if ((levelUpY += 40) >= 0) {
				levelUpY = 0;
				levelUpState = 20;
			}
			break;
		case 20:
			if (input.isAnyKey(step)) {
				if (activeUnit.exp >= 100) {
					levelUpState = 5;
				} else {
					levelUpState = 100;
				}
			}
			break;
		case 100:
			levelUpY = -Canvas.height;
			levelUpState = 0;
			return true;
		}
		return false;
	}
}
