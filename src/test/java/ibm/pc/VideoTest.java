/*
 * Boots one of three boot sectors per test and waits for the marker RP at 0x600. It then checks
 * the results stored after the marker, the emulator's fields, the planes from 0xa0000 and the
 * window's pixels, which are read only after a wait.
 */
package ibm.pc;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * INT 10h in the text and graphics modes, seen in the planes, through the services themselves
 * and in the window's image.
 */
public class VideoTest {
	Emul emul;

	@After
	public void stop() {
		Machine.stop(emul);
	}

	void run(String boot) throws Exception {
		emul = Machine.start(Machine.image(boot, 1474560));
		Machine.waitFor("the boot sector", () -> emul.mem[0x600] == 'R' && emul.mem[0x601] == 'P');
	}

	int pixel(int x, int y) {
		// Drops the alpha byte so pixels compare as 0xRRGGBB.
		return ((BufferedImage) emul.img).getRGB(x, y) & 0xffffff;
	}

	@Test
	public void textScrollsAndKeepsAttributes() throws Exception {
		run("text");
		assertEquals("C", Machine.row(emul, 0).trim());
		assertEquals("Z", Machine.row(emul, 23).trim());
		assertEquals("QQQ", Machine.row(emul, 24).trim());
		// Attribute bytes stand at 0xb0000 at the same offsets as the characters: the three Q
		// cells carry 1Eh, and the fourth keeps 07h.
		for (int x = 0; x < 4; x++) assertEquals(x < 3 ? 0x1e : 0x07, emul.mem[0xb0000 + (24 * 80 + x) * 2]);
		assertEquals(0x1e51, Machine.word(emul.mem, 0x602));
		assertEquals(24 << 8, Machine.word(emul.mem, 0x604));
		// each pixel of the first Q's cell: the glyph in palette 14, the rest in palette 1
		Machine.waitFor("the Q drawn", () -> pixel(0, 288) == 0x0000aa);
		for (int line = 0; line < 12; line++) for (int bit = 0; bit < 8; bit++) {
			// Glyphs start at 0xe6020, 12 bytes each; shifting left by bit brings that pixel's bit
			// to 0x80, so bit 0 is the leftmost pixel.
			boolean on = (emul.mem[0xe6020 + 'Q' * 12 + line] << bit & 0x80) != 0;
			assertEquals(on ? 0xffff55 : 0x0000aa, pixel(bit, 288 + line));
		}
	}

	@Test
	public void pixelsInModes0Dh12h() throws Exception {
		run("pixels");
		assertEquals(0x0e, emul.mem[0x602]);
		assertEquals(0x0c, emul.mem[0x603]);
		assertEquals(0x03, emul.mem[0x604]);
		assertEquals(0, emul.mem[0x605]);
		assertEquals(0x5012, Machine.word(emul.mem, 0x606));
		assertEquals(640, emul.xmax);
		assertEquals(480, emul.ymax);
		Machine.waitFor("the pixel drawn", () -> pixel(100, 50) == 0x00aaaa);
		assertEquals(0, pixel(101, 50));
	}

	@Test
	public void scrollPagesPaletteAndEnquiries() throws Exception {
		run("pages");
		assertEquals("", Machine.row(emul, 0).trim());
		assertEquals("X", Machine.row(emul, 1).trim());
		// The first cell of row 2 and the last cell of row 3 (offset 4 × 80 − 1) both carry 2Fh.
		assertEquals(0x2f, emul.mem[0xb0000 + 2 * 80 * 2]);
		assertEquals(0x2f, emul.mem[0xb0000 + (4 * 80 - 1) * 2]);
		// page 1 starts 1000h into the planes, and its cursor follows the P
		assertEquals(0xa1000, emul.vRAM);
		assertEquals('P', emul.mem[0xa1000]);
		assertEquals(8, emul.curX);
		assertEquals(0, emul.curY);
		assertEquals(0x5003, Machine.word(emul.mem, 0x602));
		assertEquals(1, emul.mem[0x604]);
		assertEquals(0xffffff, emul.palette[1].getRGB() & 0xffffff);
		assertEquals(0x0003, Machine.word(emul.mem, 0x606));
		assertEquals(0x1a00, Machine.word(emul.mem, 0x608));
		assertEquals(3, emul.mem[0x60a]);
	}
}
