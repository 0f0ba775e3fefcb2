/*
 * Shows a tiled message box whose text is revealed one character at a time and split into pages
 * that wait for a confirm. setup stores the canvas, sprite bank, sound, key and script objects in
 * static fields shared by every instance, and must run before the other methods use them. setText
 * then loads a string and sizes the box in 12-pixel cells. Each frame, update turns held keys,
 * presses and the auto-advance timer into flag bits, and draw consumes those bits while it paints
 * the frame, portrait and text and decides page breaks and when to finish. loadMessage reads a
 * string from the bundled msgN.bin assets.
 */
package com.dalrevan.NabisWarCN;

import android.content.res.AssetManager;

import java.io.InputStream;

import app.draw.BitmapHolder;
import app.draw.Canvas;
import app.draw.Engine;
import app.draw.FrameTimer;
import app.draw.SoundPlayer;

class MessageWindow {
    static Canvas screen;
    static SpriteSheet bank;
    static SoundPlayer sound;
    static ScriptRunner handler;
    static Engine keys;
    /**
     * Bit field driving the window: 24 closed, 17 fast-forward, 25 end of text hit, 26 page full
     * and waiting, 27 confirmed, 28 end shown; low bits pick layout, such as 2 and 4 centering, 8
     * portrait above, 16/32/64 opening animation, 256 portrait at right, 1024 ignore keys.
     */
    int flags;
    /**
     * Auto-advance limit counted in update calls; elapsed counts up to it, and 0 turns
     * auto-advance off.
     */
    long delay;
    long elapsed;
    int originX, originY;
    short width;
    short height;
    int textColor;
    int shadowColor;
    String text;
    short paddingX, paddingY;
    /**
     * charIndex is the first character of the current page; pageEnd is how far text has been
     * revealed, and each draw repaints the page from charIndex.
     */
    int charIndex;
    int pageEnd;
    int lineHeight;
    int lineSpace;
    /**
     * charDelay is how many draws pass per revealed character; delayCounter is the live countdown.
     */
    int charDelay;
    int delayCounter;
    /**
     * Row of GameData.portraits to show as an icon, or -1 for none.
     */
    int iconIndex;
    /**
     * totalCols is the full width in 12-pixel cells; visibleCols is the width drawn so far while
     * the box opens.
     */
    int totalCols;
    int visibleCols;
    int rows;
    int reserved;
    int windowId;
    Actor portrait = new Actor();
    /**
     * Paired palettes indexed by the %C digit; entry 0 is the default used when no color is set.
     */
    static int[] textColors = {16777215, 0, 15728640, 15790320, 15790320, 0, 16777215, 0, 0, 0};
    static int[] shadowColors = {0, 0, 0, 820480, 1776, 13369344, 0, 0, 0, 0};

    static void drawDefaultFrame(int x, int y, int cols, int rows, int flags) {
        drawFrame(x, y, cols, rows, flags, 22);
    }

    /**
     * Flag bit 8 skips the frame entirely; bit 1 adds the bobbing indicator at the bottom-right
     * corner.
     */
    static void drawFrame(int x, int y, int cols, int rows, int flags, int imgIdx) {
        if ((flags & 8) != 0) {
            return;
        }
        BitmapHolder bmp = bank.loadImage(imgIdx);
        if (bmp == null) {
            return;
        }

        // Corner positions, e.g. x=10 and cols=5 give right = 4*12+10 = 58, so a 5-cell frame
        // spans 60 pixels.
        int right = (cols - 1) * 12 + x;
        int bottom = (rows - 1) * 12 + y;
        screen.drawTile(bmp, 0, 12, 12, x, y, 0);
        screen.drawTile(bmp, 2, 12, 12, right, y, 0);
        screen.drawTile(bmp, 6, 12, 12, x, bottom, 0);
        screen.drawTile(bmp, 8, 12, 12, right, bottom, 0);

        int innerX = x + 12;
        // edgeX starts at the first inner column and steps along the top and bottom edges.
        int edgeX = innerX;
        int innerY = y + 12;

        // Tiles 1 and 7 fill the top and bottom edges between the corners; frames under 3 cells
        // wide get only corners.
        for (int i = 1; i < cols - 1; i++) {
            screen.drawTile(bmp, 1, 12, 12, edgeX, y, 0);
            screen.drawTile(bmp, 7, 12, 12, edgeX, bottom, 0);
            edgeX += 12;
        }

        int fillY = innerY;
        // Tiles 3 and 5 fill the left and right sides between the corners.
        for (int i = 1; i < rows - 1; i++) {
            screen.drawTile(bmp, 3, 12, 12, x, fillY, 0);
            screen.drawTile(bmp, 5, 12, 12, right, fillY, 0);
            fillY += 12;
        }

        // Tile 4 fills the interior; fillY is reused here as the x cursor and reset to innerX on
        // each row.
        for (int row = 1; row < rows - 1; row++) {
            fillY = innerX;
            for (int col = 1; col < cols - 1; col++) {
                screen.drawTile(bmp, 4, 12, 12, fillY, innerY, 0);
                fillY += 12;
            }

            innerY += 12;
        }

        // (FrameTimer.count & 3) >> 1 gives 0,0,1,1, so the indicator from image 39 bobs one pixel
        // every two frames.
        if ((flags & 1) != 0) {
            bmp = bank.loadImage(39);
            screen.drawRegion(bmp, 0, 4, 7, 4, right - 4, bottom + ((FrameTimer.count & 3) >> 1), 0);
        }
    }

