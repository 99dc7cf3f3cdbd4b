package com.quavevex.backup;

import java.io.IOException;

/**
 * Base64 encoder and decoder over the standard A-Z, a-z, 0-9, '+', '/' alphabet.
 */
public class Base64Coder {
// Mapping table from 6-bit nibbles to Base64 characters.
private static char[]    map1 = new char[64];
static {
	int i=0;
	for (char c='A'; c<='Z'; c++) map1[i++] = c;
	for (char c='a'; c<='z'; c++) map1[i++] = c;
	for (char c='0'; c<='9'; c++) map1[i++] = c;
	map1[i++] = '+'; map1[i++] = '/'; }

// Mapping table from Base64 characters to 6-bit nibbles.
private static byte[]    map2 = new byte[128];
static {
	// -1 marks characters outside the alphabet, which decoding skips.
	for (int i=0; i<map2.length; i++) map2[i] = -1;
	for (int i=0; i<64; i++) map2[map1[i]] = (byte)i; }

/**
* Encodes a byte array into Base64 format and appends it to the given output.
* A line break is inserted after every linelength output characters.
* @param what    the destination for the encoded characters.
* @param in    an array containing the data bytes to be encoded.
* @param linelength    number of characters per line.
* @param linebreak    the separator inserted after each full line.
*/
public static void mimeEncode(Appendable what,byte[] in, int linelength, String linebreak) throws IOException {
	Appendable out = what;

	int linepos = 0;
	int accum = 0;
	int bits = 0;
	for(byte inb : in){
		accum = (accum<<8) | (inb&0xff);
		bits += 8;
		// Every 3 input bytes give 4 characters, read 6 bits at a time from bit 23 down. For
		// example, "Man" becomes "TWFu".
		while (bits>=24) {
			for (int i=0; i<4; i++) {
				out.append(map1[(accum>>>18) & 0x3f]);
				accum <<= 6;
				linepos++;
				// linelength must be positive or the modulo throws ArithmeticException. A break
				// can also follow the very last character.
				if (linepos % linelength==0) out.append(linebreak); } 
			bits = 0;
			accum = 0; } }
	// Append any partial tuple of output.
	int pad = (3-bits/8) % 3;
	// Move the remaining bits up to bit 23, where the loop reads them.
	accum <<= 24-bits;
	while (bits>0) {
		out.append(map1[(accum>>>18) & 0x3f]);
		accum <<= 6;
		bits -= 6;
		linepos++;
		if (linepos % linelength==0) out.append(linebreak); }
	// Append padding characters, if needed.
	while (pad-->0)
			out.append('=');
	}


/**
 * Decodes a Base64 string in-place. Whitespace and characters outside the
 * Base64 alphabet are skipped. After this call, the buffer contains the
 * decoded bytes and is truncated to their length.
 * @param inout    the Base64 text to be decoded.
 * @return    the number of bytes decoded.
 */
public static int decodeInPlace(StringBuffer inout) {
	// Decoding in place is possible because each 4 input characters yield at most 3 bytes, so pos
	// never passes i.
	final int n = inout.length();
	int accum = 0;
	int bits = 0;
	int junk = 0;
	int pos = 0;
	for (int i=0; i< n; i++) {
		char ch = inout.charAt(i);
		switch(ch) {
			case(' '):
			case('\t'):
			case('\n'):
			case('\r'): //Whitespace is ignored.
				break;
			case('='): //Padding is decoded as a zero nibble and counted.
					junk++;
					ch = 'A';
					//Fall through.
			default:
					//Characters outside the Base64 alphabet are skipped.
					if (ch<=0x7f && map2[ch] >= 0){
						final int nibble = map2[ch];
						//Shift nibble's bits into the accumulator.
						accum = (accum<<6) | nibble;
						bits += 6;
						if (bits == 24) {
								//The accumulator now has 4 nibbles; padded bytes are dropped.
								bits -= 8*junk;
								junk = 0;
								while (bits>0) {
										// Each byte is stored as a char with value 0 to 255.
										inout.setCharAt( pos++, (char)((accum>>>16) & 0xff));
										accum <<= 8;
										bits -= 8; }
								accum = 0; } }
					break; } }
	// Bits from an incomplete trailing group are dropped.
	inout.setLength(pos);
	return pos; }

/**
 * Encodes the UTF-8 bytes of a string into Base64 format, on one line.
 * @param s    the string to be encoded.
 * @return    the Base64 text.
 */
public static String encodeString(String s) {
	StringBuilder out = new StringBuilder();
	try {
		mimeEncode(out, s.getBytes("UTF-8"), Integer.MAX_VALUE, "");
	} catch (IOException e) {
		throw new IllegalStateException(e);
	}
	return out.toString(); }

private Base64Coder() {}

}
