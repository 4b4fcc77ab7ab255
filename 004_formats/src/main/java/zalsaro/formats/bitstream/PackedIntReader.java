/*
 * Decodes signed variable-length integers from a RandomAccessFile, and also offers fixed
 * little-endian byte, short and int reads; RecordReader uses the byte read to fetch each byte of
 * its bit stream. A varint is a run of 8-bit or 16-bit chunks, each with its top bit set while
 * more chunks follow. The last chunk gives up one more bit as the sign, and decodeVarint repacks
 * the 7- or 15-bit groups into whole 8- or 16-bit digits before summing them.
 */
package zalsaro.formats.bitstream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PackedIntReader {
    public static int readVarint8(RandomAccessFile raf) throws IOException {
        return decodeVarint(raf, 8);
    }

    public static int readVarint16(RandomAccessFile raf) throws IOException {
        return decodeVarint(raf, 16);
    }

    /**
     * Reads at most four 8-bit or two 16-bit chunks, and returns -1 if none of them ends the run.
     * Trace for bytes 0x85 0x01: chunk 0 keeps 0x05 and continues, and chunk 1 ends with data 1
     * and the sign clear. The repack moves chunk 1's low bit to bit 7 of chunk 0, giving digits
     * 133 and 0, so the result is 133.
     */
    private static int decodeVarint(RandomAccessFile raf, int count) throws IOException {
        int isNegative = 0;
        int chunk;
        int[] chunks = new int[(count == 8) ? 4 : 2];
        int i = 0;
        boolean isLast = false;

        while(i < chunks.length) {
            switch(count) {
                case 16: {
                    chunk = readShortLE(raf);
                    chunks[i++] = chunk & 0x7FFF;
                    isLast = (chunk & 0x8000) == 0;
                    break;
                }

                default: {
                    chunk = readByteAsInt(raf);
                    chunks[i++] = chunk & 0x7F;
                    isLast = (chunk & 0x80) == 0;
                    break;
                }
            }

            if(!isLast) {
                continue;
            }

            // the last chunk carries the sign bit
            switch(count) {
                case 8: {
                    // Once bit 6 (bit 14 for 16-bit chunks) is taken as the sign, only 6 (or 14)
                    // data bits remain; a lone byte 0x41 decodes to -1.
                    chunks[i-1] = chunk & 0x3F;
                    isNegative = ((chunk & 0x40) != 0) ? 1 : 0;
                    break;
                }

                case 16: {
                    chunks[i-1] = chunk & 0x3FFF;
                    isNegative = ((chunk & 0x4000) != 0) ? 1 : 0;
                    break;
                }
            }

            break;
        }

        if(!isLast) {
            return -1;
        }

        // Chunk j's value bits sit j places lower than a full digit, so its low j bits belong at
        // the top of chunk j-1; after this loop each chunk is a full base-2^count digit.
        for(int j = 1; j < i; ++j) {
            int nextChunk = chunks[j] & ((int) Math.pow(2, j)) - 1;

            if(nextChunk != 0) {
                chunks[j-1] += nextChunk << (count-j);
            }
            chunks[j] >>= j;
        }

        int retVal = chunks[0];

        if(i > 1) {
            int nBase = (int) Math.pow(2, count);
            retVal += (chunks[1] * nBase);
            for(int j = 2; j < i; ++j) {
                retVal += (chunks[j] * Math.pow(nBase, j));
            }
        }

        if(isNegative != 0) {
            retVal = -retVal;
        }

        return retVal;
    }

    /**
     * The byte goes in the lowest position of a little-endian int whose upper bytes are zero,
     * giving 0 to 255 rather than a signed value.
     */
    public static int readByteAsInt(RandomAccessFile raf) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(new byte[] { raf.readByte(), 0x00, 0x00, 0x00 });
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }

    static int readShortLE(RandomAccessFile raf) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(new byte[] { raf.readByte(), raf.readByte(), 0x00, 0x00 });
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }

    /**
     * All four bytes are used, so the result takes the sign of the top byte.
     */
    static int readIntLE(RandomAccessFile raf) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(new byte[] { raf.readByte(), raf.readByte(), raf.readByte(), raf.readByte() });
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }
}
