/*
 * Turns touches on registered screen regions into pressed states for 128 keys and derives hold,
 * repeat and double-tap timing from them, alongside static helpers for the save file, assets and
 * byte decoding. init must run first, because it stores the Context and allocates the touch slots.
 * Each frame, addTouch and addSprite collect input, and update maps it to key flags and runs
 * updateHold, whose counters the is* queries read. initSaveFile sets the path that readFile and
 * writeFile use.
 */
package app.draw;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public class Engine {
	static Context context;
	/**
	 * Per key 0 to 127: releaseTimes is when the key was first seen up (0 while down), downCounts
	 * is the tap kind taken from steps, pressCounts counts consecutive down updates, and
	 * flagStates uses bit 1 for pressed and bit 2 for release.
	 */
	public long releaseTimes[] = new long[128];
	public int downCounts[] = new int[128];
	public int upCounts[] = new int[128];
	public int pressCounts[] = new int[128];
	public int flagStates[] = new int[128];
	public static int indexes[] = new int[128];
	/**
	 * Indexed by upCounts: a press after a long release gives downCounts 1 and a quick repeat
	 * press gives 2; upCounts only ever holds 0, 1 or 2 here.
	 */
	public int steps[] = new int[] { 1, 2, 2, 2 };
	public int pointerCount = 0;
	public TouchEvent touches[] = new TouchEvent[32];
	public int spriteCount = 0;
	public int sceneId = 0;
	public int touchX = 0;
	public int touchY = 0;
	public static int flags;
	public Actor[] sprites = new Actor[32];
	private static String filePath;
	private static FileInputStream inStream;
	private static FileOutputStream outStream;
	static int flagWord;
	static int writePos;
	static byte window[] = new byte[0x1011];

	/**
	 * Uses a single read call, so fewer than size bytes may arrive; IO errors are ignored and no
	 * byte count is returned.
	 */
	public static void readFile(byte[] buffer, int size) {
		try {
			Engine.inStream = new FileInputStream(Engine.filePath);
			BufferedInputStream inputStream = new BufferedInputStream(Engine.inStream);
			inputStream.read(buffer, 0, size);
			inputStream.close();
			Engine.inStream.close();
		} catch (IOException e) {
		}
		Engine.inStream = null;
	}

	/**
	 * Replaces the whole file with the first size bytes of buffer; IO errors are ignored.
	 */
	public static void writeFile(byte[] buffer, int size) {
		try {
			Engine.outStream = new FileOutputStream(Engine.filePath);
			// Closed even when the write or flush throws, which also closes the file stream.
			try (BufferedOutputStream outputStream = new BufferedOutputStream(Engine.outStream)) {
				outputStream.write(buffer, 0, size);
			}
			Engine.outStream.close();
		} catch (IOException e) {
		}
		Engine.outStream = null;
	}

	/**
	 * Little-endian: bytes 01 02 03 04 give 0x04030201.
	 */
	public static int readInt(byte[] buffer, int offset) {
		return ((((buffer[offset + 3] & 0xFF) << 8) + (buffer[offset + 2] & 0xFF) << 8) + (buffer[offset + 1] & 0xFF) << 8)
				+ (buffer[offset] & 0xFF);
	}

	public static short readShort(byte[] buffer, int offset) {
		return (short) (((short) (buffer[offset + 1] & 0xFF) << 8) + (buffer[offset] & 0xFF));
	}

	// LZSS decompression with a 4096-byte sliding window
	public static int decompress(byte[] input, int length, byte[] output) {
		int outPos = 0;
		Engine.flagWord = 0;
		// The window starts as all 0xFF bytes, and writing starts 18 bytes below its end, 18 being
		// the longest copy.
		for (int i = 4095; i >= 0; i--)
			Engine.window[i] = -1;
		Engine.writePos = 4078;
		int inPos = 0;
		while (true) {
			// The flag byte sits under 0xFF00; after eight shifts bit 0x100 is gone, so the next
			// input byte becomes the new flag byte.
			Engine.flagWord >>= 1;
			if ((Engine.flagWord & 0x100) == 0) {
				if (inPos == length)
					break;
				int value = input[inPos] & 0xFF;
				inPos++;
				Engine.flagWord = value | 0xFF00;
			}
			// Flag bit 1 means a literal byte and bit 0 a two-byte window reference; input that
			// ends mid-token ends decoding.
			if ((Engine.flagWord & 1) == 1) {
				if (inPos != length) {
					int value = input[inPos] & 0xFF;
					inPos++;
					output[outPos] = (byte) (value & 0xFF);
					outPos++;
					Engine.window[Engine.writePos++] = (byte) (value & 0xFF);
					Engine.writePos &= 0xFFF;
				} else
					break;
			} else {
				if (inPos == length)
					break;
				int lowByte = input[inPos] & 0xFF;
				inPos++;
				if (inPos == length)
					break;
				int highByte = input[inPos] & 0xFF;
				inPos++;
				// Example: 0x34 0x25 give offset 0x234 and runLength 7; the loop runs j from 0 to
				// 7 and copies eight bytes, so a copy spans 3 to 18 bytes.
				int windowOffset = lowByte | ((highByte & 0xF0) << 4);
				int runLength = (highByte & 0xF) + 2;
				for (int j = 0; j <= runLength; j++) {
					// Each copied byte enters the window at once, so a copy may overlap its own
					// output; output must have room for every decoded byte.
					int value = Engine.window[windowOffset + j & 0xFFF] & 0xFF;
					output[outPos] = (byte) (value & 0xFF);
					outPos++;
					Engine.window[Engine.writePos++] = (byte) (value & 0xFF);
					Engine.writePos &= 0xFFF;
				}
			}
		}
		return outPos;
	}

	public static int invert(int n) {
		return ~n;
	}

	public static void writeInt(int n, byte[] buffer, int offset) {
		buffer[offset + 3] = (byte) (n >> 24 & 0xFF);
		buffer[offset + 2] = (byte) (n >> 16 & 0xFF);
		buffer[offset + 1] = (byte) (n >> 8 & 0xFF);
		buffer[offset] = (byte) (n & 0xFF);
	}

	public static void writeShort(short n, byte[] buffer, int offset) {
		buffer[offset + 1] = (byte) (n >> 8 & 0xFF);
		buffer[offset] = (byte) (n & 0xFF);
	}

	/**
	 * Reads until the buffer is full or the stream ends; errors are swallowed, and an unread tail
	 * keeps its old contents.
	 */
	public static void readFully(InputStream inputStream, byte[] buffer) {
		try {
			int totalRead = 0;
			int bytesRead;
			do {
				bytesRead = inputStream.read(buffer, totalRead, buffer.length - totalRead);
				totalRead += bytesRead;
			} while (bytesRead != -1 && totalRead < buffer.length);
		} catch (Exception e) {
		}
	}

	/**
	 * Handles one- to three-byte sequences; stray continuation bytes and four-byte leads throw,
	 * U+FEFF is dropped, and newline, carriage return, tab and backspace are skipped.
	 */
	public static String decodeUtf8(byte[] buffer) throws UTFDataFormatException {
		StringBuffer sb = new StringBuffer();
		int length = buffer.length;
		int i = 0;
		while (i < length) {
			int byte1 = buffer[i++] & 0xFF;
			switch (byte1 & 0xF0) {
			// E4 B8 AD gives (4 << 12) + (0x38 << 6) + 0x2D = 0x4E2D.
			case 224:
				if (i + 2 > length)
					throw new UTFDataFormatException("truncated 3");
				int byte2 = buffer[i++] & 0xFF;
				int byte3 = buffer[i++] & 0xFF;
				if ((byte2 & 0xC0) != 128 || (byte3 & 0xC0) != 128)
					throw new UTFDataFormatException("invalid format");
				char c = (char) (((byte1 & 0xF) << 12) + ((byte2 & 0x3F) << 6) + ((byte3 & 0x3F) << 0));
				if (c != '\uFEFF')
					sb.append(c);
				continue;
			case 192:
			case 208:
				if (i + 1 > length)
					throw new UTFDataFormatException("truncated 2");
				int secondByte = buffer[i++] & 0xFF;
				if ((secondByte & 0xC0) != 128)
					throw new UTFDataFormatException("invalid format");
				sb.append((char) (((byte1 & 0x1F) << 6) + ((secondByte & 0x3F) << 0)));
				continue;
			case 128:
			case 144:
			case 160:
			case 176:
			case 240:
				throw new UTFDataFormatException("format error");
			}
			char c = (char) byte1;

			if (c != '\n' && c != '\r' && c != '\t' && c != '\b') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Bytes 0 to 3 hold a checksum, the sum of every byte from 12 to the end taken as signed
	 * values, so input.length - 12 must be even; bytes 8 to 11 give the length of the pair data. A
	 * mismatch returns false and leaves output untouched.
	 */
	public static boolean expandRle(byte[] input, byte[] output) {
		int size = input.length;
		int checksum = 0;
		for (int i = 12; i < size; i += 2)
			checksum += input[i] + input[i + 1];
		if (checksum != Engine.readInt(input, 0))
			return false;
		int expandedLength = Engine.readInt(input, 8);
		int outPos = 0;
		// Each pair repeats its value count times, with count read unsigned: 03 41 writes three
		// 0x41 bytes, so output must hold the sum of all counts.
		for (int i = 12; i < 12 + expandedLength; i += 2) {
			int count = input[i] & 0xFF;
			for (int j = 0; j < count; j++) {
				output[outPos] = input[i + 1];
				outPos++;
			}
		}
		return true;
	}

	public static int unsignedByte(byte n) {
		return n + 256 & 0xFF;
	}

	public static int unsignedShort(short n) {
		return n + 65536 & 0xFFFF;
	}

	/**
	 * Creates the file as 1024 zero bytes when it cannot be opened. Bits 1 (opened), 2 (present)
	 * and 4 (always) are ORed into the old flags, so once bit 1 is set every later call returns
	 * true. Needs the context set by init.
	 */
	public static boolean initSaveFile(String filename) {
		int fileFlags = Engine.flags;
		boolean exists = false;
		Engine.filePath = context.getFilesDir() + "/" + filename;
		try {
			Engine.inStream = new FileInputStream(Engine.filePath);
			Engine.inStream.close();
			exists = true;
		} catch (IOException e) {
		}
		if (Engine.inStream != null && exists) {
			Engine.inStream = null;
			exists = true;
			fileFlags |= 1;
			fileFlags |= 2;
		} else if (!exists) {
			byte[] zeros = new byte[1024];
			try {
				Engine.outStream = new FileOutputStream(Engine.filePath);
				try (BufferedOutputStream outputStream = new BufferedOutputStream(Engine.outStream)) {
					outputStream.write(zeros, 0, zeros.length);
				}
				Engine.outStream.close();
				exists = true;
			} catch (IOException e) {
			}

			if (Engine.outStream != null && exists != false) {
				Engine.outStream = null;
				fileFlags |= 2;
			}
		}

		fileFlags |= 4;
		Engine.flags = fileFlags;
		return (fileFlags & 1) != 0;
	}

	public void init(Context ctx) {
		context = ctx;
		int i = 0;
		while (i < this.downCounts.length) {
			this.downCounts[i] = 0;
			this.releaseTimes[i] = 0L;
			this.upCounts[i] = 0;
			this.pressCounts[i] = 0;
			this.flagStates[i] = 0;
			i++;
		}
		i = 0;
		while (i < this.touches.length) {
			this.touches[i] = new TouchEvent();
			i++;
		}
		this.pointerCount = 0;
		i = 0;
		while (i < 55) {
			Engine.indexes[i] = i;
			i++;
		}
	}

	/**
	 * Clears only the per-key state; the recorded touches and pointerCount stay.
	 */
	public void clearTouches() {
		int i = this.downCounts.length - 1;
		while (i >= 0) {
			this.downCounts[i] = 0;
			this.releaseTimes[i] = 0L;
			this.upCounts[i] = 0;
			this.pressCounts[i] = 0;
			this.flagStates[i] = 0;
			i--;
		}
	}

	/**
	 * downCounts 1 marks a single tap; a second press soon after a release gets 2, so this returns
	 * false for it.
	 */
	public boolean isJustPressed(int key) {
		return this.pressCounts[key] == 1 && this.downCounts[key] == 1;
	}

	public boolean isRepeat(int key, int interval) {
		// interval must not be zero once the key is held past its first update. Example: interval = 5
		// fires at 1, 10, 15 and so on, but not at 5.
		return this.pressCounts[key] == 1 || this.pressCounts[key] > interval && this.pressCounts[key] % interval == 0;
	}

	/**
	 * Stays true for one update after release, since updateHold clears downCounts only on the
	 * second up update.
	 */
	public boolean isDown(int key) {
		return this.downCounts[key] != 0;
	}

	public boolean anyRepeat(int interval) {
		int i = 127;
		while (i >= 0) {
			if (this.isRepeat(i, interval))
				return true;
			i--;
		}
		return false;
	}

	public boolean isHeldDown(int key) {
		return this.pressCounts[key] == 1 || this.pressCounts[key] > 1 && (this.pressCounts[key] & 1) == 0;
	}

	public boolean inRect(float x, float y, float left, float top, float right, float bottom) {
		return x >= left && y >= top && x < right && y < bottom;
	}

	/**
	 * touchX and touchY take the truncated position even when all 32 slots are full and the touch
	 * is dropped.
	 */
	public void addTouch(float x, float y, int pointerId, long time, int kind) {
		this.touchX = (int) x;
		this.touchY = (int) y;
		if (this.pointerCount >= 32)
			return;
		this.touches[this.pointerCount].index = this.pointerCount;
		this.touches[this.pointerCount].x = x;
		this.touches[this.pointerCount].y = y;
		this.touches[this.pointerCount].pointerId = pointerId;
		this.touches[this.pointerCount].kind = kind;
		this.pointerCount++;
	}

	public int addSprite(Actor sprite) {
		if (this.spriteCount >= 32)
			return -1;

		this.sprites[this.spriteCount] = new Actor();

		this.sprites[this.spriteCount].flags = sprite.flags;
		// centre-based coordinates: convert to top-left corner and full size
		if ((sprite.flags & 0x1100000) != 0) {
			// Example: x 100 with width 20 becomes x 80 with width 40; the caller's sprite is
			// changed too, not only the copy.
			sprite.x -= sprite.width;
			sprite.y -= sprite.height;
			sprite.width *= 2;
			sprite.height *= 2;
		}

		this.sprites[this.spriteCount].x = sprite.x;
		this.sprites[this.spriteCount].y = sprite.y;
		this.sprites[this.spriteCount].srcX = sprite.srcX;
		this.sprites[this.spriteCount].srcY = sprite.srcY;
		this.sprites[this.spriteCount].width = sprite.width;
		this.sprites[this.spriteCount].height = sprite.height;
		this.sprites[this.spriteCount].id = sprite.id;
		this.sprites[this.spriteCount].frame = sprite.frame;
		this.sprites[this.spriteCount].frameOffset = sprite.frameOffset;
		this.sprites[this.spriteCount].image = sprite.image;
		this.sprites[this.spriteCount].color = sprite.color;
		this.sprites[this.spriteCount].alpha = sprite.alpha;
		this.sprites[this.spriteCount].angle = sprite.angle;
		this.sprites[this.spriteCount].scaleX = sprite.scaleX;
		this.sprites[this.spriteCount].scaleY = sprite.scaleY;
		this.sprites[this.spriteCount].pivotX = sprite.pivotX;
		this.sprites[this.spriteCount].pivotY = sprite.pivotY;
		this.sprites[this.spriteCount].layer = sprite.layer;
		return this.spriteCount++;
	}

	/**
	 * Re-entering the current scene is refused unless it is 0; a change drops all sprites and key
	 * state but keeps the touch list.
	 */
	public boolean setScene(int scene) {
		if (scene == this.sceneId && scene != 0)
			return false;
		this.sceneId = scene;
		int i = 0;
		while (i < this.sprites.length) {
			this.sprites[i] = null;
			i++;
		}
		this.spriteCount = 0;
		this.clearTouches();
		return true;
	}

	public void setFlag(int key, byte b) {
		if (key >= this.flagStates.length || key < 0)
			return;
		this.flagStates[key] |= b;
	}

	public boolean isFlagged(int key) {
		return (this.flagStates[key] & 1) != 0;
	}

	/*
	 * Updates the press state of a key and returns the number of consecutive
	 * updates it has been down (0 while it is up)
	 */
	public int updateHold(long now, int index, boolean isDown) {
		// Example: with upCounts 0, a press gives downCounts steps[0] = 1 and returns 1, then 2
		// while held. Released at 1000, an up update at 1016 clears downCounts but keeps upCounts
		// at 1, so a press at 1033 gets downCounts steps[1] = 2.
		if (isDown) {
			// Taken only if an up update ran since the last press; a key that is down on its very
			// first update keeps downCounts 0.
			if (this.releaseTimes[index] != 0L) {
				this.downCounts[index] = this.steps[this.upCounts[index]];
				this.upCounts[index] = this.downCounts[index];
				this.pressCounts[index] = 0;
			}

			this.pressCounts[index]++;
			this.releaseTimes[index] = 0L;
			return this.pressCounts[index];
		} else {
			this.pressCounts[index] = 0;
			if (this.releaseTimes[index] == 0L) {
				this.releaseTimes[index] = now;
			} else {
				this.downCounts[index] = 0;
				if (now - this.releaseTimes[index] > 150L) {
					this.upCounts[index] = 0;
				}
			}

			return this.pressCounts[index];
		}
	}

	/**
	 * Once a frame: a touch inside a sprite presses the key of the sprite's id; on the stick (flag
	 * 0x01000000) it presses the direction 19 to 22 it lies in from the stick's centre. A key stays
	 * down until its release flag 2 is set. Then every key's hold count is updated.
	 */
	public void update(long now) {
		for (int t = 0; t < this.pointerCount; t++) {
			TouchEvent touch = this.touches[t];
			for (int s = 0; s < this.spriteCount; s++) {
				Actor sprite = this.sprites[s];
				if (!inRect(touch.x, touch.y, sprite.x, sprite.y, sprite.x + sprite.width, sprite.y + sprite.height))
					continue;
				int key = sprite.id;
				if ((sprite.flags & 0x01000000) != 0) {
					float dx = touch.x - sprite.srcX;
					float dy = touch.y - sprite.srcY;
					// Bit 1 of keys 19 to 22 is cleared first, so only the newest direction stays
					// pressed; srcX and srcY serve as the stick's centre.
					for (key = 19; key <= 22; key++)
						this.flagStates[key] &= ~1;
					// The larger offset wins and ties go vertical: a touch at (110, 95) from
					// centre (100, 100) gives dx 10 and dy -5, so key 22.
					key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 21 : 22) : (dy < 0 ? 19 : 20);
				}
				setFlag(key, (byte) 1);
			}
		}
		for (int k = 0; k < this.flagStates.length; k++) {
			// A released key is zeroed before updateHold, so it reads as up on this update.
			if ((this.flagStates[k] & 2) != 0)
				this.flagStates[k] = 0;
			updateHold(now, k, isFlagged(k));
		}
	}

	/**
	 * Drops one leading slash; an empty name throws outside the try. The buffer is sized by
	 * available() and filled by one read, and any failure returns null.
	 */
	public byte[] loadAsset(String filename) {
		if (filename.substring(0, 1).equals("/"))
			filename = filename.substring(1);
		byte[] buffer = null;

		try {
			InputStream input = context.getAssets().open(filename);
			int size = input.available();
			buffer = new byte[size];
			input.read(buffer);
			input.close();

		} catch (Exception e) {
		}

		return buffer;
	}
}
