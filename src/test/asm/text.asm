; Boot sector for VideoTest: lines "A" to "Z" through teletype, so that the last two scroll the
; screen up, then "QQQ" yellow on blue through 09h; 08h and 03h report at 0000:0600.
	cpu	186
	org	7C00h

R	equ	600h

	xor	ax,ax
	mov	ds,ax
	xor	bx,bx
	mov	al,'A'
.line:	mov	ah,0Eh
	int	10h
	push	ax
	mov	ax,0E0Dh
	int	10h
	mov	ax,0E0Ah
	int	10h
	pop	ax
	inc	al
	cmp	al,'Z'
	jbe	.line
	mov	ax,0951h
	mov	bx,001Eh
	mov	cx,3
	int	10h
	mov	ah,8
	xor	bh,bh
	int	10h
	mov	[R+2],ax
	mov	ah,3
	int	10h
	mov	[R+4],dx
	mov	word [R],'RP'
	jmp	$

	times	510-($-$$) db 0
	dw	0AA55h
