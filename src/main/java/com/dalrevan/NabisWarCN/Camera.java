/*
 * Holds one isometric tile map in static state and draws it. loadMap reads a compressed map asset
 * into per-cell stack references, a stack lookup table and a tileData layer. It also allocates
 * byte layers for units, marks, effects and loot, which the bounds-checked getters and setters
 * read and write by cell through rowOffsets. loadMap then runs setTileSize, initIsoTables and
 * computeViewport, which fix the screen offset tables and the cull window. drawMap walks that
 * window from the highest column down in each row and decodes each cell's tile stack, loading tile
 * and object images from .til and .obj packs into 128-entry caches on first use, then draws
 * markers, effects and actors over it; init must run first because drawMap uses the engine, sprite
 * sheet, canvas and actor and effect arrays it stores.
 */
package com.dalrevan.NabisWarCN;

import app.draw.BitmapHolder;
import app.draw.Canvas;
import app.draw.Engine;
import java.io.InputStream;

/**
 * Every member is static, so there is one map and one view at a time; reset and loadMap replace
 * the shared layers and caches in place.
 */
public class Camera {

    private static Engine resourceLoader;
    private static SpriteSheet spriteSource;
    /**
     * A unit layer value v above 0 refers to actors[v - 1]; drawMap writes screenX, screenY and
     * the cell fields back into these objects.
     */
    private static TrackState[] actors;
    /**
     * An effect layer value v above 0 refers to effects[v - 1], whose hitX and hitY drawMap sets
     * to the cell's draw point.
     */
    private static Projectile[] effects;
    private static Canvas drawer;

    // ------------------------------------------------------------------
    // Map state / handles
    // ------------------------------------------------------------------

    public static int mapId;
    public static int mapWidth;
    public static int mapHeight;
    private static boolean loaded;

    public static int tileWidth;
    public static int tileHeight;
    public static int rowPitch; // pixel height of one stack level
    public static int heightOffsetX;
    public static byte tileSetId; // .til file set
    public static byte objSetId; // .obj file set

    private static byte[] tileLookup; // 瓦片查找表：tileRefs[i] 是该瓦片在 tileLookup 中的起始索引
    private static byte[] tileSavedUnits; // a unit index + 1 put aside from tileUnits
    private static byte[] tileUnits; // index + 1 of the unit on each cell, 0 for none
    /**
     * Bits 0 to 2 choose a marker sprite through markerSprites, the 8 flag draws the cursor sprite
     * and the shared actor, and the 0x40 flag draws sprite 94.
     */
    private static byte[] tileMarks; // Map tile attribute layers
    /**
     * Effect index + 1, drawn after the cell's object and before its actors.
     */
    private static byte[] tileLowerEffects;
    /**
     * Effect index + 1, drawn after the cell's units so it lands on top of them.
     */
    private static byte[] tileUpperEffects;
    private static byte[] tileHiddenUnits;
    /**
     * Actor index + 1 of an actor placed from its stored cellX, cellY and cellStep rather than
     * from this cell.
     */
    private static byte[] tileAttr5;
    /**
     * Actor index + 1 of an actor drawn at this cell's stack top without its offsetX and offsetY.
     */
    private static byte[] tileAttr6;
    /**
     * A positive value draws sprite 94 over the cell.
     */
    private static byte[] tileLoot;
    private static byte[] stackHeights; // stack height of each cell
    /**
     * One byte per cell from its own compressed block; getTileData reads it as 0 to 255.
     */
    public static byte[] tileData;

    private static short[] rowOffsets; // rowOffsets[y] = y * mapWidth

    // Cached raw tile/object packages (.til / .obj)
    private static byte[] tilePackData;
    /**
     * Both packs load on first need in drawMap and are dropped by loadMap, so a new map reads the
     * packs of its own tileSetId and objSetId.
     */
    private static byte[] objPackData;

    private static int[] stepTable; // Step-offset lookup table: stepTable[k] = k * rowPitch

    /**
     * Sub-tile scroll amounts set by computeViewport; drawMap subtracts both from originX.
     */
    public static int remainderX;
    public static int remainderY;

    public static int viewPixelX; // 在当前瓦片内的像素均分
    public static int viewPixelY;

    /** Cull rectangle edges */
    public static int cullLeft;
    public static int cullTop;
    public static int cullBottom;
    /**
     * Per cell, the start index of that cell's stack in tileLookup, read from the first mapWidth *
     * mapHeight shorts of the unpacked map data.
     */
    private static int[] tileRefs;

    /**
     * Counts drawMap calls that find a loaded map.
     */
    static int frameCounter = 0;
    /**
     * Maps the low three bits of tileMarks to sprite ids for the cell marker. Entry 0 is never read,
     * because a marker of 0 draws nothing.
     */
    static int[] markerSprites = { 0, 93, 92, 94, 97, 97, 97 };

