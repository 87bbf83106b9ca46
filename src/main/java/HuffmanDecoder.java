/*
 * Decodes a Huffman-coded list of integers. readTable reads a symbol count, a bound n and a
 * prefix-coded tree, then decodes every symbol at once into an array; next hands the symbols out
 * in order.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class HuffmanDecoder {
    private int symbols[];
    private int nextNode;
    private int n, b;
    private int w[];
    private int v[];
    private int l[];
    private int r[];
    private BufferedInputStream input;
    private int curLen;
    private byte curByte;

    HuffmanDecoder() {
        nextNode = curLen = 0;
        n = b = 0;

        curByte = 0;
    }

    /**
     * b becomes the fewest bits that hold 0 to n: for n = 5, shift runs 1, 2, 4, 8, giving b = 3.
     */
    private void allocTables() {
        int shift = 1;

        for (b = 0; shift <= n; b++)
            shift <<= 1;

        int bufSize = n * 2 + 1;

        w = new int[bufSize];
        v = new int[bufSize];
        l = new int[bufSize];
        r = new int[bufSize];
    }

    /**
     * Returns 0x80 or 0 for the next bit, most significant bit first, or -1 at end of stream.
     */
    private int readBit() throws IOException {
        if (curLen == 0) {
            int value = input.read();

            if (value < 0)
                return -1;

            curByte = (byte) value;
            curLen = 8;
        }

        int nextBit = curByte & 0x80;

        curLen--;
        curByte <<= 1;

        return nextBit;
    }

    private int readBits(int count) throws IOException {
        int value = 0;

        while (count > 0) {
            int bit = readBit();

            if (bit < 0)
                return -1;

            value = (value << 1) | ((bit != 0) ? 1 : 0);

            count--;
        }

        return value;
    }

    /**
     * A 1 bit starts an internal node numbered from n + 1 upward, followed by its left and right
     * subtrees; a 0 bit is a leaf holding a b-bit value.
     */
    private int readTree() throws IOException {
        if (readBit() != 0) {
            int p = nextNode++;

            if (p >= (n * 2) + 1)
                return -1;

            l[p] = readTree();
            r[p] = readTree();

            return p;
        }

        return readBits(b);
    }

    public boolean readTable(
        InputStream stream) throws IOException {
        input = new BufferedInputStream(stream);

        int symbolCount = readBits(31);

        if (symbolCount < 0)
            throw new IOException("Truncated Huffman table");

        n = readBits(16);

        if (n < 0)
            throw new IOException("Truncated Huffman table");

        allocTables();

        nextNode = n + 1;

        symbols = new int[symbolCount];

        int k = readTree();

        int i, p;

        for (i = 0; i < symbolCount; i++) {
            p = k;
            // Indices above n are internal nodes: go right on 1 and left on 0 until a leaf value
            // is reached.
            while (p >= n + 1) {
                int bit = readBit();

                if (bit < 0)
                    throw new IOException("Truncated Huffman data");

                if (bit != 0)
                    p = r[p];
                else
                    p = l[p];
            }

            symbols[i] = p;
        }

        this.p = 0;

        r = null;
        l = null;
        v = null;
        w = null;

        return true;
    }

    /**
     * Returns -1 once every decoded symbol has been handed out.
     */
    public int next() {
        if (p >= symbols.length)
            return -1;

        return symbols[p++];
    }

    /**
     * Read cursor into symbols, reset to 0 by readTable.
     */
    private int p = 0;
};
