package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 会话信息。管理会话成员、消息、事件、未读消息数等信息。
 * 
 */
public final class Session extends StorableItem {
	
	/**
	 * 会话编号。
	 */
	private String sessionId = "";
	
	/**
	 * 会话类型。
	 */
	private int type;
	
	/**
	 * 会话时间戳。
	 */
	private long timestamp;
	
	/**
	 * 会话最后打开的时间。
	 */
	private long openedAt;
	
	/**
	 * 会话计数。
	 */
	private int counter = 1;
	
	/**
	 * 会话状态。
	 */
	private int state = 0 ;
	
	/**
	 * 反序列化得到的成员ID列表。
	 */
	private String[] ids;
	
	/**
	 * 会话主键。只有一个条目时为该条目的主键，否则为null。
	 */
	private String primaryKey = "";
	
	/**
	 * 会话所有消息。
	 */
	private Vector messages = new Vector();
	
	/**
	 * 会话所有条目。
	 */
	private Hashtable entries = new Hashtable();
	
	/**
	 * 会话所有事件。
	 */
	private Vector events = new Vector();
	
	/**
	 * 会话未读消息数量。
	 */
	private int unreadCount;
	
	/**
	 * 会话的标志。
	 */
	private boolean flagged;
	
	/**
	 * 会话确认中断方式。
	 */
	private int x;
	
	/**
	 * 最后一个会话Id。
	 */
	private static String lastId = "";
	
	/**
	 * 待发送消息队列
	 */
	private Vector unSendedMessageIds = new Vector();

	/**
	 * 正在聊天的用户。
	 */
	private Contact2 listener;

	/**
	 * 当前会话是否已经关闭。
	 */
	private boolean closed;

	/**
	 * 群公告是否已经加载。
	 */
	private boolean groupNotice;
	
	/**
	 * 返回会话确认中断方式。
	 * 
	 * @return 会话确认中断方式
	 */
	public final int getX() {
		return x;
	}
	
	/**
	 * 设置会话确认中断方式。
	 * 
	 * @param x 会话确认中断方式
	 */
	public final void setX(int x) {
		this.x = x;
	}
	
	/**
	 * 创建一个会话信息对象。会话编号取当前时间，并保证与上一个不同。
	 */
	public Session() {
		do {
			// Loops until the clock moves past the last id, so two sessions created in the same
			// millisecond get different ids.
			sessionId = String.valueOf(System.currentTimeMillis());
		} while (sessionId.equals(lastId));
		lastId = sessionId;
	}
	
	/**
	 * 设置会话记录ID。
	 * 
	 * @param id 会话记录ID。
	 */
	public final void setId(String id) {
		this.sessionId = id;
	}
	
	/**
	 * 获取会话状态。
	 * 
	 * @return 会话状态
	 */
	public final int getState() {
		return state;
	}
	
	/**
	 * 设置会话状态。
	 * 
	 * @param state 会话状态
	 */
    public final void setState(int state) {
        this.state = state;
    }
	
	/**
	 * 获取该会话的主键。
	 * 
	 * @return 该会话的主键名，如果有多个条目则返回null。
	 */
	public final String getPrimaryKey() {
		return this.primaryKey;
	}
	
	/**
	 * 获取会话ID。
	 * 
	 * @return 会话ID
	 */
	public final String getId() {
		return this.sessionId;
	}
	
	/**
	 * 获取会话类型。
	 * 
	 * @return 会话类型
	 */
	public final int getType() {
		return this.type;
	}
	
	/**
	 * 设置会话类型。当前类型为8或14时不允许修改。
	 * 
	 * @param type 会话类型
	 */
	public final void updateType(int type) {
		// Types 8 and 14 are final; once set, later calls leave the type alone.
		if (this.type == 8 || this.type == 14) {
			// 不允许设置
			return;
		}
		this.type = type;
	}
	
	/**
	 * 会话计数。
	 * 
	 * @return 会话计数
	 */
	public final int nextCounter() {
		return ++counter;
	}
	
	/**
	 * 重置会话消息数为0。
	 */
	public final void resetUnreadCount() {
		unreadCount = 0;
	}
	
	/**
	 * 会话未读消息数。
	 * 
	 * @return 会话未读消息数
	 */
	public final int getUnreadCount() {
		return unreadCount;
	}
	
	/**
	 * 设置会话计数。
	 * 
	 * @param counter 会话计数
	 */
	public final void setCounter(int counter) {
		this.counter = counter;
	}

