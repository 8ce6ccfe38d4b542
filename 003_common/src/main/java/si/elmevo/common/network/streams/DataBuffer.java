/*
 * Fixed-size array filled in order by appended chunks; isFull reports when the write position
 * reaches the array's length.
 */
package si.elmevo.common.network.streams;

public class DataBuffer {
	
	private byte[] data;
	private int atPos = 0;
	
	public DataBuffer(int length) {
		data = new byte[length];
	}
	
	public void addData(byte[] data) {
		System.arraycopy(data, 0, this.data, atPos, data.length);
		atPos += data.length;
	}
	
	public boolean isFull() {
		return atPos >= data.length;
	}
	
	public byte[] getData() {
		return data;
	}
	
}
