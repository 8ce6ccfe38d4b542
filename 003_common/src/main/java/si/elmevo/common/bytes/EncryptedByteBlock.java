/*
 * Presents a wrapped ByteBlock holding encrypted data as a plain one, storing each 1024 plaintext
 * bytes as one 1040-byte encrypted page. One decrypted page is cached in buffer while the wrapped
 * cursor stays on the start of that page's stored form, so readBuffer and writeBuffer each step it
 * back after their transfer. Reads walk the cache and load the next page when it runs out. Every
 * public write fills the cache through writeToBuffer and then re-encrypts and rewrites the current
 * page.
 */
package si.elmevo.common.bytes;

import java.nio.charset.Charset;

import si.elmevo.common.buffer.WriteByteBuffer;
import si.elmevo.common.encryption.EncryptorDecryptor;

public class EncryptedByteBlock implements ByteBlock {
	
	/**
	 * Each stored page is 16 bytes longer than its plaintext, leaving 1024 plaintext bytes per
	 * page.
	 */
	private static final int ENCRYPTED_BLOCK_SIZE = 1040;
	private static final int BUFFER_SIZE = ENCRYPTED_BLOCK_SIZE - 16;
	private static final Charset UTF8 = Charset.forName( "UTF8" );
	
	private ByteBlock byteBlock;
	private EncryptorDecryptor encryptorDecryptor;
	
	/**
	 * Decrypted current page; bufferPosition is the next byte to use in it and equals
	 * buffer.length once the page is used up.
	 */
	private byte[] buffer;
	private int bufferPosition = 0;
	
	public EncryptedByteBlock ( ByteBlock byteBlock, EncryptorDecryptor encryptorDecryptor ) {
		this.byteBlock = byteBlock;
		this.encryptorDecryptor = encryptorDecryptor;
		
		// Loads the first page from the wrapped block's current cursor, not from offset zero.
		readBuffer();
	}
	
	/**
	 * Counts whole stored pages only: 2080 stored bytes give 2080 / 1040 * 1024 = 2048, and a
	 * trailing partial page is ignored.
	 */
	@Override
	public long getSize() {
		return byteBlock.getSize() / ENCRYPTED_BLOCK_SIZE * BUFFER_SIZE;
	}
	
	@Override
	public void clear() {
		byteBlock.clear();
		readBuffer();
	}
	
	@Override
	public synchronized void setPosition ( long position ) {
		// Example: position 2500 lies in page 2500 / 1024 = 2, stored at 2 * 1040 = 2080, with
		// offset 2500 % 1024 = 452.
		long blockPosition = position / BUFFER_SIZE * ENCRYPTED_BLOCK_SIZE;
		
		// Reloads only when the wrapped cursor is outside that page's stored range, here 2080 up
		// to 3120; otherwise the cached page is kept and just the offset moves.
		if ( byteBlock.getCurrentPosition() < blockPosition || byteBlock.getCurrentPosition() - ENCRYPTED_BLOCK_SIZE >= blockPosition ) {
			byteBlock.setPosition( blockPosition );
			readBuffer();
		}
		bufferPosition = (int) ( position % BUFFER_SIZE );
	}
	
	@Override
	public synchronized void changePositionBy ( long positionDifference ) {
		setPosition( getCurrentPosition() + positionDifference );
	}
	
	/**
	 * Inverse of setPosition: cursor 2080 and offset 452 give 2 * 1024 + 452 = 2500, and a fully
	 * used 1024-byte page reports the start of the next one.
	 */
	@Override
	public synchronized long getCurrentPosition() {
		return ( byteBlock.getCurrentPosition() / ENCRYPTED_BLOCK_SIZE ) * BUFFER_SIZE + bufferPosition;
	}
	
	
	/**
	 * A bit occupies a whole byte, so readBit and writeBit move the position by one byte.
	 */
	@Override
	public synchronized byte readBit() {
		return (byte) ( readByte() & 0x1 );
	}
	
	@Override
	public synchronized void writeBit ( byte b ) {
		writeByte( (byte) ( ( b ) & 0x1 ) );
	}
	