	/**
	 * 获取会话计数，不递增。
	 * 
	 * @return 会话计数
	 */
	public final int getCounter() {
		return counter;
	}
	
	/**
	 * 获取会话是否关闭的标志。
	 * 
	 * @return 是否关闭
	 */
	public final boolean isClosed() {
		return (this.closed);
	}
	
	/**
	 * 重置会话关闭标志为false。
	 * 
	 * @param type 未使用
	 */
	public final void resetClosed(boolean type) {
		this.closed = false;
	}

	/**
	 * 设置会话是否打开。
	 * 
	 * @param open 是否打开
	 */
	public final void setOpen(boolean open) {
		this.closed = !open;
	}

	/**
	 * 群公告是否已经加载。
	 * 
	 * @return 已加载时返回true
	 */
	public final boolean hasGroupNotice() {
		return groupNotice;
	}

	/**
	 * 标记群公告已经加载。
	 */
	public final void loadGroupNotice() {
		groupNotice = true;
	}
	
	/**
	 * 添加一个新的条目，并记录添加（或替换）事件。主键和联系人为null时不做任何操作。
	 * 
	 * @param key 假定的主键名
	 * @param contact 联系人
	 * 
	 * @see #putEntry(String, Contact2)
	 */
	public final void addEntry(String key, Contact2 contact) {
		if (key == null || contact == null) {
			return;
		}
		if (replaceEntry(key, contact)) {
			addEvent(4, new Object[] {key, contact});
		} else {
			addEvent(2, new Object[] {key, contact});
		}
	}
	
	/**
	 * 添加一个条目，不记录事件。
	 * 
	 * @param key 假定的主键名
	 * @param contact 联系人
	 */
	public final void putEntry(String key, Contact2 contact) {
		if (key == null || contact == null) {
			return;
		}
		replaceEntry(key, contact);
	}
	
	/**
	 * 指定/替换主键名称和联系人姓名
	 * 
	 * @param key 假定的主键名
	 * @param contact 联系人
	 * 
	 * @return 原先已存在该主键时返回true
	 */
	private boolean replaceEntry(String key, Contact2 contact) {
		boolean replaced;
		synchronized (entries) {
			replaced = entries.containsKey(key);
			entries.put(key, contact);
			// primaryKey is kept in step with the table: the only key when there is one entry,
			// null otherwise.
			if (entries.size() == 1) {
				primaryKey = key;
			} else {
				primaryKey = null;
			}
		}
		return replaced;
	}
	
	/**
	 * 清除所有的条目。
	 */
	public final void clearEntries() {
		synchronized (entries) {
			Enumeration e = entries.keys();
			while (e.hasMoreElements()) {
				// Removes one key at a time while iterating keys(); the table is locked during
				// this loop.
				entries.remove(e.nextElement());
			}
		}
	}
	
	/**
	 * 从列表中查找一个联系人。此方法可用来查询一个联系人对象。
	 * 
	 * @param key 假定的主键名
	 * 
	 * @return 返回找到的用户或者null
	 */
	public final Contact2 getEntry(String key) {
		return (key != null) ? ((Contact2)entries.get(key)) : null;
	}
	
	/**
	 * 去除一个根据关键字查询的条目。如果当前会话内只有一个条目，则不删除，而是把会话状态设为4；
	 * 否则删除该条目，剩下一个条目时将其设为主键。
	 * 
	 * @param key 假定的主键名
	 * 
	 * @return 只有一个条目时返回null；否则返回被删除的联系人
	 */
	public final Object removeEntry(String key) {
		synchronized (entries) {
			// The last entry is never removed; the session is marked state 4 instead and null is
			// returned.
			if (entries.size() == 1) {
				Object id = entries.keys().nextElement();
				Contact2 contact = (Contact2)entries.get(id);
				state = 4;
				// A type 3 session is never changed to type 7 here.
				if ((contact.flag == 1) && (contact.category == 0) && (type != 3)) {
					updateType(7);
				}
				return null;
			} else {
				Object result = entries.remove(key);
				if (entries.size() == 1) {
					// Going down to one entry makes the remaining key the primary key again;
					// emptying the table is not possible here.
					primaryKey = (String)entries.keys().nextElement();
				}
				return result;
			}
		}
	}
	
	/**
	 * 移除条目并记录移除事件。
	 * 
	 * @param key 需要移除联系人的主键名
	 */
	public final void removeEntryAndNotify(String key) {
		if (key != null) {
			Object o = removeEntry(key);
			addEvent(3, new Object[] {key, o});
		}
	}
	
