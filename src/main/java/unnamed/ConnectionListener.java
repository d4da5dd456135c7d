/*
 * Callback that receives the Request a server response belongs to.
 */
package unnamed;

public interface ConnectionListener {


  void handleServerResponse(Request connectionEvent);
}
