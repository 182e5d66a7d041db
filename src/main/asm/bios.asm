; The ROM that Emul() loads at mem[0xE0000] as res/bios.rom: 27862 bytes.
;   image 0x0000-0x3FFF  seen by the guest at C000:0000, the video services (INT 10h)
;   image 0x4000-0x5FFF  seen at F000:E000-F000:FFFF, POST and the system services
;   image 0x6000-0x601F  the CRTC register copies that in() and out() keep
;   image 0x6020-0x6C1F  the 8x12 text font that drawChar() reads, 12 bytes a glyph
; Only 8086/80186 instructions: the CPU in Emul has no 386.

	cpu	186

; BIOS data area, segment 40h
EQUIP	equ	10h		; equipment word, from the switches behind port 62h
MEMSIZE	equ	13h		; memory size in KB
KBFLAG	equ	17h		; shift states
KBHEAD	equ	1Ah		; keyboard buffer head
KBTAIL	equ	1Ch		; keyboard buffer tail
KBBUF	equ	1Eh		; 16-word keyboard buffer
VMODE	equ	49h		; video mode
VCOLS	equ	4Ah		; columns
VPAGESZ	equ	4Ch		; page size in bytes
VSTART	equ	4Eh		; start of the active page
VCURPOS	equ	50h		; cursor positions of pages 0-7, row in the high byte
VCURTYP	equ	60h		; cursor shape
VPAGE	equ	62h		; active page
VCRTC	equ	63h		; CRTC index port
TICKS	equ	6Ch		; timer ticks since midnight
TICKOVF	equ	70h		; set when the ticks pass midnight
KBSTART	equ	80h		; keyboard buffer start offset
KBEND	equ	82h		; keyboard buffer end offset
VROWS	equ	84h		; rows less one
VCHARH	equ	85h		; character height

TICKSDAY	equ	1800B0h	; ticks in a day at 18.2 Hz

; ---------------------------------------------------------------------------
; C000:0000, the video services
; ---------------------------------------------------------------------------
	section	video start=0 vstart=0

; INT 10h: AH selects the service from vfuncs; DS is the BIOS data area while it runs and
; each service keeps the registers that it does not return.
video_int:
	sti
	cld
	push	ds
	push	es
	push	si
	push	di
	push	bp
	cmp	ah,VFUNCS
	jae	.out
	mov	si,40h
	mov	ds,si
	mov	si,ax
	shr	si,8
	shl	si,1
	call	[cs:vfuncs+si]
.out:
	pop	bp
	pop	di
	pop	si
	pop	es
	pop	ds
	iret

vfuncs:
	dw	set_mode, cursor_shape, cursor_pos, get_cursor, vnone, set_page	; 00h-05h
	dw	scroll, scroll, read_char, write_char, write_char, vnone	; 06h-0Bh
	dw	write_pixel, read_pixel, teletype, get_mode, set_palette	; 0Ch-10h
	dw	vnone, ega_info							; 11h-12h
VFUNCS	equ	($-vfuncs)/2

; 00h: mode AL, its memory cleared unless AL bit 7 is set; other mode numbers change nothing.
set_mode:
	push	ax
	push	bx
	push	cx
	push	dx
	mov	bl,al
	and	al,7Fh
	mov	si,modes
.find:	cmp	byte [cs:si],0FFh
	je	.done
	cmp	[cs:si],al
	je	.found
	add	si,MODE_SIZE
	jmp	.find
