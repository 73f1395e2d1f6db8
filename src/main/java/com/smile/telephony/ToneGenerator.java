package com.smile.telephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Call progress tones as 8000 Hz, 16 bit, little-endian mono PCM. A tone is the map
 * {name String, freq List of Integer Hz, on Integer ms, off Integer ms}: its frequencies sound
 * together for "on" ms followed by "off" ms of silence, repeated; an "off" of 0 gives a steady
 * tone. Built in are "dial", "ring" and "busy"; the server's "tones" list replaces tones of the
 * same name and adds others.
 */
public class ToneGenerator {

    private static Map tones = defaults();

    private static Map defaults() {
        Map m = new HashMap();
        add(m, "dial", 425, 0, 0);
        add(m, "ring", 425, 1000, 4000);
        add(m, "busy", 425, 500, 500);
        return m;
    }

    private static void add(Map m, String name, int freq, int on, int off) {
        Map tone = new HashMap();
        List freqs = new ArrayList();
        freqs.add(freq);
        tone.put("name", name);
        tone.put("freq", freqs);
        tone.put("on", on);
        tone.put("off", off);
        m.put(name, tone);
    }

    public static void setTones(List list) {
        Map m = defaults();
        for (Iterator itr = list.iterator(); itr.hasNext();) {
            Map tone = (Map) itr.next();
            m.put(tone.get("name"), tone);
        }
        tones = m;
    }

    /**
     * Returns millis ms of the named tone, or null for an unknown name.
     */
    public static byte[] getTone(String name, int millis) {
        Map tone = (Map) tones.get(name);
        if (tone == null)
            return null;
        List freqs = (List) tone.get("freq");
        int on = tone.get("on") == null ? 0 : ((Number) tone.get("on")).intValue();
        int off = tone.get("off") == null ? 0 : ((Number) tone.get("off")).intValue();
        byte[] pcm = new byte[millis * 16];
        double amp = 8000.0 / Math.max(1, freqs.size());
        for (int i = 0; i < millis * 8; i++) {
            double s = 0;
            if (off == 0 || i / 8 % (on + off) < on)
                for (int f = 0; f < freqs.size(); f++)
                    s += amp * Math.sin(2 * Math.PI * ((Number) freqs.get(f)).intValue() * i / 8000);
            int v = (int) Math.round(s);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }
}
