package ibm.pc;

import org.junit.After;
import org.junit.Test;

/**
 * A disk whose first sector is not bootable.
 */
public class BlankDiskTest {
	Emul emul;

	@After
	public void stop() {
		Machine.stop(emul);
	}

	@Test
	public void bootMessageStandsInTextMemory() throws Exception {
		emul = Machine.start(Machine.image(null, 1474560));
		Machine.waitFor("the boot message", () -> {
			for (int y = 0; y < 25; y++) if (Machine.row(emul, y).startsWith("No bootable disk in drive A:")) return true;
			return false;
		});
	}
}
