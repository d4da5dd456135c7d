/*
 * Checks user idleness once a second. While input is locked or the home page is not logged in, it
 * keeps the last input time current. Otherwise, after more than 180 seconds without input, it
 * turns on key logging, sends key "0" and waits on itself until notified.
 */
package unnamed;

final class HeartbeatThread extends Thread {
	private final Palette owner;

	HeartbeatThread(Palette owner) {
		this.owner = owner;
	}

	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		while (true) {
			try {
				if (Palette.isInputLocked(owner)
						|| !((PrinofenHomePage) Palette.getScreen(owner))
								.isLoggedIn()) {
					Palette.setLastInputTime(owner, System.currentTimeMillis());
				} else {
					long lastActivity = Palette.getLastInputTime(owner);
					if (System.currentTimeMillis() - lastActivity > 180000L) {
						synchronized (this) {
							Palette.setKeyLogEnabled(owner, true);
							Palette.sendKeyEventFor(owner, "0");
							wait();
						}
					} else
						Palette.setKeyLogEnabled(owner, false);
				}
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
