package com.dalrevan.NabisWarCN;
import android.content.Context;
import android.graphics.Paint;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import assets.BitmapBank;
import app.draw.BitmapHolder;
import app.draw.Canvas;
import app.draw.Engine;
import app.draw.FrameTimer;
import engine.SoundPlayer;
import java.util.Random;
import region.RegionChecker;

public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    public static Context appContext;
    public static int screenWidth;
    public static int screenHeight;

    public static boolean isSoundEnabled = false;
    public static boolean paused = false;
    public static boolean paused2 = false;
    public int speed = 1;

    static SoundPlayer soundPlayer = new SoundPlayer();
    static Engine input = new Engine();
    static Canvas canvas        = new Canvas();
    static FrameTimer frameTimer    = new FrameTimer();
    static GraphicsLoader sprites     = new GraphicsLoader();
    static StageData gameData     = new StageData();
    static ScriptRunner camera      = new ScriptRunner();
    static ItemData[] particles     = new ItemData[20];

    static MessageWindow textLoader  = new MessageWindow();

    static Section dialog       = new Section();
    int phase = 0;

    byte difficulty2 = 3;

    private SurfaceHolder surfaceHolder;
    private GameThread gameLoop;
    private TextView statusText;
    private Paint paint;
    static byte[] configData = new byte[]{1, -1, 3, 0, 0, 0, 0, 0};
    Effect player = new Effect();
    MathUtil aiController = new MathUtil();
    static byte[] aiData;

    static BitmapBank stringTable = new BitmapBank();
    Random random = new Random();
    int pendingDelay;

    private int frameCounter = 0;
    static int[][] factionBonus;
    int coins = 0;
    int scrollY = 0;
    int cursorX3 = 0;
    int cursorY3 = 0;
    int lastInput = 0;
    boolean paused3 = false;
    int viewWidth = Canvas.width;
    int screenHeight2 = Canvas.height;
    int cameraX2 = 0;
    boolean dirty2 = false;
    boolean running = true;
    boolean dirty3 = false;
    MapRenderer camera2 = new MapRenderer();
    int unitCount = 0;
    TrackState[] units = new TrackState[128];
    Buffer effectList = new Buffer();
    FrameInfo[] effects = new FrameInfo[64];
    int frameDelay = 4;
    int[] endCounters = new int[6];
    static RegionChecker audioState = new RegionChecker(1);
    int comboCount = 0;
    int actionMask = 2;
    int animTick = 0;
    int[][] terrainMap;
    int[][] tileFlags2;
    int[][] colorMap;

    int hitIndex;
    int menuIndex;
    final int[] allyIds;

    int cameraX3;
    int animationFrame;
    int[] armyCounts;
    int[] enemyX;
    static TrackState selectedUnit;
    int bombCount;
    int cameraY2;
    int bossTimer2;
    int combatMode;

    /**
     * Builds the whole runtime in a fixed order. Canvas must be initialised before
     * Canvas.width/height are read, the save file read before sound and difficulty are set, and
     * misc.dat parsed before frameData[10] is used for frameDelay.
     */
    private void initGame() {
        setFocusable(true);
        System.out.println("start app:");
        GameActivity.paused2 = false;
        GameActivity.paused = false;
        GameActivity.input.reset();
        if (!isSoundEnabled) {
            isSoundEnabled = true;
        }
        int actual_screenWidth = NabisWar.instance.screenWidth;
        int actual_screenHeight = NabisWar.instance.screenHeight;
        int display_width = 480;
        int display_height = 320;
        // Drawing uses a fixed 480x320 logical surface, which the canvas maps onto the real screen
        // size.
        GameActivity.canvas.init(actual_screenWidth, actual_screenHeight, display_width, display_height, true);
        GameActivity.canvas.setClip(0, 0, display_width, display_height);

        dirty2 = false;
        setGameState(1);
        input.init(appContext);
        for (int i = 0; i < 55; i++) {
            Engine.indexes[i] = i;
        }
        // The field initialisers copied Canvas.width/height before init ran. These refresh them
        // from the initialised canvas.
        screenWidth = viewWidth = Canvas.width;
        screenHeight = screenHeight2 = Canvas.height;
        soundPlayer.load(appContext, new int[]{
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                -1, -1, -1, -1, -1, 20, 21, 22, 23, 24, 25, 26, 27,
                -1, -1, -1, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
                48, 49, 50, 51, 52, 53, 54, 55, 56, 57
        });
        Context context = appContext;
        if (RegionChecker.regionCode < 0) {
            // "phone" is the telephony service. SIM state 5 is ready. This lookup runs only while
            // regionCode is negative.
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            int simState = tm.getSimState();
            if (simState == 5) {
                String name = tm.getSimCountryIso();
                System.out.println("Locale code:" + name);
                if (name.equals("tw")) {
                    RegionChecker.regionCode = 1;
                }
            }
        }
        RegionChecker.regionCode = 1;
        int lengthStuff = configData.length;
        boolean exi = Engine.initSaveFile("cfg");
        byte[] rd = configData;
        // rd is configData itself, so the read and the defaults below update the shared static
        // array.
        Engine.readFile(rd, rd.length);
        // Defaults are applied after the read, so on first run they win over whatever readFile
        // left in those bytes.
        if (!exi) {
            rd[0] = 1;
            rd[4] = 3;
            Log.d("first", "initial!");
        }
        label0:
        {
            // Byte 0 equal to 1 sets running, which is what enables the sound player below.
            if (rd[0] == 1) {
                running = true;
                break label0;
            }
            running = false;
        }
        // Byte 4 is the difficulty, 3 when no save file existed.
        difficulty2 = rd[4];
        canvas.configure(20, false);

        soundPlayer.prepare();
        soundPlayer.setEnabled(running);
        frameTimer.start();
        frameTimer.setInterval(24L);

        GraphicsLoader.resources = input;
        GraphicsLoader.renderer = canvas;
        // Caches are emptied before System.gc so the dropped bitmaps can be collected. Errors from
        // the sleep are ignored.
        for (int i = 0; i < GraphicsLoader.imageCache.length; i++) {
            GraphicsLoader.imageCache[i] = null;
            GraphicsLoader.tintedImageCache[i] = null;
        }
        for (int i = 0; i < GraphicsLoader.spriteCache.length; i++) {
            sprites.unload(i);
        }
        for (int index = 0; index < 4; index++) {
            GraphicsLoader.imageChunks[index] = null;
        }
        for (int chunkIndex = 0; chunkIndex < GraphicsLoader.pakChunks.length; chunkIndex++) {
            GraphicsLoader.pakChunks[chunkIndex] = null;
        }
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception err) {
        }

        // The message windows share the same canvas, loader, timer, input, script runner, sound
        // and stage objects as the rest of the game.
        textLoader.init(canvas, sprites, frameTimer, input, camera, soundPlayer, gameData);

        for (int i2 = 0; i2 < 2; i2++) {
            dialog.windows[i2] = new MessageWindow();
            dialog.windows[i2].init(canvas, sprites, frameTimer, input, camera, soundPlayer, gameData);
        }
        dialog.width = Canvas.width;
        dialog.height = Canvas.height;

        MapRenderer.init(input, sprites, units, canvas, effects);

        byte[] frameBytes = StageData.frameBytes;
        // The expanded size is read as an int at offset 4 of the packed data. On failure only a
        // message is printed and loading continues.
        if (!Engine.expandRle(frameBytes, new byte[Engine.readInt(frameBytes, 4)])) {
            System.out.println("checksum error!");
        }
        byte[] pathData = StageData.pathBytes;
        if (!Engine.expandRle(pathData, new byte[Engine.readInt(pathData, 4)])) {
            System.out.println("checksum error!");
        }

        // This must be set before StageData.label is read through tileRef.getText below.
        gameData.tileRef = textLoader;
        byte[] data1 = input.loadData("misc.dat");

        // Each table: its offset is in the header, the entry count at offset + 2,
        // and the records start at offset + 4, each led by a two-byte tag.
        int base = Engine.readShort(data1, 0);
        // `+` binds tighter than `&`, so this reads the byte as unsigned: -1 gives 255. A table
        // therefore holds at most 255 entries.
        int count = data1[base + 2] + 256 & 0xff;
        StageData.mapHeights = new short[count][];
        int pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            // A record with an unexpected tag ends the table. The rows after it stay null here,
            // and stay zero in the tables allocated with fixed columns.
            if (tag != 1) {
                break;
            }
            StageData.mapHeights[i] = new short[11];
            int dataOffset = 0;
            for (int i2 = 0; i2 < 11; i2++) {
                // columns 4 and 5 are two-byte values, the others single bytes
                if (i2 != 4 && i2 != 5) {
                    StageData.mapHeights[i][i2] = (short) (data1[base + pos + dataOffset] + 256 & 0xff);
                    dataOffset++;
                } else {
                    StageData.mapHeights[i][i2] = Engine.readShort(data1, base + pos + dataOffset);
                    dataOffset += 2;
                }
            }
            // 13 bytes of data follow each tag: nine single bytes plus two two-byte values (9 +
            // 2*2).
            pos += 13;
        }

        base = Engine.readShort(data1, 4);
        count = data1[base + 2] + 256 & 0xff;
        StageData.mapFlags = new short[count][];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            if (tag != 10) {
                break;
            }
            // 36 two-byte values, 72 bytes per record.
            StageData.mapFlags[i] = new short[36];
            for (int i2 = 0; i2 < 36; i2++) {
                StageData.mapFlags[i][i2] = Engine.readShort(data1, base + pos);
                pos += 2;
            }
        }

        base = Engine.readShort(data1, 6);
        StageData.frameData = new byte[28];
        for (int i = 0; i < 28; i++) {
            // Copied as-is from offset + 2, with no count or tag check.
            StageData.frameData[i] = data1[base + 2 + i];
        }

        base = Engine.readShort(data1, 16);
        count = data1[base + 2] + 256 & 0xff;
        StageData.mapCodes = new short[count][5];
        StageData.mapIndex = new int[256][4];
        // Codes that never appear in the table keep 10 in their first column.
        for (int i = 0; i < 256; i++) {
            StageData.mapIndex[i][0] = 10;
        }
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            if (tag != 60) {
                break;
            }
            for (int i2 = 0; i2 < 5; i2++) {
                StageData.mapCodes[i][i2] = Engine.readShort(data1, base + pos + i2);
                pos += 2;
            }
            for (int i3 = 0; i3 < 4; i3++) {
                // The code in column 0 indexes mapIndex directly, so it must be in 0..255.
                StageData.mapIndex[StageData.mapCodes[i][0]][i3] = StageData.mapCodes[i][i3 + 1];
            }
        }

        base = Engine.readShort(data1, 8);
        count = data1[base + 2] + 256 & 0xff;
        StageData.mapWidths = new short[count][4];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            if (tag != 21) {
                break;
            }
            int at = base + pos;
            StageData.mapWidths[i][0] = Engine.readShort(data1, at + 0);
            StageData.mapWidths[i][1] = Engine.readShort(data1, at + 2);
            StageData.mapWidths[i][2] = Engine.readShort(data1, at + 4);
            StageData.mapWidths[i][3] = Engine.readShort(data1, at + 6);
            // Four two-byte values, 8 bytes per record.
            pos += 8;
        }

        base = Engine.readShort(data1, 2);
        count = data1[base + 2] + 256 & 0xff;
        StageData.tileIds = new int[count][9];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            if (tag != 20) {
                break;
            }
            int at = base + pos;
            StageData.tileIds[i][0] = Engine.decodeValue(Engine.readShort(data1, at + 0));
            StageData.tileIds[i][1] = Engine.decodeValue(Engine.readShort(data1, at + 2));
            for (int i2 = 2; i2 < 8; i2++) {
                StageData.tileIds[i][i2] = Engine.readShort(data1, at + i2 * 2);
            }
            // Eight two-byte values, 16 bytes. Column 8 of each row is never written and stays 0.
            pos += 16;
        }

        base = Engine.readShort(data1, 12);
        count = data1[base + 2] + 256 & 0xff;
        StageData.tileFlags = new int[count][2];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            if (tag != 65) {
                break;
            }
            int at = base + pos;
            StageData.tileFlags[i][0] = Engine.readShort(data1, at + 0);
            StageData.tileFlags[i][1] = Engine.readShort(data1, at + 2);
            // Tag-65 tables here and below share this layout: two two-byte values, 4 bytes per
            // record.
            pos += 4;
        }

        base = Engine.readShort(data1, 24);
        count = data1[base + 2] + 256 & 0xff;
        StageData.tileHeights = new int[count][2];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            if (tag != 65) {
                break;
            }
            int at = base + pos;
            StageData.tileHeights[i][0] = Engine.readShort(data1, at + 0);
            StageData.tileHeights[i][1] = Engine.readShort(data1, at + 2);
            pos += 4;
        }

        base = Engine.readShort(data1, 26);
        count = data1[base + 2] + 256 & 0xff;
        StageData.tileOffsets = new int[count][2];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            if (tag != 65) {
                break;
            }
            int at = base + pos;
            StageData.tileOffsets[i][0] = Engine.readShort(data1, at + 0);
            StageData.tileOffsets[i][1] = Engine.readShort(data1, at + 2);
            pos += 4;
        }

        base = Engine.readShort(data1, 28);
        count = data1[base + 2] + 256 & 0xff;
        StageData.tileAttrs = new int[count][2];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            if (tag != 65) {
                break;
            }
            int at = base + pos;
            StageData.tileAttrs[i][0] = Engine.readShort(data1, at + 0);
            StageData.tileAttrs[i][1] = Engine.readShort(data1, at + 2);
            pos += 4;
        }

        base = Engine.readShort(data1, 14);
        count = data1[base + 2] + 256 & 0xff;
        StageData.tileLayer = new int[count][3];
        pos = 4;
        for (int i = 0; i < count; i++) {
            short tag = Engine.readShort(data1, base + pos);
            pos += 2;
            if (tag != 30) {
                break;
            }
            for (int i2 = 0; i2 < 3; i2++) {
                StageData.tileLayer[i][i2] = Engine.readShort(data1, base + pos);
                pos++;
            }
        }

        StageData.spawnData = input.loadData("skill.dat");
        byte[] colors = input.loadData("color.dat");

        StageData.tileGrid = new int[20][][];
        for (int i = 0; i < 20; i++) {
            base = Engine.readShort(colors, i * 2);
            // 32767 at a table's offset marks it absent, and tileGrid[i] stays null.
            if (Engine.readShort(colors, base) != 32767) {
                count = colors[base + 2] + 256 & 0xff;
                StageData.tileGrid[i] = new int[count][2];
                pos = 4;
                for (int i2 = 0; i2 < count; i2++) {
                    short tag = Engine.readShort(colors, base + pos);
                    pos += 2;
                    if (tag != 10) {
                        break;
                    }
                    // two colours per entry, each stored as three RGB bytes
                    int at = base + pos;
                    int red = colors[at + 0] + 256 & 0xff;
                    int green = colors[at + 1] + 256 & 0xff;
                    // Packs red, green and blue as 0xRRGGBB. Bytes 0x12, 0x34, 0x56 give 0x123456.
                    StageData.tileGrid[i][i2][0] = colors[at + 2] + 256 & 0xff | (green << 8 | red << 16);
                    StageData.tileGrid[i][i2][1] = (colors[at + 3] + 256 & 0xff) << 16
                            | (colors[at + 4] + 256 & 0xff) << 8
                            | colors[at + 5] + 256 & 0xff;
                    pos += 6;
                }
            }
        }

        StageData.label = gameData.tileRef.getText(2);
        StageData.cachedFrames = input.loadData("item.dat");
        StageData.pathData = input.loadData("shops.dat");
        StageData.eventData = input.loadData("lv.dat");
        camera.loader = input;

        Effect.screen = canvas;
        Effect.canvas = sprites;
        player.mode = 11;
        player.mode = 10;

        // Relies on misc.dat having filled frameData above.
        frameDelay = StageData.frameData[10];

        aiData = null;
        aiData = input.loadData("ai.dat");

        for (int i = 0; i < 20; i++) {
            particles[i] = new ItemData();
        }

        frameCounter = 0;
        gameLoop = NabisWar.instance.adManager;

        statusText = new TextView(appContext);
        statusText.setTextColor(0xFF8888FF);
        statusText.setTextSize(24.0F);
        statusText.setVisibility(View.INVISIBLE);

        paint = new Paint();
        paint.setTextSize(14.0F);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    /**
     * Draws one actor and then, recursively, its child chain. A null actor draws nothing. An actor
     * whose chain loops back to itself would recurse without end.
     */
    static void drawActor(Actor actor, int screenX, int screenY, int flipX, int group) {
        if (actor == null) {
            return;
        }

        // Bit 256 of posY writes the actor's scale and alpha into the shared Canvas statics.
        // Nothing here resets them, so they remain in effect for later draws.
        if ((actor.posY & 256) != 0) {
            Canvas.scale = actor.scale;
            Canvas.alpha = actor.alpha;
        }

        int offR = 0;
        int offG = 0;
        int offB = 0;

        // Bits 0 or 2 (mask 5) of flipX tint by faction. This needs group >= 1 and factionBonus
        // loaded. Otherwise the tint is 0,0,0, and because setTint always runs, an earlier tint is
        // cleared.
        if ((flipX & 5) != 0) {
            offR = factionBonus[group - 1][0];
            offG = factionBonus[group - 1][1];
            offB = factionBonus[group - 1][2];
        }

        sprites.setTint(offR, offG, offB);
        // Bits 1 or 3 (mask 10) select the group's colour table. tileGrid[group] is null for a
        // group whose table in color.dat was marked 32767. The colorMap is not changed when these
        // bits are clear.
        if ((flipX & 10) != 0) {
            GraphicsLoader.colorMap = StageData.tileGrid[group];
        }

        // Speeds above 1000 name an animation rather than an image. For example, 1007 draws
        // animation 7.
        if (actor.speed > 1000) {
            int spriteCode = actor.speed - 1000;
            int frameNum = actor.frame;
            int posX = actor.valueA + screenX;
            int posY = actor.valueB + screenY;
            int flip = actor.posY;
            int paletteGroup = group;
            sprites.drawAnimation(spriteCode, frameNum, posX, posY, flip, flipX, paletteGroup);
        } else {
            // This branch returns early, so a pending sound in angle is not played and the child
            // is not drawn.
            if ((actor.state & 8) != 0) {
                int actorId = actor.speed;
                int xPos = actor.hitX;
                int yPos = actor.hitY;
                int flip = actor.delay;
                int xOff = actor.duration;
                int actorX = actor.valueA;
                int actorY = actor.valueB;
                int depth = actor.posY;
                sprites.drawImageRegion(actorId, xPos, yPos, flip, xOff,
                    screenX + actorX, screenY + actorY, depth, flipX);
                return;
            } else if ((actor.state & 2) == 0) {
                int actorId = actor.speed;
                int xPos = actor.velX;
                int yPos = actor.velY;
                int flip = actor.delay;
                int xOff = actor.duration;
                int actorX = actor.valueA;
                int actorY = actor.valueB;
                int depth = actor.posY;
                sprites.drawImageRegion(actorId, xPos, yPos, flip, xOff,
                    screenX + actorX, screenY + actorY, depth, flipX);
            } else {
                // Frames are stacked vertically, each duration pixels tall. Frame 3 with duration
                // 16 starts at source y 48.
                sprites.drawImageRegion(actor.speed, 0,
                    actor.frame * actor.duration, actor.delay, actor.duration,
                    screenX + actor.valueA, screenY + actor.valueB, actor.posY, flipX);
            }
        }

        // Clearing angle after playing makes each queued sound fire once, not on every frame.
        if (actor.angle != 0) {
            soundPlayer.play(actor.angle);
            actor.angle = 0;
        }

        if (actor.child != null) {
            Actor child = actor.child;
            // Child offsets are relative to the parent's screen position. Flags and group are
            // passed as 0, so a child is never tinted or recoloured.
            int childX = child.rangeX + screenX;
            int childY = child.rangeY + screenY;
            drawActor(child, childX, childY, 0, 0);
        }
    }

    void drawMenu() {
        // The menu shows only while bit 1 of cursorX3 is set and the AI controller has no target.
        if ((cursorX3 & 2) != 0 && aiController.target == null) {
            MessageWindow.drawFrame(10, 4, 4, 8, 0, 22);
            BitmapHolder bg = sprites.getImage(27);
            // Rows are 19 pixels apart. menuIndex 2 puts the highlight at y 56 (2*19 + 18).
            int y = ((menuIndex * 19 + 2) + 4) + 12;
            canvas.drawImage(bg, -21, y);

            for (int i = 0; i < 4; i++) {
                int icon = allyIds[i];
                int y2 = (i * 19 + 4) + 11;
                sprites.drawSprite(1, icon, 21, y2, 0);
            }

            // Selections of 10 and above shift the arrow by 8 pixels.
            int offset = hitIndex < 10 ? 0 : 8;
            int markerY = ((menuIndex * 19 + 2) + 4) + 11;
            drawArrow(6, markerY, 0, offset);

            if (hitIndex == 40) {
                int cx = (Canvas.width - 48) / 2;
                int cy = (Canvas.height - 60) / 2;
                MessageWindow.drawFrame(cx, cy, 4, 5, 0, 22);
                int iconX = cx + 11;
                int iconY = cy + 12;
                sprites.drawSprite(1, 8, iconX, iconY, 0);
                iconY = cy + 30;
                sprites.drawSprite(1, 10, iconX, iconY, 0);
                int arrowX = cx - 3;
                // Arrow rows in this box are 18 pixels apart, selected by endCounters[0].
                int arrowY = cy + 13 + endCounters[0] * 18;
                drawArrow(arrowX, arrowY, 0, 0);
            }

            if (hitIndex == 60) {
                MessageWindow.drawFrame(56, 127, 9, 4, 0, 22);
                BitmapHolder icon1 = sprites.getImage(31);
                canvas.drawImage(icon1, 69, 138);
                BitmapHolder icon2 = sprites.getImage(37);
                canvas.drawImage(icon2, 114, 155);
                BitmapHolder icon3 = sprites.getImage(38);
                canvas.drawImage(icon3, 139, 155);
                // Arrow columns here are 25 pixels apart, starting at x 102.
                int arrowX = 102 + endCounters[0] * 25;
                int arrowY = 155;
                drawArrow(arrowX, arrowY, 0, 0);
            }
        }
    }

    boolean isActionPressed() {
        // Either key 19 or key 9 counts as the action key.
        return input.isPressed(19, actionMask) || input.isPressed(9, actionMask);
    }

    void drawCursor(int x, int y, int frame) {
        BitmapHolder sprite = sprites.getImage(39);
        // Nothing is drawn until image 39 is loaded.
        if (sprite == null) {
            return;
        }
        // tick & 7 cycles 0..7, so idx >> 2 is 0 for four ticks and 1 for the next four. This bobs
        // the cursor by one pixel. Frame 0 uses the top 4-pixel strip and moves down; the other
        // frame uses the strip at y 4 and moves up.
        int idx = FrameTimer.tick & 7;
        if (frame == 0) {
            canvas.drawRegion(sprite, 0, 0, 7, 4, x, y + (idx >> 2), 0);
        } else {
            canvas.drawRegion(sprite, 0, 4, 7, 4, x, y - (idx >> 2), 0);
        }
    }

}