.found:	mov	[VMODE],al
	mov	al,[cs:si+1]
	xor	ah,ah
	mov	[VCOLS],ax
	mov	cx,[cs:si+4]
	mov	[VPAGESZ],cx
	; CRTC register 1 sets cols and xmax first: point() divides by cols on every write
	mov	dx,3D4h
	mov	ah,al
	dec	ah
	mov	al,1
	out	dx,ax
	mov	cx,[cs:si+2]
	jcxz	.text
	; graphics: ymax from CRTC registers 07h (bit 1 is bit 8) and 12h, which out() takes as
	; the line count itself; all four planes, odd/even off
	mov	al,7
	mov	ah,ch
	shl	ah,1
	out	dx,ax
	mov	al,12h
	mov	ah,cl
	out	dx,ax
	mov	ax,0F02h
	mov	cx,0604h
	mov	si,gdc_graphics
	jmp	.seq
	; text: planes 0 and 1, odd/even (sequencer memory mode bit 2 clear)
.text:	mov	ax,0302h
	mov	cx,0204h
	mov	si,gdc_text
.seq:	mov	dl,0C4h
	out	dx,ax
	mov	ax,cx
	out	dx,ax
	; the GDC registers, register 6 last: it takes cols and ymax for vidSize
	mov	dl,0CEh
	mov	cx,GDC_REGS
.gdc:	cs lodsw
	out	dx,ax
	loop	.gdc
	; start address 0
	mov	dl,0D4h
	mov	ax,000Ch
	out	dx,ax
	mov	al,0Dh
	out	dx,ax
	push	cs
	pop	es
	mov	dx,ega_palette
	mov	ax,1002h
	call	set_palette
	mov	word [VSTART],0
	mov	word [VCURTYP],0A0Bh
	mov	byte [VPAGE],0
	mov	word [VCRTC],3D4h
	mov	byte [VROWS],24
	mov	word [VCHARH],12
	push	ds
	pop	es
	mov	di,VCURPOS
	xor	ax,ax
	mov	cx,8
	rep	stosw
	call	set_cursor
	test	bl,80h
	jnz	.done
	; text: 32K of B800h to 0720h; graphics: 64K of A000h to 0
	xor	di,di
	mov	ax,0B800h
	mov	es,ax
	mov	ax,0720h
	mov	cx,4000h
	cmp	byte [VMODE],3
	jbe	.clear
	mov	ax,0A000h
	mov	es,ax
	xor	ax,ax
	mov	cx,8000h
.clear:	rep	stosw
.done:	pop	dx
	pop	cx
	pop	bx
	pop	ax
	ret

; mode, columns, lines (0 for text), page size
modes:
	db	00h, 40
	dw	0, 0800h
MODE_SIZE	equ	$-modes
	db	01h, 40
	dw	0, 0800h
	db	02h, 80
	dw	0, 1000h
	db	03h, 80
	dw	0, 1000h
	db	0Dh, 40
	dw	200, 2000h
	db	0Eh, 80
	dw	200, 4000h
	db	10h, 80
	dw	350, 8000h
	db	12h, 80
	dw	480, 0A000h
	db	0FFh

; GDC index/value pairs: set/reset, rotate, read map, mode, colour don't care, bit mask, and
; register 6: text with memory map 3 (B800h), or graphics with memory map 1 (A000h)
gdc_text:
	dw	0000h, 0001h, 0003h, 0004h, 1005h, 0F07h, 0FF08h, 0E06h
GDC_REGS	equ	($-gdc_text)/2
gdc_graphics:
	dw	0000h, 0001h, 0003h, 0004h, 0005h, 0F07h, 0FF08h, 0506h

; the EGA default palette and the overscan, as function 10h/02h takes them
ega_palette:
	db	00h, 01h, 02h, 03h, 04h, 05h, 14h, 07h
	db	38h, 39h, 3Ah, 3Bh, 3Ch, 3Dh, 3Eh, 3Fh, 00h

; 01h: the cursor shape CX, kept for 03h; paint() draws its own block
cursor_shape:
	mov	[VCURTYP],cx
vnone:
	ret

; 02h: the cursor of page BH to row DH, column DL
cursor_pos:
	mov	si,bx
	shr	si,8
	shl	si,1
	mov	[VCURPOS+si],dx
	jmp	set_cursor

