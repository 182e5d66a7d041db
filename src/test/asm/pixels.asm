; Boot sector for VideoTest: pixels written with 0Ch and read back with 0Dh in modes 0Dh and
; 12h, reported at 0000:0600; mode 12h stays on screen.
	cpu	186
	org	7C00h

R	equ	600h

	xor	ax,ax
	mov	ds,ax
	mov	ax,000Dh
	int	10h
	mov	ax,0C0Eh
	xor	bx,bx
	mov	cx,10
	mov	dx,20
	int	10h
	mov	ah,0Dh
	int	10h
	mov	[R+2],al
	mov	ax,0012h
	int	10h
	mov	ax,0C0Ch
	mov	cx,100
	mov	dx,50
	int	10h
	mov	ah,0Dh
	int	10h
	mov	[R+3],al
	mov	ax,0C8Fh	; XOR with 0Fh
	int	10h
	mov	ah,0Dh
	int	10h
	mov	[R+4],al
	inc	cx
	mov	ah,0Dh
	int	10h
	mov	[R+5],al
	mov	ah,0Fh
	int	10h
	mov	[R+6],ax
	mov	word [R],'RP'
	jmp	$

	times	510-($-$$) db 0
	dw	0AA55h
