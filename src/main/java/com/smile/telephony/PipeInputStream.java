package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reading end of an in-memory pipe carrying a call's audio from one thread to another; a
 * PipeOutputStream connected to it writes into it. It holds at most 2 s of 8000 Hz 16 bit mono
 * audio: when the writer runs ahead of the reader the oldest bytes are dropped, so the writer
 * never blocks. A read waits for data up to the read timeout and returns 0 if none came, which the
 * audio players take as "no data" and fill with noise. It returns -1 once the writer has closed
 * the pipe and all bytes are read, or once this stream is closed.
 */
public class PipeInputStream extends InputStream {

    private static final int CAPACITY = 32000;
    /** ms a read waits for data before it returns 0 */
    private static final int TIMEOUT = 10;

    private final byte[] buffer = new byte[CAPACITY];
    private int head, count;
    private final int minBufferSize;
    private boolean writerClosed, closed;

    /**
     * @param minBufferSize buffered bytes below which queued audio is kept (e.g. 320, two 10 ms
     *        frames at 8000 Hz)
     */
    public PipeInputStream(int minBufferSize) {
        this.minBufferSize = minBufferSize;
    }

    public int getMinBufferSize() {
        return minBufferSize;
    }

    synchronized void receive(byte[] b, int off, int len) throws IOException {
        if (closed || writerClosed)
            throw new IOException("Pipe closed");
        if (len >= CAPACITY) {
            off += len - CAPACITY;
            len = CAPACITY;
            head = count = 0;
        }
        int drop = count + len - CAPACITY;
        if (drop > 0) {
            head = (head + drop) % CAPACITY;
            count -= drop;
        }
        int tail = (head + count) % CAPACITY;
        int n = Math.min(len, CAPACITY - tail);
        System.arraycopy(b, off, buffer, tail, n);
        System.arraycopy(b, off + n, buffer, 0, len - n);
        count += len;
        notifyAll();
    }

    synchronized void closeWriter() {
        writerClosed = true;
        notifyAll();
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        while ((n = read(b, 0, 1)) == 0)
            ;
        return n == -1 ? -1 : b[0] & 0xff;
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        long end = System.currentTimeMillis() + TIMEOUT;
        while (count == 0 && !closed && !writerClosed) {
            long wait = end - System.currentTimeMillis();
            if (wait <= 0)
                return 0;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (count == 0 || closed)
            return -1;
        int n = Math.min(len, count);
        int first = Math.min(n, CAPACITY - head);
        System.arraycopy(buffer, head, b, off, first);
        System.arraycopy(buffer, 0, b, off + first, n - first);
        head = (head + n) % CAPACITY;
        count -= n;
        return n;
    }

    public synchronized int available() {
        return count;
    }

    public synchronized void close() {
        closed = true;
        count = 0;
        notifyAll();
    }
}