; 03h: DX = the cursor of page BH, CX = the cursor shape
get_cursor:
	call	page_cursor
	mov	cx,[VCURTYP]
	ret

; 05h: page AL becomes the active one: its start goes to CRTC registers 0Ch/0Dh, which out()
; adds to the plane offset of what it shows, and its cursor to 0Eh/0Fh
set_page:
	push	ax
	push	bx
	push	dx
	mov	[VPAGE],al
	xor	ah,ah
	mul	word [VPAGESZ]
	mov	[VSTART],ax
	mov	bl,al
	mov	dx,[VCRTC]
	mov	al,0Ch
	out	dx,ax
	mov	ah,bl
	inc	al
	out	dx,ax
	call	set_cursor
	pop	dx
	pop	bx
	pop	ax
	ret

; 08h: AL = the character and AH its attribute at the cursor of page BH (text modes)
read_char:
	cmp	byte [VMODE],3
	ja	.done
	push	dx
	call	page_cursor
	call	cell_addr
	mov	ax,[es:di]
	pop	dx
.done:	ret

; 09h writes character AL in attribute BL, 0Ah keeps the attributes: CX times from the cursor
; of page BH, which stays where it is (text modes)
write_char:
	cmp	byte [VMODE],3
	ja	.done
	push	cx
	push	dx
	call	page_cursor
	call	cell_addr
	jcxz	.end
.cell:	mov	[es:di],al
	cmp	ah,9
	jne	.next
	mov	[es:di+1],bl
.next:	inc	di
	inc	di
	loop	.cell
.end:	pop	dx
	pop	cx
.done:	ret

; ES:DI = the byte of pixel CX,DX in A000h and BL its bit
pixel_addr:
	push	ax
	push	cx
	push	dx
	mov	ax,dx
	mul	word [VCOLS]
	mov	di,cx
	shr	di,3
	add	di,ax
	and	cl,7
	mov	bl,80h
	shr	bl,cl
	mov	ax,0A000h
	mov	es,ax
	pop	dx
	pop	cx
	pop	ax
	ret

; 0Ch: pixel CX,DX in colour AL, XORed when AL bit 7 is set: a read loads the latches, then
; write mode 2 puts the colour's bits in the four planes through the bit mask (graphics modes)
write_pixel:
	cmp	byte [VMODE],3
	jbe	.done
	push	ax
	push	bx
	push	dx
	call	pixel_addr
	mov	dx,3CEh
	push	ax
	mov	ax,0205h
	out	dx,ax
	mov	al,8
	mov	ah,bl
	out	dx,ax
	pop	ax
	test	al,80h
	jz	.put
	push	ax
	mov	ax,1803h
	out	dx,ax
	pop	ax
.put:	mov	ah,[es:di]
	mov	[es:di],al
	mov	ax,0005h
	out	dx,ax
	mov	ax,0FF08h
	out	dx,ax
	mov	ax,0003h
	out	dx,ax
	pop	dx
	pop	bx
	pop	ax
.done:	ret

; 0Dh: AL = the colour of pixel CX,DX, plane 3 to 0 through read map select (graphics modes)
read_pixel:
	cmp	byte [VMODE],3
	jbe	.done
	push	bx
	push	cx
	push	dx
	call	pixel_addr
	mov	dx,3CEh
	mov	ax,0304h
	xor	bh,bh
.plane:	out	dx,ax
	mov	cl,[es:di]
	and	cl,bl
	neg	cl
	rcl	bh,1
	dec	ah
	jns	.plane
	mov	ax,0004h
	out	dx,ax
	mov	al,bh
	pop	dx
	pop	cx
	pop	bx
.done:	ret

; 0Fh: AL = the mode, AH = the columns, BH = the active page
get_mode:
	mov	al,[VMODE]
	mov	ah,[VCOLS]
	mov	bh,[VPAGE]
	ret

