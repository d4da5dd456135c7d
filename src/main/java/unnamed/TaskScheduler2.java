package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The agent's timer thread: re-issues the registration keep-alive (Request 303) and the keep-alive
 * of watched sessions (Request 327) when they fall due, and hands presence notes to the next
 * keep-alive.
 */
final class TaskScheduler2 extends Thread {

    // The id under which the keep-alive reply is acknowledged (no session).
    static final long noId = -1L;

    private final ClientCore core;
    private boolean running = true;
    // The scheduled registration keep-alive; keepAliveId is noId when none is scheduled.
    private long keepAliveId = noId;
    private int keepAliveSeq;
    private long keepAliveDue;
    // Watched sessions: call id (Long) to Session and to due time (Long).
    private final Hashtable sessions = new Hashtable();
    private final Hashtable sessionDue = new Hashtable();
    // Notes waiting to go out with a keep-alive; sentNote is the one sent and not yet acknowledged.
    private final Vector notes = new Vector();
    private String sentNote;

    TaskScheduler2(ClientCore core) {
        this.core = core;
    }

    /**
     * The next keep-alive goes out after seconds, in the dialog callId with sequence cseq.
     */
    final synchronized void scheduleKeepAlive(long callId, int seconds, int cseq) {
        this.keepAliveId = callId;
        this.keepAliveSeq = cseq;
        this.keepAliveDue = System.currentTimeMillis() + seconds * 1000L;
        this.notify();
    }

    // Drops the scheduled keep-alive.
    final synchronized void clear() {
        this.keepAliveId = noId;
        this.notify();
    }

    // The session's keep-alive goes out after seconds.
    final synchronized void watchSession(long callId, int seconds, Session session) {
        Long key = new Long(callId);
        this.sessions.put(key, session);
        this.sessionDue.put(key, new Long(System.currentTimeMillis() + seconds * 1000L));
        this.notify();
    }

    // Stops the keep-alive of the session or of the registration with this call id.
    final synchronized void cancelById(long callId) {
        Long key = new Long(callId);
        this.sessions.remove(key);
        this.sessionDue.remove(key);
        if (this.keepAliveId == callId) {
            this.keepAliveId = noId;
        }
        this.notify();
    }

    final synchronized void addNote(String note) {
        this.notes.addElement(note);
        this.notify();
    }

    // A keep-alive was answered with 200; with noId this acknowledges the note it carried.
    final synchronized void enqueue(long callId) {
        if (callId == noId && this.sentNote != null) {
            this.notes.removeElement(this.sentNote);
            this.sentNote = null;
        }
    }

    final synchronized void stopScheduler() {
        this.running = false;
        this.notify();
    }

    public final void run() {
        try {
            while (true) {
                Vector due = new Vector();
                synchronized (this) {
                    if (!this.running) {
                        return;
                    }
                    long now = System.currentTimeMillis();
                    long next = Long.MAX_VALUE;
                    if (this.keepAliveId != noId) {
                        if (this.keepAliveDue <= now) {
                            due.addElement(this.keepAliveRequest());
                            this.keepAliveId = noId;
                        } else {
                            next = this.keepAliveDue;
                        }
                    }
                    Enumeration keys = this.sessionDue.keys();
                    while (keys.hasMoreElements()) {
                        Long key = (Long) keys.nextElement();
                        long time = ((Long) this.sessionDue.get(key)).longValue();
                        if (time <= now) {
                            Request request = new Request(327, null);
                            request.setParam("callid", key);
                            request.setParam("uri", ((Session) this.sessions.get(key)).getPrimaryKey());
                            due.addElement(request);
                        } else if (time < next) {
                            next = time;
                        }
                    }
                    for (int i = 0; i < due.size(); i++) {
                        Request request = (Request) due.elementAt(i);
                        if (request.type == 327) {
                            this.sessions.remove(request.getParam("callid"));
                            this.sessionDue.remove(request.getParam("callid"));
                        }
                    }
                    if (due.isEmpty()) {
                        if (next == Long.MAX_VALUE) {
                            this.wait();
                        } else {
                            this.wait(next - now);
                        }
                    }
                }
                for (int i = 0; i < due.size(); i++) {
                    this.core.enqueue((Request) due.elementAt(i));
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * The due keep-alive: with a note waiting, it carries the note ("object") and goes out in the
     * agent's login dialog ("attributes"); otherwise in the scheduled dialog and sequence.
     */
    private Request keepAliveRequest() {
        Request request = new Request(303, null);
        if (!this.notes.isEmpty()) {
            this.sentNote = (String) this.notes.elementAt(0);
            request.setParam("object", this.sentNote);
            request.setParam("attributes", "true");
        } else {
            request.setParam("callid", new Long(this.keepAliveId));
            request.setParam("cseqid", new Integer(this.keepAliveSeq));
        }
        return request;
    }
}