	@Override
	public synchronized boolean readBoolean() {
		return readByte() != 0;
	}
	
	@Override
	public synchronized void writeBoolean ( boolean b ) {
		writeByte( (byte) ( b ? 1 : 0 ) );
	}
	
	/**
	 * Each call re-encrypts and rewrites the whole current page, so n single-byte writes cost n
	 * encryptions, while writeBytes flushes once per page it touches.
	 */
	@Override
	public synchronized void writeByte ( byte b ) {
		writeToBuffer( b );
		writeBuffer();
	}
	
	@Override
	public synchronized void writeByte ( int b ) {
		writeByte( (byte) b );
	}
	
	@Override
	public synchronized byte readByte() {
		// Beyond the stored data readBuffer supplies a zero-filled page, so reads past the end
		// return 0 rather than failing.
		if ( bufferPosition >= buffer.length ) {
			byteBlock.changePositionBy( ENCRYPTED_BLOCK_SIZE );
			readBuffer();
		}
		return buffer[ bufferPosition++ ];
	}
	
	@Override
	public synchronized int readUnsignedByte() {
		return ( ( readByte() ) & 0xFF );
	}
	
	@Override
	public synchronized void writeUnsignedByte ( int b ) {
		writeByte( b );
	}
	
	/**
	 * Big-endian: bytes 0x12 then 0x34 give 0x1234; 0xFF then 0xFE give 0xFFFE, which narrows to
	 * -2 as a short.
	 */
	@Override
	public synchronized short readShort() {
		short value = (short) ( ( ( (short) readByte() << 8 ) & 0xFF00 ) );
		value += ( ( readByte() ) & 0xFF );
		return value;
	}
	
	/**
	 * As in every multi-byte write, bytes go in high first and one flush follows; if the page
	 * fills midway, writeToBuffer flushes it and this final writeBuffer flushes the next page.
	 */
	@Override
	public synchronized void writeShort ( short b ) {
		writeToBuffer( (byte) ( ( b >> 8 ) & 0xFF ) );
		writeToBuffer( (byte) ( b & 0xFF ) );
		writeBuffer();
	}
	
	@Override
	public synchronized int readUnsignedShort() {
		int value = ( ( readByte() << 8 ) & 0xFF00 );
		value += ( ( readByte() ) & 0xFF );
		return value;
	}
	
	@Override
	public synchronized void writeUnsignedShort ( int b ) {
		writeToBuffer( (byte) ( ( b >> 8 ) & 0xFF ) );
		writeToBuffer( (byte) ( b & 0xFF ) );
		writeBuffer();
	}
	
	@Override
	public synchronized int readInt() {
		int value = ( ( readByte() << 24 ) & 0xFF000000 );
		value += ( ( readByte() << 16 ) & 0xFF0000 );
		value += ( ( readByte() << 8 ) & 0xFF00 );
		value += ( ( readByte() ) & 0xFF );
		return value;
	}
	
	@Override
	public synchronized void writeInt ( int b ) {
		writeToBuffer( (byte) ( ( b >> 24 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 16 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 8 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b ) & 0xFF ) );
		writeBuffer();
	}
	
	/**
	 * Widening each byte to long before masking keeps the result in 0 to 4294967295, so FF FF FF
	 * FF gives 4294967295, not -1.
	 */
	@Override
	public synchronized long readUnsignedInt() {
		long value = ( ( ( (long) readByte() << 24 ) ) & 0xFF000000L );
		value += ( ( ( (long) readByte() << 16 ) ) & 0xFF0000L );
		value += ( ( ( (long) readByte() << 8 ) ) & 0xFF00L );
		value += ( ( ( (long) readByte() ) ) & 0xFFL );
		return value;
	}
	
	@Override
	public synchronized void writeUnsignedInt ( long b ) {
		writeToBuffer( (byte) ( ( b >> 24 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 16 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 8 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b ) & 0xFF ) );
		writeBuffer();
	}
	
