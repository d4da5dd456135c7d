/*
 * Shows the phone's address-book contacts as a selectable list and sends an invite request for
 * each chosen number. The constructor shows a loading label and queues an event for this page;
 * handleEvent reads the PIM contact list into pairs, where a name and a mobile number alternate
 * and numbers are deduplicated. pickSample then picks at most MAX_CONTACTS pairs into
 * sampleEntries, and buildList turns them into toggled rows. Removing the loading label is what
 * turns on the key handlers: the left key opens the popup menu, the right key enqueues request 209
 * for each selected row, and handleServerResponse reports the result for each row.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * 显示通迅录导入页面
 */
public final class ContactImportPage extends ChatPanel {
	/** 通迅录联系人个数 */
	private int contactCount;
	/** 存放通迅录联系人姓名与手机号的向量容器，两者交替存放 */
	private Vector pairs;
	/**
	 * It stays a child until buildList clears all children, so both key handlers use its presence
	 * to tell the loading state from the list state.
	 */
	private WrappedTextItem loadingLabel;
	/**
	 * Name and number alternate, with 2*MAX_CONTACTS slots; slots that get no pair stay null.
	 */
	private String[] sampleEntries;
	
	/** 弹出菜单 */
	private PopupMenu menu;
	/**
	 * 标记当前联系人条目列表是否是已经筛选出的{@link #MAX_CONTACTS}条目。
	 */
	private boolean sampled;
	
	/**
	 * This is the target of every back action, and its getMode() value 27 decides which return
	 * event the confirm dialog gets.
	 */
	private ChatPanel previousPage;
	
	/**
	 * This gives 15 pairs per batch, so sampleEntries has 30 slots, which matches the literal 30
	 * in pickSample's copy loop.
	 */
	private static final int MAX_CONTACTS = 15;
	
