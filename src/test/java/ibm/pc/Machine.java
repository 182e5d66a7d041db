package ibm.pc;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Starts the emulator as Ms_Dos.main starts it, on disk images made here from the boot sectors
 * that the build assembles into boot/NAME.bin.
 */
class Machine {

	/**
	 * An image of size bytes whose first sector is boot/NAME.bin, or all zeros for a null name.
	 */
	static File image(String boot, int size) throws IOException {
		File f = File.createTempFile("disk", ".img");
		f.deleteOnExit();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(size);
			if (boot != null) try (InputStream in = Machine.class.getResourceAsStream("/boot/" + boot + ".bin")) {
				r.write(in.readAllBytes());
			}
		}
		return f;
	}

	static Emul start(File... images) {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		String[] paths = new String[images.length];
		for (int i = 0; i < images.length; i++) paths[i] = images[i].getPath();
		Ms_Dos.main(paths);
		for (Frame f : Frame.getFrames()) if (f instanceof Emul && !before.contains(f)) return (Emul) f;
		throw new IllegalStateException("no new Emul window");
	}

	@SuppressWarnings("removal")
	static void stop(Emul e) {
		if (e == null) return;
		e.thread.stop();
		e.dispose();
	}

	/**
	 * A key event through the window's own listener; run() takes one code a frame, so this
	 * returns once IRQ 1 has been raised and a frame has passed.
	 */
	static void key(Emul e, int id, int code) throws InterruptedException {
		KeyEvent k = new KeyEvent(e, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
		if (id == KeyEvent.KEY_PRESSED) e.keyPressed(k); else e.keyReleased(k);
		waitFor("IRQ 1", () -> !e.keyPending);
		Thread.sleep(2 * Emul.delta);
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/**
	 * Sector 2 of the image, where the test boot sectors write their reports, once its first
	 * two bytes are the marker "RP".
	 */
	static byte[] report(File f) throws Exception {
		byte[] s = new byte[512];
		waitFor("the report", () -> {
			try {
				byte[] b = Files.readAllBytes(f.toPath());
				System.arraycopy(b, 512, s, 0, 512);
				return s[0] == 'R' && s[1] == 'P';
			} catch (IOException e) { return false; }
		});
		return s;
	}

	static int word(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	/**
	 * The text on screen row y of page 0: the characters stand in plane 0 at even offsets.
	 */
	static String row(Emul e, int y) {
		StringBuilder s = new StringBuilder();
		for (int x = 0; x < e.cols; x++) s.append((char) (e.mem[0xa0000 + (y * e.cols + x) * 2] & 0xff));
		return s.toString();
	}
}
