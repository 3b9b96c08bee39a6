/*
 * Gives Java Sound a mixer, so that MMAPI's MIDI player in MicroEmulator can open an output line
 * on a machine without a sound device. The mixer and each line it hands out are dynamic proxies
 * that answer a handful of methods by name and give false, zero or null for the rest. A line
 * remembers its format and whether it is open and running. Its write sleeps for as long as the
 * bytes would take to play, then reports them all as written.
 */
package game;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for machines without one, so that MMAPI's MIDI player can open its line in the
 * tests: the line takes audio as fast as it would play and drops it.
 */
public final class NullAudio extends MixerProvider {
    /**
     * The empty anonymous subclass is needed because the constructor of Mixer.Info is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "drops what it plays", "1") {
    };
    private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[]{Mixer.class}, (proxy, method, args) -> {
        switch (method.getName()) {
            case "getMixerInfo":
                return INFO;
            case "getLine":
                // Each getLine call builds a new line with its own state, whatever Line.Info is
                // asked for.
                return line();
            case "isLineSupported":
                return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
            case "getSourceLineInfo":
                // With no argument it offers one source-line info with no format; given a
                // Line.Info, it echoes that one back.
                return args == null ? new Line.Info[]{new DataLine.Info(SourceDataLine.class, null)} : new Line.Info[]{(Line.Info) args[0]};
            case "getMaxLines":
                // -1 is Java Sound's NOT_SPECIFIED, read here as no limit on open lines.
                return -1;
            default:
                return empty(method.getReturnType());
        }
    });

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return MIXER;
    }

    private static SourceDataLine line() {
        // Single-element arrays let the lambda change its captured state: the format, and the open
        // and running flags.
        AudioFormat[] format = {null};
        boolean[] state = {false, false};
        return (SourceDataLine) Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[]{SourceDataLine.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "open":
                    // Opening without a format assumes 44100 Hz, 16-bit, two channels, signed and
                    // little-endian.
                    format[0] = args == null ? new AudioFormat(44100, 16, 2, true, false) : (AudioFormat) args[0];
                    state[0] = true;
                    return null;
                case "close":
                    state[0] = false;
                    return null;
                case "start":
                case "stop":
                    state[1] = method.getName().equals("start");
                    return null;
                case "isOpen":
                    return state[0];
                case "isRunning":
                case "isActive":
                    return state[1];
                case "getFormat":
                    return format[0];
                case "getBufferSize":
                case "available":
                    // Reporting 4096 bytes free on every call means a writer never waits for
                    // space.
                    return 4096;
                case "write":
                    // args[2] is the byte count. For example, 4096 bytes at 4 bytes per frame and
                    // 44100 frames per second sleep 4096000 / 176400 = 23 ms, so playback keeps
                    // real time.
                    Thread.sleep((int) ((Integer) args[2] * 1000L / (format[0].getFrameSize() * (long) format[0].getFrameRate())));
                    return args[2];
                case "getLineInfo":
                    return new DataLine.Info(SourceDataLine.class, format[0]);
                case "getControls":
                    return new javax.sound.sampled.Control[0];
                default:
                    return empty(method.getReturnType());
            }
        });
    }

    /**
     * The default answer by return type for methods not handled above; object and void returns get
     * null.
     */
    private static Object empty(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        return null;
    }
}
