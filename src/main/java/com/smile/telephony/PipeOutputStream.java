package com.smile.telephony;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writing end of an in-memory audio pipe: what is written here is read from the connected
 * PipeInputStream. Closing it ends the pipe: the reader gets the rest and then end of stream.
 */
public class PipeOutputStream extends OutputStream {

    private final PipeInputStream sink;

    public PipeOutputStream(PipeInputStream sink) {
        this.sink = sink;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        sink.receive(b, off, len);
    }

    public void close() {
        sink.closeWriter();
    }
}