    void setup(Canvas screen, SpriteSheet bank, FrameTimer timer, Engine keys,
               ScriptRunner handler, SoundPlayer sound, GameData stage) {
        MessageWindow.screen = screen;
        MessageWindow.bank = bank;
        MessageWindow.keys = keys;
        MessageWindow.handler = handler;
        MessageWindow.sound = sound;
        // Starts closed (bit 24), so update and draw do nothing until setText supplies new flags.
        this.charDelay = 3;
        this.delayCounter = 3;
        this.flags = 16777216;
        this.text = null;
        this.iconIndex = -1;
    }

    /**
     * Flags are replaced wholesale, so the window is open only if the caller leaves bit 24 clear.
     */
    void setText(String text, int x, int y,
                 int textColor, int shadowColor,
                 int portraitIndex, int pixelWidth, int pixelHeight,
                 long delay, int flags) {
        this.iconIndex = -1;
        this.text = text;
        this.flags = flags;
        this.lineSpace = 1;
        this.lineHeight = Canvas.fontHeight + this.lineSpace;
        // Sizes round up to whole cells: pixelWidth 100 gives 8 cells plus remainder 4, so 9 cells
        // and width 108.
        this.visibleCols = pixelWidth / 12;
        if (pixelWidth % 12 != 0) {
            ++this.visibleCols;
        }

        this.rows = pixelHeight / 12;
        if (pixelHeight % 12 != 0) {
            ++this.rows;
        }

        this.width = (short)(this.visibleCols * 12);
        this.height = (short)(this.rows * 12);
        this.totalCols = this.visibleCols;
        // Any of bits 16, 32 or 64 starts the box at zero width so draw can grow it 2 cells per
        // frame.
        if ((flags & 112) != 0) {
            this.visibleCols = 0;
        }

        this.delay = delay;
        this.elapsed = 0L;
        this.originX = x;
        this.originY = y;

        // The default colors apply only when both current fields are zero, so a color set earlier
        // by %C carries over.
        if (this.textColor == 0 && this.shadowColor == 0) {
            this.textColor = textColors[0];
            this.shadowColor = shadowColors[0];
        }

        // Padding defaults to 20 by 10 only if both values are still zero.
        if (this.paddingX == 0 && this.paddingY == 0) {
            this.paddingX = 20;
            this.paddingY = 10;
        }

        this.charIndex = 0;
        this.pageEnd = 0;
        // The portrait actor is reset to id 592, pose 0, and handler.step is run on it.
        this.portrait.id = 592;
        this.portrait.pose = 0;
        handler.step(this.portrait);
    }