    // ------------------------------------------------------------------
    // 清空地图资源
    // ------------------------------------------------------------------

    public static void reset() {
        loaded = false;
        mapId = 0;
        mapWidth = 0;
        mapHeight = 0;
        tileWidth = 0;
        tileHeight = 0;
        rowPitch = 0;
        tileSetId = 0;
        objSetId = 0;

        tileLookup = null;
        tileSavedUnits = null;
        tileUnits = null;
        tileMarks = null;
        tileLowerEffects = null;
        tileUpperEffects = null;
        tileHiddenUnits = null;
        tileAttr5 = null;
        tileAttr6 = null;
        tileLoot = null;
        stackHeights = null;
        tileData = null;

        rowOffsets = null;

        for (int i = 0; i < tileCache.length; i++) {
            tileCache[i] = null;
        }

        clearCache();

        isoXOffsets = null;
        isoYOffsets = null;

        cullLeft = 0;
        cullTop = 0;
        cullBottom = 0;
    }

    /**
     * Stores the engine and shared arrays, widens the row spans and resets the map. The spans are
     * shifted in place, so a second call widens them again by the same amounts.
     */
    public static void init(Engine loader, SpriteSheet spriteSheet, TrackState[] actorList, Canvas canvas,
            Projectile[] effectList) {
        resourceLoader = loader;
        spriteSource = spriteSheet;
        actors = actorList;
        drawer = canvas;
        effects = effectList;
        // After the shift the first window row runs from offset 12 - 9 = 3 to 12 + 14 = 26, and
        // the narrowest left edge becomes 2 - 9 = -7.
        for (int i = 0; i < isoLeftSpan.length; i++) {
            isoLeftSpan[i] -= 9;
            isoRightSpan[i] += 14;
        }
        reset();
    }

    /**
     * Indexed by positive tile ids and object slots, both at most 127, so 128 entries cover every
     * id the stack bytes can hold.
     */
    private static BitmapHolder[] tileCache = new BitmapHolder[128];
    private static BitmapHolder[] objectCache = new BitmapHolder[128];
    /**
     * Per object slot, the draw offsets read from the .obj record; clearCache zeroes them along
     * with the images.
     */
    private static int[] objOffsetX = new int[128];
    private static int[] objOffsetY = new int[128];
    /**
     * Half the image width and the full image height per tile id, stored as bytes, so they keep
     * their value only for widths up to 255 and heights up to 127.
     */
    private static byte[] tileOffsetX;
    private static byte[] tileOffsetY;

    public static int tileCountX; // same value as mapWidth
    public static int tileCountY; // same value as mapHeight

    public static int tilePixelW; // same value as tileWidth
    public static int tilePixelH; // same value as tileHeight
    public static int halfTileWidth; // tileWidth / 2
    public static int halfTileHeight; // tileHeight / 2

    /**
     * isoBaseX is isoMinX + 128 and isoBaseY is isoMaxY + 128, the offsets drawMap adds to window
     * coordinates to index isoXOffsets and isoYOffsets.
     */
    public static int isoMinX;
    public static int isoMaxY;
    public static int isoBaseX;
    public static int isoBaseY;

    /**
     * When set, stack tile 1 swaps to tile 2 for four frames out of every eight.
     */
    public static boolean altRender;

    /**
     * Per window row, the lowest and highest column offsets drawMap visits; after init's shift
     * they trace the visible diamond. The 40 entries cover the 33 rows of the cull window.
     */
    private static byte[] isoLeftSpan = { 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
            14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 };
    private static byte[] isoRightSpan = { 12, 13, 14, 15, 16, 17, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3,
            2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    /**
     * Filled by initIsoTables: isoXOffsets[k] is (k - 128) * halfTileWidth and isoYOffsets[k] is
     * (k - 128) * halfTileHeight, so a signed sum biased by 128 indexes them.
     */
    public static int[] isoXOffsets;
    public static int[] isoYOffsets;

    /**
     * Drops every cached object image and its offsets; tile images live in tileCache and are
     * cleared separately by reset and loadMap.
     */
    public static void clearCache() {
        for (int i = 0; i < objectCache.length; i++) {
            objectCache[i] = null;
            objOffsetX[i] = 0;
            objOffsetY[i] = 0;
        }
    }

    /**
     * Like the other layer getters, returns the stored byte sign-extended, so values above 127
     * come back negative, and returns 0 for any cell off the map.
     */
    public static int getTileSavedUnit(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            return tileSavedUnits[rowOffsets[y] + x];
        }
        return 0;
    }

