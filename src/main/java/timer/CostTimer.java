/*
 * Counts up a connection's elapsed time and reports it once a second on the main thread. start
 * reads the stored connect time and posts a tick that reposts itself. pause removes the pending
 * tick. resume reposts it only if start has run, since running is set there and never cleared.
 */
package timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import app.prefs.impl.ContextInitializer;

/**
 * Elapsed time of the current connection, counted from the "connected_time" pref that
 * MainActivity stores on connect. Ticks once a second on the main thread while not paused.
 */
public class CostTimer {
    public interface TickListener {
        void onTick(long costMillis, String text);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TickListener listener;
    private long startTime;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Clamped at zero, so a start time in the future shows 00:00:00 rather than a negative
            // value.
            long cost = Math.max(0L, System.currentTimeMillis() - startTime);
            long seconds = cost / 1000L;
            // Hours do not wrap: 90061 s gives 25:01:01.
            String text = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
            if (listener != null) {
                listener.onTick(cost, text);
            }
            handler.postDelayed(this, 1000L);
        }
    };

    public void start(Context context, TickListener listener) {
        this.listener = listener;
        startTime = new ContextInitializer(context).getLong("connected_time");
        // With no stored time (0 or negative), the count starts from now.
        if (startTime <= 0L) {
            startTime = System.currentTimeMillis();
        }
        running = true;
        // Removing first keeps a repeated start from running two tick chains at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void pause() {
        handler.removeCallbacks(tick);
    }

    public void resume() {
        if (running) {
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }
}
