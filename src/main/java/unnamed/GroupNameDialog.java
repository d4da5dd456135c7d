/*
 * Confirmation dialog that, on a type 106 message, stores the EditField text under "groupname" on
 * its left action message, and passes every other message to the owner.
 */
package unnamed;

final class GroupNameDialog extends ConfirmDialog {

	GroupNameDialog(FriendRequestPage page, CompositeComponent view, int kind, String leftBtn,
			Message2 leftMsg, String rightBtn, Message2 rightMsg) {
		super(view, 0, leftBtn, leftMsg, rightBtn, rightMsg);
	}

	public final void dispatchEvent(Message2 message) {
		switch (message.type) {
			case 106:
				String groupName = ((EditField) message.getParam("object")).getText();
				this.leftAction.setParam("groupname", groupName);
				break;
			default:
				this.owner.dispatchEvent(message);
		}
	}
}
