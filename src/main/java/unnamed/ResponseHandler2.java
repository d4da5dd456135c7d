/*
 * Applies server responses and server notifications to the client's local store, which is held by
 * a single ClientCore. Most handlers take a status code and values already parsed from the server,
 * change stored records (contacts, groups, sessions, message records, key-value settings and the
 * user's own presence object), and write them back with addAccount, setAccounts or removeAccount
 * under a numeric category. Many handlers then finish the originating Request with complete(code,
 * result). Several handlers also build new numbered Requests and pass them to the core through
 * handleMessage or enqueue to trigger follow-up traffic. Every system notice goes through
 * getSystemConversation, which reuses or creates a session and appends a message to it in a fixed
 * sequence of calls.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds no state of its own beyond the core reference, so every handler reads and writes shared
 * data only through that core and its presence object.
 */
public final class ResponseHandler2 {
	/**
	 * Every store lookup, write, setting and outgoing request goes through this instance; it is
	 * final and assigned once in the constructor.
	 */
	final ClientCore core;

	/**
	 * Rejecting null here lets every handler below dereference core without a check.
	 */
	protected ResponseHandler2(ClientCore core) {
		if (core == null) {
			throw new IllegalArgumentException("Need core module instance!");
		}
		this.core = core;
	}

	/**
	 * Each content row is read by fixed column index and must have at least eight columns. Column
	 * 7 is a per-row status and column 5 is parsed as an int. The first loop stores contacts, and
	 * the if/else chain after it picks the code the request is completed with.
	 */
	protected final void dispatchResult(Request con, int code, String[][] content)
	{
            // Only on an overall 200 is each row whose column 7 equals "200" turned into a
            // contact; rows with any other per-row status are not stored.
            if(code==200 && content!=null){
                for(int i=0;i<content.length;i++)
                    if(content[i][7]!=null && content[i][7].equals("200"))
                    {
                        // The copy takes columns 0 to 6 and leaves index 7 null, so createBuddies
                        // skips setExtras for these rows and the per-row status never reaches the
                        // contact's extras.
                        String[] temp=new String[8];
                        for(int j=0;j<7;j++)
                            temp[j]=content[i][j];
                        // Each accepted row is wrapped in its own one-row array, so createBuddies,
                        // and with it setAccounts, runs once per row and not once for the batch.
                        createBuddies(new String[][]{temp},0);
                    }
            }
            // A lone row whose column 5 parses to 2 overrides the code with 400. A lone row with
            // no column 5 and a non-200 column 7 completes with that column's number; for example
            // a row with column 7 "404" completes with 404. In every other case the original code
            // is passed through. A non-numeric column 5 throws NumberFormatException here.
            if(content!=null && content.length==1 && content[0][5]!=null && Integer.parseInt(content[0][5])==2)
            {
                con.complete(400,content);
            }
            else if(content!=null && content.length==1 && content[0][5]==null && content[0][7]!=null && !content[0][7].equals("200")){
                con.complete(Integer.parseInt(content[0][7]), content);
            }
            else
                con.complete(code,content);
        }

	/**
	 * On 200 the result is a Hashtable of five entries; Hashtable refuses null values, so every
	 * argument must be non-null on that path. Any other status completes with a null result.
	 */
	protected static void sendPagedResult(Request request, int statusCode, String totalCount, String pageIndex,
			String pageSize, String count, String[][] object){
		if (statusCode == 200) {
			Hashtable table = new Hashtable();
			table.put("total-count", totalCount);
			table.put("page-index", pageIndex);
			// The key is "page size" with a space, while sendMessageList uses "page-size", so
			// readers must ask for the exact key of the method that built the table.
			table.put("page size", pageSize);
			table.put("count", count);
			table.put("object", object);
			request.complete(statusCode,table);
		} else
			request.complete(statusCode,null);
	}

	/**
	 * On 200 a GroupDetail is built from the arguments and the request's own parameters and stored
	 * in category 16, the category sendMessageList and updateMessages read. The request is
	 * completed with messageId whatever the code.
	 */
	protected final void sendMessageRecord(Request con,int code,String groupId,String messageVersion,String messageId) {
	  if(code==200){
	       GroupDetail account = new GroupDetail();
	       account.id=groupId;
	       account.token=messageVersion;
	       // The "time" parameter goes into title; the casts below need "receiver-uri",
	       // "receiver-user-id" and "sid" to hold String arrays, otherwise a ClassCastException is
	       // thrown before the record is stored.
	       account.title=(String) con.getParam("time");
	       account.message=(String) con.getParam("message");
	       account.members = (String[]) con.getParam("receiver-uri");
	       account.admins = (String[]) con.getParam("receiver-user-id");
	       account.tags = (String[]) con.getParam("sid");
	       core.addAccount(account, 16);
	  }
	  con.complete(code, messageId);
	 }

	/**
	 * Compares the server's list version with the local one held in setting 16. When they match,
	 * every stored category-16 record is returned under "object". Otherwise each [id, version] row
	 * in messagings is resolved from the store when the stored token equals the row's version, and
	 * any other id is returned under "id" so the caller can fetch it again. For example, rows
	 * {"a","3"} and {"b","1"}, with a stored under token "3" and b not stored, give object [a] and
	 * id ["b"].
	 */
	protected final void sendMessageList(Request con, int code,	String listVersion,
			String[][] messagings, String pageSize) {
		if (code == 200) {
			// 本地的版本号
			String localVersion = core.getSetting(16);
			Hashtable result = new Hashtable();
			// 版本号相同
			if (listVersion.equals(localVersion)) {
				// 重新获取最新的数据
				StorableItem[] list = core.getAccounts(16);
				// When nothing is stored the table has no "object" key at all, and not an empty
				// array.
				if (list != null) {
					GroupDetail[] messageDetail = new GroupDetail[list.length];
					for (int i = 0; i < list.length; i++) {
						// Each item stored under category 16 must be a GroupDetail, or this cast
						// throws.
						messageDetail[i] = (GroupDetail) list[i];
					}
					result.put("object", messageDetail);
				}
			} else {
				Vector ids = new Vector();
				Vector messages = new Vector();
				GroupDetail temp = null;
				for (int i = 0; i < messagings.length; i++) {
					temp = (GroupDetail) core.findAccount(messagings[i][0], 16);
					// 本地有数据且版本号相同则直接取出，否则记下需要重新获取的id
					if (temp != null && temp.token.equals(messagings[i][1])) {
						messages.addElement((GroupDetail) core.findAccount(
								messagings[i][0], 16));
					} else
						ids.addElement(messagings[i][0]);
				}
				// The arrays are sized from the vectors before copyInto, because copyInto needs a
				// destination at least as long as the vector.
				String[] str = new String[ids.size()];
				ids.copyInto(str);
				GroupDetail[] messageDetail = new GroupDetail[messages.size()];
				messages.copyInto(messageDetail);
				result.put("id", str);
				result.put("version", listVersion);
				// A missing page size becomes "0", because Hashtable cannot hold a null value.
				if(pageSize==null)
					pageSize="0";
				result.put("page-size", pageSize);
				result.put("object", messageDetail);
			}
			con.complete(code, result);
		}else
			con.complete(code, null);
	}

	/**
	 * messages rows are read at columns 0, 1, 2 and 4, and receivers is indexed in parallel, so it
	 * must be at least as long as messages. Each row updates the stored category-16 record with
	 * that id, or creates one, and the completed result is the array of updated records.
	 */
	protected final void updateMessages(Request con,int code,String[][] messages,	String[][] receivers){
		if(code==200){
			// equals is called on the value of "write-list-version", so that parameter must be
			// set; only the exact string "true" copies the request's "version" into setting 16,
			// the value sendMessageList compares against.
			if(con.getParam("write-list-version").equals("true"))
				core.setStatusTag(16, (String)con.getParam("version"));
			GroupDetail[] details = new GroupDetail[messages.length];
			for(int i = 0 ; i < details.length ; i++){
				// An existing record is reused so that its admins and tags, which this loop never
				// touches, survive the update.
				details[i] = (GroupDetail)core.findAccount( messages[i][0] , 16);
				if(details[i] == null)
					details[i] = new GroupDetail();
				details[i].id = messages[i][0];
				details[i].token = messages[i][1];
				details[i].title = messages[i][2];
				details[i].message = messages[i][4];
				// The whole receiver array for row i is assigned as the member list.
				details[i].members = receivers[i];
				core.addAccount( details[i] , 16 );
			}
			con.complete(code, details);
		}else
			con.complete(code, null);
	}

	/**
	 * Removes every listed id from category 16 only on 200, and completes with a null result for
	 * any code.
	 */
	protected final void deleteMessages(Request con,int code,String[] messageIds){
		if(code==200)
			for(int i = 0 ; i < messageIds.length ; i++)
				core.removeAccount(messageIds[i], 16);
		con.complete(code, null);
	}

	/**
	 * Same record as sendMessageRecord, except that the record stored under the request's "id"
	 * parameter is removed first. If that id differs from groupId, the old entry is dropped and
	 * the new one is stored under the new id.
	 */
	protected final void replaceMessageRecord(Request con,int code,String groupId,String messageVersion,String messageId) {
		if(code == 200){
		  // Removal comes before addAccount, so when both ids are equal the new record is the one
		  // left in category 16.
		  core.removeAccount((String)con.getParam("id"), 16);
	      GroupDetail account = new GroupDetail();
	      account.id=groupId;
	      account.title=(String) con.getParam("time");
	      account.message=(String) con.getParam("message");
	      account.members=(String[]) con.getParam("receiver-uri");
	      account.admins=(String[]) con.getParam("receiver-user-id");
	      account.tags=(String[]) con.getParam("sid");
	      account.token=messageVersion;
	      core.addAccount(account, 16);
		 }
		// Completion with messageId happens for failure codes too; only the store changes are
		// limited to 200.
		con.complete(code, messageId);
	}