    void update() {
        if ((this.flags & 16777216) != 0) {
            return;
        }

        boolean confirm = false;
        boolean fastForward = false;
        // Bit 10 blocks all key input; the auto-advance timer below still runs.
        if ((this.flags & 1024) == 0) {
            if (keys.isHeldDown(19) || keys.isHeldDown(9)) {
                fastForward = true;
            }

            if (keys.isHeldDown(20) || keys.isHeldDown(15)) {
                fastForward = true;
            }

            if (keys.isHeldDown(21) || keys.isHeldDown(11)) {
                fastForward = true;
            }

            if (keys.isHeldDown(22) || keys.isHeldDown(13)) {
                fastForward = true;
            }

            // A fresh press both confirms and fast-forwards, and plays effect 21; held keys only
            // fast-forward.
            if (keys.isJustPressed(10) || keys.isJustPressed(7) ||
                    keys.isJustPressed(12)) {
                fastForward = true;
                confirm = true;
                sound.playEffect(21);
            }
        }

        // With delay 90, elapsed climbs once per call and from the 91st call on every update
        // confirms until elapsed is reset.
        if (this.delay > 0L) {
            if (this.elapsed >= this.delay) {
                confirm = true;
                fastForward = true;
            } else {
                ++this.elapsed;
            }
        }

        if (fastForward == true) {
            this.flags |= 131072;
        }

        // A confirm counts (bit 27) only while a full page waits (bit 26) or the end of text is
        // shown (bit 28); draw reads bit 27.
        if ((this.flags & 67108864) != 0 && confirm == true) {
            this.flags |= 134217728;
        }

        if ((this.flags & 268435456) != 0 && confirm == true) {
            this.flags |= 134217728;
        }

    }

    /**
     * Closes the window: elapsed is set to delay so the timer stays spent.
     */
    void finish() {
        this.flags |= 16777216;
        this.text = null;
        this.iconIndex = -1;
        this.elapsed = this.delay;
        // The mask clears bits 3, 17, 25, 27 and 28; bit 26 is left as is.
        this.flags &= -436338697;
        System.gc();
    }

    boolean isFinished() {
        return (this.flags & 16777216) != 0;
    }

    /**
     * Returns null when the length is zero or negative or on any exception, including an index
     * with no following offset.
     */
    String loadMessage(int index) {
        String message = null;
        try {
            AssetManager assetMgr = GameView.appContext.getAssets();
            // Each file holds 128 messages: index 300 gives 300>>7 = 2, so msg3.bin, and entry
            // 300&127 = 44.
            int section = (index >> 7) + 1;
            InputStream is = assetMgr.open("msg" + section + ".bin");
            byte[] buffer = new byte[4];
            Engine.readFully(is, buffer);
            int count = Engine.readInt(buffer, 0);
            int[] blockOffsets = new int[count];
            buffer = new byte[4 * count];
            Engine.readFully(is, buffer);

            for (int i = 0; i < count; i++) {
                blockOffsets[i] = Engine.readInt(buffer, i * 4);
            }

            is.close();
            is = GameView.appContext.getAssets().open("msg" + section + ".bin");
            // Layout: a 4-byte count, count 4-byte offsets, then message bytes; offsets are
            // relative to the end of that table.
            int entryOffset = (short) (4 * count + 4);
            int msgIdx = index & 127;
            long skipBytes = entryOffset + blockOffsets[msgIdx];

            // skip may move fewer bytes than asked, so the rest is skipped again; an exception
            // here is ignored and reading goes on from the current position.
            try {
                while (true) {
                    long bytesSkipped = is.skip(skipBytes);
                    if (bytesSkipped >= skipBytes) {
                        break;
                    }

                    skipBytes -= bytesSkipped;
                    if (skipBytes <= 0L) {
                        break;
                    }
                }
            } catch (Exception ex) {
                // Silent fallback
            }

            // Length is the gap to the next offset, so the last table entry only closes the
            // previous message.
            int msgLen = blockOffsets[msgIdx + 1] - blockOffsets[msgIdx];
            if (msgLen <= 0) {
                return null;
            }

            buffer = new byte[msgLen];
            Engine.readFully(is, buffer);
            is.close();
            message = Engine.decodeUtf8(buffer);
        } catch (Exception ex) {
            message = null;
        }

        return message;
    }

