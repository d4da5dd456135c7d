/*
 * Runs as a background thread that repeatedly empties the core's shared pendingContacts collection
 * into an array and hands that batch to core.setAccounts with a start index of 0. The collection
 * is used as the lock for the copy and clear, and as the monitor the thread waits on while it is
 * empty.
 */
package unnamed;

final class MessageDispatcher extends Thread
{
  private final ClientCore core;

  MessageDispatcher(ClientCore core)
  {
    this.core = core;
  }

  // waits for queued contacts and passes them on in batches
  public final void run()
  {
    Contact2[] pendings = null;
    try {
      while (true) {
        try {
          if (pendings == null) {
            // Pausing half a second before each check lets contacts added close together go out as
            // one batch.
            sleep(500L);
            synchronized (this.core.pendingContacts) {
              if (this.core.pendingContacts.size() == 0) {
                // When the collection is empty, the thread blocks until notified on it. The
                // continue then starts over with another sleep before checking again.
                this.core.pendingContacts.wait();
                continue;
              }
              pendings = new Contact2[this.core.pendingContacts.size()];
              this.core.pendingContacts.copyInto(pendings);
              // Copy and clear happen under the same lock, so a contact added meanwhile lands
              // either in this batch or the next.
              this.core.pendingContacts.removeAllElements();
            }
          }

          if (pendings != null && pendings.length > 0)
            this.core.setAccounts(pendings, 0);
          pendings = null;
        }
        catch (InterruptedException e) {
        } catch (Exception e) {
          // A failing batch is dropped, not retried.
          pendings = null;
        }
      }
    }
    catch (Exception e) {
    } catch (Error e) {
      e.printStackTrace();
    }
  }
}
