/*
 * Reads a bit stream from a RandomAccessFile, most significant bit first within each byte, and
 * builds fields of any width on it: numbers with a 2-bit size code, length-prefixed strings,
 * doubles that reuse bits of a previous value, and short int arrays. All reads share bitPosition
 * and currentByte, so fields need not start on byte boundaries and must be read in the order they
 * were written. Multi-byte fields go through readBytesAsLong, which takes whole 8-bit groups from
 * the bit stream and joins them little-endian.
 */
package zalsaro.formats.bitstream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordReader {
    /**
     * Counts the bits taken since the last reset; when it is a multiple of 8, the next readBit
     * fetches a new byte.
     */
    private int bitPosition;
    private int currentByte;

    public RecordReader() {
        reset();
    }

    /**
     * Only the position is cleared, so the next bit comes from a freshly read byte and any unread
     * bits of currentByte are dropped.
     */
    public void reset() {
        this.bitPosition = 0;
    }

    public int getBitPosition() {
        return this.bitPosition;
    }

    public String readString(RandomAccessFile raf) throws IOException {
        // The length uses readNumber's size code, and each character is one 8-bit group, so only
        // codes 0 to 255 are produced.
        int len = readShort(raf);
        StringBuilder s = new StringBuilder();

        while(len-- > 0) {
            s.append((char)((int) readBits(raf, 8)));
        }

        return s.toString();
    }

    public short readShort(RandomAccessFile raf) throws IOException {
        Number n = readNumber(raf, 0);
        return n.shortValue();
    }

    public int readInt(RandomAccessFile raf) throws IOException {
        Number n = readNumber(raf, 1);
        return n.intValue();
    }

    public double readDouble(RandomAccessFile raf) throws IOException {
        Number n = readNumber(raf, 2);
        return n.doubleValue();
    }

    // A 2-bit code selects how the value is stored; type is 0 = short, 1 = int, 2 = double
    private Number readNumber(RandomAccessFile raf, int type) throws IOException {
        int nominalType = (int) readBits(raf, 2);

        switch(nominalType) {
            case 0: //full-width value or raw double
                switch(type) {
                    case 0: //short
                        // This width is read most significant bit first, unlike the little-endian
                        // byte order of readBytesAsLong.
                        return new Integer((int) readBits(raf, 16));
                    case 1: //int
                        return (int) readBits(raf, 32);
                    default: //double
                        return readRawDouble(raf);
                }
            case 1: //read a byte (1.0 for doubles)
                switch(type) {
                    case 2: //double
                        return new Double(1.0);
                    default: //int & short
                        return (int) readBits(raf, 8);
                }
            case 2: //return 0
                switch(type) {
                    case 2: //double
                        return new Double(0.0);
                    default:
                        return new Integer(0);
                }
            default: //return 1.0 for doubles, 256 otherwise
                switch(type) {
                    case 2:
                        return new Double(1.0);
                    default:
                        return new Integer(256);
                }
        }
    }

    // Reads a double that may reuse the high bits of the previous value
    public double readCompressedDouble(RandomAccessFile raf, double prevValue) throws IOException {
        int opt = (int) readBits(raf, 2);
        switch (opt) {
            case 0:
                return prevValue;

            case 1: {
                long bitPrevValue = Double.doubleToRawLongBits(prevValue);

                // Keeps the sign, the exponent and the top 20 mantissa bits of prevValue and
                // replaces the low 32 bits; with prevValue 1.0 (0x3FF0000000000000) and bytes 01
                // 00 00 00, the result is 0x3FF0000000000001.
                long highBits = bitPrevValue & ~0xFFFFFFFFL;

                long lowBits;

                lowBits = readBytesAsLong(raf, 4);

                long newBits = highBits | lowBits;

                return Double.longBitsToDouble(newBits);
            }

            case 2: {
                long bitPrevValue = Double.doubleToRawLongBits(prevValue);

                // Only the top 16 bits survive; the 2 bytes read first fill bits 32 to 47, and the
                // next 4 fill bits 0 to 31.
                long highBits = bitPrevValue & ~0xFFFFFFFFFFFFL;

                long lowBits;

                lowBits = (readBytesAsLong(raf, 2) << 32) | readBytesAsLong(raf, 4);

                long newBits = highBits | lowBits;

                return Double.longBitsToDouble(newBits);
            }

            default:
                return readRawDouble(raf);
        }
    }

    public int readByte(RandomAccessFile raf) throws IOException {
        return (int) readBytesAsLong(raf, 1);
    }

    int readUnsignedShort(RandomAccessFile raf) throws IOException {
        return (int) readBytesAsLong(raf, 2);
    }

    public int readUInt32(RandomAccessFile raf) throws IOException {
        return (int) readBytesAsLong(raf, 4);
    }

    public double readRawDouble(RandomAccessFile raf) throws IOException {
        return Double.valueOf(Double.longBitsToDouble(readBytesAsLong(raf, 8)));
    }

    /**
     * The bytes come from the bit stream, so they need not be byte-aligned in the file; the unread
     * high bytes stay zero, which makes the value unsigned, e.g. the 2 bytes 0x34 0x12 give
     * 0x1234.
     */
    private long readBytesAsLong(RandomAccessFile raf, int len) throws IOException {
        byte[] bytes = new byte[8];
        int i;
        for (i = 0; i < len; ++i) {
            bytes[i] = (byte) readBits(raf, 8);
        }

        while (i < bytes.length) {
            bytes[i++] = 0;
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getLong();
    }


    public int[] readIntArray(RandomAccessFile raf) throws IOException {
        // The second 4-bit field is also the element count (0 to 15); the result holds both fields
        // followed by that many bytes, so its length is count + 2.
        int type1 = (int) readBits(raf, 4);
        int type2 = (int) readBits(raf, 4);
        int count = type2;

        int[] data = new int[count + 2];
        data[0] = type1;
        data[1] = type2;

        int i = 0;
        while (count-- > 0) {
            data[i + 2] = (int) readBits(raf, 8);
            ++i;
        }

        return data;
    }


    public void skipBits(RandomAccessFile raf, int numBits) throws IOException {
        while (numBits-- > 0) {
            readBit(raf);
        }
    }

    public long readBits(RandomAccessFile raf, int count) throws IOException {
        long retVal = 0;

        while (count-- > 0) {
            int nBit = readBit(raf);
            // Bits fill from the top down: the first bit read lands at position count-1.
            retVal |= nBit << count;
        }

        return retVal;
    }

    public int readBit(RandomAccessFile raf) throws IOException {
        // mod is the bit index within the byte, taken before the increment, so positions 0, 8, 16
        // and so on load a new byte first.
        int mod = this.bitPosition++ % 8;

        if (mod == 0) {
            this.currentByte = PackedIntReader.readByteAsInt(raf);
        }

        // Bit 7 of each byte is returned first and bit 0 last.
        int shiftAmount = 7 - mod;

        int mask = 1 << shiftAmount;
        int currentBit = this.currentByte & mask;

        return currentBit >> shiftAmount;
    }
}