; 10h: AL = 00h sets palette register BL to BH, 01h the overscan to BH, 02h all 16 and the
; overscan from the 17 bytes at ES:DX; others change nothing. A read of 3DAh first resets the
; index/data flip-flop of port 3C0h; out() turns each 6-bit value into a colour with egaColor().
set_palette:
	push	ax
	push	dx
	mov	si,dx
	mov	dx,3DAh
	mov	ah,al
	in	al,dx
	mov	dl,0C0h
	mov	al,bl
	cmp	ah,1
	jb	.set
	mov	al,11h
	je	.set
	cmp	ah,2
	jne	.done
	xor	ah,ah
.all:	mov	al,ah
	cmp	al,16
	jb	.index
	mov	al,11h
.index:	out	dx,al
	mov	al,[es:si]
	inc	si
	out	dx,al
	inc	ah
	cmp	ah,17
	jb	.all
	jmp	.done
.set:	out	dx,al
	mov	al,bh
	out	dx,al
.done:	pop	dx
	pop	ax
	ret

; 12h with BL = 10h: an EGA with colour and 256 KB
ega_info:
	cmp	bl,10h
	jne	.done
	mov	bx,0003h
.done:	ret

; DX = the cursor of page BH, SI = its offset in the cursor table
page_cursor:
	mov	si,bx
	shr	si,8
	shl	si,1
	mov	dx,[VCURPOS+si]
	ret

; CRTC registers 0Eh/0Fh from the active page's cursor. out() subtracts the start address
; (vRAM) and divides by cols, so the value is the page start plus row * cols + column.
set_cursor:
	push	ax
	push	bx
	push	dx
	mov	bh,[VPAGE]
	call	page_cursor
	mov	al,dh
	mul	byte [VCOLS]
	xor	dh,dh
	add	ax,dx
	add	ax,[VSTART]
	mov	bl,al
	mov	dx,[VCRTC]
	mov	al,0Eh
	out	dx,ax
	mov	ah,bl
	inc	al
	out	dx,ax
	pop	dx
	pop	bx
	pop	ax
	ret

; 0Eh: AL = character on the active page: bell ignored, backspace, carriage return and line
; feed move the cursor, others are written with the attribute already there (text modes; the
; graphics modes only move the cursor); the screen scrolls up at the bottom.
teletype:
	push	ax
	push	bx
	push	cx
	push	dx
	mov	bh,[VPAGE]
	call	page_cursor
	cmp	al,7
	je	.done
	cmp	al,8
	jne	.cr
	or	dl,dl
	jz	.done
	dec	dl
	jmp	.move
.cr:	cmp	al,13
	jne	.lf
	xor	dl,dl
	jmp	.move
.lf:	cmp	al,10
	je	.down
	cmp	byte [VMODE],3
	ja	.next
	call	cell_addr
	mov	[es:di],al
.next:	inc	dl
	cmp	dl,[VCOLS]
	jb	.move
	xor	dl,dl
.down:	inc	dh
	cmp	dh,[VROWS]
	jbe	.move
	mov	dh,[VROWS]
	; a new bottom line takes the attribute of the cell under the cursor
	mov	[VCURPOS+si],dx
	call	cell_addr
	mov	bh,[es:di+1]
	mov	ax,0601h
	xor	cx,cx
	mov	dl,[VCOLS]
	dec	dl
	call	scroll
	jmp	.done
.move:	mov	[VCURPOS+si],dx
.done:	call	set_cursor
	pop	dx
	pop	cx
	pop	bx
	pop	ax
	ret

; ES:DI = the cell at row DH, column DL of page BH in B800h
cell_addr:
	push	ax
	push	dx
	mov	al,bh
	xor	ah,ah
	mul	word [VPAGESZ]
	mov	di,ax
	pop	dx
	push	dx
	mov	al,dh
	mul	byte [VCOLS]
	xor	dh,dh
	add	ax,dx
	shl	ax,1
	add	di,ax
	mov	ax,0B800h
	mov	es,ax
	pop	dx
	pop	ax
	ret

