/*
 * Coordinates a messaging client: handleMessage turns typed Request objects into signalling bytes
 * or HTTP-style calls and hands them to the RequestDispatcher, and handleServerResponse routes
 * finished network requests back to the ResponseHandler or into the cache. Contacts, sessions,
 * presence and settings live in LocalDataCache, keyed by integer data types: 0 holds Contact2, 3
 * Group, 5 Session, 7 GridItem, 9 UserInfo, 10 KeyValue, 12 ContactInfo and 17 Conversation.
 * Outgoing signalling gets a call id and sequence number and is recorded in pendingRequests, so
 * findRequest can match it later. addUser must run first: it wires storage and connections, starts
 * the worker threads and creates the presence that most request types read. Type 303 schedules
 * keep-alives, and fatal status codes stop them.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Central entry point for the client runtime.
 */
public final class ClientCore extends EventQueueThread implements AccountScreen, ConnectionListener {
    /** 账号认证完成 */
    private boolean ready;
    /** 所有内部数据缓存 */
    private LocalDataCache cache;
    /**
     * Holds the session label written by setToken and a cache that resetSession and
     * resetToDefaults clear; type 307 releases it on logout.
     */
    private StateHolder session;
    /** Indicates that the worker threads have been started. */
    private boolean started;
    /**
     * Outbound queue used by every send path (sendRaw, sendRequest, types 100 and 102). It is
     * started in addUser and emptied with cancelAll on logout, on network resume and on disconnect
     * (type 335).
     */
    final RequestDispatcher sendQueue;
    /** 状态事件通知器 */
    private StatusNotifier statusNotifier;
    /**
     * Keeps weak references to ResultHandler instances; setResultHandler adds to its listener
     * vector and flushEvents tells them all.
     */
    private ListenerRegistry2 eventNotifier;
    /**
     * Makes the HTTP-style server calls for the 2xx configuration types and the 338–358 portrait
     * and search types; each reply comes back to handleServerResponse under the same origin type.
     */
    private final ServerRequests contactActions;
    /** 信令构建器 */
    private final SipMessageBuilder requestFactory;
    /**
     * Receives raw server data for type 103 and holds the crypto provider chosen through the
     * "algorithm" parameter; a login_access value other than 3 clears that provider.
     */
    final PacketHandler authenticator;
    /**
     * Gets response bodies decoded as UTF-8 strings, together with the origin request they answer.
     */
    private final ResponseHandler responseHandler;
    /** 心跳定时器 */
    TaskScheduler2 keepAliveTimer;
    /**
     * Set from the uid argument of addUser and passed as the user URI to the server-config and
     * credential requests (types 201 and 203).
     */
    String ownUri;
    /**
     * Set from sid in addUser; sent with config requests and returned by getNickname.
     */
    String ownName;
    /**
     * Set from the url argument of addUser and read back through getMobile for the auth and
     * device-info requests.
     */
    String ownMobile;
    /**
     * Cleared in addUser and passed to buildDeviceInfoRequest in type 301.
     */
    private String pendingUri;
    /** 最近联系人 */
    Vector recentContacts;
    /** 待处理联系人 */
    Vector pendingContacts = new Vector();
    /**
     * Dispatcher thread built at construction but started only once, in addUser, together with
     * this thread and sendQueue.
     */
    private Thread pollThread = new MessageDispatcher(this);
    /** 个人信息 */
    public UserInfo presence = null;
    /** 等待响应的信令 */
    private Vector pendingRequests = new Vector(5);
    /**
     * Source of new call ids. It is pre-incremented before use, so the first generated id is 1;
     * type 336 sets it back to 0.
     */
    private long callCounter = 0L;
    /** 登录时的会话ID */
    long currentCallId;
    public long lastActivity = 0L;
    /** 心跳间隔 */
    int heartbeatInterval = 240;
    /**
     * Starts true. Logout (307) clears it and types 201, 300 and 301 set it again; while it is
     * false, saveCache does not notify the cache.
     */
    protected boolean connected = true;
    /** 是否初始化 */
    private boolean initialized = false;
    /** 心跳使用的序列号 */
    private int seqNo = 0;

    /**
     * Creates the manager with all queues, caches, and listeners initialized.
     */
    public ClientCore() {
        // Every collaborator gets this instance as its back-reference, so all of them must be
        // built before any outside caller can reach the object.
        statusNotifier = new StatusNotifier();
        cache = new LocalDataCache(this);
        session = new StateHolder(this);
        sendQueue = new RequestDispatcher(this);
        contactActions = new ServerRequests(this);
        requestFactory = new SipMessageBuilder(this);
        responseHandler = new ResponseHandler(this);
        authenticator = new PacketHandler(this);
        // The keep-alive scheduler runs from construction on. stopKeepAlive nulls it and
        // restartKeepAlive replaces it, which is why later users check it for null.
        keepAliveTimer = new TaskScheduler2(this);
        keepAliveTimer.start();
        eventNotifier = new ListenerRegistry2(this);
    }

