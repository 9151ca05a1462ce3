/*
 * Computes an MD5 digest incrementally. update packs incoming bytes little-endian into 32-bit
 * words, either through a four-byte staging buffer or straight from the caller's array. Each full
 * sixteen-word block goes through transform, which folds it into the four state words. digest pads
 * the message, appends its bit length, runs the last block, writes the sixteen-byte result and
 * resets, so the same instance can start a new message. All progress lives in instance fields, so
 * bytes of two messages must not be fed to one instance at the same time.
 */
package unnamed;

public final class Md5 {
    private int stateB;
    /**
     * Message words of the current 64-byte block; blockIndex is the next free slot, and transform
     * zeroes the whole array after use.
     */
    private int[] block = new int[16];
    /**
     * Total message bytes so far, counted in updateByte and in the bulk loop of update; digest
     * shifts it left by three to get the bit length.
     */
    private long byteCount;
    private int blockIndex;
    /**
     * Holds at most three pending bytes that do not yet form a whole word; bufferOffset is how
     * many are filled.
     */
    private byte[] buffer = new byte[4];
    private int bufferOffset = 0;
    /**
     * stateA to stateD carry the chaining value between blocks; reset loads the starting values
     * and transform adds each block's result into them.
     */
    private int stateA;
    private int stateC;
    private int stateD;

    public Md5() {
        this.reset();
    }