	public ContactImportPage(CompositeComponent parent, int x, int y, int width, int height,
	Object passthrough) {
		super(parent, x, y, width, height, "\u901a\u8baf\u5f55");
		// 加载条目
		loadingLabel = new WrappedTextItem(this, 5 + x, 4, width - (5 + x), 0, "\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u5019...", 0);
		addChild(loadingLabel);
		// init popups
		this.menu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3));
		// The passthrough argument must be a ChatPanel or this cast throws ClassCastException.
		previousPage = (ChatPanel)passthrough;
		setRightText("\u8fd4\u56de");
		
		// start loading
		TaskScheduler.getInstance().addTask(new Event(2, this, null));
	}
	
	/**
	 * 响应左键。
	 */
	protected final void onLeftKey() {
		if (!containsChild(loadingLabel)) {
			final ContactImportPage page = this;
			MenuItem2 item = (MenuItem2)getCurrentItem();
			boolean allSelected = true;
			int count = page.getChildCount();
			if (item != null) {
				page.menu.clearItems();
				// allSelected stays true only if every row is toggled; the loop stops at the first
				// row that isn't.
				for (int index = 0; index < count; index++) { // 是否全选标记
					allSelected = (((MenuItem2)page.getChild(index)).isToggled());
					if (!allSelected)
						break;
				}

				// 换一批只有在条目列表是从通迅录筛选出来的话才显示
				if (page.sampled)
					page.menu.addItem(
						"\u6362\u4e00\u6279", false);

				if (!allSelected)
					page.menu.addItem(
						"\u5168\u90e8\u9009\u4e2d", false);
				else
					page.menu.addItem(
						"\u53d6\u6d88\u5168\u9009", false);

				page.menu.addItem("\u8fd4\u56de", false);
				// Puts the menu's bottom edge one row height above the screen bottom; with a 320
				// screen height, a 20 row height and an 80 menu height, y = 220.
				page.menu.setY(
					Prinofen.getScreenHeight()
						- page.getRowHeight()
						- page.menu.getHeight());
			}
			dispatchEvent(createFloaterEvent(page.menu));
			page.repaint();
		}

	}
	
	/**
	 * 发送按钮反应
	 */
	protected final void onRightKey() {
		if (!containsChild(loadingLabel)) {
			String[][] numbers = null;
			Request req = null;
			StorableItem[] selfArray = null;
			int count = getChildCount();	
			boolean selected = false;
			ConfirmDialog hint;
			Message2 confirmEvent;
			// There is one slot per row, and unselected rows get null so the indices stay aligned
			// with the children.
			numbers = new String[count][2];
			int i = 0;
			MenuItem2 menuItem = null;
			for (i = 0; i < count; i++) {
				menuItem = (MenuItem2)getChild(i);
				// 从选中条目中获得号码
				if (menuItem.isToggled()) {
					// The row's trimmed primaryText is what gets sent as the number.
					numbers[i][0] = CommonUtils.trimText(((MenuItem2)menuItem).primaryText.getText());
					selected = true;
				} else {
					numbers[i] = null;
				}
			}
			// When nothing is selected, a one-button prompt is raised by wrapping it as the
			// floater param of a Message2(13).
			if (selected == false) {
				hint = new ConfirmDialog(
						this,
						0,
						"\u786e\u5b9a",
						new Message2(11),
						"\u8bf7\u9009\u62e9\u8054\u7cfb\u4eba\u3002");
				confirmEvent = new Message2(13);
				confirmEvent.setParam("floater", hint);		
				dispatchEvent(confirmEvent);
			} else {
				/*
				 * 选中的号码是从通迅录中获得，所以是手机号，故is_moblieNo为true
				 * object中一次只放中一个号码
				 */
				boolean is_moblieNo = true;
				// Each request carries a single-element object array, so every response maps back
				// to exactly one number.
				for (i = 0; i < numbers.length; i++) {
					if (numbers[i] == null) {
						continue;
					}
					// The first account's description goes into every request, so getAccounts(9)
					// must return at least one UserInfo.
					selfArray = (StorableItem[])PrinofenContext.getPrinofenAgent().getAccounts(9);
					req = new Request(209, this);
					req.setParam("is_moblieNo", new Boolean(is_moblieNo));
					req.setParam("description", ((UserInfo)selfArray[0]).getDescription());
					req.setParam("object", new String[][]{numbers[i]});
					PrinofenContext.getPrinofenAgent().enqueue(req);
				}
				confirmEvent = new Message2(13);
				// A sampled list gets a dialog that offers another batch through Message2(54),
				// which this class's case 54 handles; otherwise the dialog only offers return.
				if(sampled){
					if(previousPage.getMode()==27) {
						hint=new ConfirmDialog(this, 1,
					            "\u6362\u4e00\u6279", new Message2(54),
					            "\u8fd4\u56de",this.createTargetEvent(2,null),"\u9080\u8bf7\u5df2\u53d1\u9001\uff01\n\u60a8\u8fd8\u53ef\u4ee5\u6362\u4e00\u6279\u901a\u8baf\u5f55\u8054\u7cfb\u4eba\u6dfb\u52a0");
					} else {
						hint=new ConfirmDialog(this, 1,
					            "\u6362\u4e00\u6279", new Message2(54),
					            "\u8fd4\u56de",new Message2(12),"\u9080\u8bf7\u5df2\u53d1\u9001\uff01\n\u60a8\u8fd8\u53ef\u4ee5\u6362\u4e00\u6279\u901a\u8baf\u5f55\u8054\u7cfb\u4eba\u6dfb\u52a0");
					}
				} else{
					if(previousPage.getMode()==27) {
						hint=new ConfirmDialog(this, 1,
					            null, null,
					            "\u8fd4\u56de",this.createTargetEvent(2,null),"\u9080\u8bf7\u5df2\u53d1\u9001\uff01\n\u60a8\u8fd8\u53ef\u4ee5\u4ece\u201c\u6dfb\u52a0\u597d\u53cb\u2014\u53ef\u80fd\u8ba4\u8bc6\u7684\u4eba\u201d\u4e2d\u6dfb\u52a0\u3002");
					} else {
						hint=new ConfirmDialog(this, 1,
					            null, null,
					            "\u8fd4\u56de",new Message2(12),"\u9080\u8bf7\u5df2\u53d1\u9001\uff01\n\u60a8\u8fd8\u53ef\u4ee5\u4ece\u201c\u6dfb\u52a0\u597d\u53cb\u2014\u53ef\u80fd\u8ba4\u8bc6\u7684\u4eba\u201d\u4e2d\u6dfb\u52a0\u3002");
					}
				}
				confirmEvent.setParam("floater", hint);
				dispatchEvent(confirmEvent);
			}
			// Reported in both branches, whether or not anything was selected.
			ActionCodes.reportEntry(76);
		} else {
			
			// 回到上一页面
			Prinofen.switchPage(previousPage);
			this.repaint();
		}
	}
	
	public final void dispatchEvent(Message2 dd) {
		switch (dd.type) {
			// The previous batch was already removed from pairs, so a new batch never repeats it;
			// once 15 or fewer pairs remain, pickSample shows them all and clears sampled, which
			// hides this option.
			case 54: // 换一批
				pickSample(MAX_CONTACTS);
				buildList();
				ActionCodes.reportEntry(70);
				break;
	
			// Compares the popup's selected text against the labels that onLeftKey added.
			case 102: { // 弹出菜单选中
				final PopupMenu menuItem =
					(PopupMenu)dd.getParam("object");
				final ContactImportPage page = this;
				// 用户操作
				final String action = menuItem.getSelectedText();
				// 所有条目的个数
				int count = page.getChildCount();
				MenuItem2 menuItemSelected = null;
				if (action != null) { // ----返回
					if ("\u8fd4\u56de".equals(action)) {
						Prinofen.switchPage(page.previousPage);
		
					} else if ("\u6362\u4e00\u6279".equals(action)) { // 换一批
							page.dispatchEvent(new Message2(54));
		
					} else if ("\u5168\u90e8\u9009\u4e2d".equals(action)) { // 全部选中
						for (int i = 0; i < count; i++) {
							menuItemSelected = ((MenuItem2)page.getChild(i));
							menuItemSelected.setToggled(true);
						}
						ActionCodes.reportEntry(91);
					} else if ("\u53d6\u6d88\u5168\u9009".equals(action)) { // 取消全选
						for (int i = 0; i < count; i++) {
							((MenuItem2)page.getChild(i)).setToggled(false);
						}
						ActionCodes.reportEntry(92);
					}
				}
				break;
			}
			
			default:
				super.dispatchEvent(dd);
				break;
		}
	}
	
	/**
	 * 判断该手机号是否已存在，用来忽略重复项。
	 * @param number 电话号码
	 * @return 是否已存在
	 */
	private boolean containsName(String number) {
		// Null or empty input counts as not present.
		if ("".equals(number) || number == null) {
			return false;
		}
		int size = pairs.size();
		String name = null;
		// 偶数存电话本姓名，奇数存手机号
		for (int index = 0; index < size; index += 2) {
			name = pairs.elementAt(index + 1).toString();
			if (number.equals(name)) {
				return true;
			}
		}
	
		return false;
	}
	
	/**
	 * 随机选取{@link #MAX_CONTACTS}条联系人。
	 * 
	 * @param numbers 未使用，选取条数固定为{@link #MAX_CONTACTS}。
	 */
	private void pickSample(int numbers) {
		int size = pairs.size();
		sampleEntries = new String[2*MAX_CONTACTS];
		// size >> 1 is the number of pairs; for example, 40 entries make 20 pairs, which is more
		// than 15, so sampling happens.
		if ((size >> 1) > MAX_CONTACTS) {
			sampled = true;
			final int probability = MAX_CONTACTS;
			final int index = size;
			int[] skips = new int[probability];
			int count = 0; // 循环控制变量
			Random r = new Random();
			for (int i = 0; i < probability; i++) {
				skips[i] = -1;
			}
	
			// 循环产生随机数，筛选出不重复的偶数索引（每对联系人的起始位置）。
			while (count < probability) {
				// t is in 0..size-1 and only even values are kept, so t is always the start of a
				// pair; skips is pre-filled with -1 so no real index matches a free slot. The loop
				// ends because more than 15 pairs give at least 16 distinct even indexes.
				int t = r.nextInt(index);
				if (t % 2 == 0 &&
					ContactImportPage.isUnused(skips, t)) {
					// 记录该索引
					skips[count++] = t;
				}
			}
	
			// 根据索引从向量中取出随机选择结果
			int[] order = skips;
			// j >> 1 runs from 0 to 14; if order[3] is 8, then j = 6 takes the name pairs[8] and j
			// = 7 takes the number pairs[9].
			for (int j = 0; j < 30; j+=2) {
				sampleEntries[j] =
					(pairs.elementAt(order[j>>1])).toString();
				sampleEntries[j+1] =
					(pairs.elementAt(order[j>>1] + 1)).toString();
			}
	
			// 从候选向量中删除这些条目
			removeEntries(sampleEntries);
	
		} else if (MAX_CONTACTS >= (size>>1)) {
			// With 15 or fewer pairs, every pair is copied into the leading slots and the rest
			// stay null.
			pairs.copyInto(sampleEntries);
			sampled = false;
		}
	}
	
	/**
	 * 删除采样成功的通迅录条目，不能再被重复选中。
	 */
	private void removeEntries(String[] data) {
		int index = 0;
		if (data != null) {
			// Odd indexes hold numbers; the number is removed first at index, then the name at
			// index - 1, so the first removal doesn't shift the second.
			for (int i = 1; i < data.length; i += 2) {
				index = pairs.indexOf(data[i]);
				pairs.removeElementAt(index);
				pairs.removeElementAt(index - 1);
			}
		}
	}

	/**
	 * 判断表项在数据数组中是否被用到，没有的话返回 true。
	 * @param skips 存取数据的数组
	 * @param item 表项
	 */
	private static boolean isUnused(int[] skips, int item) {
		// A linear scan; the sample is only 15 entries long.
		for (int i = 0; i < skips.length; i++) {
			if ((skips[i]) == item) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 生成列表项
	 */
	private void buildList() {
		final ContactImportPage ci = this;
		// With no contacts read, nothing is built and the loading label stays.
		if (contactCount != 0) {

		int k=ci.getChildCount();
		// Recorded before clearing; on the first build this count includes the loading label.
		int existed = k;
		int nextY = 0;
		
		CompositeComponent tag = ci;
		MenuItem2 menuItem;
	
		// 清空原有条目
		ci.removeAllChildren();
		// Stopping at length - 1 keeps i + 1 in range: with 30 slots, i runs 0, 2, ..., 28.
		int size = sampleEntries.length - 1; // 数组边界，减少求方法体次数
	
		for (int i = 0; i < size; i+=2) {
			// 选出的条目不足时数组中有空值。
			if (sampleEntries[i] == null || sampleEntries[i+1] == null) {
				continue;
			}
			
			menuItem = new MenuItem2(tag, 0, 0, width,0,sampleEntries[i], sampleEntries[i + 1],0);
			 
			this.moveToItem(menuItem);
			// Every shown contact starts out selected.
			menuItem.setToggled(true);
			// Rows are stacked by their minimum heights; rows 30 high land at y = 0, 30, 60.
			menuItem.setY(nextY);
			// 竖排，累加下一条目的起始Y
			nextY += menuItem.getMinHeight();
		}
		if (existed > 0) {// 原先已有条目时重设当前条目
			this.setCurrentItem(this.getFirstChild());
		}

		// Soft keys switch from the loading labels to the list actions.
		this.setLeftText("\u9009\u9879");
		this.setRightText("\u52a0\u4e3a\u597d\u53cb");
		this.repaint();
		}
	}
	
	/**
	 * 读取通迅录并生成联系人列表。
	 */
	public final void handleEvent(Event ev) {
		// Becomes 1 only when reading is refused with a SecurityException.
		int count = 0;
		try {
			// 读通迅录
			pairs = new Vector();
			PIMList pimList = null;
			String name;
			String number;			
			// 打开通迅录时抛出的错误被忽略
			try {
				// An Error thrown here leaves pimList null, so no pairs are read and the
				// empty-list message is shown.
				pimList = PIM.getInstance().openPIMList(PIM.CONTACT_LIST,
						PIM.READ_ONLY);
			} catch (Error playerIsNotInstalledError) {
				
			}
			if (pimList != null) {
				Enumeration i = pimList.items();
				int[] attr = null;
				contactCount = 0;
				
				// 遍历通迅录联系人
				while ((i != null) && (i.hasMoreElements())) {
					name = "";
					number = "";
					
					Contact contact = (Contact)i.nextElement();
					if (attr == null) {
						// The field list is fetched once from the first contact and reused for all
						// later contacts.
						attr = contact.getPIMList().getSupportedFields();
					}
					// 遍历联系人支持的字段
					for (int k = 0; k < attr.length; k++) {
						int type = attr[k];
						// 跳过没有值或不支持的字段
						if (!(contact.countValues(type) > 0 &&
								pimList.isSupportedField(type))) {
							continue;
						}
						switch (type) {
						
						case Contact.FORMATTED_NAME:
							// Whichever of FORMATTED_NAME and NAME comes first in the field order
							// and gives a non-empty name wins.
							if ("".equals(name)) {
								name = contact.getString(Contact.FORMATTED_NAME, 0);
							}
							break;
						case Contact.NAME:
							String[] temp = contact.getStringArray(
									Contact.NAME, 0);
							if ("".equals(name)) {
								if (null != temp[0]) {
									name = temp[0];
								}
								if (null != temp[1]) {
									// The first two elements of the NAME array are joined with no
									// separator.
									name += temp[1];
								}
							}
							break;
							// 谨取符合手机号条件的号码
						case Contact.TEL:
							int values = contact.countValues(type);
							// 标识
							int decision = 0;
							int attributes = 0;
	
							for (int m = 0; m < values; m++) {
								// 取出当前条目的所有attr
								attributes = contact.getAttributes(type, m);
								// 优先取带 0x10 属性的号码，其次取带 8 属性的号码
								if ((attributes & 0x10) ==
									16) {
									// A value with bit 0x10 wins over one with bit 8; for values
									// [bit 8 "A", bit 0x10 "B"], A is taken first and then B
									// replaces it.
									if ((decision & 0x10) == 0) {
										decision |= 0x10;
										number = contact.getString(type, m);
									}
								} else if (("".equals(number)) &&
									(8 == (attributes &
											8)) &&
									(decision & 8) == 0) {
									decision |= 8;
									number = contact.getString(type, m);
								}
							}
	
							// 都不符合时取第一个号码
							if (decision == 0) {
								// If neither bit appears on any value, the first value is used.
								number = contact.getString(type, 0);
							}
							break;
						default:
							break;
						}
					}
					// 只保留手机号，忽略重复号码，号码取后11位
					if ((!"".equals(number) &&
							(CommonUtils.isMobileNumber(number) &&
							!this.containsName(number)))) {
	
						// The duplicate check ran on the untrimmed number; only the last 11
						// characters are stored.
						number = CommonUtils.lastElevenChars(number);
						pairs.addElement(name);
						pairs.addElement(number);
						contactCount++;
					}
				}
			}
		} catch (SecurityException se) {
			// A PIMException instead falls through and keeps whatever pairs were read before it.
			count = 1;
		} catch (PIMException pime) {
			// do nothing.
		}
		if (count != 0) {
			this.loadingLabel.setText("\u8bf7\u5141\u8bb8\u8bfb\u53d6\u901a\u8baf\u5f55\u6570\u636e\uff01");
		} else {
			// 通迅录为空
			if (this.pairs.size() == 0) {
				loadingLabel.setText("\u6ca1\u6709\u8bfb\u5230\u901a\u8baf\u5f55\u4fe1\u606f\uff0c\u8bf7\u5c06SIM\u5361\u901a\u8baf\u5f55\u590d\u5236\u5230\u624b\u673a\u4e2d\uff0c\u518d\u8fdb\u884c\u8bfb\u53d6\uff01");
			} else{
				// The argument is not used by pickSample.
				pickSample(MAX_CONTACTS);
				buildList();
			}
			
		}
	}
	
	/**
	 * 处理发送邀请的服务器响应。
	 */
	public final void handleServerResponse(Request response) {
		switch (response.getType()) {
		case 209: {
			int errorCode;
			String[][] success = null;
			String name = "";
			String number = "";
			// This is the single-element array set in onRightKey, so the loop normally runs once
			// per request.
			String [][] path=(String[][])response.getParam("object");		
			// 循环处理批量操作
			for (int i = 0; i < path.length; i++) {
				if(path[i] != null){
					number = path[i][0];
				}
			
				if (response.getResponseCode() != 200) {
					// On failure the code is reported with an empty name.
					reportAddError(response.getResponseCode(), name, number,1);
					continue;
				}
	
				success = (String[][])response.getResult();
				errorCode = 200;
	
				if (success != null) {
					for (int n = 0; n < success.length; n++) {
						if(success[n][0]!=null){
							name=success[n][0];
						}
						if(success[n][7]!=null){
							// A non-numeric value in column 7 throws NumberFormatException; a row
							// with a null column 7 keeps the code of the previous row.
							errorCode=Integer.valueOf((success[n][7]));
						}
						reportAddError(errorCode, name, number,1);
					}
				}	
			}
			break;
		}
		default:
			// Other response types go to ChatPanel.
			super.handleServerResponse(response);
			break;
		}
	}
	
}
