package si.elmevo.common.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;

/**
 * Implementation of {@link DataSource} holding the file contents in a byte array.
 * <p>
 * {@link #Attachment(String, String, InputStream)} reads the whole input stream into memory.
 * </p>
 *
 */
public class Attachment implements Serializable, DataSource {

    /**
     * Fixed so that serialized attachments stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = -7832925901202226810L;

    private String fileName;
    private String fileMimeType;
    private byte[] data;

    /**
     * Constructor.
     */
    public Attachment() {
    }

    /**
     * Constructor.
     *
     * @param fileName
     *            File name
     * @param fileMimeType
     *            File mime type
     * @param data
     *            File contents
     */
    public Attachment(String fileName, String fileMimeType, byte[] data) {
        super();
        this.fileName = fileName;
        this.fileMimeType = fileMimeType;
        // The array is kept as given and is not copied, so later changes by the caller show up in
        // the attachment.
        this.data = data;
    }

    /**
     * Constructor. Input stream is read completely.
     *
     * @param fileName
     *            File name
     * @param fileMimeType
     *            File mime type
     * @param inputStream
     *            Input stream for the data
     *
     * @throws IOException
     */
    public Attachment(String fileName, String fileMimeType,
            InputStream inputStream) throws IOException {
        super();
        this.fileName = fileName;
        this.fileMimeType = fileMimeType;

        // The initial capacity is 1048576 / 8 = 131072 bytes. Larger streams still work because
        // the buffer grows as needed.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
                1048576 / 8);

        // Reads one byte at a time until read() returns -1 at end of stream. The stream is not
        // closed here, so closing it stays with the caller.
        int n = inputStream.read();
        while (n >= 0) {
            byteArrayOutputStream.write(n);
            n = inputStream.read();
        }

        // toByteArray returns a new array, so the buffer can be discarded.
        this.data = byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns file name.
     *
     * @return File name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets file name.
     *
     * @param fileName
     *            File name
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns file mime type.
     *
     * @return File mime type
     */
    public String getFileMimeType() {
        return fileMimeType;
    }

    /**
     * Sets file mime type.
     *
     * @param fileMimeType
     *            File mime type
     */
    public void setFileMimeType(String fileMimeType) {
        this.fileMimeType = fileMimeType;
    }

    /**
     * Returns file contents.
     *
     * @return File contents
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets file contents.
     *
     * @param data
     *            File contents
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Returns file mime type.
     *
     * @return File mime type
     */
    @Override
    public String getContentType() {
        return fileMimeType;
    }

    /**
     * Returns input stream for file data.
     *
     * @return Input stream for file data
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Returns a fresh stream on every call, so the same data can be read any number of times.
        return new ByteArrayInputStream(data);
    }

    /**
     * Returns file name.
     *
     * @return File name
     */
    @Override
    public String getName() {
        return fileName;
    }

    /**
     * Always throws {@link IOException}.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        // As a DataSource this attachment is read-only. Content is changed only through setData.
        throw new IOException("Output stream not supported");
    }

    @Override
    public String toString() {
        // Prints only the length of the data, so logging an attachment never dumps its contents. A
        // null array prints as "null".
        return "Attachment [fileName=" + fileName + ", fileMimeType="
                + fileMimeType + ", data.length=" + (data == null ? "null"
                : data.length) + "]";
    }

}
