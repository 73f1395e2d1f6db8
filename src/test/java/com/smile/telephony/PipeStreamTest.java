package com.smile.telephony;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

public class PipeStreamTest {

    @Test
    public void pipeCarriesBytesInOrderAndEndsAtClose() throws Exception {
        final PipeInputStream in = new PipeInputStream(320);
        final PipeOutputStream out = new PipeOutputStream(in);
        final byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        Thread writer = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < data.length; i += 160) {
                        out.write(data, i, Math.min(160, data.length - i));
                        Thread.sleep(1);
                    }
                    out.close();
                } catch (Exception e) {
                }
            }
        };
        writer.start();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] b = new byte[100];
        for (int n; (n = in.read(b, 0, b.length)) != -1;)
            got.write(b, 0, n);
        assertArrayEquals(data, got.toByteArray());
        assertThrows(java.io.IOException.class, () -> out.write(1));
    }
}
