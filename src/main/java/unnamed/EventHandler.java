/*
 * Declares the single callback through which an Event is handed to a handler.
 */
package unnamed;

public  interface EventHandler {

    public abstract void  handleEvent(Event event);
}
