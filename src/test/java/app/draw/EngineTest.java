/*
 * Checks Engine's static helpers against hand-built bytes: window-copy decompression, a
 * checksummed run-length expansion, little-endian int and short access, and UTF-8 decoding that
 * drops the BOM and control characters. One test uses the application's files directory for the
 * save file. Two drive updateHold on one key index with explicit millisecond times to pin
 * counting, repeat and double-tap timing.
 */
package app.draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/**
	 * Takes ints so values above 127, such as 0xEF, can be written; the cast keeps the low 8 bits.
	 */
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void decompressReadsLiteralsAndWindowCopies() {
		// flag bits, lowest first: 2 literals, then two references. The first copies 5 bytes from
		// 0xFEE, where the literals went, overlapping its own output; the second copies 3 bytes of
		// the 0xFF the window starts with.
		byte[] input = bytes(0x03, 'A', 'B', 0xEE, 0xF2, 0x00, 0x00);
		byte[] output = new byte[16];
		// 10 is the 2 literals plus 5 and 3 copied bytes; the buffer is larger, so only the first
		// 10 are compared.
		assertEquals(10, Engine.decompress(input, input.length, output));
		assertArrayEquals(bytes('A', 'B', 'A', 'B', 'A', 'B', 'A', 0xFF, 0xFF, 0xFF), Arrays.copyOf(output, 10));
	}

	@Test
	public void expandRleChecksSignedSumThenExpandsPairs() {
		// checksum 3 + 7 + 2 - 16 + 0 + 9 = 5; 6 bytes of (count, value) pairs; count 0 emits nothing
		byte[] input = bytes(5, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 3, 7, 2, 0xF0, 0, 9);
		byte[] output = new byte[6];
		assertTrue(Engine.expandRle(input, output));
		// The pair (3, 7) gives three 7s and (2, 0xF0) two 0xF0s; the last byte stays 0 from the
		// new array.
		assertArrayEquals(bytes(7, 7, 7, 0xF0, 0xF0, 0), output);
		// input[13] is the first value byte; changing 7 to 8 lifts the sum to 6, which no longer
		// matches 5, so the expansion fails and writes nothing.
		input[13] = 8;
		output = new byte[6];
		assertFalse(Engine.expandRle(input, output));
		assertArrayEquals(new byte[6], output);
	}

	@Test
	public void readsAndWritesLittleEndian() {
		byte[] b = new byte[7];
		Engine.writeInt(0x89ABCDEF, b, 1);
		Engine.writeShort((short) -2, b, 5);
		// Byte 0 is untouched; the int goes lowest byte first from index 1, and -2 becomes 0xFE,
		// 0xFF at index 5.
		assertArrayEquals(bytes(0, 0xEF, 0xCD, 0xAB, 0x89, 0xFE, 0xFF), b);
		assertEquals(0x89ABCDEF, Engine.readInt(b, 1));
		assertEquals(-2, Engine.readShort(b, 5));
		// 0xFF, 0x7F reading as 32767 shows that the first byte is the low one and is taken
		// unsigned.
		assertEquals(32767, Engine.readShort(bytes(0xFF, 0x7F), 0));
	}

	@Test
	public void decodeUtf8KeepsTwoAndThreeByteCharsAndDropsControls() throws Exception {
		// BOM, "a", newline, U+00E9, tab, U+4E2D, carriage return
		byte[] text = bytes(0xEF, 0xBB, 0xBF, 'a', '\n', 0xC3, 0xA9, '\t', 0xE4, 0xB8, 0xAD, '\r');
		assertEquals("a\u00e9\u4e2d", Engine.decodeUtf8(text));
		// A four-byte sequence, a lead byte followed by a non-continuation byte, and a lone
		// two-byte lead must each throw; returning normally fails the test.
		for (byte[] bad : new byte[][] { bytes(0xF0, 0x9F, 0x98, 0x80), bytes(0xE4, 0x41, 0xAD), bytes(0xC3) }) {
			try {
				Engine.decodeUtf8(bad);
				fail(Arrays.toString(bad));
			} catch (UTFDataFormatException e) {
			}
		}
	}

	@Test
	public void saveFileIsCreatedZeroedThenRewrittenAndFound() {
		// flags is cleared so the bits set by initSaveFile can be compared exactly.
		new Engine().init(RuntimeEnvironment.getApplication());
		Engine.flags = 0;
		// With no file yet, initSaveFile returns false and sets flags to 6, and the new file reads
		// back as zeros.
		assertFalse(Engine.initSaveFile("cfg"));
		assertEquals(6, Engine.flags);
		byte[] read = bytes(9, 9, 9, 9, 9);
		Engine.readFile(read, 5);
		assertArrayEquals(new byte[5], read);

		// Only the first 5 of the 6 bytes are written: the file is 5 bytes long and reads back 1
		// to 5, and it is now found with flags 7.
		Engine.writeFile(bytes(1, 2, 3, 4, 5, 6), 5);
		assertTrue(Engine.initSaveFile("cfg"));
		assertEquals(7, Engine.flags);
		Engine.readFile(read, 5);
		assertArrayEquals(bytes(1, 2, 3, 4, 5), read);
		assertEquals(5, new File(RuntimeEnvironment.getApplication().getFilesDir(), "cfg").length());
	}

	@Test
	public void heldKeyCountsUpdatesAndRepeats() {
		Engine e = new Engine();
		int k = 12;
		// Before the key has been seen up, a press counts but does not mark it down.
		assertEquals(1, e.updateHold(1000, k, true));
		assertFalse(e.isDown(k));
		// Seeing the key up at 1040 arms it, so the presses every 40 ms from 1080 count 1, 2, 3
		// and on.
		e.updateHold(1040, k, false);
		List<Integer> just = new ArrayList<Integer>(), repeat = new ArrayList<Integer>(), held = new ArrayList<Integer>();
		for (int n = 1; n <= 12; n++) {
			assertEquals(n, e.updateHold(1040 + n * 40, k, true));
			if (e.isJustPressed(k))
				just.add(n);
			if (e.isRepeat(k, 5))
				repeat.add(n);
			if (e.isHeldDown(k))
				held.add(n);
		}
		// Over the 12 held updates, just-pressed holds only on the first, repeat with 5 on the 1st
		// and 10th, and held-down on the first and then every second update.
		assertEquals(Arrays.asList(1), just);
		assertEquals(Arrays.asList(1, 10), repeat);
		assertEquals(Arrays.asList(1, 2, 4, 6, 8, 10, 12), held);
	}

	@Test
	public void secondTapWithin150msCountsAsDouble() {
		Engine e = new Engine();
		int k = 19;
		e.updateHold(1000, k, false);
		e.updateHold(1040, k, true);
		// A release returns 0, yet isDown stays true for that update and clears only on the next
		// one.
		assertEquals(0, e.updateHold(1080, k, false));
		assertTrue(e.isDown(k));
		e.updateHold(1120, k, false);
		assertFalse(e.isDown(k));
		// This press comes 80 ms after the release at 1080, under 150 ms, so downCounts[19]
		// reaches 2 and it is not a fresh press.
		e.updateHold(1160, k, true);
		assertEquals(2, e.downCounts[k]);
		assertFalse(e.isJustPressed(k));
		// released for more than 150 ms: the next press is a single tap again
		e.updateHold(1200, k, false);
		e.updateHold(1400, k, false);
		// This press comes 240 ms after the release at 1200, so it counts as a fresh single press.
		e.updateHold(1440, k, true);
		assertTrue(e.isJustPressed(k));
	}
}
