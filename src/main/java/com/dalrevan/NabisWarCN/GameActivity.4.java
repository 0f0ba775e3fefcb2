package com.dalrevan.NabisWarCN;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import config.AppConfig;
import engine.Actor;
import app.draw.Engine;
import engine.GameImage;
import engine.Renderer;
import engine.SoundPlayer;
import java.util.Random;

/**
 * Surface view whose drawFrame() draws one frame. When dirty3 is set, autoSaveTicks selects the
 * menu screen; otherwise frameCounter selects the game screen.
 */
public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
	
	public static int screenWidth;
	public static int screenHeight;
	static TrackState currentTrack;
	static AppConfig appConfig = new AppConfig();
    public static boolean paused = false;
	static SoundPlayer soundPlayer = new SoundPlayer();
    static Engine input = new Engine();
    static Renderer canvas = new Renderer();
    static SpriteSheet sprites = new SpriteSheet();
    static GameData gameData = new GameData();
    static EntityRenderer camera = new EntityRenderer();
    static Actor2 textLoader = new Actor2();
	public static final int colorAccent;
    public static final int colorSecondary;
    static String message;
    static int charsPerLine;
    static int difficulty;
    static int frameIndex;
    static int cheatLevel;
    String mapName;
    String[] labels;
    int stateValue;
    private Session session;
    private TextView textView;
    private Paint paint;
    int pendingDelay;
    int tickValue;

	public int speed = 1;
    int phase = 0;
    byte difficulty2 = 3;
    Player player = new Player();
    AiPlayer aiController = new AiPlayer();
    Random random = new Random();
    private int frameCounter = 0;
    int coins = 0;
    int cursorX3 = 0;
    int lastInput = 0;
	boolean paused3 = false;
	int viewWidth = Renderer.width;
	int screenHeight2 = Renderer.height;
	int cameraX2 = 0;
	boolean dirty2 = false;
	boolean running=true;
	boolean dirty3 = false;  
    TileMap camera2 = new TileMap();
    int unitCount = 0 ;
    TrackState[] units = new TrackState[128];
    SaveState effectList = new SaveState(); 

    int stage = 0;
    int actionCount = 0;
	boolean gameOver = false;
    int pathY[] = new int[50];
    int menuState = 0;
    boolean battleActive = false;
    final int directionSigns[] = {
    	-1, 1, -1, 1
    };
    int phase2 = 0;
    int armyCount = 0;
    int endTimer = 0;
    int creditsState = 0;
    int ammo = 0;
    int endCounters[] = new int[6];
    int shakeTimer = 0;
    int hp = 0;
    int mouseY = 0;
    int daysElapsed = 0;
    boolean connected = true;
    boolean loadConfirmed = false;
    int autoSaveTicks = 0;
    int helpPage = 0;
    int hoverY = 0;
    int cellSize = 5;
    int menuSelection = 0;
    int boxSize = 12;
    final int offsetsX[] = {
    	0, 30, -1, 28
    };
    final int offsetsY[] = {
    	0,0,11,11
    };
    int animTick = 0;
    int cellSize3 = 8;
    int actionCount2 = 0;

    int blockedCells[][];
    int terrainMap[][];
    int colorMap[][];

	int []levelBounds;  
	int bgColor;
	int savedX;
	int savedY;
	int []markers;
	SaveState buffer[];
	int lastDigitX;
	int scoreValue;
	int menuValue;
	int hudValue;
	int sceneValue;
	int slotValue;
	int delayValue;
	int spareX;
	int spareY;
	Effect effectQueues[];
	int dialogX;
	int dialogY;
	private SurfaceHolder surfaceHolder;


	/**
	 * Returns at once while paused, so nothing is drawn and play time does not advance. Otherwise
	 * play time advances by one tick per call, even when dirty2 is false and the view is only
	 * cleared.
	 */
	public void drawFrame() {
        if (paused) return;
		if( dirty2 ){
			// "break menu" jumps past the rest of this block, including the paused3 reset below,
			// to the overlays keyed by frameCounter.
			menu: {
			if( dirty3) {
				int state = autoSaveTicks;
				if( state == 160 ){
					if( connected ){ 
						drawMenu2();
					} else {
						drawGameFrame();
					}
					GameImage bm = sprites.loadImage(55);
					int sx = dialogX;
					int sy = dialogY;
					canvas.drawImage( bm, sx, sy );
					GameImage arrow = sprites.loadImage(58);
					if( running)  canvas.drawImage( arrow, sx+110, sy+105 );
					else canvas.drawImage( arrow, sx+193, sy+105 );
				} else if( state == 170 ){
					canvas.drawImage( sprites.loadImage(50), 0, 0 );
				} else if( state == 35 ){
					int sx = ( Renderer.width - 156 ) / 2;
					int sy = ( Renderer.height - 84 ) / 2;
					Actor2.drawPanel( sx,sy, 13,7, 0 );					
					canvas.drawOutlinedText("ExampleGames\u9928\u9023\u7dda\u4e2d", (Renderer.width - canvas.stringWidth("ExampleGames\u9928\u9023\u7dda\u4e2d") )/ 2 , sy+24, canvas.rgb( 253, 250, 5), canvas.rgb( 253, 120, 1) );
					canvas.drawOutlinedText("http://wap.games.example", (Renderer.width - canvas.stringWidth("http://wap.games.example") )/ 2 , sy+72-24, canvas.rgb( 253, 250, 5), canvas.rgb( 253, 120, 1) );
					// The same frame moves on to state 36, which waits out pendingDelay.
					pendingDelay = 10;
					autoSaveTicks = 36;
					paused3 = false;
				} else if( state == 36 ){
					// The view intent is started only once consumeDelay() returns false; the menu
					// then goes back to state 21 with hoverY at 5.
					if( !consumeDelay() ) {					
						Uri uri =Uri.parse( "http://wap.games.example" ); 
				    	Intent intent =  new Intent ( Intent.ACTION_VIEW ,  uri); 
				    	NabisWar.instance.startActivity(intent); 
						autoSaveTicks = 21;
						hoverY = 5;
					}
					paused3 = false;
				} else if( state == 31 ){
                	drawHud();
					paused3 = false;
				} else if( state == 41 ){
					int sx = ( Renderer.width - 108 ) / 2;
					int sy = ( Renderer.height - 48 ) / 2;
					Actor2.drawWindow( sx,sy, 9, 4, 0, 21 );
					GameImage bm = sprites.loadImage(31);
					canvas.drawRegion( bm, 0, 0, 24, 12, sx+13,sy+11 );
					canvas.drawRegion( bm, 72, 0, 12, 12, sx+13+24,sy+11 );  
					canvas.drawImage( sprites.loadImage(37), sx + 58,sy+28 );
					canvas.drawImage( sprites.loadImage(38), sx + 83,sy+28 );  
					drawArrow( endCounters[0] * 25 + (sx + 46), sy+28, 0, 0 );
					paused3 = false;
				} else if( state == 45 ){
					drawMenuScreen( true ); 
					paused3 = false;					
				} else if( state == 48 ){
					drawMenuScreen( false ); 					
				} else {
					if( state == 49 ){
						loadSaveSlot( 0, 1 );
						if( loadConfirmed ){
							// Takes slot 0 before clearUnits() and the second loadSaveSlot() call,
							// so the stage, progress and play time copied below come from this
							// read.
							SaveState save = buffer[0];
							clearUnits();
							loadSaveSlot( 0, 0 );
							releaseResources( 1 );
							battleActive = false;
							dirty2 = false;
							dirty3 = false;
							player.state = 11;
							stage = save.stage;
							effectList.progress = save.progress;
							// Only the first four play time entries are carried over.
							for( int t = 0; t < 4; t++ ){
								effectList.playTime[t] = save.playTime[t];
							}
							loadLevel( stage, 1 );
							// fill the AI region of the map with its tile value
							int left = aiController.left;
							int top = aiController.top;
							int right = aiController.right;
							int bottom = aiController.bottom;
							int value = aiController.value;
							// Both bounds are inclusive, so left == right still fills one column.
							for( int ty = top; ty <= bottom; ty++ ){
								for( int tx = left; tx <= right; tx++ ){
									TileMap.setTile( tx, ty, value );
								}
							}
							// Stops this branch from running again once the load is done.
							frameCounter = 35;
							aiController.reset();
						}
					} else if( state == 50 ){
						int f = helpPage;
						// Window side in pixels is 12 per cell. The text area is 24 pixels
						// narrower.
						int i5 = 12 * f;
						int  sx = ( Renderer.width - i5 ) >> 1; 
						int  sy = ( Renderer.height - i5 ) >> 1;
						Actor2.drawWindow( sx, sy, f, f ,0 ,21);
						i5 -= 24;
						if( helpPage == 19 ) {
							// Here charsPerLine holds lines per page and frameIndex the page
							// shown, so the first line drawn is lines * page.
							int lines = charsPerLine;
							int page = frameIndex;
							int tx = sx + 12;
							sy += 14;
							canvas.drawShadowText(labels[ page ], tx, sy, canvas.rgb( 245, 98, 138),canvas.rgb( 92,  0, 43) );
							int color = canvas.rgb( 119, 0, 0);
							Renderer.textStyle = 3;Renderer.outlineColor= color;
							int lineHeight = Renderer.lineHeight;
							canvas.drawTextPage(mapName, lineHeight-1, 0, i5, lines * page, charsPerLine, screenHeight, tx, sy + 3 + lineHeight, canvas.rgb( 248, 174,0 ), 0);
						} else {
							if( helpPage == 1 ){
								String text = mapName = textLoader.getText(5);
								// Lines per page: with screenHeight 320 and lineHeight 16, (320 -
								// 48) / 16 - 1 = 16.
								charsPerLine = ( screenHeight - 48 ) / Renderer.lineHeight - 1;
								int lineCount = canvas.countLines(text,144);
								// Page count is rounded up: 40 lines at 16 per page gives 2 pages
								// plus 8 lines, so 3 pages.
								difficulty = lineCount / charsPerLine;
								if( lineCount % charsPerLine > 0 )
									difficulty++ ;
								labels = new String[ difficulty ];
								for ( int sY = 0; sY < difficulty; sY++) {
									labels[sY] = "\u64cd\u4f5c\u8aaa\u660e <"+( sY + 1 )+"/"+ difficulty +">";
								}
							}
							// The window grows 4 cells a frame from 1 (1, 5, 9, 13, 17) and stops
							// at 19, where the text is drawn. The page setup above runs only on
							// the first frame, at 1.
							if( ( helpPage += 4 ) > 19  )
								helpPage = 19;
						}
					} else if( state >= 60 && state <= 62 ){
						canvas.fillRect(  0, 0,Renderer.width,Renderer.height, canvas.rgb( 143, 47, 47 ) );
						GameImage bm = sprites.loadImage(26);
						// One more tile than fits whole, so a partial tile covers the right edge.
						int f = (Renderer.width / 40) + 1;							
						for( int i10 = 0; i10 < f; i10++ ){
							canvas.drawRegionTransformed( bm, 0, 0, 40, 40, (i10*40), 24, 0 );						
							canvas.drawRegionTransformed( bm, 0, 40,40,40,(i10*40), Renderer.height - 40 - 24, 0 );
						}
						int i5 = shakeTimer;
						if( i5 == 2 || i5 == 20 ) {
							int j = Renderer.width - 20;
							if( message != null )
								hp = canvas.drawScrollText( message, Renderer.lineHeight, 0, j, 0, mouseY, (Renderer.width-j)/2, daysElapsed+Renderer.height, 0xFFFFFF, 1 );
						}
						// The black bars are drawn after the scrolling text so it is hidden under
						// the top and bottom 24 pixels.
						canvas.fillRect(  0, 0,Renderer.width,24, 0);
						canvas.fillRect(  0, Renderer.height-24,Renderer.width,24, 0);
		                player.draw();
					} else if( state >= 80 && state < 90 ){
						if( state < 85 ) player.draw();
						else canvas.clearRect( 0, 0, viewWidth, screenHeight2, 0 );
					} else if( state >= 20 ){
						if( connected ) {
							drawMenu2();
							int current = autoSaveTicks;
							// State 21 moves to 23 on the next frame. State 23 grows boxSize by 4
							// and acts on hoverY.
							if( current != 21 ){
								if( current == 23 ){
									boxSize += 4;
									int b2 = hoverY;
									if( b2 == 0){				
										autoSaveTicks = 80;
									} else if( b2 == 1){				
										autoSaveTicks = 50;
									} else if( b2 == 4){		
										setPhase( 1, false, frameCounter );			
										setGameMode( 8 ,false);
										frameCounter = 300; 
										break menu;
									} else if( b2 == 5){
										break menu;
									}
								}
							} else {
								autoSaveTicks = 23;
							}
						} else {
							// cellSize must stay at most 7, the length of arr2, since both tables
							// are indexed by item number.
							int arr[] = { 0, 1, 2, 3, 5, 6, 7, 7 };					
							int arr2[] = { 0, 2, 8, 4, 6, 7, 7 };					
							int next = boxSize + 2;
							// The box grows 2 cells a frame up to 13. The items appear only once
							// it is full size and paused3 is set.
							if( next >= 13 ){ 
								boxSize = 13;
								paused3 = true;						
							} else if( next < 13 )
								boxSize = next; 
							int size = boxSize;
							int isa = (size * 12);
							int sx = ( Renderer.width - isa ) >> 1;
							int sy = ( Renderer.height - isa ) >> 1;
							int offset = (screenWidth - 156) / 12;
							int tx = sx + 54;
							// Centres cellSize rows of 19 pixels in a 156 pixel box. With cellSize
							// 5, (156 - 95) >> 1 = 30.
							int dy = sy + (( 156 - cellSize * 19 ) >> 1);
							int dx = dy - 3 + 5;
							Actor2.drawWindow( sx, sy, size, size , 0, 21);

							GameImage bm = sprites.loadImage(35);
							if( paused3 ) {
								for ( int ii = 0; ii < cellSize; ii++, dy+= 19 )
								{
									// Item 3 shows row 4 or 7 depending on running. The other
									// items take their row from arr2 while bit 1 of cursorX3 is
									// set, and from arr otherwise. Rows are 12 pixels tall in
									// image 35.
									int i5 = ii == 3 ? running ? 4 : 7 : ( cursorX3 & 2)!= 0?arr2[ii]:arr[ii];
									canvas.drawRegion( bm, 0, 12*i5 ,47,12,tx,dy  );
								} 
								tx -= 16;
								drawArrow( tx, menuSelection * 19 + dx - 2, 10, 0 ); 
							}
						}
					} else if( state == 10 ){
						int step = helpPage;
						if( step == 0 ){
							canvas.clearRect( 0, 0, screenWidth, screenHeight, 0 );
							if( GameData.options[ 9 ] == 1 )
								helpPage++;
							else
								helpPage = 2;
						} else if( step == 1 ){
							drawMenu2();
							if( player.isReady() )
								helpPage++;
						} else if( step == 2 ){
							autoSaveTicks = 20;
							helpPage = 1;
						}
						player.draw();
					}
					paused3 = false;
				}
			} else {
				switch( frameCounter ){ 
					case 5:
						if(  cheatLevel >= 10 ) {
							drawGameFrame();
							textLoader.draw();
							player.draw();
						}else if( cheatLevel != 0 ){
							canvas.clearRect( 0, 0, Renderer.fullWidth, Renderer.fullHeight, 0xFFFFFF);
							// logo fade: fade in, hold, fade out, hold
							switch( FadeState.state ){
								case 0:
									FadeState.state = 10;
									FadeState.alpha = 255;
									break;
								case 10:
									if( (FadeState.alpha -=30) <= 0 ){
										FadeState.alpha = 0;
										FadeState.state = 20;
										FadeState.timer = 30;
									}
									break;
								case 20:
									if( --FadeState.timer <= 0 )
										FadeState.state = 30;
									break;
								case 30:
									if( (FadeState.alpha +=30) >= 255 ){
										FadeState.alpha = 255;
										FadeState.state = 35;
										FadeState.timer = 30;
										FadeState.flags |= 1;
									}
									break;
								case 35:
									if( --FadeState.timer <= 0 )
										FadeState.state = 100;
									break;
							}
							GameImage bm = sprites.loadImage(1);
							canvas.drawImage( bm, (Renderer.fullWidth-bm.getWidth())/2, (Renderer.fullHeight-bm.getHeight())/2 );
							canvas.setAlpha( FadeState.alpha );
							canvas.drawImage( sprites.loadImage(228), 0,0 );
							canvas.setAlpha( 255 );
		
							int flags = FadeState.flags;
							if( (flags & 2 ) == 0 ){
								int sequence[] = FadeState.sequence;
								int step = FadeState.step;
								// Step advances only across zero entries, and bit 2 is set once it
								// passes the last one. A nonzero entry counts holdTimer down and
								// sends step back to 0 when it reaches 0.
								if( sequence[step] == 0 ){
									int nextStep = FadeState.step = step + 1;
									FadeState.holdTimer = 30;
									if( nextStep == sequence.length ) {
										FadeState.flags = flags | 2;
										FadeState.step = 0;
									}
								} else {
									if( FadeState.holdTimer > 0 ) 
										FadeState.holdTimer--;									
									if( FadeState.holdTimer == 0 )
										FadeState.step = 0;
								}
							}					
							// Bit 4 makes sound 22 play only once after bit 2 is set.
							if( (FadeState.flags & 2 ) != 0 && (FadeState.flags & 4 ) == 0 ){
								soundPlayer.play( 22 );
								FadeState.flags |= 4;
							}
						}
						break;
					case 300:
						drawResultScreen();
						break; 
					case 400:
						textLoader.draw();
						break; 
					case 1000:
						if (endTimer < 80) drawGameFrame();
						else player.draw();
						break;
					case 100:
						drawScreen2();
						break;  
					case 110:
						drawScreen();
						break;  
					case 90:
						updateScene();
						break; 
					case 700:
						// A value of 100 hides this dialog. The text depends on whether the value
						// is 20.
						if(  lastDigitX != 100 ){
							Actor2.drawWindow( ( Renderer.width - 228 ) / 2, ( Renderer.height - 156 ) / 2, 19, 13,0 ,21);
							String s = lastDigitX == 20 ? "\u6b63\u5728\u9023\u7dda..." : "\u662f\u5426\u8cfc\u8cb7\u5b8c\u6574\u7248 ?";
							canvas.drawShadowText( s, (Renderer.width - canvas.stringWidth(s) ) / 2 , 112, canvas.rgb(255, 255, 255), canvas.rgb(0, 0, 0) );	
							// A button is drawn 1.2 times larger while its key (7 or 8) is
							// touched.
							if( input.isTouched(7))
								canvas.drawScaled( sprites.loadImage(37), 156, 182, 1.2f, 1.2f );
							else
								canvas.drawImage( sprites.loadImage(37), 156, 182 );
							if( input.isTouched(8))
								canvas.drawScaled( sprites.loadImage(38), 306, 182, 1.2f, 1.2f );
							else
								canvas.drawImage( sprites.loadImage(38), 306, 182 );
						}					
						break;
					case 800: {
						int sx = ( Renderer.width - 120 ) / 2;
						int sy = ( Renderer.height - 60 ) / 2;
						Actor2.drawWindow( sx,sy, 10, 5,0 ,21);	
						String s = "\u8a66\u73a9\u7d50\u675f.";
						canvas.drawShadowText( s, (Renderer.width-canvas.stringWidth(s))/2, sy+16, canvas.rgb(255, 255, 255), canvas.rgb(0, 0, 0) );
						break;
					}
					default:
						if( frameCounter >= 18 ){
							drawGameFrame();
							textLoader.draw();
							player.draw();
						}
						break;
			    }
			}
			}
			// Drawn after either branch above, and also reached by "break menu".
			int mode = frameCounter;
			if( mode == 18 ){ 
				if (menuState < 5) {
                    // Below menuState 5 the view is cleared only for stages whose column 1 is
                    // positive.
                    if (GameData.stageTable[ stage ][ 1 ] > 0)
                        canvas.clearRect(0, 0, viewWidth, screenHeight2, 0);
                } else 	player.draw();	
      		} else if (mode == 200) {				
				if( phase2 == 10 ){
                    int sx = Renderer.width - 144 >> 1; 
                    int sy = Renderer.height - 168 >> 1;
                    Actor2.drawWindow( sx,sy, 12, 12,0 ,21);
					GameImage bm = sprites.loadImage(27);  
					if( bm != null ) {
						canvas.drawImage( bm, (( 144 - bm.getWidth() ) >> 1) + sx - 23, sy+22 );
						canvas.drawImage( bm, (( 144 - bm.getWidth() ) >> 1) + sx - 23, sy+50 );
						canvas.drawImage( bm, (( 144 - bm.getWidth() ) >> 1) + sx, sy+76 );
					}
					int top = sy - 4;
					sprites.drawSprite( 3, 5, sx+50, top, 0 );
					sprites.drawSprite( 3, 8, sx+15, sy+16, 0 );
                    drawScore( sx + 100, sy + 25, armyCount, 1,0);
                    sprites.drawSprite( 3, 7, sx+18, sy+44, 0 );
                    // Reward row is chosen by column 6 of the stage. Column 1 is drawn as a score,
                    // columns 2 to 4 are item ids and columns 5 to 7 their counts.
                    drawScore( sx + 96, sy + 53, GameData.rewardTable[ GameData.stageTable[actionCount][6] ][1], 1,0);
                    sprites.drawSprite( 3, 4, sx+120, sy+53, 0 );                	
                    sprites.drawSprite( 3, 6, sx+42, sy+70, 0 );    
                    ItemInfo ii = new ItemInfo();
                    for ( int i5 = 0; i5 < 3; i5++) {
						// An item id of 0 leaves that reward line empty.
						if( GameData.rewardTable[ GameData.stageTable[actionCount][6] ][ i5+2 ] > 0 ){
							gameData.loadItem( GameData.rewardTable[ GameData.stageTable[actionCount][6] ][ i5+2 ], ii); 								
							sprites.drawSprite( ii.iconSheet, ii.iconIndex, sx+42, top+98 + (i5*13), 0 ); 
							drawScore( sx + 116, sy + 100+(i5*13), GameData.rewardTable[ GameData.stageTable[actionCount][6] ][ i5+5 ], 1,0);
						}
					}  
				}
				player.draw();
			} else if (mode == 7777 ) {
				int sx = Renderer.width - 288 >> 1;
				int sy = Renderer.height - 144 >> 1;
				Actor2.drawWindow( sx,sy, 24, 12,0 ,21);	
				String s = "\u8cfc\u8cb7\u5b8c\u6574\u7248?";
				canvas.drawShadowText( s, sx + (( 288 - canvas.stringWidth(s)) >> 1),sy+24 ,0xFFFFFF, canvas.rgb(20,0,200) );
			} else if (mode == 9999 ) {
			    canvas.clearRect( 0, 0, Renderer.width, Renderer.height, 0);
                if (creditsState == 0) {
                	// scrolling credits text, faster while a scroll key is held
                    Renderer.textStyle = 6;
                    Renderer.outlineColor = colorSecondary;
                    int j2 = Renderer.width - 20;
                    int lines = canvas.countLines(GameData.creditsText, j2);
                    // Text starts one screen height below the top and scrolls up as ammo falls.
                    // The line count returned is kept in endCounters[0].
                    endCounters[0] = canvas.drawScrollText(GameData.creditsText, Renderer.lineHeight, 0, j2, 0, lines, (Renderer.width - j2) / 2, ammo + Renderer.height, colorAccent, 1);
                    // Scrolls 1 pixel a frame, or 9 while key 12 or 23 is held.
                    if  (!input.isTouched(12) && !input.isTouched(23) ){
                        ammo--;
                    }else{
                        ammo -= 9;
                    }
                } else if (creditsState == 10) {
                    GameImage bm = sprites.loadImage(13);
                    canvas.drawImage(bm, (Renderer.width - bm.getWidth()) / 2, (Renderer.height - bm.getHeight()) / 2);
                }
			}
		}  
		else canvas.clearRect(0, 0, viewWidth, screenHeight2, 0);
		if( GameData.options[ 8 ] == 1 ){
            long cc = System.currentTimeMillis() - 0L; 
            drawNumber( 40, 10, (int)( 1000L / (cc < 41L ? 41L : cc )), 1 );
        }  
		// Filled on first use. effectQueues must be at least as long as input.count, since the
		// entries are indexed by actor.
		if( effectQueues[ 0 ] == null )
			for (int ii = 0; ii < effectQueues.length; ii++) 
				effectQueues[ ii ] = new Effect();

		for ( int i5 = 0; i5 < input.count; i5++ ) {
		
			Actor bn = input.actors[i5];		
			int flags = bn.flags;
			// Only actors with the top flag bit set are drawn, and sprite id 0 is skipped.
			if( (0x80000000 & flags) == 0 ) continue;
			int index = bn.spriteId;
   
			if( index == 0 ) continue;			
			Effect ac = effectQueues[ i5 ];
			// This flag draws two layers, frame and frame + 10. Each layer adds frameOffset while
			// any of keys 19 to 22 is active.
			if( (flags & 0x01000000) != 0 ) {
				ac.sprite = index;
				ac.frame = bn.frame + 0;
				
				if( input.isActive(19) || input.isActive(20) || input.isActive(21) || input.isActive(22)){
					ac.frame = bn.frame + 0 + bn.frameOffset;
				}
				camera.prepare( ac, null );
				drawActor( ac, bn.x, bn.y, 0,0 );
				ac.sprite = bn.spriteId;				
				ac.frame = bn.frame + 10;
				
				if( input.isActive(19) || input.isActive(20) || input.isActive(21) || input.isActive(22)){
					ac.frame = bn.frame + 10 + bn.frameOffset;
				}
				camera.prepare( ac, null );
				drawActor( ac, bn.x, bn.y, 0,0 );
			} else {
				ac.sprite = index;									
				ac.frame = bn.frame; 
				// The next frame is shown while the actor's own key is active.
				if( input.isActive( bn.keyId )) {
					ac.frame++;
				}
				camera.prepare( ac, null );
				drawActor( ac, bn.x, bn.y, 0,0 );
			}
			
		}   		
 
		// play time: ticks, seconds, minutes, hours
		byte time[] = effectList.playTime;
    	// Index 3 wraps after 24, so 25 calls make one second. Seconds and minutes wrap at 59, and
    	// hours stop at 99, which keeps every entry within a byte.
    	time[3]++; 
    	if ( time[3] > 24 ){
    		time[3] = 0;
    		time[0]++;
    	}
    	if ( time[0] > 59 ){
    		time[0] = 0;
    		time[1]++;
    	}
    	if ( time[1] > 59 ){
    		time[1] = 0;
    		time[2]++;
    	}
    	if ( time[2] > 99 ){			
    		time[2] = 99;
    	}     
    }  

}
