/*
 * Turns strings into GZIP-compressed text and back, and wraps Base64 encoding. Compressed bytes
 * are carried in a String through ISO-8859-1, where each byte from 0 to 255 maps to exactly one
 * char, so decompress can recover the exact bytes with the same charset.
 */
package zenvafen.doing.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Codec {

    // Utilities for compression/decompression and encoding/decoding

    /**
     * Compression using GZIP
     *
     * @param data the data to be compressed
     * @return compressed data
     * @throws IOException in case of data read/write/compress failuer
     */
    public static String compress(String data) throws IOException {

        // Delegates with an empty wrapper, so the result is the bare compressed text.
        return compressWrapped(data, "");
    }

    /**
     * Wrapped compression using GZIP
     *
     * @param data the data to be compressed
     * @return compressed data
     * @throws IOException in case of data read/write/compress failuer
     */
    public static String compressWrapped(String data, String wrapper) throws IOException {

        // Null or empty input comes back unchanged, without the wrapper; otherwise the GZIP stream
        // is closed before the buffer is read, because closing writes the GZIP trailer.
        if (data == null || data.length() == 0) {

            return data;
        }

        // intermediate stream
        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();

        // default compression GZIP
        GZIPOutputStream gzipOut = new GZIPOutputStream(streamOut);

        // write raw data
        gzipOut.write(data.getBytes());

        // close stream
        gzipOut.close();

        // return string
        return wrapper + streamOut.toString("ISO-8859-1") + wrapper;
    }

    /**
     * Decompression using GZIP
     *
     * @param data the data to be decompressed
     * @return decompressed data
     * @throws IOException in case of data read/write/compress failuer
     */
    public static String decompress(String data) throws IOException {

        // Expects bare compressed text: a wrapper added by compressWrapped must be stripped first,
        // or its characters would precede the GZIP header and GZIPInputStream would throw an
        // IOException.
        if (data == null || data.length() == 0) {

            return data;
        }

        // intermediate stream
        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();

        // ISO-8859-1 undoes the char-per-byte mapping used by compressWrapped.
        ByteArrayInputStream streamIn = new ByteArrayInputStream(data.getBytes("ISO-8859-1"));
        GZIPInputStream gzipIn = new GZIPInputStream(streamIn);

        // read io stream
        byte[] buffer = new byte[256];

        int count;

        // read returns -1 at the end of the decompressed data, which ends the loop.
        while ((count = gzipIn.read(buffer)) >= 0) {

            streamOut.write(buffer, 0, count);
        }

        // close stream
        gzipIn.close();

        // Decodes with the platform default charset, matching the getBytes() used when
        // compressing.
        return streamOut.toString();
    }

    /**
     * Encoding using Base64 algorithm
     *
     * @param  raw the raw string
     * @return encoded data
     */
    public static String encodeBase64Wrapped(String raw, String wrapper) {

        // encode to byte
        String encoded = Base64.encodeToString(raw.getBytes(), Base64.DEFAULT);

        // Base64.DEFAULT inserts line breaks, so the encoded text ends with a newline before the
        // closing wrapper.
        return wrapper + encoded + wrapper;
    }

    /**
     * Decoding using Base64 algorithm
     *
     * @param  raw the encoded string
     * @return decoded data, or an empty string on failure
     */
    public static String decodeBase64(String raw) {

        // Any failure, including invalid Base64 or a null argument, yields an empty string instead
        // of an exception.
        try {

            // decode to byte
            raw = new String(Base64.decode(raw.getBytes(), Base64.DEFAULT));
        }
        catch (Exception e) {

            return "";
        }

        return raw;
    }
}