   //处理登录后的联系人更新（创建）
  void createBuddies(String[][] contactsData,int type)
   {
       // Columns per row are 0 id, 1 uri, 2 local name, 3 group ids, 4 portrait, 5 level, 6 rank
       // and 7 extras. Each row updates the category-0 contact with that id, or a new one, and all
       // rows are written together by a single setAccounts call at the end.
       StorableItem[] contacts = new StorableItem[contactsData.length];
       for(int i=0;i<contactsData.length;i++)
       {
           // Category 0 is searched by the id column, so an existing contact keeps every field
           // this row leaves null.
           Contact2 build=(Contact2) core.findAccount(contactsData[i][0],0);
           try
            {
                if(build==null)
                   build=new Contact2(contactsData[i][0]);
                build.setUri(contactsData[i][1]);
                // An empty or null local name keeps the stored one instead of blanking it.
                if(contactsData[i][2]!=null&&contactsData[i][2].length()!=0){
                    build.setLocalName(contactsData[i][2]);
                }
                // kind is set from type but overwritten with 0 in the else branch, so the stored
                // kind ends as 2 for type 2 and as 0 for any other type; type 1, for example,
                // gives kind 0.
                build.kind=type;
                // Type 2 makes the contact a stranger: it joins STRANGER_GROUP, its group ids are
                // cleared and its level is 1, and column 5 is not read.
                if(type==2){
                    build.addGroup(Constants.STRANGER_GROUP);
                    build.setGroupIds(null);
                    build.level=1;
                }else{
                    if(contactsData[i][3]!=null)
                    	build.setGroupIds(contactsData[i][3]);
                    build.kind=0;
                    build.removeGroup(Constants.STRANGER_GROUP);
                    // Column 5 must be numeric for any non-2 type. A failure here jumps to the
                    // catch, so favorite, portrait, rank and extras are not applied for that row,
                    // but the contact is still stored.
                    build.level=Integer.parseInt(contactsData[i][5]);
                }
                // A contact counts as favorite when the same id is also present in category 2;
                // this only ever sets the flag and never clears it.
                if(core.findAccount(contactsData[i][0],2)!=null)
                    build.favorite=true;
                if(contactsData[i][4]!=null)
                	build.portrait=contactsData[i][4];
                if(contactsData[i][6]!=null)
                	build.setRank(Integer.parseInt(contactsData[i][6]));
                if(contactsData[i][7]!=null)
                	build.setExtras(contactsData[i][7]);
            }
            catch(Exception e){}
           // The contact is stored in the output array even when a step above threw, which keeps
           // the fields that were set before the failure.
           contacts[i]=build;
       }
       core.setAccounts(contacts,0);
   }

	/**
	 * Runs the post-login roster steps in a fixed order: it loads the recent contacts, optionally
	 * queues request 308, may queue request 205, then records the new contact version and a
	 * contacts-updated marker.
	 */
	protected final void syncRoster(String version)
	{
	  core.loadRecentContacts();
	    Request ns=new Request(308,null);
	    // Request 308 is queued only when the cluster feature flag is on.
	    if(Constants.CLUSTER_ENABLED)
	    	core.enqueue(ns);
	    // getSetting(11) must return a non-null value, because equals is called on it.
	    String versionLocal=core.getSetting(11);
	    StorableItem groupVersionOld = core.findAccount(Constants.GROUP_VERSION_KEY, 10);
	    String versionGroupOld = null;
	    if(groupVersionOld != null)
	    	versionGroupOld = ((KeyValue) groupVersionOld).value;
	    // Request 205 is queued only when the local version is "0" and the stored group version is
	    // not "0", with a missing record counting as different. For example, a local "0" with no
	    // stored record queues it, while a local "0" with a stored "0" does not.
	    if(versionLocal.equals("0") && !versionLocal.equals(versionGroupOld))
	    {
	        Request gcRoster=new Request(205,null);
	        core.enqueue(gcRoster);
	    }
	    // Status tag 0 holds the contact list version; setContactVersion writes the same tag.
	    core.setStatusTag(0,version);
	    KeyValue ConUp=new KeyValue(Constants.CONTACTS_UPDATED_KEY,"true");
	    core.addAccount(ConUp, 10);
	}

	/**
	 * Applies a pushed profile change to a contact found by uid in category 0, or else in category
	 * 2; when neither holds the uid, nothing happens. Every null argument leaves its field as it
	 * was.
	 */
	protected final void updateBuddy(String uid,String username,String tag,String signature,String userTag,
	    	  String status,String rank,String reason,String sysGroup,String user_email,String user_phone,String user_description,String user_avatar,String portrait,String clientType)
		{
		    Contact2 contact=(Contact2) core.findAccount(uid, 0);
		    if (contact==null) contact=(Contact2) core.findAccount(uid, 2);
		    if (contact != null)
		    {
		    	if(username != null)
		    		contact.setDisplayName(username);
		    	// Only the three listed client prefixes set order (5, 6 and 7); any other client
		    	// type leaves order unchanged.
		    	if(clientType != null && !"".equals(clientType)){
					if(clientType.startsWith("Iphone"))
						contact.order = 5;
					else if(clientType.startsWith("WinPhone"))
						contact.order = 6;
					else if(clientType.startsWith("win8"))
						contact.order = 7;
				}
		        if(tag != null)
		        {
		            // A uri starting with "tel" first blanks the display name, email and phone and
		            // clears note, before the new uri is set.
		            if (tag.startsWith("tel"))
		            {
		            	contact.setDisplayName("");
			    		contact.setEmail("");
			    		contact.phone = "";
			    		contact.note = null;
		            }
		            contact.setUri(tag);
		        }
		        if(signature != null)
		        	contact.setSubtitle(signature);
	            if (userTag != null)
	            	contact.userTag = userTag;
	            // Only the status strings "0", "1" and "2" change the flag; any other value is
	            // ignored.
	            if("0".equals(status))
	            	contact.setFlag(0);
	            else if("1".equals(status))
	            	contact.setFlag(1);
	            else if("2".equals(status))
	            	contact.setFlag(2);
	            if(rank != null)
	            	contact.setRank(Integer.parseInt(rank));
	    	    // sysGroup is a comma list of entries whose part before ':' is trimmed and tested.
	    	    // "50", "51" and "52" set note to that value, an empty value clears note, and
	    	    // later entries override earlier ones. For example, "51:x, 52:y" leaves note as
	    	    // "52".
	    	    if(sysGroup != null)
	    	    {
            	    String[] split = CommonUtils.splitString(",", sysGroup.trim());
	    	    	for(int i = 0; i < split.length; i++)
	    	    	{
	    	    		String[] parts = CommonUtils.splitString(":", split[i]);
	    	    		if(parts == null)
	    	    			continue;
	    	    		String value = parts[0].trim();
	    	    		if("50".equals(value) ||"51".equals(value) || "52".equals(value))
	    	    			contact.note = value;
	    	    		else if("".equals(value))
	    	    			contact.note = null;
	    	    	}
	    	    }
	    		// reason and rank must be numeric when present, or parseInt throws and the steps
	    		// after it do not run.
	    		if(reason != null)
	    			contact.reasonCode = Integer.parseInt(reason);
	    		if(user_email != null)
		    		contact.setEmail(user_email);
		        if(user_phone != null)
		        	contact.phone = user_phone;
		        if(user_description != null)
		        	contact.description = user_description;
		        if(user_avatar != null)
		        	contact.avatar = user_avatar;
		        // blocked is raised only when the portrait actually changes; updateBuddyEntry
		        // lowers it again when it stores a new portrait.
		        if(portrait != null){
		        	if(!portrait.equals(contact.portrait)){
		        		contact.portrait = portrait;
		        		contact.blocked = true;
		        	}
		        }
		        // Favorite is derived from membership in category 2, as in createBuddies; here,
		        // too, it is only ever set.
		        if(core.findAccount(contact.userId, 2) != null)
		        	contact.favorite = true;
		        // The contact goes to addPendingContact and not straight back into category 0.
		        core.addPendingContact(contact);
		        // An open session for this uri gets the updated contact as its entry and is stored
		        // again in category 5, so the session shows the new details.
		        Session con=core.findSessionByUri(contact.uri);
		        if(con!=null)
		        {
		            con.putEntry(contact.uri,contact);
		            core.addAccount(con,5);
		        }
		    }
		}

	/**
	 * On 200, copies every non-null argument into the user's own presence object, several of them
	 * through a ContactInfo2 cast, then stores it in category 9 and notifies status 701. When
	 * presence is null on a 200 response, nothing is changed and the request is left without a
	 * completion call.
	 */
	protected final void updateSelfProfile(Request con,int code,String nickname,String mood,String mobile,String uri,
			String type,String portraitCode,String priority,String phone,String aVal,String sysGroup,String num,String user_id,String user_email,String local_mobile_device,
	          String user_phone,String user_avatar,String user_level,String user_description,String fields,String des,String ncValue)
	{
	    if(code==200)
	    {
	       UserInfo info=core.presence;
	       if(info!=null)
	       {
	           if(nickname!=null)
	               ((ContactInfo2) info).nickname=nickname;
	           if(mood!=null)
	           {
	        	   ((ContactInfo2) info).intro=mood;
	        	   // The mood is written both as intro and, through setProfileStatus, as the
	        	   // presence description, and setProfileStatus stores presence once before the
	        	   // final store below.
	        	   setProfileStatus(mood);
	           }
	           if(mobile!=null)
	        	   info.mobile=mobile;
	           // uri must contain '@' followed later by ';', or substring throws; with "a@b;c",
	           // for example, domain becomes "b".
	           if(uri!=null)
	           {
	               ((ContactInfo2) info).uri=uri;
	               // 取"@"与";"之间的部分
	               String loginName=uri.substring(uri.indexOf('@') + 1, uri.indexOf(';'));
	        	   info.domain=loginName;
	           }
	           if(portraitCode!=null)
	               ((ContactInfo2) info).portraitCode=portraitCode;
	           if(priority!=null)
	               info.setPriority(priority);
	           if(phone!=null)
	               info.groupId=phone;
	           // aVal is the birthday; portrait and groupName are the birthday and e-mail the profile pages show
	           if(aVal!=null)
	               info.portrait=aVal;
	           if(user_email!=null)
	               info.groupName=user_email;
	           if(sysGroup!=null)
	               info.sysGroup=sysGroup;
	           // A num other than null or "-1" is stored as a separate key-value record, and in
	           // that case ncValue is not looked at. For example, num "5" with ncValue "7" stores
	           // only the num.
	           if(num!=null && !num.equals("-1"))
	        	   core.addAccount(new KeyValue(Constants.NUM_KEY, num),10);
	           else if(ncValue!=null && !ncValue.equals("-1"))
	        	   info.ncValue=ncValue;
	           if(local_mobile_device != null)
	        	   info.mobileDevice = local_mobile_device;
	           // user_level must be numeric, or parseInt throws before the profile is stored.
	           if(user_level != null)
	        	   info.type = Integer.parseInt(user_level);
	           // A non-null fields string replaces every attribute. It is split on ';' and each
	           // piece on '=', and single[1] is read, so each piece needs a value part;
	           // "k1=v1;k2=v2" gives two attributes.
	           if(fields != null){
	        	   info.attributes.clear();
		           String[] nv = CommonUtils.splitString(";", fields);
		           if(nv.length > 0){
		        	   for(int i = 0 ; i < nv.length ; i++){
		        		   String[] single = CommonUtils.splitString("=", nv[i]);
		        		   info.attributes.put(single[0], single[1]);
		        	   }
		           }
	           }
	           if(des != null)
	        	   info.smsStatus = des;
	           // The cache is cleared before presence is stored and events are flushed, and the
	           // request is completed only after status 701 has been sent.
	           core.clearCache();
	           core.addAccount(info,9);
	           core.flushEvents();
	           core.notifyStatus(701,null);
	           if(con!=null)
	               con.complete(200,null);
	       }
	    }
	    else if(con!=null)
	        con.complete(code,null);
	}