    /**
     * Draws actor at its own offset plus offsetX/offsetY; a null actor draws nothing.
     */
    void drawPart(Actor actor, int offsetX, int offsetY) {
        if (actor == null) {
            return;
        }

        short sprite = actor.image;
        // Ids over 1000 are drawn as sprites with id-1000. State bit 8 draws a sub-rectangle at
        // (clipX, clipY). Bit 2 selects a row from a vertical strip, and otherwise a tile by frame
        // is drawn.
        if (sprite > 1000) {
            bank.drawSprite(sprite - 1000, actor.frame, offsetX + actor.offsetX, offsetY + actor.offsetY, actor.flip);
        } else if ((actor.state & 8) != 0) {
            bank.drawImage(sprite, actor.clipX, actor.clipY, actor.width,
                    actor.height, actor.offsetX + offsetX, offsetY + actor.offsetY, 0, actor.flip);
        } else if ((actor.state & 2) == 0) {
            BitmapHolder bmp = bank.loadImageVariant(sprite, actor.flip);
            bank.renderer.drawTile(bmp, actor.frame, actor.width, actor.height,
                    actor.offsetX + offsetX, offsetY + actor.offsetY, 0);
        } else {
            // Strip row by frame: frame 3 with height 16 reads from y = 48.
            bank.drawImage(sprite, 0, actor.frame * actor.height, actor.width, actor.height,
                    actor.offsetX + offsetX, offsetY + actor.offsetY, 0, actor.flip);
        }
    }

