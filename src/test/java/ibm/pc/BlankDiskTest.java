/*
 * Boots an all-zero 1.44 MB image and counts screen rows that start with the no-bootable-disk
 * message. It expects one copy until a space key is pressed and released, and a second copy after
 * it. Each test starts its own window.
 */
package ibm.pc;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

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

	int messages() {
		int n = 0;
		for (int y = 0; y < 25; y++) if (Machine.row(emul, y).startsWith("No bootable disk in drive A:")) n++;
		return n;
	}

	@Test
	public void bootMessageStandsInTextMemory() throws Exception {
		emul = Machine.start(Machine.image(null, 1474560));
		Machine.waitFor("the boot message", () -> messages() > 0);
	}

	@Test
	public void keyAfterTheMessageBootsAgain() throws Exception {
		emul = Machine.start(Machine.image(null, 1474560));
		Machine.waitFor("the boot message", () -> messages() == 1);
		// Ten frames with still one message show that the second attempt comes from the key alone.
		Thread.sleep(10 * Emul.delta);
		assertEquals(1, messages());
		Machine.key(emul, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
		Machine.key(emul, KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE);
		Machine.waitFor("a second boot attempt", () -> messages() == 2);
	}
}