; 06h scrolls the window CH,CL (top left) to DH,DL (bottom right) of the active page up by AL
; lines, 07h down; AL = 0 clears it. The lines left open are spaces in attribute BH (text
; modes).
scroll:
	cmp	byte [VMODE],3
	ja	.done
	push	ax
	push	bx
	push	cx
	push	dx
	push	bx
	push	ax
	mov	bp,[VCOLS]
	shl	bp,1		; BP = bytes in a row, negative when scrolling down
	cmp	ah,6
	je	.first
	neg	bp
	xchg	ch,dh		; down: the first row is the bottom one
.first:	mov	bh,[VPAGE]
	push	dx
	mov	dx,cx
	call	cell_addr
	pop	dx
	sub	dh,ch
	jns	.height
	neg	dh
.height:
	inc	dh		; DH = rows in the window
	sub	dl,cl
	inc	dl		; DL = width
	pop	ax
	pop	bx
	or	al,al
	jz	.all
	cmp	al,dh
	jb	.lines
.all:	mov	al,dh
.lines:	mov	bl,al		; BL = rows to fill
	cbw
	push	dx
	imul	bp
	pop	dx
	mov	si,di
	add	si,ax		; DS:SI = the row that moves into ES:DI
	xor	ch,ch
	push	ds
	push	es
	pop	ds
	sub	dh,bl		; DH = rows that move
	jz	.fill
.row:	push	si
	push	di
	mov	cl,dl
	rep	movsw
	pop	di
	pop	si
	add	si,bp
	add	di,bp
	dec	dh
	jnz	.row
.fill:	mov	ah,bh
	mov	al,' '
.blank:	push	di
	mov	cl,dl
	rep	stosw
	pop	di
	add	di,bp
	dec	bl
	jnz	.blank
	pop	ds
	pop	dx
	pop	cx
	pop	bx
	pop	ax
.done:	ret

; ---------------------------------------------------------------------------
; F000:E000, POST and the system services
; ---------------------------------------------------------------------------
	section	system start=4000h vstart=0E000h

; Reached from the reset vector at F000:FFF0, where Emul starts the CPU.
post:
	cli
	cld
	xor	ax,ax
	mov	ss,ax
	mov	sp,7C00h
	; every vector to an IRET, then IRQ 2-7 to an EOI and IRET
	mov	es,ax
	xor	di,di
	mov	cx,256
.vec:	mov	ax,iret_stub
	stosw
	mov	ax,cs
	stosw
	loop	.vec
	mov	di,0Ah*4
	mov	cl,6
.irq:	mov	ax,irq_eoi
	stosw
	mov	ax,cs
	stosw
	loop	.irq
	; the services, from the vector table below
	push	cs
	pop	ds
	mov	si,vectors
.svc:	lodsb
	cmp	al,0FFh
	je	.svcend
	xor	ah,ah
	shl	ax,2
	mov	di,ax
	movsw
	mov	ax,cs
	stosw
	jmp	.svc
.svcend:
	mov	word [es:10h*4],video_int
	mov	word [es:10h*4+2],0C000h
	; the BIOS data area, cleared
	mov	ax,40h
	mov	ds,ax
	mov	es,ax
	xor	di,di
	xor	ax,ax
	mov	cx,80h
	rep	stosw
	; equipment word: port 62h gives the low switch nibble while port 61h bit 3 is clear and
	; the high one while it is set (DIP2 in Emul; bits 6-7 are the drives less one)
	out	61h,al
	in	al,62h
	and	al,0Fh
	mov	ah,al
	mov	al,8
	out	61h,al
	in	al,62h
	shl	al,4
	or	al,ah
	xor	ah,ah
	mov	[EQUIP],ax
	mov	word [MEMSIZE],640
	mov	ax,KBBUF
	mov	[KBHEAD],ax
	mov	[KBTAIL],ax
	mov	[KBSTART],ax
	mov	word [KBEND],KBBUF+32
	; PIC: ICW1 11h, ICW2 08h (irqBase), the last ICW, then the mask with IRQ 0 and 1 enabled
	mov	al,11h
	out	20h,al
	mov	al,8
	out	21h,al
	mov	al,1
	out	21h,al
	mov	al,0FCh
	out	21h,al
	; PIT counter 0, mode 3, count 0: both bytes, so that Timer() arms it
	mov	al,36h
	out	43h,al
	xor	al,al
	out	40h,al
	out	40h,al
	mov	ax,0003h
	int	10h
	sti
	int	19h

