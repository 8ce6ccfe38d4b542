/*
 * Frames byte messages over an output and input stream pair. A message of at most chunkSize bytes
 * goes as one DATA_FULL frame; a larger one goes as a DATA_INFO header carrying an id and total
 * length, then DATA_CONTENT chunks tagged with that id. readData loops over incoming frames: it
 * returns a full frame at once, opens a DataBuffer for each announced id, and returns that
 * buffer's array once its chunks fill it. Writing and reading use separate monitors, and each
 * frame is written under the output lock, so chunks of concurrent large messages can interleave
 * but frames never split.
 */
package si.elmevo.common.network.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class StreamSplitter {
	
	private static final int DATA_FULL = 0;
	private static final int DATA_INFO = 1;
	private static final int DATA_CONTENT = 2;
	
	private OutputStream outputStream;
	private InputStream inputStream;
	private int maxMessageSize;
	private int chunkSize;
	
	private final Object outputStreamMonitor = new Object();
	private final Object inputStreamMonitor = new Object();
	/**
	 * Ids start at the minimum int and count upward, wrapping back to negative after
	 * Integer.MAX_VALUE.
	 */
	private int indexCounter = Integer.MIN_VALUE;
	private final Object indexMonitor = new Object();
	private long lastActivityAt = Long.MIN_VALUE;
	
	/**
	 * Partially received large messages keyed by id; only touched inside readData under
	 * inputStreamMonitor.
	 */
	private final Map<Integer, DataBuffer> dataMap = new HashMap<Integer, DataBuffer>();
	
	public StreamSplitter(OutputStream outputStream, InputStream inputStream, int maxMessageSize, int chunkSize) {
		this.outputStream = outputStream;
		this.inputStream = inputStream;
		this.maxMessageSize = maxMessageSize;
		this.chunkSize = chunkSize;
	}
	
	/**
	 * Incrementing under indexMonitor gives concurrent large writes distinct ids.
	 */
	private int getNextIndex() {
		int i;
		synchronized (indexMonitor) {
			i = indexCounter++;
		}
		return i;
	}
	
	public void writeData(byte[] data) throws IOException {
		// A message exactly chunkSize long still goes as one frame; with chunkSize 1024, 1025
		// bytes become a header plus chunks of 1024 and 1.
		if (data.length <= chunkSize) {
			
			synchronized (outputStreamMonitor) {
				writeByte(DATA_FULL);
				writeInt(data.length);
				outputStream.write(data);
				outputStream.flush();
			}
			
			lastActivityAt = System.currentTimeMillis();
		} else {
			int dataId = getNextIndex();
			
			synchronized (outputStreamMonitor) {
				writeByte(DATA_INFO);
				writeInt(dataId);
				writeInt(data.length);
			}
			
			lastActivityAt = System.currentTimeMillis();
			int bytesWritten = 0;
			while (bytesWritten < data.length) {
				
				// Gives full chunks and then the remainder, e.g. 2500 bytes at chunkSize 1000 give
				// 1000, 1000, 500.
				int bytesToWrite = Math.min(chunkSize, data.length - bytesWritten);
				synchronized (outputStreamMonitor) {
					writeByte(DATA_CONTENT);
					writeInt(dataId);
					writeInt(bytesToWrite);
					outputStream.write(data, bytesWritten, bytesToWrite);
				}
				bytesWritten += bytesToWrite;
				
				lastActivityAt = System.currentTimeMillis();
			}
			
			synchronized (outputStreamMonitor) {
				// Chunks are flushed only once, after the last one is written.
				outputStream.flush();
			}
		}
	}
	
	public byte[] readData() throws IOException {
		synchronized (inputStreamMonitor) {
			// Read until message
			while (true) {
				int c = readByte();
				if (c == DATA_FULL) {
					int dataLength = readInt();
					
					// Length is checked before allocating, so a header cannot force an array
					// larger than maxMessageSize.
					if (dataLength < 0)
						throw new IOException("Received data length " + dataLength + " is invalid");
					if (dataLength > maxMessageSize)
						throw new IOException("Received data length " + dataLength + " is too big");
					
					byte[] data = new byte[dataLength];
					
					// Read fully
					int dataRead = 0;
					while (dataRead < dataLength) {
						// read may return fewer bytes than asked, so this loops until the array is
						// full, failing on end of stream.
						int n = inputStream.read(data, dataRead, dataLength - dataRead);
						if (n < 0)
							throw new IOException("End of stream reached");
						
						dataRead += n;
						
						lastActivityAt = System.currentTimeMillis();
					}
					
					return data;
				} else if (c == DATA_INFO) {
					int dataId = readInt();
					int dataLength = readInt();
					
					if (dataLength < 0)
						throw new IOException("Received data length " + dataLength + " is invalid");
					if (dataLength > maxMessageSize)
						throw new IOException("Received data length " + dataLength + " is too big");
					
					// A repeated id replaces any buffer still open under it.
					dataMap.put(dataId, new DataBuffer(dataLength));
					
					lastActivityAt = System.currentTimeMillis();
				} else if (c == DATA_CONTENT) {
					int dataId = readInt();
					int chunkLength = readInt();
					
					if (chunkLength < 0)
						throw new IOException("Received chunk length " + chunkLength + " is invalid");
					// The bound is maxMessageSize, not the space left in the buffer; a chunk
					// larger than that space makes System.arraycopy in addData throw.
					if (chunkLength > maxMessageSize)
						throw new IOException("Received chunk length " + chunkLength + " is too big");
					
					DataBuffer dataBuffer = dataMap.get(dataId);
					
					lastActivityAt = System.currentTimeMillis();
					
					// Activity is stamped before this check, so a frame with an unknown id still
					// counts as activity.
					if (dataBuffer == null)
						throw new IOException("Invalid data id received '" + dataId + "'");
					
					byte[] data = new byte[chunkLength];
					
					// Read fully
					int dataRead = 0;
					while (dataRead < chunkLength) {
						int n = inputStream.read(data, dataRead, chunkLength - dataRead);
						if (n < 0)
							throw new IOException("End of stream reached");
						
						dataRead += n;
						
						lastActivityAt = System.currentTimeMillis();
					}
					
					dataBuffer.addData(data);
					if (dataBuffer.isFull()) {
						dataMap.remove(dataId);
						return dataBuffer.getData();
					}
				} else {
					// Any other tag byte ends reading with an exception.
					throw new IOException("Unexpected data received '" + c + "'");
				}
			}
		}
	}
	
	private void writeByte(int value) throws IOException {
		outputStream.write(value);
	}
	
	private int readByte() throws IOException {
		int n = inputStream.read();
		if (n < 0)
			throw new IOException("End of stream reached");
		
		return n;
	}
	
	/**
	 * Little-endian: 0x01020304 is sent as bytes 04 03 02 01.
	 */
	private void writeInt(int value) throws IOException {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value);
		bytes[1] = (byte) (value >> 8 & 0xff);
		bytes[2] = (byte) (value >> 16 & 0xff);
		bytes[3] = (byte) (value >> 24 & 0xff);
		
		outputStream.write(bytes);
	}
	
	private int readInt() throws IOException {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Read fully
			int n = inputStream.read();
			if (n < 0)
				throw new IOException("End of stream reached");
			bytes[i] = (byte) n;
		}
		
		int value = 0;
		value += bytes[0] & 0xff;
		// Masks drop the sign extension of promoted bytes: byte 0xFF becomes -1, shifts to
		// 0xFFFFFF00, and masks to 0xFF00.
		value += (bytes[1] << 8) & 0xff00;
		value += (bytes[2] << 16) & 0xff0000;
		value += (bytes[3] << 24) & 0xff000000;
		
		return value;
	}
	
	/**
	 * Long.MIN_VALUE until the first frame is sent or received.
	 */
	public long getLastActivityAt() {
		return lastActivityAt;
	}
	
}
