; Boot sector for HaltTest: halts until a tick arrives, five times, then reports the tick count
; and the switches to sector 2 of drive 0.
	cpu	186
	org	7C00h

R	equ	600h

	xor	ax,ax
	mov	ds,ax
	mov	es,ax
	mov	word [R],'RP'
	xor	ah,ah
	int	1Ah
	mov	[R+2],dx
	sti
	mov	cx,5
.halt:	hlt
	loop	.halt
	xor	ah,ah
	int	1Ah
	mov	[R+4],dx
	int	11h
	mov	[R+6],ax
	mov	al,8
	out	61h,al
	in	al,62h
	and	al,0Fh
	mov	[R+8],al
	mov	ax,0301h
	mov	cx,2
	xor	dx,dx
	mov	bx,R
	int	13h
	jmp	$

	times	510-($-$$) db 0
	dw	0AA55h
