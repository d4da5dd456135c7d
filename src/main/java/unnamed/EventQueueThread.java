/*
 * Runs a worker thread that takes Request objects from a shared Vector in arrival order and passes
 * each to the subclass's handleMessage. Producers call enqueue, which appends and wakes the
 * thread; the thread waits only while the queue is empty and stops once running is 0. The cancel
 * methods complete queued requests with code -999 and a null body instead of handling them.
 */
package unnamed;

import java.util.Vector;

public abstract class EventQueueThread extends Thread {
    /**
     * Pending requests; every access to this Vector happens while holding its own monitor.
     */
    private Vector messages;
    public int running = 1;

    public EventQueueThread() {
        this.messages = new Vector(3);
    }

    public final void enqueue(Request message) {
        synchronized(this.messages) {
            this.messages.addElement(message);
            this.messages.notify();
        }
    }

    public void run() {
        try {
            Request message = null;

            while(true) {
                while(this.running != 0) {
                    try {
                        if (message == null) {
                            synchronized(this.messages) {
                                if (this.messages.size() == 0) {
                                    // After a wake-up, continue rechecks running and the queue, so
                                    // waking with nothing queued just waits again.
                                    this.messages.wait();
                                    continue;
                                }

                                message = (Request)this.messages.elementAt(0);
                                this.messages.removeElementAt(0);
                            }
                        }

                        // The handler runs outside the queue lock, so enqueue and the cancel
                        // methods are not blocked while it works.
                        this.handleMessage(message);
                        message = null;
                    } catch (InterruptedException e) {
                    } catch (Exception e) {
                        // A request whose handler throws is dropped, not retried.
                        message = null;
                    }
                }

                return;
            }
        } catch (Exception e) {
        } catch (Error e) {
            e.printStackTrace();
        }

    }

    protected abstract void handleMessage(Request message);

    protected final synchronized void setRunning(int value) {
        this.running = value;
    }

    public void cancelAll() {
        synchronized(this.messages) {
            int index;
            Request message;
            for(index = this.messages.size() - 1; index >= 0; --index) {
                if ((message = (Request)this.messages.elementAt(index)) != null) {
                    message.complete(-999, (byte[])null);
                }
            }

            this.messages.removeAllElements();
        }
    }

    // Cancels every queued message except those of type 104.
    protected final void cancelPending() {
        synchronized(this.messages) {
            int index;
            Request message;
            // Walking from the end means a removal never shifts the entries still to be visited.
            for(index = this.messages.size() - 1; index >= 0; --index) {
                if ((message = (Request)this.messages.elementAt(index)) != null) {
                    if (message.type != 104) {
                        message.complete(-999, (byte[])null);
                        this.messages.removeElement(message);
                    }
                }
            }

        }
    }
}
