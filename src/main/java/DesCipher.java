/**
 * Implements a DES-style block transform: setKey turns an 8-byte key into sixteen 48-bit sub keys,
 * and transformRange runs sixteen Feistel rounds on each 8-byte block, with expansion, S-box
 * lookup and a P permutation, chaining the blocks together. Every bit shuffle goes through
 * permute, which is driven by static tables that loadTables builds once, on the first setKey, from
 * string sources in which each char yields two bytes. setKey must run before transform, because
 * the round code reads the tables and the subKeys that setKey fills.
 */
class DesCipher {
    /**
     * One 48-bit sub key, packed in 6 bytes, for each round.
     */
    private byte[][] subKeys = new byte[16][6];
    /**
     * All instances share these tables; pc1Table stays null until loadTables runs, which is how
     * setKey detects first use.
     */
    private static byte[] pc1Table = null, shiftTable, pc2Table, finalPerm, initialPerm,
            expansionTable, pTable;
    private static byte[][] sBoxes;
    private static String pc1Source = "", shiftSource = "", pc2Source = "", sBox0Source = "",
            sBox1Source = "", sBox2Source = "", sBox3Source = "", sBox4Source = "", sBox5Source = "",
            sBox6Source = "", sBox7Source = "", initialPermSource = "", finalPermSource = "",
            expansionSource = "", pSource = "";

    /**
     * Builds count output bits, packed most significant bit first; output bit i is the input bit
     * whose 1-based position, counted from the top bit of in[offset], is table[i].
     */
    private void permute(byte[] in, int offset, byte[] out, int outOff, byte[] table, int count) {
        byte acc = 0;
        short mask = 128;
        for (int i = 0; i < count; i++) {
            short idx = table[i];
            --idx;
            // A table value of 9 becomes zero-based position 8, which is the 0x80 bit of the
            // second input byte.
            if ((in[offset + (idx >>> 3)] & (0x80 >>> (idx & 7))) != 0) {
                acc = (byte) (acc | mask);
            }
            mask = (short) (mask >>> 1);
            if (mask == 0) {
                mask = (short) 128;
                out[outOff++] = acc;
                acc = 0;
            }
        }
        // A trailing partial byte is written left-aligned, and only when count is not a multiple
        // of 8.
        if ((count & 7) > 0) {
            out[outOff] = acc;
        }
    }

    /**
     * Forces every key byte to odd parity through its top bit: the ones in bits 0 to 6 are counted
     * and bit 7 is set only when that count is even, so 0x03 becomes 0x83.
     */
    private void fixParity(byte[] key) {
        for (int i = 0; i < 8; i++) {
            byte val = key[i];
            int ones = 0;
            for (int j = 0; j < 7; j++) {
                if ((val & 1) == 1) {
                    ++ones;
                }
                val = (byte) (val >>> 1);
            }
            key[i] = (byte) ((key[i] & 127) | (((ones & 1) == 1) ? 0 : 128));
        }
    }

    /**
     * Only the first 8 bytes of k are used, and on a copy, so the caller's array is left
     * unchanged.
     */
    void setKey(byte[] k) {
        if (pc1Table == null) {
            loadTables();
        }
        byte[] b64 = new byte[8];
        System.arraycopy(k, 0, b64, 0, 8);
        fixParity(b64);
        byte[] c28 = new byte[7];
        // PC1 selects 56 bits into 7 bytes, treated as two 28-bit halves: bits 0 to 27 and bits 28
        // to 55.
        permute(b64, 0, c28, 0, pc1Table, 56);
        for (int sub = 0; sub < 16; sub++) {
            // For each sub key, both halves rotate left by that sub key's shiftTable count, one
            // bit per pass; the rotations add up from one sub key to the next.
            for (int s = 0; s < (int) (shiftTable[sub]); s++) {
                // top is bit 0, the top of the first half, and bit is bit 28, the top of the
                // second half.
                byte top = (byte) (c28[0] & 128);
                int bit = (c28[3] & 8) >>> 3;
                int i = 7;
                // Shifts all 56 bits left by one, from the last byte toward the first, carrying
                // each byte's top bit into the byte before it and feeding the second half's old
                // top bit in at bit 55, which completes that half's rotation.
                while (--i >= 0) {
                    int carry = (c28[i] >>> 7) & 1;
                    c28[i] = (byte) (c28[i] << 1 | bit);
                    bit = carry;
                }
                // Bit 27 (0x10 of byte 3) received bit 28 during the shift; it is replaced here by
                // the first half's old top bit, so each half rotates on its own.
                c28[3] = (byte) ((c28[3] & -17) | (top != 0 ? 16 : 0));
            }
            // PC2 picks 48 of the 56 rotated bits as this round's sub key.
            permute(c28, 0, subKeys[sub], 0, pc2Table, 48);
        }
    }

    /**
     * Each S-box holds 64 four-bit entries packed two per byte; the 6-bit input indexes them
     * directly, with odd indexes in the high nibble and even ones in the low nibble.
     */
    private byte sBoxLookup(int sb, int v) {
        int idx = v & 63;
        byte entry = sBoxes[sb][idx >>> 1];
        if ((idx & 1) == 1) {
            return (byte) (entry >>> 4 & 15);
        }
        return (byte) (entry & 15);
    }

