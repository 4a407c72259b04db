/*
 * Encodes a string as Base64. encode walks the input three characters at a time and loads each
 * group into a Block. encodeBlock then splits the group into four 6-bit values, maps them through
 * alphabet into a preallocated buffer, and pads a short final group with '='. truncateAtNul trims
 * the buffer's unwritten tail at the end.
 */
package velnobex;

public final class Base64Encoder {
    private String alphabet =
	    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private int blockSize = 256;

    private static final class Block {
	byte[] bytes = new byte[4];
	int length;
	
	public void clear() {
	    for (int i = 0; i < 4; i++)
		bytes[i] = 0;
	    length = 0;
	}

	public void load(StringBuffer source,int offset, int length) {
	    for (int i = 0; i < length; i++) {
		// Only the low 8 bits of each char are kept, so the input is treated as one byte per
		// character.
		bytes[i] = (byte)source.charAt(offset+i) ;
	    }
	    this.length = length;
	}

	/**
	 * Splits three source bytes into four 6-bit values; e.g. "Man" (77, 97, 110) gives 19, 22, 5,
	 * 46, which map to "TWFu".
	 */
	public void convert(Block source) {
	    bytes[0] = (byte)((source.bytes[0] & 0xff) >> 2);
	    bytes[1] = source.bytes[0];
	    bytes[1] <<= 4;
	    byte t = (byte)((source.bytes[1] & 0xff)>>4);
	    bytes[1] |= t;
	    bytes[1] &= 63;
	    bytes[2] = source.bytes[1];
	    bytes[2] <<= 2;
	    t = (byte)((source.bytes[2] & 0xff)>>6);
	    bytes[2] |= t;
	    bytes[2] &= 63;
	    bytes[3] = source.bytes[2];
	    bytes[3] &= 63;
	}
    }

    private void encodeBlock(Block block, StringBuffer buffer, int base) {
	Block encoded = new Block();
	encoded.convert(block);

	for (int i = 0; i < 4; i++)
	    buffer.setCharAt(base + i, alphabet.charAt(encoded.bytes[i]));

	switch (block.length) {
	// Falls through: one input byte pads positions 2 and 3, while two input bytes pad only
	// position 3.
	case 1:
	    buffer.setCharAt(base + 2, '=');
	case 2:
	    buffer.setCharAt(base + 3, '=');
	}
    }

    /**
     * Encoded characters come from alphabet or '=' and are never NUL, so the first NUL marks where
     * written output ends.
     */
    private static void truncateAtNul(StringBuffer buffer) {
	for (int i = 0; i < buffer.length(); i++) {
	    if (buffer.charAt(i) == 0) {
		buffer.setLength(i);
		return;
	    }
	}
    }

    public final String encode(String text) {
	/* The destination is sized generously; the unused NUL-filled
	 * tail is cut off after encoding.
	 */
	int source = 0;
	int dest = 0;
	int length = text.length();
	StringBuffer buffer = new StringBuffer(text);
	StringBuffer destBuffer = new StringBuffer(Math.max(length * 2, 4));
	destBuffer.setLength(Math.max(length * 2, 4));
	Block block = new Block();
	while (source + 3 <= length) {
	    block.clear();
	    block.load(buffer, source, 3);
	    encodeBlock(block, destBuffer, dest);
	    source += 3;
	    dest += 4;
	}

	if (length > source) {
	    block.clear();
	    block.length = length - source;
	    block.load(buffer, source, length - source);
	    encodeBlock(block, destBuffer, dest);
	}

	truncateAtNul(destBuffer);
	return destBuffer.toString();
    }
}
