/*
 * Runs one request's response handler on its own thread, dropping any exceptions it throws and
 * printing errors.
 */
package unnamed;

final class DispatchThread extends Thread {

	private final Request m_Request;
	
	DispatchThread( Request request ) {
		m_Request = request;
	}

	public final void run() {
		try {
			m_Request.handler.handleServerResponse(m_Request);
		} catch (Exception e) {
			// exceptions from the handler are ignored
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