	/**
	 * Writes the given text into the presence description and stores presence in category 9; it
	 * does nothing when presence is null.
	 */
	protected final void setProfileStatus(String type){
        ContactInfo2 ci=core.presence;
        if(ci!=null){
        	ci.description = type;
            core.addAccount(ci, 9);
        }
    }

	/**
	 * On 200 it records an 11-character mobile, completes the request early, starts or reschedules
	 * the keep-alive timer, sets the presence state, marks sessions, stores presence and queues
	 * request 105. On the listed failure codes it first passes request 102 to the core, then
	 * completes with the failure code.
	 */
	protected final void updatePresence(Request con,int code,int interval,int type)
    {
        if(code==200)
        {
            // Only a mobile number of exactly 11 characters is copied into the MOBILE_KEY record.
            if(core.presence.getMobile()!=null
            		&& core.presence.getMobile().length()==11)
            	core.addAccount(new KeyValue(Constants.MOBILE_KEY, core.presence.getMobile()) , 10);
            // toString lets presence_val be any object; its text must parse as an int.
            Object it=con.getParam("presence_val");
            String presence=null;
            if(it!=null)
            	presence=it.toString();
            // The request is completed before the timer and sessions are touched, so the caller
            // sees success even if a later step throws.
            con.complete(code,null);
            ClientCore client=core;
            // 启动心跳线程
            if(client.keepAliveTimer==null)
            {
                client.keepAliveTimer=new TaskScheduler2(client);
                client.keepAliveTimer.start();
            }
            // The keep-alive runs one unit after the server interval; an interval of 30, for
            // example, is scheduled as 31.
            client.keepAliveTimer.scheduleKeepAlive(client.currentCallId,0,interval+1);
            client.heartbeatInterval=type;
            UserInfo info=core.presence;
            // Without a presence_val parameter the state defaults to 400.
            if(presence==null){
            	info.state2=400;
            }
            else
            	info.state2=Integer.parseInt(presence);
            StorableItem[] list=core.getAccounts(5);
            if(list!=null && list.length!=0)
            {
                for(int i=0;i<list.length;i++)
                {
                	Session session=(Session) list[i];
                	// Type-1 sessions with more than one entry are set to state 5, and type-2 or
                	// type-5 sessions to state 4; every other session is left as it is.
                	if(session.getType()==1 && session.getEntryCount()>1){
                		session.setState(5);
                        core.addAccount(session, 5);
                	}else if(session.getType()==2 || session.getType()==5 )
                    {
                        session.setState(4);
                        core.addAccount(session, 5);
                    }
                }
            }
            core.addAccount(info,9);
            core.flushEvents();
            Request send=new Request(105,null);
            // Request 105 goes through sendQueue directly instead of core.enqueue.
            core.sendQueue.enqueue(send);
            return;
        }
        else {
            // Only these five failure codes trigger request 102 before completion; any other code
            // just completes.
            if(code==401 || code==404 || code==430 || code==400 || code==406){
                Request ns=new Request(102,null);
                core.handleMessage(ns);
            }
            con.complete(code,null);
        }
    }

	/**
	 * Looks the contact up by uri in category 0, not by id. Each non-null argument is applied,
	 * then the contact and any session showing it are stored again. Completion happens for every
	 * code.
	 */
	public final void updateBuddyEntry(Request con,int code,String uri,String name,String portrait,
			String fields,String num)
    {
        if(code==200){
            StorableItem con2=core.findAccount(uri, 0);
            if(con2!=null){
                Contact2 c2=(Contact2)con2;
                if(name!=null)
                	c2.setLocalName(name);
                if(portrait!=null){
                	// Storing a new portrait lowers blocked, the flag that the profile push in the
                	// other updateBuddy raises when the portrait changes.
                	c2.portrait = portrait;
                	c2.blocked = false;
                }
                if(num!=null)
                	c2.setGroupIds(num);
                if(fields!=null)
                	c2.setExtras(fields);
                core.addAccount(c2, 0);
                Session ps=core.findSessionByUri(c2.uri);
                if(ps!=null){
                    ps.putEntry(c2.uri, c2);
                    core.addAccount(ps, 5);
                }
            }
        }
        con.complete(code,null);
    }

	/**
	 * ids and names are parallel, so names must be at least as long as ids. The new GroupInfo
	 * records are written to category 4 in a single setAccounts call.
	 */
	public final void addGroups(Request con,int code,String[] ids,String[] names)
    {
        if(code==200){
            GroupInfo[] groups=new GroupInfo[ids.length];
            for(int i=0;i<ids.length;i++)
                groups[i]=new GroupInfo(ids[i],names[i]);
            core.setAccounts(groups,4);
        }
        if(con!=null)
            con.complete(code,null);
    }

	/**
	 * Removes each id from category 4 only on 200; con may be null, and then nothing is completed.
	 */
	public final void removeGroups(Request con,int code,String[] ids)
    {
        if(code==200){
            for(int i=0;i<ids.length;i++)
                core.removeAccount(ids[i],4);
        }
        if(con!=null)
            con.complete(code,null);
    }

	/**
	 * Performs exactly the same writes as addGroups; updating an existing group relies on
	 * setAccounts replacing the record with the same id.
	 */
	public final void updateGroups(Request con,int code,String[] ids,String[] names)
    {
        if(code==200){
            GroupInfo[] groups=new GroupInfo[ids.length];
            for(int i=0;i<ids.length;i++)
                groups[i]=new GroupInfo(ids[i],names[i]);
            core.setAccounts(groups,4);
        }
        if(con!=null)
            con.complete(code,null);
    }

	/**
	 * Updates a stored group found by uri in category 3; when it is missing, nothing happens.
	 * Numeric strings are parsed as byte or int and throw when malformed. A rename is also pushed
	 * into the group's session entry.
	 */
	protected final void updateCluster(String uri,String category,String name,String introduction,String bulletin,
			String portrait,String creator,String memberState,String memberCount,String maxMembers,String joinMode,
			String searchMode,String portraitMode,String receiveMode,String version)
    {
        Group cluster=(Group) core.findAccount(uri,3);
        if(cluster!=null)
        {
            if(category!=null)
                cluster.tag=category;
            if(name!=null)
            {
                cluster.groupName=name;
                // The session is looked up by the group's groupId, and the session's primary entry
                // gets the new name as its local name.
                Session con=core.findSessionByUri(cluster.groupId);
                if(con!=null)
                {
                    con.getEntry(con.getPrimaryKey()).setLocalName(name);
                    core.addAccount(con,5);
                }
            }
            if(introduction!=null)
                cluster.detail=introduction;
            if(bulletin!=null)
                cluster.intro=bulletin;
            if(portrait!=null)
                cluster.extra=portrait;
            if(creator!=null)
                cluster.creatorId=creator;
            // memberState is parsed before receiveMode, so a memberState of 4 or 5 in the same
            // call already stops the receive mode from being applied below.
            if(memberState!=null)
                cluster.type=Byte.parseByte(memberState);
            if(memberCount!=null)
                cluster.memberCount=Integer.parseInt(memberCount);
            if(maxMembers!=null)
                cluster.maxMembers=Integer.parseInt(maxMembers);
            if(joinMode!=null)
                cluster.description=joinMode;
            if(searchMode!=null)
                cluster.privacy=Byte.parseByte(searchMode);
            if(portraitMode!=null)
                cluster.portraitMode=Byte.parseByte(portraitMode);
            if(receiveMode!=null)
            {
                byte mode=Byte.parseByte(receiveMode);
                // Receive mode is ignored for groups of type 4 or 5. For modes 1 and 2 the
                // visibility request is sent only when there is no session or it is in state 4 or
                // 0; for example, mode 1 with a session in state 1 sends nothing.
                if(cluster.type!=5 && cluster.type!=4)
                {
                    if(mode==1 || mode==2)
                    {
                        Session con=core.findSessionByUri(cluster.groupId);
                        if(con==null || con.getState()==4 || con.getState()==0)
                            requestClusterVisibility(cluster);
                    }
                    cluster.gradeLevel=mode;
                }
            }
            core.addAccount(cluster,3);
        }
    }

