/*
 * Wraps Okio to open buffered and gzip streams over files and input streams, and to gzip or gunzip
 * whole byte arrays in memory. compress and decompress are inverses: compress writes into an
 * in-memory Buffer through a GzipSink, and decompress reads one back through a GzipSource.
 */
package com.heytap.nearx.cloudconfig.bean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSink;
import okio.GzipSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

// Okio sources and sinks for config files and streams, and gzip of byte arrays.
public final class IoUtil {
    private IoUtil() {
    }

    public static BufferedSource bufferSource(Source source) {
        return Okio.buffer(source);
    }

    public static BufferedSink bufferSink(Sink sink) {
        return Okio.buffer(sink);
    }

    public static Source streamSource(InputStream inputStream) {
        return Okio.source(inputStream);
    }

    public static Source fileSource(File file) throws FileNotFoundException {
        return Okio.source(file);
    }

    public static Sink fileSink(File file) throws FileNotFoundException {
        return Okio.sink(file);
    }

    public static GzipSource gzip(Source source) {
        return new GzipSource(source);
    }

    public static byte[] compress(byte[] data) {
        Buffer buffer = new Buffer();
        // The sink must close before the buffer is read, because closing writes the gzip trailer;
        // try-with-resources closes it first.
        try (BufferedSink sink = bufferSink(new GzipSink(buffer))) {
            sink.write(data);
        } catch (IOException e) {
            // Writing to an in-memory Buffer raises no I/O error in practice, so the checked
            // exception is rethrown unchecked rather than declared.
            throw new UncheckedIOException(e);
        }
        return buffer.readByteArray();
    }

    /**
     * Throws IOException when data is not valid gzip, for example when it is truncated or has a
     * bad checksum.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        try (BufferedSource source = bufferSource(gzip(new Buffer().write(data)))) {
            return source.readByteArray();
        }
    }
}
