/*
 * Static helpers for fixed-width numbers, byte order, radix strings, power-of-two checks and file
 * copying. The BigInteger methods treat a value as a two's-complement field of numBytes bytes, and
 * convertToString and convertFromString fold values into the signed or unsigned range of that
 * width. The NumberFormat overloads only unpack radix, signedness and prefix before delegating to
 * the radix-based versions. The int and long helpers pad, parse or swap bytes without BigInteger.
 */
package monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;

import monitor.misc.NumberFormat;

public class Util {
    /**
     * Reverses the low bytesLength bytes of val's two's-complement form and returns a non-negative
     * value. Higher bytes are dropped and missing ones are filled with the sign byte, e.g. 0x1234
     * with 4 bytes gives 0x34120000 and -1 gives 0xFFFFFFFF.
     */
    public static BigInteger flipBytes(BigInteger val, int bytesLength) {
        byte[] bytes = val.toByteArray();
        
        // 0xFF when val is negative (top bit of the big-endian first byte), otherwise 0; it pads
        // when val has fewer bytes than bytesLength.
        byte neg = (byte)((bytes.length > 0 && (bytes[0] & 0x80) != 0) ? 0xff : 0);
        
        // The extra leading byte stays 0x00 so BigInteger reads the buffer as positive even when
        // the reversed top byte has its high bit set.
        byte[] buffer = new byte[bytesLength+1];

        // Reads val's bytes from least significant upward while filling the buffer from its most
        // significant position, which performs the reversal.
        for (int i = 1, srcIndex = bytes.length - 1; i <= bytesLength; i++, srcIndex--) {
            buffer[i] = (srcIndex >= 0 ? bytes[srcIndex] : neg);
        }

        buffer[0] = 0x00;

        return new BigInteger(buffer);
    }
    
    /**
     * fixedFieldSize only decides whether the format's prefix is passed on; false passes null so
     * no prefix is written.
     */
    public static String convertToString(BigInteger val, int numBytes,
                                         NumberFormat format, boolean sign,
                                         boolean fixedFieldSize)
    {
        return convertToString(val, numBytes, format.getRadix(),
                               format.isSigned(), sign,
                               (fixedFieldSize ? format.getPrefix() : null));
    }
    
    /**
     * Folds val into the range of numBytes bytes, writes its magnitude in radix, zero-pads to full
     * width when sign is true, then adds prefix and a leading minus.
     */
    public static String convertToString(BigInteger val, int numBytes,
                                         int radix, boolean isSigned,
                                         boolean sign, String prefix)
    {
        // Unsigned view: a negative value is read as two's complement, e.g. -1 with 2 bytes
        // becomes 65535.
        if (!isSigned) {
            if (val.signum() < 0) {
                val = (BigInteger.ONE.shiftLeft(numBytes * 8)).add(val);
            }
        }
        else {
            // Signed view: a value at or above 2^(8n-1) wraps negative, e.g. 0xFFFF with 2 bytes
            // becomes -1.
            if (val.compareTo(BigInteger.ONE.shiftLeft(numBytes * 8 - 1)) >= 0) {
                val = val.subtract(BigInteger.ONE.shiftLeft(numBytes * 8));
            }
        }
        
        // Digits come from the magnitude so that padding and prefix sit between the minus sign and
        // the digits.
        boolean negate = val.signum() < 0;
        val = val.abs();
        
        StringBuilder b = new StringBuilder(val.toString(radix));
        
        // Example: 4 bytes give ceil(log(2^32-1)/log 16) = 8 hex digits or 10 decimal digits;
        // shorter strings get leading zeros.
        if (sign) {
            // Number of digits needed in this radix for the largest value
            // that fits in numBytes bytes
            int maxDigits = (int)Math.ceil(Math.log(Math.pow(2, numBytes * 8) - 1) /
                                           Math.log((double)radix));
            
            while (b.length() < maxDigits)
                b.insert(0, '0');
        }
        
        // The minus is inserted after the prefix, so it ends up in front of it.
        if (prefix != null) {
            b.insert(0, prefix);
        }
        
        if (negate) {
            b.insert(0, '-');
        }
        
        return b.toString();
    }
    
    public static BigInteger convertFromString(String s, int numBytes,
                                               NumberFormat format)
    {
        return convertFromString(s, numBytes, format.getRadix(),
                                 format.isSigned());
    }
    
