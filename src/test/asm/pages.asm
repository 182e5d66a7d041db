; Boot sector for VideoTest: scrolls, a second page, the palette and the enquiries, reported
; at 0000:0600.
	cpu	186
	org	7C00h

R	equ	600h

	xor	ax,ax
	mov	ds,ax
	mov	ax,0958h	; X at row 0, then the rows 0-1 down by one
	mov	bx,0007h
	mov	cx,1
	int	10h
	mov	ax,0701h
	xor	cx,cx
	mov	dx,014Fh
	int	10h
	mov	ax,0600h	; rows 2-3 cleared in attribute 2Fh
	mov	bh,2Fh
	mov	cx,0200h
	mov	dx,034Fh
	int	10h
	mov	ax,0501h	; page 1, and P on it
	int	10h
	mov	ax,0E50h
	int	10h
	mov	ah,0Fh
	int	10h
	mov	[R+2],ax
	mov	[R+4],bh
	mov	ax,1000h	; palette register 1 to white
	mov	bx,3F01h
	int	10h
	mov	ah,12h
	mov	bl,10h
	int	10h
	mov	[R+6],bx
	mov	ax,1A00h
	int	10h
	mov	[R+8],ax
	mov	ax,0013h	; no such mode
	int	10h
	mov	ah,0Fh
	int	10h
	mov	[R+10],al
	mov	word [R],'RP'
	jmp	$

	times	510-($-$$) db 0
	dw	0AA55h