	@Override
	public synchronized long readLong() {
		long value = ( ( ( (long) readByte() << 56 ) ) & 0xFF00000000000000L );
		value += ( ( ( (long) readByte() << 48 ) ) & 0xFF000000000000L );
		value += ( ( ( (long) readByte() << 40 ) ) & 0xFF0000000000L );
		value += ( ( ( (long) readByte() << 32 ) ) & 0xFF00000000L );
		value += ( ( ( (long) readByte() << 24 ) ) & 0xFF000000L );
		value += ( ( ( (long) readByte() << 16 ) ) & 0xFF0000L );
		value += ( ( ( (long) readByte() << 8 ) ) & 0xFF00L );
		value += ( ( ( (long) readByte() ) ) & 0xFFL );
		return value;
	}
	
	@Override
	public synchronized void writeLong ( long b ) {
		writeToBuffer( (byte) ( ( b >> 56 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 48 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 40 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 32 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 24 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 16 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b >> 8 ) & 0xFF ) );
		writeToBuffer( (byte) ( ( b ) & 0xFF ) );
		writeBuffer();
	}
	
	@Override
	public synchronized float readFloat() {
		int n = readInt();
		return Float.intBitsToFloat( n );
	}
	
	@Override
	public synchronized void writeFloat ( float b ) {
		writeInt( Float.floatToIntBits( b ) );
	}
	
	@Override
	public synchronized double readDouble() {
		long n = readLong();
		return Double.longBitsToDouble( n );
	}
	
	@Override
	public synchronized void writeDouble ( double b ) {
		writeLong( Double.doubleToLongBits( b ) );
	}
	
	@Override
	public synchronized byte[] readBytes ( int length ) {
		byte[] bytes = new byte[length];
		readBytes( bytes );
		return bytes;
	}
	
	@Override
	public synchronized void readBytes ( byte[] buffer ) {
		readBytes( buffer, 0, buffer.length );
	}
	
	@Override
	public synchronized void readBytes ( byte[] buffer, int offset, int length ) {
		for( int i = 0; i < length; i++ ) {
			buffer[ offset + i ] = readByte();
		}
	}
	
	@Override
	public synchronized void writeBytes ( byte[] buffer ) {
		writeBytes( buffer, 0, buffer.length );
	}
	
	@Override
	public synchronized void writeBytes ( byte[] buffer, int offset, int length ) {
		for( int i = 0; i < length; i++ ) {
			writeToBuffer( buffer[ offset + i ] );
		}
		writeBuffer();
	}
	
	@Override
	public synchronized char readAsciiCharacter() {
		return (char) readUnsignedByte();
	}
	
	@Override
	public synchronized void writeAsciiCharacter ( char b ) {
		writeByte( (byte) b );
	}

	@Override
	public synchronized char readUtf8Character() {
		// Example: 0xC3 then 0xA9 takes the two-byte branch and gives 'é'. A lead byte from 128 to
		// 191 or above 247, or a bad continuation byte, throws after the bytes read so far are
		// already consumed.
		int n = readUnsignedByte();
		if ( n <= 127 ) return (char) n;
		
		// lead byte decides how many continuation bytes (0x80-0xBF) follow
		if ( n >= 192 && n <= 223 ) {
			int n2 = readUnsignedByte();
			if ( n2 >= 128 && n2 <= 191 ) {
				return new String( new byte[] { (byte) n, (byte) n2 }, UTF8 ).charAt( 0 );
			}
		} else if ( n >= 224 && n <= 239 ) {
			int n2 = readUnsignedByte();
			int n3 = readUnsignedByte();
			if ( n2 >= 128 && n2 <= 191 && n3 >= 128 && n3 <= 191 ) {
				return new String( new byte[] { (byte) n, (byte) n2, (byte) n3 }, UTF8 ).charAt( 0 );
			}
		} else if ( n >= 240 && n <= 247 ) {
			int n2 = readUnsignedByte();
			int n3 = readUnsignedByte();
			int n4 = readUnsignedByte();
			if ( n2 >= 128 && n2 <= 191 && n3 >= 128 && n3 <= 191 && n4 >= 128 && n4 <= 191 ) {
				return new String( new byte[] { (byte) n, (byte) n2, (byte) n3, (byte) n4 }, UTF8 ).charAt( 0 );
			}
		}
		throw new IllegalStateException( "Unknown UTF8 character" );
	}

