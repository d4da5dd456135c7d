package unnamed;

import java.util.Hashtable;

/**
 * One unit of work passed between the pages, the agent and the network workers: a type code, a
 * parameter map, the request it was sent for, and the response code and result that complete it.
 */
public final class Request {
    public int type;
    // Told of the completion; may be null.
    final ConnectionListener handler;
    // The request this one was sent on behalf of.
    public Request parentAction;
    private final Hashtable params;
    private int responseCode;
    private Object result;
    private boolean suspended;

    public Request(int type, Object handler) {
        this.type = type;
        this.handler = (ConnectionListener) handler;
        this.params = new Hashtable();
    }

    public final void setParam(String key, Object value) {
        // A null key or value is dropped, so getParam returns null for it.
        if (key != null && value != null) {
            this.params.put(key, value);
        }
    }

    public final Object getParam(String key) {
        return this.params.get(key);
    }

    /**
     * Stores the code and the result and hands the request to its handler: on the calling thread
     * when the "synchronous" parameter is set, otherwise on a DispatchThread.
     */
    public final void complete(int code, Object result) {
        this.responseCode = code;
        this.result = result;
        if (this.handler != null) {
            if (this.getParam("synchronous") != null) {
                this.handler.handleServerResponse(this);
            } else {
                new DispatchThread(this).start();
            }
        }
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final Object getResult() {
        return this.result;
    }

    public final int getType() {
        return this.type;
    }

    public final Request getParentAction() {
        return this.parentAction;
    }

    public final void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
}
