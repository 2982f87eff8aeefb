# The example program for the example system (system.ptf): it adds up a table of numbers in a
# subroutine, keeps the sum in r2 and in memory (total), and prints a line through the JTAG
# UART's data register.

        .equ    JTAG_UART_DATA, 0xF8001600  # data register of jtag_uart

        .text
        .global _start
_start:
        movia   r4, numbers         # r4: address of the first number
        movi    r5, 5               # r5: how many numbers there are
        call    sum                 # r2 = their sum
        movia   r6, total
        stw     r2, 0(r6)           # keep the sum in memory
        movia   r4, message
        call    print               # print the line
done:
        br      done                # the program ends here

# sum: returns in r2 the sum of the r5 words at r4
sum:
        mov     r2, r0
sum_loop:
        ldw     r3, 0(r4)           # the next number
        add     r2, r2, r3
        addi    r4, r4, 4
        subi    r5, r5, 1
        bne     r5, r0, sum_loop    # until all are added
        ret

# print: writes the zero-terminated string at r4 to the JTAG UART
print:
        movia   r7, JTAG_UART_DATA
print_loop:
        ldbu    r3, 0(r4)           # the next character
        beq     r3, r0, print_end
        stwio   r3, 0(r7)           # the line fits in the UART's write FIFO: no need to wait
        addi    r4, r4, 1
        br      print_loop
print_end:
        ret

        .data
numbers:
        .word   3, 5, 7, 11, 13     # their sum is 39 (0x27)
total:
        .word   0
message:
        .asciz  "Hello from Nios II\n"
