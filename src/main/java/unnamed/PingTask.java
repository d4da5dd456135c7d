/*
 * Timer task that, each time it runs, dispatches a LoginWaitPage event with code 2 to that page's
 * owner.
 */
package unnamed;

import java.util.TimerTask;

final class PingTask extends TimerTask {
    private final LoginWaitPage owner;

    PingTask(LoginWaitPage p) {
        this.owner = p;
    }

    @Override
    public final void run() {
        this.owner.getOwner().dispatchEvent(LoginWaitPage.createEvent(this.owner, 2, null));
    }
}
