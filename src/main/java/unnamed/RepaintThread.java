/*
 * Repaints the display's canvas about every 70 ms while running. When paused, it sets itself
 * running again and waits up to one minute or until setRunning(true) notifies it, then resumes.
 */
package unnamed;

/**
 * 显示重画线程
 */
final class RepaintThread extends Thread {
    private boolean running;
    private final MainDisplay paintHost;

    RepaintThread(MainDisplay paintHost) {
        this.paintHost = paintHost;
    }

    public final void run() {
        // Any exception, including an interrupted sleep or wait, silently ends the thread.
        try {
            while (true) {
                if (this.running) {
                    long start = System.currentTimeMillis();
                    this.paintHost.canvas.repaint();
                    long wait;
                    // A 20 ms repaint is followed by a 50 ms sleep; one of 70 ms or more gets no
                    // sleep.
                    if ((wait = System.currentTimeMillis() - start) < 70L) {
                        sleep(70L - wait);
                    }
                } else {
                    // paused: resume after being notified or after one minute
                    this.running = true;
                    synchronized (this) {
                        this.wait(1000L * 60L);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    static void setRunning(RepaintThread thread, boolean running) {
        // Only a true value notifies, so a paused thread wakes early only on resume.
        thread.running = running;
        if (thread.running) {
            synchronized (thread) {
                thread.notify();
            }
        }
    }

}