    public static int getTileUnit(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            return tileUnits[rowOffsets[y] + x];
        }
        return 0;
    }

    public static int getTileMarks(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            return tileMarks[rowOffsets[y] + x];
        }
        return 0;
    }

    public static int getTileHiddenUnit(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            return tileHiddenUnits[rowOffsets[y] + x];
        }
        return 0;
    }

    public static int getTileAttr6(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            return tileAttr6[rowOffsets[y] + x];
        }
        return 0;
    }

    public static int getTileLoot(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            return tileLoot[rowOffsets[y] + x];
        }
        return 0;
    }

    /**
     * Gives the level count of the cell's stack, filled by loadMap; it is the same byte drawMap
     * reads as height.
     */
    public static int getStackHeight(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            return stackHeights[rowOffsets[y] + x];
        }
        return 0;
    }

    /**
     * Unlike the layer getters, reads the byte as 0 to 255: a stored -1 gives (-1 + 256) & 255 =
     * 255. Off-map cells also give 255, so a caller cannot tell them from a stored 255.
     */
    public static int getTileData(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < tileCountX) && (y < tileCountY)) {
            return 255 & (tileData[x + rowOffsets[y]] + 256);
        }
        return 255;
    }

    /**
     * Replaces the current map with map/<targetId>.map: a 22-byte header, a compressed block of
     * per-cell stack refs followed by the stack lookup table, then a second compressed block for
     * tileData. On any exception the map stays unloaded with mapId 0.
     */
    public static void loadMap(int targetId) {
        if ((mapId == targetId) || (targetId == 0)) {
            return;
        }

        loaded = false;

        tileLookup = null;
        tileSavedUnits = null;
        tileUnits = null;
        tileMarks = null;
        tileLowerEffects = null;
        tileUpperEffects = null;
        tileHiddenUnits = null;
        tileAttr5 = null;
        tileAttr6 = null;
        tileLoot = null;
        stackHeights = null;
        tileData = null;

        mapId = targetId;

        int idx;
        try {
            for (idx = 0; idx < tileCache.length; idx++) {
                tileCache[idx] = null;
            }

            clearCache();

            tilePackData = null;
            objPackData = null;

            System.gc();
            Thread.sleep(50L);

            // Opens the asset through the Android AssetManager of the app context.
            InputStream input = GameView.appContext.getAssets().open("map/" + targetId + ".map");

            byte[] header = new byte[22];
            Engine.readFully(input, header);
            // Bytes 0 and 1 are read and discarded; bytes 2 to 8 give the sets, sizes and
            // rowPitch.
            Engine.readShort(header, 0);
            tileSetId = header[2];
            objSetId = header[3];
            // These come from signed bytes, so a usable width or height is 1 to 127.
            mapWidth = header[4];
            mapHeight = header[5];
            tileWidth = header[6];
            tileHeight = header[7];
            rowPitch = header[8];
            tileCountX = mapWidth;
            tileCountY = mapHeight;
            tilePixelW = tileWidth;
            tilePixelH = tileHeight;

            byte[] sizeHeader = new byte[8];
            Engine.readFully(input, sizeHeader);
            // unpackedSize sizes the output buffer and every layer below; packedSize is the number
            // of compressed bytes that follow.
            int unpackedSize = Engine.readInt(sizeHeader, 0);
            int packedSize = Engine.readInt(sizeHeader, 4);
            byte[] packed = new byte[packedSize];
            Engine.readFully(input, packed);
            byte[] unpacked = new byte[unpackedSize];
            // The returned length, not unpackedSize, sets how much of the buffer is lookup table.
            int unpackedLength = Engine.decompress(packed, packedSize, unpacked);
            System.gc();

            // Each cell's 2-byte entry sits at (row * mapWidth + col) * 2, in row-major order.
            tileRefs = new int[mapWidth * mapHeight];

            for (idx = 0; idx < mapHeight; idx++) {
                for (int col = 0; col < mapWidth; col++) {
                    tileRefs[col + idx * mapWidth] = Engine.readShort(unpacked, col * 2 + idx * mapWidth * 2);
                }
            }

            // Everything after the ref shorts is the lookup table: a 20 by 30 map uses 1200 bytes
            // of refs, so 5000 unpacked bytes leave 3800 for the lookup.
            int lookupSize = unpackedLength - mapWidth * mapHeight * 2;
            tileLookup = new byte[lookupSize];
            System.arraycopy(unpacked, mapWidth * mapHeight * 2, tileLookup, 0, lookupSize);
            System.gc();

            tileOffsetX = new byte[128];
            tileOffsetY = new byte[128];
            // Each layer is indexed by cell but sized unpackedSize, which is larger than the cell
            // count whenever the block holds its 2-byte refs.
            tileSavedUnits = new byte[unpackedSize];
            tileUnits = new byte[unpackedSize];
            tileMarks = new byte[unpackedSize];
            tileLowerEffects = new byte[unpackedSize];
            tileUpperEffects = new byte[unpackedSize];
            tileHiddenUnits = new byte[unpackedSize];
            tileAttr5 = new byte[unpackedSize];
            tileAttr6 = new byte[unpackedSize];
            tileLoot = new byte[unpackedSize];

            byte[] dataHeader = new byte[4];
            Engine.readFully(input, dataHeader);
            // Both sizes are 16-bit unsigned, so tileData is at most 65535 bytes.
            int dataSize = Engine.unsignedShort(Engine.readShort(dataHeader, 0));
            int dataPackedSize = Engine.unsignedShort(Engine.readShort(dataHeader, 2));
            byte[] dataPacked = new byte[dataPackedSize];
            Engine.readFully(input, dataPacked);
            tileData = new byte[dataSize];
            Engine.decompress(dataPacked, dataPackedSize, tileData);
            // stackHeights takes tileData's length and is filled for each cell from its stack's
            // first lookup byte below.
            stackHeights = new byte[dataSize];

            // The first byte of each stack is its level count, which is what stackHeights stores.
            for (idx = 0; idx < mapHeight; idx++) {
                for (int col = 0; col < mapWidth; col++) {
                    stackHeights[idx * mapWidth + col] = tileLookup[tileRefs[idx * mapWidth + col]];
                }
            }

            input.close();
            // The order matters. setTileSize builds rowOffsets and the half sizes, initIsoTables
            // reads halfTileWidth and halfTileHeight, and computeViewport divides by tilePixelW.
            setTileSize(tileWidth, tileHeight);
            initIsoTables(0, 0, 240, 290);
            computeViewport(0, 0);
            loaded = true;
        } catch (Exception e) {
            // A failed load leaves the map unloaded, so drawMap draws nothing, and frees its id
            // for another try.
            mapId = 0;
        }

        // The table is rebuilt on every load from that map's rowPitch. Its 20 entries limit stack
        // levels to 0..19.
        if (stepTable == null) {
            stepTable = new int[20];
        }
        for (idx = 0; idx < 20; idx++) {
            stepTable[idx] = rowPitch * idx;
        }

    }

    /**
     * With tilePixelW 32 and pixelX 50: tileX = 1, remainderX = 18 / 2 = 9, viewPixelX = 4.
     */
    public static boolean computeViewport(int pixelX, int pixelY) {
        int tileX = pixelX / tilePixelW;
        int tileY = pixelY / tilePixelH;

        remainderX = pixelX % tilePixelW / 2;
        // remainderY wraps at half the tile width: with tilePixelW 32, tilePixelH 16 and pixelY
        // 40, tileY = 2, remainderY = 40 % 16 = 8 and viewPixelY = (40 % 16) / 2 = 4. A zero tile
        // size throws ArithmeticException above.
        remainderY = pixelY % (tilePixelW / 2);
        viewPixelX = remainderX / 2;
        viewPixelY = pixelY % tilePixelH / 2;

        // The window starts 7 columns and 8 rows before the scroll tile and spans 33 rows; at
        // pixel (0, 0) it is cullLeft -7, cullTop -8, cullBottom 25, and drawMap skips the off-map
        // parts.
        cullLeft = tileX - 7;
        cullTop = tileY - 8;
        cullBottom = tileY + 18 + 7;
        return true;
    }

    /**
     * Like the other layer setters, stores the low 8 bits and ignores off-map cells;
     * setTileSavedUnit(x, y, 200) reads back as -56, which the > 0 checks in drawMap treat as
     * empty.
     */
    public static void setTileSavedUnit(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            tileSavedUnits[rowOffsets[y] + x] = (byte) (value & 255);

        }
    }

    public static void setTileUnit(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            tileUnits[rowOffsets[y] + x] = (byte) (value & 255);

        }
    }

    public static void setTileMarks(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            tileMarks[rowOffsets[y] + x] = (byte) (value & 255);

        }
    }

    public static void setTileLowerEffect(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            tileLowerEffects[rowOffsets[y] + x] = (byte) (value & 255);

        }
    }

    public static void setTileUpperEffect(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            tileUpperEffects[rowOffsets[y] + x] = (byte) (value & 255);

        }
    }

    public static void setTileHiddenUnit(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            tileHiddenUnits[rowOffsets[y] + x] = (byte) (value & 255);

        }
    }

    public static void setTileAttr5(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            tileAttr5[rowOffsets[y] + x] = (byte) (value & 255);

        }
    }

    public static void setTileAttr6(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            tileAttr6[rowOffsets[y] + x] = (byte) (value & 255);

        }
    }

    public static void setTileLoot(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < mapWidth) && (y < mapHeight)) {
            tileLoot[rowOffsets[y] + x] = (byte) (value & 255);

        }
    }

    /**
     * Bounds use tileCountX and tileCountY, which setTileSize sets equal to mapWidth and
     * mapHeight.
     */
    public static void setTileData(int x, int y, int value) {
        if ((x >= 0) && (y >= 0) && (x < tileCountX) && (y < tileCountY)) {
            tileData[x + rowOffsets[y]] = (byte) value;
        }
    }

    /**
     * Sets the tile pixel sizes and their halves and rebuilds rowOffsets for the current
     * mapHeight, so it must follow the reads of mapWidth and mapHeight.
     */
    public static void setTileSize(int newTileWidth, int newTileHeight) {
        tileWidth = newTileWidth;
        tileHeight = newTileHeight;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;
        tileCountX = mapWidth;
        tileCountY = mapHeight;
        tilePixelW = newTileWidth;
        tilePixelH = newTileHeight;
        rowOffsets = null;
        // A short is enough: with sizes from signed header bytes the largest row start is 127 *
        // 126 = 16002.
        rowOffsets = new short[mapHeight];

        for (int row = 0; row < tileCountY; row++) {
            rowOffsets[row] = (short) (tileCountX * row);
        }

    }

    /**
     * With height 290 and tileHeight 16, isoMaxY = 2 + 18 = 20 and isoBaseY = 148. The +128 bias lets
     * negative coordinate sums index the arrays.
     */
    public static void initIsoTables(int left, int top, int width, int height) {
        isoMinX = -4;
        isoMaxY = 2 + height / tileHeight;
        isoBaseX = -4 + 128;
        isoBaseY = isoMaxY + 128;
        int rows = mapHeight;
        // The x index runs from 128 - 4 - 30 = 94 up to mapWidth + mapHeight + 154, inside the
        // mapWidth + 256 + mapHeight entries.
        int size = mapWidth + 256 + rows;
        isoXOffsets = null;
        isoYOffsets = null;
        isoXOffsets = new int[size];
        isoYOffsets = new int[size];

        // Entries are keyed by the sum col + row for x and the difference row - col for y, over a
        // range reaching 15 cells past each map edge; drawMap looks them up with window offsets,
        // not map coordinates.
        for (int row = -15; row < mapHeight + 16; row++) {
            for (int col = -15; col < mapWidth + 16; col++) {
                isoXOffsets[isoMinX + col + row + 128] = (isoMinX + col + row)
                        * halfTileWidth;
                // With halfTileHeight 8, isoMaxY 20, col 10 and row 3, the entry is 8 * 13 = 104. On a
                // map wider than isoMaxY + 98 the far columns of the top rows fall below index 0
                // and are left out.
                if ((isoMaxY - col + row) + 128 >= 0)
                    isoYOffsets[(isoMaxY - col + row) + 128] = halfTileHeight * (isoMaxY - col + row);
            }
        }

    }

    /**
     * Draws the loaded map with its window origin at (originX, originY). Each cell is handled in a
     * fixed order: stack tiles bottom up, loot, marker, 0x40 sprite, cursor, object image, lower
     * effect, saved unit, attr5 actor, attr6 actor, unit with overlays, upper effect, shared
     * actor. Later cells and later steps draw over earlier ones, and actor screen positions are
     * written back as a side effect.
     */
    public static void drawMap(int originX, int originY) {
        if (!loaded) {
            return;
        }

        int[] xOffsets = isoXOffsets;
        int[] yOffsets = isoYOffsets;

        byte[] leftSpan = isoLeftSpan;
        byte[] rightSpan = isoRightSpan;

        byte[] lookup = tileLookup;
        byte[] savedUnits = tileSavedUnits;
        byte[] units = tileUnits;
        byte[] marks = tileMarks;
        byte[] lowerEffects = tileLowerEffects;
        byte[] upperEffects = tileUpperEffects;
        byte[] attr5 = tileAttr5;
        byte[] attr6 = tileAttr6;
        byte[] loot = tileLoot;

        int lookupLength = lookup.length;
        // Sub-tile scroll shifts the whole map: baseX moves left by remainderX + remainderY and
        // baseY by viewPixelX - viewPixelY.
        int baseX = originX + (-remainderX - remainderY);
        int baseY = originY + (viewPixelX - viewPixelY);

        frameCounter++;

        int row = cullTop;
        int rowStart = mapWidth * row;
        BitmapHolder objectImage = null;
        int rowIndex = 0;
        // Holds actor index + 1 of a saved unit flagged 0x100; a later such cell overwrites it, so
        // only the last one met is drawn at the end.
        int deferredActor = 0;

        // rowIndex counts window rows from 0 while row is the map row; rows off the map are still
        // walked, but every cell check fails for them.
        while (row < cullBottom) {
            // Columns go from the row's right span down to its left span; colOffset is col -
            // cullLeft, the window column used for the screen position.
            int col = cullLeft + rightSpan[rowIndex];
            int colOffset = rightSpan[rowIndex];

            while (col >= cullLeft + leftSpan[rowIndex]) {
                // Off-map columns still decrement col and colOffset at the loop end, keeping
                // screen positions aligned.
                if (col < mapWidth && col >= 0) {
                    int cell = rowStart + col;
                    int[] refs = tileRefs;
                    if (cell < refs.length && cell >= 0) {
                        int ref = refs[cell];
                        int height = lookup[ref];
                        // With halfTileWidth 16, halfTileHeight 8 and isoMaxY 20, colOffset 10 and
                        // rowIndex 3 give screenX = baseX + (13 - 4) * 16 = baseX + 144 and
                        // screenY = baseY + 8 * (20 - 10 + 3) = baseY + 104.
                        int screenX = baseX + xOffsets[isoBaseX + colOffset + rowIndex];
                        int screenY = baseY + yOffsets[isoBaseY - colOffset + rowIndex];
                        int remaining = height;
                        // pos skips the level-count byte; level is the stack level of the next
                        // tile and height the total.
                        int pos = ref + 1;
                        int level = 0;
                        int objectId = 0;

                        // The stack is a list of (count, tile) pairs: tile 0 skips levels,
                        // negative tiles reference an object image.
                        while (remaining > 0) {
                            int count = lookup[pos];
                            int tile = lookup[pos + 1];
                            pos += 2;
                            if (tile == 0) {
                                level += count;
                                remaining -= count;
                                continue;
                            }
                            // (frameCount & 4) >> 2 is 0 or 1, so tile 1 becomes tile 2 while that
                            // bit of the frame count is set.
                            if (altRender && tile - 1 == 0) {
                                tile += (GameView.frameCount & 4) >> 2;
                            }
                            while (count > 0) {
                                if (tile < 0) {
                                    // The tile byte is read unsigned and shifted down by 128: byte
                                    // -1 gives raw 255 and slot 127, byte -128 gives slot 0, which
                                    // has no image.
                                    int raw = lookup[pos - 1] + 256 & 0xff;
                                    int slot = raw - 128;
                                    if (slot <= 0) {
                                        objectImage = null;
                                    } else if (objectCache[slot] != null) {
                                        objectImage = objectCache[slot];
                                    } else {
                                        if (objPackData == null) {
                                            objPackData = resourceLoader.loadAsset("pak/" + objSetId + ".obj");
                                        }
                                        // Offsets come from a table of 16-bit entries indexed by
                                        // slot, 65535 meaning no image; an object record at offset
                                        // + 512 holds a 16-bit size, x and y offsets as shorts,
                                        // then size bytes of image data.
                                        int entry = Engine.unsignedShort(Engine.readShort(objPackData, slot << 1));
                                        if (entry == 65535) {
                                            objectCache[slot] = null;
                                        } else {
                                            entry += 512;
                                            int size = Engine.unsignedShort(Engine.readShort(objPackData, entry));
                                            entry += 2;
                                            objOffsetX[slot] = Engine.readShort(objPackData, entry);
                                            entry += 2;
                                            objOffsetY[slot] = Engine.readShort(objPackData, entry);
                                            byte[] image = new byte[size];
                                            System.arraycopy(objPackData, entry + 2, image, 0, size);
                                            objectCache[slot] = new BitmapHolder(image, 0, size);
                                        }
                                        objectImage = objectCache[slot];
                                    }
                                    // Keeps the last object slot in the stack. The object image
                                    // and the cursor marker use it after the loop.
                                    objectId = raw - 128;
                                    tile = objectId;
                                } else {
                                    BitmapHolder tileImage;
                                    if (tile <= 0) {
                                        tileImage = null;
                                    } else if (tileCache[tile] != null) {
                                        tileImage = tileCache[tile];
                                    } else {
                                        if (tilePackData == null) {
                                            tilePackData = resourceLoader.loadAsset("pak/" + tileSetId + ".til");
                                        }
                                        // Tile records share the layout without the two offsets;
                                        // the draw anchor is taken from the decoded image instead.
                                        int entry = Engine.unsignedShort(Engine.readShort(tilePackData, tile << 1));
                                        if (entry == 65535) {
                                            tileCache[tile] = null;
                                        } else {
                                            entry += 512;
                                            int size = Engine.unsignedShort(Engine.readShort(tilePackData, entry));
                                            byte[] image = new byte[size];
                                            System.arraycopy(tilePackData, entry + 2, image, 0, size);
                                            tileCache[tile] = new BitmapHolder(image, 0, size);
                                            tileOffsetX[tile] = (byte) (tileCache[tile].getWidth() / 2);
                                            tileOffsetY[tile] = (byte) (tileCache[tile].getHeight());
                                        }
                                        tileImage = tileCache[tile];
                                    }
                                    // The image's bottom centre sits on the cell point raised by
                                    // level * rowPitch: a 32 by 24 tile at level 2 with rowPitch 8
                                    // draws at (screenX - 16, screenY - 16 - 24).
                                    int drawX = screenX - tileOffsetX[tile];
                                    int drawY = screenY - stepTable[level] - tileOffsetY[tile];
                                    drawer.drawBitmap(tileImage, drawX, drawY);
                                }
                                // Each repeat of a pair fills one level, so a pair (3, tile)
                                // stacks the tile three levels high; object entries advance the
                                // level too.
                                count--;
                                level++;
                                remaining--;
                            }
                        }

                        // lift is the top of the stack; overlays and actors on this cell are
                        // raised by it.
                        int lift = stepTable[height];
                        // Layer reads are limited to cells below the lookup table's length.
                        if (cell < lookupLength) {
                            if (loot[cell] > 0) {
                                int drawX = screenX - halfTileWidth;
                                int drawY = screenY + halfTileHeight - lift - 32;
                                BitmapHolder image = spriteSource.loadImage(94);
                                drawer.drawBitmap(image, drawX, drawY);
                            }

                            // marks & 7 values 1 to 6 pick sprites 93, 92, 94 or 97 through
                            // markerSprites.
                            int marker = marks[cell] & 7;
                            if (marker > 0) {
                                int drawX = screenX - halfTileWidth;
                                int drawY = screenY + halfTileHeight - lift - 32;
                                BitmapHolder image = spriteSource.loadImage(markerSprites[marker]);
                                drawer.drawBitmap(image, drawX, drawY);
                            }

                            if ((marks[cell] & 0x40) > 0) {
                                int drawX = screenX - halfTileWidth;
                                int drawY = screenY + halfTileHeight - lift - 32;
                                BitmapHolder image = spriteSource.loadImage(94);
                                drawer.drawBitmap(image, drawX, drawY);
                            }

                            // The marker drops by rowPitch when an object tops the cell. cursorScreenX
                            // and cursorScreenY are set 16 px in from the marker's top-left corner.
                            if ((marks[cell] & 8) > 0) {
                                int drawX = screenX - halfTileWidth;
                                int drawY;
                                if (objectId > 0) {
                                    drawY = screenY + halfTileHeight - lift + rowPitch;
                                } else {
                                    drawY = screenY + halfTileHeight - lift;
                                }
                                drawY -= 32;

                                GameView.cursorScreenX = drawX + 16;
                                GameView.cursorScreenY = drawY + 16;
                                BitmapHolder image = spriteSource.loadImage(95);
                                drawer.drawBitmap(image, drawX, drawY);
                            }

                            // Only the last object slot in the stack is drawn, anchored one level
                            // below the top: with height 3 it is raised by stepTable[2].
                            if (objectId > 0) {
                                int drawX = objOffsetX[objectId] + screenX;
                                int drawY = screenY - stepTable[height - 1] + objOffsetY[objectId];
                                drawer.drawBitmap(objectImage, drawX, drawY);
                            }

                            // The stored value is effect index + 1; hitX and hitY record where the
                            // effect was drawn this frame.
                            int frameIndex = lowerEffects[cell];
                            if (frameIndex > 0) {
                                frameIndex--;
                                int drawY = screenY + tileHeight - lift - 32;
                                Projectile frame = effects[frameIndex];
                                frame.hitX = screenX;
                                frame.hitY = drawY;
                                GameView.drawActor(frame.sprite, screenX, drawY, 8, frame.offsetY);
                            }

                            // Saved units are drawn at their stored screen position, not at this
                            // cell; those flagged 0x100 wait until the whole map is drawn.
                            byte actorIndex = savedUnits[cell];
                            if (actorIndex > 0) {
                                TrackState actor = actors[actorIndex - 1];
                                if ((actor.flags & 0x100) == 0) {
                                    GameView.drawActor(actor.sprite, actor.screenX, actor.screenY, 8,
                                            actor.direction);
                                } else {
                                    deferredActor = actorIndex;
                                }
                            }

                            // Uses the window-relative cellX, cellY and cellStep that the tileUnits
                            // pass stores, so the actor is placed where that pass last saw it, not
                            // at this cell.
                            int movingIndex = attr5[cell];
                            if (movingIndex > 0) {
                                movingIndex--;
                                TrackState actor = actors[movingIndex];
                                int cellX = actor.cellX;
                                int cellY = actor.cellY;
                                int actorX = xOffsets[isoBaseX + cellX + cellY] + baseX;
                                // The y term repeats the unit formula screenY + tileHeight - lift
                                // - 32, with the stored cellStep standing in for lift.
                                int actorY = baseY + yOffsets[isoBaseY - cellX + cellY] + tileHeight - actor.cellStep - 32;
                                actor.screenX = actorX;
                                actor.screenY = actorY;
                                GameView.drawActor(actor.sprite, actorX + actor.offsetX, actorY + actor.offsetY,
                                        8, actor.direction);
                            }

                            // Unlike units, this actor gets no offsetX or offsetY and no flag
                            // checks.
                            int standIndex = attr6[cell];
                            if (standIndex > 0) {
                                if (actors[standIndex - 1] != null) {
                                    standIndex--;
                                    TrackState actor = actors[standIndex];
                                    int drawY = screenY + tileHeight - lift - 32;
                                    actor.screenX = screenX;
                                    actor.screenY = drawY;
                                    GameView.drawActor(actor.sprite, screenX, drawY, 8, actor.direction);
                                }
                            }

                            // Flag 0x10 skips the actor entirely. Flag 0x200 updates screenX and
                            // screenY but neither records the cell nor draws.
                            int unitIndex = units[cell];
                            if (unitIndex > 0) {
                                if (actors[unitIndex - 1] != null) {
                                    unitIndex--;
                                    TrackState actor = actors[unitIndex];
                                    int drawY = screenY + tileHeight - lift - 32;
                                    int flags = actor.flags;
                                    if ((flags & 0x10) == 0) {
                                        actor.screenX = screenX;
                                        actor.screenY = drawY;
                                        if ((flags & 0x200) == 0) {
                                            // These are window offsets read by the attr5 pass, so
                                            // they match screen positions only for the current
                                            // cull window.
                                            actor.cellX = colOffset;
                                            actor.cellY = rowIndex;
                                            actor.cellStep = lift;
                                            GameView.drawActor(actor.sprite, actor.offsetX + screenX,
                                                    actor.offsetY + drawY, 8, actor.direction);
                                            // The overlay is drawn only while the sprite's
                                            // pose is at most 3 and one of bits 2, 8 or 0x20 is
                                            // set. Bit 2 takes priority over 8, and 8 over 0x20.
                                            if (actor.sprite.pose <= 3) {
                                                int bits = actor.status;
                                                if ((bits & 0x2a) != 0) {
                                                    if ((bits & 2) != 0) {
                                                        actor.statusSprite.id = 106;
                                                        actor.statusSprite.pose = 6;
                                                    } else if ((bits & 8) != 0) {
                                                        actor.statusSprite.id = 106;
                                                        actor.statusSprite.pose = 8;
                                                    } else if ((bits & 0x20) != 0) {
                                                        actor.statusSprite.id = 103;
                                                        actor.statusSprite.pose = 6;
                                                    }
                                                    GameView.scriptRunner.step(actor.statusSprite);
                                                    GameView.drawActor(actor.statusSprite,
                                                            actor.screenX + actor.offsetX, actor.screenY + actor.offsetY, 0,
                                                            0);
                                                }
                                            }

                                            // Flag 0x1000000 adds sprite 98 40 px above the
                                            // actor's cell point.
                                            if ((actor.flags & 0x1000000) != 0) {
                                                BitmapHolder image = spriteSource.loadImage(98);
                                                drawer.drawBitmap(image, screenX, drawY - 40);
                                            }
                                        }
                                    }
                                }
                            }

                            // Drawn after the units, so upper effects cover them.
                            int effectIndex = upperEffects[cell];
                            if (effectIndex > 0) {
                                effectIndex--;
                                int drawY = screenY + tileHeight - lift - 32;
                                Projectile frame = effects[effectIndex];
                                frame.hitX = screenX;
                                frame.hitY = drawY;
                                GameView.drawActor(frame.sprite, screenX, drawY, 8, frame.offsetY);
                            }

                            // The shared actor rises 40 px over a unit and bobs by (frameCount &
                            // 2) >> 1, 0 or 1 px, changing every two frames.
                            if ((marks[cell] & 8) > 0) {
                                int drawY = screenY - lift - 32;
                                if (units[cell] > 0) {
                                    drawY -= 40;
                                }
                                GameView.scriptRunner.step(GameView.sharedActor);
                                GameView.drawActor(GameView.sharedActor, screenX,
                                        drawY + ((GameView.frameCount & 2) >> 1), 0, 0);
                            }
                        }
                    }
                }
                col--;
                colOffset--;
            }

            // rowStart follows row so cell stays row * mapWidth + col.
            row++;
            rowIndex++;
            rowStart += mapWidth;
        }

        // Actors flagged 0x100 are drawn last, on top of the map.
        if (deferredActor > 0) {
            deferredActor--;
            TrackState actor = actors[deferredActor];
            GameView.drawActor(actor.sprite, actor.screenX, actor.screenY, 8, actor.direction);
        }

    }
}
