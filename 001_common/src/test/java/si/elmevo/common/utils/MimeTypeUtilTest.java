/*
 * Tests how file names map to MIME types: the extension is matched ignoring case, only the last
 * extension counts, and unknown or missing extensions fall back to application/octet-stream.
 */
package si.elmevo.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MimeTypeUtilTest {

    @Test
    void mimeTypeFromFileName() {
        assertEquals("image/jpeg", MimeTypeUtil.getMimeTypeByFileName("Photo.JPG"));
        assertEquals("application/x-gzip", MimeTypeUtil.getMimeTypeByFileName("backup.tar.gz"));
        assertEquals("application/octet-stream", MimeTypeUtil.getMimeTypeByFileName("data.qqq"));
        assertEquals("application/octet-stream", MimeTypeUtil.getMimeTypeByFileName("Makefile"));
    }
}
