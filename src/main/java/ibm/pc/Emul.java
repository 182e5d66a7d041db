/*
 * Emulates a PC in one AWT frame. run() drives an 8086-family interpreter that fetches from the
 * byte array mem and dispatches on each opcode. Memory goes through read() and write(), and ports
 * go through in() and out(), which model the PIC, PIT, DMA registers, keyboard port, EGA/VGA
 * planes and CRTC. Execution is cut into frames of delta milliseconds; after each frame run()
 * delivers at most one hardware interrupt (keyboard first), ticks counters 0 and 2 by the frame's
 * instruction count, and redraws or repaints. Video stores draw straight into the off-screen image
 * img, which paint() scales onto the window. Callers set drives, files and lastDrive, then call
 * start().
 */
package ibm.pc;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Emul extends Frame implements Runnable, KeyListener {
		/**
		 * Flat emulated address space: 0x00000-0x9FFFF is RAM, 0xA0000-0xDFFFF holds four 64 KB
		 * video planes, and the BIOS image is loaded from 0xE0000 to the array's end. The CRTC
		 * register copies sit at 0xE6000 and the 12-byte glyph rows used by drawChar start at
		 * 0xE6020. Instruction loads and stores at 0xA0000 and above go through the remapping in
		 * read() and write() rather than indexing this array directly.
		 */
		byte mem[];
		/**
		 * General registers in 8086 encoding order AX, CX, DX, BX, SP, BP, SI, DI, holding 16-bit
		 * values. getReg and setReg reach the byte halves, where byte-register numbers 4-7 select
		 * the high bytes of AX, CX, DX and BX.
		 */
		int reg[] = new int[8];
		/**
		 * Segment registers in encoding order ES, CS, SS, DS. seg[1] is CS, so PC is rebuilt as
		 * seg[1]*16 + IP after each instruction. segIdx picks the segment for data operands, 3
		 * (DS) by default.
		 */
		int seg[] = new int[4];
		/**
		 * IP is the 16-bit offset of the current instruction and PC its linear address; they move
		 * together only where handlers bump both. t1, t2, segAddr and ea are scratch shared across
		 * methods: ShfOp, Timer, decCh and int13h overwrite t1 or t2. getOpM leaves the operand's
		 * offset in segAddr and its linear address in ea, for handlers that read a second word at
		 * ea+2. modLen is the ModRM-plus-displacement length of the last decode.
		 */
		int Flags, IP, PC, segIdx, opc, t1, t2, startIP, modrm, 
		modLen, modLen1, segAddr, ea;
		/**
		 * Decode state for the current instruction; rep, repne and segPrefix are cleared before
		 * each instruction's prefixes. word is the operand-size flag read by getReg, setReg,
		 * setFlags and the arithmetic helpers, and the Jcc handler borrows it for the branch
		 * condition. prefix keeps the fetch loop going after a prefix byte. segOp makes getOpM and
		 * setOpM address a segment register instead of a general one.
		 */
		boolean rep, repne, prefix, segPrefix, word, segOp;
		/**
		 * Set by HLT. While it is true, run() fetches nothing but still counts steps; interrupt()
		 * clears it.
		 */
		boolean hlt = false;
		/**
		 * Floppy geometries: tracks, heads, sectors per track, image size in bytes, and the value
		 * int13h function 8 returns in BL. The size is the product of the first three times 512,
		 * e.g. 40*2*9*512 = 368640. start() matches the size column to pick a row per drive.
		 */
		final static int diskParams[][] = {
	        {40,1,8,163840,0},   /* 160K SS */
	        {40,2,8,327680,0},    /* 320K DS */
	        {40,1,9,184320,0},   /* 180K SS */
	        {40,2,9,368640,1},    /* 360K DS */
	        {80,2,9,737280,3},    /* 720K DS */
	        {80,2,15,1228800,2},   /* 1200K DS */
	        {80,2,18,1474560,4},   /* 1440K DS */
	        {80,2,36,2949120,6},   /* 2880K DS */
		};
		/**
		 * Switch byte read back through port 0x62 and built by start(). It is static, so all
		 * instances share it.
		 */
		static int DIP2;
		/**
		 * steps counts instructions executed in the current frame and sets the timer decrement in
		 * decCh. blinkCount counts text-mode paints and times the cursor blink.
		 */
		int steps, blinkCount;
		/**
		 * Latched from TF before each instruction, so the single-step trap fires after that
		 * instruction. interrupt() and IRET clear it.
		 */
		boolean trapPending;
		/**
		 * Off-screen 640x480 buffer. Every drawing method paints into it through g, and paint()
		 * copies it to the window.
		 */
		Image img;
		Graphics g;
		public Thread thread;
		/**
		 * Row of diskParams for each drive, chosen by start(). It stays 0 when the image size
		 * matched nothing.
		 */
		int fileType[] = new int[4];
		/**
		 * Open disk images indexed by BIOS drive number 0-3. int13h reports status 0x20 for a null
		 * slot.
		 */
		public RandomAccessFile drives[];
		public File files[];
		public int lastDrive;
		int fileOp[] = new int[4];
		// DMA
		int[] dmaPage = new int[4];
	    /**
	     * dmaVal collects a 16-bit address or count through the flip-flop and is shared by all DMA
	     * channels. dmaMask holds the channel mask bits.
	     */
	    int dmaVal, dmaMask, dmaCmd, dmaMode;
	    /**
	     * Value written to port 0x0B, stored shifted right by two. Reads of port 0x08 test its bit
	     * 2.
	     */
	    byte dmaReq;
	    /**
	     * Low/high byte toggle for DMA ports 0-7. Writes to port 0x0C or 0x0D clear it.
	     */
	    boolean flipFlop = false;
		// Timer
		int outLatch[]=new int[3], count[]=new int[3], countReload[] = new int[3],
			rwSel, byteSel, ctrlMode[] = new int[3];
	    /**
	     * Gate input of the counter being ticked. run() sets it to true for counter 0, and from
	     * port 0x61 bit 0 for counter 2, right before each Timer call.
	     */
	    boolean gate, timeOn=true;
	    /**
	     * Last value written to port 0x61. Bit 0 gates counter 2, and bit 3 selects which DIP2
	     * nibble port 0x62 returns. While bit 7 is set, port 0x60 reads 0; run() clears bit 7 when
	     * it raises IRQ 1.
	     */
	    int port61;
		// Keyboard
		int key;
		/**
		 * Set by the AWT key handlers and consumed at the end of a frame. key holds the scan code,
		 * with bit 7 set for a release.
		 */
		boolean keyPending = false; 
		/**
		 * Sixteen attribute palette entries, filled through port 0x3C0 writes. Text attributes
		 * index it directly (low nibble foreground, high nibble background), and graphics pixels
		 * index it by their 4-bit plane value.
		 */
		Color palette[] = new Color[16];
		// Video
		boolean redrawNeeded = true, screenDirty = false, canRepaint = true;
		// EGA
	    boolean memRead=true, oddEven;
	    /**
	     * Graphics controller and sequencer state that write() and read() apply to the four
	     * planes. latches hold the four plane bytes from the last read in the video window, and
	     * plane0-plane3 carry the bytes last written, for point() to draw. xmax and ymax are the
	     * graphics size in pixels, and vRAM is the start address inside the plane window at
	     * 0xA0000. viewX and viewY offset the visible area, and visW and visH give its size.
	     * attrIdx is 0 when the next 0x3C0 write is an index, and index+1 when it is data.
	     */
	    int planeMask=0xf, rotCount, logicOp, setResetEn, setReset,
	    	colorCompare, writeMode, latches[] = new int[4], plane0, plane1,
	    	plane2, plane3, bitMaskReg=0xff, colorDontCare, xmax, ymax,
	    	vRAM=0xa0000, cols, viewX, viewY, visW, visH, attrIdx, seqIdx,
	    	gdcIdx, readMap;
	    //  VGA
	    int curX, curY, status3DA=1, mode, palOff;
	    /**
	     * memMap is bits 2-3 of graphics register 6, which read() and write() use to choose the
	     * CPU window that reaches the planes. sense holds the clock-select bits from port 0x3C2.
	     * vidSize is the graphics buffer size in bytes that bounds point().
	     */
	    int memMap, sense, vidSize;
	    /**
	     * Maps an AWT key code to an XT scan code, with 0 for unmapped keys. KeyboardMapXT fills
	     * it.
	     */
	    private byte scantbl[];
	    /**
	     * Overscan color, set from attribute register 0x11 or port 0x3D9. grColor uses it for
	     * color 0.
	     */
	    Color bgColor;
	    // PIC
	    int irqMask, irqBase;
	    /**
	     * PIC initialization progress. icwMode is the low two bits of ICW1, and icwStep counts
	     * down as port 0x21 writes arrive. While icwMode is nonzero, those writes are
	     * initialization words, not the mask.
	     */
	    int icwStep, icwMode;
	    /**
	     * Set when run() raises IRQ 0 or 1, and cleared by an EOI to port 0x20 or an IRET. While
	     * it is set, no other hardware interrupt is raised.
	     */
	    boolean inService=false;
	    /**
	     * Frame length in milliseconds. Integer division makes it 33, so there are about 30 frames
	     * per second.
	     */
	    static final long delta = 1000/30L;
	    
	/**
	 * Builds the window and puts the machine in its reset state. The thread is created here but
	 * only started by start().
	 */
	public Emul() {
		super("IBM PC Emulator");
		// Showing the frame first makes it displayable, and Component.createImage returns null for
		// a component that is not, so img depends on this order.
		setVisible(true);
		addKeyListener(this);
		setIconImage(Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemClassLoader().getResource("res/icon.png")));
        img = createImage(640, 480);
		setSize(650,510);
		setBackground(Color.BLACK);
		g=img.getGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 648, 480);
		// cols is still 0 here; redraw() recomputes visW and visH on every text-mode redraw.
		visW = cols-viewX;
		visH = 25-viewY;
		// Reset state: FLAGS has bit 1 and bits 12-15 set, CS is 0xFFFF and IP is 0. The first
		// fetch is therefore at linear 0xFFFF0, which read() maps to mem index 0xE5FF0 in the BIOS
		// image.
		Flags=0xf002;
		seg[1]=0xffff;
		PC=0xffff0;
	    dmaPage[3]=dmaPage[2]=dmaPage[1]=dmaPage[0]=0xfffffff;
		// Sized so the array ends exactly at the end of the BIOS image: 0xE0000 + 27862 = 945366.
		mem = new byte[945366];
		DataInputStream is = new DataInputStream(ClassLoader.getSystemClassLoader().getResourceAsStream("res/bios.rom"));
		try {
			// A failed load is swallowed, leaving the image area zero past whatever was read.
			is.readFully(mem, 0xe0000, 27862);
			is.close();
		} catch (Exception e) {}
		KeyboardMapXT();
		// run() checks that it is on this thread before executing, so calling run() directly does
		// nothing.
		thread = new Thread(this);
	}
	
	/**
	 * Fills scantbl with XT make codes. A key with no separate XT key shares the code of its
	 * numeric-keypad twin, e.g. VK_UP, VK_KP_UP and VK_NUMPAD8 all give 72. Both shift keys give
	 * 42 and both control keys give 29, since AWT reports one key code for each pair.
	 */
	void KeyboardMapXT() {
		scantbl=new byte[256];
        scantbl[KeyEvent.VK_ESCAPE]=1;
        scantbl[KeyEvent.VK_1]=2;
        scantbl[KeyEvent.VK_2]=3;
        scantbl[KeyEvent.VK_3]=4;
        scantbl[KeyEvent.VK_4]=5;
        scantbl[KeyEvent.VK_5]=6;
        scantbl[KeyEvent.VK_6]=7;
        scantbl[KeyEvent.VK_7]=8;
        scantbl[KeyEvent.VK_8]=9;
        scantbl[KeyEvent.VK_9]=10;
        scantbl[KeyEvent.VK_0]=11;
        scantbl[KeyEvent.VK_MINUS]=12;
        scantbl[KeyEvent.VK_EQUALS]=13;
        scantbl[KeyEvent.VK_BACK_SPACE]=14;
        scantbl[KeyEvent.VK_TAB]=15;
        scantbl[KeyEvent.VK_Q]=16;
        scantbl[KeyEvent.VK_W]=17;
        scantbl[KeyEvent.VK_E]=18;
        scantbl[KeyEvent.VK_R]=19;
        scantbl[KeyEvent.VK_T]=20;
        scantbl[KeyEvent.VK_Y]=21;
        scantbl[KeyEvent.VK_U]=22;
        scantbl[KeyEvent.VK_I]=23;
        scantbl[KeyEvent.VK_O]=24;
        scantbl[KeyEvent.VK_P]=25;
        scantbl[KeyEvent.VK_OPEN_BRACKET]=26;
        scantbl[KeyEvent.VK_CLOSE_BRACKET]=27;
        scantbl[KeyEvent.VK_ENTER]=28;
        scantbl[KeyEvent.VK_CONTROL]=29;
        scantbl[KeyEvent.VK_A]=30;
        scantbl[KeyEvent.VK_S]=31;
        scantbl[KeyEvent.VK_D]=32;
        scantbl[KeyEvent.VK_F]=33;
        scantbl[KeyEvent.VK_G]=34;
        scantbl[KeyEvent.VK_H]=35;
        scantbl[KeyEvent.VK_J]=36;
        scantbl[KeyEvent.VK_K]=37;
        scantbl[KeyEvent.VK_L]=38;
        scantbl[KeyEvent.VK_SEMICOLON]=39;
        scantbl[KeyEvent.VK_QUOTE]=40;
        scantbl[KeyEvent.VK_BACK_QUOTE]=41;
        scantbl[KeyEvent.VK_SHIFT]=42;
        scantbl[KeyEvent.VK_BACK_SLASH]=43;
        scantbl[KeyEvent.VK_Z]=44;
        scantbl[KeyEvent.VK_X]=45;
        scantbl[KeyEvent.VK_C]=46;
        scantbl[KeyEvent.VK_V]=47;
        scantbl[KeyEvent.VK_B]=48;
        scantbl[KeyEvent.VK_N]=49;
        scantbl[KeyEvent.VK_M]=50;
        scantbl[KeyEvent.VK_COMMA]=51;
        scantbl[KeyEvent.VK_PERIOD]=52;
        scantbl[KeyEvent.VK_SLASH]=53;
        // KP_ASTERISK
        scantbl[KeyEvent.VK_MULTIPLY]=55;
        scantbl[KeyEvent.VK_ALT]=56;
        scantbl[KeyEvent.VK_SPACE]=57;
        scantbl[KeyEvent.VK_CAPS_LOCK]=58;
        scantbl[KeyEvent.VK_F1]=59;
        scantbl[KeyEvent.VK_F2]=60;
        scantbl[KeyEvent.VK_F3]=61;
        scantbl[KeyEvent.VK_F4]=62;
        scantbl[KeyEvent.VK_F5]=63;
        scantbl[KeyEvent.VK_F6]=64;
        scantbl[KeyEvent.VK_F7]=65;
        scantbl[KeyEvent.VK_F8]=66;
        scantbl[KeyEvent.VK_F9]=67;
        scantbl[KeyEvent.VK_F10]=68;
        scantbl[KeyEvent.VK_NUM_LOCK]=69;
        scantbl[KeyEvent.VK_SCROLL_LOCK]=70;
        scantbl[KeyEvent.VK_NUMPAD7]=71;
        scantbl[KeyEvent.VK_HOME]=71;
        scantbl[KeyEvent.VK_NUMPAD8]=72;
        scantbl[KeyEvent.VK_UP]=72;
        scantbl[KeyEvent.VK_KP_UP]=72;
        scantbl[KeyEvent.VK_NUMPAD9]=73;
        scantbl[KeyEvent.VK_PAGE_UP]=73;
        scantbl[KeyEvent.VK_SUBTRACT]=74;
        scantbl[KeyEvent.VK_NUMPAD4]=75;
        scantbl[KeyEvent.VK_LEFT]=75;
        scantbl[KeyEvent.VK_KP_LEFT]=75;
        scantbl[KeyEvent.VK_NUMPAD5]=76;
        scantbl[KeyEvent.VK_NUMPAD6]=77;
        scantbl[KeyEvent.VK_RIGHT]=77;
        scantbl[KeyEvent.VK_KP_RIGHT]=77;
        scantbl[KeyEvent.VK_ADD]=78;
        scantbl[KeyEvent.VK_NUMPAD1]=79;
        scantbl[KeyEvent.VK_END]=79;
        scantbl[KeyEvent.VK_NUMPAD2]=80;
        scantbl[KeyEvent.VK_DOWN]=80;
        scantbl[KeyEvent.VK_KP_DOWN]=80;
        scantbl[KeyEvent.VK_NUMPAD3]=81;
        scantbl[KeyEvent.VK_PAGE_DOWN]=81;
        scantbl[KeyEvent.VK_NUMPAD0]=82;
        scantbl[KeyEvent.VK_INSERT]=82;
        scantbl[KeyEvent.VK_DECIMAL]=83;
        scantbl[KeyEvent.VK_DELETE]=83;
        scantbl[KeyEvent.VK_PRINTSCREEN]=84;
        scantbl[KeyEvent.VK_F11]=87;
        scantbl[KeyEvent.VK_F12]=88;
	}
	
	/**
	 * Picks each drive's geometry by matching the image file length against diskParams column 3; a
	 * length with no match keeps row 0. files[0] to files[lastDrive] must be set before this runs,
	 * since the drive-count switches come from lastDrive, and the emulation thread starts only
	 * after the match.
	 */
	public void start() {
		for (int i = 0; i <= lastDrive; i++) {
			// Example: a 737280-byte image matches row 4, which means 80 tracks, 2 heads and 9
			// sectors per track.
			int fs =  (int) (files[i].length());
			for (int k = 0; k < diskParams.length; k++) { if (fs == diskParams[k][3]) { fileType[i] = k; break; } }
		}
		// Port 0x62 returns the low nibble of DIP2 while port 0x61 bit 3 is clear and the high
		// nibble while it is set; lastDrive goes into bits 6-7.
		DIP2 = 0xd|(lastDrive<<6);
		thread.start();
	}
	
	/**
	 * AWT's default update clears the background before painting; calling paint directly skips
	 * that clear.
	 */
	public void update(Graphics g) {
		paint(g);
	}
	
	/**
	 * Scales img to the window's width and height, drawn from corner (8, 30), and overlays the
	 * cursor block in text mode. canRepaint is false while this runs, and run() asks for a repaint
	 * only while it is true.
	 */
	public void paint(Graphics g) {
		canRepaint = false;
		int w = getWidth(), h = getHeight(), x, y;
        g.drawImage(img, 8, 30, w, h, null);
		if (mode == 0) {
			// The cursor shows on four paints out of every eight: blinkCount values 0-3 draw it
			// and 4-7 skip it.
			if ((blinkCount & 7) < 4) {
				x = curX; y = curY;
				// curX and curY are in 640x480 image pixels, so they are scaled by the same ratio
				// drawImage uses. With a 1280x960 window, a cursor at (16, 24) lands at (40, 78)
				// and is 16x24 pixels.
				float dx = w / 640f, dy = h / 480f;
				x = (int) (x * dx);
				y = (int) (y * dy);
				x += 8; y += 30;
				g.setColor(Color.GREEN);
				g.fillRect(x, y, (int) (8*dx), (int) (12 * dy));
				
			}
			blinkCount++;
		}
		canRepaint = true;
	}

	/**
	 * Color 0 maps to bgColor. Other values index palette with palOff ORed in, so c = 2 with
	 * palOff 9 picks entry 11.
	 */
	void grColor(int c) {
		if (c == 0) g.setColor(bgColor); else g.setColor(palette[c | palOff]);
	}
	
	/**
	 * Decodes a 6-bit attribute color: bits 0-2 add 0xAA to blue, green and red, and bits 3-5 add
	 * 0x55. Example: 0x14 has bits 2 and 4, giving 0xAA0000 | 0x5500 = 0xAA5500; 0x3F gives
	 * 0xFFFFFF.
	 */
	Color egaColor(int col) {
		int rgb=0;
		if ((col&1)!=0) rgb=0xaa;
		if ((col&8)!=0) rgb|=0x55;
		if ((col&2)!=0) rgb|=0xaa00;
		if ((col&16)!=0) rgb|=0x5500;
		if ((col&4)!=0) rgb|=0xaa0000;
		if ((col&32)!=0) rgb|=0x550000;
		return new Color(rgb);
	}
	
	/**
	 * Draws one 8x12 text cell at column x, row y. It fills the cell with the attribute's high
	 * nibble as background, then sets a pixel in the low-nibble color for each 1 bit of the 12
	 * glyph bytes at 0xE6020 + c*12. Bit 7 of a glyph row is the leftmost pixel, as x1 - bit
	 * shows.
	 */
	void drawChar(int c, int a, int x, int y) {
		g.setColor(palette[a>>4]);
		g.fillRect(x<<3, y*12, 8, 12);
		g.setColor(palette[a&15]);
		int x1 = (x << 3) + 7, y1 = y * 12;
		int glyph = 0xe6020 + c * 12;
		for (int line = 11; line >= 0; line--) {
			int row = mem[glyph];
			for (int bit = 7; bit >= 0; bit--) if (((row >> bit) & 1) != 0) g.fillRect(x1 - bit, y1, 1, 1);
			y1++;
			glyph++;
		}
	}
	
	/**
	 * Rebuilds the whole visible screen in img from the planes, then calls repaint(). run() calls
	 * it when redrawNeeded is set. Afterwards, visW and visH hold the drawn size in pixels.
	 */
	void redraw() {
		int vaddr, rowBase, rowStep;
		if (mode == 0) { // Text
			visW = cols - viewX;
			visH = 25 - viewY;
			// Text cells are two bytes apart in the CPU view, but the character sits in plane 0
			// and its attribute at the same offset in plane 1, hence the +65536 read below.
			// Example: cols 80, viewY 1 and viewX 0 start at vRAM + 160.
			vaddr = vRAM + ((cols * viewY + viewX) << 1);
			rowStep = cols << 1;
			rowBase = vaddr;
			for (int ry = 0; ry < visH; ry++) {
				for (int rx = 0; rx < visW; rx++) {
					drawChar(mem[vaddr] & 0xFF, mem[vaddr + 65536] & 0xFF, rx, ry);
					vaddr += 2;
				}
				vaddr = (rowBase += rowStep);
			}
			g.setColor(bgColor);
			visW <<= 3; visH *=12;
		} else { // Graphics
			vaddr = vRAM;
			// In graphics mode viewX counts bytes and viewY counts 8-pixel rows. The loops cover
			// xmax - visW by ymax - visH pixels, one plane byte per 8 pixels.
			visW = viewX << 3;
			visH = viewY << 3;
			int yEnd = ymax - visH, xEnd = xmax - visW;
			plane0 = plane1 = plane2 = plane3=0;
			int bytesPerRow = (xmax >> 3);
			vaddr += viewX + (visH * bytesPerRow);
			rowBase = vaddr;
			for (int ry = 0; ry < yEnd; ry++) {
				for (int rx = 0; rx < xEnd; rx += 8) {
					plane0 = mem[vaddr];
					plane1 = mem[vaddr + 65536] << 1;
					plane2 = mem[vaddr + 131072] << 2;
					plane3 = mem[vaddr + 196608] << 3;
					// Pixels are drawn right to left: each byte's bit 0 goes to x+7 and bit 7 to
					// x. Each plane is pre-shifted so its bit lands in its slot of the 4-bit
					// palette index. visW is reused as the pixel counter and reset after the
					// loops.
					for (visW = 7; visW >= 0; visW--) {
						g.setColor(palette[plane0 & 1 | plane1 & 2 | plane2 & 4 | plane3 & 8]);
						g.fillRect(rx + visW, ry, 1, 1);
						plane0 >>= 1;
						plane1 >>= 1;
						plane2 >>= 1;
						plane3 >>= 1;
					}
					vaddr++;
				}
				vaddr = (rowBase += bytesPerRow);
			}
			g.setColor(bgColor);
			visW = xEnd; visH = yEnd;
		}
		repaint();
	}
	
	/**
	 * Reads one byte for the CPU. RAM below 0xA0000 is read directly, 0xFE000-0xFFFFF maps onto
	 * mem 0xE4000-0xE5FFF, and 0xC0000-0xC3FFF maps onto mem 0xE0000-0xE3FFF. 0xA0000-0xBFFFF goes
	 * through the EGA/VGA read path. Any other address reads 0.
	 */
	int read(int addr) {
	    int v, off = addr & 0xfffff;
	    if (off < 0xa0000) return mem[off] & 0xff; // RAM
	    else if (off >= 0xFE000) return mem[off - 106496] & 0xff; // ROM
        if (off < 0xC0000) {
            // Check Video Card address
            switch (memMap) {
                case 1: if (off > 0xaffff) return 255; break;
                case 2: if (off >= 0xB0000 && off <= 0xB7FFF) off-=0x10000; else return 255; break;
                case 3: if (off < 0xB8000) return 255; off-=0x18000; break;
            }
            int lowBit, plane;
            lowBit = off & 1;
            // Either way, the offset is reduced to 16 bits on plane 0's base. Odd/even mode also
            // clears bit 0, because the odd byte lives in another plane at the even offset.
            if (oddEven) off = off & 0xfffe | 0xa0000; else off = off & 0xffff | 0xa0000;
            // Every read in the window loads all four latches, which write mode 1 and the bit mask
            // use on the next write. A read-modify-write instruction therefore fetches the latches
            // before it stores.
            latches[0] = mem[off];
            latches[1] = mem[off + 65536];
            latches[2] = mem[off + 131072];
            latches[3] = mem[off + 196608];
            // Read mode 0 returns one plane: readMap or, in odd/even mode, readMap's bit 1 plus
            // the address's low bit. So an odd address with readMap 0 reads plane 1.
            if (memRead) {
            	plane=readMap;
            	if (oddEven) plane=(plane&2)+lowBit;
	            return latches[plane] & 0xff;
            }
            // Color Compare
            v = off = 0;
            plane0 = latches[0];
            plane1 = latches[1] << 1;
            plane2 = latches[2] << 2;
            plane3 = latches[3] << 3;
            while (off < 8) {
            	plane = plane0 & 1 | plane1 & 2 | plane2 & 4 | plane3 & 8;
	            if ((plane & colorDontCare)==(colorCompare & colorDontCare)) v |= (1 << off);
	            plane0 >>>= 1;
	            plane1 >>>= 1;
	            plane2 >>>= 1;
	            plane3 >>>= 1;
	            off++;
            }
	        return v;
        } else if (off < 0xc4000) return mem[off + 131072] & 0xff; // ROM
        return 0;
	}

	/**
	 * Updates img for one written video byte instead of doing a full redraw. In text mode it
	 * redraws the cell at the byte's position when that cell is in the visible window. In graphics
	 * mode it draws the eight pixels from plane0-plane3 as write() left them, so it must run right
	 * after write() sets them.
	 */
	final void point(int addr, int val) {
		int x, y;
		if (mode == 0) {
	        // addr is the plane-0 offset, so the cell index is (addr - vRAM) / 2. With cols 80,
	        // addr vRAM + 330 is cell 165, which is row 2, column 5.
	        x = (addr - vRAM) >> 1;
	        y = x / cols;
	        if ((y >= viewY) & (y <= visH + viewY)) {
	            x %= cols;
	            if ((x >= viewX) & (x <= visW + viewX)) {
	            	screenDirty = true;
	            	drawChar(mem[addr] & 0xFF, mem[addr + 65536] & 0xFF, x - viewX, y - viewY);
	            }
	        }
	    } else if (addr >= vRAM && addr <= vRAM + vidSize) {
	        int ly;
	        // In graphics mode cols is the byte count per row (xmax = cols * 8). So x / cols is
	        // the pixel row and x % cols * 8 the first pixel column, both shifted by the view
	        // offset.
	        int lx = ((-viewX) << 3);
	        ly = (-viewY) << 3;
	        x = addr - vRAM;
	        y = cols;
	        ly += x / y;
	        if (ly < ymax) {
	            // write() left the planes unshifted; shifting here lines each plane's bit up with
	            // its palette-index bit, as redraw() does.
	            plane1 <<= 1;
	            plane2 <<= 2;
	            plane3 <<= 3;
	            lx += ((x % y) << 3);
	            for (y = 7; y >= 0; y--) {
					g.setColor(palette[plane0 & 1 | plane1 & 2 | plane2 & 4 | plane3 & 8]);
					g.fillRect(lx + y, ly, 1, 1);
	                plane0 >>= 1;
	                plane1 >>= 1;
	                plane2 >>= 1;
	                plane3 >>= 1;
	            }
	        }
	    }
	    screenDirty = true;
	}

	/**
	 * Stores one CPU byte. RAM below 0xA0000 is written directly, 0xA0000-0xBFFFF goes through the
	 * EGA/VGA write pipeline, and higher addresses are ignored. The pipeline remaps by memMap like
	 * read(), builds four plane bytes by write mode, and applies the logic operation and bit mask
	 * against the latches. It then stores only the planes enabled in planeMask and draws the
	 * change with point().
	 */
	void write(int addr, int val) {
        int planeBits, off=addr & 0xfffff;
        if (off < 0xa0000) mem[off] = (byte) val; else
        if (off < 0xC0000) {
        	switch (memMap) {
        		case 1: if (off > 0xaffff) return; break;
        		case 2: if (off >= 0xB0000 && off <= 0xB7FFF) off-=0x10000; else return; break;
        		case 3: if (off < 0xB8000) return; off-=0x18000; break;
        	}
            //  Write to EGA/VGA memory
	        planeBits = planeMask;
	        if (oddEven) {
	        	// Odd/even mode sends even addresses to planes 0 and 2 and odd ones to planes 1
	        	// and 3, both at the even offset. Example: a text attribute written at 0xA0001
	        	// goes to plane 1 at 0xA0000, beside its character in plane 0.
	        	planeBits &= ((off & 1) != 0) ? 0xa : 0x5;
	        	off = off&0xfffe | 0xa0000;
	        } else off = off&0xffff | 0xa0000;
	        // Handle write modes
	        if (writeMode == 0) {
	        	// Rotates right by rotCount; bits above 7 are dropped by the byte store. Example:
	        	// 0x81 with rotCount 1 gives 0x40C0, stored as 0xC0.
	        	if (rotCount != 0) val = (val >> rotCount) | (val << (8-rotCount));
	        	// Set/reset: an enabled plane takes all ones or all zeros from its setReset bit
	        	// instead of the data. Both registers are 4 bits wide, so "> 7" tests bit 3.
	        	plane0 = (setResetEn & 1) != 0 ? (setReset & 1) != 0 ? 255 : 0 : val;
	        	plane1 = (setResetEn & 2) != 0 ? (setReset & 2) != 0 ? 255 : 0 : val;
	        	plane2 = (setResetEn & 4) != 0 ? (setReset & 4) != 0 ? 255 : 0 : val;
	        	plane3 = (setResetEn > 7) ? (setReset > 7) ? 255 : 0 : val;
	        } else if (writeMode == 1) {
	        	// Write mode 1 copies the latches loaded by the last read. The logic step is
	        	// skipped, and the bit-mask merge below leaves the latch value unchanged.
	        	plane0=latches[0];
	        	plane1=latches[1];
	        	plane2=latches[2];
	        	plane3=latches[3];
	        } else {
	            // The remaining write modes spread bits 0-3 of the data over the planes as 0x00 or
	            // 0xFF, so the bit mask then selects which pixels take that color.
	            plane0 = (val & 1)!=0 ? 255 : 0;
	            plane1 = (val & 2)!=0 ? 255 : 0;
	            plane2 = (val & 4)!=0 ? 255 : 0;
	            plane3 = (val & 8)!=0 ? 255 : 0;
	        }
	        if (writeMode != 1)  // Handle logical operation
	            switch (logicOp) {
	                case 1:
	                    plane0 &= latches[0];
	                    plane1 &= latches[1];
	                    plane2 &= latches[2];
	                    plane3 &= latches[3];
	                    break;
	                case 2:
	                    plane0 |= latches[0];
	                    plane1 |= latches[1];
	                    plane2 |= latches[2];
	                    plane3 |= latches[3];
	                    break;
	                case 3:
	                    plane0 ^= latches[0];
	                    plane1 ^= latches[1];
	                    plane2 ^= latches[2];
	                    plane3 ^= latches[3];
	            }
	        // Bit mask: 1 bits come from the computed byte and 0 bits from the latch. A plane that
	        // is not enabled keeps its memory byte, which is reloaded into planeN so point() draws
	        // the real content.
	        if ((planeBits & 1) != 0) {  // Handle bit mask
	            plane0 = plane0 & bitMaskReg | latches[0] & (bitMaskReg ^ 255);
	            mem[off] = (byte) plane0;
	        } else plane0 = mem[off];
	        if ((planeBits & 2) != 0) {
	            plane1 = plane1 & bitMaskReg | latches[1] & (bitMaskReg ^ 255);
	            mem[off + 65536] = (byte) plane1;
	        } else plane1 = mem[off + 65536];
	        if ((planeBits & 4) != 0) {
	            plane2 = plane2 & bitMaskReg | latches[2] & (bitMaskReg ^ 255);
	            mem[off + 131072] = (byte) plane2;
	        } else plane2 = mem[off + 131072];
	        if ((planeBits > 7)) {
	            plane3 = plane3 & bitMaskReg | latches[3] & (bitMaskReg ^ 255);
	            mem[off + 196608] = (byte) plane3;
	        } else plane3 = mem[off + 196608];
	        // When a full redraw is already due, redraw() repaints everything at the end of the
	        // frame, so drawing this byte is skipped.
	        if (!redrawNeeded) point(off, val);
        }
	}

	/**
	 * Returns the byte read from an I/O port. Only the low 10 bits of the address select the port,
	 * so 0x3DA and 0x7DA are the same. Unknown ports read 0, except the DMA address and count
	 * ports 0-7.
	 */
	int in(int addr) {
		int res=0, port=addr&0x3ff;
		switch(port) {
            case 0x08:
                // Reads 0x0F when dmaReq bit 2 is clear and 0 otherwise.
                for (int k = 0; k <= 3; k++) if ((dmaReq & 4) == 0) res |= 1 << k;
                break;
            case 0x21:
                res = irqMask;
                break;
            case 0x60:
                // Bit 7 of port 0x61 hides the key. run() clears that bit when it raises IRQ 1, so
                // the handler reads the scan code.
                if ((port61 & 0x80) == 0) {
                    res = key;
                }
                break;
            case 0x61:
                res = port61; break;
            case 0x62:
                // Bit 5 mirrors counter 2's terminal-count bit (ctrlMode bit 7). Example: DIP2
                // 0x4D reads 0x04 with port 0x61 bit 3 set and 0x0D with it clear.
                if ((port61 & 8) !=0) {
                    res = DIP2 >> 4;
                }
                else res = DIP2 & 0xf;
                res |= ((ctrlMode[2]>>2)&0x20);
                break;
            case 0x40:
            case 0x41:
            case 0x42:
                port &= 3;
                // A pending read-back status for this counter returns its control byte. Otherwise
                // the RW mode picks the byte. Mode 0 (a latched count) and mode 3 alternate low
                // and high bytes through byteSel, which all three counters share.
                if ((rwSel & (2<<port))!=0) res = ctrlMode[port]&0xff;
                else switch (ctrlMode[port] & 0x30) {
                    case 0:
                        if (byteSel == 0) {
                            byteSel = 1;
                            res = outLatch[port] & 0xff;
                        }
                        else {
                            res = outLatch[port] >>> 8;
                            byteSel = 0;
                        }
                        break;
                    case 0x10:  // read lo bytes
                        res = count[port] & 0xff;
                        break;
                    case 0x20:  // read hi bytes
                        res = count[port] >>> 8;   // high bytes
                        break;
                    case 0x30:  // read lo, then hi bytes
                        if (byteSel == 0) {
                            byteSel = 1;
                            res = count[port] & 0xff;
                        }
                        else {
                            res = count[port] >>> 8;  // high bytes
                            byteSel = 0;
                        }
                        break;
                }
                break;
            case 0x3C2:
                // Reading 0x3C2 also resets the attribute index flip-flop. Bit 4 reports the sense
                // for clock selects 0 and 3.
                attrIdx = 0;
                if (sense==0 || sense==3) res |= 0x10;
                break;
            case 0x3C4:  // Sequencer Index
                res = seqIdx;
                break;
            case 0x3C5:  // Sequencer Data
                if (seqIdx == 2) res = planeMask;
                break;
            case 0x3D4:  // current CRTC register index
        	    // CRTC registers are mirrored in mem: the index byte is at 0xE6000 and register n
        	    // at 0xE6001 + n.
        	    res = mem[0xE6000];
            	break;
            case 0x3D5:  // data for current CRTC index
            	res=mem[0xE6000+mem[0xE6000]+1]&0xff;
            	break;
            case 0x3DA:  // Read status & switch back to index mode
                res = status3DA;
                // Bit 3 flips on every read, so a loop polling it sees it change. The attribute
                // port goes back to expecting an index.
                status3DA ^= 8;  // Blink bit 3
                attrIdx = 0;
                break;
            default:
            	// DMA address and count ports 0-7 read the shared dmaVal, low byte first, then the
            	// high byte.
            	if ((port & 0xfff8)==0) {
            		if (flipFlop) {
            			flipFlop=false;
            			res=dmaVal>>8;
            		} else {
            			flipFlop=true;
            			res|=dmaVal&0x00ff;
            		}
            	}
            	break;
        }
		return res;
	}

	/**
	 * Applies an I/O port write to the device models, using the same port decoding as in().
	 * Several writes set redrawNeeded, so run() rebuilds the picture at the end of the frame
	 * instead of once per byte.
	 */
	void out(int addr, int val) {
		int ch, port=addr&0x3ff;
		switch(port) {
            case 0x08:
                dmaCmd = val;
                break;
            case 0x0A:  // single mask bit
                ch = val & 3;
                dmaMask &= 248 >> (ch ^ 3);
                dmaMask |= val >> 2 << ch;
                break;
            case 0x0B:
                // Stored shifted right by two; in() tests bit 2 of this value.
                dmaReq = (byte) (val >>> 2);
                break;
            case 0x0C:  // clear flip-flop
                flipFlop = false;
                break;
            case 0x0D:  // master clear
                dmaMask = 15;
                dmaVal = 0;
                flipFlop = false;
                dmaReq = 0;
                break;
            case 0x0E:
                dmaMask = 0;
                break;
            case 0x0F:
                dmaMask = val & 0xf;
                break;
            case 0x20:
                // Only the non-specific EOI 0x20 clears inService here; IRET also clears it.
                if (val == 0x20) inService = false; // Non-specific EOI
                else if ((val & 0x90) == 0x10) { // Initialization Command Word 1
                    // The low two bits of ICW1 set how many more 0x21 writes belong to
                    // initialization. Example: 0x11 gives icwMode 1. The next 0x21 write sets
                    // irqBase, the one after ends the sequence, and later writes set irqMask.
                    icwMode = val & 3;
                    icwStep = icwMode;
                }
                break;
            case 0x21:
                if (icwMode != 0) { // ICW selected
                    if (icwStep == icwMode) {   // Initialization Command Word 2
                        // irqBase is the vector for IRQ 0. run() raises irqBase for the timer and
                        // irqBase + 1 for the keyboard.
                        irqBase = val;
                    } else if (icwStep == 0) {  // Initialization Command Word 4
                        icwMode = 0;  // at last
                    }
                    icwStep--;
                } else irqMask = val;
                break;
            case 0x61:
                port61 = val;
                break;
            case 0x40:
            case 0x41:
            case 0x42:
                //  Write PIT Counter value
                port &= 3;
                // Only the counter named by the latest control word accepts data. After a
                // read-back command, rwSel is 3 or more, so no counter matches.
                if (port == rwSel) {
                    switch (ctrlMode[port] & 0x30) {
                        case 0:  // Case 0 -  latch count
                        case 0x30:  // write lo, then hi byte
                            // The low byte clears bit 0x100, so Timer() pauses the counter until
                            // the high byte sets it again. Example: writing 0x00 then 0x10 loads
                            // 0x1000 and resumes counting.
                            if (byteSel == 0) {
                                count[port] = val | count[port] & 0xff00;
                            	ctrlMode[port] &= 0xff;
                                byteSel = 1;
                            }
                            else {
                                count[port] = (val<<8) | (count[port]&0xff);
                            	ctrlMode[port] |= 0x100;
                                byteSel = 0;
                            }
                            break;
                        case 0x10:  // write lo
                            count[port] = val | count[port] & 0xff00;
                        	ctrlMode[port] &= 0xff;
                            break;
                        case 0x20:  // write hi
                            count[port] = (val<<8) | (count[port]&0xff);
                        	ctrlMode[port] |= 0x100;
                    }
                    // Every data write also sets countReload, the value modes 1-3 restart from.
                    countReload[port] = count[port];
                }
                break;
            case 0x43:
                //  Control word to timer
                byteSel = 0;
                // A control word resets the shared low/high toggle. A value with both top bits set
                // is a read-back command.
                if ((val&0xc0)!=0xc0) {
                    ch = val>>6; rwSel = ch;
                    // Bits 0-5 of the control word set the counter's mode and RW mode. Bit 0x100
                    // is kept, so a mode change alone does not stop counting.
                    ctrlMode[ch] = (val & 0x3f) | (ctrlMode[ch] & 0x100);
                    if ((val & 0x30)==0)  // Counter latch command
                        outLatch[ch] = count[ch];
                }
                else {  // Read-back command
                    // In a read-back command, bits 1-3 name the counters to latch when bit 5 is
                    // clear. When bit 4 is clear, the status-select bits are kept in rwSel for
                    // in().
                    rwSel=3;
                    if ((val & 0x20)==0)  // Latch counter value
                    {
                        if ((val&2) !=0) outLatch[0] = count[0];
                        if ((val&4) != 0) outLatch[1] = count[1];
                        if ((val&8) != 0) outLatch[2] = count[2];
                    }
                    if ((val&0x10)==0) rwSel |= (val&0xe)<<1;   // Latch status
                }
                break;
            case 0x3C2:
                // Clock select (bits 2-3) 0 is the 200-line clock and 1 the 350-line one.
                val &= 0xc;
                if (val == 0) ymax = 200; else if (val == 4) ymax = 350;
                // sense keeps the clock select for port 0x3C2 reads.
                sense = val >>> 2;
                // In graphics mode the byte size follows the new height, e.g. 640 x 350 / 8 =
                // 28000.
                if (mode != 0) vidSize = xmax * ymax >>> 3;
                redrawNeeded = true;
                break;
            case 0x3C4:
                // Sequencer Index
                seqIdx = val;
                break;
            case 0x3C5:  // Sequencer Data
                if (seqIdx==0) {  // Sync
                    // Sequencer reset: bit 0 clear re-enables all four planes for writes.
                    if ((val&1)==0) {  // Reset if zero;
                        planeMask = 15;
                        redrawNeeded = true;  // As well as redrawing screen
                    }
                }
                else if (seqIdx==2) {  //  Write map mask register (plane mask)
                    planeMask = val&0xf;
                }
                else if (seqIdx == 4) {  // Memory mode register
                    // Memory-mode bit 2 clear turns odd/even addressing on, and read() and write()
                    // apply it to every video access.
                    oddEven = (val&4)==0;
                }
                break;
            case 0x3CE:  // Graphics Index
                gdcIdx = val;
                break;
            case 0x3CF:  // Graphics Data
                if (gdcIdx==0) setReset = val&0xf; else
                if (gdcIdx==1) setResetEn = val&0xf; else
                if (gdcIdx==2) colorCompare = val&0xf; else
                if (gdcIdx==3) {
                    // Register 3 packs the rotate count (bits 0-2) and the logic op (bits 3-4: 0
                    // replace, 1 AND, 2 OR, 3 XOR).
                    rotCount = val&7;
                    logicOp = (val>>3)&3;
                } else
                if (gdcIdx==4) readMap = val&3; else
                if (gdcIdx==5) {
                    // Bits 0-1 pick the write mode. When bit 3 is set, reads use color compare.
                    writeMode = val&3; memRead = (val&8)==0;
                } else
                if (gdcIdx==6) {
                    // Register 6 bit 0 switches between text and graphics. Either way the image is
                    // cleared, vRAM returns to the window start and a full redraw is requested.
                    // Graphics turns odd/even off and text turns it on.
                    if ((val&1)!=0) {  // Graphics mode
                        oddEven = false; mode=1; g.setColor(Color.BLACK);
                        g.fillRect(0, 0, 640, 480); vidSize=cols*ymax;
                    } else { mode=0; g.setColor(Color.BLACK); g.fillRect(0, 0, 640, 480); oddEven = true; }
                    vRAM=0xa0000; redrawNeeded = true;
                    memMap=(val>>>2)&3;
                } else
                if (gdcIdx==7) colorDontCare = val; else
                if (gdcIdx==8) bitMaskReg = val;
                break;
            case 0x3D4:  // current register index
            	// Only 32 CRTC registers are modeled, so the index is masked to 5 bits.
            	mem[0xE6000]=(byte) (val&0x1f);
            	break;
            case 0x3D5:  // data for current index
            	// The value is stored before the switch, so the cursor cases can read the other
            	// half of the cursor address from mem.
            	mem[0xE6000+mem[0xE6000]+1]=(byte)val;
		        switch (mem[0xE6000]) {
		            case 1:  // number of columns
		                // cols is the count of character columns and, in graphics mode, of bytes
		                // per row; xmax follows at 8 pixels each.
		                cols = val+1;  // number of columns (zero means none)
		                xmax = cols<<3;
		                redrawNeeded = true;
		                break;
		            case 7:  // overflow register
		                // Bit 1 of register 7 becomes bit 8 of ymax; register 0x12 supplies bits
		                // 0-7.
		                ymax = ((val<<7)&0x100) | (ymax&0xff);
		                break;
		            case 0xc:  // start address
		                // Start-address bytes go into bits 8-15 and 0-7 of vRAM, while bits 16-19
		                // keep the 0xA0000 base. Example: high 0x07 and low 0xD0 give vRAM
		                // 0xA07D0.
		                vRAM &= 0xf00ff;
		                vRAM |= val<<8;
		                redrawNeeded = true;
		                break;
		            case 0xd:  // start address
		                vRAM &= 0xfff00;
		                vRAM |= val;
		                redrawNeeded = true;
		                break;
		            case 0xe:  // cursor position
		                // Cursor registers 0xE (high) and 0xF (low) form a cell offset.
		                // Subtracting vRAM and keeping 13 bits makes it relative to the start
		                // address. Example: cols 80, vRAM 0xA0000, cursor 0x00A0: 160 % 80 = 0 and
		                // 160 / 80 = 2, so curX is 0 and curY is 24 pixels.
		                segAddr = ((val&0x7f)<<8)|(mem[0xE6000+0x10]&0xff);
		                segAddr = (segAddr - vRAM) & 0x1fff;
		                curX = (segAddr % cols) - viewX;
		                curX <<= 3;
		                curY = ((segAddr / cols) - viewY)*12;
		                screenDirty = true;
		                break;
		            case 0xf:  // cursor position
		                // Same computation, using the high byte stored for register 0xE.
		                segAddr = ((mem[0xE6000+0xF]&0xff)<<8)|(val&0xff);
		                segAddr = (segAddr - vRAM) & 0x1fff;
		                curX = (segAddr % cols) - viewX;
		                curX <<= 3;
		                curY = ((segAddr / cols) - viewY)*12;
		                screenDirty = true;
		                break;
		            case 0x12:  // vertical display end
		                ymax = (val&0xff) | (ymax&0x100);
		                redrawNeeded = true;
		                break;
		        }
            	break;
            case 0x3C0:
            case 0x3C1:  // Attribute registers
                // The attribute port alternates between index and data writes. attrIdx holds
                // index+1, so 0 can mean that an index is expected. It returns to 0 after any data
                // write, and reads of 0x3DA or 0x3C2 also reset it.
                if (attrIdx==0) attrIdx = val+1; else {
                    attrIdx--;
                    if (attrIdx < 16) {  // Palette entries
                        // Palette entries take 6-bit EGA colors through egaColor. Example: index 1
                        // followed by value 0x01 makes entry 1 0x0000AA.
                        palette[attrIdx] = egaColor(val); redrawNeeded = true;
                    } else if (attrIdx == 0x10) {  // Mode register
                    } else if (attrIdx == 0x11) {  // Color0 (Overscan)
                        bgColor = egaColor(val);
                    } else if (attrIdx == 0x16 && val==0x20) attrIdx = 0;
                    attrIdx = 0;
                }
                break;
            case 0x3d8:
                // Bit 0 picks 40 or 80 columns and mirrors cols - 1 into the CRTC register-1 slot,
                // so port 0x3D5 reads match. In graphics (bit 1), bit 4 picks 640 or 320 pixels,
                // with 80 or 40 bytes per row.
                if ((val&1)==0) {  //  bit 0 = 40/80 columns
                    cols = 40;
                    mem[0xE6002] = 39;
                } else {
                    cols = 80;
                    mem[0xE6002] = 79;
                }
		        if ((val&2)!=0) {  // bit 1 = graphics mode
	                if ((val&0x10)!=0) { // bit 4 = 640x200
	                    xmax = 640;
	                    cols=80;
	                    mem[0xE6002] = 79;
	                } else {
	                    xmax = 320;
	                    cols=40;
	                    mem[0xE6002] = 39;
	                    }
		        }
		        vRAM=0xa0000;
		        vidSize = cols*ymax;
		        redrawNeeded = true;
                break;
            case 0x3d9:  // write color
		        bgColor=palette[val&0xf];
		        // palOff moves bit 4 of the value to 8 and bit 5 to 1, and grColor ORs it into
		        // palette indexes. Example: 0x30 gives palOff 9.
		        palOff=((val&0x10)>>1);
		        palOff|=((val&0x20)>>5);
		        redrawNeeded = true;
            	break;
            default:
            	// DMA address and count ports take the low byte first, then OR in the high byte,
            	// through one shared dmaVal.
            	if ((port & 0xfff8)==0) {
            		if (flipFlop) {
            			flipFlop=false;
            			dmaVal|=val<<8;
            		} else {
            			flipFlop=true;
            			dmaVal=val;
            		}
            	}
        }
	}
	
    /**
     * Subtracts this frame's ticks, four per executed instruction, from t2, where a count of 0
     * stands for the full 0xFFFF range. It returns true and pins t2 at 0 when the result goes
     * negative. Example: t2 1000 after 300 steps gives 1000 - 1200 < 0, so true. t2 0 after 300
     * steps becomes 0xFFFF - 1200 = 64335, so false.
     */
    boolean decCh(int n) {
        if (t2==0) t2 = 0xffff - (steps<< 2); else t2 -= (steps<< 2);
        if (t2 < 0) {
            t2 = 0;
            return true;
        }
        return false;
    }

    /**
     * Advances counter ch by one frame. Does nothing until bit 0x100 is set by a complete count
     * write. The new state goes into ctrlMode bits 6-8: 0x100 always stays, 0x40 marks a reload
     * and 0x80 a reached terminal count. Returns true when 0x80 is set, which is what raises IRQ 0
     * for counter 0.
     */
    boolean Timer(int ch) {
        // Tout lands in ctrlMode bits 6-8 after << 6: 4 is 0x100 alone, 5 adds 0x40, 6 adds 0x80
        // and 7 adds both.
        int Tout=4;
        t1 = ctrlMode[ch];
        if ((t1 & 0x100)==0) return false;
        t2 = count[ch];
        // Bits 1-3 of the control word hold the mode; modes 4-7 run through the same code as modes
        // 0-3.
        switch ((t1 >> 1) & 7) {
	        case 0:  // Mode 0  interrupt on terminal count
	        case 4:
	            // Mode 0 counts down across frames. Terminal count sets 0x80 only for the frame in
	            // which it happens.
	            if (gate && decCh(ch)) Tout = 6;
	            break;
	        case 1:  // Mode 1 hardware retriggerable one-shot
	        case 5:
	            if (gate) {
	                // When gated, mode 1 restarts from countReload each frame before the
	                // decrement.
	                t2 = countReload[ch]; Tout = 5;
	            }
	            if (decCh(ch))
	            {
	                Tout|=6;
	            }
	            break;
	        case 2:
	        case 6:  // Mode 2 rate generator
	            // Mode 2 reaches terminal count only when one frame's ticks exceed the remaining
	            // count; a frame that does not leaves t2 back at countReload. Example: reload
	            // 0x1000 and 2000 steps. 4096 - 8000 < 0 fires and leaves t2 at 0. The next frame
	            // starts from 0xFFFF, and 65535 - 8000 stays positive, so t2 reloads to 0x1000.
	            // IRQ 0 comes every other frame.
	            if (gate) {
	                if (decCh(ch)) Tout = 6; else {
	                    t2 = countReload[ch];
	                    Tout = 5;
	                }
	            }
	            break;
	        case 3:
	        case 7:  // Mode 3 Square wave (divide by N)
	            // Mode 3 reloads on terminal count and sets both 0x40 and 0x80.
	            if (gate && decCh(ch)){
	                t2 = countReload[ch];
	                Tout = 7;
	            }
            	break;
        }
        // The low six control bits are kept and bits 6-8 are replaced on each call, so the 0x80
        // terminal flag lasts one frame. Port 0x62 bit 5 reads it for counter 2.
        ctrlMode[ch] = (t1 & 0x3F | (Tout << 6));
        count[ch] = t2;
        if ((Tout & 2)!=0) {
        	return true;
        } else return false;
    }
	
	/**
	 * Reads register n at the current operand size. In word mode n & 7 picks the register. In byte
	 * mode n & 3 picks AX, CX, DX or BX and n & 4 selects the high byte. Example: n 5 in byte mode
	 * is CH, (CX >> 8) & 0xFF. Callers pass whole ModRM bytes; only the low three bits count.
	 */
	int getReg(int n) { 
		if (word) return reg[n&7];
		else return (reg[n&3] >> ((n&4)<<1))&0xff; 
	}
	
	/**
	 * Byte writes keep the other half: the mask 0xFF00 >> shift keeps the high byte when writing
	 * the low one, and 0x00FF when writing the high one. Example: AH = 0x12 on AX 0x3456 gives
	 * 0x1256. Word writes are cut to 16 bits.
	 */
	void setReg(int n, int v) {
		if (word) reg[n&7]=v&0xffff; else {
        	int n1=n&3;
        	reg[n1]&=(0xff00>>((n&4)<<1));
        	reg[n1]|=((v&0xff)<<((n&4)<<1));
       	}
	}
	
	/**
	 * Short jump used by Jcc, LOOP, JCXZ and 0xEB. The signed byte at PC+1 is widened to 16 bits
	 * and added, plus one for the displacement byte; the loop's IP++ and 16-bit mask finish the
	 * jump. Example: IP 0x100 with displacement 0xFE gives 0x100FF, then 0x10100 masked to 0x100,
	 * a jump to itself.
	 */
	void jmp() {
		int rel = read(PC+1);
		if ((rel&0x80)!=0) rel|=0xff00;
		IP+=rel+1;
	}
	
	/**
	 * Narrows v to the operand size and sets SF, ZF and PF from it, after clearing CF, PF, AF, ZF,
	 * SF and OF (the bits 0xF72A leaves out). Callers set CF, AF and OF afterwards where needed,
	 * so a logical op that calls only this ends with CF and OF clear. Returns the narrowed value.
	 */
	int setFlags(int v) {
		int r=v,par;
	    Flags &= 0xF72A;
	    if (word) {
	        r &= 0xFFFF;
	        if (r > 32767) Flags |= 0x80;
	    } else {
	        r &= 255;
	        if (r > 127) Flags |= 0x80;
	    }
	    if (r == 0) Flags |= 0x40;
	    // PF is set when the low 8 bits hold an even number of ones; the three folds XOR those
	    // bits into bit 0. Example: 0x03 folds to 0, so PF is set, while 0x07 folds to 1, so PF
	    // stays clear.
	    par = (r ^ (r >> 4));
	    par = (par ^ (par >> 2));
	    par = (par ^ (par >> 1)) & 1;
	    if (par == 0) Flags |= 4;
	    return r;
	}

	/**
	 * Adds with flags. CF comes from the carry out of bit 7 or 15, AF from the carry out of bit 3,
	 * and OF is set when both inputs share a sign the sum lacks. Example: byte 0x7F + 0x01 gives
	 * 0x80 with SF, OF and AF set and CF clear.
	 */
	int addFset(int dst, int src) {
	    int res, sum = dst + src;
	    res = setFlags(sum);
	    if (word) {
	        if ((sum & 0x10000)!=0) Flags |= 1;
	        if (((dst^~src)&(dst^sum)&0x8000)!=0) Flags |= 0x800;
	    }
	    else {
	        if ((sum & 0x100)!=0) Flags |= 1;
	        if (((dst^~src)&(dst^sum)&0x80)!=0) Flags |= 0x800;
	    }
	    // AF flag
	    if (((dst^sum^src)&0x10)!=0) Flags |= 0x10;
	    return res;
	}

	/**
	 * Works like addFset with the incoming CF added into the sum; the OF and AF tests use the
	 * unchanged operands. Example: byte 0xFF + 0x00 with CF set gives sum 0x100, result 0, and CF
	 * and ZF set.
	 */
	int adcFset(int dst, int src) {
	    int res, sum = dst + src + (Flags&1);
	    res = setFlags(sum);
	    if (word) {
	        if ((sum & 0x10000)!=0) Flags |= 1;
	        if (((dst^~src)&(dst^sum)&0x8000)!=0) Flags |= 0x800;
	    }
	    else {
	        if ((sum & 0x100)!=0) Flags |= 1;
	        if (((dst^~src)&(dst^sum)&0x80)!=0) Flags |= 0x800;
	    }
	    // AF flag
	    if (((dst^sum^src)&0x10)!=0) Flags |= 0x10;
	    return res;
	}

	/**
	 * Subtracts with flags. A borrow makes the sum negative, so bit 8 or 16 is set and sets CF. OF
	 * is set when the operands' signs differ and the result's sign differs from dst. CMP and SCAS
	 * call it only for the flags. Example: byte 0x00 - 0x01 gives sum -1, result 0xFF, and CF, SF
	 * and AF set.
	 */
	int subFset(int dst, int src) {
	    int res, sum = dst - src;
	    res = setFlags(sum);
	    if (word) {
	        if ((sum & 0x10000)!=0) Flags |= 1;
	        if (((dst^src)&(dst^sum)&0x8000)!=0) Flags |= 0x800;
	    }
	    else {
	        if ((sum & 0x100)!=0) Flags |= 1;
	        if (((dst^src)&(dst^sum)&0x80)!=0) Flags |= 0x800;
	    }
	    // AF flag
	    if (((dst^sum^src)&0x10)!=0) Flags |= 0x10;
	    return res;
	}

	/**
	 * Works like subFset with the incoming CF also subtracted. Example: word 0x0000 - 0x0000 with
	 * CF set gives 0xFFFF with CF set.
	 */
	int sbbFset(int dst, int src) {
	    int res, sum = dst - src - (Flags&1);
	    res = setFlags(sum);
	    if (word) {
	        if ((sum & 0x10000)!=0) Flags |= 1;
	        if (((dst^src)&(dst^sum)&0x8000)!=0) Flags |= 0x800;
	    }
	    else {
	        if ((sum & 0x100)!=0) Flags |= 1;
	        if (((dst^src)&(dst^sum)&0x80)!=0) Flags |= 0x800;
	    }
	    // AF flag
	    if (((dst^sum^src)&0x10)!=0) Flags |= 0x10;
	    return res;
	}

	/**
	 * Decrements SP by two with 16-bit wrap, so SP 0 becomes 0xFFFE. It then stores v at SS:SP low
	 * byte first through write(), so a push into video memory draws like any store. segAddr is
	 * left at the linear address.
	 */
	void push(int v) {
		reg[4] = (reg[4] - 2) & 0xffff;
		segAddr = (seg[2] << 4) + reg[4];
		write(segAddr, v);
		write(segAddr + 1, v >> 8);
	}
	
	/**
	 * Computes SS:SP, advances SP by two with wrap, then reads the word; segAddr ends up holding
	 * the popped value.
	 */
	int pop() {
		segAddr = (seg[2] << 4) + reg[4];
		reg[4] += 2;
		reg[4] &= 0xFFFF;
		segAddr = read(segAddr) | read(segAddr + 1) << 8;
		return segAddr;
	}
	
	/**
	 * Handles INT 13h in Java instead of a BIOS routine, dispatching on AH: 0 reset, 1 last
	 * status, 2 read, 3 write, 8 drive parameters, and status 1 for anything else. DL must be 0-3
	 * (status 7 otherwise) and name a non-null image. The shared tail either puts a nonzero status
	 * in AH and at 0x441 and sets CF, or clears AH and CF.
	 */
	void int13h() {
		int status;
		switch (reg[0]>>8) {
			case 0:
				status=0; // Reset disk
				break;
			case 1:
				// The 0x100 bit forces the nonzero-status path, so AH gets the byte stored at
				// 0x441 and CF is set.
				status=mem[0x441]|0x100;
				break;
			case 2:
				if ((reg[2]&0xfc)!=0) {
					status=7;
					break;
				}
				t1=reg[2]&3;
				if (drives[t1]==null) { // Status=Drive not ready
					status=0x20;
					break;
				}
                try {
                    // Byte offset = ((cylinder * heads + head) * sectors + sector - 1) * 512,
                    // taken from CH, DH and CL. Example on a 360K image: cylinder 1, head 1,
                    // sector 3 gives ((1*2+1)*9 + 2) * 512 = 14848.
                    segAddr = diskParams[fileType[t1]][1] * (reg[1]>>8);
                    segAddr = diskParams[fileType[t1]][2] * (segAddr + (reg[2]>>8));
                    segAddr = ((reg[1]&255) + segAddr - 1) << 9;
                    drives[t1].seek(segAddr);
                    // AL sectors of 512 bytes move directly between the file and mem at ES:BX,
                    // bypassing write(), so nothing is remapped or drawn.
                    t2 = (reg[0]&255) << 9;
                    segAddr = ((seg[0] << 4) + reg[3]) & 0xfffff;
                    drives[t1].read(mem,segAddr,t2);
                   	status=0;
                } catch (IOException e) {
                	// An I/O error reports 0x20; any other exception, such as a buffer running
                	// past the end of mem, reports 0x40.
                	status=0x20;
                } catch (Exception e) {
                	status=0x40;
                }
				break;
			case 3:
				if ((reg[2]&0xfc)!=0) {
					status=7;
					break;
				}
				t1=reg[2]&3;
				if (drives[t1]==null) { // Status=Drive not ready
					status=0x20;
					break;
				}
                try {
                    segAddr = diskParams[fileType[t1]][1] * (reg[1]>>8);
                    segAddr = diskParams[fileType[t1]][2] * (segAddr + (reg[2]>>8));
                    segAddr = ((reg[1]&255) + segAddr - 1) << 9;
                    drives[t1].seek(segAddr);
                    t2 = (reg[0]&255) << 9;
                    segAddr = ((seg[0] << 4) + reg[3]) & 0xfffff;
                    drives[t1].write(mem,segAddr,t2);
                   	status=0;
                } catch (IOException e) {
                	// Write I/O errors report 3.
                	status=3;
                } catch (Exception e) {
                	status=0x40;
                }
				break;
			case 8:
				if ((reg[2]&0xfc)!=0) {
					status=7;
					break;
				}
				status=0;
			    t1 = reg[2]&3;
			    // BL gets the drive-type column, CH the track count, CL sectors per track, DH the
			    // head count and DL 1, and ES:DI is set to F000:EFC7.
			    reg[3] = diskParams[fileType[t1]][4] | reg[3]&0xff00;
			    reg[2] = 1 | diskParams[fileType[t1]][1] << 8;
			    reg[1] = diskParams[fileType[t1]][0] << 8 | diskParams[fileType[t1]][2];
			    reg[7] = 0xefc7;
			    seg[0] = 0xf000;
				break;
			default:
				status=1;
				break;
		}
	    if (status!=0) {
	        reg[0] &= 0xff;
	        reg[0] |= ((status&0xff)<<8);
	        mem[0x441]=(byte) status;
	        Flags |= 1;
	    } else {
	        Flags &= 0xfffe;
	        reg[0] &= 0xff;
	    }
	}
	
    /**
     * Enters interrupt vec: clears HLT and the pending trap, pushes FLAGS, CS and IP, loads CS:IP
     * from the vector table at vec*4, and clears IF and TF. Vector 19 (0x13) instead runs int13h,
     * with no stack or vector change. IP ends on the handler's first byte, so callers inside an
     * instruction subtract one to cancel the loop's IP++. Hardware interrupts come after that
     * increment and need no adjustment.
     */
    final void interrupt(int vec) {
        hlt = false;
        trapPending = false;
        if (vec == 19) int13h(); else {
	        push(Flags);
	        push(seg[1]);
	        push(IP);
	        PC = (vec << 2);
            IP = read(PC) + (read(PC+1)<<8);
            seg[1] = read(PC+2) + (read(PC+3)<<8);
	        PC = (seg[1]<<4) + IP;
	        Flags &= 0xfcff;
        }
    }
	
    /**
     * Decodes ModRM for opcode opc and returns one operand; word comes from opc bit 0. op is
     * compared with the direction bit, opc bit 1. When they are equal, the r/m operand is
     * returned; otherwise it is the reg-field register, or a segment register when segOp is set.
     * So for ADD-style opcodes getOpM(1) is the source and getOpM(0) the destination. modLen
     * counts the ModRM byte plus displacement bytes, and reg-side calls leave it at 1.
     */
    final int getOpM(int op) {
        int rm, mod, val;
        // opc=R/M
        word = (opc & 1)!=0;
        modLen = 1;
        if (((opc >> 1)&1) == op) {
            mod = modrm >> 6;
            if (mod == 3) return getReg(modrm);
	        rm = modrm&7;
	        // mod 0 with rm 6 is a direct 16-bit address with no base register and keeps the DS
	        // default.
	        if ((modrm & 0xC7) == 6) {
	            ea = read(PC + 2) | read(PC+3) << 8;
	            modLen = 3;
	        } else {
	            modLen += mod;
	            switch (rm) {
	                case 0: ea = reg[3] + reg[6]; break;
	                case 1: ea = reg[3] + reg[7]; break;
	                // BP-based forms default to SS unless a segment prefix was seen.
	                case 2: if (!segPrefix) segIdx=2; ea = reg[5] + reg[6]; break;
	                case 3: if (!segPrefix) segIdx=2; ea = reg[5] + reg[7]; break;
	                case 4: ea = reg[6]; break;
	                case 5: ea = reg[7]; break;
	                case 6: if (!segPrefix) segIdx=2; ea = reg[5]; break;
	                case 7: ea = reg[3]; break;
	            }
	            // mod 1 adds a sign-extended byte and mod 2 a 16-bit displacement; the offset
	            // wraps to 16 bits before the segment is added. Example: BX 0xFFF0 plus
	            // displacement 0x20 gives offset 0x0010.
	            if (mod > 0) {
	                segAddr = read(PC+2);
	                if (mod == 1) {
	                	if (segAddr > 127) segAddr |= 0xff00;
	                } else segAddr |= read(PC+3) << 8;
	                ea += segAddr;
	            }
	            ea &= 0xffff;
	        }
	        // segAddr keeps the 16-bit offset for LEA. ea becomes the linear address that LES,
	        // LDS, BOUND and far indirect jumps read again at ea+2.
	        segAddr = ea;
	        ea += seg[segIdx] << 4;
	        // Reading here also loads the video latches, so read-modify-write handlers have them
	        // ready when setOpM stores.
	        val = read(ea);
	        if (word) val |= read(ea + 1) << 8;
	        return val;
        }
        else if (segOp) return seg[(modrm>>3)&3]; else return getReg(modrm>>3);
    }
    
    /**
     * Shift or rotate chosen by the ModRM reg field: 0 ROL, 1 ROR, 2 RCL, 3 RCR, 4 and 6 SHL, 5
     * SHR, 7 SAR. A count of 0 returns x with the flags untouched. The result is not narrowed;
     * setOpM and setReg do that.
     */
    final int ShfOp(int x, int count) {
	    int y;
	    y = x;
	    if (count==0) return x;
	    // t1 is overwritten with the operation number, so callers cannot keep values in t1 across
	    // this call.
	    t1 = (modrm >> 3) & 7;
	    if (word) {
	        switch (t1) {
	            // ROL and ROR rotate by count mod 16. CF is the bit that wrapped into bit 0 or bit
	            // 15.
	            case 0:  y = (x << (count&15)) | (x >> (16 - (count&15))); if ((y&1)!=0) Flags |= 1; else Flags &= 0xfffe; break;  // ROL
	            case 1:
	            	y = (x >> (count&15)) | (x << (16 - (count&15)));
	            	if ((y & 0x8000)!=0) Flags |= 1; else Flags &= 0xfffe; break; // ROR
	            case 2:
	                // RCL and RCR rotate through CF over 17 bits, so counts above 16 reduce mod
	                // 17. Example: RCL 0x8000 by 1 with CF clear gives 0x10000; CF is set from bit
	                // 16 and setOpM keeps 0x0000.
	                if (count > 16) {
	                    count %= 17;
	                    y = x;
	                    if (count == 0) break;
	                }
	                y = (x << count) | (x >> (17 - count));
	                if ((Flags&1)!=0) y|=(1<<(count-1));
	                if ((y&0x10000)!=0) Flags |= 1; else Flags &= 0xfffe;
	                break;
	            case 3:
	                if (count > 16) {
	                    count %= 17;
	                    y = x;
	                    if (count == 0) break;
	                }
	                y = x >> count | x << (17 - count);
	                if ((Flags&1)!=0) y|=(1<<(16-count));
	                if (((x >> (count - 1))&1)!=0) Flags |= 1; else Flags &= 0xfffe;
	                break;
	            // SHL takes CF from bit 16 of the shifted value, the last bit shifted out; counts
	            // above 24 are clamped to 24.
	            case 4: case 6: if (count > 24) count = 24; y = x << count; setFlags(y); if ((y&0x10000)!=0) Flags |= 1; if ((y&0x10)!=0) Flags |= 0x10; break;
	            case 5: if (count > 24) count = 24; y = x >> count; setFlags(y); if (((x >> (count-1))&1)!=0) Flags |= 1; break;
	            // SAR sign-extends to 32 bits first, so the arithmetic shift copies bit 15. CF is
	            // the last bit shifted out.
	            case 7: if (count > 16) count = 16;
	                    y = x; if ((y&0x8000)!=0) y |= 0xffff0000;
	                    setFlags(y >>count);
	                    if (((y >> (count-1))&1)!=0) Flags |= 1; y >>=count; break;
	        }
	        // For ROL, RCL and SHL, OF is CF XOR the result's top bit: << 11 moves CF to bit 11
	        // and >> 4 moves bit 15 there. For the others, OF is the top two result bits XORed.
	        // Example: SHL 0x4000 by 1 gives 0x8000 with CF clear, so OF is set.
	        if ((t1 & 1)==0) { Flags &= 0xF7FF; Flags |= (((Flags << 11)) ^ (y >> 4)) & 0x800; }
	        else { Flags &= 0xF7FF; Flags |= (((y >> 4)) ^ (y >> 3)) & 0x800; }
	    } else {
	        switch (t1) {
	            // Byte forms mirror the word forms with 8-bit widths; RCL and RCR wrap mod 9.
	            case 0: y = (x << (count&7)) | (x >> (8 - (count&7))); if ((y&1)!=0) Flags |= 1; else Flags &= 0xfffe; break;  // ROL
	            case 1: y = (x >> (count&7)) | (x << (8 - (count&7))); if ((y&0x80)!=0) Flags |= 1; else Flags &= 0xfffe; // ROR
	                    break;
	            case 2:
	                if (count > 8) {
	                    count %= 9;
	                    y = x;
	                    if (count == 0) break;
	                }
	                y = (x << count) | (x >> (9 - count));
	                if ((Flags&1)!=0) y|=(1<<(count-1));
	                if ((y&0x100)!=0) Flags |= 1; else Flags &= 0xfffe;
	                break;
	            case 3:
	                if (count > 8) { count %= 9; y = x; if (count == 0) break; }
	                y = x >> count | x << (9 - count);
	                if ((Flags&1)!=0) y|=(1<< (8-count));
	                if (((x >> (count - 1))&1)!=0) Flags |= 1; else Flags &= 0xfffe;
	                break;
	            case 4: case 6: if (count > 24) count = 24; y = x << count; setFlags(y); if ((y&0x100)!=0) Flags |= 1; if ((y&0x10)!=0) Flags |= 0x10; break;
	            case 5: if (count > 24) count = 24; y = x >> count; setFlags(y); if (((x >> (count-1))&1)!=0) Flags |= 1; break;
	            case 7: if (count > 8) count = 8;
	                    y = x; if ((y&0x80)!=0) y |= 0xff00;
	                    setFlags(y >>count);
	                    if (((y >> (count-1))&1)!=0) Flags |= 1; y >>=count; break;
	        }
	        // The byte OF test uses << 4 and << 5 to move bits 7 and 6 to bit 11.
	        if ((t1 & 1)==0) { Flags &= 0xF7FF; Flags |= (((Flags << 11)) ^ (y << 4)) & 0x800; }
	        else { Flags &= 0xF7FF; Flags |= (((y << 4)) ^ (y << 5)) & 0x800; }
	    }
	    return y;
	}
    
    /**
     * Stores val into the operand getOpM(op) would read, using the same direction-bit rule and
     * ModRM decode. Memory words are written as two bytes through write().
     */
    final void setOpM(int op, int val) {
        int rm, mod;
        // opc=R/M
        word = (opc & 1)!=0;
        modLen = 1;
        if (((opc >> 1)&1) == op) {
            mod = modrm >> 6;
            if (mod == 3) setReg(modrm, val); else {
                rm = modrm&7;
                if ((modrm & 0xC7) == 6) {
                    ea = read(PC + 2) | read(PC+3) << 8;
                    modLen = 3;
                } else {
                    modLen += mod;
                    switch (rm) {
                        case 0: ea = reg[3] + reg[6]; break;
                        case 1: ea = reg[3] + reg[7]; break;
                        case 2: if (!segPrefix) segIdx=2; ea = reg[5] + reg[6]; break;
                        case 3: if (!segPrefix) segIdx=2; ea = reg[5] + reg[7]; break;
                        case 4: ea = reg[6]; break;
                        case 5: ea = reg[7]; break;
                        case 6: if (!segPrefix) segIdx=2; ea = reg[5]; break;
                        case 7: ea = reg[3]; break;
                    }
                    if (mod > 0) {
                        segAddr = read(PC+2);
                        if (mod == 1) {
                        	if (segAddr > 127) segAddr |= 0xff00;
                        } else segAddr |= read(PC+3) << 8;
                        ea += segAddr;
                    }
                    ea &= 0xffff;
                }
                ea += seg[segIdx] << 4;
                // Each byte goes through write(), so a store into the video window is drawn as it
                // lands.
                write(ea, val);
                if (word) write(ea + 1, val >> 8);
            }
        } else if (segOp) seg[(modrm >> 3)&3] = val; else setReg(modrm>>3, val); 
    }
    
	/**
	 * Emulation loop. Each frame executes instructions until its wall-clock deadline, then raises
	 * at most one hardware interrupt, ticks counters 0 and 2 by the frame's step count, and
	 * refreshes the display. Deadlines are nextTime milliseconds after the start time, so a late
	 * frame is followed by short ones until the schedule catches up.
	 */
	public final void run() {
	    long time, nextTime = delta;
	    time = System.currentTimeMillis();
	    // Only the thread made in the constructor runs the machine.
	    if (thread == Thread.currentThread()) {
			while (true) {
				steps=0;
				while (true) {
	                segPrefix = false;
	                trapPending = (Flags & 0x100)!=0;
	                rep = false;
	                repne = false;
	                // DS is the default data segment for each new instruction.
	                segIdx = 3;
	                // startIP marks the first prefix byte, so a string instruction restarts by
	                // setting IP = startIP - 1, and the repeat runs its prefixes again.
	                startIP = IP;
	                // IP points at the opcode while a handler runs. Handlers add their operand
	                // lengths, and the IP++ after the switch skips the opcode byte, so jump
	                // targets are stored minus one. PC is only recomputed there, so handlers that
	                // change IP still read their operands through the old PC. Prefix bytes loop
	                // back here with their flags kept. While hlt is set nothing is fetched.
	                if (!hlt) do {
		                prefix = false;
		                opc=read(PC);
		                switch (opc&0xf8) {
		            		case 0x00:
		            			// 0x00-0x03 ADD with ModRM, 0x04-0x05 ADD AL/AX with an immediate,
		            			// 0x06/0x07 PUSH/POP ES.
		            			if (opc==6) push(seg[0]); else
		            			if (opc==7) seg[0]=pop(); else
		            			if (opc<4) {
			            			modrm=read(PC+1);
		                			t2 = getOpM(1);
		                                modLen1 = modLen;
		                            // The source is read before the destination, so the
		                            // destination decode's ea and latches are current when setOpM
		                            // stores. The reg-side call reports length 1, so the longer of
		                            // the two lengths is the real ModRM length.
		                            setOpM(0, addFset(getOpM(0), t2));
		                            if (modLen > modLen1) IP += modLen; else IP += modLen1;

		                    	} else {
		                        	word = (opc&1)!=0;
		                        	// Immediate forms advance IP and PC together over each
		                        	// immediate byte.
		                        	IP++; PC++;
		                        	t2 = read(PC);
		                        	if (word) { IP++; PC++; t2 |= read(PC) << 8; }
		                    		setReg(0, addFset(getReg(0), t2));
		                    	}
		                    	break;
		            		case 0x08:
		            			// 0x0E is PUSH CS and 0x0F does nothing in one byte. 0x08-0x0B are
		            			// OR with ModRM and 0x0C/0x0D OR AL/AX with an immediate.
		            			if (opc==14) push(seg[1]); else
		            			if (opc==15) break; else
		            			if (opc<12) { 
		                            modrm = read(PC+1);
		                			t2 = getOpM(1);
		                            modLen1 = modLen;
		                            // OR goes through setFlags alone, which leaves CF and OF
		                            // clear.
		                            setOpM(0, setFlags(getOpM(0) | t2));
		                            if (modLen > modLen1) IP += modLen; else IP+=modLen1; 
		                    	} else {
		                        	word = (opc&1)!=0;
		                        	IP++; PC++;
		                        	t2 = read(PC);
		                        	if (word) { IP++; PC++; t2 |= read(PC) << 8; }
		                    		setReg(0, setFlags(reg[0] | t2));
		                    	}
		                    	break;
		            		case 0x10:
		            			// 0x10-0x15 ADC, 0x16/0x17 PUSH/POP SS.
		            			if (opc==22) push(seg[2]); else
                            	if (opc==23) seg[2]=pop(); else
		            			if (opc<20) {
			            			modrm=read(PC+1);
		                			t2 = getOpM(1);
		                                modLen1 = modLen;
		                            setOpM(0, adcFset(getOpM(0), t2));
		                            if (modLen > modLen1) IP += modLen; else IP += modLen1;
		                    	} else {
		                        	word = (opc&1)!=0;
		                        	IP++; PC++;
		                        	t2 = read(PC);
		                        	if (word) { IP++; PC++; t2 |= read(PC) << 8; }
		                    		setReg(0, adcFset(getReg(0), t2));
                            	}
                            	break;
		            		case 0x18:
		            			// 0x18-0x1D SBB, 0x1E/0x1F PUSH/POP DS.
		            			if (opc==30) push(seg[3]); else
		            			if (opc==31) seg[3]=pop(); else
		            			if (opc<28) {
			            			modrm=read(PC+1);
                            			t2 = getOpM(1);
                                            modLen1 = modLen;
                                        setOpM(0, sbbFset(getOpM(0), t2));
                                        if (modLen > modLen1) IP += modLen; else IP += modLen1;
		                    	} else {
		                        	word = (opc&1)!=0;
		                        	IP++; PC++;
		                        	t2 = read(PC);
		                        	if (word) { IP++; PC++; t2 |= read(PC) << 8; }
		                    		setReg(0, sbbFset(getReg(0), t2));
		                    	}
		                    	break;
		            		case 0x20:
		            			// 0x26 ES prefix, 0x27 DAA, 0x20-0x25 AND.
		            			if (opc==38) { segIdx=0; segPrefix=true; prefix = true; } else
		            			if (opc==39) {
		                    		word = false;
		            					t1 = reg[0]&255;
		            					t2 = t1;
		            					// opc is borrowed to collect the new CF and AF bits, which
		            					// are ORed back after setFlags clears them. Example: AL
		            					// 0x9A with CF and AF clear. 0x9A > 0x99 adds 0x60, then
		            					// the low nibble 0xA > 9 adds 6. That gives 0x100, stored
		            					// as AL 0x00 with CF, AF, ZF and PF set.
		            					opc = Flags&0x11;
		                    			if (t1 > 0x9f || (t1 > 0x99 && (Flags&16)==0) || (Flags&1)!=0) {
		                                    t1 += 0x60;
		                                    opc |= 1;
		                    			}
		                    			if ((t1&0xf) > 9 || (Flags&0x10)!=0) {
		                                    t1 += 6;
		                                    opc |= 0x10;
		                    			}
		                                reg[0] = setFlags(t1) | reg[0]&0xff00;
		                                Flags |= opc;
	                    				// OF is set when bit 7 went from 0 to 1.
	                    				if ((t1 & 0x80) > (t2 & 0x80)) Flags |= 0x800;

		                    	} else
		            			if (opc<36) {
		            				modrm = read(PC+1);
		                			t2 = getOpM(1);
		                            modLen1 = modLen;
		                            setOpM(0, setFlags(getOpM(0) & t2));
		                            if (modLen > modLen1) IP += modLen; else IP += modLen1;
		                    	} else {
		                        	word = (opc&1)!=0;
		                        	IP++; PC++;
		                        	t2 = read(PC);
		                        	if (word) { IP++; PC++; t2 |= read(PC) << 8; }
		                    		setReg(0, setFlags(reg[0] & t2));
		                    	}
		                    	break;
		            		case 0x28:
		            			// 0x2E CS prefix, 0x2F DAS, 0x28-0x2D SUB.
		            			if (opc==46) { prefix = true; segPrefix=true; segIdx=1; } else
		            			if (opc==47) {
		                    		word = false;
		            					t1 = reg[0]&255;
		            					t2 = t1;
		            					opc = Flags&0x11;
		                    			if (t1 > 0x9f || (t1 > 0x99 && (Flags&16)==0) || (Flags&1)!=0) {
		                                    t1 -= 0x60;
		                                    opc |= 1;
		                    			}
		                    			if ((t1&0xf) > 9 || (Flags&0x10)!=0) {
		                                    t1 -= 6;
		                                    opc |= 0x10;
		                    			}
		                                reg[0] = setFlags(t1) | reg[0]&0xff00;
		                                Flags |= opc;
			            				// DAS sets OF when bit 7 went from 1 to 0.
			            				if ((t1 & 0x80) < (t2 & 0x80)) Flags |= 0x800;
		                    	} else
		            			if (opc<44) {
		            				modrm = read(PC+1);
		                			t2 = getOpM(1);
		                            modLen1 = modLen;
		                            setOpM(0, subFset(getOpM(0), t2));
		                            if (modLen > modLen1) IP += modLen; else IP += modLen1;
		                    	} else {
		                        	word = (opc&1)!=0;
		                        	IP++; PC++;
		                        	t2 = read(PC);
		                        	if (word) { IP++; PC++; t2 |= read(PC) << 8; }
		                    		setReg(0, subFset(getReg(0), t2));
		                    	}
		                    	break;
		            		case 0x30:
		            			// 0x36 SS prefix, 0x37 AAA, 0x30-0x35 XOR.
		            			if (opc==54) { prefix = true; segPrefix=true; segIdx=2; } else
		            			if (opc==55) {
		                    		word = false;
		                    		// setFlags clears OF, so its old value is saved in t2 and
		                    		// restored.
		                    		t2 = Flags & 0x800;
		                    		t1=reg[0];
		                    		if ((t1 & 15) > 9 || (Flags&0x10)!=0) {
		                                // Adds 1 to AH and 6 to AL without a carry between them,
		                                // then clears AL's high nibble. Example: AX 0x000B becomes
		                                // 0x0101 with CF and AF set.
		                                t1 = (t1 + 0x100) & 0xff00 | (t1 + 6) & 0xff;
		                                setFlags(t1);
		                                Flags |= 0x11;
		                            }
		                            else {
		                                setFlags(t1);
		                                Flags &= 0xffee;
		                            }
		                            Flags |= t2;
		                            reg[0] = t1 & 0xFF0F;
		                    	} else
		                    	if (opc<52) {
			            			modrm=read(PC+1);
		                			t2 = getOpM(1);
		                            modLen1 = modLen;
		                            setOpM(0, setFlags(getOpM(0) ^ t2));
		                            if (modLen > modLen1) IP += modLen; else IP += modLen1;
		                    	} else {
		                        	word = (opc&1)!=0;
		                        	IP++; PC++;
		                        	t2 = read(PC);
		                        	if (word) { IP++; PC++; t2 |= read(PC) << 8; }
		                    		setReg(0, setFlags(reg[0] ^ t2));
		                    	}
		                    	break;
		            		case 0x38:
		            			// 0x3E DS prefix leaves segIdx at its default 3; 0x3F AAS;
		            			// 0x38-0x3D CMP.
		            			if (opc==62) { prefix = true; segPrefix=true; } else
		            			if (opc==63) {
		                    		word = false;
		                    		t2 = Flags & 0x800;
		                    		t1=reg[0];
		                    		if ((reg[0] & 15) > 9 || (Flags&0x10)!=0) {
		                                t1 = (t1 - 0x100) & 0xff00 | (t1 - 6) & 0xff;
		                                setFlags(t1);
		                                Flags |= 0x11;
		                            }
		                            else {
		                                setFlags(t1);
		                                Flags &= 0xffee;
		                            }
		                            Flags |= t2;
		                            reg[0] = t1 & 0xFF0F;
		                    	} else
		                    	if (opc<60) {
			            			modrm=read(PC+1);
		                			t2 = getOpM(1);
		                            modLen1 = modLen;
		                            // CMP keeps only the flags; nothing is stored.
		                            subFset(getOpM(0), t2);
		                            if (modLen > modLen1) IP += modLen; else IP += modLen1;
		                    	} else {
		                        	word = (opc&1)!=0;
		                        	IP++; PC++;
		                        	t2 = read(PC);
		                        	if (word) { IP++; PC++; t2 |= read(PC) << 8; }
		                    		subFset(getReg(0), t2);
		                    	}
		                    	break;
		            		case 0x40:
			            	    // INC leaves CF alone: CF is saved before setFlags clears it and
			            	    // ORed back afterwards. OF is set when the result is 0x8000, and
			            	    // AF when the low nibble wraps to 0.
			            	    t2=(Flags&0x1);
			                    word = true;
			                    t1=setFlags(reg[opc&7]+1);
		                        if (t1==32768) Flags|=0x800;
		                        if ((t1&15)==0) Flags|=0x10;
		                        reg[opc&7]=t1;
		                        Flags|=t2;
		                    	break;
		            		case 0x48:
			            	    // DEC mirrors INC: OF is set on 0x7FFF, and AF when the low nibble
			            	    // becomes 0xF.
			            	    t2=(Flags&0x1);
			                    word = true;
			                    t1=setFlags(reg[opc&7]-1);
								if (t1==0x7fff) Flags|=0x800;
								if ((t1&15)==15) Flags|=0x10;
								reg[opc&7]=t1;
		                        Flags|=t2;
		                    	break;
		            		case 0x50:
		            			// PUSH SP stores SP as it will be after the push: SP 0x100 pushes
		            			// 0x0FE.
		            			if (opc==84) push(reg[4]-2); else push(reg[opc&7]);
		            			break;
		            		case 0x58:
		            			reg[opc&7]=pop();
		            			break;
		            		case 0x60:
		            			switch (opc) {
		            				case 0x60:
			            				// PUSHA saves SP as it was before the first push; POPA
			            				// skips that slot.
			            				t1=reg[4];
			            				push(reg[0]);
			            				push(reg[1]);
			            				push(reg[2]);
			            				push(reg[3]);
			            				push(t1);
			            				push(reg[5]);
			            				push(reg[6]);
			            				push(reg[7]);
			            				break;
		            				case 0x61:
			            				reg[7]=pop();
			            				reg[6]=pop();
			            				reg[5]=pop();
			            				pop();
			            				reg[3]=pop();
			            				reg[2]=pop();
			            				reg[1]=pop();
			            				reg[0]=pop();
			            				break;
		            				case 0x62:
		                            	modrm=read(PC+1);
		                            	// BOUND: opc |= 1 forces word size. The lower bound is the
		                            	// word at ea and the upper bound the word at ea+2, and all
		                            	// three values are compared as signed 16-bit numbers.
		                            	opc|=1;
			            				t1=reg[(modrm>>3)&7];
			            				t2=getOpM(1);
			                            segAddr = read(ea+2)|read(ea+3)<<8;
			                            t1=((t1>32767)?t1-65536:t1);
			                            t2=((t2>32767)?t2-65536:t2);
			                            segAddr=((segAddr>32767)?segAddr-65536:segAddr);
		                        		IP+=modLen;
		                        		if (t1<t2||t1>segAddr) {
		                        			// IP++ before interrupt(5) makes the pushed return
		                        			// address the byte after the instruction. IP--
		                        			// afterwards lets the loop's IP++ land on the handler.
		                        			IP++;
		                        			interrupt(5);
					                		IP--;
		                        		}
		                        		break;
		            			}
		            			break;
		            		case 0x68:
		            			switch (opc) {
		            				case 0x68:
		                			    // PC moves to the first immediate byte and IP to the last,
		                			    // so the loop's IP++ lands after the instruction.
		                			    IP+=2;PC++;
		                			    push(read(PC)|read(PC+1)<<8);
		                    			break;
		            				case 0x69:
		                            	modrm=read(PC+1);
		            					// 0x69 has direction bit 0, so getOpM(0) reads the r/m
		            					// operand; the 16-bit immediate follows the ModRM bytes.
		            					t1=(short)getOpM(0);
		            					t2=(short)(read(PC+modLen+1)|read(PC+modLen+2)<<8);
		            					t2*=t1;
		            					// OF and CF are set when the 32-bit product is not the
		            					// sign extension of its low 16 bits. Example: 200 * 200 =
		            					// 0x9C40, where bit 15 adds 0x10000, so the flags are set.
		            					// -2 * 3 = 0xFFFFFFFA sums 0xFFFF0000 and 0x10000 to 0 in
		            					// 32 bits, so they are cleared.
		            					if ((t2&(~0xffff))+((t2&0x8000)<<1)!=0) Flags|=0x801;
		            					else Flags&=0xf7fe;
		            					reg[(modrm>>3)&7]=t2&0xffff;
		            					IP+=modLen+2;
		            					break;
		            				case 0x6a:
		                			    IP++;PC++;
		                			    t2=read(PC);
		                			    // PUSH imm8 sign-extends the byte to 16 bits.
		                			    if (t2>127) t2|=0xff00;
		                			    push(t2);
			            				break;
			            			case 0x6b:
                                    	modrm=read(PC+1);
			            					// 0x6B has direction bit 1, so getOpM(1) is the r/m
			            					// operand; the immediate is a signed byte.
			            					t1=(short)getOpM(1);
			            					t2=(byte)read(PC+modLen+1);
			            					t2*=t1;
			            					if ((t2&(~0xffff))+((t2&0x8000)<<1)!=0) Flags|=0x801;
			            					else Flags&=0xf7fe;
			            					reg[(modrm>>3)&7]=t2&0xffff;
			            					IP+=modLen+1;
			            				break;
			            			case 0x6c: case 0x6d:
		            					// With REP and CX 0, the instruction does nothing.
		            					if (rep && reg[1]==0) break;
		                			    t1=((seg[0]<<4) + reg[7]);
		                			    t2 = reg[2];
		                			    // INS writes to ES:DI whatever segment prefix is present;
		                			    // a word reads ports DX and DX+1.
		                			    write(t1,in(t2));
    			                        if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
			                            if ((opc&1)!=0) {
				                			    write(t1+1,in(t2+1));
	    			                        	if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
			                            }
			            				reg[7]&=0xffff;
	    		                        if (rep) {
    	    		                        reg[1]--;
        	    		                    // Each pass moves one element. Jumping back to startIP
        	    		                    // - 1 re-executes the prefixes and opcode, so a long
        	    		                    // REP spreads over many loop passes, and the frame
        	    		                    // deadline is checked between elements.
        	    		                    if (reg[1]!=0) IP = startIP-1;
	    		                        }
		            					break;
			            			case 0x6e: case 0x6f:
		            					if (rep && reg[1]==0) break;
		                			    // OUTS reads at SI from the prefixed segment, DS by
		                			    // default.
		                			    t2=((seg[segIdx]<<4) + reg[6]);
		                			    t1 = reg[2];
		                			    out(t1,read(t2));
    			                        if ((Flags&0x400)==0) reg[6]++; else reg[6]--;
			                            if ((opc&1)!=0) {
				                			    out(t1+1,read(t2+1));
	    			                        	if ((Flags&0x400)==0) reg[6]++; else reg[6]--;
			                            }
			            				reg[6]&=0xffff;
	    		                        if (rep) {
    	    		                        reg[1]--;
        	    		                    if (reg[1]!=0) IP = startIP-1;
	    		                        }
		            					break;
		            			}
		            			break;
		            		case 0x70: case 0x78:
			            	    // Conditions by bits 1-3: O, C, Z, C or Z, S, P, S != O, and Z or
			            	    // S != O. word is borrowed for the result.
			            	    switch ((opc>>1)&7) {
		            	            	case 0: word = (Flags&0x800)!=0; break;
		            	            	case 1: word = (Flags&1)!=0; break;
		            	            	case 2: word = (Flags&0x40)!=0; break;
		            	            	case 3: word = (Flags&0x41)!=0; break;
		            	            	case 4: word = (Flags&0x80)!=0; break;
		            	            	case 5: word = (Flags&4)!=0; break;
		            	            	case 6: word = ( (Flags&0x80)!=0 ^ (Flags&0x800)!=0); break;
		            	            	case 7: word = ((Flags&0x40)!=0) | ( (Flags&0x80)!=0 ^ (Flags&0x800)!=0); break;
		                    	    }
		            	    		// opc bit 0 inverts the condition; a branch not taken skips
		            	    		// its displacement byte.
		            	    		if (word ^ (opc&1)!=0) jmp();
			            			else IP++;
			            	    	break;
		            		case 0x80:
			                    // 0x86/0x87 XCHG, 0x80/0x81 group 1 with a full immediate,
			                    // 0x82/0x83 group 1 with a sign-extended byte, 0x84/0x85 TEST.
			                    if ((opc&6)==6) {
			            			modrm=read(PC+1);
		                			t2 = getOpM(1);
		                			// The r/m side is written first, then the register takes the
		                			// old r/m value.
		                			setOpM(1, getReg(modrm>>3));
		                			setReg(modrm>>3, t2);
		                			IP+=modLen;
		                    	} else if ((opc&6)==0) {
			            			modrm=read(PC+1);
		                			t2 = getOpM(0);
		                			// The immediate starts after the ModRM and displacement bytes,
		                			// at PC + modLen + 1.
		                			t1 = read(PC+modLen+1);
		                			if (word) t1|=(read(PC+modLen+2)<<8);
		                			// The reg field selects ADD, OR, ADC, SBB, AND, SUB, XOR or
		                			// CMP; CMP only sets flags.
		                			switch ((modrm>>3)&7) {
		            	            	case 0: setOpM(0, addFset(t2, t1)); break;
		            	            	case 1: setOpM(0, setFlags(t2 | t1)); break;
		            	            	case 2: setOpM(0, adcFset(t2, t1)); break;
		            	            	case 3: setOpM(0, sbbFset(t2, t1)); break;
		            	            	case 4: setOpM(0, setFlags(t2 & t1)); break;
		            	            	case 5: setOpM(0, subFset(t2, t1)); break;
		            	            	case 6: setOpM(0, setFlags(t2 ^ t1)); break;
		            	            	case 7: subFset(t2, t1); break;
		            	            }
		                            if (word) IP += modLen + 2; else IP += modLen + 1; 
		                        } else if ((opc&6)==2) {
			            			modrm=read(PC+1);
		                			t2 = getOpM(1);
		                			t1 = read(PC+modLen+1);
		                			// A byte above 127 is sign-extended only for word operands.
		                			// Example: 0xFF becomes 0xFFFF, so adding it to AX subtracts
		                			// 1.
		                			if (t1 > 127 && word) t1 |= 0xff00;
		                			switch ((modrm>>3)&7) {
		            	            	case 0: setOpM(1, addFset(t2, t1)); break;
		            	            	case 1: setOpM(1, setFlags(t2 | t1)); break;
		            	            	case 2: setOpM(1, adcFset(t2, t1)); break;
		            	            	case 3: setOpM(1, sbbFset(t2, t1)); break;
		            	            	case 4: setOpM(1, setFlags(t2 & t1)); break;
		            	            	case 5: setOpM(1, subFset(t2, t1)); break;
		            	            	case 6: setOpM(1, setFlags(t2 ^ t1)); break;
		            	            	case 7: subFset(t2, t1); break;
		            	            }
		                    		IP += modLen + 1;
			               		} else {
			                    	modrm=read(PC+1);
		                			t2 = getOpM(0);
		                            setFlags(getReg(modrm >> 3) & t2);
		                            IP += modLen;
		                    	}
		                    	break;
		            		case 0x88:
                    			// 0x8D LEA keeps the offset getOpM leaves in segAddr and discards
                    			// the value getOpM read.
                    			if (opc==141) {
		            				modrm=read(PC+1);
		            				getOpM(0);
		            				reg[(modrm>>3)&7]=segAddr;
                                    IP+=modLen;
		                    	} else 
		                    	if (opc==143) {
                			        // 0x8F POP r/m: the direction bit is 1, so setOpM(1, ...)
                			        // targets the r/m operand.
                			        modrm = read(PC+1);
                			        setOpM(1,pop());
                                    IP+=modLen;
		                    	} else {
		                    	    // 0x8C/0x8E move segment registers. segOp routes the reg side
		                    	    // to seg[reg & 3], and opc |= 1 forces word size. segOp is
		                    	    // cleared afterwards because getOpM and setOpM read it on
		                    	    // every call.
		                    	    if ((opc&4)!=0) {
		                        	    segOp = true;
		                        	    opc |= 1;
		                    	    }
		            				modrm=read(PC+1);
		                			t2 = getOpM(1);
	                                modLen1 = modLen;
		                            setOpM(0, t2);
		                            if (modLen > modLen1) IP += modLen; else IP += modLen1; 			            
		                            segOp = false;
		                    	}
		            			break;
		            		case 0x90:
		                	    // 0x90 exchanges AX with itself, so it acts as a NOP.
		                	    t2=reg[0];
		                	    reg[0]=reg[opc&7];
		                	    reg[opc&7]=t2;
		                    	break;
		            		case 0x98:
		            			switch (opc) {
		            				case 0x98:
			                		    // CBW sign-extends AL into AH; CWD sign-extends AX into
			                		    // DX.
			                		    if ((reg[0]&0x80)==0) reg[0]&=0xff; else reg[0]|=0xff00;
			                			break;
		            				case 0x99:
			                		    if ((reg[0]&0x8000)==0) reg[2]=0; else reg[2]=0xffff;
			                			break;
		            				case 0x9a:
		            	        	    push(seg[1]);
		            	        	    // Far CALL pushes IP + 5, the return offset after the
		            	        	    // five-byte instruction. The target segment is still read
		            	        	    // through the old PC after IP changes.
		            	        	    push(IP+5);
		            	        	    IP = read(PC+1)|read(PC+2)<<8;
		            	        	    IP--;
		            	        	    seg[1] = read(PC+3)|read(PC+4)<<8;
		                			    break;
		            				case 0x9c:
		                			    push(Flags);
		                			    break;
		            				case 0x9d:
		            	                // POPF keeps the status and control bits in mask 0xFD5 and
		            	                // forces bit 1 and bits 12-15 on.
		            	                Flags = pop()&0xfd5|0xf002;
			                			break;
		            				case 0x9e:
		            	                // SAHF replaces the low flag byte with AH, clearing bits 3
		            	                // and 5 and setting bit 1.
		            	                Flags = (reg[0]>>>8 |(Flags&0xff00))&0xffd5|2;
			                			break;
		            				case 0x9f:
		            				    reg[0] = (Flags&255)<<8 | reg[0]&255;
			                			break;
		            			}
		            			break;
		            		case 0xa0:
			            	    // 0xA0-0xA3 move AL/AX to or from a direct offset in the prefixed
			            	    // segment; 0xA4/0xA5 are MOVS and 0xA6/0xA7 CMPS.
			            	    switch (opc&6) {
		            	            case 0:
						                PC++;
						                segAddr = (seg[segIdx]<<4) + read(PC);
					                    IP+=2; PC++;
	    		                    	segAddr += (read(PC)<<8);
			            	            t2=read(segAddr);
		                                if ((opc&1)!=0) reg[0] = t2 | read(segAddr+1)<<8;
			                            else reg[0] = t2 | reg[0]&0xff00;
			                            break;
		            	            case 2:
						                PC++;
						                segAddr = (seg[segIdx]<<4) + read(PC);
					                    IP+=2; PC++;
	    		                    	segAddr += (read(PC)<<8);
		                                write(segAddr,reg[0]);
		                                if ((opc&1)!=0) write(segAddr+1,reg[0]>>8);
					                    break;
		            	            case 4:
	    		                        if (rep|repne && reg[1]==0) break;
	    		                        word = (opc&1)!=0;
			                            t1 = (seg[0]<<4) + reg[7];
			                            t2 = (seg[segIdx]<<4) + reg[6];
			                            // opc is borrowed for the low source byte; for words the
			                            // high byte is copied first.
			                            opc = read(t2);
			                            if ((Flags&0x400)==0) {reg[7]++;reg[6]++;}
			                            else {reg[7]--;reg[6]--;}
			                            if (word) {
			                                write(t1+1,read(t2+1));
			                                if ((Flags&0x400)==0) {reg[7]++;reg[6]++;}
			                                else {reg[7]--;reg[6]--;}
			                            }
			                            write(t1,opc);
			                            reg[7]&=0xffff; reg[6]&=0xffff;
	    		                        // MOVS repeats under either REP prefix without looking at
	    		                        // ZF.
	    		                        if (rep|repne) {
    	    		                        reg[1]--;
        	    		                    if (reg[1]!=0) IP = startIP-1;
	    		                        }
		            	                break;
			            			case 6:
		            					if (rep|repne && reg[1]==0) break;
		                			    word = (opc&1)!=0;
			                            t2=(seg[segIdx]<<4) + reg[6];
			                            segAddr = (seg[0]<<4) + reg[7];
			                            t1=read(t2);
			                            opc=read(segAddr);
			                            if ((Flags&0x400)==0) {reg[6]++;reg[7]++;}
			                            else {reg[6]--;reg[7]--;}
			                            if (word) {
					                    	t1 |= (read(t2+1)<<8);
			                            	opc|=(read(segAddr+1)<<8);
			                                if ((Flags&0x400)==0) {reg[6]++;reg[7]++;}
			                                else {reg[6]--;reg[7]--;}
		                    			}
	                                    // CMPS compares the element at prefixable DS:SI minus the
	                                    // one at ES:DI. Both pointers advance before the flags are
	                                    // set.
	                                    subFset(t1, opc);
	                                    reg[6]&=0xffff; reg[7]&=0xffff;
	    		                        if (rep|repne) {
    	    		                        reg[1]--;
        	    		                    // Repetition stops when CX reaches 0, under REPE when
        	    		                    // the elements differ, and under REPNE when they
        	    		                    // match. Example: REPE CMPSB on bytes 1, 2 against 1,
        	    		                    // 3 runs two passes and stops with ZF clear.
        	    		                    if (!(rep&opc!=t1)&&!(repne&opc==t1)) if (reg[1]!=0) {
        	    		                    	IP = startIP-1;
                    			    		}
	    		                        }
		                    			break;
				                    }
		            				break;
		            		case 0xa8:
			            	    // 0xA8/0xA9 TEST AL/AX with an immediate, 0xAA/0xAB STOS,
			            	    // 0xAC/0xAD LODS, 0xAE/0xAF SCAS.
			            	    switch (opc&6) {
		            	            case 0:
			                    		word = (opc&1)!=0;
					                    IP++; PC++;
					                    t2 = read(PC);
				                		if (word) { IP++; PC++; t2 |= read(PC) << 8; }
					                    setFlags(reg[0] & t2);
			                            break;
		            	            case 2:
		            					if (rep && reg[1]==0) break;
		                			    t1=((seg[0]<<4) + reg[7]);
		                			    // STOS writes to ES:DI; a word stores AL and then AH.
		                			    write(t1,reg[0]);
    			                        if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
			                            if ((opc&1)!=0) {
				                			    write(t1+1,reg[0]>>8);
	    			                        	if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
			                            }
			            				reg[7]&=0xffff;
	    		                        if (rep) {
    	    		                        reg[1]--;
        	    		                    if (reg[1]!=0) IP = startIP-1;
	    		                        }
		            					break;
		            	            case 4:
		            					if (rep && reg[1]==0) break;
		                			    t2=((seg[segIdx]<<4) + reg[6]);
	    		                    	// LODS reads at SI from the prefixed segment, loading AL
	    		                    	// and, for words, AH.
	    		                    	reg[0]=read(t2) | reg[0]&0xff00;
										if ((Flags&0x400)==0) reg[6]++; else reg[6]--;
					                    if ((opc&1)!=0) {
		    		                    	reg[0]=read(t2+1)<<8 | reg[0]&0xff;
                        	    	        if ((Flags&0x400)==0) reg[6]++; else reg[6]--;
					                    }
			            				reg[6]&=0xffff;
		                    			if (rep) {
    		                    			reg[1]--;
        		                			if (reg[1]!=0) IP = startIP-1;
		                    			}
		            					break;
			            			case 6:
		            					if (rep|repne && reg[1]==0) break;
		                			    word = (opc&1)!=0;
			                            t2 = (seg[0]<<4) + reg[7];
			                            t1=read(t2);
			                            opc=reg[0];
			                            if ((Flags&0x400)==0) reg[7]++;
			                            else reg[7]--;
			                            if (word) {
					                    	t1 |= (read(t2+1)<<8);  // WORD
			                                if ((Flags&0x400)==0) reg[7]++;
			                                else reg[7]--;
		                    			} else opc&=0xff;
	                                    // SCAS computes AL or AX minus the element at ES:DI; in
	                                    // byte mode AX is first narrowed to AL.
	                                    subFset(opc, t1);
	                                    reg[7]&=0xffff;
	    		                        if (rep|repne) {
    	    		                        reg[1]--;
        	    		                    if (!(rep&opc!=t1)&&!(repne&opc==t1)) if (reg[1]!=0) {
        	    		                    	IP = startIP-1;
                    			    		}
	    		                        }
		                    			break;
				                    }
		            				break;
		            		case 0xb0:
			                    word = false;
			                    IP++; PC++;
			                    // For 0xB0-0xB7 the opcode's low three bits are the byte-register
			                    // number that setReg decodes, e.g. 0xB4 is AH.
			                    setReg(opc,read(PC));
		                    	break;
		            		case 0xb8:
					            PC++;
					            t2 = read(PC);
            				    IP+=2; PC++;
            				    t2 |= read(PC)<<8;
			                    // 0xB8-0xBF load a 16-bit immediate into reg[opc & 7].
			                    reg[opc&7]=t2;
		                    	break;
		            		case 0xc0:
			                    // RET imm16 reads its operand through PC, which still points at
			                    // this instruction after IP changes, then releases that many stack
			                    // bytes.
			                    if (opc==0xc2) { 
			                        IP=pop()-1;
			                        reg[4]+=read(PC+1)|read(PC+2)<<8;
			                        reg[4] &= 0xffff;
	                			} else
			            		if (opc==0xc3) IP=pop()-1; else
		                        if ((opc&6)==0) {
		                        	modrm=read(PC+1);
		                        	t1=getOpM(0);
		                        	setOpM(0,ShfOp(t1,read(PC+modLen+1)));
		                        	IP+=modLen+1;
			                    } else if ((opc&6)==6) {
			                    	modrm=read(PC+1);
				                	// This getOpM call only sets word, ea and modLen; the
				                	// immediate after the ModRM bytes is stored through setOpM.
				                	getOpM(1);
				                	t2=read(PC+modLen+1);
				                	if (word) t2|=(read(PC+modLen+2)<<8);
									setOpM(1,t2);
									if (word) IP+=modLen+2; else IP+=modLen+1;
				                } else {
				                    modrm = read(PC+1);
				                    // After the register takes the offset word, LES loads ES
				                    // (seg[0]) and LDS loads DS (seg[3]) from the word at ea+2.
				                    t1=opc&1;opc|=1;
			                    	reg[(modrm>>3)&7]=getOpM(0);
				                    seg[3*t1] = read(ea+2)|read(ea+3)<<8;
		                            IP+=modLen;
				                }
				                break;
		            		case 0xc8:
			            		switch (opc) {
			            			case 0xc8:
					                    // BP receives the frame pointer and SP drops by the imm16
					                    // size. With a level byte (at PC+2 after PC++) above 0,
					                    // level-1 outer frame pointers are copied from SS:BP down,
					                    // then the frame pointer is pushed.
					                    t2=reg[5];
					                    push(t2);
					                    t1 = reg[4];
					                    IP+=3; PC++;
					                    opc=read(PC+2);
					                    if (opc>0) {
					                        int i=1;
					                        while (i < opc) {
					                            t2-=2;t2&=0xffff;
					                            ea = t2 + (seg[2] << 4);
					                            push(read(ea)|read(ea+1)<<8);
					                        	i++;
					                        }
					                        push(t1);
				                    	}
					                    t2 = read(PC);
					                    t2 |= read(PC+1)<<8;
					                    reg[5]=t1;
					                    reg[4]=t1-t2;
					                    break;
				                case 0xc9:
		                			    // LEAVE: SP takes BP, then BP is popped.
		                			    reg[4]=reg[5];
				                    	reg[5]=pop();
				                    	break;
					            case 0xca:
	            	        	        // RETF imm16 pops IP and CS, then drops the immediate
	            	        	        // number of stack bytes.
	            	        	        IP=pop()-1;
				                    	seg[1] = pop();
				                        reg[4] += (read(PC+1)|read(PC+2)<<8);
				                        reg[4] &= 0xffff;
 				                    	break;
	        		            case 0xcb:
					            	IP = pop()-1;
					                seg[1] = pop();
					                break;
		                		case 0xcc:
		                    		// INT3 pushes the address of the next byte, and IP-- cancels
		                    		// the loop's increment.
		                    		IP++;
		                    		interrupt(3);
					                IP--;
			                    	break;
		                		case 0xcd:
		                    		// IP += 2 makes the pushed return address follow the two-byte
		                    		// instruction. For n = 0x13, interrupt() runs int13h and
		                    		// leaves IP alone, so IP-- plus the loop's IP++ still move on
		                    		// by two.
		                    		IP+=2;PC++;
		                    		interrupt(read(PC));
					                IP--;
			                    	break;
		                        case 0xce:
		                            // INTO raises vector 4 only when OF is set.
		                            if ((Flags&0x800)!=0) {
		                                IP++;
					                    interrupt(4);
					                    IP--;
		                            }
		                            break;
					            case 0xcf:
	            	            	IP=pop()-1;
					            	seg[1] = pop();
					            	Flags = pop();
					            	// Same flag bits as POPF. inService is also cleared so the
					            	// next hardware interrupt can be delivered.
					            	Flags &= 0xFD7;
					                Flags |= 0xf002;
					                inService=false;
					                trapPending=false;
			                    	break;
		            		}
		            		break;
		            		case 0xd0:
			                    // AAM sets AH = AL / imm and AL = AL % imm. Example: AL 0x2F (47)
			                    // with base 10 gives AX 0x0407. A zero divisor raises INT 0 with
			                    // the return address at the AAM itself.
			                    if (opc==0xd4) {
			                        word=false;
			                        IP++; t2 = read(PC+1);
				                    t1 = reg[0]&255;
			                        if (t2!=0) {
			                            reg[0]=(t1/t2)<<8 | (t1%t2);
			                            setFlags(reg[0]);
			                            break;
			                        }
                                	IP--;
			                    	interrupt(0);
					                IP--;
			                    } else
							    if (opc==0xd5) {
			                        word=false;
			                        IP++;PC++;
				                    // AAD computes AL + AH * imm as a byte, and AH ends up cleared
				                    // because the byte-mode result replaces AX. Example: AX 0x0407
				                    // with base 10 gives 0x002F.
				                    t1 = reg[0]; t2 = ((t1>>8)*read(PC))&255; t1 &= 0xff;
				                    reg[0]=addFset(t1, t2);
			                	} else
			                	if (opc==0xd6) {
			                	    // SALC sets AL to 0xFF when CF is set and to 0 otherwise.
			                	    reg[0]=(reg[0]&0xff00)|((Flags&1)==0 ? 0 : 255);
			                	} else
			                	if (opc==0xd7) {
			                	    // XLAT loads AL from segment:(BX + AL), with the offset
			                	    // wrapped to 16 bits.
			                	    segAddr = seg[segIdx]<<4;
			                        segAddr+=(reg[3]+(reg[0]&255))&0xffff;
				                    reg[0] = read(segAddr) | reg[0]&0xff00;
			                	} else
		                        if ((opc&6)==2) {
                                    modrm=read(PC+1);
                		        	t2=getOpM(1);
                                	setOpM(1,ShfOp(t2, reg[1]&255));
                            		IP+=modLen;
                		        } else {
                                    modrm=read(PC+1);
                		        	t2=getOpM(0);
                                	setOpM(0,ShfOp(t2, 1));
                            		IP+=modLen;
                            	}
		            			break;
		            		case 0xd8:
		            			// ESC opcodes 0xD8-0xDF are only decoded so that IP skips their
		            			// ModRM bytes; nothing is computed.
		            			modrm=read(PC+1);
		                			getOpM(1);
		                			modLen1=modLen;
		                			getOpM(0);
		                            if (modLen > modLen1) IP += modLen; else IP += modLen1;
		            			break;
		            		case 0xe0:
			            		if (opc==0xE0) {
				                    // LOOPNZ, LOOPZ and LOOP decrement CX with 16-bit wrap before
				                    // testing it; JCXZ only tests. Example: LOOP with CX 1 leaves
				                    // CX 0 and falls through, while CX 0 wraps to 0xFFFF and
				                    // jumps.
				                    reg[1] = (reg[1]-1)&0xffff;
                                    if (reg[1]!=0&(Flags&0x40)==0) jmp(); else IP++;
                            	} else if (opc==0xe1) {
	                                reg[1] = (reg[1]-1)&0xffff;
	                                if (reg[1]!=0&(Flags&0x40)!=0) jmp(); else IP++;
								} else if (opc==0xe2) {
	                                reg[1] = (reg[1]-1)&0xffff;
	                                if (reg[1]!=0) jmp(); else IP++;
                            	} else if (opc==0xe3) {
									if (reg[1]==0) jmp(); else IP++;
		            			} else
		            			if ((opc&6)==4) {
		            			    IP++;PC++;
		                    		word = (opc&1)!=0;
                                    opc=read(PC);
                                    // A word IN reads the port and the next one, low byte first in
                                    // the result.
                                    if (word) reg[0]=in(opc+1)<<8 | in(opc);
                                    else reg[0] = in(opc)|reg[0]&0xff00;
		                    	} else {
		                    	    IP++;PC++;
		                    		word = (opc&1)!=0;
                                    opc=read(PC);
					                out(opc,reg[0]&255);
		                            if (word) out(opc+1,reg[0]>>8);
		                    	}
		                    	break;
		            		case 0xe8:
			            		if (opc==0xe8) {
	                                // Near CALL pushes IP + 3, the address after the instruction,
	                                // then adds the displacement; the loop's IP++ and mask finish
	                                // the jump. Example: at 0x100 with displacement 0x0010, 0x103
	                                // is pushed and execution continues at 0x113.
	                                t1 = read(PC+1)|read(PC+2)<<8;
	                                push(IP+3);IP+=t1+2;
	                			} else if (opc==0xe9) {
		            	        	t1 = read(PC+1)|read(PC+2)<<8;
        		            		IP+=t1+2;
	                			} else if (opc==0xea) {
	            	        	    // Far JMP reads the segment through the old PC after IP is
	            	        	    // replaced.
	            	        	    IP = read(PC+1)|read(PC+2)<<8;
	            	        	    IP--;
	            	        	    seg[1] = read(PC+3)|read(PC+4)<<8;
	                			} else if (opc==0xeb) {
		                    		jmp();
		                		} else
		            			if ((opc&6)==4) {
		                    		word = (opc&1)!=0;
			                        // 0xEC/0xED are IN from port DX and 0xEE/0xEF OUT to port DX;
			                        // words use DX and DX+1.
			                        if (word) reg[0]=in(reg[2]+1)<<8 | in(reg[2]);
                                    else reg[0]=in(reg[2])|reg[0]&0xff00;
			                    } else {
		                    		word = (opc&1)!=0;
					                out(reg[2],reg[0]&255);
					                if (word) out(reg[2]+1,reg[0]>>8);
			                    }
		            			break;
		            		case 0xf0:
			            		switch (opc) {
			            			case 0xf0:
			                    			// LOCK only sets prefix, so the next byte is fetched
			                    			// as part of the same instruction.
			                    			prefix=true;
			                    			break;
			                    	case 0xf2:
			                    			repne=true;prefix=true;
			                    			break;
			                    	case 0xf3:
			                    			prefix=true;rep=true;
			                    			break;
			                    	case 0xf4:
			                    			// HLT stops fetching until interrupt() clears hlt.
			                    			hlt=true;
			                    			break;
			                    	case 0xf5:
		                    			    // CMC flips CF.
		                    			    Flags^=1;
			                    			break;
						            case 0xf6: case 0xf7:
                            			modrm=read(PC+1);
							              	t2 = getOpM(1);
		                 				    switch ((modrm>>3)&7) {
							                    // TEST r/m with an immediate: IP and PC step to the
							                    // immediate after the ModRM bytes, which is one or
							                    // two bytes long.
							                    case 0: IP+=modLen+1;PC+=modLen+1;t1=read(PC);
		            			                    if (word) {IP++;PC++;t1|=read(PC)<<8;}
							                        setFlags(t1&t2);
							                        break;
					                	        case 2: setOpM(1, ~t2);IP+=modLen;break;
							                    // NEG takes its flags from 0 - operand. CF is set
							                    // for any nonzero operand, and OF only for 0x80 or
							                    // 0x8000, whose negation overflows.
							                    case 3: t1 = setFlags(-t2); if (t2!=0) Flags |= 1; if ((t2&15)!=0) Flags |= 16;
							                            if (word) { if ((t2==32768)) Flags |= 0x800; }
									                    else if ((t2==128)) Flags |= 0x800;
							                            setOpM(1,t1);
							                    		IP+=modLen;
							                    		break;
							                    case 4: if (word) {
							                    			// Word MUL sets DX:AX = AX * operand, and >>> 16
							                    			// keeps the top half right when the product exceeds
							                    			// the int range. Example: 0xFFFF * 0xFFFF =
							                    			// 0xFFFE0001 gives DX 0xFFFE, AX 0x0001, and CF and
							                    			// OF set.
							                    			t2*=reg[0];
                                                            if ((t2 & (~0xffff))!=0) Flags |= 0x801;
                                                            else Flags &= 0xf7fe;
									                        reg[0] = t2&0xffff;
									                        reg[2] = t2>>>16;
							                    		} else {
                                                            // Byte MUL sets AX = AL * operand, with CF and OF
                                                            // set when the product needs AH.
                                                            t2*=reg[0]&255;
							                    			reg[0]=t2;
							                                if (t2 > 255) Flags |= 0x801;
                                                            else Flags &= 0xf7fe;
							                    		}
							                    		IP+=modLen;
									                    break;
							                    case 5: if (word) {
													    	// IMUL narrows both operands to signed values first,
													    	// then uses the same overflow test as 0x69.
													    	t2=(short)t2*(short)reg[0];
						                                    if ((t2&(~0xffff))+((t2&0x8000)<<1)!=0) Flags|=0x801;
						                                    else Flags&=0xf7fe;
									                    	reg[0]=t2&0xffff;
                                                            reg[2] = t2>>>16;
							                    		} else {
													    	t2=(byte)t2*(byte)reg[0];
													    	reg[0]=t2&0xffff;
						                                    if ((t2&(~0xff))+((t2&0x80)<<1)!=0) Flags|=0x801;
						                                    else Flags&=0xf7fe;
							                    		}
							                    		IP+=modLen;
		                                                break;
		                                        case 6:
							                			// DIV raises INT 0 for a zero divisor or a quotient
							                			// too wide for AX (or AL). IP is reset to startIP,
							                			// so the pushed return address is the division
							                			// itself.
							                			if (t2==0) {
		                        	        	    		IP=startIP;
		                                                    interrupt(0);IP--;
		                                                    break;
								                		} else if (word) {
									                    	// The dividend DX:AX is built in a long so it stays
									                    	// unsigned. Example: DX 1 and AX 0 divided by 2 give
									                    	// AX 0x8000 and DX 0.
									                    	long dvd=reg[0]|((long) reg[2])<<16;
                                                        	t1=(int) (dvd/t2);
									                    	if ((t1&(~0xffff))!=0) {
		                            	    		        	IP=startIP;
                	                                       		interrupt(0);IP--;
                	                                       		break;
									                    	} else {
									                    		reg[0]=t1;
									                    		reg[2]=(int)(dvd%t2);
									                    	}
		                    			    	    } else {
		                        	        	    // Byte DIV computes AX / operand, with the quotient
		                        	        	    // in AL and the remainder in AH.
		                        	        	    opc=reg[0];
									                    	t1=opc/t2;
									                    	if (t1>255) {
		                                    	    			IP=startIP;
		                                                		interrupt(0);IP--;
		                                                		break;
															} else {
		                                    	    			reg[0]=t1|(opc%t2)<<8;
									                    	}
									            	    }
							                			IP+=modLen;
                                                        break;
		                                        case 7:
		                                           if (t2==0) {
						                	        	    		IP=startIP;
						                                            interrupt(0);IP--;
						                                            break;
							                    		} else if (word) {
		                                              	   // Word IDIV divides DX:AX, as a signed 32-bit int,
		                                              	   // by the signed 16-bit operand; the quotient must
		                                              	   // fit in 16 signed bits.
		                                              	   opc=reg[0]|reg[2]<<16;
			                                               	t2=(short)t2;
			                                               	t1=opc/t2;
						                                	if ((t1&(~0xffff))+((t1&0x8000)<<1)!=0) {
	                                    	    		        	IP=startIP;
                                                           		interrupt(0);IP--;
                                                           		break;
																	} else {
				                                               	reg[0]=t1&0xffff;
                                               					reg[2]=(opc%t2)&0xffff;
                                               				}
			                                            } else {
		                                               		// Byte IDIV divides signed AX by the signed byte; AL
		                                               		// gets the quotient and AH the remainder. Example:
		                                               		// AX -7 divided by 2 gives AL 0xFD (-3) and AH 0xFF
		                                               		// (-1).
		                                               		opc=(short)reg[0];
															t2=(byte)t2;
			                                               	t1=opc/t2;
			                                               	if ((t1&(~0xff))+((t1&0x80)<<1)!=0) {
	                                    	    		       	IP=startIP;
                                                          		interrupt(0);IP--;
                                                          		break;
															} else {
			                                               		reg[0]=(t1&0xff)|((opc%t2)&0xff)<<8;
			                                               	}
		                                            	}
				    			                		IP+=modLen;
					        	                	break;
		                                    }
		                                    break;
			            		}
		                        break;
				            case 0xf8:
							    switch (opc) {
									// CLC, STC, CLI, STI, CLD and STD clear or set CF, IF and DF.
									case 0xf8: Flags&=0xFFFE;break;
									case 0xf9: Flags|=1;break;
									case 0xfa: Flags&=0xFDFF;break;
									case 0xfb: Flags|=0x200;break;
									case 0xfc: Flags&=0xFBFF;break;
									case 0xfd: Flags|=0x400;break;
									case 0xfe: case 0xff:
			                        	modrm = read(PC+1);
							            t2 = getOpM(1);
		                 				switch ((modrm>>3)&7) {
		                 	                    // INC and DEC on r/m keep CF, as 0x40-0x4F do.
		                 	                    case 0: t1=(Flags&1);
							                            t2 = setFlags(t2 + 1);
							                        	if (word) { if (t2 == 0x8000) Flags |= 0x800; }
						                                else if ((t2 == 0x80)) Flags |= 0x800;
						                                if ((t2&15)==0) Flags |= 16;
							                            setOpM(1,t2);
                                            			Flags|=t1;
							                            IP+=modLen;break;
							                    case 1: t1=(Flags&1);
							                    		t2 = setFlags(t2 - 1);
							                        	if (word) { if (t2 == 0x7ffF) Flags |= 0x800; }
						                                else if ((t2 == 0x7F)) Flags |= 0x800;
						                                if ((t2&15)==15) Flags |= 16;
                                            			setOpM(1,t2);
											            Flags|=t1;
							                    		IP+=modLen;break;
							                    // Indirect near CALL pushes the address after the
							                    // instruction, IP + modLen + 1, and jumps to the
							                    // operand minus one.
							                    case 2: push(IP+modLen+1);
                									    IP=t2-1;
	                    								break;
							                    // Far indirect CALL and JMP take the offset from the
							                    // operand and CS from the word at ea+2, which was
							                    // fixed by the decode before IP changed.
							                    case 3: push(seg[1]);push(IP+modLen+1);
                									    IP=t2-1;
                									    seg[1]=read(ea+2)|read(ea+3)<<8;
	                    								break;
							                    case 4: IP = t2-1;break;
							                    case 5: IP = t2-1;
                									    seg[1]=read(ea+2)|read(ea+3)<<8;
	                    								break;

							                    case 6:
							                    	// ModRM 0xF4 is PUSH SP in this form and is pushed
							                    	// like opcode 0x54.
							                    	if (modrm==0xf4) push(reg[4]-2);
							                    	else push(t2);
                                			        IP += modLen;
							                    	break;
		                    		}
			    	    	        break;
			    	    	}
		                	break;
		                }
		                // The 16-bit mask wraps IP within the segment (0xFFFF + 1 gives 0), and PC
		                // follows from CS.
		                IP++;
		                IP&=0xffff;
		                PC = (seg[1]<<4) + IP;
	                } while (prefix);
	                // TF was sampled before the instruction, so the trap follows it; interrupt()
	                // clears trapPending.
	                if (trapPending) interrupt(1);
	                steps++;
	                // The frame ends at the first instruction past the deadline. A halted pass
	                // counts as a step, so the frame keeps its time and the counters advance until
	                // an interrupt clears hlt.
	                if (System.currentTimeMillis()-time >= nextTime) break;
                }
                // Deadlines are fixed multiples of delta after the start time, not after this
                // frame's end.
                nextTime += delta;
				// IRQ 1 needs its mask bit clear, inService clear, IF set and a pending key.
				// inService allows one outstanding interrupt: it blocks both IRQs until an EOI or
				// IRET.
				if ((irqMask&2)==0 && ((!inService) & ((Flags & 0x200)!=0)) && keyPending) {
					// A later unmapped key can leave key at 0 while keyPending is still set; such
					// an event is dropped without an interrupt.
					if (key!=0) {
		        		inService=true;
		        		interrupt(irqBase+1);
		        		port61&=0x7f;
					}
					keyPending=false;
				}
	        	gate = true;	// Timer 0 gate always open
				// Timer(0) runs every frame, even when its interrupt cannot be raised, so the
				// counter still advances.
				if (Timer(0) && ((irqMask&1)==0 & (!inService) & ((Flags & 0x200)!=0))) {
					inService=true;
					interrupt(irqBase);
				}
	        	gate = (port61 & 1)!=0;	// Speaker on
	        	// Counter 2's result raises no interrupt; its terminal bit shows on port 0x62 bit
	        	// 5.
	        	Timer(2);
	        	// A full redraw replaces per-write drawing for this frame. Otherwise img already
	        	// holds the changes and only needs copying to the window.
	        	if (redrawNeeded) {
	        		redraw();
	        		redrawNeeded = false;
	        	} else if (screenDirty && canRepaint) repaint();
	    	}
	    }
	}
	
	/**
	 * Typed-character events carry no usable key code for the scan table, so only press and
	 * release feed the machine.
	 */
	@Override
	public void keyTyped(KeyEvent ke) {}

	/**
	 * Stores the make code for the AWT key code. Codes of 256 or more are ignored, and an unmapped
	 * code sets key to 0 without marking it pending. Example: VK_A gives 30 (0x1E).
	 */
	@Override
	public void keyPressed(KeyEvent ke) {
		int code = ke.getKeyCode();
		if (code >= scantbl.length) return;
		key=scantbl[code];
		if (key!=0) keyPending=true;
	}

	/**
	 * A release sends the break code, the make code with bit 7 set, so releasing A gives 0x9E. An
	 * unmapped key yields 0x80 and is not marked pending.
	 */
	@Override
	public void keyReleased(KeyEvent ke) {
		int code = ke.getKeyCode();
		if (code >= scantbl.length) return;
		key=0x80|scantbl[code];
		if (key!=0x80) keyPending=true;
	}

}
