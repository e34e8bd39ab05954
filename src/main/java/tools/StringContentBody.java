/*
 * A multipart body part holding a string. writeTo encodes the text with the given charset and
 * copies the bytes to the stream, and getContentLength reports the same encoded byte count.
 * getCharset and getTransferEncoding return the constructor values; with no filename, the part is
 * sent as a plain field.
 */
package tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.AbstractContentBody;

// pour envoyer une requête contenant un txt
public class StringContentBody extends AbstractContentBody {

    private String contents;
    private String charset;
    private String encoding;

    public StringContentBody(String contents, ContentType contentType, String charset,
                             String encoding) {
        super(contentType);
        this.contents = contents;
        this.charset = charset;
        this.encoding = encoding;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        // Checked before any encoding, so a null stream fails with IllegalArgumentException.
        if (stream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // contents is written as it is, line breaks included, encoded with charset.
        InputStream input = new ByteArrayInputStream(contents.getBytes(charset));

        try {
            // Bytes are copied in 4096-byte chunks, and the stream is flushed once after the last
            // chunk.
            byte[] buffer = new byte[4096];
            int n;

            while ((n = input.read(buffer)) != -1) {
                stream.write(buffer, 0, n);
            }
            stream.flush();

        } finally {
            input.close();
        }

    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public String getTransferEncoding() {
        return encoding;
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public long getContentLength() {
        // The encoded bytes written by writeTo.
        try {
            // Counts bytes, not characters: "é" adds 2 in UTF-8. An unknown charset returns -1,
            // meaning the length is unknown, while writeTo throws for the same charset.
            return contents.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }
}