	@Override
	public synchronized void writeUtf8Character ( char b ) {
		if ( b <= 127 ) writeToBuffer( (byte) b );
		else {
			byte[] bytes = new String( new char[] { b } ).getBytes( UTF8 );
			for ( int i = 0; i < bytes.length; i++ ) {
				writeToBuffer( bytes[i] );
			}
		}
		writeBuffer();
	}
	
	/**
	 * Reads up to and including the first 0 byte; because space past the stored data reads as
	 * zeros, an unterminated string ends there.
	 */
	@Override
	public synchronized String readAsciiString() {
		StringBuilder value = new StringBuilder();
		while( true ) {
			int n = readUnsignedByte();
			if ( n == 0 ) return value.toString();
			value.append( (char) n );
		}
	}
	
	/**
	 * Each char keeps only its low byte, and an embedded '\0' would end the string early when read
	 * back.
	 */
	@Override
	public synchronized void writeAsciiString ( String b ) {
		for ( int i = 0; i < b.length(); i++ ) {
			char c = b.charAt(i);
			writeToBuffer( (byte) c );
		}
		writeToBuffer( (byte) 0 );
		writeBuffer();
	}
	
	@Override
	public synchronized String readUtf8String() {
		WriteByteBuffer buffer = new WriteByteBuffer();
		while( true ) {
			int n = readUnsignedByte();
			if ( n == 0 ) return new String( buffer.getBuffer(), 0, buffer.getLength(), UTF8 );
			buffer.add( (byte) n );
		}
	}
	
	@Override
	public synchronized void writeUtf8String ( String b ) {
		// UTF-8 produces a 0 byte only for U+0000, so the terminator is unambiguous for any string
		// without that char.
		byte[] bytes = b.getBytes( UTF8 );
		for ( int i = 0; i < bytes.length; i++ ) {
			writeToBuffer( bytes[i] );
		}
		writeToBuffer( (byte) 0 );
		writeBuffer();
	}

	
	////////////////////////////////////////
	/// internal methods not synchronized
	
	protected void writeToBuffer ( byte b ) {
		// When the page is full it is flushed, the wrapped cursor moves to the next stored page,
		// and that page is loaded, decrypted or zero-filled, before the byte is stored.
		if ( bufferPosition >= buffer.length ) {
			writeBuffer();
			byteBlock.changePositionBy( ENCRYPTED_BLOCK_SIZE );
			readBuffer();
		}
		buffer[ bufferPosition++ ] = b;
	}
	
	protected void readBuffer() {
		// Stored data exists at the cursor when the wrapped size exceeds it; after reading, the
		// cursor is stepped back so it stays on the page start. Otherwise a zero-filled page is
		// made, which the next writeBuffer writes at the cursor.
		if ( byteBlock.getSize() > byteBlock.getCurrentPosition() ) {
			byte[] encrypted = new byte[ENCRYPTED_BLOCK_SIZE];
			byteBlock.readBytes( encrypted );
			byteBlock.changePositionBy( - ENCRYPTED_BLOCK_SIZE );

			buffer = encryptorDecryptor.decrypt( encrypted );
			bufferPosition = 0;
		} else {
			buffer = new byte[BUFFER_SIZE];
			bufferPosition = 0;
		}
	}
	
	protected void writeBuffer() {
		// Encrypts the whole page regardless of bufferPosition, so repeated flushes overwrite the
		// same stored bytes; the step back lands on the page start only if encrypt returns 1040
		// bytes.
		byte[] encrypted = encryptorDecryptor.encrypt( buffer );
		byteBlock.writeBytes( encrypted );
		byteBlock.changePositionBy( - ENCRYPTED_BLOCK_SIZE );
	}
}