	/**
	 * Only a closing value of "1" posts a notice; reason "1" picks the first template and any
	 * other reason the second. The group must already be stored in category 3, because its display
	 * name is read without a null check.
	 */
	public final void notifyClusterClosing(String uri,String reason,String closing,String deleteDate)
    {
        if(uri!=null)
        {
            String name=((Group) core.findAccount(uri,3)).getDisplayName();
            if("1".equals(closing))
            {
                String pattern;
                if("1".equals(reason))
                    pattern="\u7fa4\u201c{0}\u201d\u8d85\u7ea7\u7ba1\u7406\u5458\u5df2\u7ecf\u5173\u95ed\u57fa\u7840\u670d\u52a1\uff0c\u8be5\u7fa4\u5c06\u4e8e{1}\u5220\u9664\u3002";
                else
                    pattern="\u7fa4\u201c{0}\u201d\u8d85\u7ea7\u7ba1\u7406\u5458\u5df2\u7ecf\u6ce8\u9500\u624b\u673a\u53f7\uff0c\u8be5\u7fa4\u5c06\u4e8e{1}\u5220\u9664\u3002";
                // Slot {0} is filled with the group name and slot {1} with deleteDate.
                String text=CommonUtils.fillTemplate(pattern,new String[]{name,deleteDate});
                // System notices use a session keyed by the current time and follow the same
                // sequence: addMessage, recordMessage, clear the flag, then store in category 5.
                Session con=getSystemConversation(System.currentTimeMillis());
                Message msg=new Message(MiscUtil.currentMillis(),null,new String[]{text,null},"系统消息",1,"系统消息","sip:-111111");
                con.addMessage(msg,true);
                core.recordMessage(con,msg);
                con.setFlagged(false);
                core.addAccount(con,5);
            }
        }
    }

	/**
	 * Acts only when the kicked target equals the user's own uri. It removes the group, closes its
	 * conversation, posts a system notice filled with the group name and sends status 100.
	 */
	protected final void handleClusterKick(String uri,String name,String target)
    {
        ContactInfo2 info=core.presence;
        if(target!=null && target.equals(info.uri))
        {
            core.removeAccount(uri,3);
            closeClusterConversation(uri);
            Session con=getSystemConversation(System.currentTimeMillis());
            Message msg=new Message(MiscUtil.currentMillis(),null,
                    new String[]{CommonUtils.fillTemplate("\u7fa4\u201c{0}\u201d\u8d85\u7ea7\u7ba1\u7406\u5458\u5df2\u7ecf\u5c06\u60a8\u4ece\u8be5\u7ec4\u5220\u9664\u3002",
                    new String[]{name}),null},"系统消息",1,"系统消息","sip:-111111");
            con.addMessage(msg,true);
            core.recordMessage(con,msg);
            con.setFlagged(false);
            core.addAccount(con,5);
            core.notifyStatus(100,null);
        }
    }

	/**
	 * Only a session in state 1 is closed: it is moved to state 4, stored, and request 315 is
	 * handed to the core with the session's timestamp as callid and its id as convId.
	 */
	private void closeClusterConversation(String uri)
    {
        Session con=core.findSessionByUri(uri);
        if(con!=null && con.getState()==1)
        {
            con.setState(4);
            core.addAccount(con,5);
            Request send=new Request(315,null);
            send.setParam("is close cluster",Boolean.TRUE);
            send.setParam("callid",new Long(con.getTimestamp()));
            send.setParam("convId",con.getId());
            core.handleMessage(send);
        }
    }

	/**
	 * Builds request 312 with change_visible false for the group's groupId and hands it straight
	 * to core.handleMessage instead of queueing it.
	 */
	void requestClusterVisibility(Group cluster)
    {
        Request send=new Request(312,null);
        send.setParam("cluster_uri",cluster.groupId);
        send.setParam("change_visible",Boolean.FALSE);
        core.handleMessage(send);
    }

	/**
	 * Does the same as handleClusterKick but without the target check, and fills the notice
	 * template with the given name.
	 */
	protected final void handleClusterDeleted(String uri,String name)
    {
        core.removeAccount(uri,3);
        closeClusterConversation(uri);
        Session con=getSystemConversation(System.currentTimeMillis());
        Message msg=new Message(MiscUtil.currentMillis(),null,
                new String[]{CommonUtils.fillTemplate("\u7fa4\u201c{0}\u201d\u5df2\u7ecf\u88ab\u7ba1\u7406\u5458\u5220\u9664\u3002",
                new String[]{name}),null},"系统消息",1,"系统消息","sip:-111111");
        con.addMessage(msg,true);
        core.recordMessage(con,msg);
        con.setFlagged(false);
        core.addAccount(con,5);
        core.notifyStatus(100,null);
    }

	/**
	 * Builds a new ContactInfo2 for uid on each 200 call. For uri, mood, portrait code, mobile and
	 * nickname the argument wins, and the stored category-0 contact fills in only when the
	 * argument is null; for example, a null mood with a stored subtitle "hi" gives intro "hi". The
	 * info goes to category 1, the contact back to category 0, and the request completes with
	 * info, which is null for other codes or a null uid.
	 */
	public final void loadContactInfo(Request con,int code,String uid,String uri,String domain,String sid,
			String mood,String mobile,String nickname,String portraitCode,String priority,String phone,String gender,
			String sysGroup,String avatar,String birthDate,String version,String province,String city,String occupation,
			String hobby,String homePhone,String workPhone,String company,String school,String mobileDevice,
			String jobTitle,String otherEmail,String userLevel,String homepage,String address,String nation,
			String motto,String credit)
    {
        ContactInfo2 info=null;
        if(code==200 && uid!=null)
        {
            info=new ContactInfo2(uid);
            Contact2 contact=(Contact2) core.findAccount(uid,0);
            if(uri==null && contact!=null)
                info.uri=contact.uri;
            else
                info.uri=uri;
            if(mood==null && contact!=null)
                info.intro=contact.subtitle;
            else
                info.intro=mood;
            if(portraitCode==null && contact!=null)
                info.portraitCode=contact.portrait;
            else
                info.portraitCode=portraitCode;
            if(mobile==null && contact!=null)
                info.mobile=contact.mobile;
            else
                info.mobile=mobile;
            if(nickname==null && contact!=null)
                info.nickname=contact.getShowName();
            else
                info.nickname=nickname;
            if(domain!=null)
                info.domain=domain;
            if(priority!=null)
                info.setPriority(priority);
            // A phone is applied only when a stored contact exists, and it is written both to info
            // and to that contact.
            if(phone!=null && contact!=null)
            {
                info.groupId=phone;
                contact.phone=phone;
            }
            if(sysGroup!=null)
                info.sysGroup=sysGroup;
            if(avatar!=null)
                info.avatar=avatar;
            if(version!=null)
                CommonUtils.splitString(".", version);
            if(mobileDevice!=null)
                info.mobileDevice=mobileDevice;
            if(userLevel!=null)
                info.type=Integer.parseInt(userLevel);
            if(credit!=null)
                info.credit=Integer.parseInt(credit);
            info.region=contact!=null ? contact.region : null;
            info.localName=contact!=null ? contact.localName : null;
            // con.getParam is called here without the null check used at completion, so a 200 with
            // a uid needs a non-null request.
            Object pageId=con.getParam("pageId");
            if(pageId!=null)
                info.tag=pageId;
            else
                info.tag=null;
            core.addAccount(info,1);
            core.addAccount(contact,0);
        }
        if(con!=null)
            con.complete(code,info);
    }

	/**
	 * Closes the conversation before removing the group from category 3, and completes with the
	 * code whether or not it is 200.
	 */
	public final void handleClusterQuit(Request con,int code,String uri)
    {
        if(code==200)
        {
            closeClusterConversation(uri);
            core.removeAccount(uri,3);
        }
        con.complete(code,null);
    }

	/**
	 * Finds the session by call id and gives it the new call id and counter. The request is
	 * completed with 200 only when the session is in state 1; in every other case this method does
	 * not complete it. Any exception is caught and ignored.
	 */
	protected final void updateConversationCall(Request request,long callid,int counter)
    {
        Session con=core.findSessionByCallId(callid);
        try
        {
            if(con!=null)
            {
                if(con.getState()==1)
                    request.complete(200,null);
                con.setTimestamp(callid);
                con.setCounter(counter);
                core.addAccount(con,5);
            }
        }
        catch(Exception e){}
    }

	/**
	 * Creates the group record when it is missing, then sets type 3 on acceptance ("1") or type 5
	 * otherwise, stores it and posts a matching system notice. result must be non-null.
	 */
	public final void handleClusterApply(String uri,String result)
    {
        if(uri!=null)
        {
            StorableItem item=core.findAccount(uri,3);
            Group cluster;
            if(item!=null)
                cluster=(Group) item;
            else
                cluster=new Group(uri);
            String text;
            if(result.equals("1"))
            {
                cluster.type=3;
                // Only an accepted application sends the visibility request, the same follow-up
                // handleClusterJoined sends.
                requestClusterVisibility(cluster);
                text=CommonUtils.fillTemplate("\u60a8\u5df2\u7ecf\u6210\u529f\u52a0\u5165\u7fa4\u201c{0}\u201d\u3002",
                        new String[]{cluster.getDisplayName()});
            }
            else
            {
                cluster.type=5;
                text=CommonUtils.fillTemplate("\u7fa4\u201c{0}\u201d\u7ba1\u7406\u5458\u62d2\u7edd\u4e86\u60a8\u7684\u7533\u8bf7\u3002",
                        new String[]{cluster.getDisplayName()});
            }
            core.addAccount(cluster,3);
            Session con=getSystemConversation(System.currentTimeMillis());
            Message msg=new Message(MiscUtil.currentMillis(),null,new String[]{text,null},"系统消息",1,"系统消息","sip:-111111");
            con.addMessage(msg,true);
            core.recordMessage(con,msg);
            con.setFlagged(false);
            core.addAccount(con,5);
        }
    }

	/**
	 * uris and modes are parallel, and the loop runs over modes.length, so uris must be at least
	 * that long.
	 */
	public final void updateClusterReceiveModes(Request con,int code,String[] uris,byte[] modes)
    {
        if(code==200)
        {
            for(int i=0;i<modes.length;i++)
                updateClusterReceiveMode(core.findAccount(uris[i],3),uris[i],modes[i]);
        }
        if(con!=null)
            con.complete(code,null);
    }

	/**
	 * Sets the stored group's receive mode. Modes 2 and 3 close its conversation; any other mode
	 * sends the visibility request when there is no session or it is in state 4. Unlike
	 * updateCluster, mode 0 also qualifies here, and group type is not checked.
	 */
	public final void updateClusterReceiveMode(StorableItem item,String uri,byte mode)
    {
        if(item!=null)
        {
            Group cluster=(Group) item;
            cluster.gradeLevel=mode;
            if(mode!=3 && mode!=2)
            {
                Session con=core.findSessionByUri(uri);
                if(con==null || con.getState()==4)
                    requestClusterVisibility(cluster);
            }
            else
                closeClusterConversation(uri);
            core.addAccount(cluster,3);
        }
    }

