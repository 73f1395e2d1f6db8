/* Stand-in for the desktop sound card: a Java Sound mixer provider for machines without sound hardware. */
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers the mixer MAIN always and the mixer SECOND while setSecondPresent(true) is in force, so
 * that a device appearing and going away can be seen.
 */
public class StandinMixerProvider extends MixerProvider {
    public static final String MAIN = "Standin Sound Card";
    public static final String SECOND = "Standin Headset";

    private static final StandinMixer main = new StandinMixer(MAIN);
    private static final StandinMixer second = new StandinMixer(SECOND);
    private static volatile boolean secondPresent;

    public static void setSecondPresent(boolean present) {
        secondPresent = present;
    }

    /** The stand-in mixer of that name (MAIN or SECOND), present or not. */
    public static StandinMixer mixer(String name) {
        return SECOND.equals(name) ? second : main;
    }

    public Mixer.Info[] getMixerInfo() {
        if (secondPresent)
            return new Mixer.Info[] {main.getMixerInfo(), second.getMixerInfo()};
        return new Mixer.Info[] {main.getMixerInfo()};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (main.getMixerInfo().equals(info))
            return main;
        if (secondPresent && second.getMixerInfo().equals(info))
            return second;
        throw new IllegalArgumentException("not a stand-in mixer: " + info);
    }
}
