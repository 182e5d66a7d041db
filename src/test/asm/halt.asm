; Boot sector for HaltTest: halts until a tick arrives, five times, then reports the tick count,
; the switches and what OUTSW sent to sector 2 of drive 0.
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
	; OUTSW sends index 14h and A5h from DS:SI; DI points at zeros
	mov	si,crtc
	mov	di,R+12
	mov	dx,3D4h
	outsw
	sub	si,crtc
	mov	[R+10],si
	mov	al,14h
	out	dx,al
	inc	dx
	in	al,dx
	mov	[R+12],al
	mov	ax,0301h
	mov	cx,2
	xor	dx,dx
	mov	bx,R
	int	13h
	jmp	$

crtc:	db	14h, 0A5h

	times	510-($-$$) db 0
	dw	0AA55h