    /**
     * Draws nothing while closed or with no text; also advances the reveal, page and end state, so
     * it must run once per frame.
     */
    void draw() {
        if ((this.flags & 16777216) != 0) {
            return;
        }

        String text = this.text;
        int textColor = this.textColor;
        int shadowColor = this.shadowColor;
        int charIndex = this.charIndex;
        if (text == null) {
            return;
        }

        int x = this.originX;
        int y = this.originY;
        int msgFlags = this.flags;
        if ((msgFlags & 2) != 0) {
            // Bit 2 centers horizontally: screen 320 and box 108 give x += 106.
            x += Canvas.width - this.width >> 1;
        }

        if ((msgFlags & 4) != 0) {
            y += this.height;
            // Bit 4 centers vertically, with originY subtracted: screen 480, originY 0, box 48
            // gives y = 216.
            y = Canvas.height - y >> 1;
        }

        short marginH;
        // With a portrait above (bit 8) text starts flush with padding and the portrait is stepped
        // each frame; otherwise a 2-pixel margin is added.
        if ((msgFlags & 8) != 0) {
            marginH = 0;
            if (this.portrait != null) {
                handler.step(this.portrait);
            }
        } else {
            marginH = 2;
        }

        short paddingX = this.paddingX;
        short paddingY = this.paddingY;
        int drawX = x + paddingX + marginH;
        int drawY = y + paddingY;
        // limitX keeps twice paddingX clear on the right; limitY keeps paddingY clear at the
        // bottom.
        int limitX = this.width + x - (paddingX << 1);
        int limitY = this.height + y - paddingY;
        msgFlags = this.flags;
        // Fast-forward opens the box to full width at once.
        if ((msgFlags & 131072) != 0) {
            this.visibleCols = this.totalCols;
        }

        int indicator = 0;
        // Bit 32 grows 2 cells per frame and recenters the box each time.
        if ((msgFlags & 32) != 0) {
            this.visibleCols += 2;
            if (this.visibleCols >= this.totalCols) {
                this.visibleCols = this.totalCols;
                // indicator becomes 1 only once fully open. It is passed as bit 1 to drawFrame to show
                // the indicator.
                indicator = 1;
            }

            x = Canvas.width - this.visibleCols * 12 >> 1;
        }

        // Bits 16 and 64 grow the box without recentering.
        if ((msgFlags & 80) != 0) {
            this.visibleCols += 2;
            if (this.visibleCols >= this.totalCols) {
                this.visibleCols = this.totalCols;
                indicator = 1;
            }
        }

        int frameHidden = 0;
        if ((msgFlags & 2048) != 0) {
            frameHidden = 8;
        }

        int portraitW = 0;
        // A confirmed page or bit 7 draws the frame without the indicator.
        if ((msgFlags & 134217728) != 0 || (msgFlags & 128) != 0) {
            drawDefaultFrame(x, y, this.visibleCols, this.rows, frameHidden);
        } else if ((msgFlags & 64) == 0) {
            drawDefaultFrame(x, y, this.visibleCols, this.rows, indicator | frameHidden);
        } else {
            // Bit 64 aligns the box to the right edge, with x used as the gap from it.
            int posX = Canvas.width - this.visibleCols * 12;
            if (posX > Canvas.width) {
                posX = Canvas.width;
            }

            if ((msgFlags & 256) != 0) {
                drawDefaultFrame(posX - x, y, this.visibleCols, this.rows, frameHidden);
            } else {
                drawDefaultFrame(posX - x, y, this.visibleCols, this.rows, indicator | frameHidden);
            }
        }

        // Text, icon and portrait wait until the box is fully open.
        if (this.visibleCols < this.totalCols) {
            return;
        }

        if (this.iconIndex >= 0) {
            BitmapHolder bmp = bank.loadImage(27);
            screen.drawBitmap(bmp, x + 34, y - 14);
        }

        if ((this.flags & 8) != 0 && this.portrait != null) {
            this.drawPart(this.portrait, x + 0 + this.portrait.offsetX,
                    y - this.portrait.height + this.portrait.offsetY);
        }

        // Bit 8 portrait is drawn above the box; bit 256 puts it inside at the right, vertically
        // centered, and its position then limits line width.
        if ((this.flags & 256) != 0) {
            if (this.portrait != null) {
                portraitW = this.visibleCols * 12 + x - this.portrait.width - 12;
                this.drawPart(this.portrait, x + portraitW + this.portrait.offsetX,
                        y + (this.rows * 12 - this.portrait.height) / 2 + this.portrait.offsetY);
            }
            // The bobbing arrow, image 14, is hidden once confirmed (bit 27) or with bit 7.
            if ((this.flags & 134217856) == 0) {
                BitmapHolder bmp = bank.loadImage(14);
                screen.drawBitmap(bmp, x + portraitW - 20,
                        y + this.rows * 12 - 12 + ((FrameTimer.count & 3) >> 1));
            }
        }

        char[] chars = text.toCharArray();
        int len = text.length();

        while (true) {
            // Past the revealed part: wait for the delay counter, then reveal one more character.
            if (charIndex > this.pageEnd) {
                if ((this.flags & 131072) != 0) {
                    this.delayCounter = 0;
                }
                // At charDelay 3 one character is revealed every third draw; fast-forward zeroes
                // the counter so the page fills in a single frame.
                if (--this.delayCounter > 0) {
                    break;
                }
                this.delayCounter = this.charDelay;
                this.pageEnd = charIndex;
            }

            // While a full page waits (bit 26), fast-forward is dropped so the next page types
            // normally. On confirm (bit 27) the next page starts at pageEnd, the delay timer
            // restarts if text is left for it (a page filled by the text's last glyph leaves none,
            // and then the window closes at once), and bits 26 and 27 are cleared.
            if ((this.flags & 67108864) != 0) {
                this.flags &= -131073;
                if ((this.flags & 134217728) != 0) {
                    charIndex = this.pageEnd;
                    this.charIndex = charIndex;
                    drawX = this.paddingX + x + marginH;
                    drawY = this.paddingY + y;
                    this.elapsed = charIndex < len ? 0L : this.delay;
                    this.flags &= -201326593;
                }
            }

            msgFlags = this.flags;
            // End of text reached: unless bit 9, pageEnd falls back to the page start; bits 28 and
            // 17 are then set.
            if ((msgFlags & 33554432) != 0) {
                if ((msgFlags & 512) == 0) {
                    this.pageEnd = this.charIndex;
                }
                this.flags = (msgFlags & -33554433) | 268566528;
                break;
            }

            // With bit 28 shown, a confirm closes the window unless bit 21 or bit 9 keeps it open.
            if ((msgFlags & 268435456) != 0) {
                this.flags = msgFlags | 131072;
                if ((this.flags & 134217728) != 0 &&
                        (this.flags & 2097152) == 0 && (this.flags & 512) == 0) {
                    this.finish();
                    break;
                }
            }

            char currentChar = 0;
            if (charIndex < len) {
                currentChar = chars[charIndex];
            }

            // Running off the string, or a literal NUL, marks the end of text.
            if (currentChar == 0) {
                this.flags |= 33554432;
                continue;
            }

            if (currentChar == '\t' || currentChar == '\b' || currentChar == '\ufeff') {
                ++charIndex;
                continue;
            }

            if (currentChar != '%') {
                screen.drawChar(currentChar, drawX, drawY, textColor, shadowColor, this.lineSpace);
                ++charIndex;
                String currentText = "" + currentChar;
                int charWidth = (int) Canvas.paint.measureText(currentText);
                msgFlags = this.flags;
                // With a right-hand portrait, lines wrap 20 pixels before portraitW instead of at
                // limitX.
                int lineEnd = (msgFlags & 256) != 0 ? portraitW - 20 : limitX;
                if (drawX > lineEnd) {
                    drawX = this.paddingX + x + marginH;
                    drawY += this.lineHeight;
                    // Wrap is checked after drawing. Example: fontHeight 16 gives lineHeight 17;
                    // with y=0, height 60 and paddingY 10, limitY is 50, so the page fills when
                    // drawY reaches 44 after the second line.
                    if (drawY >= limitY - this.lineHeight) {
                        this.pageEnd = charIndex;
                        this.flags = 67108864 | msgFlags;
                        break;
                    }
                } else {
                    drawX += charWidth;
                }
                continue;
            }

            // Escape sequence: '%' followed by a control code.
            this.delayCounter = 0;
            // Escapes reveal without delay; a '%' as the last character ends the pass.
            if (charIndex + 1 >= len) {
                break;
            }

            currentChar = chars[charIndex + 1];
            // %N and %Q start a new line and skip two characters, with the same page-full check as
            // wrapping.
            if (currentChar != 'N' && currentChar != 'Q') {
                if (currentChar == 'E') {
                    this.iconIndex = -1;
                } else if (currentChar == 'T') {
                    chars[charIndex + 1] = 't';
                    charIndex += 2;
                    // Two decimal digits follow %T: "%T07" sets iconIndex to 7, and four
                    // characters are consumed.
                    this.iconIndex = (chars[charIndex] - 48) * 10 + (chars[charIndex + 1] - 48);
                    charIndex += 2;
                    continue;
                } else if (currentChar != 't') {
                    if (currentChar == 'I') {
                        chars[charIndex + 1] = 'i';
                        charIndex += 2;
                        this.portrait.pose = (chars[charIndex] - 48) * 10 + (chars[charIndex + 1] - 48);
                        handler.step(this.portrait);
                        drawX = this.paddingX + x + 0;
                        this.flags |= 8;
                        charIndex += 2;
                        marginH = 0;
                        continue;
                    }

                    if (currentChar == 'i') {
                        charIndex += 3;
                        continue;
                    }

                    if (currentChar != 'S') {
                        if (currentChar == 'C') {
                            if (charIndex + 2 >= len) {
                                break;
                            }

                            // One digit picks both colors: %C3 gives text 15790320 and shadow
                            // 820480, stored so they persist.
                            int color = chars[charIndex + 2] - '0';
                            textColor = textColors[color];
                            shadowColor = shadowColors[color];
                            this.textColor = textColor;
                            this.shadowColor = shadowColor;
                            charIndex += 3;
                            continue;
                        }

                        if (currentChar == 'P') {
                            // %P forces a page break; pageEnd points past the code, so the next
                            // page starts after it.
                            if ((this.flags & 67108864) == 0) {
                                this.pageEnd = charIndex + 2;
                                this.flags |= 67108864;
                            }
                            break;
                        }
                        // Any other code is skipped with its '%', like 'E', 't' and 'S'.
                        charIndex += 2;
                        continue;
                    }
                }

                charIndex += 2;
                continue;
            }

            drawX = this.paddingX + x + marginH;
            drawY += this.lineHeight;
            charIndex += 2;
            if (drawY >= limitY - this.lineHeight) {
                this.pageEnd = charIndex;
                this.flags |= 67108864;
                break;
            }
        }

        // The icon sprite and frame come from GameData.portraits and are drawn 60 pixels right of
        // the box edge and 14 above it.
        if (this.iconIndex >= 0) {
            int[][] iconTable;
            iconTable = GameData.portraits;
            int iconSprite = iconTable[this.iconIndex][0];
            int iconFrame = iconTable[this.iconIndex][1];
            x += 54;
            bank.drawSprite(iconSprite, iconFrame, x + 6, y - 14, 0);
        }

    }
}
