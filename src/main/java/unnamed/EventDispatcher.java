package unnamed;

import java.lang.ref.WeakReference;
import java.util.Vector;

/** Thread to delay dispatching of events until a conveneint point in time. */
public final class EventDispatcher extends Thread {
  /**
   * Constructor.
   *
   */
  protected EventDispatcher() {
    // Listener vectors must exist before the thread starts, so run never indexes a null slot.
    initListeners();
    start();
  }

  /**
   * Enqueues an event for dispatch.
   *
   * @param typeArg
   *          the event type.
   * @param event
   *          the event number, that is, the listener type.
   * @param data
   *          the event data associated with the event.
   * @param source
   *          the source listener, where known. If <code>null</code>, the event
   *          is dispatched to all listeners.
   */
  protected final void enqueue(
      final int typeArg,
      final int event,
      final StorableItem data,
      final ItemListener source) {
    DispatchTask task = new DispatchTask(typeArg, event, data, source);

    // notify wakes the run loop, which waits on this same queue when it is empty.
    synchronized (queue) {
      queue.addElement(task);
      queue.notify();
    }
  }

  /**
   * Enqueues an event for dispatch.
   *
   * @param type
   *          the event type.
   * @param event
   *          the event number, that is, the listener type.
   * @param data
   *          the array of event data.
   * @param source
   *          the source listener, where known. If <code>null</code>, the event
   *          is dispatched to all listeners.
   */
  protected final void enqueueAll(
      final int type,
      final int event,
      final StorableItem[] data,
      final ItemListener source) {
    // A null array is dropped unless the type is 3, which may be dispatched with null data.
    if (data == null && type != 3) {
      // ignore
      return;
    }
    DispatchTask task = new DispatchTask(type, event, data, source);
    synchronized (queue) {
      queue.addElement(task);
      queue.notify();
    }
  }

  /** Queue of <tt>DispatchTask</tt> objects, pending dispatch. */
  private final Vector queue = new Vector(2);
  /**
   * Vectors of <tt>WeakReference</tt>-wrapped listeners, by event.
   */
  final Vector[] listenersByType = new Vector[21];

  /**
   * initListeners.
   */
  private void initListeners() {
    // Event ids 0..20 get a slot. A task with any other id throws in run, and the catch there
    // drops it.
    for (int i = 0; i <= 20; i++) {
      listenersByType[i] = new Vector(2);
    }
  }

  /**
   * run.
   */
  public final void run() {
    try {
      for (;;) {
        try {
          DispatchTask task;

          synchronized (queue) {
            if (queue.size() == 0) {
              // After waking, the loop re-checks the size rather than assuming an element is
              // present.
              queue.wait();
              continue;
            }
            task = (DispatchTask) queue.elementAt(0);

            // Tasks are taken from the front, so events are delivered in the order they were
            // enqueued.
            queue.removeElementAt(0);
          }
          Vector listeners = listenersByType[task.listenerId];
          // Listeners are called while this vector's lock is held, so registering on the same
          // event from another thread blocks until dispatch finishes.
          synchronized (listeners) {
            // The loop walks backwards so removing a cleared WeakReference does not skip the next
            // entry.
            for (int i = listeners.size() - 1; i >= 0; i--) {
              final ItemListener candidate = (ItemListener) ((WeakReference) 
                  listeners.elementAt(i)).get();
              if (candidate == null) {
                listeners.removeElementAt(i);
                continue;
              }
              // A null target broadcasts to every live listener. Otherwise only that one listener
              // is called.
              if (task.listener == null || task.listener == candidate) {
                if (task.useSingle) {
                  candidate.onItemAction(
                      task.value, 
                      task.listenerId, task.type);
                } else {
                  candidate.onItemsAction(
                      task.values, 
                      task.listenerId, task.type);
                }
              }
            }
          }
        } catch (InterruptedException e) {
        } catch (Exception e) {
          // ensure no exceptions are thrown into the abyss
        }
      }
    } catch (Exception e) {
    } catch (Error e) {
      e.printStackTrace();
    }
  }
}
