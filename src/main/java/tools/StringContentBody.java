package tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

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
        if (stream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // contents is encoded and decoded with the platform default charset before being
        // re-encoded with charset.
        InputStream input = new ByteArrayInputStream(contents.getBytes());
        InputStreamReader reader = new InputStreamReader(input);

        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;

            // readLine removes line terminators, so the bytes written contain no line breaks.
            while ((line = bufferedReader.readLine()) != null) {
                stream.write(line.getBytes(charset));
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
        // Counts characters of contents, not the encoded bytes written by writeTo.
        return contents.length();
    }
}