    /** 收到响应处理 */
    public final void handleServerResponse(Request request) {
        // Any exception in the branches below, such as a failed cast, a null body or an encoding
        // failure, is swallowed, so a bad response is dropped and origin may stay incomplete.
        try {
            Request origin;
            // request is the network-level type-101 request built by sendRequest; its parentAction
            // is the caller's request, and without one there is nothing to report to.
            if ((origin = request.getParentAction()) == null) {
                return;
            }
            // Dispatch goes by the origin's type, the HTTP-style status comes from the network
            // request, and the result is expected to be the raw response bytes.
            int type = origin.getType();
            int responseCode = request.getResponseCode();
            byte[] body = (byte[]) request.getResult();
            switch (type) {
                case 201:
                    // 200 and 202 count as success here; any other code completes origin with that
                    // code and a null result, so a 404 reaches the caller as complete(404, null).
                    if (responseCode != 200 && responseCode != 202) {
                        origin.complete(responseCode, null);
                        return;
                    }
                    // A successful reply without a body returns without completing origin.
                    if (body != null) {
                        responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                        return;
                    }
                    return;
                case 202:
                    if (responseCode != 200 && responseCode != 202) {
                        origin.complete(responseCode, null);
                        return;
                    }
                    // Unlike 201, the body is decoded without a null check; a null body ends in
                    // the outer catch.
                    responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                    return;
                case 203:
                    if (responseCode != 200 && responseCode != 202) {
                        origin.complete(responseCode, null);
                        return;
                    }
                    if (body != null) {
                        responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                        return;
                    }
                    return;
                case 204: {
                    if (responseCode != 200 && responseCode != 202) {
                        // Any failure except 304 completes origin with its code; a 304 returns
                        // quietly and leaves origin incomplete.
                        if (responseCode != 304) {
                            origin.complete(responseCode, null);
                            return;
                        }
                        /** 不用下载 */
                        return;
                    }
                    String url = new String(body, "UTF-8");
                    // The decoded body is kept on origin under "ams_source" and is also handed to
                    // the response handler as the text to parse.
                    origin.setParam("ams_source", url);
                    responseHandler.handleResponse(url, origin);
                    return;
                }
                case 205:
                    if (responseCode != 200 && responseCode != 202) {
                        origin.complete(responseCode, null);
                        return;
                    }
                    responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                    return;
                case 206:
                    if (responseCode != 200 && responseCode != 202) {
                        origin.complete(responseCode, null);
                        return;
                    }
                    responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                    // This is the only success branch of the group that completes origin itself
                    // after passing the body to the handler.
                    origin.complete(responseCode, null);
                    return;
                case 207:
                    if (responseCode != 200 && responseCode != 202) {
                        origin.complete(responseCode, null);
                        return;
                    }
                    if (body != null) {
                        GridItem grid;
                        (grid = new GridItem((String) request.getParam("uri"))).setData(body);
                        cache.put2(grid, 7);
                        return;
                    }
                    return;
                case 216:
                    // Type 216 accepts only 200; a 202 is completed as a failure code.
                    if (responseCode == 200) {
                        responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                        return;
                    }
                    origin.complete(responseCode, null);
                    return;
                case 218:
                    if (responseCode != 200 && responseCode != 202) {
                        origin.complete(responseCode, null);
                        return;
                    }
                    if (body != null) {
                        responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                        return;
                    }
                    return;
                case 230:
                    if (responseCode == 200) {
                        if (body != null) {
                            responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                            return;
                        }
                        return;
                    }
                    origin.complete(responseCode, null);
                    return;
                case 237: {
                    if (responseCode != 200 && responseCode != 202) {
                        if (responseCode != 304) {
                            origin.complete(responseCode, null);
                            return;
                        }
                        /** 不用下载 */
                        return;
                    }
                    String url2 = new String(body, "UTF-8");
                    origin.setParam("sms_source", url2);
                    responseHandler.handleResponse(url2, origin);
                    return;
                }
                case 244:
                    if (responseCode == 200) {
                        GridItem grid;
                        (grid = new GridItem((String) origin.getParam("object"))).setData(body);
                        addAccount(grid, 7);
                        return;
                    }
                    return;
                case 317:
                case 319:
                    // Types 317 and 319 react only to -999 (timeout); the session is found through
                    // the origin's call id and gets a failure notice, and other codes are ignored.
                    if (responseCode == -999) {
                        /** 超时 */
                        Object cid;
                        if ((cid = origin.getParam("callid")) != null) {
                            Session conversation = findSessionByCallId(((Long) cid).longValue());
                            notifySendFailure(origin, (String) origin.getParam("uri"), conversation);
                        }
                        return;
                    }
                    return;
                case 318:
                    // Type 318 finds the session by the peer URI instead of by call id.
                    if (responseCode == -999) {
                        String uri;
                        if ((uri = (String) origin.getParam("uri")) != null) {
                            notifySendFailure(origin, uri, findSessionByUri(uri));
                        }
                        return;
                    }
                    return;
                case 321:
                    if (responseCode == -999) {
                        Session conversation;
                        // If no session has this call id, break leaves the switch and the method
                        // ends without posting anything.
                        if ((conversation = findSessionByCallId(((Long) origin.getParam("callid")).longValue())) == null) {
                            break;
                        }
                        conversation.addMessage(new Message(MiscUtil.currentMillis(), null,
                                "会话建立失败，请关闭会话重新打开。",
                                "系统消息", 1, "系统消息", "sip:-111111"), true);
                        // State 4 makes the next outgoing message in buildConversationRequest
                        // start a fresh invite; re-storing the session under type 5 publishes the
                        // change.
                        conversation.setState(4);
                        addAccount(conversation, 5);
                        return;
                    }
                    return;
                case 338:
                    switch (responseCode) {
                        case 200: {
                            // On 200 the body text becomes the nickname field of a type-12
                            // ContactInfo, the raw bytes become its photo, and the group is stored
                            // again under type 3. All this happens only when the group is cached.
                            String crc = new String(body, "UTF-8");
                            String uri = (String) origin.getParam("uri");
                            Group group;
                            if ((group = (Group) cache.get2(uri, 3)) != null) {
                                ContactInfo info;
                                (info = new ContactInfo()).setId(uri);
                                info.setNickname(crc);
                                info.setPhoto(body);
                                cache.put2(group, 3);
                                cache.put2(info, 12);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every response code, success or not, reaches this completion.
                    origin.complete(responseCode, null);
                    return;
                case 339:
                    switch (responseCode) {
                        case 200: {
                            String uri = (String) origin.getParam("uri");
                            String pcrc = (String) origin.getParam("p_crc");
                            ContactInfo info;
                            (info = new ContactInfo()).setId(uri);
                            // The "p_crc" value from origin is recorded as the nickname only when
                            // present; the photo bytes are always stored.
                            if (pcrc != null) {
                                info.setNickname(pcrc);
                            }
                            info.setPhoto(body);
                            /** 添加进cache */
                            cache.put2(info, 12);
                            break;
                        }
                        default:
                            break;
                    }
                    origin.complete(responseCode, null);
                    return;
                case 340:
                    switch (responseCode) {
                        case 200: {
                            String config = new String(body, "UTF-8");
                            UserInfo current;
                            // On success presence is stored again under type 9 first; addAccount
                            // then assigns it back to the presence field.
                            if ((current = this.presence) != null) {
                                addAccount(current, 9);
                            }
                            String uriClient = (String) origin.getParam("uri");
                            ContactInfo info;
                            (info = new ContactInfo()).setId(uriClient);
                            info.setNickname(config);
                            info.setPhoto(body);
                            cache.put2(info, 12);
                        }
                        // fall through: a redirect location may also be present
                        case 302:
                        case 400:
                        case 401:
                        case 415:
                        case 500:
                        case 520: {
                            Hashtable table;
                            // For 200 and the listed error codes, a "location" entry in origin's
                            // custom headers is saved under KEY_LOCATION (type 10), copied onto
                            // origin and re-dispatched, so the same request type runs again
                            // against the new location.
                            if ((table = (Hashtable) origin.getParam("custom_headers")) != null
                                    && table.get("location") != null) {
                                String location = (String) table.get("location");
                                addAccount(new KeyValue(Constants.KEY_LOCATION, location), 10);
                                origin.setParam("location", location);
                                handleMessage(origin);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    origin.complete(responseCode, null);
                    return;
                case 341:
                    switch (responseCode) {
                        case 200: {
                            String uri = (String) origin.getParam("uri");
                            String pcrc = (String) origin.getParam("p_crc");
                            ContactInfo info;
                            (info = new ContactInfo()).setId(uri);
                            info.setPhoto(body);
                            if (pcrc != null) {
                                info.setNickname(pcrc);
                            }
                            cache.put2(info, 12);
                        }
                        // fall through: follow a redirect location if present
                        case 302: {
                            Hashtable table;
                            if ((table = (Hashtable) origin.getParam("custom_headers")) != null
                                    && table.get("location") != null) {
                                // re_loc_num counts redirects: absent means 1, and otherwise the
                                // stored Integer's hashCode (its int value) plus one. Re-dispatch
                                // happens only while the count is at most 3, so a stored 3 becomes
                                // 4 and is not followed, and at most three redirects are taken.
                                int num = 1;
                                Object o;
                                if ((o = origin.getParam("re_loc_num")) != null) {
                                    num = ((Integer) o).hashCode();
                                    num++;
                                }
                                origin.setParam("re_loc_num", new Integer(num));
                                origin.setParam("location", (String) table.get("location"));
                                if (num <= 3) {
                                    handleMessage(origin);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Completion happens here whether or not a redirect was dispatched above.
                    origin.complete(responseCode, null);
                    return;
                case 342:
                    switch (responseCode) {
                        case 200: {
                            // The body text is written straight into the cached type-0 contact's
                            // portrait field without re-storing it, and the type-12 entry for the
                            // same URI is then dropped.
                            String location = (String) origin.getParam("uri");
                            String s = new String(body, "UTF-8");
                            Contact2 contact;
                            if ((contact = (Contact2) cache.get2(location, 0)) != null) {
                                contact.portrait = s;
                            }
                            /** 清除 */
                            cache.remove2(location, 12);
                            break;
                        }
                        default:
                            break;
                    }
                    origin.complete(responseCode, null);
                    return;
                case 356:
                    if (responseCode == 200) {
                        if (body != null) {
                            responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                            return;
                        }
                        return;
                    }
                    origin.complete(responseCode, null);
                    return;
                case 357:
                    // Type 357 reports the code as is; its body is never read.
                    origin.complete(responseCode, null);
                    return;
                case 358:
                    if (responseCode == 200) {
                        if (body != null) {
                            responseHandler.handleResponse(new String(body, "UTF-8"), origin);
                            return;
                        }
                        return;
                    }
                    origin.complete(responseCode, null);
                    return;
                // Types not listed are ignored, leaving origin incomplete.
                default:
                    return;
            }
        } catch (Exception ignored) {
        }
    }

    private void notifySendFailure(Request origin, String objectId,
        Session session) {
        // With no session there is nowhere to post the notice, so nothing happens.
        if (session == null) {
            return;
        }
        String contactName = "";
        String smsContent = (String) origin.getParam("msg_content");
        // The displayed name is the contact's show name if the id is a cached contact. Otherwise
        // it is a group's display name when the id contains "PG" and a type-3 group exists, and in
        // every other case it stays empty.
        Contact2 contact = findContact(objectId);
        if (contact != null) {
            contactName = contact.getShowName();
        } else {
            Group group = null;
            if ((objectId != null) && (objectId.indexOf("PG") != -1)) {
                group = (Group) findAccount(objectId, 3);
                if (group != null) {
                    contactName = group.getDisplayName();
                }
            }
        }
        // The notice is two filled templates joined together: the first puts the name into {0},
        // the second the original message content.
        String notice = new StringBuffer().append(
            CommonUtils.fillTemplate("给“{0}”发送的", new String[] {contactName}))
            .append(CommonUtils.fillTemplate("消息：“{0}”发送失败。", new String[] {smsContent}))
            .toString();
        session.addMessage(new Message(
            MiscUtil.currentMillis(), null, notice, "系统消息",
            1, "系统消息", "sip:-111111"), true);
        // Storing the session again under type 5 publishes the new system message.
        addAccount(session, 5);
    }

    private void markReady() {
        // ready gates sendPresenceNote; handleMessage sets it only for a login_access value other
        // than 3.
        ready = true;
    }

    public final void addRecord(ItemListener l, int dataType) {
        // Listeners are kept per data type by the cache, so one listener has to be added once for
        // each type it follows.
        cache.addListener(dataType, l);
    }

    public final void removeRecord(ItemListener l, int dataType) {
        cache.removeListener(dataType, l);
    }

    public final void addTask(PointerListener l) {
        // Locking the listener vector matches notifyStatus. The scan runs newest to oldest, drops
        // cleared weak references, and returns if l is already present, so each listener is held
        // at most once.
        synchronized (statusNotifier.listeners) {
            for (int i = statusNotifier.listeners.size() - 1; i >= 0; i--) {
                PointerListener existing;
                if ((existing = (PointerListener) ((WeakReference) statusNotifier.listeners.elementAt(i)).get()) == null) {
                    statusNotifier.listeners.removeElementAt(i);
                } else if (existing == l) {
                    return;
                }
            }
            statusNotifier.listeners.addElement(new WeakReference<PointerListener>(l));
        }
    }

    public final void setResultHandler(ResultHandler l) {
        // Same registration scheme as addTask, applied to the ResultHandler registry used by
        // flushEvents.
        synchronized (eventNotifier.listeners) {
            for (int i = eventNotifier.listeners.size() - 1; i >= 0; i--) {
                ResultHandler existing;
                if ((existing = (ResultHandler) ((WeakReference) eventNotifier.listeners.elementAt(i)).get()) == null) {
                    eventNotifier.listeners.removeElementAt(i);
                } else if (existing == l) {
                    return;
                }
            }
            eventNotifier.listeners.addElement(new WeakReference<ResultHandler>(l));
        }
    }

    /** 处理信令 */
    public final void handleMessage(Request request) {
        // Null is rejected here, and an unknown type is rejected by the switch's default branch.
        if (request == null) {
            throw new IllegalArgumentException("Prinofen action can not be null!");
        }
        // Set for types 317, 318, 319 and 321; sendRaw then makes this object the owner of the
        // outgoing send action, while other types send with a null owner.
        boolean isManualTask = false;
        // Defaults to the presence status text, so presence must exist; before addUser it is null
        // and this line throws. Login type 3 replaces the value below.
        String sipUri = getPresence().getStatusText();

        Object callid = request.getParam("callid");
        Object seqid = request.getParam("cseqid");
        long callId;
        // A given callid may be any object and is parsed from its text. A missing one takes the
        // next counter value and is written back so the reply can be matched: with callCounter at
        // 5 the request gets call id 6.
        if (callid != null) {
            callId = Long.parseLong(callid.toString());
        } else {
            callId = callCounter += 1L;
            request.setParam("callid", new Long(callCounter));
        }
        int cseqId;
        // cseqid must be an Integer when present; when absent it defaults to 1 and is stored on
        // the request.
        if (seqid != null) {
            cseqId = (Integer) seqid;
        } else {
            request.setParam("cseqid", new Integer(1));
            cseqId = 1;
        }

        // A resume request clears everything queued and reactivates the dispatcher before this
        // request is handled.
        if (request.getParam("resume_network") != null) {
            sendQueue.cancelAll();
            sendQueue.activate();
        }
        Object obj;
        if ((obj = request.getParam("algorithm")) != null) {
            Crypto crypto = (Crypto) obj;
            authenticator.setCryptoProvider(crypto);
        }
        // For login_access 3, a user name of exactly 11 characters is stored as the mobile number
        // and leaves sipUri empty; any other name becomes the status text and the sipUri used
        // below. Sequence 3 and the password (as remark) are saved on presence.
        if (request.getParam("login_access") != null) {
            if (((Integer) request.getParam("login_access")).intValue() == 3) {
                String password = (String) request.getParam("user_pwd");
                String name;
                if ((name = (String) request.getParam("user_name")) != null && name.length() == 11) {
                    getPresence().setMobile(name);
                    getPresence().setStatusText("");
                    sipUri = "";
                } else {
                    getPresence().setMobile("");
                    getPresence().setStatusText(name);
                    sipUri = name;
                }
                getPresence().setSequence(3);
                getPresence().setRemark(password);
            } else {
                // Any other login_access value drops the crypto provider, sets sequence 1 and
                // marks the client ready.
                authenticator.setCryptoProvider((Crypto) null);
                getPresence().setSequence(1);
                markReady();
            }
        }
        // Branches that build signalling bytes leave them here for sendRaw after the switch;
        // branches that send through other paths leave it null.
        byte[] reqData = null;

        switch (request.getType()) {
            /****************登录****************/
            case 100:
                // The login request itself is recorded as pending before it is queued.
                enqueueRequest(request);
                sendQueue.enqueue(request);
                break;
            /****************关闭通道****************/
            case 102:
                // Closing the channel is queued without a pending record, so no reply is matched
                // for it.
                sendQueue.enqueue(request);
                break;
            /****************处理SSI数据****************/
            case 103:
                handleServerData(request);
                break;
            case 104:
                // Without "object", resetSession rebuilds defaults, which replaces presence, so
                // the saved presence is restored afterwards. With "object", resetToDefaults keeps
                // only version, server, IP, user id and mobile. Both paths complete with 200.
                if (request.getParam("object") == null) {
                    UserInfo savedPresence = this.presence;
                    resetSession();
                    this.presence = savedPresence;
                } else {
                    resetToDefaults();
                }
                request.complete(200, null);
                break;
            case 201:
                connected = true;
                contactActions.getServerConfig(this.ownUri, ownName, request);
                break;
            case 202:
                contactActions.setProfile(request);
                break;
            case 203:
                contactActions.getCredentialConfig(this.ownUri, ownName, request);
                break;
            case 204:
                contactActions.getAmsConfig(request);
                break;
            case 205:
                contactActions.getGroupCategories(request);
                break;
            case 206:
                contactActions.getWeather(request);
                break;
            case 207: {
                ItemListener listener;
                // The listener is registered for type 7 before any fetch, so it is notified when
                // handleServerResponse stores the GridItem. The fetch is skipped when the URL is
                // already cached, and a null URL is still passed to fetchUrl.
                if ((listener = (ItemListener) request.getParam("listener")) != null) {
                    addRecord(listener, 7);
                }
                String uri = (String) request.getParam("url");
                /** 从cache中取 */
                if ((uri == null)
                    || (findAccount(uri, 7) == null)) {
                    contactActions.fetchUrl(uri, request);
                }
                break;
            }
            case 209: {
                Boolean compress;
                // A missing "is_moblieNo" flag means true.
                boolean needCompress = (compress = (Boolean) request.getParam("is_moblieNo")) == null
                        ? true : compress.booleanValue();
                String content = (String) request.getParam("description");
                String localName = (String) request.getParam("localName");
                reqData = requestFactory.buildContactListRequest(callId, cseqId, sipUri,
                    (String[][]) request.getParam("object"), needCompress, content, localName);
                break;
            }
            case 210:
                reqData = requestFactory.buildMultiAddressRequest(callId, cseqId, sipUri,
                    (String[]) request.getParam("cluster_uri"),
                    (String[]) request.getParam("clusterNickname"),
                    (String[]) request.getParam("clusterSmsPolicy"),
                    (String[]) request.getParam("clusterMsgPolicy"));
                break;
            case 211:
                reqData = requestFactory.buildRejectRequest(callId, cseqId, sipUri,
                    (String) request.getParam("cluster_uri"));
                break;
            case 212:
                reqData = requestFactory.buildGroupInviteRequest(callId, cseqId, sipUri,
                    (String[]) request.getParam("contactUri"), (String) request.getParam("cluster_uri"));
                break;
            case 213:
                reqData = requestFactory.buildCancelRequest(callId, cseqId, sipUri,
                    (String) request.getParam("user id"));
                break;
            case 214:
                reqData = requestFactory.buildUserProfileRequest(callId, cseqId, sipUri,
                    (String) request.getParam("user id"), (String) request.getParam("localName"),
                    (String) request.getParam("onlineNotify"), (String) request.getParam("feikeVertion"),
                    (String) request.getParam("permission"), (String) request.getParam("buddyList"));
                break;
            case 215:
                saveCache();
                break;
            case 216: {
                String infoType = (String) request.getParam("generalInfoType");
                String attributes = (String) request.getParam("attributes");
                contactActions.getSearchResult(infoType, attributes, request);
                break;
            }
            case 217: {
                String title = (String) request.getParam("title");
                String msg = (String) request.getParam("content");
                contactActions.sendFeedback(title, msg);
                break;
            }
            case 218:
                contactActions.getMobileCode(request);
                break;
            case 219:
                contactActions.sendErrorLog(request);
                break;
            case 220:
                getAccounts(0);
                break;
            case 221: {
                // One session receives every contact as an entry and is typed 13; the contacts
                // array must be non-null.
                Contact2[] members = (Contact2[]) request.getParam("contacts");
                Session conversation = new Session();
                for (int i = 0; i < members.length; i++) {
                    Contact2 contact = members[i];
                    conversation.addEntry(contact.getUri(), contact);
                    conversation.updateType(13);
                    requestFactory.buildVoiceChatRequest(callId, cseqId, sipUri,
                        getPresence().getClientInfo(), contact.getUri());
                }
                InviteThread invite = new InviteThread("invite", this);
                // The sink is handed to InviteThread through the class before the thread starts,
                // so the thread sees this session.
                InviteThread.setSink(conversation);
                invite.start();
                break;
            }
            case 222: {
                Object surl = request.getParam("contactUri");
                String sUrl = "";
                if (surl != null) {
                    sUrl = surl.toString();
                }
                requestFactory.buildOptionsRequest(callId, cseqId, sipUri, sUrl);
                break;
            }
            case 224:
                requestFactory.buildIvrRequest(callId, cseqId, getPresence().getUri());
                break;
            case 225:
                requestFactory.buildDirectoryRequest(callId, cseqId, sipUri, MiscUtil.joinStrings(new String[] {"", "", ""}));
                break;
            case 227:
                requestFactory.buildBasicRequest(callId, cseqId, getPresence().getUri());
                break;
            case 228:
                reqData = requestFactory.buildVoiceRequest(callId, cseqId, sipUri, false, false, 488);
                break;
            case 229: {
                Object turl = request.getParam("contactUri");
                String tUrl = "";
                if (turl != null) {
                    tUrl = turl.toString();
                }
                requestFactory.buildInfoRequest(callId, cseqId, sipUri, tUrl);
                break;
            }
            case 230:
                contactActions.getSsic(request);
                break;
            case 231: {
                String time1 = (String) request.getParam("time");
                String notifyname1 = (String) request.getParam("receipt-names");
                String[] recirUri = (String[]) request.getParam("receiver-uri");
                String smscontent = (String) request.getParam("message");
                String codeID2 = (String) request.getParam("code_ID");
                String pattform = (String) request.getParam("platform");
                reqData = requestFactory.buildMessageRequest(callId, cseqId, sipUri, time1, notifyname1,
                    recirUri, smscontent, codeID2, pattform);
                break;
            }
            case 232:
                reqData = requestFactory.buildStatusRequest(callId, cseqId, sipUri);
                break;
            case 233: {
                String[] deleteUUIDs = (String[]) request.getParam("id");
                reqData = requestFactory.buildRecipientRequest(callId, cseqId, sipUri, deleteUUIDs);
                break;
            }
            case 234: {
                String[] checkUUIDs = (String[]) request.getParam("id");
                reqData = requestFactory.buildGroupListRequest(callId, cseqId, sipUri, checkUUIDs);
                break;
            }
            case 235: {
                String time = (String) request.getParam("time");
                String type = (String) request.getParam("type");
                String notifyname = (String) request.getParam("receipt-names");
                String codeID = (String) request.getParam("id");
                String smscontenta = (String) request.getParam("message");
                String[] recirUriA = (String[]) request.getParam("receiver-uri");
                reqData = requestFactory.buildRosterRequest(callId, cseqId, sipUri, time, type,
                    notifyname, codeID, smscontenta, recirUriA);
                break;
            }
            case 237:
                contactActions.getMsgConfig(request);
                break;
            case 238:
                removeAccount((String) request.getParam("user id"), 17);
                break;
            case 239: {
                // The type-17 record must exist or this throws. The request completes only when a
                // message was removed, but the record is stored again in either case.
                Conversation user = (Conversation) findAccount((String) request.getParam("user id"), 17);
                if (user.removeMessage((Message) request.getParam("object"))) {
                    request.complete(200, null);
                }
                addAccount(user, 17);
                break;
            }
            case 240:
                // Flushes every type-17 record through setMode.
                setMode(17);
                break;
            case 241: {
                String historyguid = (String) request.getParam("user id");
                String type1 = (String) request.getParam("uri");
                String times = (String) request.getParam("type");
                String phoneTipe = (String) request.getParam("Content-Type");
                String searchType = (String) request.getParam("search-type");
                String pageIndex = (String) request.getParam("page-index");
                String pageSize = (String) request.getParam("page size");
                reqData = requestFactory.buildProfileRequest(callId, cseqId, sipUri, historyguid, type1,
                    times, phoneTipe, searchType, pageIndex, pageSize);
                break;
            }
            case 242: {
                String starttime = (String) request.getParam("start-time");
                String endtime = (String) request.getParam("end-time");
                String guidhis = (String) request.getParam("user id");
                String ides = (String) request.getParam("msg-id");
                reqData = requestFactory.buildAccountRequest(callId, cseqId, sipUri, starttime, endtime,
                    guidhis, ides);
                break;
            }
            case 243: {
                // "object" must be a numeric string; Integer.valueOf throws otherwise.
                int shakeid = Integer.valueOf((String) request.getParam("object"));
                reqData = requestFactory.buildRingRequest(shakeid, cseqId, sipUri);
                break;
            }
            case 244:
                // Sent as a plain GET with no headers or body; handleServerResponse type 244
                // caches the reply as a GridItem.
                sendRequest(244, (String) request.getParam("url"), (Hashtable) null, "GET",
                    (byte[]) null, request);
                break;
            /****************连接会话服务器****************/
            case 300:
                connected = true;
                getPresence().setSequence(3);
                // The login call id is kept in currentCallId; heartbeats (303) and logout (307)
                // reuse it.
                currentCallId = callId;
                reqData = requestFactory.buildAuthRequest(request, callId, cseqId, sipUri, getMobile(), ownName);
                break;
            case 301: {
                connected = true;
                Object presenceObj = request.getParam("presence_val");
                Object subscribeno = request.getParam("subscribe");
                String log = "";
                if (presenceObj != null) {
                    log = presenceObj.toString();
                }
                if (subscribeno != null) {
                    // Any non-null "subscribe" value turns the global auto-subscribe flag off, and
                    // its absence turns it on.
                    Constants.autoSubscribe = false;
                } else {
                    Constants.autoSubscribe = true;
                }
                String imsi = null;
                Object imsiObj;
                if ((imsiObj = request.getParam("imsi")) != null) {
                    imsi = imsiObj.toString();
                }
                String algorithm = "SHA1-sess-v4";
                String securCode = "";
                // In sequence 3 the stored timestamp becomes the call id and the stored count plus
                // one the sequence number; a stored count of 4 gives cseq 5. The "algorithm"
                // parameter only switches the algorithm name to the one on presence.
                if (getPresence().getSequence() == 3) {
                    if (request.getParam("algorithm") != null) {
                        algorithm = getPresence().getAlgorithm();
                    }
                    callId = getPresence().getTimestamp();
                    cseqId = getPresence().getCount() + 1;
                }
                // The possibly replaced ids are written back so the reply is matched against them.
                request.setParam("callid", new Long(callId));
                request.setParam("cseqid", new Integer(cseqId));
                // Without securCode the new ids are saved to presence for the next attempt; with
                // it the stored values stay as they are.
                if (request.getParam("securCode") != null) {
                    securCode = (String) request.getParam("securCode");
                } else {
                    getPresence().setTimestamp(callId);
                    getPresence().setCount(cseqId);
                }
                currentCallId = callId;
                reqData = requestFactory.buildDeviceInfoRequest(callId, cseqId, sipUri, getPresence().getName(),
                    getMobile(), pendingUri, ownName, log, algorithm, getPresence().getSignature(),
                    securCode, imsi);
                break;
            }
            case 302: {
                int methodR = 0;
                Object objectR;
                if ((objectR = request.getParam("method")) != null) {
                    // A missing method defaults to 0 and a missing uri stays null.
                    methodR = (Integer) objectR;
                }
                String uriR = null;
                Object uriObj;
                if ((uriObj = request.getParam("uri")) != null) {
                    uriR = (String) uriObj;
                }
                reqData = requestFactory.buildHeartbeatRequest(callId, cseqId, methodR, uriR);
                break;
            }
            /****************保持心跳****************/
            case 303:
                // Heartbeats with "attributes" reuse the login call id and the running seqNo,
                // clear the scheduler and queue the next beat at seqNo+1, then advance: with seqNo
                // 7 this sends 7, schedules 8 and leaves seqNo at 8.
                if ((String) request.getParam("attributes") != null) {
                    reqData = requestFactory.buildMemberListRequest(currentCallId, seqNo, sipUri,
                        (String) request.getParam("object"));
                    request.setParam("callid", new Long(currentCallId));
                    request.setParam("cseqid", new Integer(seqNo));
                    keepAliveTimer.clear();
                    keepAliveTimer.scheduleKeepAlive(currentCallId, heartbeatInterval, seqNo + 1);
                    seqNo++;
                    break;
                }
                // The first heartbeat uses this request's own ids and starts the running counter
                // at cseqId+1, for which the next beat is scheduled.
                reqData = requestFactory.buildMemberListRequest(callId, cseqId, sipUri, (String) null);
                seqNo = cseqId + 1;
                keepAliveTimer.scheduleKeepAlive(callId, heartbeatInterval, seqNo);
                break;
            case 304:
                reqData = requestFactory.buildContactDetailsRequest(callId, cseqId, sipUri,
                    (String) request.getParam("userinfo_nickname"),
                    (String) request.getParam("userinfo_gender"),
                    (String) request.getParam("userinfo_impresa"),
                    (String) request.getParam("user_name"),
                    (String) request.getParam("userinfo_birthD"),
                    (String) request.getParam("user_region"),
                    (String) request.getParam("user_profile"),
                    (String) request.getParam("userinfo_phone"),
                    (String) request.getParam("userinfo_email"),
                    (String) request.getParam("userinfo_globalPermissioon"),
                    (String) request.getParam("userinfo_smsOnlineStatus"));
                break;
            case 306:
                reqData = requestFactory.buildLeaveRequest(callId, cseqId, sipUri);
                break;
            /****************登出****************/
            case 307:
                // logout_type chooses cancelPending over cancelAll, both inherited from
                // EventQueueThread. Pending requests and the send queue are then emptied and the
                // session state released before the logout bytes are built.
                connected = false;
                if (request.getParam("logout_type") != null) {
                    cancelPending();
                } else {
                    cancelAll();
                }
                clearRequests();
                sendQueue.cancelAll();
                session.release();
                reqData = requestFactory.buildSubscribeRequest(currentCallId, cseqId, sipUri);
                // The logout reply is matched against the login call id rather than any id the
                // request carried.
                request.setParam("callid", new Long(currentCallId));
                if (request.getParam("logout_type") != null) {
                    // A typed logout also replaces presence with a blank one and publishes it
                    // under type 9.
                    this.presence = new UserInfo("");
                    addAccount(this.presence, 9);
                }
                break;
            case 308:
                reqData = requestFactory.buildClientInfoRequest(callId, cseqId, sipUri);
                break;
            case 309: {
                String gsid = (String) request.getParam("gsid");
                String gcategory = (String) request.getParam("gcategory");
                String gkeywords = (String) request.getParam("gkeywords");
                String gPgNo = (String) request.getParam("g_pg_no");
                String gTags = (String) request.getParam("g_tags");
                reqData = requestFactory.buildUserInfoRequest(callId, cseqId, sipUri, gsid, gcategory, gTags,
                    gPgNo, gkeywords);
                break;
            }
            case 310: {
                String presenceValue = (String) request.getParam("presence_val");
                reqData = requestFactory.buildResponseRequest(callId, cseqId, sipUri, presenceValue);
                break;
            }
            case 311: {
                String[] uris = (String[]) request.getParam("conversation_atds");
                Integer typeObj;
                // A missing conversation_type means 1.
                int sessionType = (typeObj = (Integer) request.getParam("conversation_type")) == null
                        ? 1 : typeObj.intValue();
                // A lone type-1 target that is a cached contact is retyped: kind 1 gives type 3,
                // and otherwise code 0 gives type 7.
                if (uris != null && uris.length == 1) {
                    Contact2 contact;
                    if ((contact = findContact(uris[0])) != null && sessionType == 1) {
                        if (contact.getKind() == 1) {
                            sessionType = 3;
                        } else if (contact.getCode() == 0) {
                            sessionType = 7;
                        }
                    }
                    Session existing;
                    // A session already open with this URI is reused: retyped, unread count
                    // cleared, unflagged and touched. It completes with 200 and returns before any
                    // signalling is built.
                    if ((existing = findSessionByUri(uris[0])) != null) {
                        existing.updateType(sessionType);
                        if (existing.getUnreadCount() > 0) {
                            existing.resetUnreadCount();
                        }
                        existing.setFlagged(false);
                        existing.updateTimestamp();
                        request.complete(200, existing);
                        addAccount(existing, 5);
                        return;
                    }
                }
                Session conversation;
                (conversation = new Session()).setTimestamp(callId);
                conversation.setFlagged(false);
                conversation.updateType(sessionType);
                if (uris != null) {
                    for (int i = 0; i < uris.length; i++) {
                        Contact2 contact = findContact(uris[i]);
                        conversation.addEntry(uris[i], contact);
                    }
                }
                // Only type-1 sessions start an invite: state 2 marks it pending, and a type-321
                // request with the same ids is queued for the event thread.
                if (conversation.getType() == 1) {
                    conversation.setState(2);
                    Request invite;
                    (invite = new Request(321, this)).setParam("callid", new Long(callId));
                    invite.setParam("cseqid", new Integer(cseqId));
                    invite.setParam("conversation_atds", uris);
                    enqueue(invite);
                }
                request.complete(200, conversation);
                addAccount(conversation, 5);
                break;
            }
            case 312: {
                String clusterUri = (String) request.getParam("cluster_uri");
                Integer typeObj = (Integer) request.getParam("conversation_type");
                Session conversation = findSessionByUri(clusterUri);
                boolean visible = true;
                Object visibleObj;
                if ((visibleObj = request.getParam("change_visible")) != null) {
                    visible = (Boolean) visibleObj;
                }
                // For an unknown cluster a placeholder session is made with the own URI as its
                // single entry, named after the cached group when one exists, in state 0, type 2
                // and flagged.
                if (conversation == null) {
                    Group contactGroup = (Group) findAccount(clusterUri, 3);
                    conversation = new Session();
                    Contact2 myself = new Contact2();
                    myself.setUri(getPresence().getUri());
                    if (contactGroup != null && contactGroup.getDisplayName() != null) {
                        myself.setLocalName(contactGroup.getDisplayName());
                    }
                    conversation.addEntry(clusterUri, myself);
                    conversation.setState(0);
                    conversation.updateType(2);
                    conversation.setFlagged(true);
                    conversation.updateTimestamp();
                    addAccount(conversation, 5);
                }
                // Unless change_visible is false, the group notice is loaded once when the group
                // has a non-empty intro, and the session is unflagged and published.
                if (visible) {
                    Group contactGroup;
                    if ((contactGroup = (Group) findAccount(clusterUri, 3)) != null
                            && contactGroup.getDisplayName() != null && contactGroup.getIntro() != null
                            && contactGroup.getIntro().length() != 0 && !conversation.hasGroupNotice()) {
                        conversation.loadGroupNotice();
                    }
                    conversation.setFlagged(false);
                    conversation.updateTimestamp();
                    addAccount(conversation, 5);
                }
                // An explicit type wins; otherwise the session becomes type 2 unless it is already
                // type 5.
                if (typeObj != null) {
                    conversation.updateType(((Integer) typeObj).intValue());
                } else if (conversation.getType() != 5) {
                    conversation.updateType(2);
                }
                request.complete(200, conversation);
                // The request has already been completed. Only sessions in state 0 or 4 go on to
                // send the SDP request, and state 2 is set first so repeated calls while it is
                // pending send nothing.
                if (conversation.getState() != 0 && conversation.getState() != 4) {
                    break;
                }
                conversation.setState(2);
                reqData = requestFactory.buildSdpRequest(callId, cseqId, sipUri, clusterUri);
                break;
            }
            case 313: {
                String userId = null;
                Object userIdObj;
                if ((userIdObj = request.getParam("user id")) != null) {
                    userId = (String) userIdObj;
                }
                String uri = null;
                Object uriObj;
                if ((uriObj = request.getParam("uri")) != null) {
                    uri = (String) uriObj;
                }
                String version = null;
                Object versionObj;
                if ((versionObj = request.getParam("version")) != null) {
                    version = (String) versionObj;
                }
                reqData = requestFactory.buildAddressRequest(callId, cseqId, sipUri, userId, uri, version);
                break;
            }
            case 314: {
                // Defaults are false for both support flags and 200 for the response code.
                boolean supportVoiceClip = false;
                Object voiceObj;
                if ((voiceObj = request.getParam("supportvoiceclip")) != null) {
                    supportVoiceClip = (Boolean) voiceObj;
                }
                boolean supportSaveHistory = false;
                Object historyObj;
                if ((historyObj = request.getParam("supportsavehistory")) != null) {
                    supportSaveHistory = (Boolean) historyObj;
                }
                Object codeObj = request.getParam("response_code");
                int code = 200;
                if (codeObj != null) {
                    code = (Integer) codeObj;
                }
                reqData = requestFactory.buildVoiceRequest(callId, cseqId, sipUri, supportVoiceClip,
                    supportSaveHistory, code);
                break;
            }
            case 315: {
                Session conversation;
                // An unknown or blank convId returns without completing the request.
                if ((conversation = findSessionById((String) request.getParam("convId"))) == null) {
                    return;
                }
                boolean closeCluster = false;
                Object closeObj;
                if ((closeObj = request.getParam("is close cluster")) != null) {
                    closeCluster = (Boolean) closeObj;
                }
                // Types 1, 3 and 7 fall through with closeCluster forced true. Types 2 and 5 close
                // only when asked; otherwise they are hidden: unread cleared, flagged, closed and
                // stored again.
                switch (conversation.getType()) {
                    case 1:
                    case 3:
                    case 7:
                        closeCluster = true;
                    case 2:
                    case 5:
                        if (closeCluster) {
                            // Only an established session (state 1) needs a terminate request and
                            // cancelling of the heartbeat watched under its timestamp.
                            if (conversation.getState() == 1) {
                                String peerUri = conversation.getPrimaryKey();
                                reqData = requestFactory.buildTerminateRequest(callId, cseqId, sipUri, peerUri);
                                cancelHeartbeat(conversation.getTimestamp());
                            }
                            removeAccount(conversation.getId(), 5);
                        } else {
                            conversation.resetUnreadCount();
                            if (conversation.getType() == 2 || conversation.getType() == 5) {
                                conversation.setFlagged(true);
                            }
                            conversation.setOpen(false);
                            addAccount(conversation, 5);
                        }
                        break;
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        // These session types are removed locally with no signalling.
                        removeAccount(conversation.getId(), 5);
                        break;
                    default:
                        break;
                }
                request.complete(200, null);
                saveCache();
                break;
            }
            case 316: {
                Session conversation;
                // The session is looked up by this request's call id; with no match the method
                // returns and the request is never completed.
                if ((conversation = findSessionByCallId(callId)) == null) {
                    return;
                }
                String content = (String) request.getParam("msg_content");
                // notifyStatus resets every session timestamp to 0 on disconnect, so call id 0
                // here means reconnecting. A 1-to-1 session (type 1 or 7 with a peer) gets a fresh
                // call id and a queued 321 invite, and group sessions (2 or 5) only queue the
                // text.
                if (callId == 0L) {
                    if ((conversation = (Session) request.getParam("conversation")) != null
                            && (conversation.getType() == 1 || conversation.getType() == 7)
                            && conversation.getPrimaryKey() != null) {
                        long newCallId = callCounter += 1L;
                        Request invite;
                        (invite = new Request(321, this)).setParam("callid", new Long(newCallId));
                        invite.setParam("cseqid", new Integer(cseqId));
                        invite.setParam("conversation_atds", new String[]{conversation.getPrimaryKey()});
                        enqueue(invite);
                        conversation.setState(2);
                        conversation.setTimestamp(newCallId);
                        sendConference(request, conversation, content);
                        return;
                    }
                    if (conversation != null
                            && (conversation.getType() == 2 || conversation.getType() == 5)) {
                        sendConference(request, conversation, content);
                        return;
                    }
                }
                String peerUri = conversation.getPrimaryKey();
                Contact2 member = conversation.getEntry(peerUri);
                String codeId = (String) request.getParam("code_ID");
                String platform = (String) request.getParam("platform");
                // If a 1-to-1 session's key differs from its entry's URI, the entries are rebuilt
                // around that contact's URI.
                if (conversation.getType() == 1 && peerUri != null && member != null
                        && !peerUri.equals(member.getUri())) {
                    conversation.clearEntries();
                    conversation.addEntry(member.getUri(), member);
                    peerUri = member.getUri();
                }
                // With one member: a type-1 session whose member has code 0 becomes type 3 (kind
                // 1) or type 7, and a type-7 session whose member has a non-zero code returns to
                // type 1.
                if (conversation.getEntryCount() == 1 && member != null) {
                    if (conversation.getType() == 1 && member.getCode() == 0) {
                        if (member.getKind() == 1) {
                            conversation.updateType(3);
                        } else {
                            conversation.updateType(7);
                        }
                    }
                    if (conversation.getType() == 7 && member.getCode() != 0) {
                        conversation.updateType(1);
                    }
                }
                // Depending on type and state this returns invite bytes or re-enters handleMessage
                // with a 317, 318, 319 or 312 request and returns null.
                reqData = buildConversationRequest(request, conversation, callId, cseqId, sipUri, codeId, platform);
                int messageType = 0;
                if (conversation.getType() == 5) {
                    messageType = 2;
                }
                Message message = new Message(MiscUtil.currentMillis(), null, content, getPresence().getNickname(),
                    messageType, getPresence().getNickname(), getPresence().getUri());
                // Only single-peer sessions outside types 2, 5 and 6 feed the recent list. An
                // unknown peer becomes a new kind-2 contact, a cached one is used as is, and an
                // uncached member is reset to the default group, kind 2 and code 0.
                if (conversation.getEntryCount() == 1 && conversation.getType() != 2
                        && conversation.getType() != 5 && 6 != conversation.getType()) {
                    Contact2 known = findContact(peerUri);
                    Contact2 recent;
                    if (member == null && known == null) {
                        (recent = new Contact2()).setUri(peerUri);
                        recent.setKind(2);
                    } else if (known != null) {
                        recent = known;
                    } else {
                        member.setGroupNames(Constants.DEFAULT_GROUP_ID);
                        member.setLocalName(null);
                        member.setKind(2);
                        member.setCode(0);
                        recent = member;
                    }
                    if (!recent.isSpecial()) {
                        addRecentContact(recent);
                    }
                }
                // The outgoing message is added to the session and may raise a notification before
                // the optional per-recipient copies below.
                conversation.addMessageTracked(message, false, false);
                recordMessage(conversation, message);
                KeyValue autoResponse;
                // For each recipient of a non-group session the message is kept under type 17
                // while the local chat-log setting is "true". A missing subscriber entry is created.
                if ((autoResponse = (KeyValue) findAccount(Constants.KEY_AUTO_REPLY, 10)) != null
                        && "true".equals(autoResponse.getValue()) && conversation.getType() != 2
                        && conversation.getType() != 2) {
                    String[] receivers = conversation.getNames();
                    for (int i = 0; i < receivers.length; i++) {
                        if (receivers[i] != null) {
                            Conversation user;
                            if ((user = (Conversation) findAccount(receivers[i], 17)) == null) {
                                user = new Conversation(receivers[i]);
                            }
                            user.addMessage(message);
                            addAccount(user, 17);
                        }
                    }
                }
                // The request completes with 200 once the message is stored locally, before any
                // server reply.
                addAccount(conversation, 5);
                request.complete(200, null);
                break;
            }
            case 317: {
                isManualTask = true;
                String content = (String) request.getParam("msg_content");
                String uri = (String) request.getParam("uri");
                String codeId = (String) request.getParam("code_ID");
                String platform = (String) request.getParam("platform");
                reqData = requestFactory.buildSaveHistoryRequest(callId, cseqId, sipUri, uri, content, codeId, platform);
                break;
            }
            case 318: {
                isManualTask = true;
                String content = (String) request.getParam("msg_content");
                String uri = (String) request.getParam("uri");
                String codeId = (String) request.getParam("code_ID");
                String platform = (String) request.getParam("platform");
                reqData = requestFactory.buildHistoryRequest(callId, cseqId, sipUri, uri, content, codeId, platform);
                break;
            }
            case 319: {
                isManualTask = true;
                String content = (String) request.getParam("msg_content");
                String uri = (String) request.getParam("uri");
                // "cluster sms" defaults to false when absent.
                boolean clusterSms = request.getParam("cluster sms") == null
                        ? false : ((Boolean) request.getParam("cluster sms")).booleanValue();
                String codeId = (String) request.getParam("code_ID");
                String platform = (String) request.getParam("platform");
                reqData = requestFactory.buildChatRequest(callId, cseqId, sipUri, uri, content, clusterSms,
                    codeId, platform);
                break;
            }
            case 320: {
                int method = 0;
                int statusCode = 0;
                Object statusObj;
                if ((statusObj = request.getParam("status_code")) != null) {
                    statusCode = (Integer) statusObj;
                }
                Object methodObj;
                if ((methodObj = request.getParam("method")) != null) {
                    method = (Integer) methodObj;
                }
                reqData = requestFactory.buildRawRequest(method, callId, cseqId, sipUri, statusCode);
                break;
            }
            case 321: {
                isManualTask = true;
                String[] uris = (String[]) request.getParam("conversation_atds");
                // The invite is dropped if no session still carries this call id, for example
                // because it was closed first.
                if (findSessionByCallId(callId) == null) {
                    return;
                }
                reqData = requestFactory.buildSessionDescriptionRequest(callId, cseqId, sipUri, uris,
                    MiscUtil.getCapabilities(1));
                break;
            }
            case 322: {
                String userId = (String) request.getParam("user id");
                reqData = requestFactory.buildAckRequest(callId, cseqId, sipUri, userId);
                break;
            }
            case 323:
                reqData = requestFactory.buildDeleteRequest(callId, cseqId, sipUri,
                    (String) request.getParam("buddylistName"));
                break;
            case 324:
                reqData = requestFactory.buildTimerRequest(callId, cseqId, sipUri,
                    ((Integer) request.getParam("buddylistId")).intValue());
                break;
            case 325:
                reqData = requestFactory.buildSettingRequest(callId, cseqId, sipUri,
                    ((Integer) request.getParam("buddylistId")).intValue(),
                    (String) request.getParam("buddylistName"));
                break;
            case 326:
                reqData = requestFactory.buildPairRequest(callId, cseqId, sipUri,
                    (String[]) request.getParam("uri"), (String[]) request.getParam("userinfo_nickname"));
                break;
            case 327: {
                Object uriObj = request.getParam("uri");
                String uri = null;
                if (uriObj != null) {
                    uri = (String) uriObj;
                }
                reqData = requestFactory.buildKeepAliveRequest(callId, cseqId, sipUri, uri);
                break;
            }
            case 328:
                reqData = requestFactory.buildQueryRequest(callId, cseqId, sipUri,
                    (String) request.getParam("user id"));
                break;
            case 329: {
                String userId = (String) request.getParam("user id");
                String response = (String) request.getParam("response");
                String buddyList = (String) request.getParam("buddyList");
                String localName = null;
                Object localNameObj;
                if ((localNameObj = request.getParam("localName")) != null) {
                    localName = (String) localNameObj;
                }
                String publicMobile = null;
                Object mobileObj;
                if ((mobileObj = request.getParam("public mobile")) != null) {
                    publicMobile = (String) mobileObj;
                }
                String publicName = null;
                Object nameObj;
                if ((nameObj = request.getParam("public name")) != null) {
                    publicName = (String) nameObj;
                }
                reqData = requestFactory.buildAddMemberRequest(callId, cseqId, sipUri, userId, response,
                    localName, buddyList, publicMobile, publicName);
                break;
            }
            case 330: {
                String clusterUri2 = (String) request.getParam("cluster_uri");
                String nickName2;
                if ((nickName2 = (String) request.getParam("invitee-nickname")) == null) {
                    nickName2 = "";
                }
                reqData = requestFactory.buildConfirmRequest(callId, cseqId, sipUri, nickName2, clusterUri2);
                break;
            }
            case 331: {
                String clusterUri = (String) request.getParam("cluster_uri");
                String subject = (String) request.getParam("description");
                reqData = requestFactory.buildInviteRequest(callId, cseqId, sipUri, clusterUri,
                    getPresence().getNickname(), subject);
                break;
            }
            case 332:
                // Clears the recent list and its saved form, then completes.
                clearRecentContacts();
                request.complete(200, null);
                break;
            case 333: {
                StorableItem item;
                // The user id must name a cached type-0 contact for anything to be removed, but
                // the request completes either way.
                if ((item = findAccount((String) request.getParam("user id"), 0)) != null) {
                    removeRecentContact((Contact2) item);
                }
                request.complete(200, null);
                break;
            }
            case 334: {
                Object descriptionObj;
                String description;
                if ((descriptionObj = request.getParam("description")) != null) {
                    description = (String) descriptionObj;
                } else {
                    description = null;
                }
                reqData = requestFactory.buildFileRequest(callId, cseqId, sipUri, description,
                    (String) request.getParam("uri"));
                break;
            }
            case 335: {
                // Empties the queue, queues an ownerless close-channel request and broadcasts
                // status 601, which stops keep-alives and marks the sessions.
                sendQueue.cancelAll();
                Request disconnect = new Request(102, null);
                sendQueue.enqueue(disconnect);
                notifyStatus(601, null);
                break;
            }
            case 336: {
                // The call counter restarts at 0, and the pending record matching the nested
                // request's callid and cseqid is removed; the found record is not used further.
                callCounter = 0L;
                Request req;
                findRequest(((Long) (req = (Request) request.getParam("object")).getParam("callid")).longValue(),
                    ((Integer) req.getParam("cseqid")).intValue());
                request.complete(200, null);
                break;
            }
            case 337: {
                StorableItem[] sessionsLogout = getAccounts(5);
                Vector activeSessions = new Vector();
                Vector activeSessionIds = new Vector();
                Vector inactiveSessions = new Vector();
                // Non-group sessions each get a queued type-315 close with closing forced and
                // their own timestamp as call id. Group sessions (2 and 5) are reset, flagged and
                // closed, then written back as one batch.
                for (int i = 0; i < sessionsLogout.length; i++) {
                    Session conversation;
                    if ((conversation = (Session) sessionsLogout[i]).getType() != 2
                            && conversation.getType() != 5) {
                        activeSessions.addElement(conversation);
                        activeSessionIds.addElement(conversation.getId());
                    } else {
                        conversation.resetUnreadCount();
                        conversation.setFlagged(true);
                        conversation.setOpen(false);
                        inactiveSessions.addElement(conversation);
                    }
                }
                for (int i = 0; i < activeSessions.size(); i++) {
                    Session conversation = (Session) activeSessions.elementAt(i);
                    Request closeRequest;
                    (closeRequest = new Request(315, this)).setParam("callid", new Long(conversation.getTimestamp()));
                    closeRequest.setParam("is close cluster", new Boolean(true));
                    closeRequest.setParam("convId", conversation.getId());
                    enqueue(closeRequest);
                }
                StorableItem[] inactiveItems = new StorableItem[inactiveSessions.size()];
                inactiveSessions.copyInto(inactiveItems);
                setAccounts(inactiveItems, 5);
                break;
            }
            case 338:
                contactActions.setGroupPortrait(request);
                break;
            case 339:
                contactActions.getGroupPortraitUrl(request);
                break;
            case 340:
                contactActions.setPortrait(request);
                break;
            case 341:
                contactActions.getPortrait(request);
                break;
            case 342:
                contactActions.deletePortrait();
                break;
            case 343:
                reqData = requestFactory.buildNotifyRequest(callId, cseqId, sipUri,
                    (String) request.getParam("attributes"));
                break;
            case 344:
                reqData = requestFactory.buildTextRequest(callId, cseqId, sipUri,
                    (String) request.getParam("attributes"));
                break;
            case 345: {
                // "page size" must be a Byte here, unlike the String page size of type 241.
                byte pgNumber = (Byte) request.getParam("page size");
                String nickValue = (String) request.getParam("nick name");
                String startAge = (String) request.getParam("start age");
                String endAge = (String) request.getParam("end age");
                String genderValue = (String) request.getParam("gender");
                String onlineValue = (String) request.getParam("smart client online");
                String provinceValue = (String) request.getParam("province");
                String cityValue = (String) request.getParam("city");
                String brithValue = (String) request.getParam("birthday");
                String portrait = (String) request.getParam("portrait");
                reqData = requestFactory.buildPrivacyRequest(callId, cseqId, sipUri, pgNumber, nickValue, startAge,
                    endAge, genderValue, onlineValue, provinceValue, cityValue, brithValue, portrait);
                break;
            }
            case 346:
                reqData = requestFactory.buildClusterRequest(callId, cseqId, sipUri, request);
                break;
            case 347:
                reqData = requestFactory.buildPhraseRequest(callId, cseqId, sipUri, request);
                break;
            case 349: {
                Session qrSession;
                (qrSession = (Session) request.getParam("conversation")).loadGroupNotice();
                addAccount(qrSession, 5);
                break;
            }
            case 350:
                reqData = requestFactory.buildPageRequest(callId, cseqId, sipUri, request);
                break;
            case 352:
                if (request.getParam("callid") != null) {
                    // Reuses the callid read at the top; the session is found by that id.
                    Session conversation = findSessionByCallId(Long.parseLong(callid.toString()));
                    String[] containers = (String[]) request.getParam("conversation_atds");
                    if (conversation != null) {
                        // One target makes the session type 3 and several make it type 6; the
                        // entries are then rebuilt from the targets, using cached contacts where
                        // they exist.
                        if (containers.length == 1) {
                            conversation.updateType(3);
                        } else if (containers.length > 1) {
                            conversation.updateType(6);
                        }
                        conversation.clearEntries();
                        for (int i = 0; i < containers.length; i++) {
                            Contact2 contactLast = findContact(containers[i]);
                            conversation.addEntry(containers[i], contactLast);
                        }
                        addAccount(conversation, 5);
                    }
                }
                break;
            case 353:
                reqData = requestFactory.buildRemoveClusterRequest(callId, cseqId, sipUri, request);
                break;
            case 354:
                reqData = requestFactory.buildCreateGroupRequest(callId, cseqId, sipUri, request);
                break;
            case 355:
                reqData = requestFactory.buildUpdateMembersRequest(callId, cseqId, sipUri, request);
                break;
            case 356:
                contactActions.getRecommendations(request);
                break;
            case 357:
                contactActions.getUserInfo(request);
                break;
            case 358:
                contactActions.searchBuddies(request);
                break;
            case 359: {
                Session sendSession = (Session) request.getParam("conversation");
                String[] cUris = (String[]) request.getParam("uri");
                // Only URIs that resolve to cached type-0 contacts are added to the given session.
                for (int i = 0; i < cUris.length; i++) {
                    Contact2 contact;
                    if ((contact = (Contact2) findAccount(cUris[i], 0)) != null) {
                        sendSession.addEntry(cUris[i], contact);
                    }
                }
                addAccount(sendSession, 5);
                break;
            }
            case 361:
                reqData = requestFactory.buildUpdateContentRequest(callId, cseqId, sipUri, request);
                break;
            case 360: {
                Session sessionApp;
                // The session must exist for convId, or this throws.
                String urie = (sessionApp = findSessionById((String) request.getParam("convId"))).getPrimaryKey();
                reqData = requestFactory.buildTerminateRequest(callId, cseqId, sipUri, urie);
                cancelHeartbeat(sessionApp.getTimestamp());
                break;
            }
            case 362: {
                RecordEntry[] contactArrayList;
                // An absent or empty list is rejected with an exception instead of sending
                // nothing.
                if ((contactArrayList = (RecordEntry[]) request.getParam("pim_contact_list")) != null
                        && contactArrayList.length != 0) {
                    reqData = requestFactory.buildBatchRequest(callId, cseqId, contactArrayList);
                    break;
                }
                throw new IllegalArgumentException("address list is empty! type = 362");
            }
            case 363: {
                String strMPD;
                if ((strMPD = (String) request.getParam("object")) != null && strMPD.length() != 0) {
                    // Preset data is parsed as if it were a type-201 reply, with a new ownerless
                    // request as origin.
                    responseHandler.handleResponse(strMPD, new Request(201, null));
                    break;
                }
                throw new IllegalArgumentException("preset mnav data is empty! type = 363");
            }
            case 364:
                restartKeepAlive();
                break;
            default:
                throw new IllegalArgumentException(
                    "Unrecognized action type! type = " + request.getType());
        }

        // Only branches that built bytes send here; the others have already queued, completed or
        // dispatched their work.
        if (reqData != null) {
            sendRaw(reqData, request, isManualTask);
        }
    }

    private void sendConference(Request request, Session session, String content) {
        // The text is queued on the session for later sending. The local copy is authored from
        // presence seen as ContactInfo2, which presence must be, and the request completes at
        // once.
        session.enqueuePending(content);
        Message message = new Message(
            MiscUtil.currentMillis(), null, content, ((ContactInfo2) presence).nickname, 0,
            ((ContactInfo2) presence).nickname, ((ContactInfo2) presence).uri);
        session.addMessageTracked(message, false, false);
        recordMessage(session, message);
        addAccount(session, 5);
        request.complete(200, null);
    }

    protected final UserInfo getPresence() {
        return presence;
    }

    final void setToken(String token) {
        // Stored as the session label.
        session.label = token;
    }

    /**
     * Linear scan of all type-0 contacts for the first exact URI match; id must not be null.
     */
    protected final Contact2 findContact(String id) {
        StorableItem[] contacts;
        if ((contacts = cache.getAll(0)) != null) {
            for (int i = 0; i < contacts.length; i++) {
                Contact2 contact = (Contact2) contacts[i];
                if (id.equals(contact.uri)) {
                    return contact;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first type-5 session whose primary key equals url, or null for a null url.
     */
    protected final Session findSessionByUri(String url) {
        StorableItem[] sessions;
        if (url != null && (sessions = cache.getAll(5)) != null) {
            for (int i = 0; i < sessions.length; i++) {
                Session conversation = (Session) sessions[i];
                if (url.equals(conversation.getPrimaryKey())) {
                    return conversation;
                }
            }
        }
        return null;
    }

    protected final Session findOpenSession(String url) {
        if (url == null) {
            return null;
        }
        StorableItem[] sessions;
        if ((sessions = cache.getAll(5)) != null) {
            for (int i = 0; i < sessions.length; i++) {
                Session conversation;
                // Like findSessionByUri, but types 8, 9, 10, 11, 12 and 14 are never returned.
                if ((conversation = (Session) sessions[i]).getType() != 8
                        && conversation.getType() != 9
                        && conversation.getType() != 11
                        && conversation.getType() != 12
                        && conversation.getType() != 14
                        && conversation.getType() != 10
                        && url.equals(conversation.getPrimaryKey())) {
                    return conversation;
                }
            }
        }
        return null;
    }

    private Session findSessionById(String convId) {
        StorableItem[] sessions;
        // Ids are compared trimmed on both sides, and a blank id finds nothing.
        if (convId != null && convId.trim().length() > 0 && (sessions = cache.getAll(5)) != null) {
            for (int i = 0; i < sessions.length; i++) {
                Session conversation = (Session) sessions[i];
                if (convId.trim().equals(conversation.getId().trim())) {
                    return conversation;
                }
            }
        }
        return null;
    }

    protected final Session findSessionByCallId(long callId) {
        StorableItem[] sessions;
        if ((sessions = cache.getAll(5)) != null) {
            for (int i = 0; i < sessions.length; i++) {
                Session conversation = (Session) sessions[i];
                // After a disconnect every timestamp is 0, so call id 0 then matches the first
                // session.
                if (callId == conversation.getTimestamp()) {
                    return conversation;
                }
            }
        }
        return null;
    }

    public final String getSetting(int src) {
        int key = src;
        // A tag is loaded lazily from storage when its type is persisted and storage is ready; one
        // still missing becomes "0", so the result is never null. addUser reads tag 10 and treats
        // "0" as first run.
        if (cache.cacheTags[key] == null && cache.persistedTypes[key] && cache.storageReady) {
            cache.cacheTags[key] = cache.storage.getText(key);
        }
        if (cache.cacheTags[key] == null) {
            cache.cacheTags[key] = "0";
        }
        return cache.cacheTags[key];
    }

    public final void addAccount(StorableItem contact, int src) {
        // Storing type 9 also replaces the presence field, keeping it in step with the cache.
        if (src == 9) {
            presence = (UserInfo) contact;
        }
        cache.put2(contact, src);
    }

    public final void clearCache() {
        // Clears the type-9 table under its own lock; the presence field itself is left alone.
        if (cache.cacheTables[9] != null) {
            synchronized (cache.cacheTables[9]) {
                cache.cacheTables[9].clear();
            }
        }
    }

    public final void setAccounts(StorableItem[] contacts, int dataType) {
        cache.putAll(contacts, dataType);
    }

    public final StorableItem[] getAccounts(int dataType) {
        return cache.getAll(dataType);
    }

    public final StorableItem findAccount(String key, int dataType) {
        return cache.get2(key, dataType);
    }

    public final void removeAccount(String key, int dataType) {
        cache.remove2(key, dataType);
    }

    public final void setMode(int mode) {
        // Flushing type 10 would lose the identity, so user id and mobile are read first and
        // re-applied through applyDefaults, which also resets presence. Both keys must exist.
        if (mode == 10) {
            KeyValue kuid = (KeyValue) findAccount(Constants.KEY_USER_ID, 10);
            String uid = kuid.value;
            KeyValue kmobile = (KeyValue) findAccount(Constants.KEY_MOBILE, 10);
            String mobile = kmobile.value;
            cache.flush(mode);
            applyDefaults(uid, mobile);
            return;
        }
        cache.flush(mode);
    }

    public final void resetSession() {
        // Both identity keys must exist; everything else in both caches is cleared before the
        // defaults are rebuilt from them.
        KeyValue kuid = (KeyValue) findAccount(Constants.KEY_USER_ID, 10);
        String uid = kuid.value;
        KeyValue kmobile = (KeyValue) findAccount(Constants.KEY_MOBILE, 10);
        String mobile = kmobile.value;
        cache.clear2();
        session.cache.clear();
        applyDefaults(uid, mobile);
    }

    private void resetToDefaults() {
        // Five values survive: version, download server, IP, user id and mobile. All five keys
        // must exist; after clearing they are saved with the nine defaults and a blank presence.
        KeyValue kversion = (KeyValue) findAccount(Constants.KEY_VERSION, 10);
        String version = kversion.value;
        KeyValue kserver = (KeyValue) findAccount(Constants.KEY_DOWNLOAD_SERVER, 10);
        String server = kserver.value;
        KeyValue kip = (KeyValue) findAccount(Constants.KEY_IP, 10);
        String ip = kip.value;
        KeyValue kuid = (KeyValue) findAccount(Constants.KEY_USER_ID, 10);
        String uid = kuid.value;
        KeyValue kmobile = (KeyValue) findAccount(Constants.KEY_MOBILE, 10);
        String mobile = kmobile.value;
        cache.clear2();
        session.cache.clear();
        KeyValue[] kvs = new KeyValue[9];
        kvs[0] = new KeyValue(Constants.KEY_UNSTABLE, "-1");
        kvs[1] = new KeyValue(Constants.KEY_LANDSCAPE, "-1");
        kvs[2] = new KeyValue(Constants.KEY_PORTRAIT, "-1");
        kvs[3] = new KeyValue(Constants.KEY_USER_ID, uid);
        kvs[4] = new KeyValue(Constants.KEY_MOBILE, mobile);
        kvs[5] = new KeyValue(Constants.KEY_SHOW_ALERT, "true");
        kvs[6] = new KeyValue(Constants.KEY_VERSION, version);
        kvs[7] = new KeyValue(Constants.KEY_DOWNLOAD_SERVER, server);
        kvs[8] = new KeyValue(Constants.KEY_IP, ip);
        setAccounts(kvs, 10);
        // Tag 10 set to "1" marks the store as initialised, so the next addUser skips
        // applyDefaults.
        setStatusTag(10, "1");
        presence = new UserInfo("");
        addAccount(presence, 9);
    }

    public final void setStatusTag(int statusType, String key) {
        cache.setTag(statusType, key);
    }

    public final void notifyStatus(int key, Object value) {
        // Codes 508, 600 and 601 stop keep-alives and zero every session timestamp. Multi-party
        // type-1 sessions, those without a primary key, are also set to state 5 with a closing
        // notice.
        if (key == 508 || key == 601 || key == 600) {
            stopKeepAlive();
            StorableItem[] convs;
            if ((convs = getAccounts(5)) != null) {
                for (int i = 0; i < convs.length; i++) {
                    Session c;
                    (c = (Session) convs[i]).setTimestamp(0L);
                    if (c.getType() == 1 && c.getPrimaryKey() == null) {
                        c.setState(5);
                        c.addMessage(new Message(
                                MiscUtil.currentMillis(), null,
                                "此多人聊天已关闭。", "系统消息", 1, "系统消息",
                                "sip:-111111"), true);
                        addAccount(c, 5);
                    }
                }
            }
        }
        synchronized (statusNotifier.listeners) {
            // After 500, 508 or 501, a later 600 or 601 is neither recorded nor broadcast:
            // lastStatus 508 followed by 601 returns here and keeps 508.
            if ((statusNotifier.lastStatus == 500 || statusNotifier.lastStatus == 508
                    || statusNotifier.lastStatus == 501) && (key == 600 || key == 601)) {
                return;
            }
            statusNotifier.lastStatus = key;
            if (statusNotifier.listeners.size() == 0) {
                return;
            }
            // Listeners are called newest first, and cleared weak references are pruned along the
            // way.
            for (int i = statusNotifier.listeners.size() - 1; i >= 0; i--) {
                PointerListener listener;
                if ((listener = (PointerListener) ((WeakReference) statusNotifier.listeners.elementAt(i)).get()) == null) {
                    statusNotifier.listeners.removeElementAt(i);
                } else {
                    listener.handleSystemEvent(key);
                }
            }
        }
    }

    protected final void flushEvents() {
        eventNotifier.notifyListeners();
    }

    final void saveCache() {
        // Page-change notices are sent only while connected, so logout saves nothing here.
        if (connected) {
            cache.notifyPagesChanged();
        }
    }

    protected final Request findRequest(long callid, int seqId) {
        // Searches newest first for a record whose parent has this callid and cseqid, then removes
        // and returns it. Records without a parent are skipped, and a parent lacking either id
        // throws.
        synchronized (pendingRequests) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                Request r;
                if ((r = (Request) pendingRequests.elementAt(i)) != null && r.parentAction != null) {
                    long cll = (Long) r.parentAction.getParam("callid");
                    int sn = (Integer) r.parentAction.getParam("cseqid");
                    if (cll == callid && sn == seqId) {
                        pendingRequests.removeElementAt(i);
                        return r;
                    }
                }
            }
            return null;
        }
    }

    public final void stopKeepAlive() {
        // Nulling the field makes updateHeartbeat, sendPresenceNote and cancelHeartbeat no-ops
        // until restartKeepAlive runs.
        if (keepAliveTimer != null) {
            keepAliveTimer.stopScheduler();
            keepAliveTimer = null;
        }
    }

    private void restartKeepAlive() {
        // The old scheduler is stopped before a new one starts, so only one runs.
        stopKeepAlive();
        keepAliveTimer = new TaskScheduler2(this);
        keepAliveTimer.start();
    }

    private void handleServerData(Request request) {
        Object serverData;
        // Bytes are passed on only when "server_data" is present.
        if ((serverData = request.getParam("server_data")) != null) {
            authenticator.handlePacket((byte[]) serverData);
        }
    }

    protected final void sendRequest(int netType, String url,
            Hashtable headers, String mthd, byte[] reqData, Request origin) {
        // The network request is owned by this object and carries the origin as parentAction; that
        // is how handleServerResponse finds the caller. netType goes along as "action_type".
        Request req = new Request(101, this);
        req.setParam("uri", url);
        req.setParam("custom_headers", headers);
        req.setParam("method", mthd);
        req.setParam("request_data", reqData);
        req.setParam("action_type", CommonUtils.cachedInteger(netType));
        req.parentAction = origin;
        sendQueue.enqueue(req);
    }

    protected final void sendRequestText(int netType, String url, Hashtable headers,
                                     String mthd, String content, Request origin) {
        byte[] reqData = null;
        if (content != null) {
            // A failed UTF-8 encoding leaves the body null and the request is still sent.
            try {
                reqData = content.getBytes("UTF-8");
            } catch (Exception ignored) {}
        }
        sendRequest(netType, url, headers, mthd, reqData, origin);
    }

    private void sendRaw(byte[] data, Request origin, boolean manualTask) {
        try {
            // Only manual tasks give this object as owner. The send action carries the origin as
            // parent, is recorded as pending for findRequest and then queued; Errors thrown here
            // are swallowed.
            Request sendAction = new Request(100, manualTask ? this : null);
            sendAction.parentAction = origin;
            if (data != null) {
                try {
                    sendAction.setParam("request_data", data);
                } catch (Exception ignored) {
                }
            }
            enqueueRequest(sendAction);
            sendQueue.enqueue(sendAction);
        } catch (Error ignored) {
        }
    }

    /** 添加到等待响应的信令缓存 */
    private void enqueueRequest(Request r) {
        // Synchronised because findRequest and clearRequests use the same vector from other
        // threads.
        synchronized (pendingRequests) {
            pendingRequests.addElement(r);
        }
    }

    /** 清空等待响应的信令缓存 */
    private void clearRequests() {
        synchronized (pendingRequests) {
            pendingRequests.removeAllElements();
        }
    }

    protected final void updateHeartbeat(Session session) {
        if (keepAliveTimer != null) {
            // The session is watched under its timestamp, the same key cancelHeartbeat uses.
            keepAliveTimer.watchSession(session.getTimestamp(), session.getX(), session);
        }
    }

    protected final void sendPresenceNote(String note) {
        // Notes are sent only after the client is ready, with a running scheduler, and when they
        // are not blank.
        if (ready && (keepAliveTimer != null) && (note != null)
                && (note.trim().length() > 0)) {
            keepAliveTimer.addNote(note);
        }
    }

    protected final void cancelHeartbeat(long activityId) {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancelById(activityId);
        }
    }

    final void addPendingContact(Contact2 c) {
        // Contacts without a SIP URI are ignored and duplicates are not added twice; notifyAll
        // wakes waiters on the vector even then.
        if ((c != null) && (c.sipUri != null)) {
            synchronized (pendingContacts) {
                if (!pendingContacts.contains(c)) {
                    pendingContacts.addElement(c);
                }
                pendingContacts.notifyAll();
            }
        }
    }

    final void removePendingContact(String uri) {
        // Removes only the first entry whose trimmed SIP URI matches; a blank uri does nothing.
        if ((uri == null) || (uri.trim().length() <= 0)) {
            return;
        }
        synchronized (pendingContacts) {
            int size = pendingContacts.size();
            for (int i = 0; i < size; i++) {
                Object lt = pendingContacts.elementAt(i);
                if (lt == null) {
                    continue;
                }
                Contact2 c = (Contact2) lt;
                if (c.sipUri.trim().equals(uri.trim())) {
                    pendingContacts.removeElementAt(i);
                    break;
                }
            }
        }
    }

    final void addRecentContact(Contact2 cobj) {
        if (cobj == null) {
            return;
        }
        Contact2 c = null;
        // The contact moves to the end of the list, and at 20 entries the oldest is evicted and
        // loses the recent group, so the list stays at 20.
        if (recentContacts != null) {
            if (recentContacts.contains(cobj)) {
                recentContacts.removeElement(cobj);
            }
            if (recentContacts.size() >= 20) {
                c = (Contact2) recentContacts.elementAt(0);
                c.removeGroup(Constants.RECENT_GROUP);
                recentContacts.removeElementAt(0);
            }
            recentContacts.addElement(cobj);
        }
        // version gets the current time in milliseconds; the contact is stored only with a userId,
        // and the evicted one is stored again the same way.
        cobj.version = System.currentTimeMillis();
        cobj.addGroup(Constants.RECENT_GROUP);
        if (cobj.userId != null) {
            addAccount(cobj, 0);
        }
        if ((c != null) && (c.userId != null)) {
            addAccount(c, 0);
        }
        saveRecentContacts();
    }

    public final void loadRecentContacts() {
        if (recentContacts != null) {
            recentContacts.removeAllElements();
        } else {
            recentContacts = new Vector(20);
        }
        KeyValue recents = (KeyValue) findAccount(Constants.RECENT_CONTACTS_TYPE, 10);
        if (recents != null) {
            String uris = recents.value;
            boolean changed = false;
            if (uris != null && uris.length() > 0) {
                int start = 0;
                Vector temp = new Vector(20);
                // Parses a ';'-terminated list as written by saveRecentContacts; "a;b;" yields
                // "a", then "b", then stops because i reaches length-1. Missing, favourite or
                // kind-2 entries are skipped and the stored list is rewritten.
                for (int i = -1; (i < uris.length() - 1)
                        && (start < uris.length() - 1); i = start) {
                    start = uris.indexOf(";", i + 1);
                    Contact2 c = (Contact2) findAccount(uris.substring(i + 1, start), 0);
                    if (c == null || c.favorite || c.kind == 2) {
                        changed = true;
                        continue;
                    }
                    recentContacts.addElement(c);
                    // Here version holds the list position as a byte, whereas addRecentContact
                    // stores a time.
                    c.version = (byte) (recentContacts.size() - 1);
                    c.addGroup(Constants.RECENT_GROUP);
                    temp.addElement(c);
                }
                Contact2[] array = new Contact2[temp.size()];
                temp.copyInto(array);
                if (array.length > 0) {
                    setAccounts(array, 0);
                }
            }
            if (changed) {
                saveRecentContacts();
            }
        }
    }

    public final void removeRecentContact(Contact2 c) {
        if (c == null) {
            return;
        }
        if (this.recentContacts != null) {
            this.recentContacts.removeElement(c);
            Enumeration enu = this.recentContacts.elements();
            if (enu != null) {
                while (enu.hasMoreElements()) {
                    Contact2 rc = (Contact2) enu.nextElement();
                    if (rc.userId == null) {
                        continue;
                    }
                    if (rc.userId.equals(c.userId)) {
                        this.recentContacts.removeElement(rc);
                        break;
                    }
                }
            }
        }
        c.removeGroup(Constants.RECENT_GROUP);
        if (c.sipUri != null) {
            addAccount(c, 0);
        }
        saveRecentContacts();
    }

    private void saveRecentContacts() {
        // Each entry contributes its SIP URI, or its userId if it has none, followed by ';'.
        StringBuffer strb = new StringBuffer("");
        if (recentContacts != null && recentContacts.size() != 0) {
            for (int i = 0; i < recentContacts.size(); i++) {
                if (((Contact2) recentContacts.elementAt(i)).sipUri != null) {
                    strb.append(((Contact2) recentContacts.elementAt(i)).sipUri);
                } else {
                    strb.append(((Contact2) recentContacts.elementAt(i)).userId);
                }
                strb.append(';');
            }
        }
        addAccount(new KeyValue(Constants.RECENT_CONTACTS_TYPE, strb.toString()), 10);
    }

    private void clearRecentContacts() {
        if (recentContacts != null) {
            // Each contact loses the recent group and the contacts are stored again, so cached
            // copies no longer show the group.
            Contact2[] cons = new Contact2[recentContacts.size()];
            recentContacts.copyInto(cons);
            for (int i = 0; i < cons.length; i++) {
                cons[i].removeGroup(Constants.RECENT_GROUP);
            }
            recentContacts.removeAllElements();
            addAccount(new KeyValue(Constants.RECENT_CONTACTS_TYPE, ""), 10);
            if (cons.length > 0) {
                setAccounts(cons, 0);
            }
        }
    }

    final void recordMessage(Session conversation, Message msg) {
        boolean flag;
        // Notifications are shown only when KEY_SHOW_ALERT is "true"; a missing entry counts as
        // off.
        KeyValue showmsg = (KeyValue) findAccount(Constants.KEY_SHOW_ALERT, 10);
        if (showmsg != null) {
            flag = showmsg.value.equals("true");
        } else {
            flag = false;
        }
        if (flag) {
            int tempcon = conversation.getType();
            String selfUri = ((ContactInfo2) presence).uri;
            String[] digest;
            // Types 1, 3, 6, 7, 8 and 9 notify once for each non-blank key other than the own URI.
            // Group types 2 and 5 notify once for the session unless the message code is 5.
            if ((digest = conversation.getKeys()) != null && digest.length > 0
                    && (tempcon == 7 || tempcon == 1 || tempcon == 3 || tempcon == 8
                    || tempcon == 9 || tempcon == 6)) {
                for (int i = 0; i < digest.length; i++) {
                    if (digest[i] != null && digest[i].trim().length() > 0 && !digest[i].equals(selfUri)) {
                        MiscUtil.showNotification(0, digest[i]);
                    }
                }
            } else if (tempcon == 2 || tempcon == 5) {
                if (msg.code != 5) {
                    MiscUtil.showNotification(2, conversation.getPrimaryKey());
                }
            }
            if (tempcon == 10) {
                MiscUtil.showNotification(0, "sip:-111111");
            }
        }
    }

    /**
     * Initializes the client once and starts the worker threads.
     */
    public final synchronized void addUser(String domainname, String version,
            String baseNetwork, String notice, String url, String uid, String sid, RecordStoreManager store,
            Listener[] cm, Listener[] cu) {
        // Runs only once per instance; later calls return at once, and synchronisation keeps two
        // callers from both initialising.
        if (initialized) {
            return;
        }
        this.ownUri = uid;
        this.ownName = sid;
        this.ownMobile = url;
        this.pendingUri = null;
        if (store != null) {
            cache.setStorage(store);
        }
        String status;
        if ((status = getSetting(10)) == null) {
            return;
        }
        // A "0" tag means first run: domainname and notice become KEY_USER_ID and KEY_MOBILE.
        if (status.equals("0")) {
            applyDefaults(domainname, notice);
        }

        sendQueue.setConnections(cu, cm);

        // Worker threads start once; started guards against a second start.
        if (!started) {
            start();
            sendQueue.start();
            pollThread.start();
            started = true;
        }

        /** 初始化Presence */
        StorableItem[] temp;
        // An existing presence is the first type-9 entry with state2 reset to 0; otherwise a blank
        // presence is created and stored.
        if ((temp = getAccounts(9)) != null) {
            presence = (UserInfo) temp[0];
            presence.state2 = 0;
        } else {
            presence = new UserInfo("");
            addAccount(presence, 9);
        }
        // A non-blank baseNetwork overrides the global default.
        if (!CommonUtils.isBlank(baseNetwork)) {
            Constants.baseNetwork = baseNetwork;
        }
        initialized = true;
    }

    private void applyDefaults(String version, String domainName) {
        // Writes the six default settings, marks tag 10 as initialised and replaces presence with
        // a blank one.
        KeyValue[] values = new KeyValue[6];
        values[0] = new KeyValue(Constants.KEY_UNSTABLE, "-1");
        values[1] = new KeyValue(Constants.KEY_LANDSCAPE, "-1");
        values[2] = new KeyValue(Constants.KEY_PORTRAIT, "-1");
        values[3] = new KeyValue(Constants.KEY_USER_ID, version);
        values[4] = new KeyValue(Constants.KEY_MOBILE, domainName);
        values[5] = new KeyValue(Constants.KEY_SHOW_ALERT, "true");
        setAccounts(values, 10);
        setStatusTag(10, "1");
        presence = new UserInfo("");
        addAccount(presence, 9);
    }

    private byte[] buildConversationRequest(Request origin, Session conversation,
            long callid, int seqId, String url, String codeid, String pltf) {
        int sessionType = conversation.getType();
        String clusterURI = conversation.getPrimaryKey();
        byte[] reqData = null;
        String smsContent = (String) origin.getParam("msg_content");
        // Types 1 and 2 act on the session state, and only they can return invite bytes. The other
        // types re-enter handleMessage with a 319 or 318 request and return null.
        switch (sessionType) {
            case 1:
            case 2: {
                int state = conversation.getState();
                String peerUri = conversation.getPrimaryKey();
                byte[] inviteData = null;
                switch (state) {
                    // State 0 has no call yet: an invite to all keys is built, the text is queued
                    // until it is accepted, and state becomes 2.
                    case 0: {
                        String[] members = conversation.getKeys();
                        inviteData = requestFactory.buildSessionDescriptionRequest(callid, seqId, url, members,
                            MiscUtil.getCapabilities(1));
                        conversation.enqueuePending(smsContent);
                        conversation.setState(2);
                        break;
                    }
                    case 1: {
                        // State 1 is established: the text goes out as a 317 request using the
                        // session's own counter as sequence number.
                        Request subAction;
                        (subAction = new Request(317, this)).setParam("callid", new Long(callid));
                        subAction.setParam("cseqid", new Integer(conversation.getCounter()));
                        subAction.setParam("msg_content", smsContent);
                        subAction.setParam("uri", peerUri);
                        subAction.setParam("code_ID", codeid);
                        subAction.setParam("platform", pltf);
                        handleMessage(subAction);
                        break;
                    }
                    case 2:
                        conversation.enqueuePending(smsContent);
                        break;
                    case 4:
                        // For a group session a type-312 rejoin is dispatched, which sends an SDP
                        // request because the state is 4. A 1-to-1 session with a peer gets a new
                        // call id, counter 1 and a fresh invite.
                        if (conversation.getType() == 2) {
                            Request subAction;
                            (subAction = new Request(312, this)).setParam("cluster_uri", conversation.getPrimaryKey());
                            conversation.enqueuePending(smsContent);
                            handleMessage(subAction);
                            break;
                        }
                        if (conversation.getPrimaryKey() != null) {
                            String[] receivers = conversation.getKeys();
                            conversation.setTimestamp(callCounter += 1L);
                            conversation.setCounter(1);
                            inviteData = requestFactory.buildSessionDescriptionRequest(callCounter, conversation.getCounter(),
                                url, receivers, MiscUtil.getCapabilities(1));
                            conversation.enqueuePending(smsContent);
                            conversation.setState(2);
                        }
                        break;
                    default:
                        break;
                }
                reqData = inviteData;
                break;
            }
            case 3: {
                Request subAction;
                (subAction = new Request(319, this)).setParam("msg_content", smsContent);
                subAction.setParam("uri", clusterURI);
                subAction.setParam("code_ID", codeid);
                subAction.setParam("platform", pltf);
                handleMessage(subAction);
                break;
            }
            case 5: {
                Request subAction;
                (subAction = new Request(319, this)).setParam("msg_content", smsContent);
                subAction.setParam("uri", clusterURI);
                subAction.setParam("cluster sms", Boolean.TRUE);
                subAction.setParam("code_ID", codeid);
                subAction.setParam("platform", pltf);
                handleMessage(subAction);
                break;
            }
            case 6: {
                /** 群发短信 */
                String[] mobiles = conversation.getKeys();
                // Each recipient gets its own 319 request; the text comes from the
                // "muti_msg_content" map by recipient when present, otherwise the shared content.
                Hashtable mmcHash = (Hashtable) origin.getParam("muti_msg_content");
                for (int i = 0; i < mobiles.length; i++) {
                    Request subAction;
                    (subAction = new Request(319, this)).setParam("conversation_atds", conversation.getId());
                    if (mmcHash != null) {
                        subAction.setParam("msg_content", (String) mmcHash.get(mobiles[i]));
                    } else {
                        subAction.setParam("msg_content", smsContent);
                    }
                    subAction.setParam("uri", mobiles[i]);
                    subAction.setParam("code_ID", codeid);
                    subAction.setParam("platform", pltf);
                    handleMessage(subAction);
                }
                break;
            }
            case 7: {
                Request subAction;
                (subAction = new Request(318, this)).setParam("msg_content", smsContent);
                subAction.setParam("uri", clusterURI);
                subAction.setParam("code_ID", codeid);
                subAction.setParam("platform", pltf);
                handleMessage(subAction);
                break;
            }
            default:
                break;
        }
        return reqData;
    }

    public final void addPayment(String pltf, String clusterURI, int smsLimit,
                                 int mmsLimit, String code) {
        // Records only when both platform and URI are non-blank.
        if ((pltf != null) && (pltf.trim().length() > 0)
                && (clusterURI != null) && (clusterURI.trim().length() > 0)) {
            CallStatistics.addRecord(pltf, clusterURI, smsLimit, mmsLimit, code);
        }
    }

    public final String getUserUri() {
        return ownUri;
    }

    public final void markCacheFlag(int v) {
        // Sets the type's touched flag once.
        if (!cache.typeTouched[v]) {
            cache.typeTouched[v] = true;
        }
    }

    /** 获取用户昵称 */
    public final String getNickname() {
        return ownName;
    }

    public final String getMobile() {
        return ownMobile;
    }

    public final void clearAll() {
        // Closes the cache's storage.
        cache.storage.close();
    }
}
