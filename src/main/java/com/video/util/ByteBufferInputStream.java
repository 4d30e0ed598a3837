/*
 * Exposes a window of a ByteBuffer as an InputStream. Reads start at the buffer's position at
 * construction and end after limit bytes or when the buffer runs dry, whichever comes first. Both
 * read methods measure what has been consumed as the buffer's current position minus that starting
 * position, so reading advances the caller's own buffer. close does nothing and skip reports zero
 * bytes skipped.
 */
package com.video.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Objects;

public class ByteBufferInputStream extends InputStream {


    private ByteBuffer byteBuffer;
    private int limit;
    /**
     * Buffer position when the stream was built; both read methods subtract it from the current
     * position to count consumed bytes.
     */
    private int initPos;

    public  ByteBufferInputStream(ByteBuffer byteBuffer) {
        // The default window is every byte from the current position up to the buffer's limit,
        // e.g. position 10 and limit 50 give a window of 40 bytes.
        this(byteBuffer,byteBuffer.limit() - byteBuffer.position());
    }

    public ByteBufferInputStream(ByteBuffer buffer, int limit){
        this.byteBuffer = buffer;
        this.limit = limit;
        initPos = buffer.position();
    }


    @Override
    public int read() throws IOException {
        // End of stream once limit bytes have been consumed since initPos, or the buffer has none left.
        if(byteBuffer.position() - initPos >= limit || !byteBuffer.hasRemaining()){
            return -1;
        }
        // Masking maps the signed byte to 0..255, so a data byte 0xFF is returned as 255 rather
        // than being taken for end of stream.
        return byteBuffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.read(b, 0 , b.length);
    }
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Objects.requireNonNull(b);
        if(off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if(len == 0){
            return 0;
        }
        if(byteBuffer.position() - initPos >= limit || !byteBuffer.hasRemaining()){
            return -1;
        }
        // At most the bytes left under limit.
        len = Math.min(len, limit - (byteBuffer.position() - initPos));
        // A bulk get copies nothing and throws when the buffer holds fewer than len bytes, which
        // sends control to the byte-by-byte fallback. Example: 100 bytes left in the window, 30
        // left in the buffer, len 64 gives len 64, get throws, the loop copies 30 and 30 is
        // returned.
        boolean underflow = true;
        try {
            byteBuffer.get(b, off, len);
                underflow = false;
        }catch (BufferUnderflowException e){

        }
        if(underflow == false){
            return len;
        }else {
            // The buffer holds fewer bytes than are left under limit: all it holds.
            int remaining = byteBuffer.remaining();
            int i = 0;
            while (i < remaining){
                b[i+off] = byteBuffer.get();
                i++;
            }
            return remaining;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        initPos = 0;
        ((Buffer) byteBuffer).reset();
    }

    @Override
    public void close() throws IOException {
    }
    @Override
    public long skip(long n) throws IOException {
        return 0;
    }

}