	/**
	 * 连接会话联系人的名字。
	 */
	public final String joinNames() {
		synchronized (entries) {
			Enumeration p = entries.elements();
			StringBuffer buffer = new StringBuffer(entries.size() << 1);
	    	while (p.hasMoreElements()) {
	    		buffer.append(((Contact2)p.nextElement()).getShowName()).append(",");
	    	}
	    	String result = buffer.toString(), text_partial;
	    	int length = result.length();
	    	// Drops the trailing comma; an empty table gives an empty string.
	    	text_partial = (length > 0) ? result.substring(0, length - 1) : result;
	    	return text_partial;
		}
	}
	
	/**
	 * 获取反序列化得到的成员ID列表。
	 * 
	 * @return 成员ID数组
	 */
	public final String[] getIds() {
		return ids;
	}
	
	/**
	 * 获取会话的主键数组。如果有主键，只返回主键；否则返回所有条目的主键，没有条目时返回null。
	 * 
	 * @return 主键数组
	 */
	public final String[] getKeys() {
		// 单个
		if (primaryKey != null) {
			return new String[] { primaryKey };
		}
		
		// 多个
		synchronized (entries) {
			int size;
	    	if ((size = entries.size()) == 0) {
	    		return null;
	    	} else {
				String[] keys = new String[size];
				Enumeration e = entries.keys();
				for (int i = 0; i < keys.length; i++) {
					keys[i] = (String)e.nextElement();
				}
				return keys;
	    	}
		}
	}

    public final String[] getNames() {
        // 该会话只有一个联系人成员
        if (primaryKey != null) {
            Contact2 contact;
            // A single member whose entry cannot be found gives null, not an empty array.
            return ((contact = getEntry(primaryKey)) != null) ? new String[] { contact.userId } : null;
        }

        // 该会话有多个联系人成员
        synchronized (entries) {
            int size;
            if ((size = entries.size()) == 0) {
                return null;
            }

            String[] names = new String[size];
            Enumeration entry_iter = entries.keys();

            for (int i = 0; i < names.length; i++) {
                Contact2 contact = getEntry((String)entry_iter.nextElement());
                if (contact != null) {
                    // Missing contacts leave a null slot in the result array.
                    names[i] = contact.userId;
                }
            }

            return names;
        }
    }

    /**
	 * 获取会话的条目数量。
	 * 
	 * @return 会话的条目数量
	 */
	public final int getEntryCount() {
		synchronized (entries) {
    		return entries.size();
    	}
	}
	
	/**
	 * 获取当前会话的时间戳。
	 * 
	 * @return 会话时间戳
	 */
	public final long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * 设置会话时间戳。
	 * 
	 * @param timestamp 会话时间戳
	 */
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * 把会话的最后打开时间设为当前时间。The session timestamp is its call id (findSessionByCallId), so
	 * the callers reopening a session that has a dialog must not change it.
	 */
	public final void updateTimestamp() {
		this.openedAt = System.currentTimeMillis();
	}
	
	/**
	 * 追加信件到会话中，总是记录事件并计入未读数。
	 * 
	 * @param n 保存到会话中的消息
	 * @param refresh 未使用
	 */
	public final void addMessage(Message n, boolean refresh) {
		this.addMessageTracked(n, true, true);
	}
	
	/**
	 * 追加信件到会话中。最多保留约50条。
	 * 
	 * @param n 保存到会话中的消息
	 * @param refresh 是否记录新消息事件
	 * @param track 是否跟踪信件数计数
	 */
	public final void addMessageTracked(Message n, boolean refresh, boolean track) {
		synchronized (this.messages) {
    		// Trims before adding, so the list settles at 52 messages rather than 50.
    		if (this.messages.size() > 50) {
    			this.messages.removeElementAt(0);
    		}

    		this.messages.addElement(n);
    		if (refresh) {
    			addEvent(0, n);
    		}

    		// 类型为2或来自该特殊发送者的消息不计入未读数
    		if (track && n.code != 2 && !"sip:-123456".equals(n.subtitle)) {
    			unreadCount++;
    			// A new counted unread message clears the flag.
    			if (flagged) {
    				flagged = false;
    			}
    		}
    	}
	}
	
	/**
	 * 清除所有信息。
	 */
	public final void clearMessages() {
		synchronized (this.messages) {
    		this.messages.removeAllElements();
    		unreadCount = 0;
    	}
	}
	
	/**
	 * 获取最后一个信息。
	 * 
	 * @return 会话的信息
	 */
	public final Message getLastMessage() {
		synchronized (this.messages) {
    		return (this.messages.size() > 0) ? (Message)this.messages.lastElement() : null;
    	}
	}
	
