/*
 * Runs timed events on one background thread. addTask keeps the shared vector sorted by expiresAt,
 * and run sleeps on that vector until its head is due, then passes each due event to its payload's
 * handleEvent. The vector is both the lock and the wait/notify monitor, so each change notifies
 * the sleeping thread to work out its wait again. The single instance is created lazily, and its
 * thread starts on the first getInstance.
 */
package unnamed;

import java.util.Vector;

public final class TaskScheduler extends Thread
{
    private Vector tasks = new Vector();
    private static TaskScheduler instance;

    public static TaskScheduler getInstance()
    {
        if(instance == null)
        {
            instance = new TaskScheduler();
            instance.start();
        }
        return instance;
    }

    // keeps the queue ordered by due time
    public final void addTask(final Event task)
    {
        synchronized(tasks)
        {
            if(tasks.size() > 0)
            {
                Event event;
                // Inserts before the first event with a strictly later expiresAt, so equal times
                // keep arrival order: a new 200 added to queue [100, 200] falls through to the
                // end.
                for(int i = 0; i < tasks.size(); i++)
                    if(task.expiresAt < (event = (Event)tasks.elementAt(i)).expiresAt)
                    {
                        tasks.insertElementAt(task, i);
                        // Wakes run so that a new, earlier head cuts short its current timed wait.
                        tasks.notify();
                        return;
                    }

            }
            tasks.addElement(task);
            tasks.notify();
        }
    }

    public final void removeTask(final Event task)
    {
        if(task == null)
            return;
        synchronized(tasks)
        {
            tasks.removeElement(task);
            tasks.notify();
        }
    }

    public final void run()
    {
        try {
            do {
                try {
                    do
                        synchronized(tasks)
                        {
                            if(tasks.size() == 0)
                            {
                                tasks.wait();
                            } else
                            {
                                final long currTime = System.currentTimeMillis();
                                final Event task = (Event)tasks.elementAt(0);
                                if(currTime < task.expiresAt)
                                    tasks.wait(task.expiresAt - currTime);
                                // The wait can end early on notify, so the time is read again and
                                // only events that are actually due run; a head that is not yet
                                // due loops back to wait.
                                final long currTime1 = System.currentTimeMillis();
                                if(tasks.size() > 0)
                                    for(Event event = (Event)tasks.elementAt(0); event != null; event = tasks.size() > 0 ? (Event)tasks.elementAt(0) : null)
                                        if(currTime1 < event.expiresAt)
                                            break;
                                        else
                                        {
                                            // The event is removed before its handler runs, and
                                            // the handler runs with the lock held, so other
                                            // threads' addTask and removeTask block until it
                                            // returns.
                                            tasks.removeElementAt(0);
                                            event.payload.handleEvent(event);
                                        }

                            }
                        }
                    while(true);
                } catch(Exception ex)
                {
                    // a failing task must not stop the scheduler
                }
            } while(true);
        } catch(Exception ex)
        {
            return;
        }
    }
}
