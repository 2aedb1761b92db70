package net.mivorio.dev260045.app790927;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread until stopped; the screens flip their time label's
 * visibility on each tick to make it blink.
 */
public class BlinkTimer {

    /** Time between two ticks. */
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    /** @param tick run once per period on the main thread while the timer runs */
    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, the first tick one period from now; does nothing if already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    /** Stops ticking; a tick already due does not run. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
