/*
 * Converts ints to and from big-endian byte arrays, most significant byte first; Packet uses it to
 * build and read 4-byte int bodies.
 */
package net.renvatec;

public class ByteUtil {
	
	public static int readInt(byte[] bytes) {
		return readIntAt(bytes, 0);
	}
	
	// 读取offset位数起的4字节int
	public static int readIntAt(byte[] bytes, int offset) {
		int num = 0;
		for (int i = 0; i < 4; i++) {
			// Each byte is masked to 0..255 before shifting, so {0, 0, 1, 2} gives (1 << 8) + 2 =
			// 258.
			int shift = (4 - 1 - i) * 8;
			num += (bytes[i + offset] & 0xff) << shift;// 往高位游
		}
		return num;
	}

	public static byte lowByte(int n) { return toBytesOfLength(n, 4)[3]; }	
	
	// int 转 byte[4]
	public static byte[] toBytes(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n >> 24 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[3] = (byte) (n & 0xff);
		return b;
	}
	
    public static byte[] toBytesOfLength(int n, int len) { 
    	byte[] bts = new byte[len];
    	for(int i = 0; i < len; i++) {
    		bts[len - 1 - i] = (byte)(n & 0xFF);
    		n = n >> 8;
    	}
    	return bts;
    }	
}
