package com.dalrevan.NabisWarCN;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.draw.Canvas;
import app.draw.Engine;
import app.draw.FrameTimer;
import draw.SoundPlayer;

/**
 * Scene state machine advanced once per frame by updateGame; the static fields are shared by every
 * instance.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback{
		static TrackState currentUnit;
		public static boolean paused=false;
		static SoundPlayer soundPlayer=new SoundPlayer();
		static Engine engine=new Engine();
		static Canvas canvas=new Canvas();
		static FrameTimer frameTimer=new FrameTimer();
		static StageData stageData=new StageData();
		/**
		 * 20 entries, matching the 20 units written to each save record.
		 */
		static ItemData[] particles=new ItemData[20];
		static MessageWindow messageWindow=new MessageWindow();
		static byte musicId;
		static int introStep;
		static boolean levelLoaded;
		int tickCount;
		int keyCode;
		int slotValue;
		private GameThread gameThread;
		private Paint paint;
		int delay;
		TrackState tempSprite;
		int menuCursor;
		String itemDescription;
		int requestState=0;
		Animator animator=new Animator();
		Mover mover=new Mover();
		private int scene=0;
		int resumeCount=0;
		int resultCode=0;
		boolean cancelled=false;
		boolean autoResume=false;
		boolean waiting=false;
		int unitCount=0;
		TrackState[] units=new TrackState[128];
		Buffer player=new Buffer();
		int drawOffset=0;
		int stage=0;
		int[] workValues=new int[50];
		final int[] stageWidths={7,7,8,8,8,11,11};
		int loadStep=0;
		boolean resumeReady=false;
		int battleTimer=0;
		int battleCounter=0;
		int moveSpeed=4;
		int battleMode=0;
		int eventStep=0;
		int scrollX=0;
		int scrollY=0;
		int gameOverStep=0;
		int[] endCounters=new int[6];
		int repeatDelay=2;
		final int[] bounds={0,0,11,11};
		int offsetX=0;
		int offsetY=0;
		int cellSize=8;
		int[][] mapTiles;
		int[][] mapFlags;
		int selection;
		int saveStep;
		int returnScene;
		boolean saveMode;
		int confirmChoice;
		int slotIndex;
		int slotScroll;
		int fadeCounter;
		int[] slideOffsets;
		int[] slideStates;
		int[] slotUsed;
		Buffer[] slots;
		int endingStep;
		int menuIndex;
		int menuCount;
		int messageIndex;
		int shopStep;
		int shopId;
		int shopMode;
		int shopChoice;
		int totalPrice;
		int quantity;
		int maxQuantity;
		ItemInfo itemInfo;
		int descWidth;
		int descHeight;
		int listSize;
		int[][] shopList;
		int listCursor;
		int listScroll;
		int maxScroll;
		private SurfaceHolder surfaceHolder;

	    /** Per-frame update: steps the game through its scenes and their sub-steps. */
	    public void updateGame(){
	    	// A request takes two frames: 10 calls prepare, then on the next frame 20 calls
	    	// setGameState(0), posts message 1 to uiHandler and clears the request.
	    	switch(requestState)
	    	{
	    	case 0:
	    		break;
	    	case 10:
	    	{
				gameThread.prepare();
				requestState=20;
	    		break;
	    	}
	    	case 20:
	    	{
	    		setGameState(0);
    			uiHandler.sendEmptyMessage(1);
	    		requestState=0;
	    		break;
	    	}
	    	}
	    	
	    	 // Checked after request handling, so pending requests still advance while paused;
	    	 // only scene updates stop.
	    	 if(paused)
		     {
		     	return;	
		     }
	    	 switch(scene)
		     {
		     case 0:{
		     	
		     	// A value of 1 in frameData[9] plays the intro scene with autoResume set; any
		     	// other value goes straight to scene 10.
		     	if(StageData.frameData[9]==1)
		     	{
		     		scene=5;
		     		autoResume=true;
		     	}
		     	else
		     	{
		     		setGameMode(1,true);
		     		scene=10;
		     	}
		     	break;
		     }
		     case 5:
		     {
		     	switch(introStep)
		     	{
		     	case 0:
		     	{
		     		musicId=20;
		     		FadeState.globalLevel=0;
		     		FadeState.startLevel=0;
		     		FadeState.mode=0;
		     		FadeState.endLevel=255;
		     		
		     		// thirdInit makes sure IntroThread is started at most once for this
		     		// gameThread.
		     		if(!gameThread.thirdInit)
		     		{
		     			gameThread.thirdInit=true;
		     			gameThread.needChange=1;
		     			new IntroThread(gameThread).start();
		     		}
		     		introStep++;
		     		break;
		     	}
		     	case 1:
		     	{
		     		soundPlayer.playInternal(musicId, false, false);
		     		// soundThreadStarted is static, so the thread starts only on the first pass
		     		// that finds sound enabled and loaded.
		     		if(gameThread.soundEnabled&&gameThread.soundLoaded&&!GameThread.soundThreadStarted)
		     		{
		     			GameThread.soundThreadStarted=true;
		     			new SoundThread(gameThread).start();
		     		}
		     		introStep++;
		     		break;
		     	}
		     	case 2:
		     	{
		     		// wait until the fade has finished
		     		if((FadeState.mode&1)!=0)
		     		{
		     			if(gameThread.soundEnabled&&!GameThread.soundThread2Started)
		     			{
		     				GameThread.soundThread2Started=true;
		     				new SoundThread2(gameThread).start();
		     			}
		     			gameThread.finish();
		     			introStep++;
		     		}
		     		break;
		     	}
		     	case 3:
		     	{
		     		byte[] frameData=StageData.frameData;
		     		// A negative level skips loading and goes to step 40, which joins the normal
		     		// path to scene 10.
		     		if(frameData[16]<0)
		     		{
		     			introStep=40;
		     			break;
		     		}
		     		levelLoaded=true;
		     		// autoResume is held false for the duration of loadLevel and set true after
		     		// it.
		     		autoResume=false;
		     		loadLevel(frameData[16]);
		     		autoResume=true;
		     		updateUnits();
		     		scene=20;
		     		break;
		     	}
		     	case 10:
		     	{
		     		if(isSelectPressed())
		     		{
		     			introStep=20;
		     		}
		     		break;
		     	}
		     	case 20:
		     	{
		     		if(animator.update())
		     		{
		     			introStep=30;
		     		}
		     		break;
		     	}
		     	case 30:
		     	case 40:
		     	{
		     		setGameMode(1,true);
		     		scene=10;
		     		break;
		     	}
		     	}
		     	break;
		     }
		     
		     case 10:
		     {
		    	 // Scene 10 idles until waiting is cleared.
		    	 if(!waiting)
		    	 {
		    		 beginPhase(1);
		    		 gameThread.finish();
		    		 scene=18;
		    	 }
		    	 break;
		     }
		     case 18:
			     {
			    boolean done=false;
		     	switch(loadStep)
		     	{
		     	case 0:
		     	{
		     		resumeReady=false;
		     		// With resumeCount above 0 this jumps straight to scene 20 without prepare or
		     		// resetLevel. loadStep stays 1, so the next pass through scene 18 finishes at
		     		// once.
		     		if(resumeCount>0)
		     		{
		     			loadStep=1;
		     			resumeReady=true;
		     			scene=20;
		     			battleTimer=10;
		     			battleCounter=0;
		     			battleMode=0;
		     		}
		     		else
		     		{
		     			loadStep=5;
		     		}
		     		break;
		     	}
		     	case 1:
		     	{
		     		resumeReady=true;
		     		done=true;
		     		break;
		     	}
		     	case 5:
		     	{
		     		animator.init(12);
		     		loadStep=15;
		     		delay=20;
		     		break;
		     	}
		     	case 15:
		     	{
		     		if(animator.update())
		     		{
		     			loadStep=80;
		     		}
		     		break;
		     	}
		     	case 16:
		     	{
		     		loadStep=80;
		     		break;
		     	}
		     	case 20:
		     	{
		     		loadStep=80;
		     		break;
		     	}
		     	case 80:
		     	case 100:
		     	{
		     		// loadStep returns to 0 so the next entry to scene 18 checks resumeCount
		     		// again.
		     		loadStep=0;
		     		done=true;
		     		break;
		     	}
		     	}
		    	 
		    	 // The scene is not changed here.
		    	 if(done)
		    	 {
		    		 gameThread.prepare();
		    		 resetLevel();
		    	 }
		    	 break;
		     }
		     case 20:
		     {
		    	 updateState2();
		    	 break;
		     }
		     case 21:
		     {
		     	if(animator.update())
		     	{
		     		scene=5;
		     		introStep=20;
		     	}
		     	break;
		     }
		     case 22:
		     	{
		     		if(animator.update())
		     		{
		     			loadLevel(StageData.frameData[15]);
		     			beginPhase(1);
		     			scene=18;
		     			loadStep=5;
		     		}
		     		break;
		     	}
		     case 30:
		     	{
		     		loadLevel(stage);
		     		scene=32;
		     		break;
		     	}
		     case 32:
		     {
		    	 beginPhase(1);
		    	 scene=18;
		    	 loadStep=0;
		    	 break;
		     }
		     case 35:
		     {
		    	 animator.init(12);
		    	 scene=36;
		    	 break;
		     }
		     case 36:
		     {
		    	 if(animator.update())
		    	 {
		    		 scene=20;
		    		 battleTimer=10;
		    		 battleCounter=0;
		    		 battleMode=10;
		    	 }
		    	 break;
		     }
		     case 50:
		     {
		    	 advanceIntro();
		    	 break;
		     }
		     case 71:
		     {
		    	 if(updateMenu())
		    	 {
		    		 scene=20;
		    	 }
		    	 break;
		     }
		     case 90:
		     {
		    	 if(updateMenu())
		    	 {
		    		 scene=20;
		    	 }
		    	 break;
		     }
		     case 100:
		     {
		    	// shop: buy (shopMode 0) or sell (shopMode 1)
		     	boolean done=false;
		     	switch(shopStep)
		     	{
		     	case 0:
		     	{
		     		shopStep=20;
		     		break;
		     	}
		     	case 20:
		     	{
		     		// Keys 21 and 22 switch between the buy and sell lists, 19 and 20 move the
		     		// cursor, 12 confirms and 10 leaves.
		     		if(engine.isRepeat(21, repeatDelay))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopMode=0;
		     			listCursor=0;
		     			listSize=stageData.fillItemList(shopId, shopList);
		     			listScroll=0;
		     			// Rounds the count down to a multiple of six, the window size used below:
		     			// 14 items give 12, 5 give 0. listScroll is never allowed past this value.
		     			maxScroll=listSize/6*6;
		     			if(maxScroll<=0)
		     			{
		     				maxScroll=0;
		     			}
		     			// The description is cleared on a tab switch and refilled only when the
		     			// cursor moves.
		     			itemDescription="";
		     		}
		     		if(engine.isRepeat(22, repeatDelay))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopMode=1;
		     			listCursor=0;
		     			listSize=player.itemCount;
		     			for(int k=0;k<player.itemCount;k++)
		     			{
		     				// Only player.itemCount rows are copied; shopList needs room for all
		     				// of them.
		     				shopList[k][0]=player.items[k][0];
		     				shopList[k][1]=player.items[k][1];
		     			}
		     			listScroll=0;
		     			maxScroll=listSize/6*6;
		     			if(maxScroll<=0)
		     			{
		     				maxScroll=0;
		     			}
		     			itemDescription="";
		     		}
		     		if(engine.isRepeat(19, repeatDelay))
		     		{
		     			soundPlayer.playEffect(21);
		     			if(listSize<=0)
		     			{
		     				// Inside the switch this break ends the whole shop step for this
		     				// frame, so with an empty list the later checks for keys 20, 12 and 10
		     				// are skipped until the next frame.
		     				break;
		     			}
		     			if(--listCursor<=0)
		     			{
		     				listCursor=0;
		     			}
		     			if(listCursor<=listScroll-1)
		     			{
		     				listScroll=listScroll-1;
		     				if(listScroll<=0)
		     				{
		     					listScroll=0;
		     				}
		     			}
		     			itemDescription="";
		     			if(stageData.findItem(shopList[listCursor][0], itemInfo))
		     			{
		     				itemDescription=messageWindow.getName(itemInfo.nameId);
		     			}
		     			descWidth=canvas.stringWidth(itemDescription);
		     			descHeight=Canvas.fontSize;
		     		}
		     		if(engine.isRepeat(20, repeatDelay))
		     		{
		     			soundPlayer.playEffect(21);
		     			if(listSize<=0)
		     			{
		     				break;
		     			}
		     			// Clamps the cursor to the last index.
		     			if(++listCursor>=listSize-1)
		     			{
		     				listCursor=listSize-1;
		     			}
		     			if(listCursor<=0)
		     			{
		     				listCursor=0;
		     			}
		     			// Scrolls one row once the cursor is six or more rows below the top of the
		     			// window.
		     			if(listCursor-listScroll>=6)
		     			{
		     				listScroll++;
		     			}
		     			if(listScroll>=maxScroll)
		     			{
		     				listScroll=maxScroll;
		     			}
		     			itemDescription="";
		     			if(stageData.findItem(shopList[listCursor][0], itemInfo))
		     			{
		     				itemDescription=messageWindow.getName(itemInfo.nameId);
		     			}
		     			descWidth=canvas.stringWidth(itemDescription);
		     			descHeight=Canvas.fontSize;
		     		}
		     		if(engine.isJustPressed(12))
		     		{
		     			soundPlayer.playEffect(22);
		     			if(listSize<=0)
		     			{
		     				break;
		     			}
		     			// The result is not checked, so itemInfo is used in whatever state
		     			// findItem leaves it.
		     			stageData.findItem(shopList[listCursor][0], itemInfo);
		     			if(shopMode==0)
		     			{
		     				quantity=1;
		     				// Buying starts at one unit. If even one is unaffordable, the break
		     				// leaves the step, so key 10 is ignored this frame. maxQuantity is how
		     				// many the gold covers, capped at 99: gold 250 at price 30 gives 8,
		     				// and a price of 0 allows 99.
		     				totalPrice=itemInfo.price*1;
		     				int gold=player.gold;
		     				if(gold-totalPrice<0)
		     				{
		     					break;
		     				}
		     				maxQuantity=99;
		     				if(totalPrice>0)
		     				{
		     					maxQuantity=gold/totalPrice;
		     				}
		     				if(maxQuantity>=99)
		     				{
		     					maxQuantity=99;
		     				}
		     			}
		     			else
		     			{
		     				// Selling starts with the whole held stack and can never exceed it.
		     				// Multiplying before dividing drops fractions only at the end: price
		     				// 25 for 3 units pays 75*60/100 = 45, and price 7 for 1 unit pays 4.
		     				quantity=shopList[listCursor][1];
		     				maxQuantity=shopList[listCursor][1];
		     				// selling pays 60% of the price
		     				totalPrice=itemInfo.price*quantity*60/100;
		     			}
		     			shopChoice=0;
		     			shopStep=30;
		     		}
		     		if(engine.isJustPressed(10))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopStep=100;
		     		}
		     		break;
		     	}
		     	case 30:
		     	{
		     		if(engine.isRepeat(21, repeatDelay))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopChoice=0;
		     		}
		     		if(engine.isRepeat(22, repeatDelay))
		     		{
		     			soundPlayer.playEffect(21);
		     			shopChoice=1;
		     		}
		     		if(engine.isRepeat(19, repeatDelay))
		     		{
		     			soundPlayer.playEffect(21);
		     			// Quantity never drops below 1.
		     			if(--quantity<=1)
		     			{
		     				quantity=1;
		     			}
		     			if(shopMode==0)
		     			{
		     				totalPrice=itemInfo.price*quantity;
		     			}
		     			else
		     			{
		     				totalPrice=itemInfo.price*quantity*60/100;
		     			}
		     		}
		     		if(engine.isRepeat(20, repeatDelay))
		     		{
		     			soundPlayer.playEffect(21);
		     			if(++quantity>=maxQuantity)
		     			{
		     				quantity=maxQuantity;
		     			}
		     			if(shopMode==0)
		     			{
		     				totalPrice=itemInfo.price*quantity;
		     			}
		     			else
		     			{
		     				totalPrice=itemInfo.price*quantity*60/100;
		     			}
		     		}
		     		if(engine.isJustPressed(12))
		     		{
		     			soundPlayer.playEffect(22);
		     			if(shopChoice==0)
		     			{
		     				// The total is recomputed from the final quantity before any gold
		     				// changes hands.
		     				if(shopMode==0)
		     				{
		     					totalPrice=itemInfo.price*quantity;
		     				}
		     				else
		     				{
		     					totalPrice=itemInfo.price*quantity*60/100;
		     				}
		     				if(shopMode!=0)
		     				{
		     					// A sale credits gold and removes the quantity from stock. It then
		     					// rebuilds the sell list from the player's items with the cursor
		     					// back at 0.
		     					player.gold+=totalPrice;
		     					updateEntry(itemInfo.id, -quantity);
		     					listCursor=0;
		     					listSize=player.itemCount;
		     					for(int k=0;k<player.itemCount;k++)
		     					{
		     						shopList[k][0]=player.items[k][0];
		     						shopList[k][1]=player.items[k][1];
		     					}
		     				}
		     				else
		     				{
		     					// A purchase is checked again against current gold; if short,
		     					// nothing changes but the step still returns to the list.
		     					int rest=player.gold-totalPrice;
		     					if(rest>=0)
		     					{
		     						player.gold=rest;
		     						updateEntry(itemInfo.id, quantity);
		     					}
		     				}
		     			}
		     			// Both choices return to the item list; only shopStep 100, reached with
		     			// key 10 on the list, leaves the shop.
		     			shopStep=20;
		     		}
		     		break;
		     	}
		     	case 100:
		     	{
		     		done=true;
		     		break;
		     	}
		     	}
		     	if(done)
		     	{
		     		scene=20;
		     	}
		     	break;
		     }
		     case 110:
		     	{
		    		if(updateState())
		    		{
		    			scene=20;
		    		}
		    		break;
		     	}
		     case 200:
		     {
		    	boolean done=false;
		    	switch(eventStep)
		    	{
		    	case 0:
		    	{
		    		eventStep=5;
		    		soundPlayer.playInternal(5, false, false);
		    		setPendingCommand(2);
		    		break;
		    	}
		    	case 5:
		    	{
		    		if(advanceIntro())
					{
						eventStep=10;
					}
		    		break;
		    	}
		    	case 10:
		    	{
		    		if(isSelectPressed())
					{
		    			eventStep=15;
					}
		    		break;
		    	}
		    	case 15:
		    	{
		    		eventStep=30;
		    		for(int k=0;k<unitCount;k++)
		    		{
		    			// Only units with bit 0 of flags take part. Finding one hands over to step
		    			// 20, and each finished phase rescans from the first unit, so the event
		    			// moves on only when no flagged unit returns true.
		    			if((units[k].flags&1)!=0&&updateHoveredUnit(units[k]))
		    			{
		    				eventStep=20;
		    				break;
		    			}
		    		}
		    		break;
		    	}
		    	case 20:
		    	{
		    		if(updatePhase())
		    		{
		    			eventStep=15;
		    		}
		    		break;
		    	}
		    	case 30:
		    	{
		    		updateSprites();
		    		syncSpritesFromUnits();
		    		eventStep=50;
		    		break;
		    	}
		    	case 50:
		    	{
		    		animator.init(13);
		    		eventStep=80;
		    		break;
		    	}
		    	case 80:
		    	{
		    		if(animator.update())
		    		{
		    			eventStep=100;
		    		}
		    		break;
		    	}
		    	case 100:
		    	{
		    		eventStep=0;
				    done=true;
		    		break;
		    	}
		    	}
		    	if(done)
		    	{
		    	 	loadLevel(stage, 0);
		    	 	beginPhase(1);
		    	 	scene=18;
		    	}
		     	break;
		     }
		     case 300:
		     {
		    	 // save / load menu; saveMode selects saving, otherwise loading
		    	 if(player==null)
		    	 {
		    		 break;
		    	 }
		     	switch(saveStep)
		     	{
		     	case 0:
		     	{
		     		for(int k=0;k<slots.length;k++)
		     		{
		     			slots[k]=null;
		     			slots[k]=new Buffer();
		     		}
		     		fadeCounter=0;
		     		slotIndex=0;
		     		confirmChoice=0;
		     		slotScroll=0;
		     		saveStep=10;
		     		break;
		     	}
		     	case 10:
		     	{
		     		saveStep=11;
		     		break;
		     	}
		     	case 11:
		     	{
		     		// Marks six slots; slotUsed needs at least six entries and at least
		     		// slots.length, because step 100 clears it up to slots.length.
		     		for(int k=0;k<6;k++)
		     		{
		     			slotUsed[k]=loadSave(k, 1);
		     		}
		     		// Saving shows the fade and confirm first and then picks a slot; loading picks
		     		// a slot first and then fades and confirms.
		     		if(saveMode)
		     		{
		     			// fadeCounter falls by 2 per frame, so 12 lasts six frames.
		     			fadeCounter=12;
		     			saveStep=20;
		     			break;
		     		}
		     		// The three rows start above the top, staggered 64 and 96 further. At 32 per
		     		// frame with a fontSize of 16 they reach 0 after 1, 3 and 4 frames.
		     		int top=-Canvas.fontSize;
		     		slideOffsets[0]=top;
		     		slideOffsets[1]=top-64;
		     		slideOffsets[2]=top-96;
		     		slideStates[2]=0;
		     		slideStates[1]=0;
		     		slideStates[0]=0;
		     		saveStep=30;
		     		break;
		     	}
		     	case 20:
		     	{
		     		fadeCounter-=2;
		     		if(fadeCounter<=0)
		     		{
		     			fadeCounter=0;
		     			saveStep=21;
		     		}
		     		break;
		     	}
		     	case 21:
		     	{
		     		saveStep=22;
		     		break;
		     	}
		     	case 22:
		     	{
		     		if(engine.isRepeat(21, 1))
		    		{
		     			soundPlayer.playEffect(21);
		     			confirmChoice=0;
		    		}
		     		if(engine.isRepeat(22, 1))
		     		{
		     			soundPlayer.playEffect(21);
		     			confirmChoice=1;
		     		}
		    		if(engine.isJustPressed(10))
		    		{
		    			soundPlayer.playEffect(21);
		    			confirmChoice=1;
		    			cancelled=true;
		    			saveStep=80;
		    			break;
		    		}
		    		if(engine.isJustPressed(12))
		    		{
		    			soundPlayer.playEffect(22);
			    		if(confirmChoice==0)
			    		{
			    			int top=-Canvas.fontSize;
			    			slideOffsets[0]=top;
			    			slideOffsets[1]=top-64;
			    			slideOffsets[2]=top-96;
			    			slideStates[2]=0;
			    			slideStates[1]=0;
			    			slideStates[0]=0;
				    		if(saveMode)
				    		{
				    			saveStep=30;
				    		}
				    		else
				    		{
				    			saveStep=50;
				    		}
			    		}
			    		else
			    		{
			    			saveStep=80;
			    		}
		    		}
		     		break;
		     	}
		     	case 30:
		     	{
		     		// slide the slot list in
		     		slideOffsets[0]+=32;if(slideOffsets[0]>=0){slideOffsets[0]=0;}
		     		slideOffsets[1]+=32;if(slideOffsets[1]>=0){slideOffsets[1]=0;}
		     		slideOffsets[2]+=32;if(slideOffsets[2]>=0){slideOffsets[2]=0;}
		  	    	
		  	    	// Input is ignored until all three rows have settled.
		  	    	if(slideOffsets[0]==0&&slideOffsets[1]==0&&slideOffsets[2]==0)
		  	    	{
		  	    		if(engine.isRepeat(19, 2))
		  	    		{
		  	    			soundPlayer.playEffect(21);
		  	    			if(--slotIndex<=0)
		  	    			{
		  	    				slotIndex=0;
		  	    			}
		  	    			if(slotIndex<=slotScroll-1)
		  	    			{
		  	    				slotScroll=slotScroll-1;
		  	    				if(slotScroll<=0)
			  	    			{
			  	    				slotScroll=0;
			  	    			}
		  	    			}
		  	    		}
		  	    		if(engine.isRepeat(20, 2))
		  	    		{
		  	    			soundPlayer.playEffect(21);
		  	    			// slotIndex stays within 0..5. Each downward move that lands on index
		  	    			// 3 or more scrolls by one, up to 3.
		  	    			if(++slotIndex>=5)
		  	    			{
		  	    				slotIndex=5;
		  	    			}
		  	    			if(slotIndex>=3)
			     			{
			     				slotScroll++;
			     			}
		  	    			if(slotScroll>=3)
			     			{
			     				slotScroll=3;
			     			}
		  	    		}
		  	    		if(engine.isJustPressed(10))
		  	    		{
		  	    			soundPlayer.playEffect(21);
		  	    			confirmChoice=1;
		  	    			cancelled=true;
		  	    			saveStep=80;
		  	    			break;
		  	    		}
		  	    		if(engine.isJustPressed(12))
		  	    		{
		  	    			soundPlayer.playEffect(22);
		  	    			if(confirmChoice==0)
				     		{
		  	    				if(saveMode)
		  	    				{
		  	    					saveStep=50;
		  	    					break;
		  	    				}
		  	    				fadeCounter=12;
		  	    				saveStep=20;
		  	    				break;
				     		}
		  	    			saveStep=80;
		  	    		}
		  	    	}
		     		break;
		     	}
		     	case 50:
		     	{
		     		// Loading an empty slot holds the frame timer with 1500 and then leaves
		     		// without loading.
		     		if(slotUsed[slotIndex]==0&&!saveMode)
		     		{
		     			frameTimer.setHoldMode(1500);
		     			saveStep=60;
		     			break;
		     		}
		     		if(saveMode)
		     		{
		     			saveStep=51;
		     			break;
		     		}
		     		saveStep=80;
		     		break;
		     	}
		     	case 51:
		     	{
		     		int slot=slotIndex;
		     		if(slot<slots.length)
		     		{
		     			// Record layout: length int at 0, stage at 4, gold at 8, four flag bytes
		     			// at 12, then 99 item pairs of two ints from 16 to 808. After that come
		     			// 512 mover bytes to 1320, the item count to 1324, and 20 units of 19 ints
		     			// (76 bytes each) to 2844. Changing any size or order shifts every later
		     			// offset.
		     			byte[] data=new byte[4096];
		     			// Each slot has its own record name, suffixed with the slot index.
		     			Engine.openRecord("save_63-"+slot);
		     			Engine.writeInt(0, data, 0);
		     			Engine.writeInt(stage, data, 4);
		     			Engine.writeInt(player.gold, data, 8);
		     			int offset=12;
		     			for(int k=0;k<4;k++)
		     			{
		     				data[offset]=player.flags[k];
		     				offset++;
		     			}
		     			for(int k=0;k<99;k++)
		     			{
		     				Engine.writeInt(player.items[k][0], data, offset);
		     				offset+=4;
		     				Engine.writeInt(player.items[k][1], data, offset);
		     				offset+=4;
		     			}
		     			for(int k=0;k<512;k++)
		     			{
		     				data[offset]=mover.data[k];
		     				offset++;
		     			}
		     			Engine.writeInt(player.itemCount, data, offset);
		     			offset+=4;
		     			for(int k=0;k<20;k++)
		     			{
		     				// particles is checked once per unit, but each element is read without
		     				// a check, so all 20 entries must be set when saving. Without
		     				// particles the record ends at 1324.
		     				if(particles!=null)
		     				{
		     					Engine.writeInt(particles[k].id, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].type, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].level, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].x, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].y, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].hp, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].maxHp, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].attack, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].defense, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].speed, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].move, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].exp, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].status, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].direction, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].frame, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].timer, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].target, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].flags, data, offset);
		     					offset+=4;
		     					Engine.writeInt(particles[k].extra, data, offset);
		     					offset+=4;
		     				}
		     			}
		     			// Written only when the data fits the 4096-byte buffer; otherwise nothing
		     			// is saved but the step still moves to 80. The full layout of 2844 bytes
		     			// fits.
		     			if(offset<4096)
		     			{
		     				// the first int holds the record length
		     				Engine.writeInt(offset, data, 0);
		     				Engine.saveRecord(data, offset);
		     			}
		     		}
		     		saveStep=80;
		     		break;
		     	}
		     	case 60:
		     	{
		     		if(!frameTimer.isHeld())
		     		{
		     			saveStep=80;
		     		}
		     		break;
		     	}
		     	case 80:
		     	{
		     		saveStep=100;
		     		break;		     		
		     	}	     	
		     	case 100:
		     	{
		     		if(saveMode)
		     		{
		     			scene=returnScene;
		     		}
		     		else if(confirmChoice==0&&slotUsed[slotIndex]!=0)
		     		{
		     			// save is fetched before loadSave, but its fields are read after it.
		     			// Stage, gold and flags come from the slot; scene 30 then loads the level
		     			// again and scene 32 restarts through scene 18.
		     			int slot=slotIndex;
		     			Buffer save=slots[slot];
		     			loadSave(slot, 0);
		     			releaseResources(1);
		     			resumeReady=true;
		     			autoResume=false;
		     			animator.mode=11;
		     			stage=save.stage;
		     			player.gold=save.gold;
		     			for(int k=0;k<4;k++)
		     			{
		     				player.flags[k]=save.flags[k];
		     			}
		     			loadLevel(stage, 1);
		     			scene=30;
		     			mover.reset();
		     			initSpriteLayout();
		     		}
		     		else if(returnScene==10)
		     		{
		     			soundPlayer.playInternal(0, true, false);
		     			setGameMode(1, true);
		     			scene=returnScene;
		     		}
		     		else
		     		{
		     			initSpriteLayout();
		     			scene=returnScene;
		     		}
		     		// Slots are dropped on exit; step 0 creates fresh buffers on the next entry.
		     		for(int k=0;k<slots.length;k++)
		     		{
		     			slots[k]=null;
		     			slotUsed[k]=0;
		     		}
		     		break;
		     	}
		     	}
		     	break;
		     }
		     case 400:
		     	{
		    	 	messageWindow.update();
		    	 	// Closes only after the window sets bit 0x4000000. From then on the timer
		    	 	// counts down every frame and select closes it early; because ||
		    	 	// short-circuits, select is not polled once the timer has run out.
		    	 	if((messageWindow.flags&0x4000000)!=0&&(--messageWindow.timer<=0||isSelectPressed()))
		    	 	{
		    	 		scene=20;
		    	 	}
		     		break;
		     	}
		     case 700:
		     	{
		     		if(updateTitleScreen())
		     		{
		     			setGameMode(1,true);
		     			scene=10;
		     		}
		     		break;
		     	}
		     case 800:
		     	{
		     		boolean done=false;
		     		switch(endingStep)
		     		{
		     		case 0:
		     		{
		     			endingStep=10;
		     			// The delay of 48 is spent through consumeDelay before returning to scene
		     			// 10.
		     			delay=48;
		     			break;
		     		}
		     		case 10:
		     		{
		     			if(!consumeDelay())
		     			{
		     				endingStep=100;
		     			}
		     			break;
		     		}
		     		case 100:
		     		{
		     			done=true;
		     			break;
		     		}
		     		}
		     		if(done)
		     		{
		     			setGameMode(1, true);
		     			scene=10;
		     		}
		     		break;
		     	}
		     case 1000:
		     	{
		     		if(updateMenuState())
		     		{
		     			setGameMode(1, true);
		     			scene=10;
		     		}
		     		break;
		     	}
		     case 7777:
		     	{
		     		if(updateEndScreen())
		     		{
		     			// Scene 0 repeats the start-up choice between the intro and scene 10.
		     			scene=0;
		     		}
		     		break;
		     	}
		     case 9999:
		     	{
		     		switch(gameOverStep)
		     		{
		     		case 0:
		     		{
		     			// endCounters[1] rises only while endCounters[0] is 0; once it passes 8,
		     			// select returns to scene 10.
		     			if(endCounters[0]==0)
			     		{
			     			endCounters[1]++;
			     		}
			     		if(endCounters[1]>8)
			     		{
			     			gameOverStep=10;
			     		}
		     			break;
		     		}
		     		case 10:
		     		{
		     			if(isSelectPressed())
			     		{
			     			setGameMode(1, true);
			     			scene=10;
			     		}
		     			break;
		     		}
		     		}		     		
		     		break;
		     	}
		     default:
		    	 break;
		     }

	    }
}