; service vectors: vector number, handler offset in this segment
vectors:
	db	08h
	dw	timer_int
	db	09h
	dw	kbd_int
	db	11h
	dw	equip_int
	db	12h
	dw	memsize_int
	db	13h
	dw	disk_int
	db	14h
	dw	serial_int
	db	15h
	dw	system_int
	db	16h
	dw	key_int
	db	17h
	dw	printer_int
	db	18h
	dw	boot_fail
	db	19h
	dw	boot_int
	db	1Ah
	dw	clock_int
	db	1Eh
	dw	disk_table
	db	0FFh

; IRQ 2-7: Emul blocks further IRQs until the EOI or IRET
irq_eoi:
	push	ax
	mov	al,20h
	out	20h,al
	pop	ax
iret_stub:
	iret

; IRQ 0 (INT 08h): the tick count, the midnight rollover, INT 1Ch, then the EOI
timer_int:
	push	ax
	push	ds
	mov	ax,40h
	mov	ds,ax
	add	word [TICKS],1
	adc	word [TICKS+2],0
	cmp	word [TICKS+2],TICKSDAY >> 16
	jne	.user
	cmp	word [TICKS],TICKSDAY & 0FFFFh
	jne	.user
	mov	word [TICKS],0
	mov	word [TICKS+2],0
	mov	byte [TICKOVF],1
.user:	int	1Ch
	mov	al,20h
	out	20h,al
	pop	ds
	pop	ax
	iret

; INT 11h: the equipment word
equip_int:
	push	ds
	mov	ax,40h
	mov	ds,ax
	mov	ax,[EQUIP]
	pop	ds
	iret

; INT 12h: memory size in KB
memsize_int:
	push	ds
	mov	ax,40h
	mov	ds,ax
	mov	ax,[MEMSIZE]
	pop	ds
	iret

; INT 13h: interrupt() runs every INT 13h instruction natively, so code that chains to this
; vector with a far call reaches the same service and gets its flags back.
disk_int:
	int	13h
	retf	2

; INT 14h and INT 17h: no port, time-out status
serial_int:
	mov	ah,80h
	iret

printer_int:
	mov	ah,1
	iret

; INT 15h: no system services
system_int:
	sti
	mov	ah,86h
	stc
	retf	2

; INT 1Ah: 00h reads the tick count into CX:DX with the midnight flag in AL, 01h sets it;
; there is no clock chip, so the other functions return CF set.
clock_int:
	sti
	push	ds
	push	ax
	mov	ax,40h
	mov	ds,ax
	pop	ax
	cmp	ah,1
	ja	.none
	je	.set
	mov	al,0
	xchg	al,[TICKOVF]
	mov	dx,[TICKS]
	mov	cx,[TICKS+2]
	jmp	.ok
.set:	mov	[TICKS],dx
	mov	[TICKS+2],cx
	mov	byte [TICKOVF],0
.ok:	clc
	pop	ds
	retf	2
.none:	stc
	pop	ds
	retf	2

