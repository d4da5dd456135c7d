package unnamed;

public final class Event {
    // Event type identifier.
    public int type;
    // Creation time plus the requested delay.
    public long expiresAt;
    // Associated event handler.
    public EventHandler payload;
    // Event-specific data.
    public Object data;

    // Create an event with no delay.
    public Event(int type, EventHandler payload, Object data) {
        this(type, payload, 0L, data);
    }

    // Construct an event whose time lies the given delay after now.
    public Event(int type, EventHandler payload, long delay, Object data) {
        this.type = type;
        this.payload = payload;
        this.data = data;
        // expiresAt is absolute wall-clock time: a delay of 500 at time 1000 gives 1500, and a
        // zero delay equals the creation time.
        this.expiresAt = System.currentTimeMillis() + delay;
    }
}
