; Boot sector for KeyboardTest: reports whether INT 16h function 01h saw a key at the start,
; then keeps each key that function 00h returns at 0000:0604 onwards and echoes it.
	cpu	186
	org	7C00h

R	equ	600h

	xor	ax,ax
	mov	ds,ax
	mov	es,ax
	mov	ah,1
	int	16h
	lahf
	mov	[R+2],ah	; the flags of function 01h
	mov	byte [R+3],0	; keys so far
	mov	di,R+4
	mov	word [R],'RP'
.key:	xor	ah,ah
	int	16h
	stosw
	inc	byte [R+3]
	mov	ah,0Eh
	mov	bx,7
	int	10h
	jmp	.key

	times	510-($-$$) db 0
	dw	0AA55h
