package app.game;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;

/**
 * Static wrappers around audio-focus and socket-option platform calls.
 */
public abstract class AudioHelper {

    public static void noop() {
    }

    public static void requestFocus(AudioManager am, AudioFocusRequest request) {
        // The request result is discarded, so a denied focus request is not reported.
        am.requestAudioFocus(request);
    }

    /** Sets option 4, TCP_KEEPIDLE, at the given level to 15 seconds. */
    public static void setTcpKeepIdle(FileDescriptor fd, int level) throws ErrnoException {
        Os.setsockoptInt(fd, level, 4, 15);
    }

    /** Sets option 5, TCP_KEEPINTVL, at the given level to 5 seconds. */
    public static void setTcpKeepInterval(FileDescriptor fd, int level) throws ErrnoException {
        Os.setsockoptInt(fd, level, 5, 5);
    }

    /** Sets option 6, TCP_KEEPCNT, at the given level to 3 probes. */
    public static void setTcpKeepCount(FileDescriptor fd, int level) throws ErrnoException {
        Os.setsockoptInt(fd, level, 6, 3);
    }

    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        // Transient focus gain that lets other audio keep playing at reduced volume.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }
}
