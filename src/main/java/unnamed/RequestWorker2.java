/*
 * A thread started by its constructor takes ResponseData tasks from pending in FIFO order, waiting
 * on the vector while it is empty. Producers must add tasks and notify while holding its lock.
 * Each task goes to the listener, which must be set first; any exception is swallowed, dropping
 * only that task.
 */
package unnamed;

import java.util.Vector;

public final class RequestWorker2 extends Thread {
	final Vector pending = new Vector(2);
	RecordStoreManager listener;

	public RequestWorker2() {
		start();
	}

	public final void run() {
		try {
			while (true) {
				while (true) {
					ResponseData task;
					try {
						synchronized (this.pending) {
							if (this.pending.size() == 0) {
								this.pending.wait();
								continue;
							}

							task = (ResponseData) this.pending.elementAt(0);
							this.pending.removeElementAt(0);
						}

						// Non-null text takes precedence; otherwise enabled chooses saveRecords
						// over saveRecord.
						if (task.text != null) {
							this.listener.setText(task.code, task.text);
						} else if (task.enabled) {
							this.listener.saveRecords(task.code, task.headers, task.chunks);
						} else {
							this.listener.saveRecord(task.code, task.url, task.body);
						}
					} catch (InterruptedException ignored) {
					} catch (Exception ignored) {
					}
				}
			}
		} catch (Exception e) {
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