; INT 19h: drive 0, cylinder 0, head 0, sector 1 to 0000:7C00, entered with DL = 0 when it
; ends in 55h AAh
boot_int:
	sti
	xor	ax,ax
	mov	es,ax
	mov	bx,7C00h
	mov	ax,0201h
	mov	cx,1
	xor	dx,dx
	int	13h
	jc	boot_fail
	cmp	word [es:7DFEh],0AA55h
	jne	boot_fail
	jmp	0:7C00h

; INT 18h and a failed boot: the message, a key, and another try
boot_fail:
	sti
	push	cs
	pop	ds
	mov	si,boot_msg
.msg:	lodsb
	or	al,al
	jz	.key
	mov	ah,0Eh
	mov	bx,7
	int	10h
	jmp	.msg
.key:	xor	ah,ah
	int	16h
	jmp	boot_int

boot_msg:
	db	13, 10, "No bootable disk in drive A:. Press a key to try again.", 13, 10, 0

; The diskette parameter table: int13h() function 08h points ES:DI here, and so does INT 1Eh.
	times	0EFC7h-0E000h-($-$$) db 0
disk_table:
	db	0DFh, 02h, 25h, 02h, 12h, 1Bh, 0FFh, 54h, 0F6h, 0Fh, 08h

; IRQ 1 (INT 09h): run() raises it with the scan code at port 60h, make or make+80h on release.
; Shift, Ctrl and Alt keep their state in 40:17, the locks toggle there on their make codes, and
; other make codes go into the buffer as scan code and character.
kbd_int:
	push	ax
	push	bx
	push	cx
	push	si
	push	ds
	mov	ax,40h
	mov	ds,ax
	in	al,60h
	mov	ah,al
	in	al,61h		; acknowledge: port 61h bit 7 set, then clear
	or	al,80h
	out	61h,al
	and	al,7Fh
	out	61h,al
	mov	al,ah
	and	al,7Fh		; AL = the key, AH bit 7 = released
	mov	si,shift_keys
.held:	mov	bx,[cs:si]
	or	bl,bl
	jz	.locks
	inc	si
	inc	si
	cmp	al,bl
	jne	.held
	or	[KBFLAG],bh
	test	ah,ah
	jns	.eoi
	xor	[KBFLAG],bh
	jmp	.eoi
.locks:	test	ah,ah
	js	.eoi		; other releases change nothing
	mov	si,lock_keys
.lock:	mov	bx,[cs:si]
	or	bl,bl
	jz	.key
	inc	si
	inc	si
	cmp	al,bl
	jne	.lock
	xor	[KBFLAG],bh
	jmp	.eoi
.key:	call	translate
	jc	.eoi
	mov	bx,[KBTAIL]
	mov	si,bx
	inc	si
	inc	si
	cmp	si,[KBEND]
	jb	.full
	mov	si,[KBSTART]
.full:	cmp	si,[KBHEAD]	; a full buffer drops the key
	je	.eoi
	mov	[bx],ax
	mov	[KBTAIL],si
.eoi:	mov	al,20h
	out	20h,al
	pop	ds
	pop	si
	pop	cx
	pop	bx
	pop	ax
	iret

; scan code and 40:17 bit: the keys held, then the locks
shift_keys:
	db	2Ah, 02h, 36h, 01h, 1Dh, 04h, 38h, 08h, 0
lock_keys:
	db	46h, 10h, 45h, 20h, 3Ah, 40h, 0

; AL = a make code: AH = scan code and AL = character as INT 16h returns them, CF set for a
; key that gives nothing.
translate:
	mov	ah,al
	mov	cl,[KBFLAG]
	xor	bh,bh
	mov	bl,al
	cmp	al,3Bh
	jb	.main
	cmp	al,44h
	ja	.pad
	; F1-F10: character 0; Alt, Ctrl and Shift move the scan code to 68h, 5Eh and 54h
	test	cl,08h
	jz	.fctrl
	add	ah,68h-3Bh
	jmp	.zero
.fctrl:	test	cl,04h
	jz	.fshift
	add	ah,5Eh-3Bh
	jmp	.zero
