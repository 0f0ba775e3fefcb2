/*
 * Loads sprites and images from the game's asset files, caches them by id, optionally recolours
 * their PNG palettes, and draws sprite frames. drawSpriteFrame asks loadSprite for a parsed .chr
 * sprite, then draws each frame part either from that sprite's embedded sheet or from a standalone
 * image fetched by loadImageVariant. Both loaders hand PNG bytes to recolorPng when a recolour
 * mode is set. The mode reaches recolorPng through the static drawMode field, and recolorPng reads
 * the tint set by setTint, so a tint must be set before the load that should use it. All state is
 * static, shared by every instance.
 */
package com.dalrevan.NabisWarCN;

import app.draw.BitmapHolder;
import app.draw.Canvas;
import app.draw.Engine;

public class SpriteSheet {

    /**
     * Asset loader that every read goes through: .chr sprite files, packed .bin image chunks and
     * loose PNG files.
     */
    static Engine resources;
    /**
     * Target of every drawRegion call; recolorPng also uses it to compose RGB values for flag 2.
     */
    static Canvas renderer;
    /**
     * Tint components read by recolorPng: percentages for flag 4, where 100 leaves a channel
     * unchanged, and signed offsets added to a gray level for flag 1. They are also stamped onto
     * recoloured sprite copies so loadSprite can match them later.
     */
    static int tintR;
    static int tintG;
    static int tintB;
    /**
     * With flag 2 each row is palette index, red, green, blue; with flag 8 each row is an old RGB
     * value followed by its replacement.
     */
    static int colorMap[][];
    /**
     * Shared recolour flags; loadSprite and loadImageVariant set it before calling recolorPng,
     * which reads it instead of taking a parameter. Tested as bits in the order 4, 2, 8, 1, and
     * only the first set one is applied.
     */
    static int drawMode;

    /**
     * Indexed by image id: plain copies in the first array, recoloured copies in the second. The
     * recoloured slot holds one copy per id, whatever tint built it.
     */
    static BitmapHolder[] imageCache = new BitmapHolder[1024];
    static BitmapHolder[] tintedImageCache = new BitmapHolder[1024];
    /**
     * Loaded bin files, indexed by bin number, which starts at 1, so slot 0 stays empty:
     * image<n>.bin in the first array, pak/img<n>.bin in the second.
     */
    static byte[][] imageChunks = new byte[4][];
    static byte[][] pakChunks = new byte[5][];
    /**
     * Plain sprites by id, plus up to three recoloured copies per id; spriteCounts says how many
     * of those three slots loadSprite has filled.
     */
    static SpriteData[] spriteCache = new SpriteData[128];
    static SpriteData[][] spriteCacheByTint = new SpriteData[3][128];
    static byte[] spriteCounts = new byte[128];
    /**
     * Reused to build .chr paths; delete(0, 16) empties it because StringBuffer clamps the end to
     * the current length.
     */
    static StringBuffer pathBuilder = new StringBuffer(16);
    /**
     * Built once, on the first recolorPng call.
     */
    static long[] crcTable = null;