	/**
	 * 获取会话信息计数。
	 * 
	 * @return 会话信息计数
	 */
	public final int getMessageCount() {
		synchronized (this.messages) {
            return this.messages.size();
        }
	}
	
	/**
	 * 获取会话信息数组。
	 * 
	 * @return 会话信息数组。
	 */
	public final Message[] getMessages() {
		synchronized (this.messages) {
    		Message[] ms = new Message[this.messages.size()];
    		this.messages.copyInto(ms);
    		return ms;
    	}
	}
	
	/**
	 * 取出并清空会话事件表。
	 * 
	 * @return 会话事件表
	 */
	public final AttributeTable[] takeEvents() {
		synchronized (this.events) {
    		AttributeTable[] events_array = new AttributeTable[events.size()];
    		this.events.copyInto(events_array);
    		this.events.removeAllElements();
    		return events_array;
    	}
	}
	
	/**
	 * 清除所有会话事件。
	 */
	public final void clearEvents() {
		synchronized (this.events) {
    		events.removeAllElements();
    	}
	}
	
	/**
	 * 获取当前会话标志位。
	 * 
	 * @return 会话标志位
	 */
	public final boolean isFlagged() {
		return flagged;
	}
	
	/**
	 * 设置会话标志位。
	 * 
	 * @param flagged 会话标志位
	 */
	public final void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
	
	/**
	 * 添加未发送成功的信息到未发送列表中。
	 * 
	 * @param id 执行命令后的ID号
	 */
	public final void enqueuePending(String id) {
		synchronized (this.unSendedMessageIds) {
    		if (id != null && id.length() > 0) {
    			unSendedMessageIds.addElement(id);
    		}
    	}
	}
	
	/**
	 * 从未发送的列表中取出并删除第一个信息。
	 * 
	 * @return 第一个未发送信息的ID，列表为空时返回null
	 */
	public final String pollPending() {
		synchronized (this.unSendedMessageIds) {
    		if (unSendedMessageIds.size() > 0) {
    			String result = (String)unSendedMessageIds.elementAt(0);
    			unSendedMessageIds.removeElementAt(0);
    			return result;
    		} else {
    			return null;
    		}
    	}
	}
	
	/**
	 * 增加一个事件，最多保留约50个。
	 * 
	 * @param type 事件类型
	 * @param data 事件-附带数据
	 */
	private void addEvent(int type, Object data) {
		synchronized (this.events) {
    		// Like messages, the event list settles at 52 entries.
    		if (events.size() > 50) {
    			events.removeElementAt(0);
    		}
    		events.addElement(new AttributeTable(type, data));
    	}
	}
	
	/**
	 * 序列化成一个字节数组。
	 * 
	 * @return 序列化后的字节数组
	 */
	public final byte[] serialize() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
    	DataWriter d = new DataWriter(b);
    	d.writeUTF(sessionId);
    	String[] members = this.getNames();
    	// getNames() returns null when the session has no entries, so serializing an empty session
    	// throws.
    	d.writeInt(members.length);
    	for (int i = 0; i < members.length; i++) {
    		d.writeUTF(members[i]);
    	}
    	byte[] result = b.toByteArray();
    	closeOutput(b, d);
    	return result;
	}
	
	/**
	 * 获取一个序列化的会话。
	 * 
	 * @param data 要恢复的数据
	 * 
	 * @return 失败：返回null，否则返回恢复后的Session对象信息
	 */
	public static Session deserialize(byte[] data) {
		try {
			ByteArrayInputStream b = new ByteArrayInputStream(data);
	    	DataInputWrapper d = new DataInputWrapper(b);
	    	Session result = new Session();
	    	result.sessionId = d.readUTF();
	    	// The count is read straight from the data; a negative count throws
	    	// NegativeArraySizeException, which is not caught here.
	    	String[] ids = new String[d.readInt()];
	    	for (int i = 0; i < ids.length; i++) {
	    		ids[i] = d.readUTF();
	    	}
	    	result.ids = ids;
	    	closeInput(b, d);
	    	return result;
		} catch (IOException ignored) {}
		return null;
	}
	
	/**
	 * 设置会话的监听者。
	 * 
	 * @param listener 监听者
	 */
	public final void setListener(Contact2 listener) {
		this.listener = listener;
	}
	
	/**
	 * 获取该会话的用户。
	 * 
	 * @return 该会话的用户
	 */
	public final Contact2 getListener() {
		return this.listener;
	}
	
}