	/**
	 * On 200 the group is created if missing, set to type 3 and stored before the visibility
	 * request is sent, so the record exists when that request is handled.
	 */
	public final void handleClusterJoined(Request con,int code,String uri)
    {
        if(code==200)
        {
            StorableItem item=core.findAccount(uri,3);
            Group cluster;
            if(item!=null)
                cluster=(Group) item;
            else
                cluster=new Group(uri);
            cluster.type=3;
            core.addAccount(cluster,3);
            requestClusterVisibility(cluster);
        }
        con.complete(code,null);
    }

	/**
	 * Keeps a running buddy count as a decimal string under "totalBuddySize" in category 10, and
	 * changes it only for contacts with level 1 and kind 0 or 1. For example, a stored "12" with
	 * increase false becomes "11"; with no record the count starts from 0, so a decrement stores
	 * "-1".
	 */
	private void updateBuddyCount(Contact2 contact,boolean increase)
    {
        KeyValue total=(KeyValue) core.findAccount("totalBuddySize",10);
        int count=0;
        int kind=contact.kind;
        if(contact.level==1 && (kind==0 || kind==1))
        {
            if(total!=null)
                count=Integer.valueOf(total.value);
            else
                total=new KeyValue("totalBuddySize","");
            total.value=String.valueOf(increase ? count+1 : count-1);
            core.addAccount(total,10);
        }
    }

	/**
	 * On 200 a blacklist entry is stored in category 2. A matching category-0 contact is marked
	 * favorite, joins BLACKLIST_GROUP, leaves the recent list and lowers the buddy count. The
	 * request completes for any code.
	 */
	public final void addToBlacklist(Request con,int code,String id,String name,String uri)
    {
        if(code==200)
        {
            Contact2 blocked=new Contact2(id);
            blocked.setUri(uri);
            blocked.setLocalName(name);
            // favorite mirrors category-2 membership here too, as the contact updaters do when
            // they check category 2.
            blocked.favorite=true;
            blocked.addGroup(Constants.BLACKLIST_GROUP);
            core.addAccount(blocked,2);
            Contact2 existing=(Contact2) core.findAccount(id,0);
            if(existing!=null)
            {
                existing.favorite=true;
                existing.addGroup(Constants.BLACKLIST_GROUP);
                core.addAccount(existing,0);
                core.removeRecentContact(existing);
                updateBuddyCount(existing,false);
            }
        }
        con.complete(code,null);
    }

	/**
	 * On 200 the category-2 entry is removed and the matching contact loses favorite and
	 * BLACKLIST_GROUP, then is stored again and counted back in.
	 */
	public final void removeFromBlacklist(Request con,int code,String id)
    {
        if(code==200)
        {
            core.removeAccount(id,2);
            Contact2 existing=(Contact2) core.findAccount(id,0);
            if(existing!=null)
            {
                existing.favorite=false;
                // groupNames is a ';'-joined list; the loop rebuilds it without BLACKLIST_GROUP,
                // putting ';' only between kept names, so "X;BLACKLIST_GROUP;Y" becomes "X;Y".
                String[] groups=existing.groupNames!=null && existing.groupNames.length()>0
                        ? CommonUtils.splitString(";", existing.groupNames) : null;
                if(groups!=null && groups.length>0)
                {
                    StringBuffer buffer=new StringBuffer();
                    for(int i=0;i<groups.length;i++)
                    {
                        if(!Constants.BLACKLIST_GROUP.equals(groups[i]))
                            buffer.append(buffer.length()>0?";":"").append(groups[i]);
                    }
                    existing.setGroupNames(buffer.toString());
                }
                core.addAccount(existing,0);
                updateBuddyCount(existing,true);
            }
        }
        con.complete(code,null);
    }

	/**
	 * Always sends status 101 with the code and call id as strings. On failure it also adds the
	 * original text and posts a failure notice into the chat session of that call id.
	 */
	public final void handleMessageResult(int code,Request request,long callid)
    {
        Hashtable table=new Hashtable();
        table.put("statusCode",String.valueOf(code));
        table.put("reqCallId",String.valueOf(callid));
        if(code!=200)
        {
            String reason="";
            // Codes 404, 434 and 481 share one reason text, 403 has its own, and any other failure
            // gets an empty reason.
            if(code==404 || code==434 || code==481)
                reason="\u804a\u5929\u6ca1\u6709\u53c2\u4e0e\u8005";
            else if(code==403)
                reason="\u6d88\u606f\u53d1\u9001\u9891\u7387\u8fc7\u9ad8\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5";
            String content=(String) request.getParam("msg_content");
            table.put("message",content);
            Session con=core.findSessionByCallId(callid);
            if(con!=null)
            {
                // A session that is still open has its earlier messages cleared before the notice
                // is added; a closed one keeps them.
                if(!con.isClosed())
                {
                    con.clearMessages();
                    con.setFlagged(false);
                }
                Message msg=new Message(MiscUtil.currentMillis(),null,
                        CommonUtils.fillTemplate("\u6d88\u606f\uff1a\u201c{0}\u201d\u53d1\u9001\u5931\u8d25\u3002",new String[]{content})
                        +"\n"+reason,"系统消息",1,"系统消息","sip:-111111");
                con.addMessage(msg,true);
                core.recordMessage(con,msg);
                core.addAccount(con,5);
            }
        }
        core.notifyStatus(101,table);
    }

	/**
	 * Sends status 101 with the code under the key "sattusCode", spelled so, unlike the
	 * "statusCode" key of the two sibling handlers, so listeners must read it by that name. For
	 * codes other than 200, 280 and 504, the failure notice goes into the session whose uri is the
	 * request's "uri" parameter.
	 */
	public final void handleSmsResult(Request request,int code,String reason)
    {
        Hashtable table=new Hashtable();
        table.put("sattusCode",String.valueOf(code));
        if(code!=200 && code!=280 && code!=504)
        {
            String content=(String) request.getParam("msg_content");
            table.put("message",content);
            String uri=(String) request.getParam("uri");
            Session con=core.findSessionByUri(uri);
            if(con!=null)
            {
                Message msg=new Message(MiscUtil.currentMillis(),null,
                        CommonUtils.fillTemplate("\u6d88\u606f\uff1a\u201c{0}\u201d\u53d1\u9001\u5931\u8d25\u3002",new String[]{content})
                        +(reason==null ? "" : reason),"系统消息",1,"系统消息","sip:-111111");
                con.addMessage(msg,true);
                core.recordMessage(con,msg);
                core.addAccount(con,5);
            }
        }
        core.notifyStatus(101,table);
    }

	/**
	 * For codes other than 200, 280 and 504 it picks a reason text by code, then posts a notice
	 * naming the recipient into a system conversation. Codes without a case add no reason text.
	 */
	public final void handleSmsFailure(Request request,int code,String limitType,String uri)
    {
        String reason=null;
        Hashtable table=new Hashtable();
        table.put("statusCode",String.valueOf(code));
        if(code!=280 && code!=200 && code!=504)
        {
            String content=(String) request.getParam("msg_content");
            table.put("message",content);
            switch(code)
            {
                case 401:
                    reason="\u60a8\u6ca1\u6709\u7ed9\u5bf9\u65b9\u53d1\u77ed\u4fe1\u7684\u6743\u9650\u3002";
                    break;
                case 404:
                    reason="\u77ed\u4fe1\u7684\u63a5\u53d7\u8005\u4e0d\u5b58\u5728\u3002";
                    break;
                case 405:
                    reason="\u5bf9\u65b9\u4e0d\u63a5\u6536\u77ed\u4fe1\u3002";
                    break;
                case 406:
                    reason="\u60a8\u53d1\u9001\u7684\u6d88\u606f\u4e2d\u542b\u6709\u654f\u611f\u8bcd\u3002";
                    break;
                // For 486 the limit type "sms-daily-limit" selects the daily text; any other limit
                // type falls through to the monthly text.
                case 486:
                    if("sms-daily-limit".equals(limitType))
                    {
                        reason="\u60a8\u53d1\u9001\u77ed\u4fe1\u7684\u6b21\u6570\u8d85\u8fc7\u5f53\u5929\u4e0a\u9650\u3002";
                        break;
                    }
                    reason="\u60a8\u53d1\u9001\u77ed\u4fe1\u7684\u6b21\u6570\u8d85\u8fc7\u5f53\u6708\u4e0a\u9650\u3002";
                    break;
                default:
                    break;
            }
            Session con=getSystemConversation(System.currentTimeMillis());
            if(con!=null)
            {
                String name="";
                // The name comes from a known contact; failing that, only a uri containing "PG" is
                // looked up as a group. Otherwise the name stays empty.
                Contact2 contact=core.findContact(uri);
                if(contact!=null)
                    name=contact.getShowName();
                else if(uri!=null && uri.indexOf("PG")!=-1)
                {
                    Group cluster=(Group) core.findAccount(uri,3);
                    if(cluster!=null)
                        name=cluster.getDisplayName();
                }
                String text=CommonUtils.fillTemplate("\u7ed9\u201c{0}\u201d\u53d1\u9001\u7684",new String[]{name})
                        +CommonUtils.fillTemplate("\u77ed\u4fe1\uff1a\u201c{0}\u201d\u53d1\u9001\u5931\u8d25\u3002",new String[]{content})
                        +(reason==null ? "" : reason);
                String[] body={text,null};
                Message msg=new Message(MiscUtil.currentMillis(),null,body,"系统消息",1,"系统消息","sip:-111111");
                con.addMessage(msg,true);
                core.recordMessage(con,msg);
                core.addAccount(con,5);
            }
        }
    }

	/**
	 * The arguments are mapped crosswise: credit goes to level, level to type and experience to
	 * version2. All three must be numeric, or presence is left partly updated and not stored.
	 */
	public final void updateScore(String level,String credit,String experience)
    {
        UserInfo info=core.presence;
        info.level=Integer.parseInt(credit);
        info.type=Integer.parseInt(level);
        info.version2=Integer.parseInt(experience);
        core.addAccount(info,9);
        core.flushEvents();
    }