    byte[] transform(byte[] data) {
        return transformRange(data, 0, data.length);
    }

    // Runs the rounds with the sub keys in reverse order and chains blocks (CBC, zero IV).
    byte[] transformRange(byte[] data, int off, int count) {
        // Rounds count up to a multiple of 8, so 13 bytes become 16, and each added byte is set to
        // 10.
        int padded = count + 7 & -8;
        byte[] buf = new byte[padded];
        // The input array is not modified; all work happens in buf, which is returned.
        System.arraycopy(data, off, buf, 0, count);
        for (int p = count; p < padded; p++) {
            buf[p] = (byte) 10;
        }

        byte[] carry = new byte[8];
        byte[] saved = new byte[8];
        for (int i = 0; i < 8; i++) {
            saved[i] = 0;
            carry[i] = 0;
        }
        for (int blk = 0; blk < padded; blk += 8) {
            for (int i = 0; i < 8; i++) {
                // The incoming block is kept before buf is overwritten in place, because it
                // becomes the chaining value for the next block.
                saved[i] = buf[blk + i];
            }
            byte[] work = new byte[8];
            permute(buf, blk, work, 0, initialPerm, 64);
            for (int round = 15; round >= 0; round--) {
                byte[] expanded = new byte[6];
                // The right half, bytes 4 to 7, is expanded to 48 bits.
                permute(work, 4, expanded, 0, expansionTable, 48);
                int hiNib = 0, loNib = 0;
                // The key-mixed 48 bits are split into two 24-bit groups of four 6-bit S-box
                // inputs each, picked out below by shifts of 18, 12, 6 and 0 and masked inside
                // sBoxLookup.
                for (int i = 0; i < 3; i++) {
                    hiNib = hiNib << 8 | ((expanded[i] ^ subKeys[round][i]) & 255);
                    loNib = loNib << 8 | ((expanded[i + 3] ^ subKeys[round][i + 3]) & 255);
                }
                byte[] sOut = new byte[4];
                sOut[0] = (byte) ((sBoxLookup(0, hiNib >>> 18) << 4) | sBoxLookup(1, hiNib >>> 12));
                sOut[1] = (byte) ((sBoxLookup(2, hiNib >>> 6) << 4) | sBoxLookup(3, hiNib));
                sOut[2] = (byte) ((sBoxLookup(4, loNib >>> 18) << 4) | sBoxLookup(5, loNib >>> 12));
                sOut[3] = (byte) ((sBoxLookup(6, loNib >>> 6) << 4) | sBoxLookup(7, loNib));
                byte[] pOut = new byte[4];
                permute(sOut, 0, pOut, 0, pTable, 32);
                // Feistel step: the new left half is the old right half, and the new right half is
                // the old left half XORed with the round output.
                for (int i = 0; i < 4; i++) {
                    byte t = (byte) (work[i] ^ pOut[i]);
                    work[i] = work[i + 4];
                    work[i + 4] = t;
                }
            }
            // Undoes the swap made by the last round, before the final permutation.
            for (int i = 0; i < 4; i++) {
                byte t = work[i];
                work[i] = work[i + 4];
                work[i + 4] = t;
            }
            permute(work, 0, buf, blk, finalPerm, 64);
            // XORs the result with the previous block's input, which is zero for the first block.
            for (int i = 0; i < 8; i++) {
                buf[blk + i] = (byte) (buf[blk + i] ^ carry[i]);
                carry[i] = saved[i];
            }
        }
        return buf;
    }

    /**
     * Each char yields its high byte and then its low byte, so a string of n chars gives 2n bytes.
     */
    public byte[] toBytes(String s) {
        int len = s.length();
        byte[] b = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            b[i * 2] = (byte) (c >> 8);
            b[i * 2 + 1] = (byte) c;
        }
        return b;
    }

    private void loadTables() {
        // Each source is nulled once converted, so a repeated call returns without rebuilding the
        // tables.
        if (pc1Source == null) {
            return;
        }
        pc1Table = toBytes(pc1Source);
        pc1Source = null;
        shiftTable = toBytes(shiftSource);
        shiftSource = null;
        pc2Table = toBytes(pc2Source);
        pc2Source = null;
        sBoxes = new byte[8][];
        sBoxes[0] = toBytes(sBox0Source);
        sBox0Source = null;
        sBoxes[1] = toBytes(sBox1Source);
        sBox1Source = null;
        sBoxes[2] = toBytes(sBox2Source);
        sBox2Source = null;
        sBoxes[3] = toBytes(sBox3Source);
        sBox3Source = null;
        sBoxes[4] = toBytes(sBox4Source);
        sBox4Source = null;
        sBoxes[5] = toBytes(sBox5Source);
        sBox5Source = null;
        sBoxes[6] = toBytes(sBox6Source);
        sBox6Source = null;
        sBoxes[7] = toBytes(sBox7Source);
        sBox7Source = null;
        initialPerm = toBytes(initialPermSource);
        initialPermSource = null;
        finalPerm = toBytes(finalPermSource);
        finalPermSource = null;
        expansionTable = toBytes(expansionSource);
        expansionSource = null;
        pTable = toBytes(pSource);
        pSource = null;
    }
}
