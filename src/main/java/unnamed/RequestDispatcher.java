/*
 * Turns client messages into HTTP requests and manages the workers that carry them. Messages 100
 * and 101 become HttpRequests in the pending Vector, which is also the monitor that takeRequest
 * waits on and enqueue and abortAll notify. setConnections replaces all workers, activate puts the
 * queue and every worker in state 1, abortAll puts them in 2 and fails each pending listener with
 * -999, and closeConnections sets workers to 0. Message 102 tears down socket workers, while 106
 * and 107 abort and report status 601 or 600 to the core.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RequestDispatcher extends EventQueueThread {

   private final ClientCore core;
   private RequestWorker[] inbound;
   private RequestWorker[] outbound;
   /**
    * Pending requests in arrival order; workers remove them by request id.
    */
   private Vector pending;
   /**
    * Only the first type-100 request after construction is tagged with partialReqFlag, which
    * HeartbeatRequest answers with an empty follow-up request.
    */
   private boolean firstRequest = true;

   public RequestDispatcher(ClientCore core) {
      if(core == null) {
        throw new IllegalArgumentException();
     } else {
        this.core = core;
        this.pending = new Vector(0);
     }
   }

  /**
   * Appends the request and wakes every waiting taker; null throws, and a request whose listener
   * equals that of one already pending is dropped without notice.
   */
  protected final void enqueue(HttpRequest request) {
      if(request == null) {
         throw new IllegalArgumentException("Attempt to add a null connection request!");
      } else {
         synchronized(this.pending) {
            if(this.pending.size() != 0) {
               // a request for a listener that is already queued is dropped
               Request listener;
               for(int i = this.pending.size() - 1; i >= 0; --i) {
                  if((listener = ((HttpRequest)this.pending.elementAt(i)).getListener()) != null && listener.equals(request.getListener())) {
                     return;
                  }
               }

               this.pending.insertElementAt(request, this.pending.size());
            } else {
               this.pending.addElement(request);
            }

            this.pending.notifyAll();
         }
      }
   }

   /**
    * Types 100 and 101 are queued only while running is 1; otherwise the message and its
    * parentAction, if any, complete with -999 at once.
    */
   protected final void handleMessage(Request message) {
      switch(message.type) {
      case 100:
      case 101:
         synchronized(this) {
            if(this.running == 1) {
               message.setParam("synchronous", Boolean.TRUE);
               this.enqueue(this.buildRequest(message));
            } else {
               message.complete(-999, (Object)null);
               Request paired;
               if ((paired = message.parentAction) != null) {
                  paired.complete(-999, (Object)null);
               }
            }

            return;
         }
      case 102:
         boolean needEvent = message.getParam("need_event") != null;
         // Pending requests are failed before socket workers are shut; each close step has its own
         // try so one failure does not skip the rest.
         this.cancelAll();
         SocketRequestWorker socket;
         for(int i = 0; i < this.inbound.length; ++i) {
            if(this.inbound[i] instanceof SocketRequestWorker) {
               (socket = (SocketRequestWorker)this.inbound[i]).connected = false;

               try {
                  if(socket.output != null) {
                     socket.output.close();
                  }
               } catch (Exception e) {
                  ;
               } finally {
                  socket.output = null;
               }

               try {
                  if(socket.receiver != null) {
                     socket.receiver.running = false;
                  }
               } catch (Exception e) {
                  ;
               } finally {
                  socket.receiver = null;
               }

               try {
                  if(socket.connector != null) {
                     socket.connector.close();
                  }
               } catch (Exception e) {
                  ;
               } finally {
                  socket.receiver = null;
               }
            } else if(this.inbound[i] instanceof HeartbeatRequest) {
               // A heartbeat worker only gets its first-request flag reset, so the next heartbeat
               // goes out as an initial request.
               HeartbeatRequest.resetFirstRequest();
            }
         }

         // With need_event set, a type-106 request is queued after the teardown.
         if(needEvent) {
            this.enqueue(new Request(106, (Object)null));
         }
         break;
      case 106:
         this.abortAll();
         this.core.notifyStatus(601, (Object)null);
         break;
      case 107:
         this.abortAll();
         this.core.notifyStatus(600, (Object)null);
      }

   }

   /**
    * Type 100 builds an HttpRequest(2) with a ssic cookie from the presence name, any custom
    * headers and the request_data body; type 101 builds an HttpRequest(1) that gets URL, method,
    * headers and body only if uri is non-empty and method is POST or GET. Any other type yields
    * null. The message becomes the listener, which enqueue uses to drop duplicates.
    */
   private synchronized HttpRequest buildRequest(Request message) {
      HttpRequest request;
      int type;
      String name;
      if((type = message.type) == 100) {
         (request = new HttpRequest(2)).setHeader("Cookie", "ssic=" + this.core.presence.name);
         Hashtable headers;
         if((headers = (Hashtable)message.getParam("custom_headers")) != null) {
            Enumeration keys = headers.keys();

            while(keys.hasMoreElements()) {
               name = (String)keys.nextElement();
               request.setHeader(name, (String)headers.get(name));
            }
         }

         request.setResponseData((byte[])message.getParam("request_data"));
         if(this.firstRequest) {
            this.firstRequest = false;
            message.setParam("partialReqFlag", "");
         }
      } else {
         if(type != 101) {
           return null;
        }

         request = new HttpRequest(1);
         String uri = (String)message.getParam("uri");
         String method = (String)message.getParam("method");
         if((uri != null && !"".equals(uri)) && ("POST".equals(method) || "GET".equals(method))) {
            Hashtable headers = (Hashtable)message.getParam("custom_headers");

            request.setUrl(uri);
            request.setMethod(method);
            if(headers != null) {
               Enumeration keys = headers.keys();

               while(keys.hasMoreElements()) {
                  name = (String)keys.nextElement();
                  request.setHeader(name, (String)headers.get(name));
               }
            }

            request.setResponseData((byte[])message.getParam("request_data"));
         }
      }

      request.setListener(message);
      return request;
   }

   /**
    * Returns the value found by core.findAccount(key, 10), or an empty string when there is none.
    */
   protected final String lookupValue(String key) {
      KeyValue entry;
      return (entry = (KeyValue)this.core.findAccount(key, 10)) == null?"":entry.value;

   }

   /**
    * Concatenates a fixed prefix, the presence id and the last activity time; only a renewing call
    * moves lastActivity to now, so later non-renewing tokens repeat that timestamp.
    */
   public final String buildToken(boolean renew) {
      ClientCore client = this.core;
      StringBuffer token = new StringBuffer(16);
      if(renew) {
         client.lastActivity = System.currentTimeMillis();
      }

      token.append("xz4BBcV");
      token.append(client.presence.getId());
      token.append(client.lastActivity);
      return token.toString();
   }

   /**
    * Delivers server data to the core as a type-103 message on the caller's thread, bypassing the
    * pending queue.
    */
   protected final void sendServerData(byte[] data) {
      Request message;
      (message = new Request(103, (Object)null)).setParam("server_data", data);
      this.core.handleMessage(message);
   }

   // blocks until a request with the given id is queued, then removes and returns it
   protected final HttpRequest takeRequest(int requestId) {
      HttpRequest request = null;

      // Each wakeup rescans the whole queue; interrupts are swallowed, so the call returns only
      // once a matching id appears.
      while(true) {
         int size;
         synchronized(this.pending) {
           size = this.pending.size();

            for(int i = 0; i < size; ++i) {
              request = (HttpRequest)this.pending.elementAt(i);
               if(request.getRequestId() == requestId) {
                  this.pending.removeElementAt(i);
                  break;
               }

               // Cleared so a non-matching last element is not returned as a match.
               request = null;
            }

            if(request != null) {
               return request;
            }

            try {
               this.pending.wait();
            } catch (InterruptedException e) {
               ;
            }
         }
      }
   }

   /**
    * Old workers are closed first; inbound listeners become socket or heartbeat workers, outbound
    * ones plain HTTP workers, and other types leave null slots. Empty arrays, or any exception
    * while building, are handled as message 106: abort and status 601.
    */
   public final synchronized void setConnections(Listener[] inboundListeners, Listener[] outboundListeners) {
      this.closeConnections();

      try {
         if(inboundListeners.length == 0 || outboundListeners.length == 0) {
           throw new IllegalArgumentException();
        }

         this.inbound = new RequestWorker[inboundListeners.length];

         int i;
         for(i = this.inbound.length - 1; i >= 0; --i) {
            if(inboundListeners[i] instanceof ConnectionProvider) {
               this.inbound[i] = new SocketRequestWorker(this, (ConnectionProvider)inboundListeners[i]);
            } else if(inboundListeners[i] instanceof HttpConnection2) {
               this.inbound[i] = new HeartbeatRequest(this, (HttpConnection2)inboundListeners[i]);
            }
         }

         this.outbound = new RequestWorker[outboundListeners.length];

         for(i = this.outbound.length - 1; i >= 0; --i) {
            if(outboundListeners[i] instanceof HttpConnection2) {
               this.outbound[i] = new HttpRequestWorker(this, (HttpConnection2)outboundListeners[i]);
            }
         }

      } catch (Exception e) {
         this.handleMessage(new Request(106, (Object)null));
      }
   }

   /**
    * Marks the queue and each non-null worker as state 2, wakes waiting takers, then completes
    * every pending listener and its parentAction with -999 before clearing the queue.
    */
   private synchronized void abortAll() {
      this.setRunning(2);
      int i;
      if(this.inbound != null) {
         for(i = this.inbound.length - 1; i >= 0; --i) {
            if(this.inbound[i] != null) {
               this.inbound[i].setState(2);
            }
         }
      }

      if(this.outbound != null) {
         for(i = this.outbound.length - 1; i >= 0; --i) {
            if(this.outbound[i] != null) {
               this.outbound[i].setState(2);
            }
         }
      }

      synchronized(this.pending) {
         this.pending.notifyAll();

         for(i = this.pending.size() - 1; i >= 0; --i) {
            Request listener;
            if((listener = ((HttpRequest)this.pending.elementAt(i)).getListener()) != null) {
               System.out.println("Refusing request..." + listener.type);
               listener.complete(-999, (Object)null);
               Request paired;
               if ((paired = listener.parentAction) != null) {
                  System.out.println(paired.type);
                  paired.complete(-999, (Object)null);
               }
            }
         }

         this.pending.removeAllElements();
      }
   }

   public final synchronized void activate() {
     setRunning(1);
      int i;
      if(this.inbound != null) {
         for(i = this.inbound.length - 1; i >= 0; --i) {
            if(this.inbound[i] != null) {
               this.inbound[i].setState(1);
            }
         }
      }

      if(this.outbound != null) {
         for(i = this.outbound.length - 1; i >= 0; --i) {
            if(this.outbound[i] != null) {
               this.outbound[i].setState(1);
            }
         }
      }

   }

   /**
    * Sets each worker to state 0 and drops it; a failure in setState, including on a null slot, is
    * swallowed and the slot is still cleared.
    */
   private synchronized void closeConnections() {
      int i;
      if(this.inbound != null) {
         for(i = this.inbound.length - 1; i >= 0; --i) {
            try {
               this.inbound[i].setState(0);
            } catch (Exception e) {
               ;
            } finally {
               this.inbound[i] = null;
            }
         }

         this.inbound = null;
      }

      if(this.outbound != null) {
         for(i = this.outbound.length - 1; i >= 0; --i) {
            try {
               this.outbound[i].setState(0);
            } catch (Exception e) {
               ;
            } finally {
               this.outbound[i] = null;
            }
         }

         this.outbound = null;
      }

   }

   /**
    * Unlike abortAll, keeps the running state and workers and completes only the pending
    * listeners, not their parentActions.
    */
   public final void cancelAll() {
      super.cancelAll();
      synchronized(this.pending) {
         Request listener;
         for(int i = this.pending.size() - 1; i >= 0; --i) {
            if((listener = ((HttpRequest)this.pending.elementAt(i)).getListener()) != null) {
              listener.complete(-999, (Object)null);
            }
         }

         this.pending.removeAllElements();
      }
   }

}