	/**
	 * When a service list is given, online is reset and then set only if "FriendMatching" is
	 * present. type2 and hidden are only ever set here, never cleared. Presence is stored and
	 * flushed even when the list is null.
	 */
	public final void updatePermissions(String[] services)
    {
        UserInfo ui=core.presence;
        if(services!=null)
        {
            ui.online=false;
            for(int i=0;i<services.length;i++)
            {
                if(services[i]==null)
                    continue;
                if(services[i].equals("FriendMatching"))
                    ui.online=true;
                else if(services[i].equals("50"))
                    ui.type2=1;
                else if(services[i].equals("51"))
                    ui.type2=2;
                else if(services[i].equals("52"))
                    ui.type2=3;
                else if(services[i].equals("12"))
                    ui.hidden=true;
            }
        }
        core.addAccount(ui,9);
        core.flushEvents();
    }

	/**
	 * Looks the uri up in category 0; when it is missing, a new stranger contact is made and need
	 * is set to 1. action must be non-null, because equals is called on it below.
	 */
	public final void updateBuddyStatus(String action,String uri,String tag,
			String name,String num,String portrait,String userType)
    {
    	int need=0;
    	Contact2 c2;
        StorableItem find = core.findAccount(uri, 0);
        if (find!=null) c2=(Contact2)find;
        else
        {
            c2=new Contact2(uri);
            c2.kind=2;
            c2.addGroup(Constants.STRANGER_GROUP);
            c2.setGroupIds(null);
            need=1;
        }
        // Every action except "remove" applies the non-null fields; portrait is assigned even when
        // null, which clears any stored one.
        if (!"remove".equals(action))
        {
        	if(tag != null)
                c2.setUri(tag);
        	if(name != null)
	    		c2.setLocalName(name);
        	if(num != null)
	                c2.setGroupIds(num);
            if(userType!=null)
            	c2.level=Integer.parseInt(userType);
            c2.portrait=portrait;
        }
        // For "add", an open session for the uri gets the contact as its entry. A newly made
        // contact also replaces the session's old entry in the recent list when the
        // RECENT_CONTACTS_KEY value contains the uri. The contact is then stored in category 0.
        if(action.equals("add")){
        	Session session=core.findSessionByUri(c2.uri);
            if(session!=null)
            {
                session.putEntry(c2.uri, c2);
                core.addAccount(session, 5);
                if(need!=0){
                	KeyValue mValue = (KeyValue)this.core.findAccount(Constants.RECENT_CONTACTS_KEY, 10);
                	if(mValue != null)
                	{
                		if(mValue.value.indexOf(c2.uri)!=-1){
                			Contact2 remove = session.getEntry(c2.uri);
                			if(remove != null){
                				core.removeRecentContact(remove);
                				core.addRecentContact(c2);
                			}
                		}
                	}
                }
            }
            core.addAccount(c2,0);
            return;
        }
        else if(action.equals("remove"))
        {
        	// "remove" touches only contacts that were already stored and are strangers (kind 2).
        	// One still in RECENT_GROUP is kept and stored without STRANGER_GROUP; any other is
        	// removed from category 0.
        	if(need==0 && c2.kind==2)
            {
            	if(c2.hasGroup(Constants.RECENT_GROUP)){
            		c2.removeGroup(Constants.STRANGER_GROUP);
            		core.addAccount(c2,0);
            		return;
            	}
            	core.removeAccount(uri,0);
            }
        }
        else if(action.equals("update"))
        {
            // "update" stores only a contact that was already stored; a contact made by this call
            // is dropped.
            if(need==0)
                core.addAccount(c2,0);
        }
    }

	/**
	 * Applies a roster change for uid. A stored contact leaves the stranger group and has its
	 * session refreshed; otherwise a new contact is made and flag is set. The action then decides
	 * whether it is stored, turned into a stranger or removed. action must be non-null, because
	 * equals is called on it.
	 */
	public final void updateBuddy(String action,String uid,String username,String name,String num,String ovalue,String type,String fields)
    {
        Contact2 contact=null;
        boolean flag=false;
        StorableItem record=core.findAccount(uid, 0);
        if(record!=null)
        {
            contact=(Contact2)record;
            contact.removeGroup(Constants.STRANGER_GROUP);
            if (username != null)
            	contact.setUri(username);
            Session con=core.findSessionByUri(contact.uri);
            if(con!=null)
            {
                if (username!=null)
                    contact.setUri(username);
                // "add" and "update" move the contact's session to state 1, and a "tel" uri
                // changes its type to 3.
                if("add".equals(action)||"update".equals(action))
                    con.setState(1);
                if(username!=null && username.startsWith("tel"))
                	con.updateType(3);
                core.addAccount(con, 5);
            }
        }else{
        	contact=new Contact2(uid);
            if(username!=null)
            {
                contact.setUri(username);
		        StorableItem[] objects = core.getAccounts(5);
		        if(objects != null){
			        // A new contact is also set as the listener of every type-14 session whose
			        // listener has the same userId, so those sessions point at the new record.
			        for(int i = 0 ; i < objects.length ; i++)
			        	if(((Session)objects[i]).getType() == 14
			        		&& ((Session)objects[i]).getListener() != null
			        		&&  uid.equals(((Session)objects[i]).getListener().userId)){
			        		 ((Session)objects[i]).setListener(contact);
			        	}
		        }
            }
            flag=true;
        }
        if(name!=null)
        	contact.setLocalName(name);
        if(num!=null)
        	contact.setGroupIds(num);
        // A given type sets the level and kind 0. With no type, a "tel" uri blanks the name,
        // email, phone and note and sets kind 1, and any other contact gets kind 0. type must be
        // numeric when present.
        if(type!=null){
        	contact.level=Integer.parseInt(type);
        	contact.kind=0;
        }else if(contact.uri!=null && contact.uri.startsWith("tel"))
        {
        	contact.setDisplayName("");
    		contact.setEmail("");
    		contact.phone = "";
        	contact.kind=1;
        	contact.note = null;
        }else{
        	contact.kind=0;
        }
        if(fields!=null && !"".equals(fields))
        {
        	// The extras are first filled with a copy of the user's own presence attributes, which
        	// updateSelfProfile fills, and only then is setExtras applied with fields.
        	Hashtable attributes=core.presence.attributes;
        	if(attributes != null){
        		contact.extras.clear();
        		Enumeration e = attributes.keys();
        		while(e.hasMoreElements())
        		{
        			Object key2 = e.nextElement();
        			contact.extras.put(key2, attributes.get(key2));
        		}
        	}else
        		contact.extras = new Hashtable();
        	contact.setExtras(fields);
        }
        if (ovalue != null)
        	contact.portrait = ovalue;
        if(action.equals("add"))
        {
        	// The favorite flag is recomputed from category-2 membership on every add, so it can
        	// be cleared here as well as set.
        	contact.favorite=(core.findAccount(contact.userId, 2)!=null);
            core.addAccount(contact, 0);
            return;
        }
        else if(action.equals("remove"))
        {
            // Only a contact that was already stored is removed. If it is still in RECENT_GROUP it
            // becomes a kind-2 stranger with category 0 and no group ids; otherwise it is dropped
            // from the pending list and from categories 0 and 12.
            if(flag==false)
            {
            	core.removeRecentContact(contact);
            	if(contact.hasGroup(Constants.RECENT_GROUP)){
            		contact.removeGroup(Constants.STRANGER_GROUP);
            		contact.kind=2;
            		contact.category=0;
            		contact.setGroupIds(null);
            		core.addAccount(contact, 0);
            		return;
            	}
                core.removePendingContact(uid);
            	core.removeAccount(uid,0);
            	core.removeAccount(uid,12);
            }
        }
        else if(action.equals("update"))
        {
            if(flag==false)
                core.addAccount(contact, 0);
        }
    }

	/**
	 * Marks the session holding this call id as state 4 and stores it; an unknown call id does
	 * nothing.
	 */
	public final void markConversationEnded(long con)
    {
       Session con2=core.findSessionByCallId(con);
       if(con2!=null){
           con2.setState(4);
           core.addAccount(con2,5);
       }
    }

	/**
	 * Handles a participant joining, failing to join or leaving a multi-party chat. Events about
	 * the user's own uri are ignored. The session is found by call id, or else by the
	 * participant's uri, in which case it adopts the call id; without a session nothing happens.
	 * The session is stored at the end in every handled case.
	 */
	public final void handleParticipantEvent(long callid,String message,String eid)
    {
        UserInfo ci=core.presence;
        if(((ContactInfo2) ci).uri.equals(eid))
        	return;
        Session con=core.findSessionByCallId(callid);
        if(con==null)
        {
            con=core.findSessionByUri(eid);
            if(con==null)
            	return;
            con.setTimestamp(callid);
        }
        Contact2 c2=core.findContact(eid);
        // An unknown participant gets a new stranger contact (kind 2) so the notices have a name
        // to show.
        if(c2==null)
        {
            c2=new Contact2();
            c2.setUri(eid);
            c2.kind=2;
        }
        if("UserEntered".equals(message))
        {
        	con.putEntry(eid,c2);
        	// No join notice is posted while the session has only one entry; once it has more, the
        	// session becomes type 1.
        	if (con.getEntryCount()!=1)
            {
                Message msg=new Message(MiscUtil.currentMillis(),null,"\""+c2.getShowName()+"\"加入了聊天","系统消息",1,"系统消息","sip:-123456");
                con.addMessage(msg,true);
                core.recordMessage(con,msg);
                if (con.getType()!=1)
                	con.updateType(1);
            }
            // Pending text is sent before the heartbeat reset; with more than one entry the
            // heartbeat value X goes back to 0 and the heartbeat is updated.
            flushPending(con);
            if(con.getEntryCount()>1){
            	con.setX(0);
            	core.updateHeartbeat(con);
            }
        }
        else if("UserFailed".equals(message))
        {
        	// If the only participant fails to join, the queued text is sent as SMS instead; with
        	// more participants the failed one is removed and a notice is posted.
        	if (con.getEntryCount()==1)
        		sendPendingAsSms(con);
            else
            {
                Message msg=new Message(MiscUtil.currentMillis(),null,"\""+c2.getShowName()+"\"没有成功加入聊天","系统消息",1,"系统消息","sip:-123456");
            	con.addMessage(msg,true);
            	con.removeEntry(eid);
            	core.recordMessage(con,msg);
            }
        }
        else if("UserLeft".equals(message))
        {
        	if (con.getEntryCount()!=1)
            {
                Message msg=new Message(MiscUtil.currentMillis(),null,"\""+c2.getShowName()+"\"离开了聊天","系统消息",1,"系统消息","sip:-123456");
            	con.addMessage(msg,true);
            	core.recordMessage(con,msg);
            }
        	// The heartbeat for the session's call id is cancelled once only one entry is left.
        	con.removeEntryAndNotify(eid);
        	if(con.getEntryCount()==1)
        		core.cancelHeartbeat(con.getTimestamp());
        }
        core.addAccount(con,5);
    }