    /**
     * Stores four bytes from index as one little-endian word in the next block slot, so index + 3
     * must be in range; e.g. bytes 01 02 03 04 give 0x04030201. The block is transformed as soon
     * as slot 15 fills, so blockIndex is below 16 between calls.
     */
    private void appendWord(byte[] buffer, int index) {
        // Masking with 255 drops sign extension, so byte -1 contributes 0xFF rather than
        // 0xFFFFFFFF.
        this.block[this.blockIndex++] = buffer[index] & 255
            | (buffer[index + 1] & 255) << 8
            | (buffer[index + 2] & 255) << 16
            | (buffer[index + 3] & 255) << 24;
        if (this.blockIndex == 16) {
            this.transform();
        }
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits per byte, high nibble first; e.g. byte -1 becomes "ff" and byte 10
     * becomes "0a", and an empty array gives an empty string.
     */
    public static String toHex(byte[] data) {
        char[] hexChars = new char[data.length << 1];
        int idx = 0;

        for (int i = 0; i < data.length; ++i) {
            // The byte is promoted to int before the shift, so -1 becomes 0xFFFFFFFF >>> 4 =
            // 0x0FFFFFFF, and the mask keeps 0xF.
            hexChars[idx++] = HEX_CHARS[data[i] >>> 4 & 0x0F];
            hexChars[idx++] = HEX_CHARS[data[i] & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Writes the int lowest byte first; e.g. 0x01020304 becomes 04 03 02 01 in output[offset] to
     * output[offset + 3].
     */
    private static void writeLittleEndian(int value, byte[] output, int offset) {
        output[offset] = (byte) value;
        output[offset + 1] = (byte) (value >>> 8);
        output[offset + 2] = (byte) (value >>> 16);
        output[offset + 3] = (byte) (value >> 24);
    }

    /**
     * Finishes the message and returns 16, the number of bytes written. Because the instance is
     * reset afterwards, a second call with no update in between gives the digest of an empty
     * message.
     */
    public final int digest(byte[] output, int offset) {
        // Taken before padding, because updateByte also counts the padding bytes, and those must
        // not enter the length.
        long bits = this.byteCount << 3;
        // (byte) -128 is 0x80, the single one bit that starts MD5 padding.
        this.updateByte((byte) -128);

        // Zero-pads to a word boundary so the marker reaches block; e.g. after 5 message bytes the
        // marker is the sixth byte and two zeros follow.
        while (this.bufferOffset != 0) {
            this.updateByte((byte) 0);
        }

        // blockIndex 15 means slot 14 already holds data, leaving no room for the length. That
        // block is transformed first, and the length then goes into a fresh block, which is all
        // zero. Any slots between the data and slot 14 are already zero because reset and
        // transform clear the block.
        if (this.blockIndex > 14) {
            this.transform();
        }

        // The bit length is stored low word first, in the last two slots.
        this.block[14] = (int) bits;
        this.block[15] = (int) (bits >>> 32);
        this.transform();
        // the digest is written at offset, into output[offset] to output[offset + 15]
        writeLittleEndian(this.stateA, output, offset);
        writeLittleEndian(this.stateB, output, offset + 4);
        writeLittleEndian(this.stateC, output, offset + 8);
        writeLittleEndian(this.stateD, output, offset + 12);
        // Readies the instance for a new message.
        this.reset();
        return 16;
    }

    /**
     * The fourth staged byte completes a word, which is handed to appendWord; the buffer then
     * starts over. Every byte is counted, including digest's padding.
     */
    private void updateByte(byte value) {
        this.buffer[this.bufferOffset++] = value;
        if (this.bufferOffset == this.buffer.length) {
            this.appendWord(this.buffer, 0);
            this.bufferOffset = 0;
        }

        this.byteCount++;
    }

    /**
     * The first loop tops up a partly filled buffer byte by byte, so later words stay aligned with
     * the message. The middle loop copies whole words straight from data, and the last loop stages
     * the tail. offset + length must lie within data; a zero or negative length changes nothing.
     */
    public final void update(byte[] data, int offset, int length) {

        for (; this.bufferOffset != 0 && length > 0; --length) {
            this.updateByte(data[offset]);
            ++offset;
        }

        // Strictly greater, so 1 to 4 bytes are left for staging; e.g. length 10 sends words at
        // offsets 0 and 4, then stages 2 bytes, and length 8 sends one word and stages four, which
        // flush as the fourth arrives.
        while (length > this.buffer.length) {
            this.appendWord(data, offset);
            offset += this.buffer.length;
            length -= this.buffer.length;
            // appendWord does not count bytes, so this path adds them itself.
            this.byteCount += this.buffer.length;
        }

        for (; length > 0; --length) {
            this.updateByte(data[offset]);
            ++offset;
        }
    }

    /**
     * digest relies on unused block slots being zero, so block and buffer are cleared here along
     * with the counters.
     */
    private void reset() {
        this.byteCount = 0L;
        this.bufferOffset = 0;
        if (this.buffer != null) {
            for (int i = 0; i < this.buffer.length; ++i) {
                this.buffer[i] = 0;
            }
        }

        // MD5's initial chaining values, written as signed ints.
        this.stateD = 271733878;
        this.stateC = -1732584194;
        this.stateB = -271733879;
        this.stateA = 1732584193;
        this.blockIndex = 0;
        if (this.block != null) {
            for (int i = 0; i != this.block.length; ++i) {
                this.block[i] = 0;
            }
        }

    }

    /**
     * Callers pass shifts from 4 to 23 only.
     */
    private static int rotateLeft(int value, int shift) {
        return value << shift | value >>> 32 - shift;
    }

    /**
     * Bitwise select: each result bit comes from y where x has a 1, otherwise from z.
     */
    private static int choose(int x, int y, int z) {
        return x & y | ~x & z;
    }

    /**
     * Select with z as the selector: a bit of x where z has a 1, otherwise a bit of y.
     */
    private static int chooseReversed(int x, int y, int z) {
        return x & z | y & ~z;
    }

    /**
     * Runs the 64 MD5 steps on block in four groups of sixteen, each group with its own mixing
     * function and word order, then adds the results into the state. appendWord calls it when the
     * block fills, and digest calls it once or twice.
     */
    private void transform() {
        // Work on copies so the state changes only through the final additions.
        int temp1 = this.stateA;
        int temp2 = this.stateB;
        int temp3 = this.stateC;
        int temp4 = this.stateD;

        // Each step adds a mix of three words, a message word and a constant to the fourth word,
        // rotates the sum and adds a neighbour; the roles cycle A, D, C, B.
        temp1 = rotateLeft(temp1 + choose(temp2, temp3, temp4) + this.block[0] - 680876936, 7) + temp2;
        temp4 = rotateLeft(temp4 + choose(temp1, temp2, temp3) + this.block[1] - 389564586, 12) + temp1;
        temp3 = rotateLeft(temp3 + choose(temp4, temp1, temp2) + this.block[2] + 606105819, 17) + temp4;
        temp2 = rotateLeft(temp2 + choose(temp3, temp4, temp1) + this.block[3] - 1044525330, 22) + temp3;

        temp1 = rotateLeft(temp1 + choose(temp2, temp3, temp4) + this.block[4] - 176418897, 7) + temp2;
        temp4 = rotateLeft(temp4 + choose(temp1, temp2, temp3) + this.block[5] + 1200080426, 12) + temp1;
        temp3 = rotateLeft(temp3 + choose(temp4, temp1, temp2) + this.block[6] - 1473231341, 17) + temp4;
        temp2 = rotateLeft(temp2 + choose(temp3, temp4, temp1) + this.block[7] - 45705983, 22) + temp3;

        temp1 = rotateLeft(temp1 + choose(temp2, temp3, temp4) + this.block[8] + 1770035416, 7) + temp2;
        temp4 = rotateLeft(temp4 + choose(temp1, temp2, temp3) + this.block[9] - 1958414417, 12) + temp1;
        temp3 = rotateLeft(temp3 + choose(temp4, temp1, temp2) + this.block[10] - 42063, 17) + temp4;
        temp2 = rotateLeft(temp2 + choose(temp3, temp4, temp1) + this.block[11] - 1990404162, 22) + temp3;

        temp1 = rotateLeft(temp1 + choose(temp2, temp3, temp4) + this.block[12] + 1804603682, 7) + temp2;
        temp4 = rotateLeft(temp4 + choose(temp1, temp2, temp3) + this.block[13] - 40341101, 12) + temp1;
        temp3 = rotateLeft(temp3 + choose(temp4, temp1, temp2) + this.block[14] - 1502002290, 17) + temp4;
        temp2 = rotateLeft(temp2 + choose(temp3, temp4, temp1) + this.block[15] + 1236535329, 22) + temp3;

        // Second group: the third argument of chooseReversed selects, and message words are taken
        // at stride 5 starting from index 1.
        temp1 = rotateLeft(temp1 + chooseReversed(temp2, temp3, temp4) + this.block[1] - 165796510, 5) + temp2;
        temp4 = rotateLeft(temp4 + chooseReversed(temp1, temp2, temp3) + this.block[6] - 1069501632, 9)
            + temp1;
        temp3 = rotateLeft(temp3 + chooseReversed(temp4, temp1, temp2) + this.block[11] + 643717713, 14)
            + temp4;
        temp2 = rotateLeft(temp2 + chooseReversed(temp3, temp4, temp1) + this.block[0] - 373897302, 20)
            + temp3;

        temp1 = rotateLeft(temp1 + chooseReversed(temp2, temp3, temp4) + this.block[5] - 701558691, 5) + temp2;
        temp4 = rotateLeft(temp4 + chooseReversed(temp1, temp2, temp3) + this.block[10] + 38016083, 9)
            + temp1;
        temp3 = rotateLeft(temp3 + chooseReversed(temp4, temp1, temp2) + this.block[15] - 660478335, 14)
            + temp4;
        temp2 = rotateLeft(temp2 + chooseReversed(temp3, temp4, temp1) + this.block[4] - 405537848, 20)
            + temp3;

        temp1 = rotateLeft(temp1 + chooseReversed(temp2, temp3, temp4) + this.block[9] + 568446438, 5) + temp2;
        temp4 = rotateLeft(temp4 + chooseReversed(temp1, temp2, temp3) + this.block[14] - 1019803690, 9)
            + temp1;
        temp3 = rotateLeft(temp3 + chooseReversed(temp4, temp1, temp2) + this.block[3] - 187363961, 14)
            + temp4;
        temp2 = rotateLeft(temp2 + chooseReversed(temp3, temp4, temp1) + this.block[8] + 1163531501, 20)
            + temp3;

        temp1 = rotateLeft(temp1 + chooseReversed(temp2, temp3, temp4) + this.block[13] - 1444681467, 5)
            + temp2;
        temp4 = rotateLeft(temp4 + chooseReversed(temp1, temp2, temp3) + this.block[2] - 51403784, 9)
            + temp1;
        temp3 = rotateLeft(temp3 + chooseReversed(temp4, temp1, temp2) + this.block[7] + 1735328473, 14)
            + temp4;
        temp2 = rotateLeft(temp2 + chooseReversed(temp3, temp4, temp1) + this.block[12] - 1926607734, 20)
            + temp3;

        // Third group: XOR of three words, with message words at stride 3 starting from index 5.
        temp1 = rotateLeft(temp1 + (temp2 ^ temp3 ^ temp4) + this.block[5] - 378558, 4) + temp2;
        temp4 = rotateLeft(temp4 + (temp1 ^ temp2 ^ temp3) + this.block[8] - 2022574463, 11) + temp1;
        temp3 = rotateLeft(temp3 + (temp4 ^ temp1 ^ temp2) + this.block[11] + 1839030562, 16) + temp4;
        temp2 = rotateLeft(temp2 + (temp3 ^ temp4 ^ temp1) + this.block[14] - 35309556, 23) + temp3;

        temp1 = rotateLeft(temp1 + (temp2 ^ temp3 ^ temp4) + this.block[1] - 1530992060, 4) + temp2;
        temp4 = rotateLeft(temp4 + (temp1 ^ temp2 ^ temp3) + this.block[4] + 1272893353, 11) + temp1;
        temp3 = rotateLeft(temp3 + (temp4 ^ temp1 ^ temp2) + this.block[7] - 155497632, 16) + temp4;
        temp2 = rotateLeft(temp2 + (temp3 ^ temp4 ^ temp1) + this.block[10] - 1094730640, 23) + temp3;

        temp1 = rotateLeft(temp1 + (temp2 ^ temp3 ^ temp4) + this.block[13] + 681279174, 4) + temp2;
        temp4 = rotateLeft(temp4 + (temp1 ^ temp2 ^ temp3) + this.block[0] - 358537222, 11) + temp1;
        temp3 = rotateLeft(temp3 + (temp4 ^ temp1 ^ temp2) + this.block[3] - 722521979, 16) + temp4;
        temp2 = rotateLeft(temp2 + (temp3 ^ temp4 ^ temp1) + this.block[6] + 76029189, 23) + temp3;

        temp1 = rotateLeft(temp1 + (temp2 ^ temp3 ^ temp4) + this.block[9] - 640364487, 4) + temp2;
        temp4 = rotateLeft(temp4 + (temp1 ^ temp2 ^ temp3) + this.block[12] - 421815835, 11) + temp1;
        temp3 = rotateLeft(temp3 + (temp4 ^ temp1 ^ temp2) + this.block[15] + 530742520, 16) + temp4;
        temp2 = rotateLeft(temp2 + (temp3 ^ temp4 ^ temp1) + this.block[2] - 995338651, 23) + temp3;

        // Fourth group: c ^ (b | ~d), with message words at stride 7 starting from index 0.
        temp1 = rotateLeft(temp1 + (temp3 ^ (temp2 | ~temp4)) + this.block[0] - 198630844, 6) + temp2;
        temp4 = rotateLeft(temp4 + (temp2 ^ (temp1 | ~temp3)) + this.block[7] + 1126891415, 10) + temp1;
        temp3 = rotateLeft(temp3 + (temp1 ^ (temp4 | ~temp2)) + this.block[14] - 1416354905, 15) + temp4;
        temp2 = rotateLeft(temp2 + (temp4 ^ (temp3 | ~temp1)) + this.block[5] - 57434055, 21) + temp3;

        temp1 = rotateLeft(temp1 + (temp3 ^ (temp2 | ~temp4)) + this.block[12] + 1700485571, 6) + temp2;
        temp4 = rotateLeft(temp4 + (temp2 ^ (temp1 | ~temp3)) + this.block[3] - 1894986606, 10) + temp1;
        temp3 = rotateLeft(temp3 + (temp1 ^ (temp4 | ~temp2)) + this.block[10] - 1051523, 15) + temp4;
        temp2 = rotateLeft(temp2 + (temp4 ^ (temp3 | ~temp1)) + this.block[1] - 2054922799, 21) + temp3;

        temp1 = rotateLeft(temp1 + (temp3 ^ (temp2 | ~temp4)) + this.block[8] + 1873313359, 6) + temp2;
        temp4 = rotateLeft(temp4 + (temp2 ^ (temp1 | ~temp3)) + this.block[15] - 30611744, 10) + temp1;
        temp3 = rotateLeft(temp3 + (temp1 ^ (temp4 | ~temp2)) + this.block[6] - 1560198380, 15) + temp4;
        temp2 = rotateLeft(temp2 + (temp4 ^ (temp3 | ~temp1)) + this.block[13] + 1309151649, 21) + temp3;

        temp1 = rotateLeft(temp1 + (temp3 ^ (temp2 | ~temp4)) + this.block[4] - 145523070, 6) + temp2;
        temp4 = rotateLeft(temp4 + (temp2 ^ (temp1 | ~temp3)) + this.block[11] - 1120210379, 10) + temp1;
        temp3 = rotateLeft(temp3 + (temp1 ^ (temp4 | ~temp2)) + this.block[2] + 718787259, 15) + temp4;
        temp2 = rotateLeft(temp2 + (temp4 ^ (temp3 | ~temp1)) + this.block[9] - 343485551, 21) + temp3;

        // int addition wraps modulo 2^32, which is the arithmetic MD5 uses, so no masking is
        // needed.
        this.stateA += temp1;
        this.stateB += temp2;
        this.stateC += temp3;
        this.stateD += temp4;
        // Emptying block here keeps the zero fill that digest's padding relies on.
        this.blockIndex = 0;

        for (int i = 0; i != this.block.length; ++i) {
            this.block[i] = 0;
        }
    }
}