.fshift:
	test	cl,03h
	jz	.zero
	add	ah,54h-3Bh
	jmp	.zero
.pad:	cmp	al,53h
	ja	.f11
	mov	al,[cs:bx+keypad-47h]
	cmp	al,'-'
	je	.ok
	cmp	al,'+'
	je	.ok
	test	cl,20h		; the digits with Num Lock, else character 0
	jnz	.ok
.zero:	xor	al,al
.ok:	clc
	ret
.f11:	cmp	al,57h		; F11 and F12: 85h and 86h
	jb	.no
	cmp	al,58h
	ja	.no
	add	ah,85h-57h
	jmp	.zero
.main:	mov	al,[cs:bx+normal-1]
	test	cl,0Ch
	jz	.shift
	; Ctrl or Alt with a letter: Ctrl gives 01h-1Ah, Alt character 0
	sub	al,'a'
	cmp	al,26
	jae	.no
	inc	al
	test	cl,08h
	jnz	.zero
	jmp	.ok
.shift:	mov	ch,al
	sub	ch,'a'
	cmp	ch,26
	jae	.other
	; letters: Shift inverts Caps Lock
	test	cl,03h
	jz	.caps
	xor	cl,40h
.caps:	test	cl,40h
	jz	.ok
	sub	al,20h
	jmp	.ok
.other:	test	cl,03h
	jz	.ok
	mov	al,[cs:bx+shifted-1]
	jmp	.ok
.no:	stc
	ret

; characters of scan codes 01h-3Ah, US layout, without and with Shift (Shift+Tab gives 0F00h)
normal:
	db	1Bh, "1234567890-=", 08h, 09h, "qwertyuiop[]", 0Dh, 0
	db	"asdfghjkl;'`", 0, "\zxcvbnm,./", 0, "*", 0, " ", 0
shifted:
	db	1Bh, "!@#$%^&*()_+", 08h, 0, "QWERTYUIOP{}", 0Dh, 0
	db	"ASDFGHJKL:", 22h, "~", 0, "|ZXCVBNM<>?", 0, "*", 0, " ", 0
; the keypad, scan codes 47h-53h, with Num Lock
keypad:
	db	"789-456+1230."

; INT 16h: 00h waits for a key and takes it, 01h reports one without taking it (ZF set when
; there is none), 02h returns the shift states; 10h-12h do the same.
key_int:
	sti
	push	bx
	push	ds
	mov	bx,40h
	mov	ds,bx
	mov	bl,ah
	and	bl,0EFh
	jz	.wait
	cmp	bl,1
	je	.peek
	cmp	bl,2
	jne	.out
	mov	al,[KBFLAG]
	jmp	.out
.wait:	mov	bx,[KBHEAD]	; interrupts stay enabled while it waits
	cmp	bx,[KBTAIL]
	je	.wait
	mov	ax,[bx]
	inc	bx
	inc	bx
	cmp	bx,[KBEND]
	jb	.take
	mov	bx,[KBSTART]
.take:	mov	[KBHEAD],bx
.out:	pop	ds
	pop	bx
	iret
.peek:	mov	bx,[KBHEAD]
	cmp	bx,[KBTAIL]
	je	.flags
	mov	ax,[bx]
.flags:	pop	ds
	pop	bx
	retf	2

; The reset vector, where Emul starts the CPU, and the model byte: FEh, an XT.
	times	0FFF0h-0E000h-($-$$) db 0
	jmp	0F000h:post
	times	0FFFEh-0E000h-($-$$) db 0
	db	0FEh, 0

; ---------------------------------------------------------------------------
; The part of the image the guest cannot read
; ---------------------------------------------------------------------------
	section	hidden start=6000h
	times	20h db 0	; CRTC index and register copies
	incbin	"font.bin"	; code page 437, 8x12
	times	27862-6000h-($-$$) db 0
