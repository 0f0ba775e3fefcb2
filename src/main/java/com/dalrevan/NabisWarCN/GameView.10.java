package com.dalrevan.NabisWarCN;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.draw.Engine;
import app.draw.SoundPlayer;
import app.draw.TextRenderer;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	static TrackState selectedUnit;
	static SoundPlayer soundPlayer = new SoundPlayer();
	static Engine input = new Engine();
	static TextRenderer canvas = new TextRenderer();
	static GameData gameData = new GameData();
	static MessageWindow textLoader = new MessageWindow();
	static int countdown = 0;
	TrackState menuUnit;
	int menuCursor;
	UnitRoster roster = new UnitRoster();
	int frameCount = 0;
	int scrollX = 0;
	int scrollY = 0;
	boolean paused = false;
	boolean dirty = false;
	int unitCount = 0;
	TrackState[] units = new TrackState[128];
	int openCount = 0;
	int closedCount = 0;
	int speedLevel = 4;
	boolean soundEnabled = true;
	int actionMask = 2;
	boolean busy = false;
	int turnCount;
	int[] armyCounts;
	int moveLimit;
	int slotSelect;
	int subSelect;
	int menuState;
	int menuSlide;
	int menuTab;
	TrackState[] activeActors;
	int activeCount;
	int actorSelect;
	int actorScroll;
	int actorScrollMax;
	int equipSlot;
	int itemTotal;
	int useChoice;
	int itemSelect;
	int[][] itemList;
	int itemScroll;
	int itemScrollMax;
	int slideOffset;
	StatPreview statPreview;
	String labelText;
	int labelWidth;
	int labelHeight;
	int alertTimer;

	/**
	 * Runs one frame of the equipment menu as a state machine on menuState: 0 start, 20 unit
	 * select, 25 panel opening, 30 list, 31 use confirm, 32 equip change, 40 panel closing, 100
	 * exit. It returns true only on the frame that handles state 100.
	 */
	boolean updateEquipMenu() {
		int state = menuState;
		int index = 0;
		if (state != 0) {
			if (state != 20) {
				if (state != 25) {
					if (state != 40) {
						if (state == 100) {
							// 装備品のボーナスを外し、装備中のアイテムIDは保持する
							for (; index < unitCount; index++) {
								TrackState[] unitArray = units;
								// Only units with bit 1 of flags set are processed.
								if ((unitArray[index].flags & 1) != 0) {
									// The item IDs are saved first and written back afterwards, so
									// each unit keeps its equipped IDs whatever removeEquipStats
									// does to these fields.
									int weapon = unitArray[index].weaponItem;
									int armor = unitArray[index].armorItem;
									removeEquipStats(unitArray[index], unitArray[index].weaponItem);
									TrackState[] unitArray1 = units;
									removeEquipStats(unitArray1[index], unitArray1[index].armorItem);
									TrackState[] unitArray2 = units;
									unitArray2[index].weaponItem = weapon;
									unitArray2[index].armorItem = armor;
								}
							}
							return true;
						}
						switch (state) {
							case 30: // アイテム/装備リスト
								if (input.isRepeat(19, actionMask)) {
									soundPlayer.playEffect(21);
									int tab = menuTab - 1;
									menuTab = tab;
									// Moving left past the first tab closes the panel.
									if (tab < 0) {
										menuTab = 0;
										labelText = "";
										menuState = 40;
										break;
									}
									// Tab 1 keeps the current list, because it selects a slot
									// rather than listing items.
									if (tab == 0) {
										buildItemList(null, -1);
									} else if (tab == 2) {
										buildItemList(menuUnit, 1024);
									} else if (tab == 3) {
										buildItemList(menuUnit, 2048);
									}
								}
								if (input.isRepeat(22, actionMask)) {
									soundPlayer.playEffect(21);
									if (++menuTab >= 3) {
										menuTab = 3;
									}
									int tab = menuTab;
									if (tab == 0) {
										buildItemList(null, -1);
									} else if (tab == 2) {
										buildItemList(menuUnit, 1024);
									} else if (tab == 3) {
										buildItemList(menuUnit, 2048);
									}
								}
								if (input.isRepeat(19, actionMask)) {
									soundPlayer.playEffect(21);
									int tab = menuTab;
									if (tab == 0) {
										if (itemTotal > 0) {
											if (--itemSelect <= 0) {
												itemSelect = 0;
											}
											int select = itemSelect;
											int scroll = itemScroll;
											// The list scrolls up one row only when the selection
											// moves above the first visible row, and it never goes
											// below 0.
											if (select <= scroll - 1 && (itemScroll = scroll - 1) <= 0) {
												itemScroll = 0;
											}
											labelText = "";
											ItemData item = new ItemData();
											// Column 0 of itemList holds the item ID. The label
											// stays empty if the item is not found.
											if (gameData.findItem(itemList[select][0], item)) {
												labelText = textLoader.loadMessage(item.nameId);
											}
											labelWidth = canvas.stringWidth(labelText);
											labelHeight = TextRenderer.fontHeight;
										}
									} else if (tab == 1) {
										if (--equipSlot <= 0) {
											equipSlot = 0;
										}
									} else if ((tab == 2 || tab == 3) && itemTotal > 0) {
										if (--itemSelect <= 0) {
											itemSelect = 0;
										}
										int select = itemSelect;
										int scroll = itemScroll;
										if (select <= scroll - 1 && (itemScroll = scroll - 1) <= 0) {
											itemScroll = 0;
										}
										labelText = "";
										ItemData item = new ItemData();
										if (gameData.findItem(itemList[select][0], item)) {
											labelText = textLoader.loadMessage(item.nameId);
										}
										labelWidth = canvas.stringWidth(labelText);
										labelHeight = TextRenderer.fontHeight;
									}
								}
								if (input.isRepeat(20, actionMask)) {
									soundPlayer.playEffect(21);
									int tab = menuTab;
									if (tab == 0) {
										int total = itemTotal;
										if (total > 0) {
											// The selection is clamped to the last entry. For
											// example, with 8 items itemSelect stops at 7.
											if (++itemSelect >= total - 1) {
												itemSelect = total - 1;
											}
											int select = itemSelect;
											int scroll = itemScroll;
											// The item list shows 5 rows. Once the selection is 5
											// past the scroll position, it scrolls by one, up to
											// itemScrollMax.
											if (select - scroll >= 5) {
												itemScroll = scroll + 1;
											}
											int newScroll = itemScroll;
											int scrollMax = itemScrollMax;
											if (newScroll >= scrollMax) {
												itemScroll = scrollMax;
											}
											labelText = "";
											ItemData item = new ItemData();
											if (gameData.findItem(itemList[select][0], item)) {
												labelText = textLoader.loadMessage(item.nameId);
											}
											labelWidth = canvas.stringWidth(labelText);
											labelHeight = TextRenderer.fontHeight;
										}
									} else if (tab == 1) {
										// equipSlot is only ever 0 or 1.
										if (++equipSlot >= 1) {
											equipSlot = 1;
										}
									} else if (tab == 2 || tab == 3) {
										int total = itemTotal;
										if (total > 0) {
											if (++itemSelect >= total - 1) {
												itemSelect = total - 1;
											}
											int select = itemSelect;
											int scroll = itemScroll;
											if (select - scroll >= 5) {
												itemScroll = scroll + 1;
											}
											int newScroll = itemScroll;
											int scrollMax = itemScrollMax;
											if (newScroll >= scrollMax) {
												itemScroll = scrollMax;
											}
											labelText = "";
											ItemData item = new ItemData();
											if (gameData.findItem(itemList[select][0], item)) {
												labelText = textLoader.loadMessage(item.nameId);
											}
											labelWidth = canvas.stringWidth(labelText);
											labelHeight = TextRenderer.fontHeight;
										}
									}
								}
								if (input.isJustPressed(12)) {
									soundPlayer.playEffect(22);
									int tab = menuTab;
									if (tab == 0) {
										if (itemTotal > 0) {
											useChoice = 0;
											menuState = 31;
										}
									} else if (tab == 1) {
										int slot = equipSlot;
										if (slot == 0) {
											// Mask 256 lists items for the weapon slot and mask
											// 512 for the armor slot. State 32 is entered even
											// when the list is empty.
											if (buildItemList(menuUnit, 256) > 0) {
												previewEquip(menuUnit.weaponItem, itemList[itemSelect][0], statPreview);
											}
										} else if (slot == 1 && buildItemList(menuUnit, 512) > 0) {
											previewEquip(menuUnit.armorItem, itemList[itemSelect][0], statPreview);
										}
										// The list slides in from half a font height, 20 per
										// frame.
										slideOffset = TextRenderer.fontHeight / 2;
										menuState = 32;
									}
								}
								if (input.isJustPressed(10)) {
									soundPlayer.playEffect(21);
									labelText = "";
									menuState = 40;
								}
								break;
							case 31: // アイテム使用の確認
								if (input.isRepeat(19, actionMask)) {
									soundPlayer.playEffect(21);
									if (--useChoice <= 0) {
										useChoice = 0;
									}
								}
								if (input.isRepeat(20, actionMask)) {
									soundPlayer.playEffect(21);
									// useChoice ranges from 0 to 2. Choice 0 uses one item, 1
									// discards one, and 2 only returns to the list.
									if (++useChoice >= 2) {
										useChoice = 2;
									}
								}
								if (input.isJustPressed(12)) {
									soundPlayer.playEffect(22);
									int choice = useChoice;
									if (choice == 0) {
										// If the item fails the mask-7 check, nothing is used or
										// consumed.
										if (checkItemFlags(itemList[itemSelect][0], 7)) {
											int itemId = itemList[itemSelect][0];
											TrackState unit = menuUnit;
											StatPreview preview = statPreview;
											preview.clear();
											ItemData item = new ItemData();
											if (gameData.findItem(itemId, item)) {
												byte kind = item.kind;
												if (kind == 1) {
													// 能力値を永続的に上げる
													short hpGain = item.hpValue;
													short mpGain = item.mpValue;
													// Each chained assignment also stores the gain in
													// the preview so it can be shown. The current HP and
													// MP are not raised, only their maxima.
													short attack = preview.attack = item.attack;
													short defense = preview.defense = item.defense;
													short magic = preview.magic = item.magic;
													short resistance = preview.resistance = item.resistance;
													short agility = preview.agility = item.agility;
													short accuracy = preview.accuracy = item.accuracy;
													short evasion = preview.evasion = item.evasion;
													unit.maxHp += hpGain;
													unit.maxMp += mpGain;
													unit.attack += attack;
													unit.defense += defense;
													unit.accuracy += accuracy;
													unit.magic += magic;
													unit.resistance += resistance;
													unit.agility += agility;
													unit.evasion += evasion;
													unit.bonusPoints += item.bonusPoints;
												} else if (kind == 2) {
													// 最大値に対する割合で回復
													short maxHp = unit.maxHp;
													// This is a percentage of the maximum. For example,
													// hpValue 30 with maxHp 200 heals 60, and the result
													// is clamped to the maximum below.
													short hpGain = (short) (item.hpValue * maxHp / 100);
													short maxMp = unit.maxMp;
													short mpGain = (short) (item.mpValue * maxMp / 100);
													if ((unit.hp += hpGain) > maxHp) {
														unit.hp = maxHp;
													}
													if ((unit.mp += mpGain) > maxMp) {
														unit.mp = maxMp;
													}
												} else {
													short hpGain = item.hpValue;
													short mpGain = item.mpValue;
													short hp = unit.hp += hpGain;
													short maxHp = unit.maxHp;
													if (hp > maxHp) {
														unit.hp = maxHp;
													}
													short mp = unit.mp += mpGain;
													short maxMp = unit.maxMp;
													if (mp > maxMp) {
														unit.mp = maxMp;
													}
													// Bit 2 of the item flags means the item also clears
													// the statuses in curedStatus.
													if ((item.flags & 2) != 0) {
														unit.statusFlags &= ~item.curedStatus;
													}
												}
											}
											// One is consumed whenever the flag check passed, even
											// if the item lookup failed. The list is rebuilt
											// because the count may have dropped to zero.
											changeItemCount(itemList[itemSelect][0], -1);
											buildItemList(null, -1);
										}
									} else if (choice == 1) {
										changeItemCount(itemList[itemSelect][0], -1);
										buildItemList(null, -1);
									}
									menuState = 30;
								}
								if (input.isJustPressed(10)) {
									soundPlayer.playEffect(21);
									menuState = 30;
								}
								break;
							case 32: // 装備の変更
								if ((slideOffset -= 20) <= 0) {
									slideOffset = 0;
								}
								if (input.isRepeat(19, actionMask) && itemTotal > 0) {
									soundPlayer.playEffect(21);
									if (--itemSelect <= 0) {
										itemSelect = 0;
									}
									int select = itemSelect;
									int scroll = itemScroll;
									if (select <= scroll - 1 && (itemScroll = scroll - 1) <= 0) {
										itemScroll = 0;
									}
									int slot = equipSlot;
									if (slot == 0) {
										previewEquip(menuUnit.weaponItem, itemList[select][0], statPreview);
									} else if (slot == 1) {
										previewEquip(menuUnit.armorItem, itemList[select][0], statPreview);
									}
								}
								if (input.isRepeat(20, actionMask) && itemTotal > 0) {
									soundPlayer.playEffect(21);
									int next = ++itemSelect;
									int total = itemTotal;
									if (next >= total - 1) {
										itemSelect = total - 1;
									}
									int select = itemSelect;
									int scroll = itemScroll;
									// The equip list shows only 3 rows, so it scrolls earlier than
									// the item list.
									if (select - scroll >= 3) {
										itemScroll = scroll + 1;
									}
									int newScroll = itemScroll;
									int scrollMax = itemScrollMax;
									if (newScroll >= scrollMax) {
										itemScroll = scrollMax;
									}
									int slot = equipSlot;
									if (slot == 0) {
										previewEquip(menuUnit.weaponItem, itemList[select][0], statPreview);
									} else if (slot == 1) {
										previewEquip(menuUnit.armorItem, itemList[select][0], statPreview);
									}
								}
								if (input.isJustPressed(12)) {
									soundPlayer.playEffect(22);
									int newItem = itemList[itemSelect][0];
									// An ID of zero or less, or an empty list, ends the confirm
									// without changing anything.
									if (newItem <= 0 || itemTotal <= 0) {
										break;
									}
									int slot = equipSlot;
									int oldItem;
									if (slot == 0) {
										oldItem = menuUnit.weaponItem;
									} else if (slot == 1) {
										oldItem = menuUnit.armorItem;
									} else {
										oldItem = 0;
									}
									// 新しい装備を所持品から外し、古い装備を戻す
									changeItemCount(newItem, -1);
									changeItemCount(oldItem, 1);
									removeEquipStats(menuUnit, oldItem);
									applyEquipStats(menuUnit, newItem);
									// The list is rebuilt because the counts just changed, and the
									// preview is recomputed for the new selection.
									int currentSlot = equipSlot;
									if (currentSlot == 0) {
										if (buildItemList(menuUnit, 256) > 0) {
											previewEquip(menuUnit.weaponItem, itemList[itemSelect][0], statPreview);
										}
									} else if (currentSlot == 1 && buildItemList(menuUnit, 512) > 0) {
										previewEquip(menuUnit.armorItem, itemList[itemSelect][0], statPreview);
									}
								}
								// Clearing the preview keeps stale stat differences off the list
								// screen.
								if (input.isJustPressed(10)) {
									soundPlayer.playEffect(21);
									statPreview.clear();
									menuState = 30;
								}
								break;
							default:
								break;
						}
					} else if ((menuSlide += 20) >= 0) {
						// パネルを閉じ終えたらユニット選択に戻る
						menuSlide = 0;
						menuUnit = null;
						statPreview.clear();
						menuState = 20;
					}
				} else if ((menuSlide -= 20) <= -120) {
					// パネルを開き終えたらアイテムリストへ
					menuSlide = -120;
					equipSlot = 0;
					menuTab = 0;
					buildItemList(null, -1);
					menuState = 30;
				}
			} else {
				// ユニット選択
				if (input.isRepeat(19, actionMask)) {
					soundPlayer.playEffect(21);
					if (--actorSelect <= 0) {
						actorSelect = 0;
					}
					int select = actorSelect;
					int scroll = actorScroll;
					if (select <= scroll - 1 && (actorScroll = scroll - 1) <= 0) {
						actorScroll = 0;
					}
				}
				if (input.isRepeat(20, actionMask)) {
					soundPlayer.playEffect(21);
					int next = ++actorSelect;
					int count = activeCount;
					if (next >= count - 1) {
						actorSelect = count - 1;
					}
					int select = actorSelect;
					int scroll = actorScroll;
					// The unit list shows 4 rows.
					if (select - scroll >= 4) {
						actorScroll = scroll + 1;
					}
					int newScroll = actorScroll;
					int scrollMax = actorScrollMax;
					if (newScroll >= scrollMax) {
						actorScroll = scrollMax;
					}
				}
				if (input.isJustPressed(12)) {
					soundPlayer.playEffect(22);
					menuSlide = 0;
					// The unit is fetched from the roster by its ID, so edits made in the menu go
					// to the roster's object.
					menuUnit = roster.findUnit(activeActors[actorSelect].id);
					menuState = 25;
				}
				if (input.isJustPressed(10)) {
					soundPlayer.playEffect(21);
					// Cancel here exits through state 100 on the next call.
					menuState = 100;
				}
			}
		} else {
			// The first call only enters unit selection, and no input is read on that frame.
			menuState = 20;
		}
		return false;
	}
}