    /**
     * Parses s in radix and folds it into the numBytes range the same way convertToString does, so
     * "-1" unsigned with 2 bytes gives 65535 and "ffff" signed gives -1; malformed text throws
     * NumberFormatException from the BigInteger constructor.
     */
    public static BigInteger convertFromString(String s, int numBytes,
                                               int radix, boolean isSigned)
    {
        BigInteger bigInt = new BigInteger(s, radix);
        
        if (!isSigned) {
            if (bigInt.signum() < 0) {
                bigInt = BigInteger.ONE.shiftLeft(numBytes * 8).add(bigInt);
            }
        }
        else {
            if (bigInt.compareTo(BigInteger.ONE.shiftLeft(numBytes * 8 - 1)) >= 0) {
                bigInt = bigInt.subtract(BigInteger.ONE.shiftLeft(numBytes * 8));
            }
        }
        
        return bigInt;
    }
    
    /**
     * Pads with leading zeros up to length but never truncates; a negative item yields its 8-digit
     * two's-complement hex.
     */
    public static String intToHex(int item, int length) {
        String str;
        for(str = Integer.toHexString(item); str.length() < length; str = '0' + str);
        return str;
    }

    /**
     * Parses as a signed int, so text above 7fffffff such as ffffffff throws NumberFormatException
     * instead of wrapping.
     */
    public static int hexToInt(String item) {
        return Integer.valueOf(item, 16);
    }

    public static String longToHex(long item, int length) {
        String str;
        for(str = Long.toHexString(item); str.length() < length; str = '0' + str);
        return str;
    }

    public static String longToOctal(long item, int length) {
        String str;
        for(str = Long.toOctalString(item); str.length() < length; str = '0' + str);
        return str;
    }

    public static String longToBinary(long item, int length) {
        String str;
        for(str = Long.toBinaryString(item); str.length() < length; str = '0' + str);
        return str;
    }

    public static long hexToLong(String item) {
        return Long.valueOf(item, 16);
    }

    public static long octToLong(String item) {
        return Long.valueOf(item, 8);
    }

    public static long binaryToLong(String item) {
        return Long.valueOf(item, 2);
    }

    /**
     * Moves the low byte of a into the result four times, so 0x11223344 becomes 0x44332211; bits
     * above the low 32 are ignored and the result is never negative.
     */
    public static long swapEndianess32(long a) {
        long result = 0;
        for (int count = 0; count < 4; count++) {
            result <<= 8;
            result |= a & 0xff;
            a >>= 8;
        }
        return result;
    }
    
    /**
     * Same loop on an int, but the result can be negative, e.g. 0xFF becomes 0xFF000000.
     */
    public static int swapEndianess32(int a)
    {
        int result = 0;
        for(int count = 0; count < 4; count++)
        {
            result <<= 8;
            result |= a & 0xff;
            a >>= 8;
        }
        return result;
    }
    
    /**
     * Swaps only the low two bytes, e.g. 0x1234 becomes 0x3412; higher bits of a are dropped.
     */
    public static int swapEndianess16(int a)
    {
        int result = 0;
        for(int count = 0; count < 2; count++)
        {
            result <<= 8;
            result |= a & 0xff;
            a >>= 8;
        }
        return result;
    }
    
    /** Checks if the argument is a power of 2.
     */
    public static boolean isPowerOf2(int val)
    {
        if (val != 0) {// zero is a special case
            // Strips trailing zero bits; one more shift reaches zero only when a single bit was
            // set, e.g. 8 goes to 1 then 0, while 12 goes to 3 then 1.
            while ((val & 0x1) != 1) { val = val >> 1; }
            // Negative inputs return false, since the arithmetic shift keeps the sign bit and the
            // value never reaches zero.
            val = val >> 1;
            return (val == 0);
        }
        
        // Zero is reported as a power of two.
        return true;
    }
    
    /**
     * Same test for long values, with the same results for zero and negatives.
     */
    public static boolean isPowerOf2(long val)
    {
        if (val != 0) {// zero is a special case
            while ((val & 0x1) != 1) { val = val >> 1; }
            val = val >> 1;
            return (val == 0);
        }
        
        return true;
    }
    
    /**
     * Copies the whole source with FileChannel.transferTo; FileOutputStream creates or truncates
     * the destination.
     */
    public static void copyFile(String srFile, String dtFile) throws IOException{
        
        File sourceFile = new File(srFile);
        File destFile = new File(dtFile);
        
        FileChannel src = null;
        FileChannel dst = null;
        
        try{
            
            src = new FileInputStream(sourceFile).getChannel();
            // Opened after the source, so a missing source throws before the destination is
            // created or truncated.
            dst = new FileOutputStream(destFile).getChannel();
            src.transferTo(0, src.size(), dst);
        }
        finally {
            // Closes whichever channels were opened, even when opening or copying threw.
            if (src != null) {
                src.close();
            }
            
            if (dst != null) {
                dst.close();
            }
        }
    }

    
    private Util() { }
}
