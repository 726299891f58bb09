package com.quatatia.salesforce.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
Exposes the internal buffer as an input stream without copying it. Calling getInputStream() locks the stream,
after which write and writeTo throw IllegalStateException. release() resets the internal array (buf) to an
empty array and unlocks the stream.
*/


public class ZByteArrayOutputStream extends ByteArrayOutputStream {

    private boolean locked = false;

    public InputStream getInputStream() {
        this.locked = true;
        // The returned stream reads the live buf and count without copying. A later write would
        // change what the reader sees, which is why locking blocks writes.
        return new ByteArrayInputStream(super.buf, 0, super.count);
    }

    public void release() {
        this.reset();
        // Dropping the old array lets its data be collected once earlier readers are gone. The
        // buffer grows again on the next write.
        this.buf = new byte[0];
        this.locked = false;
    }

    @Override
    public synchronized void write(int b) {
        if (this.locked) {
            throw new IllegalStateException("Cannot call write(int b) while buffer is locked.");
        }
        super.write(b);
    }

    @Override
    public synchronized void write(byte b[], int off, int len) {
        if (this.locked) {
            throw new IllegalStateException("Cannot call write(byte b[], int off, int len) while buffer is locked.");
        }
        super.write(b, off, len);
    }

    @Override
    public synchronized void writeTo(OutputStream out) throws IOException {
        if (this.locked) {
            throw new IllegalStateException("Cannot call writeTo(OutputStream out) while buffer is locked.");
        }
        super.writeTo(out);
    }

}
