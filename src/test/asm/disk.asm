; Boot sector for BootTest: checks the disk, equipment and clock services and writes what it
; saw to sector 2 of drive 0.
	cpu	186
	org	7C00h

R	equ	600h		; the report, written back as sector 2

	xor	ax,ax
	mov	ds,ax
	mov	es,ax
	mov	word [R],'RP'
	mov	[R+2],dl	; the drive INT 19h booted from
	; sector 1 of drive 1 to 0000:0800
	mov	ax,0201h
	mov	cx,1
	mov	dx,1
	mov	bx,800h
	int	13h
	mov	[R+4],ah
	sbb	al,al
	mov	[R+3],al
	mov	ax,[800h]
	mov	[R+5],ax
	; geometry of drives 0 and 1
	mov	ah,8
	mov	dl,0
	int	13h
	mov	[R+8],bl
	mov	[R+9],cx
	mov	[R+11],dx
	mov	[R+13],di
	mov	[R+15],es
	sbb	al,al
	mov	[R+17],al
	mov	ah,8
	mov	dl,1
	int	13h
	mov	[R+18],bl
	mov	[R+19],cx
	mov	[R+21],dx
	sbb	al,al
	mov	[R+27],al
	xor	ax,ax
	mov	es,ax
	; drive 2 has no image
	mov	ax,0201h
	mov	cx,1
	mov	dx,2
	mov	bx,800h
	int	13h
	mov	[R+28],ah
	sbb	al,al
	mov	[R+29],al
	; the tick count, until it moves
	xor	ah,ah
	int	1Ah
	mov	[R+30],dx
	mov	si,dx
.tick:	xor	ah,ah
	int	1Ah
	cmp	dx,si
	je	.tick
	mov	[R+32],dx
	; the equipment word and the high switch nibble
	int	11h
	mov	[R+34],ax
	mov	al,8
	out	61h,al
	in	al,62h
	and	al,0Fh
	mov	[R+36],al
	; the report to cylinder 0, head 0, sector 2 of drive 0
	mov	ax,0301h
	mov	cx,2
	xor	dx,dx
	mov	bx,R
	int	13h
	jmp	$

	times	510-($-$$) db 0
	dw	0AA55h
