/*
 * Boots halt.asm once on a single 1.44 MB image shared by all tests, and reads the report it
 * writes to sector 2: two tick counts, the equipment bits for one drive, and what OUTSW sent.
 */
package ibm.pc;

import static ibm.pc.Machine.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HLT, the drive-count switches and OUTSW, seen by the boot sector halt.asm on a single drive.
 */
public class HaltTest {
	static Emul emul;
	static byte[] report;

	@BeforeClass
	public static void boot() throws Exception {
		File a = Machine.image("halt", 1474560);
		emul = Machine.start(a);
		report = Machine.report(a);
	}

	@AfterClass
	public static void stop() {
		Machine.stop(emul);
	}

	@Test
	public void haltWaitsForEachTickAndGoesOn() {
		assertTrue(word(report, 4) - word(report, 2) >= 5);
	}

	@Test
	public void oneImageGivesOneDrive() {
		// Bits 6 and 7 of the equipment word hold the drive count minus one.
		assertEquals(0, report[6] & 0xc0);
		assertEquals(0, report[8] & 0xc);
	}

	@Test
	public void outswSendsTheWordAtSi() {
		assertEquals(2, word(report, 10));
		assertEquals(0xa5, report[12] & 0xff);
	}
}
