/*
 * Runs one of two timed loops chosen by the action string; any other action does nothing. The
 * invite loop locks the static sink, which must be set through setSink first, because
 * synchronizing on a null sink throws NullPointerException.
 */
package unnamed;

public final class InviteThread extends Thread {
  public static Session sink;
  private ClientCore sender;
  private String action;
  private int maxIterations = 60;

  public InviteThread(final String action, final ClientCore sender) {
    this.action = action;
    this.sender = sender;
  }

  public final void run() {
    if ("invite".equals(action)) {
      StorableItem item;
      if ((item = sender.findAccount(Constants.KEY_INVITE_LIMIT, 10)) != null) {
        final KeyValue entry = (KeyValue) item;
        if (!CommonUtils.isBlank(entry.value)) {
          maxIterations = Integer.parseInt(entry.value);
        }
      }
      int iterationCount = 0;
      // Each pass sleeps 2 s, so the default 60 gives 30 passes and a stored limit of 20 gives 10,
      // about the limit in seconds. An interrupted sleep does not count as a pass.
      while (iterationCount < maxIterations / 2) {
        synchronized (sink) {
          final String[] keys = sink.getKeys();
          for (int i = 0; i < keys.length; i++) {
            sink.getEntry(keys[i]);
          }
        }
        try {
          sleep(2000);
          iterationCount++;
        } catch (InterruptedException e) {
          // ignore
        }
      }
    } else if ("recieve".equals(action)) {
      boolean wait = true;
      int iterationCount = 1;
      // Request 224 is queued every 10 s. The counter starts at 1, so after five requests it
      // reaches 6, request 223 is queued once and the loop ends.
      for (;wait;) {
        Request request
            = new Request(224, null);
        request.setParam(
            "callid", Long.toString(0));
        request.setParam(
            "cseqid", Integer.toString(0));
        request.setParam("uri", null);
        sender.enqueue(request);
        try {
          sleep(10000);
        } catch (InterruptedException e) {
          // ignore
        }
        iterationCount++;
        if (iterationCount > 5) {
          wait = false;
          Request terminationRequest
              = new Request(223, null);
          sender.enqueue(terminationRequest);
        }
      }
    }
  }

  public static void setSink(Session sessionArg) {
    sink = sessionArg;
  }
}
