/*
 * Boots keys.asm once for all tests and feeds it AWT key events through the window's own listener.
 * It then reads the INT 16h words that the boot sector stores from 0x604 on, counted by the byte
 * at 0x603. type() holds the modifiers down around all the keys and waits until the count has
 * grown by one per key. Caps Lock state carries across tests, so a test that turns it on turns it
 * off again.
 */
package ibm.pc;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * INT 09h and INT 16h, seen by the boot sector keys.asm while keys go through the window's own
 * key listener.
 */
public class KeyboardTest {
	static Emul emul;

	@BeforeClass
	public static void boot() throws Exception {
		emul = Machine.start(Machine.image("keys", 1474560));
		Machine.waitFor("the boot sector", () -> emul.mem[0x600] == 'R' && emul.mem[0x601] == 'P');
	}

	@AfterClass
	public static void stop() {
		Machine.stop(emul);
	}

	/**
	 * Presses and releases each key in turn while the modifiers are held, and returns the words
	 * that INT 16h gave for them.
	 */
	static int[] type(int[] modifiers, int... keys) throws Exception {
		// Offsets are counted from the current total, so words stored by earlier tests are
		// skipped.
		int before = emul.mem[0x603];
		for (int m : modifiers) Machine.key(emul, KEY_PRESSED, m);
		for (int k : keys) {
			Machine.key(emul, KEY_PRESSED, k);
			Machine.key(emul, KEY_RELEASED, k);
		}
		for (int m : modifiers) Machine.key(emul, KEY_RELEASED, m);
		Machine.waitFor("the keys", () -> emul.mem[0x603] >= before + keys.length);
		// The array is sized from the count itself, so any word beyond one per key also reaches
		// the assertion.
		int[] words = new int[emul.mem[0x603] - before];
		for (int i = 0; i < words.length; i++) words[i] = Machine.word(emul.mem, 0x604 + 2 * (before + i));
		return words;
	}

	static void capsLock() throws InterruptedException {
		Machine.key(emul, KEY_PRESSED, VK_CAPS_LOCK);
		Machine.key(emul, KEY_RELEASED, VK_CAPS_LOCK);
	}

	@Test
	public void typedWordArrives() throws Exception {
		// Each word holds the scan code in the high byte and the ASCII code in the low one: 0x2368
		// is scan 23h with 'h'.
		assertArrayEquals(new int[] {0x2368, 0x1769, 0x1c0d}, type(new int[0], VK_H, VK_I, VK_ENTER));
	}

	@Test
	public void shiftAndCapsLock() throws Exception {
		assertArrayEquals(new int[] {0x1e41, 0x0221, 0x0f00}, type(new int[] {VK_SHIFT}, VK_A, VK_1, VK_TAB));
		capsLock();
		assertArrayEquals(new int[] {0x1e41, 0x0231}, type(new int[0], VK_A, VK_1));
		assertArrayEquals(new int[] {0x1e61}, type(new int[] {VK_SHIFT}, VK_A));
		capsLock();
	}

	@Test
	public void ctrlAndAlt() throws Exception {
		assertArrayEquals(new int[] {0x2e03}, type(new int[] {VK_CONTROL}, VK_C));
		assertArrayEquals(new int[] {0x2d00}, type(new int[] {VK_ALT}, VK_X));
		assertArrayEquals(new int[] {0x6800}, type(new int[] {VK_ALT}, VK_F1));
	}

	@Test
	public void functionAndCursorKeys() throws Exception {
		assertArrayEquals(new int[] {0x3b00, 0x8600, 0x4800, 0x4b00}, type(new int[0], VK_F1, VK_F12, VK_UP, VK_LEFT));
		assertArrayEquals(new int[] {0x5400}, type(new int[] {VK_SHIFT}, VK_F1));
	}

	@Test
	public void noKeyWaitingSetsZF() {
		assertEquals(0x40, emul.mem[0x602] & 0x40);
	}
}
