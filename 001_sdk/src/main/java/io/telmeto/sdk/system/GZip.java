/*
 * Compresses strings to bytes and back in two paired formats. compressGzip and inflateGzip wrap a
 * gzip stream inside a zlib-framed deflate stream and must be used together; compressDeflate and
 * decompressInflate use raw deflate without header or checksum and must also be paired.
 * compressToBase64 Base64-encodes the gzip pair's output. Failures are logged and rethrown as
 * RuntimeException.
 */
package io.telmeto.sdk.system;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class GZip {

    public static byte[] compressGzip(String string) {
        var outPipe = new ByteArrayOutputStream();
        var deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
        // The gzip layer writes into a second deflate layer with a zlib header, so the output is a
        // zlib stream holding a gzip stream and only inflateGzip reads it back, not a plain gzip
        // reader.
        try (var outsGzip = new GZIPOutputStream(new DeflaterOutputStream(outPipe, deflater))) {
            var bytes = string.getBytes(StandardCharsets.UTF_8);
            outsGzip.write(bytes);
            outsGzip.flush();
        } catch (IOException e) {
            Log.error("[Gzip compress] [exception: %s]", e.getMessage());
            throw new RuntimeException(e);
        } finally {
            // A caller-supplied Deflater is not ended when its stream closes, so end here frees
            // its native memory after the streams have finished.
            deflater.end();
        }
        // Read after the try block so both streams have been closed and written their trailers;
        // bytes read earlier would be incomplete.
        var compressedBytes = outPipe.toByteArray();
        // The input figure is the string's char count, not its UTF-8 byte count.
        Log.debug("[Gzip compress] [input: %d] [compressed: %d]", string.length(), compressedBytes.length);
        return compressedBytes;
    }

    public static byte[] inflateGzip(byte[] compressed) {
        var inflater = new Inflater(false);
        // Reverses compressGzip: the zlib inflater strips the outer layer and GZIPInputStream then
        // decodes the inner gzip stream.
        try (var inGzip = new GZIPInputStream(new InflaterInputStream(new ByteArrayInputStream(compressed), inflater))) {
            return inGzip.readAllBytes();
        } catch (IOException e) {
            Log.error("[Gzip deflateGzip] [exception: %s]", e.getMessage());
            // The new exception carries no cause; the detail survives only in the log line above.
            throw new RuntimeException("Unable to deflate");
        } finally {
            inflater.end();
        }
    }

    public static String compressToBase64(String string) {
        byte[] compressedBytes = compressGzip(string);
        // Base64 grows the byte count by about a third, rounded up to a multiple of four
        // characters.
        String base64 = Base64.getEncoder().encodeToString(compressedBytes);
        Log.debug("[Gzip compressToBase64] OK [input: %d] [compressedBase64String: %d]", string.length(), base64.length());
        return base64;
    }

    public static byte[] compressDeflate(String data) {
        var outPipe = new ByteArrayOutputStream();
        // nowrap true gives raw deflate, which only an Inflater created with nowrap true, as in
        // decompressInflate, can read.
        var deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        try (var outDeflater = new DeflaterOutputStream(outPipe, deflater)) {
            var bytes = data.getBytes(StandardCharsets.UTF_8);
            outDeflater.write(bytes);
            outDeflater.flush();
        } catch (IOException e) {
            Log.error("[Gzip compress] [exception: %s]", e.getMessage());
            throw new RuntimeException("Unable to compress");
        } finally {
            deflater.end();
        }

        var result = outPipe.toByteArray();
        long in = data.length();
        long out = result.length;
        // Output bytes as a percentage of input chars: 250 bytes from 1000 chars gives 25.00; an
        // empty input divides by zero and the ratio logs as Infinity.
        var ratio = (double)out / in * 100d;
        // The doubled percent sign prints one literal percent before the number.
        Log.debug("[Gzip compressDeflate] [Ratio: %%%.2f] [in: %d] [out: %d]", ratio, in, out);
        return result;
    }

    public static String decompressInflate(byte[] compressed) {

        // Must match the nowrap setting of compressDeflate; data from compressGzip fails here.
        var inflater = new Inflater(true);
        try (var inflaterInputStream = new InflaterInputStream(new ByteArrayInputStream(compressed), inflater)) {
            var inflated = inflaterInputStream.readAllBytes();
            var result = new String(inflated, StandardCharsets.UTF_8);
            Log.debug("[GZip Inflate OK] %d bytes --> string length: %d", compressed.length, result.length());
            return result;
        } catch (IOException e) {
            Log.error("[GZip Inflate Error] [%s]", e.toString());
            throw new RuntimeException("Unable to inflate");
        } finally {
            inflater.end();
        }
    }
}
