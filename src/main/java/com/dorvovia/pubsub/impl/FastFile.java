/*
 * Reads a file through a read-only memory map of its entire contents, with byte, byte-array and
 * line reads that all advance one shared buffer position. The constructor opens and maps the file,
 * seek and skip move that position, and close releases the stream while the mapping itself stays
 * usable.
 */
package com.dorvovia.pubsub.impl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class FastFile {

    private String _name;
    private FileInputStream _file;
    private FileChannel _fileChannel;
    private MappedByteBuffer _bb;
    private StringBuffer _buf;
    private long _size;

    public FastFile(String name) throws FileNotFoundException {
        _name = name;
        _file = new FileInputStream(name);
        _fileChannel = _file.getChannel();
        _buf = new StringBuffer();

        try {
            _size = _fileChannel.size();
            _bb = _fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, _size);
        } catch (IOException e) {
            try { _file.close(); } catch (IOException c) { }
            // Any failure while sizing or mapping is rethrown as FileNotFoundException with the
            // IOException kept as its cause, after the stream has been closed.
            throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
        }
    }

    public void seek(int position) throws IOException {
        _bb.position(position);
    }

    public void skip(int skip) throws IOException {
        long npos = _bb.position() + skip;
        _bb.position((int) npos);
    }

    public int available() throws IOException {
        return _bb.remaining();
    }

    public int read() throws IOException {
        // Read a unit from Byte Buffer
        return _bb.hasRemaining() ? _bb.get() & 0xFF : -1;
    }

    public int read(byte bytes[]) throws IOException {
        // Read an array of bytes from Byte Buffer
        int i;
        for (i = 0; i < bytes.length && _bb.hasRemaining(); i++) {
            bytes[i] = _bb.get();
        }
        // Returns the number of bytes copied, which is 0 rather than -1 once the buffer is used
        // up.
        return i;
    }

    public String readLine() throws IOException {
        _buf.setLength(0);
        int c = -1;
        while ((c = read()) != -1) {
            if (c == '\n') {
                break;
            }
            // Each byte becomes one char with no charset decoding, and a '\r' before the '\n'
            // stays in the line.
            _buf.append((char) c);
        }
        // A last line with no '\n' is still returned, and null comes only when nothing at all was
        // read.
        if (c == -1 && _buf.length() == 0) {
            return null;
        }
        return _buf.toString();
    }

    public void close() throws IOException {
        _file.close();
    }
}