	// 对方无法加入时，把待发送的消息改为短信发出
	private void sendPendingAsSms(Session con)
    {
        // Drains the pending queue until pollPending returns null. Each text goes to the core as
        // request 318 addressed to the session's primary key, then the session type is changed to
        // 7.
        String msg=null;
        while(true)
        {
        	if ((msg=con.pollPending())==null) break;
        	Request send=new Request(318,null);
        	send.setParam("msg_content",msg);
        	send.setParam("uri",con.getPrimaryKey());
        	core.handleMessage(send);
        }
        con.updateType(7);
    }

	/**
	 * Sends queued text only for a session in state 2, then sets state 1; in any other state the
	 * queue is left as it is. Types 5 and 3 use request 319, with a cluster flag for type 5, and
	 * all other types use request 317.
	 */
	private void flushPending(Session con)
    {
        if (con.getState()==2)
        {
            String pending;
            while(true)
            {
            	if ((pending=con.pollPending())==null) break;
            	if (con.getType()!=5 && con.getType()!=3){
            		Request send=new Request(317,null);
            		send.setParam("callid",new Long(con.getTimestamp()));
            		// Each message takes a fresh nextCounter value, so every queued send carries
            		// its own sequence number with the session's call id.
            		send.setParam("cseqid",new Integer(con.nextCounter()));
            		send.setParam("msg_content",pending);
            		send.setParam("uri",con.getPrimaryKey());
            		core.handleMessage(send);
            	}
            	else
            	{
            		Request send=new Request(319,null);
            		send.setParam("callid",new Long(con.getTimestamp()));
            		send.setParam("cseqid",new Integer(con.nextCounter()));
            		send.setParam("msg_content",pending);
            		send.setParam("uri",con.getPrimaryKey());
            		if(con.getType()==5)
            			send.setParam("cluster sms",Boolean.TRUE);
            		core.handleMessage(send);
            	}
            }
            con.setState(1);
        }
    }

	/**
	 * Answers the invite with 200 first, then finds or creates the session and moves it to state
	 * 1. An invite with more than two participants is looked up by call id and any other by uri.
	 * The uri fallback rejects a type-3 session, and for a multi-party invite also a type-1
	 * session that has a primary key.
	 */
	public final void acceptInvite(long callid,int status,String uri,boolean voicePrompts,boolean saveHistory,Vector participants)
    {
		boolean updated=false;
		sendInviteResponse(callid, status, uri, voicePrompts, saveHistory, 200);
    	Session sa=participants.size()>2? core.findSessionByCallId(callid) : core.findSessionByUri(uri);
    	if(sa==null){
    		sa=core.findSessionByUri(uri);
    		if(sa!=null){
    			if(sa.getType()==3)
    				sa=null;
    		}
    		if(sa!=null){
    			if(sa.getType()==1 && sa.getPrimaryKey()!=null && participants.size()>2 )
    				sa=null;
    		}
    	}
        // A found session (other than type 8) adopts the call id and counter only when no session
        // already holds that call id. A type-8 session or a missing one leads to a new type-1
        // session holding the inviter as its entry.
        if (sa!=null && sa.getType()!=8)
        {
            if(core.findSessionByCallId(callid)==null)
            {
                sa.setTimestamp(callid);
                sa.setCounter(status);
                updated=true;
            }
        }
        else
        {
            Contact2 c2=core.findContact(uri);
            Contact2 dc;
            if(c2!=null)
            	dc=c2;
            else
            {
            	dc=new Contact2();
            	dc.setUri(uri);
            	dc.kind=2;
            }
            sa=new Session();
            sa.setTimestamp(callid);
            sa.putEntry(uri,dc);
            sa.setCounter(status);
            sa.updateType(1);
        }
        sa.setState(1);
        // Only a session that did not just adopt the call id and has no messages is flagged. For
        // example, a brand-new session is flagged, while a two-party session that takes over the
        // call id is not.
        if (!updated && sa.getMessageCount()==0)
        	sa.setFlagged(true);
        core.addAccount(sa,5);
    }

    /**
     * Builds request 314 for the given call id, using status as the sequence id and code as the
     * response code, and hands it straight to core.handleMessage.
     */
    void sendInviteResponse(long callid,int status,String uri,boolean voicePrompts,boolean saveHistory,int code)
    {
        Request con=new Request(314,null);
        con.setParam("callid",new Long(callid));
        con.setParam("cseqid",new Integer(status));
        con.setParam("uri",uri);
        con.setParam("supportvoiceclip",new Boolean(voicePrompts));
        con.setParam("supportsavehistory",new Boolean(saveHistory));
        con.setParam("response_code",new Integer(code));
        core.handleMessage(con);
    }

	/**
	 * Receives a chat message: it resolves the session and the sender, acknowledges with request
	 * 320, appends and stores the message and, when history saving is on, copies it into a
	 * per-party history record. content must be non-null, because startsWith is called on it.
	 */
	public final void receiveMessage(long callid,int status,String resource,String display,String email,String content,int method)
    {
        if (content.startsWith(Constants.SYSTEM_SMS_PREFIX))
        	content = "";
        Session con=core.findSessionByCallId(callid);
        String from2;
        // For a group uri ("sip:PG") the message needs an existing session and a stored group with
        // receive mode 1, or it is dropped; the sender is then the display value and not the group
        // uri.
        if(resource!=null && resource.startsWith("sip:PG")){
        	if (con==null )
        		return;
	        Group cluster =(Group)core.findAccount(resource, 3);
	        if(cluster.gradeLevel!=1){
	            return;
	        }
	        core.addAccount(con,5);
	        from2=display;
        }
        else {
        	if (resource==null)
        		return;
        	from2=resource;
        }
        // Without a session for the call id, an open session with the sender is tried, and only
        // then a new type-7 session holding the sender as its entry.
        if (con==null)
        	con=core.findOpenSession(from2);
        if(con==null)
        {
            con=new Session();
            con.updateType(7);
            Contact2 conv=core.findContact(from2);
            if(conv==null)
            {
                conv=new Contact2();
                conv.setUri(from2);
            }
            con.putEntry(from2, conv);
        }
        // The acknowledgement is sent before the message is stored, with status 200 and the
        // incoming sequence number and method.
        Request send=new Request(320,null);
        send.setParam("callid",new Long(callid));
        send.setParam("cseqid",new Integer(status));
        send.setParam("status_code",new Integer(200));
        send.setParam("method",new Integer(method));
        core.handleMessage(send);
        con.setCounter(status);
        con.setTimestamp(callid);
        Contact2 dc=con.getEntry(from2);
        Contact2 display2=core.findContact(from2);
        Contact2 sender;
        // Sender choice: a known contact wins, a session-only entry becomes a kind-2 stranger, and
        // with neither a new stranger is made, carrying the email when one was given.
        if(dc==null && display2==null){
            sender=new Contact2();
            sender.setUri(from2);
            sender.kind=2;
            if(email!=null) sender.setEmail(email);
        }
        else if(display2!=null){
        	sender=display2;
        	if(display2.getGroupNames().length==0 && dc!=null) dc.setGroupNames(Constants.STRANGER_GROUP);
        }
        else{
        	dc.setGroupNames(Constants.STRANGER_GROUP);
        	dc.setGroupIds(null);
        	dc.kind=2;
        	dc.category=0;
        	sender=dc;
        }
        // Only one-to-one sessions that are not of type 2, 5 or 6, and senders that are not
        // special, go to the recent contacts.
        if(con.getEntryCount()==1 && con.getType()!=2 && con.getType()!=5 &&
        		6!=con.getType() && !sender.isSpecial())
            core.addRecentContact(sender);
        Message msg=new Message(MiscUtil.currentMillis(),sender,content,sender.getShowName(),0);
        con.setFlagged(false);
        con.addMessage(msg,true);
        core.addAccount(con, 5);
        core.recordMessage(con,msg);
        // History copying happens only when the SAVE_HISTORY_KEY record holds "true". Each
        // non-null party uri gets its own category-17 Conversation, created when missing.
        KeyValue sM=(KeyValue)core.findAccount(Constants.SAVE_HISTORY_KEY, 10);
        if(sM!=null)
            if("true".equals(sM.value))
            {
                if(con.getType()!=2 && con.getType()!=2){
                    String[] partyUris=con.getNames();
                    for(int i=0;i<partyUris.length;i++)
                    {
                        if(partyUris[i]==null)
                            continue;

                        Conversation hist=(Conversation)core.findAccount(partyUris[i],17);
                        if(hist==null)
                        {
                            hist=new Conversation(partyUris[i]);
                        }
                        hist.addMessage(msg);
                        core.addAccount(hist,17);
                    }
                }
            }
        core.notifyStatus(100,null);
    }

	/**
	 * Ignores a missing uri or one containing "PG". Otherwise it acknowledges with request 302,
	 * finds the session by call id or else by uri, resets its counter, cancels a heartbeat and
	 * removes the session from category 5.
	 */
	public final void handleBye(long callid,int status,int subscribe,String resource)
    {
        if(resource==null || resource.indexOf("PG")!=-1)
            return;
        Request send=new Request(302,null);
        send.setParam("callid",new Long(callid));
        send.setParam("cseqid",CommonUtils.cachedInteger(status));
        send.setParam("method",CommonUtils.cachedInteger(subscribe));
        core.handleMessage(send);
        Session con=core.findSessionByCallId(callid);
        if(con==null) con=core.findSessionByUri(resource);
        con.setCounter(1);
        core.cancelHeartbeat((long) status);
        core.removeAccount(con.getId(), 5);
    }

