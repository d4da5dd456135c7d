package unnamed;

public final class HeartbeatRequest extends HttpRequestWorker {

    private static boolean initialRequest = true;

    public HeartbeatRequest(RequestDispatcher connection, HttpConnection2 session) {
        super(connection, session);
    }

    protected final void processRequest(HttpRequest req) {
        StringBuffer url = new StringBuffer(this.connection.lookupValue(Constants.SERVER_URL));
        url.append("/ht/sd.aspx?p=999&t=");

        // A request already marked with firstReqFlag is treated as initial again, so a retry keeps
        // the i flag and gets a renewed token.
        if (!initialRequest && req.getHeader("firstReqFlag") == null) {
            req.setHeader("Pragma", this.connection.buildToken(false));
            url.append('s');
        } else {
            url.append('i');
            req.setHeader("firstReqFlag", "");
            req.setHeader("Pragma", this.connection.buildToken(true));
            initialRequest = false;
        }

        url.append("&");
        url.append(System.currentTimeMillis());
        req.setUrl(url.toString());
        req.setMethod("POST");
        super.processRequest(req);

        try {
            // Pauses this worker for a second after each request; an interrupt just ends the pause
            // early.
            this.sleep(1000L);
        } catch (InterruptedException e) {
            ;
        }

    }

    public final synchronized void start() {
        super.start();
    }

    /**
     * 200 and 206 pass the post data on as server data; 202 whose body parses as 405 resends an
     * initial request with a new token or acknowledges otherwise; 502 on a URL containing s=t
     * requeues the response data as a synchronous type-100 request.
     */
    public final void dispatchResult(HttpRequest req) {
        if (req.getResponseCode() != 200 && req.getResponseCode() != 206) {
            if (req.getResponseCode() == 202) {
                try {
                    if (Integer.parseInt(new String(req.getPostData(), "ASCII")) == 405) {
                        if (req.getHeader("firstReqFlag") != null) {
                            req.setHeader("Pragma", this.connection.buildToken(true));
                            this.connection.enqueue(req);
                        } else {
                            this.sendAck();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (req.getResponseCode() == 502) {
                if (req.getUrl().indexOf("s=t") != -1) {
                    Request retry = new Request(100, (Object)null);
                    retry.setParam("request_data", req.getResponseData());
                    retry.setParam("synchronous", Boolean.TRUE);
                    this.connection.enqueue(retry);
                }
            } else {
                super.dispatchResult(req);
            }
        } else if (req.getPostData() != null) {
            this.connection.sendServerData(req.getPostData());
        }

        Request listener;
        if ((listener = req.getListener()) != null && listener.getParam("partialReqFlag") != null) {
            Request followUp = new Request(100, (Object)null);
            followUp.setParam("request_data", new byte[0]);
            followUp.setParam("synchronous", Boolean.TRUE);
            followUp.setParam("partialReqFlag", "");
            this.connection.enqueue(followUp);
        }

    }

    protected final int getMaxAttempts() {
        return 2;
    }

    protected final void setState(int state) {
        super.setState(state);
        initialRequest = true;
    }

    protected static void resetFirstRequest() {
        initialRequest = true;
    }

}
