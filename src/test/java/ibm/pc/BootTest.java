package ibm.pc;

import static ibm.pc.Machine.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * POST, INT 19h and the disk, equipment and clock services, seen by the boot sector disk.asm on
 * a 1.44 MB drive A: and a drive B: whose size matches no row of diskParams.
 */
public class BootTest {
	static Emul emul;
	static byte[] report;

	@BeforeClass
	public static void boot() throws Exception {
		File a = Machine.image("disk", 1474560), b = Machine.image(null, 100000);
		try (RandomAccessFile r = new RandomAccessFile(b, "rw")) { r.write(new byte[] {'B', '1'}); }
		emul = Machine.start(a, b);
		report = Machine.report(a);
	}

	@AfterClass
	public static void stop() {
		Machine.stop(emul);
	}

	@Test
	public void bootSectorRunsFromDriveZeroAndWritesToTheImage() {
		assertEquals(0, report[2]);
	}

	@Test
	public void readsTheSecondDrive() {
		assertEquals(0, report[3]);
		assertEquals(0, report[4]);
		assertEquals('B' | '1' << 8, word(report, 5));
	}

	@Test
	public void geometryFollowsTheImageSize() {
		// 1474560 bytes: 80 cylinders, 2 heads, 18 sectors, type 4, ES:DI at the diskette table
		assertEquals(4, report[8]);
		assertEquals(80 << 8 | 18, word(report, 9));
		assertEquals(2 << 8 | 1, word(report, 11));
		assertEquals(0xefc7, word(report, 13));
		assertEquals(0xf000, word(report, 15));
		assertEquals(0, report[17]);
		// no matching size keeps row 0: 40 cylinders, 1 head, 8 sectors
		assertEquals(0, report[18]);
		assertEquals(40 << 8 | 8, word(report, 19));
		assertEquals(1 << 8 | 1, word(report, 21));
		assertEquals(0, report[27]);
	}

	@Test
	public void driveWithoutImageIsNotReady() {
		assertEquals(0x20, report[28]);
		assertEquals(-1, report[29]);
	}

	@Test
	public void twoImagesGiveTwoDrives() {
		assertEquals(0x40, report[34] & 0xc0);
		assertEquals(4, report[36] & 0xc);
	}

	@Test
	public void tickCountAdvances() {
		assertTrue(word(report, 32) != word(report, 30));
	}
}