    // Rewrites the palette (PLTE chunk) of a PNG according to drawMode and updates the chunk's CRC.
    public static BitmapHolder recolorPng(byte pngData[], int offset, int length) {
        // Input of zero or one byte has no chunk to find, so null is returned before any work.
        if (pngData.length <= 1) {
            return null;
        }

        // Standard reflected CRC-32 table, the checksum every PNG chunk carries; entry i is the
        // remainder for byte value i after eight shift steps.
        if (crcTable == null) {
            crcTable = new long[256];
            for (int i = 0; i < 256; i++) {
                long crc = i;
                for (int a = 0; a < 8; a++) {
                    if ((crc & 1L) == 1L) {
                        crc = (crc >> 1) ^ 0xEDB88320L;
                    } else {
                        crc >>= 1;
                    }
                }
                crcTable[i] = crc;
            }
        }

        try {
            // The four chunk-type bytes as Integer.toHexString renders them; the scan compares
            // each byte's hex text against these.
            final String PLTE[] = {"50", "4c", "54", "45"};
            int plteIndex = 0;
            int i = offset;

            // Linear scan from offset; the first match wins. If none matches, plteIndex stays 0
            // and steps back to -4 below, the read throws, and the catch returns null.
            while (i < length) {
                if (!Integer.toHexString(pngData[i]).equals(PLTE[0])
                        || !Integer.toHexString(pngData[i + 1]).equals(PLTE[1])
                        || !Integer.toHexString(pngData[i + 2]).equals(PLTE[2])
                        || !Integer.toHexString(pngData[i + 3]).equals(PLTE[3])) {
                    i++;
                    continue;
                }
                plteIndex = i;
                break;
            }
            // step back to the chunk's length field
            plteIndex -= 4;

            // The big-endian length field holds the palette byte count, three bytes per RGB entry,
            // so a length of 48 gives 16 colours.
            int paletteColors = ((pngData[plteIndex] << 24) & 0xFF000000 | (pngData[plteIndex + 1] << 16) & 0xFF0000 | (pngData[plteIndex + 2] << 8) & 0xFF00 | pngData[plteIndex + 3] & 0xFF) / 3;
            int PLTEColors[] = new int[paletteColors];
            // Palette data starts after the 4-byte length and the 4-byte type.
            int k = plteIndex + 8;
            for (int j = 0; j < paletteColors; j++) {
                PLTEColors[j] = (pngData[k + 0] & 0xFF) << 16 | (pngData[k + 1] & 0xFF) << 8 | pngData[k + 2] & 0xFF;
                k += 3;
            }

            // Flag 4 scales each channel by a percentage and caps it at 250. Example: red 200 with
            // tintR 150 gives 300, capped to 250; with tintR 50 it gives 100.
            if ((drawMode & 4) != 0) {
                for (i = 0; i < paletteColors; i++) {
                    int r = (PLTEColors[i] & 0xFF0000) >> 16;
                    int g = (PLTEColors[i] & 0xFF00) >> 8;
                    int b = (PLTEColors[i] & 0xFF);
                    r = r * tintR / 100;
                    g = g * tintG / 100;
                    b = b * tintB / 100;
                    if (r > 250) {
                        r = 250;
                    }
                    if (g > 250) {
                        g = 250;
                    }
                    if (b > 250) {
                        b = 250;
                    }
                    PLTEColors[i] = (r << 16 | g << 8 | b);
                }
            } else if ((drawMode & 2) != 0) {
                // Each row overwrites one palette slot directly; a negative first index marks the
                // map as unused.
                if (colorMap != null && colorMap[0][0] >= 0) {
                    for (i = 0; i < colorMap.length; i++) {
                        PLTEColors[colorMap[i][0]] = renderer.rgb(colorMap[i][1], colorMap[i][2], colorMap[i][3]);
                    }
                }
            } else if ((drawMode & 8) != 0) {
                // Each palette colour equal to a row's first value takes that row's second value;
                // for a given entry the first matching row wins.
                if (colorMap != null) {
                    k = colorMap.length;
                    int found = 0;
                    for (i = 0; i < paletteColors; i++) {
                        for (int j = 0; j < k; j++) {
                            if (PLTEColors[i] == colorMap[j][0]) {
                                PLTEColors[i] = colorMap[j][1];
                                found++;
                                break;
                            }
                        }
                        if (found > k) {
                            break;
                        }
                    }
                }
            } else if ((drawMode & 1) != 0) {
                // Flag 1 turns each entry gray with weights 30/59/11 for red, green and blue, then
                // adds the tint offsets and clamps to 0..255. Example: 0x804020 gives 38 + 37 + 3
                // = 78; with tintR 20 and the other tints 0, red becomes 98 and green and blue
                // stay 78.
                for (i = 0; i < paletteColors; i++) {
                    int gray = (PLTEColors[i] & 0xFF) * 11 / 100 + ((PLTEColors[i] & 0xFF00) >> 8) * 59 / 100 + ((PLTEColors[i] & 0xFF0000) >> 16) * 30 / 100;
                    gray = gray << 16 | gray << 8 | gray;
                    int r = (gray & 0xFF0000) >> 16;
                    int g = (gray & 0xFF00) >> 8;
                    int b = (gray & 0xFF);
                    r += tintR;
                    if (r >= 255) {
                        r = 255;
                    }
                    if (r <= 0) {
                        r = 0;
                    }
                    g += tintG;
                    if (g >= 255) {
                        g = 255;
                    }
                    if (g <= 0) {
                        g = 0;
                    }
                    b += tintB;
                    if (b >= 255) {
                        b = 255;
                    }
                    if (b <= 0) {
                        b = 0;
                    }
                    PLTEColors[i] = (r << 16 | g << 8 | b);
                }
            }

            // Writes the new palette back in place, so the caller's array changes;
            // loadImageVariant and loadSprite pass bytes already copied out of their source
            // buffers.
            k = plteIndex + 8;
            for (int j = 0; j < paletteColors; j++) {
                pngData[k] = (byte) (PLTEColors[j] >> 16);
                pngData[k + 1] = (byte) (PLTEColors[j] >> 8);
                pngData[k + 2] = (byte) (PLTEColors[j]);
                k += 3;
            }

            // CRC over the chunk type and the palette data
            i = plteIndex + 4;
            // k ends just past the palette data, where the chunk's 4-byte CRC sits, and the CRC is
            // written there.
            k = i + 4 + paletteColors * 3;
            // CRC-32 starts with all bits set and is inverted at the end; each byte is folded in
            // through the table built above.
            long crc = 4294967295L;
            while (i < k) {
                int b = pngData[i];
                int index = (int) ((crc ^ b) & 0xFF);
                crc = crc >> 8 ^ crcTable[index];
                i++;
            }
            int crcValue = (int) (crc ^ 4294967295L);
            pngData[k + 0] = (byte) ((crcValue >> 24) & 0xFF);
            pngData[k + 1] = (byte) ((crcValue >> 16) & 0xFF);
            pngData[k + 2] = (byte) ((crcValue >> 8) & 0xFF);
            pngData[k + 3] = (byte) (crcValue & 0xFF);
            // The bitmap is built from the recoloured buffer; any exception above yields null
            // instead.
            return new BitmapHolder(pngData, offset, length);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Clears the plain copy and every recoloured copy of sprite id, then resets its count so the
     * next load refills from slot 0.
     */
    void unloadSprite(int id) {
        // Negative ids are ignored.
        if (id < 0) {
            return;
        }
        if (spriteCache[id] != null) {
            spriteCache[id].partCount = 0;
            spriteCache[id].parts = null;
            for (int j = 0; j < spriteCache[id].frameTypeCount; j++) {
                spriteCache[id].frameIds[j] = null;
                spriteCache[id].frameXs[j] = null;
                spriteCache[id].frameYs[j] = null;
            }

            spriteCache[id].frameTypeCount = 0;
            spriteCache[id].frameIds = null;
            spriteCache[id].frameXs = null;
            spriteCache[id].frameYs = null;
            spriteCache[id].image = null;
            spriteCache[id] = null;
        }
        // Only the first spriteCounts[id] recoloured slots can hold copies; their fields are
        // emptied but the slot objects stay, and resetting the count hides them from loadSprite's
        // lookup.
        for (int k = 0; k < spriteCounts[id]; k++) {
            if (spriteCacheByTint[k][id] != null) {
                spriteCacheByTint[k][id].partCount = 0;
                spriteCacheByTint[k][id].parts = null;
                for (int l = 0; l < spriteCacheByTint[k][id].frameTypeCount; l++) {
                    spriteCacheByTint[k][id].frameIds[l] = null;
                    spriteCacheByTint[k][id].frameXs[l] = null;
                    spriteCacheByTint[k][id].frameYs[l] = null;
                }

                spriteCacheByTint[k][id].frameTypeCount = 0;
                spriteCacheByTint[k][id].frameIds = null;
                spriteCacheByTint[k][id].frameXs = null;
                spriteCacheByTint[k][id].frameYs = null;
                spriteCacheByTint[k][id].image = null;
            }
        }

        spriteCounts[id] = 0;
    }

    /**
     * Drops both cached copies of one image so the next load reads it again, which is how a
     * recoloured image gets rebuilt after the tint changes, since that cache ignores tint. Ids
     * outside the cache are ignored.
     */
    public void clearImage(int id) {
        if (id >= 0 && id < imageCache.length) {
            imageCache[id] = null;
            tintedImageCache[id] = null;
        }
    }

    /**
     * Returns sprite id from a cache or parses pak/<id>.chr into a new SpriteData. A draw_mode of
     * 0 or less uses the single plain copy; a positive mode uses up to three recoloured copies,
     * each built with the tint current at load time. Ids of 0 or less give null, as does a missing
     * file.
     */
    public SpriteData loadSprite(int id, int draw_mode, int variant) {
        if (id <= 0) {
            return null;
        }
        // Stored in the shared field so recolorPng, called below, sees this mode.
        drawMode = draw_mode;
        if (drawMode <= 0) {
            if (spriteCache[id] != null) {
                return spriteCache[id];
            }
        } else {
            for (int a = 0; a < spriteCounts[id]; a++) {
                if (spriteCacheByTint[a][id] != null) {
                    // Copies made with flag 1 or 4 match on the current tint, and those made with
                    // flag 2 or 8 match on the variant.
                    if ((drawMode & 5) != 0) {
                        if (spriteCacheByTint[a][id].tintR == tintR && spriteCacheByTint[a][id].tintG == tintG && spriteCacheByTint[a][id].tintB == tintB) {
                            return spriteCacheByTint[a][id];
                        }
                    } else if ((drawMode & 10) != 0 && spriteCacheByTint[a][id].variant == variant) {
                        return spriteCacheByTint[a][id];
                    }
                }
            }
        }
        byte spriteData[] = resources.loadAsset(pathBuilder.delete(0, 16).append("pak/").append(id).append(".chr").toString());
        if (spriteData == null) {
            return null;
        }
        SpriteData spriteInstance;
        if (drawMode <= 0) {
            spriteInstance = (spriteCache[id] = new SpriteData());
        } else {
            // The new copy goes into the next free slot, or replaces the last copy once all three
            // are filled, and stores the tint and variant it was built with, for later matching.
            spriteInstance = (spriteCacheByTint[Math.min(spriteCounts[id], spriteCacheByTint.length - 1)][id] = new SpriteData());
            spriteInstance.tintR = tintR;
            spriteInstance.tintG = tintG;
            spriteInstance.tintB = tintB;
            spriteInstance.variant = variant;
            // The count stops at three, so every later copy replaces slot 2.
            if (spriteCounts[id] < spriteCacheByTint.length)
                spriteCounts[id]++;
        }
        // Byte 10 is the part count; parts follow from byte 11, eight bytes each, as x, y, width,
        // height shorts into the sheet image. Adding 256 and masking reads the byte as 0..255.
        int offset = 9;
        spriteInstance.partCount = (spriteData[++offset] + 256 & 0xff);
        spriteInstance.parts = new short[spriteInstance.partCount * 4];
        for (int a = 0; a < spriteInstance.partCount; a++) {
            offset = 11 + a * 8;
            spriteInstance.parts[a * 4 + 0] = Engine.readShort(spriteData, offset);
            spriteInstance.parts[a * 4 + 1] = Engine.readShort(spriteData, (offset += 2));
            spriteInstance.parts[a * 4 + 2] = Engine.readShort(spriteData, (offset += 2));
            spriteInstance.parts[a * 4 + 3] = Engine.readShort(spriteData, (offset += 2));
        }

        // The frame count byte sits right after the parts, at 11 + partCount * 8. Example: 2 parts
        // fill bytes 11..26, so the frame count is byte 27 and the first frame's entry count is
        // byte 28.
        offset = 10 + spriteInstance.partCount * 8;
        spriteInstance.frameTypeCount = (spriteData[offset += 1] + 256 & 0xff);
        offset++;
        spriteInstance.frameIds = new short[spriteInstance.frameTypeCount][];
        spriteInstance.frameXs = new short[spriteInstance.frameTypeCount][];
        spriteInstance.frameYs = new short[spriteInstance.frameTypeCount][];
        for (int a = 0; a < spriteInstance.frameTypeCount; a++) {
            // Each frame is an entry count byte followed by six-byte entries: part id, x offset, y
            // offset.
            int size = spriteData[offset++] + 256 & 0xff;
            spriteInstance.frameIds[a] = new short[size];
            spriteInstance.frameXs[a] = new short[size];
            spriteInstance.frameYs[a] = new short[size];
            for (int b = 0; b < size; b++) {
                spriteInstance.frameIds[a][b] = Engine.readShort(spriteData, offset);
                spriteInstance.frameXs[a][b] = Engine.readShort(spriteData, offset += 2);
                spriteInstance.frameYs[a][b] = Engine.readShort(spriteData, offset += 2);
                offset += 2;
            }

        }

        // Last come a short byte count and the embedded sheet PNG, copied out so recolouring
        // leaves the file buffer untouched.
        int length = Engine.readShort(spriteData, offset);
        offset += 2;
        byte raw[] = new byte[length];
        System.arraycopy(spriteData, offset, raw, 0, length);
        if (drawMode > 0) {
            spriteInstance.image = recolorPng(raw, 0, length);
        } else {
            spriteInstance.image = new BitmapHolder(raw, 0, length);
        }
        spriteInstance.image.getWidth();
        spriteInstance.image.getHeight();
        return spriteInstance;
    }

    /**
     * Returns the width of the last image-backed part in frame frameId. Returns -1 if the sprite or
     * any such part is missing.
     */
    int findFrameWidth(int id, int frameId) {
        // Always loads the plain copy, which also sets the shared drawMode to 0.
        SpriteData spriteData = loadSprite(id, 0, 0);
        if (spriteData == null) {
            return -1;
        }
        short partIds[] = spriteData.frameIds[frameId];
        int width = -1;
        for (int k = 0; k < partIds.length; k++) {
            // Ids of 128 and up name standalone pak images at image id (id - 128) + 384, so part
            // 130 reads image 386. Each later match overwrites width, so the last one counts.
            if (Engine.unsignedShort(partIds[k]) >= 128) {
                BitmapHolder img = loadImageVariant((Engine.unsignedShort(partIds[k]) - 128) + 384, 0);
                if (img != null) {
                    width = img.getWidth();
                }
            }
        }

        return width;
    }

    /**
     * Plain load only. The bitmap is given the shared bin buffer with the entry's offset and
     * length, whereas loadImageVariant copies the bytes first. Ids of 384 and up are looked up in
     * pak/img bins first; lower ids, and pak entries that are empty, go to image<n>.bin, then to
     * loose image/<id>.png. Any exception clears the slot and returns null.
     */
    public BitmapHolder loadImage(int id) {
        if (id <= 0) {
            return null;
        }
        if (imageCache[id] != null) {
            return imageCache[id];
        }
        try {
            int bin;
            int offset;
            byte binData[];
            int lengthOfFile;
            int dataStart;
            int numImages;
            int startOfImage;
            if (id >= 384) {
                offset = id - 384;
                // 128 images per bin: id 400 gives offset 16, so bin 1, entry 16.
                binData = pakChunks[(bin = (offset >> 7) + 1)];
                if (pakChunks[bin] == null) {
                    binData = (pakChunks[bin] = resources.loadAsset("pak/img" + bin + ".bin"));
                }
                offset &= 127;
                // Byte 0 is read as the image count. Data starts after the first int plus that
                // many 4-byte table words, so a value of 10 puts data at byte 44. Table entries
                // give start offsets relative to the data, and an entry's length is the next start
                // minus its own.
                numImages = (int) binData[0] + 256 & 255;
                dataStart = Engine.readInt(binData, 0) * 4 + 4;
                startOfImage = Engine.readInt(binData, 4 + offset * 4);
                lengthOfFile = Engine.readInt(binData, 4 + (offset + 1) * 4) - startOfImage;
                startOfImage += dataStart;
                // An empty entry or an index past the count means the image is not in this bin.
                if (lengthOfFile > 0 && offset < numImages) {
                    imageCache[id] = new BitmapHolder(pakChunks[bin], startOfImage, lengthOfFile);
                    return imageCache[id];
                }
            }
            // For ids below 384, bin = id / 128 + 1, so id 200 is entry 72 of image2.bin.
            binData = imageChunks[(bin = (id >> 7) + 1)];
            if (imageChunks[bin] == null) {
                binData = (imageChunks[bin] = resources.loadAsset("image" + bin + ".bin"));
            }
            offset = id & 127;
            numImages = (int) binData[0] + 256 & 255;
            dataStart = Engine.readInt(binData, 0) * 4 + 4;
            startOfImage = Engine.readInt(binData, 4 + offset * 4);
            lengthOfFile = Engine.readInt(binData, 4 + (offset + 1) * 4) - startOfImage;
            startOfImage += dataStart;
            if (lengthOfFile > 0 && offset < numImages) {
                imageCache[id] = new BitmapHolder(binData, startOfImage, lengthOfFile);
            } else {
                // Loose PNG fallback when the bin has no data for this id.
                byte bytes[] = resources.loadAsset("image/" + id + ".png");
                lengthOfFile = bytes.length;
                imageCache[id] = new BitmapHolder(bytes, 0, lengthOfFile);
            }
            return imageCache[id];
        } catch (Exception e) {
            imageCache[id] = null;
        }
        return null;
    }

    /**
     * Like loadImage, but a positive draw_mode reads and fills tintedImageCache and any other mode
     * uses imageCache. A cached recoloured copy is returned whatever the current tint, so
     * clearImage is needed to rebuild it. Entry bytes are copied out of the bin before recolorPng
     * edits them in place.
     */
    public BitmapHolder loadImageVariant(int id, int draw_mode) {
        if (id <= 0) {
            return null;
        }
        if (draw_mode > 0) {
            if (tintedImageCache[id] != null) {
                return tintedImageCache[id];
            }

        } else if (imageCache[id] != null) {
            return imageCache[id];
        }
        // Set before recolorPng runs, since it reads the mode from this field.
        drawMode = draw_mode;
        try {
            if (id >= 384) {
                int offset = id - 384;
                int bin = (offset >> 7) + 1;
                byte binData[];
                binData = pakChunks[bin];
                if (binData == null) {
                    binData = (pakChunks[bin] = resources.loadAsset("pak/img" + bin + ".bin"));
                }
                offset &= 127;
                int numImages = (int) binData[0] + 256 & 255;
                int dataStart = Engine.readInt(binData, 0) * 4 + 4;
                int start = Engine.readInt(binData, 4 + offset * 4);
                int length = Engine.readInt(binData, 4 + (offset + 1) * 4) - start;
                start += dataStart;
                if (length > 0 && offset < numImages) {
                    byte bytes[] = new byte[length];
                    System.arraycopy(pakChunks[bin], start, bytes, 0, length);
                    if (drawMode > 0) {
                        if ((drawMode & 1 | 4) != 0) {
                            tintedImageCache[id] = recolorPng(bytes, 0, length);
                        }
                    } else {
                        imageCache[id] = new BitmapHolder(bytes, 0, length);
                    }
                    return drawMode <= 0 ? imageCache[id] : tintedImageCache[id];
                }
            }
            int bin = (id >> 7) + 1;
            byte binData[];
            binData = imageChunks[bin];
            if (imageChunks[bin] == null) {
                binData = (imageChunks[bin] = resources.loadAsset("image" + bin + ".bin"));
            }
            int index = id & 127;
            int numImages = (int) binData[0] + 256 & 255;
            int dataStart = Engine.readInt(binData, 0) * 4 + 4;
            int start = Engine.readInt(binData, 4 + index * 4);
            int length = Engine.readInt(binData, 4 + (index + 1) * 4) - start;
            start += dataStart;
            // Same bin lookup as above; empty or out-of-range entries fall back to the loose PNG.
            if (length > 0 && index < numImages) {
                byte bytes[] = new byte[length];
                System.arraycopy(binData, start, bytes, 0, length);
                if (drawMode > 0) {
                    if ((drawMode & 1 | 4) != 0) {
                        tintedImageCache[id] = recolorPng(bytes, 0, length);
                    }
                } else {
                    imageCache[id] = new BitmapHolder(bytes, 0, length);
                }
            } else {
                byte bytes[] = resources.loadAsset("image/" + id + ".png");
                length = bytes.length;
                if (drawMode > 0) {
                    tintedImageCache[id] = recolorPng(bytes, 0, length);
                } else {
                    imageCache[id] = new BitmapHolder(bytes, 0, length);
                }
            }
            // Resets the shared mode after a recoloured load on this path.
            if (drawMode > 0) {
                drawMode = 0;
                return tintedImageCache[id];
            }
            return imageCache[id];
        } catch (Exception exception) {
            // On failure the slot for the requested mode is cleared, so the next call retries the
            // load.
            if (drawMode > 0) {
                drawMode = 0;
                tintedImageCache[id] = null;
            } else {
                imageCache[id] = null;
            }
            return null;
        }
    }

    /**
     * Applies to loads made afterwards; already-cached copies keep the tint they were built with.
     */
    public void setTint(int r, int g, int b) {
        tintR = r;
        tintG = g;
        tintB = b;
    }

    /**
     * Draws frame aniID with no recolouring.
     */
    void drawSprite(int id, int aniID, int x, int y, int direction) {
        drawSpriteFrame(id, aniID, x, y, direction, 0, 0);
    }

    /**
     * Draws each part of frame frameId at its offset from drawX, drawY, mirroring horizontally
     * when direction is 1.
     */
    void drawSpriteFrame(int spriteId, int frameId, int drawX, int drawY, int direction, int draw_mode, int variant) {
        // With variant 0, flags 2 and 8 are cleared, leaving only tint flags 1 and 4, so
        // palette-map recolouring needs a nonzero variant.
        if (variant == 0) {
            draw_mode &= ~0xa;
        }
        SpriteData spriteInstance = loadSprite(spriteId, draw_mode, variant);
        if (spriteInstance == null) {
            return;
        }
        short parts[] = spriteInstance.parts;
        short partIndex[] = spriteInstance.frameIds[frameId];
        short offsetsX[] = spriteInstance.frameXs[frameId];
        short offsetsY[] = spriteInstance.frameYs[frameId];
        for (int a = 0; a < partIndex.length; a++) {
            int unsignedIndex = Engine.unsignedShort(partIndex[a]);
            // Ids 128 and up are standalone pak images loaded with the same mode; ones that fail
            // to load are skipped.
            if (unsignedIndex >= 128) {
                BitmapHolder img = loadImageVariant((Engine.unsignedShort(partIndex[a]) - 128) + 384, draw_mode);
                if (img == null) {
                    continue;
                }
                int ofx = offsetsX[a];
                short ofy = offsetsY[a];
                int w = img.getWidth();
                // Mirroring reflects the offset around drawX: offset 5 with width 20 becomes -25,
                // so the part spans drawX-25..drawX-5 instead of drawX+5..drawX+25.
                if (direction == 1) {
                    ofx = -(ofx + w);
                }
                renderer.drawRegion(img, 0, 0, w, img.getHeight(), drawX + ofx, drawY + ofy, direction);
            } else {
                // Below 128 the id indexes four shorts in parts; id 0 gives offset 0 and is never
                // drawn.
                int partOffset = unsignedIndex << 2;
                if (partOffset > 0) {
                    short imgX = parts[partOffset + 0];
                    short imgY = parts[partOffset + 1];
                    int imgW = Engine.unsignedShort(parts[partOffset + 2]);
                    int imgH = Engine.unsignedShort(parts[partOffset + 3]);
                    int ofx = offsetsX[a];
                    short ofy = offsetsY[a];
                    if (direction == 1) {
                        ofx = -(ofx + imgW);
                    }
                    renderer.drawRegion(spriteInstance.image, imgX, imgY, imgW, imgH, drawX + ofx, drawY + ofy, direction);
                }
            }
        }

    }

    /**
     * Draws a region of one image, recoloured when draw_mode is positive.
     */
    void drawImage(int id, int sx, int sy, int w, int h, int dx, int dy, int dir, int draw_mode) {
        BitmapHolder img = loadImageVariant(id, draw_mode);
        renderer.drawRegion(img, sx, sy, w, h, dx, dy, dir);
    }

}
