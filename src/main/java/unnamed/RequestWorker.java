/*
 * Runs a background thread that takes HttpRequests from the RequestDispatcher, has the subclass
 * send them and reports each outcome to the request's listener. The thread starts in the
 * constructor; state, guarded by this object's monitor, pauses the loop at 2, resumes it through
 * setState(1) and ends it at 0. When the subclass reports no network, the worker posts notice 219
 * and pauses. It keeps the request for after the resume unless the listener has a parent action,
 * which is failed with -999 instead. Failures also send request 106 to the dispatcher; sendAck
 * sends 107.
 */
package unnamed;

import java.io.IOException;

abstract class RequestWorker extends Thread {
    protected final RequestDispatcher connection;
    // 0 = stopped, 1 = running, 2 = paused
    private int state = 1;

    public RequestWorker(RequestDispatcher dispatcher) {
        // A null dispatcher is rejected before the thread starts.
        if ((this.connection = dispatcher) == null) {
            throw new IllegalArgumentException("Available network module and connection request pool instance are required!~");
        } else {
            this.start();
        }
    }

    public void dispatchResult(HttpRequest request) {
        Request listener;
        if ((listener = request.getListener()) != null) {
            listener.complete(request.getResponseCode(), request.getPostData());
        }
    }

    public void run() {
        HttpRequest request = null;

        while(true) {
            // The loop ends only at state 0; while paused it waits on this object until
            // setState(1) notifies it, then continue rechecks the state.
            while(this.state != 0) {
                synchronized(this) {
                    if (this.state == 2) {
                        try {
                            this.wait();
                            continue;
                        } catch (InterruptedException e) {
                        }
                    }
                }

                try {
                    if (request == null) {
                        // A request held over from a pass without network is reused instead of
                        // taking a new one.
                        request = this.connection.takeRequest(this.getMaxAttempts());
                    }

                    if (!this.isNetworkAvailable()) {
                        Request notice = new Request(219, (Object)null);
                        PrinofenContext.getPrinofenAgent().enqueue(notice);
                        this.state = 2;
                        Request listener = request.getListener();
                        Request linked;
                        if (listener != null && (linked = listener.parentAction) != null) {
                            linked.complete(-999, (byte[])null);
                            request = null;
                        }

                        this.reportFailure();
                        PrinofenContext.getPrinofenAgent().addPayment("1200", "120000001", 4, 900, "connect timeout");
                    } else {
                        if (request != null) {
                            this.processRequest(request);
                        }

                        request = null;
                    }
                } catch (Exception e) {
                    // Any exception while taking or processing drops the current request, and the
                    // loop carries on.
                    request = null;
                    continue;
                }
            }

            return;
        }
    }

    protected void setState(int newState) {
        synchronized(this) {
            // Only a change to 1 does more: it starts the thread if it is not alive and otherwise
            // wakes the paused loop.
            if (this.state != newState) {
                if ((this.state = newState) == 1) {
                    if (!this.isAlive()) {
                        this.start();
                    } else {
                        this.notify();
                    }
                }
            }

        }
    }

    protected abstract boolean isNetworkAvailable();

    protected abstract int getMaxAttempts();

    /**
     * Every outcome ends in dispatchResult. A SecurityException pauses the worker and sets -998;
     * any other throwable pauses it, sets 901 and posts request 106.
     */
    protected synchronized void processRequest(HttpRequest request) {
        try {
            this.sendRequest(request, 1);
        } catch (SecurityException e) {
            this.setState(2);
            request.setResponseCode(-998);
        } catch (Error e) {
            this.setState(2);
            request.setResponseCode(901);
            this.reportFailure();
        } catch (Exception e) {
            this.setState(2);
            request.setResponseCode(901);
            this.reportFailure();
        }

        this.dispatchResult(request);
    }

    protected abstract void sendRequest(HttpRequest request, int retries) throws IOException;

    protected final void sendAck() {
        Request ack = new Request(107, (Object)null);
        this.connection.enqueue(ack);
    }

    private void reportFailure() {
        Request failure = new Request(106, (Object)null);
        this.connection.enqueue(failure);
    }
}
