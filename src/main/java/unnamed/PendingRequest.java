/*
 * Holds a URL together with a boolean flag given at construction.
 */
package unnamed;

final class PendingRequest {
   boolean connected;
   String url;

   public PendingRequest(PopupMenu menu, String url, boolean connected) {
      this.url = url;
      this.connected = connected;
   }
}