	/**
	 * On 200 it resets the presence state to 0 and the mode to 5, clears both call statistics
	 * lists, notifies 508 and queues request 102 before completing. The request completes with any
	 * code.
	 */
	public final void handleRegister(Request con,int code)
    {
        if(code==200)
        {
            UserInfo info=core.presence;
            info.state2=0;
            core.addAccount(info,9);
            core.setMode(5);
            CallStatistics.clearRecords();
            CallStatistics.clearOrderedRecords();
            core.notifyStatus(508,null);
            Request ns=new Request(102,null);
            core.enqueue(ns);
        }
        con.complete(code,null);
    }

	/**
	 * "unsubscribed" resets the session and notifies 501, and "deregistered" notifies 500. For any
	 * value, presence state 0 and mode 5 are then stored and the keep-alive is stopped. code must
	 * be non-null.
	 */
	public final void handleDeregistered(String code)
    {
        if (code.equals("unsubscribed"))
        {
        	core.resetSession();
        	core.notifyStatus(501,null);
        }
        else if (code.equals("deregistered"))
        	core.notifyStatus(500,null);
        UserInfo info=core.presence;
        info.state2=0;
        core.addAccount(info,9);
        core.setMode(5);
        core.stopKeepAlive();
    }

	/**
	 * Status "12" on success sets the same hidden flag that enableService, disableService and
	 * updatePermissions use for service "12".
	 */
	public final void handleSubscribe(Request con,int code,String status)
    {
        if(code==200)
        {
            UserInfo info=core.presence;
            if("12".equals(status))
            	info.hidden=true;
        }
        con.complete(code,null);
    }

	/**
	 * Mirror of handleSubscribe: status "12" on success clears hidden, and the request completes
	 * with any code.
	 */
	public final void handleUnsubscribe(Request con,int code,String status)
    {
       if(code==200)
        {
            UserInfo info=core.presence;
            if("12".equals(status))
            	info.hidden=false;
        }
        con.complete(code,null);
    }

	/**
	 * A blank or null status changes nothing. Of the non-blank values, "400", "600" and "100" are
	 * stored as numbers and "0" as -1; any other value leaves the state but still stores and
	 * flushes presence. For example, "600" gives 600 and "300" leaves it unchanged.
	 */
	public final void handlePresenceState(Request con,int code,String status)
    {
    	if(status!=null && status.trim().length()!=0)
    	{
            UserInfo info=core.presence;
            if("400".equals(status)||"600".equals(status)||"100".equals(status)||"0".equals(status))
            {
            	if("0".equals(status))
            		info.state2=-1;
            	else
            		info.state2=Integer.parseInt(status);
            }
            core.addAccount(info,9);
            core.flushEvents();
    	}
        if(con!=null)
        	con.complete(code,null);
    }

	/**
	 * Needs an existing session for the uri and throws otherwise. The call id is set before
	 * flushPending, because the queued sends read it from getTimestamp. State 1 is then set
	 * whatever state the flush found, and the heartbeat restarts from X 0.
	 */
	public final void establishConversation(long callid,String uri)
    {
        Session con=core.findSessionByUri(uri);
        if(con==null)
        	throw new IllegalArgumentException("con not be null");
        con.setTimestamp(callid);
        flushPending(con);
        con.setState(1);
        con.setX(0);
        core.updateHeartbeat(con);
        core.addAccount(con, 5);
    }

	/**
	 * A given sessionId is parsed as a long and used as the system conversation's call id; without
	 * one, the current time is used. The message body holds the text and the login link.
	 */
	public final void showSystemMessage(String sessionId,String msg,String loginUrl)
    {
        Session con=null;
        if(sessionId !=null)
        	con=getSystemConversation(Long.parseLong(sessionId));
        else
        	con=getSystemConversation(System.currentTimeMillis());
        String[] body={msg,loginUrl};
        Message coninfo=new Message(MiscUtil.currentMillis(),null,body,"系统消息",1,"系统消息","sip:-111111");
        con.addMessage(coninfo,true);
        core.recordMessage(con,coninfo);
        con.setFlagged(false);
        core.addAccount(con, 5);
        core.recordMessage(con,coninfo);
    }

    /**
     * Reuses the session that holds this call id or creates one. It always sets type 10 and the
     * timestamp, and puts a fresh system contact under the fixed system uri. Callers passing the
     * current time get an existing session back only when one already holds that exact value.
     */
    private Session getSystemConversation(long callid)
    {
    	Session sa=core.findSessionByCallId(callid);
        if(sa==null)
        {
        	sa=new Session();
        }
        sa.updateType(10);
        sa.setTimestamp(callid);
        Contact2 contact=new Contact2();
        contact.setLocalName("系统消息");
        sa.putEntry("sip:-111111", contact);
        return sa;
    }

	/**
	 * Only a 200 keep-alive for a known session has any effect. Types 2 and 5 get X 600 when it is
	 * still 0 and a heartbeat update. Other sessions are updated only with more than one entry and
	 * state 1, with X set to the interval, or 600 when the interval is 0.
	 */
	public final void handleKeepAliveResult(int interval,int statusCode,long callid)
    {
        Session con=core.findSessionByCallId(callid);
        if(con!=null && statusCode==200)
        {
            if(con.getType()==2||con.getType()==5)
            {
                if(con.getX()==0)
                {
                    con.setX(600);
                }
                core.updateHeartbeat(con);
                return;
            }
            if(con.getEntryCount()>1 && con.getState()==1)
            {
                if(interval==0)
                    con.setX(600);
                else
                    con.setX(interval);
                core.updateHeartbeat(con);
            }
        }
    }

	/**
	 * The text argument serves as the uri for the session lookup and for the contact, and sender
	 * as the contact id. An existing type-8 session is reused with its old messages cleared; any
	 * other session for that uri is not reused, and a new one is made. The message body is the
	 * five SMS fields in order.
	 */
	public final void receiveSms(String sender,String text,String status,String date,String smsc)
    {
        Session dialog=core.findSessionByUri(text);
        if(dialog!=null && dialog.getType()==8)
        {
            dialog.clearMessages();
        }else{
        	dialog=new Session();
        }
        Contact2 dc=new Contact2(sender);
        dc.setUri(text);
        dialog.putEntry(text, dc);
        dialog.updateType(8);
        dialog.setTimestamp(System.currentTimeMillis());
        String[] result=new String[]{sender,text,status,date,smsc};
        Message msg=new Message(MiscUtil.currentMillis(),dc,result,status,4);
        dialog.addMessage(msg,true);
        dialog.setFlagged(false);
        core.addAccount(dialog, 5);
        core.notifyStatus(100,null);
    }

	/**
	 * Writes status tag 0, the same contact version tag that syncRoster sets after login.
	 */
	public final void setContactVersion(String con)
    {
        core.setStatusTag(0, con);
    }

	/**
	 * Treats 200 and 404 alike and cleans the uri out of the local store. A stored contact leaves
	 * the recent list, its session is removed, and the first type-14 session whose listener has
	 * the same uri is removed before the cache is saved. Categories 0 and 12 are cleared for the
	 * uri in either case, and a non-favorite contact lowers the buddy count.
	 */
	public final void deleteBuddy(Request con,int code,String uri)
    {
        if (code==200||code==404)
        {
            StorableItem pack=core.findAccount(uri,0);
            Contact2 c2=(Contact2)pack;
            if(pack!=null)
            {
            	core.removeRecentContact(c2);
                Session session = core.findSessionByUri(c2.uri);
                if (session!=null)
                {
                    core.removeAccount(session.getId(),5);
                }
                StorableItem[] objects = core.getAccounts(5);
		        if(objects != null){
			        for(int i = 0 ; i < objects.length ; i++){
			        	if(((Session)objects[i]).getType() == 14
			        		&& ((Session)objects[i]).getListener() != null
			        		&& ((Session)objects[i]).getListener().uri.equals(c2.uri)){
			        		core.removeAccount(((Session)objects[i]).getId(),5);
			        		break;
			        	}
			        }
		        }
                core.saveCache();
            }
            core.removeAccount(uri,0);
            core.removeAccount(uri,12);
            if(c2!=null && !c2.favorite)
            	updateBuddyCount(c2, false);
        }
        con.complete(code,null);
    }

	/**
	 * Only result "200" has an effect: "50", "51" and "52" set type2 to 1, 2 and 3,
	 * "FriendMatching" sets online and "12" sets hidden. Presence is then stored and flushed; any
	 * other service name changes no field.
	 */
	public final void enableService(String uri,String resultCode)
    {
        if (resultCode.equals("200"))
        {
        	UserInfo ui=core.presence;
            if(uri.equals("52"))
            {
            	ui.type2=3;
            }
            else if(uri.equals("51"))
            {
            	ui.type2=2;
            }
            else if(uri.equals("50"))
            {
            	ui.type2=1;
            }
            else if(uri.equals("FriendMatching"))
            {
            	ui.online=true;
            }
            else if(uri.equals("12"))
            {
            	ui.hidden=true;
            }
            core.addAccount(ui,9);
            core.flushEvents();
        }
    }

	/**
	 * Mirror of enableService: any of "50", "51" and "52" resets type2 to 0, "FriendMatching"
	 * clears online and "12" clears hidden, and only result "200" has an effect.
	 */
	public final void disableService(String uri,String resultCode)
    {
        if (resultCode.equals("200"))
        {
        	UserInfo ui=core.presence;
            if (uri.equals("51")||uri.equals("52")||uri.equals("50"))
            {
            	ui.type2=0;
            }
            else if(uri.equals("FriendMatching"))
            {
            	ui.online=false;
            }
            else if(uri.equals("12"))
            {
            	ui.hidden=false;
            }
            core.addAccount(ui,9);
            core.flushEvents();
        }
    }

	/**
	 * Passes uri as the session id, so it must be null or a numeric string that Long.parseLong
	 * accepts; the notice carries no login link.
	 */
	public final void showSystemNotice(String uri,String result)
    {
        showSystemMessage(uri, result, null);
    }
}
