/*
 * Lets the user forward a weather text to a mobile number or pick a buddy for it. The constructor
 * stacks a buddy button, a phone field, a limit label, a phrase field prefilled with the user's
 * nickname, and a label holding the weather text. The left key checks the number, enqueues request
 * 361 and shows the outcome in a dialog; the server's reply to 361 shows a second dialog. The
 * pending flag keeps the edit hint out of the title while a dialog is open, and the dialog's close
 * event 58 clears it.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

public final class WeatherForwardPage extends ChatPanel
{
	private LabelButton buddyList;
	private WrappedTextItem limitLabel;
	private WrappedTextItem phoneLabel;
	private EditField phoneInput;
	EditField phraseInput;
	WrappedTextItem weatherLabel;
	/**
	 * Set when a dialog opens or the right key is pressed, and stays true until event 58 arrives.
	 */
	private boolean pending;

	public WeatherForwardPage(CompositeComponent canvas, int x, int y, int width, int height, Object extra)
	{
		super(canvas, x, y, width, height, "\u514d\u8d39\u8f6c\u53d1\u5929\u6c14\u9884\u62a5");
		StringBuffer buffer = new StringBuffer();
		
		this.buddyList = new LabelButton(this, 0, 15, "\u8f6c\u53d1\u7ed9\u98de\u4fe1\u597d\u53cb");
		this.buddyList.extendHeight(20);
		this.buddyList.shiftTop(15);
		this.buddyList.setX(this.width - this.buddyList.getWidth() >> 4);
		this.moveToItem(this.buddyList);
		
		int labelX = this.buddyList.getX();
		// Each item's y is the previous item's y plus its height, so items must be built from top
		// to bottom.
		int phoneLabelY = this.buddyList.getY() + this.buddyList.getHeight();
		
		buffer.append("\u8bf7\u8f93\u5165\u79fb\u52a8\u624b\u673a\u53f7").append("\uff1a");
		this.phoneLabel = new WrappedTextItem(this, labelX, phoneLabelY, width, height, buffer.toString(), 0);
		this.moveToItem(this.phoneLabel);
		
		int phoneInputY = phoneLabelY + this.phoneLabel.getHeight();
		this.phoneInput = new EditField(this, "", "", 0, phoneInputY, this.buddyList.getWidth(), 0, 0);
		this.phoneInput.setConstraints(CommonUtils.cachedInteger(3));
		this.phoneInput.setX(labelX);
		this.moveToItem(this.phoneInput);
		
		int limitLabelY = phoneInputY + this.phoneInput.getHeight();
		StringBuffer limitBuffer;
		(limitBuffer = new StringBuffer())
				.append("\u63d0\u793a\u5185\u5bb9\u965020\u4e2a\u6587\u5b57")
				.append("\uff1a");
		
		this.limitLabel = new WrappedTextItem(this, labelX, limitLabelY, width, height, limitBuffer.toString(), 0);
		this.moveToItem(this.limitLabel);
		
		int phraseInputY = limitLabelY + this.limitLabel.getHeight();
		// Uses the first account of type 9 as the current user, so that list must not be empty.
		UserInfo userInfo = (UserInfo)((StorableItem[])PrinofenContext.getPrinofenAgent().getAccounts(9))[0];
		StringBuffer phraseBuffer;
		(phraseBuffer = new StringBuffer())
				.append(userInfo.getNickname());
		
		this.phraseInput = new EditField(this, "\u6211\u662f", phraseBuffer.toString(), 0, phraseInputY, width - labelX, 0, 0);
		this.phraseInput.setX(labelX);
		// Limits the phrase to 20 characters.
		this.phraseInput.setMaxLength(20);
		this.moveToItem(this.phraseInput);
		
		int weatherLabelY = phraseInputY + this.phraseInput.getHeight();
		// String.valueOf turns a null argument into the text "null".
		this.weatherLabel = new WrappedTextItem(this, this.phraseInput.getX(), weatherLabelY, this.phraseInput.getWidth(), 0, String.valueOf(extra), 0);
		this.moveToItem(this.weatherLabel);
		this.setRightText("\u8fd4\u56de");
	}

	protected final void onLeftKey()
	{
		WrappedTextItem resultLabel = new WrappedTextItem(this, 0, 20, this.width, 0, "", 0);
		String phone = this.phoneInput.getText();

		// When the buddy button has focus, the key does nothing here; the button acts through
		// event 114 instead.
		if (super.getCurrentItem() instanceof LabelButton)
			return;
		
		if ("".equals(phone))
		{
			resultLabel.setText("\u624b\u673a\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
			// Centers the text with x set to half the leftover width. For example, width 176 and
			// text width 60 give (176 - 60) >> 1 = 58.
			resultLabel.setX(this.width - this.currentFont.stringWidth(resultLabel.getText()) >> 1);
		}
		else if (phone.length() == 11 && CommonUtils.isMobileNumber(phone))
		{
			StringBuffer phrase;
			(phrase = new StringBuffer())
					.append(this.phraseInput.getText())
					.append(" ")
					.append(this.weatherLabel.getText());
			
			Request req;
			(req = new Request(361, this)).setParam("Content-Type", "WeatherReport");
			req.setParam("mobile", this.phoneInput.getText());
			req.setParam("phrase", phrase.toString());
			PrinofenContext.getPrinofenAgent().enqueue(req);
			
			resultLabel.setText("\u6b63\u5728\u8f6c\u53d1\u4e2d");
			int stringWidth = this.currentFont.stringWidth(resultLabel.getText());
			
			if (this.width > stringWidth)
				resultLabel.setX(this.width - stringWidth >> 1);
			else
				resultLabel.setX(0);
			
			ActionCodes.reportEntry(81);
		}
		else
		{
			resultLabel.setText("\u8bf7\u8f93\u5165\u6709\u6548\u7684\u624b\u673a\u53f7");
			resultLabel.setX(this.width - this.currentFont.stringWidth(resultLabel.getText()) >> 1);
		}
		
		Message2 messageEvent;
		(messageEvent = new Message2(58)).setParam("object", "OK\u952e\u7f16\u8f91");
		ConfirmDialog dialog;
		(dialog = new ConfirmDialog(this, 0, " ", null, "\u5173\u95ed", messageEvent)).setContent(resultLabel);
		
		Message2 floaterEvent;
		(floaterEvent = new Message2(13)).setParam("floater", dialog);
		// Is set before the dispatch so the title hint stays hidden while the dialog shows.
		this.pending = true;
		this.dispatchEvent(floaterEvent);
	}

	protected final void onRightKey()
	{
		this.pending = true;
		Prinofen.s_pageContainer.setTitle("OK\u952e\u67e5\u770b");
		this.dispatchEvent(this.createTargetEvent(25, null));
	}

	public final int handleKey(int flags)
	{
		Prinofen.s_pageContainer.setTitle("");
		this.setLeftText("");
		// Clears the title and left text first and restores them only when focus lands on an edit
		// field. In that case 3 is ORed into the result, setting its two lowest bits.
		int result = super.handleKey(flags);
		
		UiComponent current;
		if ((current = this.getCurrentItem()) instanceof EditField)
		{
			if (!this.pending)
				Prinofen.s_pageContainer.setTitle("OK\u952e\u7f16\u8f91");
			
			ActionCodes.reportEntry(82);
			this.setLeftText("\u786e\u5b9a");
			result |= 3;
		}
		
		return result;
	}

	public final void dispatchEvent(Message2 event)
	{
		switch (event.type)
		{

		case 58:
			// The close event restores the title and clears pending.
			Prinofen.s_pageContainer.setTitle(String.valueOf(event.getParam("object")));
			this.pending = false;
			return;

		case 114:
			// The buddy button asks the owner to open a picker, passing a title and this page.
			this.getOwner().dispatchEvent(this.createTargetEvent(20, 
					new Object[] { "\u9009\u62e9\u597d\u53cb", this }));
			return;

		default:
			// Sends every other event, including dialog event 13, to the owner and not to the base
			// class.
			this.getOwner().dispatchEvent(event);
			return;
		}
	}

	public final int handlePointerPress(int x, int y)
	{
		int width = super.handlePointerPress(x, y);
		this.setLeftText("");
		Prinofen.s_pageContainer.setTitle("");
		
		UiComponent current;
		if ((current = this.getCurrentItem()) instanceof EditField)
		{
			if (!this.pending)
			{
				Prinofen.s_pageContainer.setTitle("OK\u952e\u7f16\u8f91");
				this.setLeftText("\u786e\u5b9a");
			}
		}
		
		// Always ORs 2 into the result, and restores the edit hint only when no dialog is pending.
		return width | 2;
	}

	public final void handleServerResponse(Request req)
	{
		switch (req.getType())
		{

		case 361:
			WrappedTextItem resultLabel = new WrappedTextItem(this, 0, 20, this.width, 0, "", 0);
			
			// Maps the reply code: 285, 404 and 486 each get their own message, and any other code
			// gets the fallback text.
			if (285 == req.getResponseCode())
				resultLabel.setText("\u53d1\u9001\u6210\u529f");
			else if (404 == req.getResponseCode())
				resultLabel.setText("\u60a8\u8f93\u5165\u624b\u673a\u53f7\u4e0d\u662f\u79fb\u52a8\u7528\u6237");
			else if (486 == req.getResponseCode())
				resultLabel.setText("\u8f6c\u53d1\u5df2\u8fbe\u4e0a\u9650\uff0c\u52a0\u98de\u4fe1\u597d\u53cb\u8f6c\u53d1\u6216\u660e\u5929\u518d\u6765\u5427\uff01");
			else
				resultLabel.setText("\u672a\u77e5\u914d\u989d\u6216\u8d85\u51fa\u65e5\u9650\u5236");
			
			int stringWidth = this.currentFont.stringWidth(resultLabel.getText());
			
			if (this.width > stringWidth)
				resultLabel.setX(this.width - stringWidth >> 1);
			else
				resultLabel.setX(0);
			
			Message2 messageEvent;
			(messageEvent = new Message2(58)).setParam("object", "OK\u952e\u7f16\u8f91");
			ConfirmDialog dialog;
			(dialog = new ConfirmDialog(this, 1, " ", null, "\u5173\u95ed", messageEvent)).setContent(resultLabel);
			Message2 floaterEvent;
			(floaterEvent = new Message2(13)).setParam("floater", dialog);
			this.dispatchEvent(floaterEvent);
			return;

		default:
			// Passes responses other than 361 to the base handler.
			super.handleServerResponse(req);
			return;
		}
	}
}
