/*
 * Lets the user pick an emoticon from a grid and returns it to the page that opened this one. In
 * UI mode the face is inserted into the caller's chat text buffer at a given position and the
 * whole text is sent back; otherwise the face alone is sent. Event 119 acts like the left key.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class FaceChoosePage extends ChatPanel {

	/** 表情图片网格 */
	private IconGrid faceGrid;

	private boolean fromUiMode;

	/** 上屏返回页面 */
	private ChatPanel returnPage;

	private Integer insertPosition;

	private StringBuffer chatText;

	private Integer maxLength;

	public FaceChoosePage(CompositeComponent panel, int x, int y, int width, int height, Object params) {
		super(panel, x, y, width, height, "飞信表情");
		Hashtable table;
		table = (Hashtable) params;
		this.returnPage = (ChatPanel) table.get("page");
		this.fromUiMode = "true".equals((String) table.get("ui"));
		// Insert position, text buffer and length limit are read only in UI mode; both soft keys
		// use the buffer there.
		this.insertPosition = (Integer) table.get("/");
		this.chatText = (StringBuffer) table.get("聊天");
		this.maxLength = (Integer) table.get("0");
		this.faceGrid = new IconGrid(this, x, 0, width, this.getContentHeight() - this.fontHeight);
		this.addChild(this.faceGrid);

		this.setLeftText("确定");
		this.setRightText("返回");
	}

	protected final void onLeftKey() {
		IconGrid grid = this.faceGrid;
		String face = EmoticonTable.kaomojiNames[grid.selectedIndex];
		if (this.fromUiMode) {
			ActionCodes.reportEntry(49);
			// Inserts only if it fits: with a limit of 10, 8 characters used and a 3-character
			// face, 2 < 3, so the text goes back unchanged.
			if (this.maxLength.intValue() - this.chatText.length() >= face.length()) {
				this.chatText.insert(this.insertPosition.intValue(), face);
			}
			this.sendObjectTo(this.chatText.toString(), this.returnPage);
			this.returnPage.dispatchEvent(new Message2(47));
			Prinofen.changePage(this.returnPage);
		} else {
			this.sendObjectTo(face, this.returnPage);
			this.returnPage.dispatchEvent(new Message2(130));

			Prinofen.switchPage(this.returnPage);
		}

		Prinofen.s_pageContainer.restoreTitle();
	}

	protected final void onRightKey() {
		if (this.fromUiMode) {
			this.sendObjectTo(this.chatText.toString(), this.returnPage);
			this.returnPage.dispatchEvent(new Message2(47));
		}

		Prinofen.switchPage(this.returnPage);
	}

	public final void dispatchEvent(Message2 event) {
		if (119 == event.type) {
			this.onLeftKey();
		} else {
			super.dispatchEvent(event);
		}

	}

}
