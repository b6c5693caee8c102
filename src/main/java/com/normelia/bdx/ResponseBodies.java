package com.normelia.bdx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/** Reads a response body into memory, up to a byte limit. */
final class ResponseBodies {

    /** The body is longer than the limit; reading stopped there. */
    static final class TooLargeException extends IOException {
        TooLargeException(long maxBytes) {
            super("Response body exceeds " + maxBytes + " bytes");
        }
    }

    private ResponseBodies() {}

    /** The whole body (empty when there is none); a declared or read length past maxBytes throws. */
    static byte[] read(Response response, long maxBytes) throws IOException {
        ResponseBody body = response.body();
        if (body == null) return new byte[0];
        if (body.contentLength() > maxBytes) throw new TooLargeException(maxBytes);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        try (InputStream input = body.byteStream()) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) throw new TooLargeException(maxBytes);
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }
}
