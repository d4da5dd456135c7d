/*
 * Decodes binary packets from a messaging server and turns each message into calls on the client's
 * core store, on its ResponseHandler2 sink, or on the pending Request that the message answers.
 * handlePacket walks the buffer one length-prefixed message at a time, and readHeaders collects
 * the numbered header fields of each message into a Hashtable. A cleared 0x80 flag bit routes the
 * message by method id and event code to a notification handler. A set bit reads a status code
 * instead and routes by the type of the matched request's parent action. Bodies become
 * StringTreeNode trees in parseNameRecords, whose ids combine method, event and a tag byte, and
 * every handler looks up fields by those combined ids. Only two pieces of state last across
 * packets: the crypto provider, which setCryptoProvider must install before a challenge or
 * session-key reply arrives, and the listFetched flag used by roster paging.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Being final, the class has protected members that only classes in the same package can reach, so
 * the constructor, handlePacket and setCryptoProvider are reachable only from there.
 */
public final class PacketHandler {

    /**
     * Owning client core: it finds pending requests by call id and sequence number, and it stores
     * the accounts, settings, modes and status notifications that the handlers update.
     */
    private final ClientCore core;
    /**
     * Receives most decoded results; it is built from the same core passed to the constructor, and
     * handlers reach core state both through core and through sink.core.
     */
    final ResponseHandler2 sink;
    /**
     * Null until setCryptoProvider runs; the challenge and session-key handlers call it directly,
     * while the login handler skips its decode step when it is still null.
     */
    private Crypto crypto;//encryption provider

    /**
     * Set to true the first time a roster page carries the 211143 buddy list node, and never
     * cleared here; while it is still false, the last roster page makes handleGetStatus hand the
     * sink an empty buddy list.
     */
    private boolean listFetched = false;

    /**
     * Rejects a null core at once, since every handler dereferences it and the sink is built from
     * it.
     */
    protected PacketHandler(ClientCore parent) {
        if (parent == null) {
            throw new IllegalArgumentException("Need core module instance!");
        }
        this.core = parent;
        this.sink = new ResponseHandler2(parent);
    }

    /**
     * Parses a buffer holding one or more server messages and dispatches each
     * incoming request or response to its handler.
     */
    protected final void handlePacket(byte[] buf) {
        // Messages are handled in buffer order until the running end offset reaches the buffer
        // length, and a failure is caught per message, so a bad message costs only itself. The
        // stream supplies only lengths and headers. Bodies are parsed straight from buf by offset,
        // and the two stay in step through wholebufLength minus bin.available().
        ByteArrayInputStream bin = new ByteArrayInputStream(buf);
        try {
            // On a fresh ByteArrayInputStream available() equals buf.length, so this is the total
            // byte count; subtracting any later available() from it gives the current offset into
            // buf.
            int wholebufLength = bin.available();
            int current = 0;
            // Each pass handles one message; the loop ends once current, the running sum of
            // message lengths, reaches or passes the buffer length.
            while (current < wholebufLength) {
                // "current" is the offset at which the message being read ends
                current += ((bin.read() & 0xff) << 8) | (bin.read() & 0xff);
                // One byte is read and dropped so that the flag, count and method bytes that
                // follow line up.
                bin.read();
                // Bit 0x80 separates the two kinds of message. Clear means an incoming request or
                // notification, handled in this branch; set means a response to one of the
                // client's own requests, handled after the branch.
                int encFlag = bin.read();
                // Number of header entries that readHeaders must consume; each entry starts with
                // its own id byte.
                int headerCount = bin.read();
                if ((encFlag & 0x80) != 0x80) {
                    // The method id picks the dispatch case below and also, through the list on
                    // the next line, what comes before the headers.
                    int methodid = bin.read();
                    // Methods 1 to 6, 13 and 14 carry a zero-terminated string before the headers,
                    // which is read and discarded; every other method, such as 7, has two fixed
                    // bytes there instead.
                    if (methodid != 6 && methodid != 3 && methodid != 1 && methodid != 5 && methodid != 4
                            && methodid != 2 && methodid != 14 && methodid != 13) {
                        bin.read();
                        bin.read();
                    } else {
                        readString(bin);
                    }
                    // Headers are read before the offset below is taken, so headerEnd is the first
                    // byte of the body.
                    Hashtable headerlistobject = readHeaders(bin, headerCount);
                    // Offset of the body in buf: a 100-byte buffer with 70 bytes still unread
                    // gives 30, and the body then runs from 30 up to current.
                    int headerEnd = wholebufLength - bin.available();
                    // A method 7 message is answered at once with a type 302 request carrying its
                    // call id, sequence number and method. This reply is handed to the core before
                    // the body dispatch, so it is issued even if that dispatch fails.
                    if (methodid == 7) {
                        long callid = getCallId(headerlistobject);
                        int cseqid = getIntField(headerlistobject, 19);
                        Request queryreply = new Request(302, null);
                        queryreply.setParam("callid", new Long(callid));
                        queryreply.setParam("cseqid", CommonUtils.cachedInteger(cseqid));
                        queryreply.setParam("method", CommonUtils.cachedInteger(methodid));
                        core.handleMessage(queryreply);
                    }
                    // Any exception or error from one handler is swallowed here, so a malformed
                    // message does not stop the loop, and the skip below still moves to the next
                    // message.
                    try {
                        // Event code from header 24, which readHeaders stores as an Integer;
                        // getIntegerField yields 0 when the header is absent, and 0 matches no
                        // event case.
                        int event = getIntegerField(headerlistobject, 24);
                        switch (methodid) {
                            // Method 2 ends a call: the call id, the sequence number and the
                            // sender from header 26 go to handleBye.
                            case 2: {
                                long callid = getCallId(headerlistobject);
                                int cseqid = getIntField(headerlistobject, 19);
                                String from = getStringField(headerlistobject, 26);
                                this.sink.handleBye(callid, cseqid, methodid, from);
                                break;
                            }
                            // Methods 3 and 7 are notifications whose body layout depends on the
                            // event code; each handler parses the range headerEnd to current
                            // itself and passes its own event number to parseNameRecords.
                            case 3:
                            case 7:
                                switch (event) {
                                    case 49:
                                        subscribeResult(buf, headerEnd, current, methodid);
                                        break;
                                    case 50:
                                        unsubscribeResult(buf, headerEnd, current, methodid);
                                        break;
                                    case 52:
                                        handleSimpleNotifyBasic(buf, headerEnd, current, methodid, event);
                                        break;
                                    case 54:
                                        handleSimpleNotify(buf, headerEnd, current, methodid);
                                        break;
                                    case 56:
                                        // The cache flag is marked before the handler runs, so it
                                        // stays set even when the handler then throws into the
                                        // catch below.
                                        this.core.markCacheFlag(0);
                                        handleGetStatus(buf, headerEnd, current, methodid);
                                        break;
                                    case 59:
                                        handlePresenceChanged(buf, headerEnd, current, methodid);
                                        break;
                                    case 66:
                                        addBuddyApplication(buf, headerEnd, current, methodid);
                                        break;
                                    case 72:
                                        handleInvitationSimple(headerlistobject, buf, headerEnd, current, methodid);
                                        break;
                                    case 83:
                                        this.core.markCacheFlag(3);
                                        handleGroupListNotify(buf, headerEnd, current, methodid);
                                        break;
                                    case 84:
                                        handleGroupNotify(buf, headerEnd, current, methodid);
                                        break;
                                    case 131:
                                        handleSimpleNotifyIndex(buf, headerEnd, current, methodid);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Method 5 is a session invitation; its handler reads the user-list
                            // header and the SDP text in the body.
                            case 5:
                                handleInvitation(headerlistobject, buf, headerEnd, current, methodid, event);
                                break;
                            case 6: {
                                // Event 81 on method 6 is a system message. It takes the sender
                                // from header 37 and the content type from header 17, while
                                // ordinary messages further down use headers 26 and 22.
                                if (event == 81) {
                                    String from = getStringField(headerlistobject, 37);
                                    String contentType = getStringField(headerlistobject, 17);
                                    String text = null;
                                    String extra = null;
                                    // The node is given the whole buffer, and parseNameRecords
                                    // stores offsets into it rather than copies of the strings.
                                    StringTreeNode sTree = new StringTreeNode(buf);
                                    parseNameRecords(buf, headerEnd, current, methodid, event, sTree);
                                    // With a text/plain content type the body's own name string is
                                    // the text. Otherwise the text comes from the 414148 child,
                                    // and only when that child declares text/plain itself; the
                                    // optional 414149 child supplies the extra value.
                                    if (contentType != null && contentType.equals("text/plain")) {
                                        text = sTree.getName();
                                    } else {
                                        StringTreeNode body = sTree.findChild(414148);
                                        if (body != null && "text/plain".equals(body.getString(414083))) {
                                            text = body.getName();
                                        }
                                        StringTreeNode extranode = sTree.findChild(414149);
                                        if (extranode != null) {
                                            extra = extranode.getName();
                                        }
                                    }
                                    // A system message with no text/plain content never reaches
                                    // the sink.
                                    if (text != null) {
                                        this.sink.showSystemMessage(from, text, extra);
                                    }
                                    break;
                                }
                                // An ordinary method 6 message takes its call id from header 20,
                                // its sequence number from 19, the sender from 26, the recipient
                                // from 36 and the content type from 22; the body's name string is
                                // the content.
                                long callid = getCallId(headerlistobject);
                                int cseqid = getIntField(headerlistobject, 19);
                                String from = getStringField(headerlistobject, 26);
                                String to = getStringField(headerlistobject, 36);
                                String contentType = getStringField(headerlistobject, 22);
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, methodid, event, sTree);
                                String content = sTree.getName();
                                // Header 23 is read and its value dropped.
                                getStringField(headerlistobject, 23);
                                this.sink.receiveMessage(callid, cseqid, from, to, contentType, content, methodid);
                                break;
                            }
                            // Method 13 is answered with status 420 through handleCallRejected.
                            case 13:
                                handleCallRejected(headerlistobject, methodid);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception | Error e) {
                    }
                    // Handlers read buf by index and never move the stream, which is still at
                    // headerEnd. Skipping current minus headerEnd therefore puts the stream at the
                    // next message, whether or not the handler succeeded.
                    bin.skip(current - headerEnd);
                    // Jumps past the response branch, which would otherwise read a status from the
                    // next message's bytes.
                    continue;
                }
                // A response carries a big-endian two-byte status where a request has its method
                // id: bytes 0x01 0x94 give 404, and 0x00 0xC8 give 200.
                int status = (bin.read() << 8 & 0xff00) + (bin.read() & 0xff);
                // Response headers use the same count byte and entry layout as request headers.
                Hashtable headerlistobject = readHeaders(bin, headerCount);
                long callid = getCallId(headerlistobject);
                int cseqid = getIntField(headerlistobject, 19);
                // Body offset, taken after the headers just as in the request branch.
                int headerEnd = wholebufLength - bin.available();
                // Header 24 is cast to Integer and its value dropped.
                if (headerlistobject.get(CommonUtils.cachedInteger(24)) != null) {
                    ((Integer) headerlistobject.get(CommonUtils.cachedInteger(24))).intValue();
                }
                // The core matches the call id and sequence number to a request the client sent.
                // Without a match, or with a status outside the accepted range, no handler runs,
                // but the body is still skipped below.
                Request request = core.findRequest(callid, cseqid);
                try {
                // Only the statuses 200 to 522 inclusive, plus 603, reach a handler; for example,
                // a 100 or a 180 is skipped here.
                if (request != null && ((status >= 200 && status <= 522) || status == 603)) {
                    // Dispatch uses the type of the matched request's parent action, and the
                    // handlers complete or report on that parent rather than on the matched
                    // request itself.
                    Request original = request.getParentAction();
                    switch (original.getType()) {
                        case 209:
                            handleGroupAccessList(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 210:
                            handleFileList(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 211:
                            handleSimpleString(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 212:
                            handleMemberTags(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 213:
                            handleUserStatus(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 214: {
                            if (status == 200) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                // Response bodies are parsed with the method byte that readHeaders
                                // kept under key 39, after the sequence header, and with the event
                                // from header 24. These must equal the values the ids below were
                                // built from, or no lookup matches.
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                StringTreeNode infonode = sTree.findChild(735939);
                                if (infonode != null) {
                                    this.sink.updateBuddyEntry(original, status, infonode.getString(735872), infonode.getString(735873),
                                            infonode.getString(735875), infonode.getString(735876), infonode.getString(735877));
                                }
                                break;
                            }
                            // Any non-200 status reports the failure with all five buddy fields
                            // null.
                            this.sink.updateBuddyEntry(original, status, null, null, null, null, null);
                            break;
                        }
                        case 221:
                            handleStatusCallback(status, callid, cseqid, headerlistobject);
                            break;
                        // Type 231: a 200 reports the group name and uri from the 752066 node, a
                        // 486 reports only the 752007 value of the 752071 node, and any other
                        // status reports nulls.
                        case 231: {
                            String method = null;
                            if (status == 200) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                StringTreeNode w = sTree.findChild(752066);
                                String groupname = w.getString(752006);
                                String uri = w.getString(752005);
                                this.sink.sendMessageRecord(original, status, groupname, uri, null);
                                break;
                            }
                            if (status == 486) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                method = sTree.findChild(752071).getString(752007);
                            }
                            this.sink.sendMessageRecord(original, status, null, null, method);
                            break;
                        }
                        case 232:
                            handleGroupCategories(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 233:
                            handleGroupDetails(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 234:
                            handleGroupNames(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 235: {
                            String method = null;
                            if (status == 200) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                StringTreeNode s = sTree.findChild(753346);
                                String groupName = s.getString(753280);
                                String uri = s.getString(753286);
                                this.sink.replaceMessageRecord(original, status, groupName, uri, null);
                                break;
                            }
                            if (status == 486) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                method = sTree.findChild(753350).getString(753287);
                            }
                            this.sink.replaceMessageRecord(original, status, null, null, method);
                            break;
                        }
                        case 241:
                            handleBuddyStatusUpdate(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        // Type 242: a 200 completes the request only when the 755906 result node
                        // is present; any other status completes at once with no payload.
                        case 242: {
                            if (status == 200) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                StringTreeNode resultnode = sTree.findChild(755906);
                                if (resultnode != null) {
                                    resultnode.getString(755845);
                                    original.complete(status, null);
                                }
                                break;
                            }
                            original.complete(status, null);
                            break;
                        }
                        case 300:
                            handleAuthChallenge(original, status, callid, cseqid, headerlistobject);
                            break;
                        case 301:
                            handleLoginResponse(original, status, callid, cseqid, headerlistobject, buf, headerEnd, current);
                            break;
                        case 303:
                            handleSessionKey(status, callid, headerlistobject, buf, headerEnd, current);
                            break;
                        case 304:
                            handleGetFriendDetails(status, headerlistobject, buf, headerEnd, current, original);
                            break;
                        case 306:
                            handleLogout(original, status);
                            break;
                        case 307:
                            handleTaskResult(status, original);
                            break;
                        case 309:
                            handleGroupMembersFull(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 310:
                            handleUserState(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 311:
                        // Types 311 and 321 share this case: only a 200 updates the conversation
                        // call with this response's call id and sequence number, and header 25 is
                        // read and dropped.
                        case 321: {
                            if (status == 200) {
                                getIntField(headerlistobject, 25);
                                sink.updateConversationCall(original, callid, cseqid);
                            }
                            break;
                        }
                        // Type 312 accepts both 200 and 202, and header 29 must hold a non-empty
                        // string for the conversation to be established.
                        case 312: {
                            if (status != 200 && status != 202) {
                                break;
                            }
                            String mms = getStringField(headerlistobject, 29);
                            getIntField(headerlistobject, 25);
                            if (mms != null && mms.length() > 0) {
                                this.sink.establishConversation(callid, mms);
                            }
                            break;
                        }
                        // Type 313: when the detail node is present, only a 200 loads the contact
                        // and any other status reports nothing. When the node is missing, the sink
                        // gets the status with every field null, whatever the status is.
                        case 313: {
                            StringTreeNode sTree = new StringTreeNode(buf);
                            parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                            StringTreeNode detailnode = sTree.findChild(735682);
                            if (detailnode != null) {
                                String useruri = detailnode.getString(735616);
                                if (status == 200) {
                                    // Java evaluates arguments left to right, so each getString
                                    // and skipThen call runs in argument order; skipThen reads
                                    // 735629 and 735645 at their places without passing them on.
                                    this.sink.loadContactInfo(original, status, useruri,
                                            detailnode.getString(735618), detailnode.getString(735617), detailnode.getString(735619),
                                            detailnode.getString(735620), detailnode.getString(735621), detailnode.getString(735622),
                                            detailnode.getString(735623), detailnode.getString(735624), detailnode.getString(735625),
                                            detailnode.getString(735626), detailnode.getString(735627), detailnode.getString(735628),
                                            skipThen(detailnode, 735629, 735630), detailnode.getString(735631), detailnode.getString(735632),
                                            detailnode.getString(735633), detailnode.getString(735634), detailnode.getString(735635),
                                            detailnode.getString(735636), detailnode.getString(735637), detailnode.getString(735638),
                                            detailnode.getString(735639), detailnode.getString(735640), detailnode.getString(735641),
                                            detailnode.getString(735642), detailnode.getString(735643), detailnode.getString(735644),
                                            skipThen(detailnode, 735645, 735646), detailnode.getString(735647), detailnode.getString(735648),
                                            detailnode.getString(735649));
                                }
                                break;
                            }
                            // Thirty-two nulls fill the uri slot and the 31 field slots of the
                            // loaded call above.
                            this.sink.loadContactInfo(original, status, null, null, null, null, null, null, null, null, null, null,
                                    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                                    null, null, null, null, null, null);
                            break;
                        }
                        case 317:
                            this.sink.handleMessageResult(status, original, callid);
                            break;
                        case 318: {
                            // Type 318 parses the body only when the buffer is non-empty, and the
                            // name from the 412610 node is optional; the sink gets the status
                            // either way.
                            String aaad = null;
                            if (buf != null && buf.length != 0) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                StringTreeNode namenode = sTree.findChild(412610);
                                if (namenode != null) {
                                    aaad = namenode.getString(412544);
                                }
                            }
                            this.sink.handleSmsResult(original, status, aaad);
                            break;
                        }
                        // Type 319 picks node ids from header 29. A value containing "PG", such as
                        // "xPGy", selects 413122 and 413056; any other value selects 412610 and
                        // 412544. If that node is missing, 412866 is tried and then 413378.
                        case 319: {
                            String name = null;
                            String msgtext = getStringField(headerlistobject, 29);
                            boolean aaae = false;
                            if (msgtext != null && msgtext.indexOf("PG") != -1) {
                                aaae = true;
                            }
                            if (buf != null && buf.length != 0) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                int try1child = aaae ? 413122 : 412610;
                                int try1string = aaae ? 413056 : 412544;
                                StringTreeNode namenode = sTree.findChild(try1child);
                                if (namenode != null) {
                                    name = namenode.getString(try1string);
                                }
                                if (namenode == null) {
                                    StringTreeNode fiks = sTree.findChild(412866);
                                    if (fiks != null) {
                                        name = fiks.getString(412800);
                                    } else {
                                        StringTreeNode mrnamenode = sTree.findChild(413378);
                                        if (mrnamenode != null) {
                                            name = mrnamenode.getString(413312);
                                        }
                                    }
                                }
                            }
                            this.sink.handleSmsFailure(original, status, name, msgtext);
                            break;
                        }
                        case 322:
                            handleGroupNotice(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 323:
                            handleGroupProfile(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 324:
                            handleGroupMemberList(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 325:
                            handleGroupAdmins(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 326:
                            handleGroupPolicy(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        // Type 327 passes the header 25 value only on a 200; any other status
                        // passes 0.
                        case 327: {
                            int priority = 0;
                            if (status == 200) {
                                priority = getIntField(headerlistobject, 25);
                            }
                            sink.handleKeepAliveResult(priority, status, callid);
                            break;
                        }
                        case 328:
                            handleUserOnline(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        // Type 329 stores the contact version from 738441 when it is present. It
                        // reports the 738500 entry as an added buddy unless its flag field is the
                        // number 2; a non-numeric flag throws, and the completion below is then
                        // skipped.
                        case 329: {
                            if (status == 200) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                StringTreeNode acfgheadernode = sTree.findChild(738498);
                                if (acfgheadernode != null) {
                                    String h = acfgheadernode.getString(738441);
                                    if (h != null) {
                                        this.sink.setContactVersion(h);
                                    }
                                    StringTreeNode acfgnode = acfgheadernode.findChild(738500);
                                    String version = acfgnode.getString(738432);
                                    String type = acfgnode.getString(738434);
                                    String packageid = acfgnode.getString(738435);
                                    String flag = acfgnode.getString(738442);
                                    acfgnode.getString(738436);
                                    String config = acfgnode.getString(738443);
                                    String name = acfgnode.getString(738444);
                                    if (flag == null || Integer.parseInt(flag) != 2) {
                                        this.sink.updateBuddy("add", version, name, type, packageid, null, flag, config);
                                    }
                                }
                            }
                            // Completion happens for every status, after any sink update.
                            original.complete(status, null);
                            break;
                        }
                        // Type 330 takes the cluster uri from the request's own cluster_uri
                        // parameter, not from the body.
                        case 330: {
                            String ccnid = (String) original.getParam("cluster_uri");
                            this.sink.handleClusterJoined(original, status, ccnid);
                            break;
                        }
                        case 331:
                            handleSimpleStringResult(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 334:
                            handleSubscribeStatus(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        case 343:
                            handleGroupInfoQuery(status, headerlistobject, buf, headerEnd, current, original);
                            break;
                        case 344:
                            handleGetInfo(status, headerlistobject, buf, headerEnd, current, original);
                            break;
                        case 345:
                            handleGetFriends(status, headerlistobject, buf, headerEnd, current, original);
                            break;
                        // Type 347 reads a reason only for 404 and 486; every other status
                        // completes with a null reason.
                        case 347: {
                            String reason = null;
                            if (status != 285 && (status == 404 || status == 486) && buf != null) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                StringTreeNode reasonnode = sTree.findChild(737476);
                                if (reasonnode != null) {
                                    reason = reasonnode.getString(737410);
                                }
                            }
                            original.complete(status, reason);
                            break;
                        }
                        case 350:
                            handleContactInfo(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        // Type 353 expects the 747136 value two levels down, under 747201 and then
                        // 747202.
                        case 353: {
                            String value = null;
                            if (status == 200 && buf != null) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                value = sTree.findChild(747201).findChild(747202).getString(747136);
                            }
                            original.complete(status, value);
                            break;
                        }
                        // Type 354 collects five values into a table under the short keys below; a
                        // non-200 status completes with null.
                        case 354: {
                            Hashtable hash = null;
                            if (status == 200 && buf != null) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                StringTreeNode root = sTree.findChild(746945);
                                String groups = root.findChild(746947).getString(746891);
                                StringTreeNode values = root.findChild(746946);
                                String members = values.getString(746892);
                                String lastactive = values.getString(746893);
                                String majorversion = values.getString(746894);
                                String minorversion = values.getString(746895);
                                hash = new Hashtable();
                                hash.put("ccglv", groups);
                                hash.put("ccgu", members);
                                hash.put("ccgav", lastactive);
                                hash.put("ccgmlmjv", majorversion);
                                hash.put("ccgmlmnv", minorversion);
                            }
                            original.complete(status, hash);
                            break;
                        }
                        case 355:
                            handleGroupInfo(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        // Type 361 follows the shape of 347 and returns the 747907 value for 404
                        // or 486.
                        case 361: {
                            String owner = null;
                            if (status != 285 && (status == 404 || status == 486) && buf != null) {
                                StringTreeNode sTree = new StringTreeNode(buf);
                                parseNameRecords(buf, headerEnd, current, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                                StringTreeNode clis4 = sTree.findChild(747972);
                                if (clis4 != null) {
                                    owner = clis4.getString(747907);
                                }
                            }
                            original.complete(status, owner);
                            break;
                        }
                        case 362:
                            handleContactList(original, status, headerlistobject, buf, headerEnd, current);
                            break;
                        default:
                            break;
                    }
                }
                } catch (Exception | Error e) {
                }
                // Skips to the end of the response, so the next pass starts at the next length
                // prefix.
                bin.skip(current - headerEnd);
            }
        } catch (Exception | Error e) {
        } finally {
            try {
                // The close sits in finally so that it runs on every path out of the loop.
                bin.close();
            } catch (IOException e) {
            }
        }
    }

    // reads and drops one field, then returns the next one, keeping the read order of the record
    private static String skipThen(StringTreeNode node, int skipped, int wanted) {
        node.getString(skipped);
        // Inside an argument list, Java's left-to-right evaluation runs both reads at this
        // argument's place, so the dropped field is read between its neighbours.
        return node.getString(wanted);
    }

    /**
     * Handles event 50. Results come either as children of the 209602 list node or as a single
     * 209603 node, and each entry whose 209536 value is "UnsubscribeResult" disables the service
     * for its user and domain.
     */
    private void unsubscribeResult(byte[] buffer, int start, int end, int method) {
        try {
            StringTreeNode tree = new StringTreeNode(buffer);
            parseNameRecords(buffer, start, end, method, 50, tree);
            StringTreeNode resultTree = tree.findNode(209602, false);
            StringTreeNode[] children;
            // With no list node, the lone 209603 node is wrapped in a one-element array. If that
            // node is missing too, the element is null, the first getString throws, and the catch
            // below ends the method silently.
            if (resultTree == null) {
                children = new StringTreeNode[1];
                children[0] = tree.findNode(209603, false);
            } else {
                children = resultTree.getChildren();
            }
            if (children != null) {
                for(int i = 0; i < children.length; i++) {
                    String event = children[i].getString(209536);
                    if ("UnsubscribeResult".equals(event)) {
                        StringTreeNode result = children[i].findNode(209605, false);
                        String user = result.getString(209538);
                        String domain = result.getString(209539);
                        this.sink.disableService(user, domain);
                    }
                }
            }
        }
        catch(Exception e) {}
    }

    /**
     * Handles event 49 in the same way as unsubscribeResult: entries whose 209280 value is
     * "SubscribeResult" enable the service named by the user and domain of their 209349 node.
     */
    private void subscribeResult(byte[] buffer, int start, int end, int method) {
        try {
            StringTreeNode tree = new StringTreeNode(buffer);
            parseNameRecords(buffer, start, end, method, 49, tree);
            StringTreeNode resultTree = tree.findNode(209346, false);
            StringTreeNode[] children;
            if (resultTree == null) {
                children = new StringTreeNode[1];
                children[0] = tree.findNode(209347, false);
            } else {
                children = resultTree.getChildren();
            }
            if (children != null) {
                for(int i = 0; i < children.length; i++) {
                    String event = children[i].getString(209280);
                    if ("SubscribeResult".equals(event)) {
                        StringTreeNode result = children[i].findNode(209349, false);
                        String user = result.getString(209282);
                        String domain = result.getString(209283);
                        this.sink.enableService(user, domain);
                    }
                }
            }
        }
        catch(Exception e) {}
    }

    /**
     * Handles event 66. Each top-level child whose 213632 value is "AddBuddyApplication" is
     * reported with the applicant fields of its 213700 node, and the 213632 tag is read again on
     * that node as the subject.
     */
    private void addBuddyApplication( byte[] buffer, int start, int end, int method) {
        StringTreeNode tree = new StringTreeNode(buffer);
        parseNameRecords(buffer, start, end, method, 66, tree);
        StringTreeNode[] children = tree.getChildren();
        if (children != null) {
            for(int i = 0; i < children.length; i++) {
                String event = children[i].getString(213632);
                if ("AddBuddyApplication".equals(event)) {
                    StringTreeNode application = children[i].findNode(213700, false);
                    String id = application.getString(213633);
                    String cn = application.getString(213634);
                    String email = application.getString(213635);
                    String subject = application.getString(213632);
                    String greeting = application.getString(213636);
                    String appid = application.getString(213637);
                    // The application id is only checked for being numeric; a non-numeric id
                    // throws, and the packet loop's catch drops the rest of this message.
                    if (appid != null) {
                        Integer.parseInt(appid);
                    }
                    this.sink.receiveSms(id, cn, email, subject, greeting);
                }
            }
        }
    }

    /**
     * Entries of the header 28 list set the two flags: an entry exactly equal to "VoiceClip" or to
     * "SaveHistory" switches the matching flag on.
     */
    private void handleInvitation(Hashtable headerlistobject, byte[] buf, int start, int end, int method, int event) {
        boolean replicateToVoiceClip = false;
        boolean replicateToHistoryCard = false;
        Vector hbuffer = (Vector)getUserListField(headerlistobject);
        if (hbuffer != null && hbuffer.size() > 0) {
            Enumeration elements = hbuffer.elements();
            while (elements.hasMoreElements()) {
                String element = (String) elements.nextElement();
                if (element.equals("VoiceClip")) {
                    replicateToVoiceClip = true;
                }else if (element.equals("SaveHistory")) {
                    replicateToHistoryCard = true;
                }
            }
        }
        StringTreeNode sTree = new StringTreeNode(buf);
        parseNameRecords(buf, start, end, method, event, sTree);
        // The body's own name string holds the SDP text that decides how the invitation is
        // answered.
        String sdp = sTree.getName();
        String callerid = getStringField(headerlistobject, 26);
        long callid = getCallId(headerlistobject);
        int cseqid = getIntField(headerlistobject, 19);
        // An SDP with a message media line accepts the invitation with the caller plus every
        // a=user participant. An ivr media line is answered with 488 instead, and any other SDP
        // gets no reply from here.
        if (sdp.indexOf("m=message") >= 0) {
            this.sink.acceptInvite(callid, cseqid, callerid, replicateToVoiceClip, replicateToHistoryCard, parseUserList(sdp, callerid));
            return;
        }
        if (sdp.indexOf("m=ivr") >= 0) {
            parseUserList(sdp, callerid);
            this.sink.sendInviteResponse(callid, cseqid, callerid, false, false, 488);
        }
    }


    /**
     * Returns the caller first, then each distinct value after "a=user:" in the CRLF-separated
     * lines, in order. For "a=user:x\r\na=user:x\r\na=user:y" and caller c it gives [c, x, y], and
     * a line naming c is not added a second time.
     */
    private static Vector parseUserList(String sdpddata, String callerid) {
        String[] attrlist = MiscUtil.splitByDelimiter(sdpddata, "\r\n");
        Vector userlist = new Vector();
        userlist.addElement(callerid);
        for(int i = 0; i < attrlist.length; i++) {
            if (attrlist[i].startsWith("a=user:") && !userlist.contains(attrlist[i].substring("a=user:".length()))) {
                userlist.addElement(attrlist[i].substring("a=user:".length()));
            }
        }
        return userlist;
    }

    /**
     * Builds a type 320 request that carries status 420, the call id, the sequence number and the
     * method of the rejected call, and hands it to the core through the sink.
     */
    private void handleCallRejected(Hashtable headerlistobject, int method) {
        long callid = getCallId(headerlistobject);
        int cseqid = getIntField(headerlistobject, 19);
        Vector hbuffer = (Vector) getUserListField(headerlistobject);
        if (hbuffer != null) {
            Enumeration elem = hbuffer.elements();
            while (elem.hasMoreElements()) {
                elem.nextElement();
            }
        }
        Request reply = new Request(320, null);
        reply.setParam("callid", new Long(callid));
        reply.setParam("cseqid", new Integer(cseqid));
        reply.setParam("status_code", new Integer(420));
        reply.setParam("method", new Integer(method));
        this.sink.core.handleMessage(reply);
    }

    /**
     * Utility method to construct java.lang.String from a null terminated
     * string read from an InputStream
     */
    private static String readString(ByteArrayInputStream bin) {
        // Stops at the first zero byte, which is consumed, or at the end of the stream. An
        // immediate zero yields an empty string, and a missing terminator yields whatever bytes
        // remain.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int x = 0;
        for(;;) {
            if ((x = bin.read()) == 0 || x == -1) {
                break;
            }
            bout.write(x);
        }
        String result = null;
        try {
            // Every Java platform must support UTF-8, so the null result for an unsupported
            // encoding does not occur in practice.
            result = new String(bout.toByteArray(), "UTF-8");
        }
        catch(UnsupportedEncodingException e) {}
        return result;
    }

    /**
     * Reads count entries, each a one-byte id followed by a value whose layout depends on the id.
     * An id in none of the sets consumes only its own byte, so the byte after it is read as the
     * next id.
     */
    private static Hashtable readHeaders(ByteArrayInputStream bin, int count){
        Hashtable headers = new Hashtable();
        for(int i = 0; i < count; i++) {
            int hid = bin.read();
            // Each of these ids holds one zero-terminated UTF-8 string, stored as a String.
            if (hid == 16 || hid == 17 || hid == 26 || hid == 20 || hid == 21 || hid == 25 || hid == 29
                    || hid == 31 || hid == 34 || hid == 36 || hid == 37 || hid == 23 || hid == 22) {
                headers.put(CommonUtils.cachedInteger(hid), readString(bin));
            }else if (hid == 19) {
                headers.put(CommonUtils.cachedInteger(hid), readString(bin));
                headers.put(CommonUtils.cachedInteger(39), CommonUtils.cachedInteger(bin.read()));
            }else if (hid == 24) {
                int hstatus = ((bin.read() & 0xff) << 8) | (bin.read() & 0xff);
                headers.put(CommonUtils.cachedInteger(24), CommonUtils.cachedInteger(hstatus));
            }else if (hid == 28 || hid == 35) {
                Vector listofstring = new Vector();
                if (headers.containsKey(CommonUtils.cachedInteger(28))) {
                    listofstring = (Vector) headers.get(CommonUtils.cachedInteger(28));
                }
                listofstring.addElement(readString(bin));
                headers.put(CommonUtils.cachedInteger(hid), listofstring);
            }
        }
        return headers;
    }

    /**
     * Parses a string header as an int. An absent header or a non-numeric one gives 0, so a caller
     * cannot tell a missing field from a real 0.
     */
    private static int getIntField(Hashtable hlist, int header_type) {
        int keyword = 0;
        try {
            String mTag = (String) hlist.get(CommonUtils.cachedInteger(header_type));
            keyword = Integer.parseInt(mTag);
        }
        catch(Exception e) {}
        return keyword;
    }

    /**
     * Reads an Integer-valued header, which readHeaders creates only for ids 24 and 39; absence
     * gives 0.
     */
    private static int getIntegerField(Hashtable hlist, int header_type) {
        int keyword = 0;
        try {
            Integer mTag = (Integer) hlist.get(CommonUtils.cachedInteger(header_type));
            keyword = mTag.intValue();
        }
        catch(Exception e) {
        }
        return keyword;
    }

    /**
     * Call id from string header 20, parsed as a long; 0 when the header is absent or not numeric.
     */
    private static long getCallId(Hashtable hlist){
        long keyword = 0;
        try {
            String callid = (String) hlist.get(CommonUtils.cachedInteger(20));
            keyword = Long.parseLong(callid);
        }
        catch(Exception e) {
        }
        return keyword;
    }

    /**
     * Returns the Vector stored under key 28, or null when no such header came.
     */
    private static Object getUserListField(Hashtable hlist) {
        return hlist.get(CommonUtils.cachedInteger(28));
    }

    /**
     * Hashtable.get returns null for an absent key, so this yields null rather than the initial
     * empty string. The empty string survives only when the stored value is a Vector, whose cast
     * fails.
     */
    private static String getStringField(Hashtable hlist, int header_type) {
        String keyword = "";
        try {
            keyword = (String)hlist.get(CommonUtils.cachedInteger(header_type));
        }
        catch(Exception e) {
        }
        return keyword;
    }

    /**
     * Builds the node tree of a message body between start and end and
     * returns the number of bytes consumed.
     */
    private int parseNameRecords(byte[] buf, int start, int end, int method, int event, StringTreeNode SNode) {
        // The class of each byte decides the step: below 0x80 marks the node's own name string,
        // 0x80 to 0xBF is a string-field tag, 0xC0 to 0xDF is a node id, and 0xE0 and above ends
        // the node. Ids and tags become (byte & 0xff) | method << 16 | event << 8, so method 3,
        // event 50 and byte 0xC2 give 196608 + 12800 + 194 = 209602.
        int pt = start;
        // The scan stops at end or at the buffer's end, whichever comes first, but the string
        // skips below check only buf.length.
        int limit = Math.min(end, buf.length);
        boolean started = false;
        while (pt >= 0 && pt < limit) {
            byte onebyte = buf[pt++];
            if ((onebyte & 0x80) != 128) {
                if (SNode != null) {
                    // The name starts just after its marker byte; only its starting index is
                    // stored, not the text.
                    SNode.nameIndex = pt;
                }
                // Skips the zero-terminated string, including its zero.
                while (pt < buf.length && buf[pt++] != 0) {
                }
                continue;
            }
            if ((onebyte & 0xe0) == 224) {
                // The end byte is consumed before the break, so the returned count includes it and
                // a parent resumes right after it.
                break;
            }
            if ((onebyte & 0xc0) == 192) {
                // The first node-id byte names this node, and any later one opens a child.
                // Stepping pt back one lets the child read the same byte as its own id. For bytes
                // C2 80 'a' 00 C3 81 'b' 00 E0 E0, the root gets id byte C2 and tag 80, the child
                // gets C3 and tag 81 and returns 5, and the last E0 ends the root.
                if (started) {
                    StringTreeNode subNode = new StringTreeNode(buf);
                    pt--;
                    SNode.addChild(subNode);
                    pt = pt + parseNameRecords(buf, pt, end, method, event, subNode);
                    continue;
                }
                SNode.id = onebyte & 0xff | method << 16 | event << 8;
                started = true;
                continue;
            }
            if (SNode != null) {
                // As with the name, a field is kept as its tag and the offset of its first byte,
                // just after the tag byte.
                int arrayindex = pt;
                int tag = onebyte & 0xff | method << 16 | event << 8;
                synchronized (SNode.stringRefs) {
                    SNode.stringRefs.addElement(new Tag(tag, arrayindex));
                }
            }
            while (pt < buf.length && buf[pt++] != 0) {
            }
        }
        // Number of bytes consumed from start; a parent uses it to resume after a child, and
        // top-level callers ignore it.
        return pt - start;
    }

    /**
     * Event 54 carries several optional sections, and each is handled only when its node is
     * present. They are the user's own profile (210629), a contact change set (210632, with list,
     * group and buddy sections nested inside), a score server (210641), a permission list (210642)
     * and a subscription list (210644).
     */
    private void handleSimpleNotify(byte[] buf, int start, int end, int method) {
        StringTreeNode sTree = new StringTreeNode(buf);
        parseNameRecords(buf, start, end, method, 54, sTree);
        StringTreeNode aawp = sTree.findNode(210629, false);
        if(aawp != null){
            aawp.getString(210561);
            String appid = aawp.getString(210563);
            String userid = aawp.getString(210564);
            String domain = aawp.getString(210565);
            String message = aawp.getString(210566);
            String domainid = aawp.getString(210567);
            String hsid = aawp.getString(210568);
            String task = aawp.getString(210569);
            String action = aawp.getString(210570);
            String name = aawp.getString(210571);
            String nickname = aawp.getString(210572);
            String versioncode = "-1";
            // A version string is stored under KEY_ADDR1. When splitString(".", version) returns
            // three or four parts, the third part, p[2], becomes the version code; any other part
            // count keeps "-1".
            String version = aawp.getString(210577);
            if(version != null) {
                this.core.addAccount(new KeyValue(Constants.KEY_ADDR1, version), 10);
                String[] p = CommonUtils.splitString(".", version);
                if(p.length == 3 || p.length == 4) {
                    versioncode = p[2];
                }
            }
            String uuid = aawp.getString(210578);
            String phone = aawp.getString(210583);
            String status = aawp.getString(210584);
            String greeting = aawp.getString(210585);
            String organization = aawp.getString(210586);
            String department = aawp.getString(210587);
            String title = aawp.getString(210588);
            aawp.getString(210589);
            String photoid = aawp.getString(210592);
            String signature = aawp.getString(210593);
            String travelmode = "-1";
            // The 210576 value is handled the same way: it is stored under KEY_ADDR2, and its
            // third part becomes the travel mode.
            String travel = aawp.getString(210576);
            if(travel != null) {
                this.core.addAccount(new KeyValue(Constants.KEY_ADDR2, travel), 10);
                String[] p = CommonUtils.splitString(".", travel);
                if(p.length == 3 || p.length == 4) {
                    travelmode = p[2];
                }
            }
            // Reported with a null request and status 200, since no client request is answered
            // here.
            this.sink.updateSelfProfile(null, 200, appid, userid, domain, message, domainid, hsid, task, action, name, nickname, versioncode, uuid, phone, status, greeting, organization, department, title, photoid, signature, travelmode);
        }

        StringTreeNode aawp2 = sTree.findNode(210630, false);
        StringTreeNode[] oprlist;
        if(aawp2 != null && (oprlist = aawp2.getChildren()) != null) {
            for(int i = 0; i < oprlist.length; i++) {
                String domainid = oprlist[i].getString(210567);
                if("weather-city".equals(domainid)) {
                    oprlist[i].getName();
                }else if("weather-region".equals(domainid)) {
                    oprlist[i].getName();
                }else if("directsms-rec".equals(domainid)) {
                    oprlist[i].getName();
                }else if("alv2-setwarn".equals(domainid)) {
                    oprlist[i].getName();
                }
            }
        }
        StringTreeNode aawp3 = sTree.findNode(210632, false);
        if(aawp3 != null) {
            // The 210632 section first reports its version, then list operations keyed by their
            // 210600 code. Each add, update or remove goes to the sink as one-element arrays, and
            // other codes are ignored.
            String version = aawp3.getString(210561);
            this.sink.setContactVersion(version);
            StringTreeNode listchange = aawp3.findNode(210633, false);
            StringTreeNode[] listopr;
            if(listchange != null && (listopr = listchange.getChildren()) != null && listopr.length != 0) {
                for(int i = 0; i < listopr.length; i++) {
                    String operatecode = listopr[i].getString(210600);
                    String contactid = listopr[i].getString(210601);
                    String contactname = listopr[i].getString(210567);
                    if("add".equals(operatecode)) {
                        this.sink.addGroups(null, 200, new String[]{contactid}, new String[] {contactname});
                    }else if("update".equals(operatecode)) {
                        this.sink.updateGroups(null, 200, new String[]{contactid}, new String[] {contactname});
                    }else if("remove".equals(operatecode)) {
                        this.sink.removeGroups(null, 200, new String[]{contactid});
                    }
                }
            }

            // This lookup and the two buddy lookups below sit inside the 210632 branch, so they
            // run only when that node is present.
            StringTreeNode aawp5 = sTree.findNode(210635, false);
            StringTreeNode[] grouplist;
            if(aawp5 != null && (grouplist = aawp5.getChildren()) != null) {
                StringTreeNode[] slist = grouplist;
                int deleteflag = 0;
                int addflag = 0;
                int updateflag = 0;
                String deleteuriaddress = "";
                String adduriaddress = "";
                String updateuriaddress = "";
                String deleteoffset = "0";
                String addoffset = "0";
                String updateoffset = "0";
                String instantgrpuuid = "";
                // One pass keeps the last remove, add and update entries. The removed uri's level
                // comes from the stored contact, while the add and update entries carry their own
                // 210606 values.
                for(int l = 0; l < slist.length; l++) {
                    if(slist[l] == null) {
                        continue;
                    }
                    String hclistname = slist[l].getString(210600);
                    if(hclistname != null && hclistname.equals("remove")) {
                        deleteflag = 1;
                        deleteuriaddress = slist[l].getString(210563);
                        Contact2 contactentry = (Contact2) this.core.findAccount(deleteuriaddress, 0);
                        if(contactentry != null) {
                            deleteoffset = String.valueOf(contactentry.level);
                        }
                    }else if(hclistname != null && hclistname.equals("add")) {
                        addflag = 1;
                        adduriaddress = slist[l].getString(210563);
                        addoffset = slist[l].getString(210606);
                        instantgrpuuid = slist[l].getString(210603);
                    }else if(hclistname != null && hclistname.equals("update")) {
                        updateflag = 1;
                        updateuriaddress = slist[l].getString(210563);
                        updateoffset = slist[l].getString(210606);
                    }
                }
                String uriaddress;
                // When one notification removes, adds and updates the same uri, with the removed
                // contact's level not 1 and both new values 1, the contact is set to level 1 and a
                // type 14 session holding one type 13 message is stored. The totalBuddySize
                // counter then grows by one when the contact's kind is 0 or 1. In every other case
                // uriaddress stays null.
                if(deleteflag != 0 && addflag != 0 && updateflag != 0 && deleteuriaddress != null && deleteuriaddress.equals(adduriaddress) && deleteuriaddress.equals(updateuriaddress) && Integer.parseInt(deleteoffset) != 1 && Integer.parseInt(addoffset) == 1 && Integer.parseInt(updateoffset) == 1) {
                    Contact2 contact2 = (Contact2) this.core.findAccount(adduriaddress, 0);
                    if(contact2 == null) {
                        contact2 = new Contact2(adduriaddress);
                    }
                    contact2.level = 1;
                    contact2.setDisplayName(instantgrpuuid);
                    Session conversation = new Session();
                    conversation.updateType(14);
                    conversation.setListener(contact2);
                    conversation.addMessage(new Message(MiscUtil.currentMillis(), contact2, "", "", 13), true);
                    this.core.addAccount(conversation, 5);
                    KeyValue totalbuddysize = (KeyValue) this.core.findAccount("totalBuddySize", 10);
                    int buddysize = 0;
                    int kind = contact2.kind;
                    if (contact2.level == 1 && (kind == 0 || kind == 1)) {
                        if(totalbuddysize != null) {
                            buddysize = Integer.valueOf(totalbuddysize.value);
                        }else {
                            totalbuddysize = new KeyValue("totalBuddySize", "");
                        }
                        totalbuddysize.value = String.valueOf(buddysize + 1);
                        this.core.addAccount(totalbuddysize, 10);
                    }
                    uriaddress = deleteuriaddress;
                } else {
                    uriaddress = null;
                }
                // Whether the contact was a recent contact is captured before handleBuddyEntry
                // rewrites the store; if it was, and it still exists afterwards, it is removed
                // from the recent contacts.
                Contact2 oldcontact = (Contact2) this.core.findAccount(uriaddress, 0);
                boolean recentcontact = this.core.recentContacts.contains(oldcontact);
                for(int l = 0; l < grouplist.length; l++) {
                    if(grouplist[l] != null) {
                        // Flag 0 without removal: each entry goes to sink.updateBuddy.
                        handleBuddyEntry(grouplist[l], 0, false);
                    }
                }
                Contact2 contact3;
                if(recentcontact && (contact3 = (Contact2) this.core.findAccount(uriaddress, 0)) != null) {
                    this.core.removeRecentContact(contact3);
                }
            }
            StringTreeNode aawp6 = sTree.findNode(210637, false);
            StringTreeNode[] grouplist6;
            if(aawp6 != null && (grouplist6 = aawp6.getChildren()) != null) {
                for(int k = 0; k < grouplist6.length; k++) {
                    if(grouplist6[k] != null) {
                        // Entries of 210637 go to sink.updateBuddyStatus instead.
                        handleBuddyEntry(grouplist6[k], 0, true);
                    }
                }
            }
            StringTreeNode aawp7 = sTree.findNode(210639, false);
            StringTreeNode[] grouplist7;
            if(aawp7 != null && (grouplist7 = aawp7.getChildren()) != null) {
                for(int l = 0; l < grouplist7.length; l++) {
                    if(grouplist7[l] != null) {
                        // With flag 2, handleBuddyEntry writes the entries into the core's kind-2
                        // accounts instead of calling the sink.
                        handleBuddyEntry(grouplist7[l], 2, false);
                    }
                }
            }
        }
        StringTreeNode aawp4 = sTree.findNode(210641, false);
        if(aawp4 != null) {
            String nsisename = aawp4.getString(210609);
            String ipaddress = aawp4.getString(210610);
            String psport = aawp4.getString(210611);
            // The server name, address and port from 210641 go to updateScore as strings.
            this.sink.updateScore(nsisename, ipaddress, psport);
        }
        StringTreeNode aawp8 = sTree.findNode(210642, false);
        if(aawp8 != null) {
            // Permission ids keep their child positions, with null for null children; with no
            // children at all the sink gets null.
            StringTreeNode[] grouplist = aawp8.getChildren();
            String[] grouplistuuid = null;
            if(grouplist != null && grouplist.length != 0) {
                grouplistuuid = new String[grouplist.length];
                for(int l = 0; l < grouplist.length; l++) {
                    if(grouplist[l] != null) {
                        grouplistuuid[l] = grouplist[l].getString(210601);
                    }
                }
            }
            this.sink.updatePermissions(grouplistuuid);
        }
        StringTreeNode aawp9 = sTree.findNode(210644, false);
        StringTreeNode[] subscrlist;
        if(aawp9 != null && (subscrlist = aawp9.getChildren()) != null && subscrlist.length > 0) {
            for(int s = 0; s < subscrlist.length; s++) {
                if(210645 == subscrlist[s].id) {
                    subscrlist[s].getChildren();
                }
            }
        }
    }


    /**
     * With flag 0 the entry is forwarded to the sink, as a status update when itemremove is set;
     * any other flag applies the entry to the core's kind-2 accounts.
     */
    private void handleBuddyEntry(StringTreeNode node, int flag, boolean itemremove) {
        String task = node.getString(210600);
        node.getString(210602);
        String contactid = node.getString(210563);
        String name = node.getString(210566);
        String uuid = node.getString(210603);
        String instantgroupuuid = node.getString(210604);
        String contactprivate = node.getString(210605);
        String sticky = node.getString(210606);
        node.getString(210607);
        String status = node.getString(210608);
        if(flag == 0) {
            if(itemremove) {
                this.sink.updateBuddyStatus(task, contactid, name, uuid, instantgroupuuid, contactprivate, sticky);
                return;
            }
            this.sink.updateBuddy(task, contactid, name, uuid, instantgroupuuid, contactprivate, sticky, status);
            return;
        }
        Contact2 contact;
        boolean insert;
        // An entry counts as new when no kind-2 account has its id. Add stores only new entries,
        // remove deletes only existing ones, and update rewrites only existing ones, so an update
        // for an unknown id changes nothing.
        StorableItem existing = this.sink.core.findAccount(contactid, 2);
        if(existing != null) {
            contact = (Contact2) existing;
            insert = false;
        }else {
            contact = new Contact2(contactid);
            insert = true;
        }
        contact.setLocalName(name);
        contact.setDisplayName(uuid);
        contact.setGroupIds(instantgroupuuid == null ? "" : instantgroupuuid);
        // The 210606 field must be numeric here; a missing or non-numeric value throws before any
        // store change.
        contact.level = Integer.parseInt(sticky);
        contact.address = contactprivate;
        if(task.equals("add")) {
            if(insert) {
                this.sink.core.addAccount(contact, 2);
            }
        }else if(task.equals("remove")) {
            if(!insert) {
                this.sink.core.removeAccount(contactid, 2);
            }
        }else if(task.equals("update") && !insert) {
            this.sink.core.addAccount(contact, 2);
        }
    }

    /**
     * Event 56 delivers the roster in pages. 211086 is the current page and 211087 the last, both
     * required to be numeric, and the 211073 timestamp is compared with stored settings to decide
     * resets.
     */
    private void handleGetStatus(byte[] buf, int start, int end, int method){
        StringTreeNode sTree = new StringTreeNode(buf);
        parseNameRecords(buf, start, end, method, 56, sTree);
        StringTreeNode infonode = sTree.findNode(211140, false);
        String ltime = infonode.getString(211073);
        int currentloopcount = Integer.parseInt(infonode.getString(211086));
        int untilloopcount = Integer.parseInt(infonode.getString(211087));
        // Pages numbered from 1 up to the last page, such as page 2 of 3, take the full path. A
        // zero, negative or too-large page number only syncs the roster and reports the stored
        // count at the end.
        if(currentloopcount > 0 && untilloopcount > 0 && currentloopcount <= untilloopcount) {
            // Only the first page can reset: a changed timestamp clears modes 0 and 2 and drops
            // the totalBuddySize counter, so the later pages rebuild it.
            if(currentloopcount == 1) {
                if(ltime != null && !ltime.equals(this.sink.core.getSetting(0))) {
                    this.sink.core.setMode(0);
                    this.sink.core.setMode(2);
                    this.sink.core.removeAccount("totalBuddySize", 10);
                }
            }
            StringTreeNode aawp = sTree.findNode(211141, false);
            StringTreeNode[] grouplist;
            if(aawp != null && (grouplist = aawp.getChildren()) != null) {
                // One extra slot is reserved for the RECENT_GROUP_NAME entry, so three groups from
                // the server become four entries, with that one last.
                String[] uuidlist = new String[grouplist.length + 1];
                String[] namelist = new String[grouplist.length + 1];
                int l;
                for(l = 0; l < grouplist.length; l++) {
                    if(grouplist[l] != null) {
                        uuidlist[l] = grouplist[l].getString(211074);
                        namelist[l] = grouplist[l].getString(211075);
                    }
                }
                // After the loop, l equals grouplist.length, which is the reserved last slot.
                uuidlist[l] = Constants.RECENT_GROUP_NAME;
                namelist[l] = "\u6700\u8fd1\u8054\u7cfb\u4eba";
                // Group mode 4 is reset only when the timestamp differs from setting 4; the groups
                // and the new timestamp are then stored under kind 4.
                if(ltime != null && !ltime.equals(this.sink.core.getSetting(4))) {
                    this.sink.core.setMode(4);
                }
                GroupInfo[] groups = new GroupInfo[namelist.length];
                for(int k = 0; k < namelist.length; k++) {
                    groups[k] = new GroupInfo(uuidlist[k], namelist[k]);
                }
                this.sink.core.setAccounts(groups, 4);
                this.sink.core.setStatusTag(4, ltime);
            }
            StringTreeNode aawp2 = sTree.findNode(211143, false);
            String[][] smssetting = null;
            if(aawp2 != null) {
                // Records that a buddy list has arrived at least once, so the empty list below is
                // not created on the last page.
                if(!this.listFetched) {
                    this.listFetched = true;
                }
                StringTreeNode[] smslist = aawp2.getChildren();
                if(smslist != null) {
                    smssetting = new String[smslist.length][8];
                    KeyValue totalbuddysize = (KeyValue) core.findAccount("totalBuddySize", 10);
                    int buddysize = 0;
                    if(totalbuddysize != null) {
                        buddysize = Integer.valueOf(totalbuddysize.value);
                    }else {
                        totalbuddysize = new KeyValue("totalBuddySize", "");
                    }
                    // The counter starts from the stored total plus every entry, then loses one
                    // for each entry whose 211081 field is not "1". With a stored 10 and four
                    // entries, one of them "0", it becomes 13. Entries without a command keep a
                    // null row and are not subtracted.
                    int count = buddysize + smslist.length;
                    for(int k = 0; k < smslist.length; k++) {
                        String command;
                        if(smslist[k] != null && (command = smslist[k].getString(211076)) != null && command.length() > 0) {
                            smssetting[k][0] = command;
                            smssetting[k][1] = smslist[k].getString(211077);
                            smssetting[k][2] = smslist[k].getString(211078);
                            smssetting[k][3] = smslist[k].getString(211079);
                            smssetting[k][4] = smslist[k].getString(211080);
                            smssetting[k][5] = smslist[k].getString(211081);
                            // Column 6 is "1" for these entries, while the 211145 entries below
                            // use "0".
                            smssetting[k][6] = "1";
                            smssetting[k][7] = smslist[k].getString(211083);
                            if(!"1".equals(smssetting[k][5])) {
                                count--;
                            }
                        }
                    }
                    totalbuddysize.value = String.valueOf(count);
                    core.addAccount(totalbuddysize, 10);
                }
            }
            // On the last page, if no buddy list ever came, the sink still gets an empty one,
            // before any list from this page.
            if(currentloopcount == untilloopcount && !this.listFetched) {
                this.sink.createBuddies(new String[0][], 0);
            }
            if(smssetting != null) {
                this.sink.createBuddies(smssetting, 0);
            }
            StringTreeNode aawp3 = sTree.findNode(211145, false);
            StringTreeNode[] grouplist3;
            if(aawp3 != null && (grouplist3 = aawp3.getChildren()) != null) {
                // Entries from 211145 fill only columns 0, 1 and 6 and are created as kind 2.
                String[][] acctname = new String[grouplist3.length][8];
                for(int j = 0; j < grouplist3.length; j++) {
                    String string;
                    if(grouplist3[j] != null && (string = grouplist3[j].getString(211076)) != null) {
                        acctname[j][0] = string;
                        acctname[j][1] = grouplist3[j].getString(211077);
                        acctname[j][6] = "0";
                    }
                }
                this.sink.createBuddies(acctname, 2);
            }
            StringTreeNode aawp4 = sTree.findNode(211147, false);
            StringTreeNode[] grouplist4;
            if(aawp4 != null && (grouplist4 = aawp4.getChildren()) != null) {
                // Entries from 211147 become favourite kind-0 contacts in the default group and
                // are passed to setAccounts for kind 2. Any existing kind-0 contact with the same
                // id is flagged the same way and re-stored under kind 0.
                String[][] grouplistuuid = new String[grouplist4.length][2];
                for(int i = 0; i < grouplist4.length; i++) {
                    String entry;
                    if(grouplist4[i] != null && (entry = grouplist4[i].getString(211076)) != null) {
                        grouplistuuid[i][0] = entry;
                        grouplistuuid[i][1] = grouplist4[i].getString(211077);
                    }
                }
                StorableItem[] blocked = new StorableItem[grouplistuuid.length];
                Vector friends = new Vector();
                for(int i = 0; i < grouplistuuid.length; i++) {
                    Contact2 blockedcontact = new Contact2(grouplistuuid[i][0]);
                    blockedcontact.setLocalName(grouplistuuid[i][1]);
                    blockedcontact.favorite = true;
                    blockedcontact.kind = 0;
                    blockedcontact.setGroupNames(Constants.DEFAULT_GROUP_NAME);
                    Contact2 friend = (Contact2) this.sink.core.findAccount(grouplistuuid[i][0], 0);
                    if(friend != null) {
                        friend.favorite = true;
                        friend.setGroupNames(Constants.DEFAULT_GROUP_NAME);
                        friends.addElement(friend);
                    }
                    blocked[i] = blockedcontact;
                }
                this.sink.core.setAccounts(blocked, 2);
                if(friends.size() > 0) {
                    Contact2[] friendlist = new Contact2[friends.size()];
                    friends.copyInto(friendlist);
                    this.sink.core.setAccounts(friendlist, 0);
                }
            }
            // The last page reconciles the counter: each contact stored under both kind 2 and kind
            // 0 is subtracted once, so a counter of 13 with two such ids ends at 11. The result is
            // stored and announced with status 702.
            if(currentloopcount == untilloopcount) {
                this.sink.syncRoster(ltime);
                KeyValue totalbuddysize = (KeyValue) core.findAccount("totalBuddySize", 10);
                // Without a counter, a zero counter is stored and the total is reported as 0.
                if(totalbuddysize == null) {
                    KeyValue newsize = new KeyValue("totalBuddySize", String.valueOf(0));
                    core.addAccount(newsize, 10);
                    // Integer.valueOf(String.valueOf(0)) is just the Integer 0.
                    core.notifyStatus(702, Integer.valueOf(String.valueOf(0)));
                    return;
                }
                int contactsize = Integer.valueOf(totalbuddysize.value);
                StorableItem[] contact = core.getAccounts(2);
                if(contact != null) {
                    for(int i = 0; i < contact.length; i++) {
                        if(core.findAccount(contact[i].getId(), 0) != null) {
                            contactsize--;
                        }
                    }
                }
                totalbuddysize.value = String.valueOf(contactsize);
                core.addAccount(totalbuddysize, 10);
                core.notifyStatus(702, Integer.valueOf(String.valueOf(contactsize)));
            }
            return;
        }
        // Out-of-range page numbers skip all list handling. They still sync the roster, make sure
        // a kind-0 account list exists, and report the stored count, or 0 when there is none.
        this.sink.syncRoster(ltime);
        if(core.getAccounts(0) == null) {
            core.setAccounts(new StorableItem[0], 0);
        }
        KeyValue totalbuddysize = (KeyValue) core.findAccount("totalBuddySize", 10);
        int contactsize = 0;
        if(totalbuddysize != null) {
            contactsize = Integer.valueOf(totalbuddysize.value);
        }
        core.notifyStatus(702, Integer.valueOf(String.valueOf(contactsize)));
    }

    private void handlePresenceChanged(byte[] s, int start, int end, int method){

        StringTreeNode stringnode = new StringTreeNode(s);
        parseNameRecords(s, start, end, method, 59, stringnode);

        // Event 59 changes nothing unless the 211907 node has 211840 equal to "PresenceChanged"; a
        // missing node throws into the packet loop's catch.
        if(!"PresenceChanged".equals(stringnode.findNode(211907, false).getString(211840))) {
            return;
        }
        StringTreeNode aawp = stringnode.findNode(211908, false);
        StringTreeNode[] grouplist;
        if(aawp != null && (grouplist = aawp.getChildren()) != null) {
            // Entries for the logged-in user, matched by the presence userId, only update the
            // profile status; all other entries update buddy presence and client details.
            String visitor = ((ContactInfo2) this.core.presence).userId;
            for(int i = 0; i < grouplist.length; i++) {
                StringTreeNode stringnode2 = grouplist[i];
                String contactuuid = stringnode2.getString(211841);
                if(contactuuid != null && contactuuid.equals(visitor)) {
                    StringTreeNode ssss = stringnode2.findNode(211910, false);
                    if(ssss != null) {
                        String msgid = ssss.getString(211854);
                        this.sink.setProfileStatus(msgid);
                    }
                }else {
                    StringTreeNode ssss = stringnode2.findNode(211910, false);
                    if(ssss != null) {
                        String value = ssss.getString(211842);
                        String cookie = ssss.getString(211843);
                        String simpleevent = ssss.getString(211844);
                        String presenttime = ssss.getString(211845);
                        String personalmail = ssss.getString(211846);
                        String publishsourceid = ssss.getString(211847);
                        String extentaion = ssss.getString(211848);
                        String componentchange = ssss.getString(211849);
                        String currenturi = ssss.getString(211850);
                        String firstcheckin = ssss.getString(211851);
                        String officialemail = ssss.getString(211852);
                        String emailaddress = ssss.getString(211853);
                        String msgid = ssss.getString(211854);
                        String msgurl = ssss.getString(211855);
                        String pictureuuid = ssss.getString(211864);
                        // Each entry for another user stores its 211842 value under KEY_LABEL, one
                        // store call per entry.
                        this.core.addAccount(new KeyValue(Constants.KEY_LABEL, value), 10);
                        this.sink.updateBuddy(contactuuid, cookie, simpleevent, presenttime, personalmail, publishsourceid, extentaion, componentchange, currenturi, firstcheckin, officialemail, emailaddress, msgid, msgurl, pictureuuid);
                    }
                    ssss = stringnode2.findNode(211911, false);
                    if(ssss != null) {
                        String contextprovider = ssss.getString(211857);
                        ssss.getString(211858);
                        String promotionfiletype = ssss.getString(211859);
                        ssss.getString(211860);
                        ssss.getString(211861);
                        Contact2 contact = (Contact2) this.sink.core.findAccount(contactuuid, 0);
                        // Client details apply only to known kind-0 lookups whose contact kind is
                        // not 2.
                        if(contact != null && contact.kind != 2) {
                            // The client-type prefix sets the order. ROBT also marks the contact
                            // as special. PCCL, PCSM, ROBT and WEBB give 0, JTME gives 4, WAPP
                            // gives 2, and ANDR or any other prefix gives 1. A missing value gives
                            // 3 and leaves special as it was, so "WAPP-1" gives order 2 with
                            // special false.
                            String identityclient = promotionfiletype;
                            if(identityclient != null) {
                                contact.special = identityclient.startsWith("ROBT");
                                if(!identityclient.startsWith("PCCL") && !identityclient.startsWith("PCSM") && !contact.special && !identityclient.startsWith("WEBB")) {
                                    if(identityclient.startsWith("JTME")) {
                                        contact.order = 4;
                                    }else if(identityclient.startsWith("WAPP")) {
                                        contact.order = 2;
                                    }else if(identityclient.startsWith("ANDR")) {
                                        contact.order = 1;
                                    }else {
                                        contact.order = 1;
                                    }
                                }else {
                                    contact.order = 0;
                                }
                            }else {
                                contact.order = 3;
                            }
                            // The privilege code must be numeric. Its hundreds base, such as 400
                            // for 412, raises status 200 when it is 100, 400 or 600.
                            int privilegecode = Integer.parseInt(contextprovider);
                            contact.category = privilegecode;
                            int basecode = privilegecode - privilegecode % 100;
                            if(basecode == 400 || basecode == 100 || basecode == 600) {
                                this.sink.core.notifyStatus(200, null);
                            }
                            this.sink.core.addPendingContact(contact);
                        }
                    }
                }
            }
        }
    }

    /**
     * Event 83. With the 218052 node and children present, the groups are stored under kind 3 with
     * their type bytes, and mode 3 is reset first when the 217985 version changed. With no
     * children, the groups are cleared only on a version change. Without the node, they are always
     * cleared.
     */
    private void handleGroupListNotify(byte[] s, int start, int end, int method) {
        try {
            StringTreeNode stringnode = new StringTreeNode(s);
            parseNameRecords(s, start, end, method, 83, stringnode);
            StringTreeNode aawp = stringnode.findNode(218052, false);
            if(aawp != null) {
                String value = aawp.getString(217985);
                StringTreeNode[] grouplist = aawp.getChildren();
                if(grouplist != null && grouplist.length > 0) {
                    String[] groupuuid = new String[grouplist.length];
                    byte[] grouptype = new byte[grouplist.length];
                    for(int i = 0; i < grouplist.length; i++) {
                        groupuuid[i] = grouplist[i].getString(217986);
                        // Each type must parse as a byte, from -128 to 127; any failure is caught
                        // below and leaves the stored groups unchanged.
                        grouptype[i] = Byte.parseByte(grouplist[i].getString(217987));
                    }
                    if(value != null && !value.equals(this.sink.core.getSetting(3))) {
                        this.sink.core.setMode(3);
                    }
                    Vector apnlist = new Vector(5);
                    for(int j = 0; j < groupuuid.length; j++) {
                        // Entries without a uuid are dropped, so the stored array can be shorter
                        // than the list.
                        if(groupuuid[j] != null) {
                            Group gentry = new Group(groupuuid[j]);
                            gentry.type = grouptype[j];
                            apnlist.addElement(gentry);
                        }
                    }
                    Group[] gentry = new Group[apnlist.size()];
                    apnlist.copyInto(gentry);
                    this.sink.core.setAccounts(gentry, 3);
                    this.sink.core.setStatusTag(3, value);
                    return;
                }
                if(value != null && !value.equals(this.core.getSetting(3))) {
                    clearGroups();
                }
                return;
            }
            clearGroups();
        }
        catch(Exception e) {
        }
    }

    /**
     * Resets mode 3 before storing an empty group array, the same order used when the groups are
     * replaced.
     */
    private void clearGroups() {
        this.core.setMode(3);
        this.core.setAccounts(new StorableItem[0], 3);
    }

    /**
     * Event 84 dispatches on the 218240 event name of the 218307 node. Each known name reads its
     * own node and calls one sink or core method; unknown names do nothing.
     */
    private void handleGroupNotify(byte[] s, int start, int end, int method) {
        StringTreeNode stringnode = new StringTreeNode(s);
        parseNameRecords(s, start, end, method, 84, stringnode);
        StringTreeNode notifynode = stringnode.findNode(218307, false);
        if(notifynode == null) {
            return;
        }
        String event = notifynode.getString(218240);
        if("ApproveResult".equals(event)) {
            StringTreeNode resultnode = notifynode.findNode(218308, false);
            String userid = resultnode.getString(218241);
            String groupid = resultnode.getString(218242);
            resultnode.getString(218243);
            resultnode.getString(218244);
            resultnode.getString(218247);
            resultnode.getString(218245);
            resultnode.getString(218246);
            this.sink.handleClusterApply(userid, groupid);
            return;
        }
        if("GroupDeleted".equals(event)) {
            StringTreeNode groupnode = notifynode.findNode(218309, false);
            String groupuri = groupnode.getString(218248);
            String groupname = groupnode.getString(218249);
            this.sink.handleClusterDeleted(groupuri, groupname);
            return;
        }
        if("DeleteMember".equals(event)) {
            // Only children with id 218310 are kick entries, and each one is reported separately.
            StringTreeNode[] members = notifynode.getChildren();
            if(members != null) {
                for(int i = 0; i < members.length; i++) {
                    if(218310 == members[i].id) {
                        String userid = members[i].getString(218241);
                        String operator = members[i].getString(218250);
                        String groupuri = members[i].getString(218248);
                        members[i].getString(218251);
                        members[i].getString(218252);
                        this.sink.handleClusterKick(userid, operator, groupuri);
                    }
                }
            }
            return;
        }
        if("MemberDestroyed".equals(event)) {
            StringTreeNode groupnode = notifynode.findNode(218309, false);
            String groupuri = groupnode.getString(218248);
            groupnode.getString(218254);
            String memberuri = groupnode.getString(218259);
            groupnode.getString(218255);
            String nickname = groupnode.getString(218256);
            groupnode.getString(218257);
            String reason = groupnode.getString(218258);
            this.sink.notifyClusterClosing(groupuri, memberuri, nickname, reason);
            return;
        }
        // Failures while reporting presence are swallowed here, so a bad member entry ends this
        // notification quietly.
        if("PresenceChanged".equals(event)) {
            try {
                StringTreeNode[] members = notifynode.getChildren();
                if(members != null && members.length != 0) {
                    for(int i = 0; i < members.length; i++) {
                        String groupuri = members[i].getString(218248);
                        if(groupuri != null) {
                            this.sink.updateCluster(groupuri, members[i].getString(218260), members[i].getString(218249),
                                    members[i].getString(218261), members[i].getString(218262), members[i].getString(218263),
                                    members[i].getString(218266), members[i].getString(218256), members[i].getString(218267),
                                    members[i].getString(218268), skipThen(members[i], 218270, 218269),
                                    members[i].getString(218272), members[i].getString(218273), members[i].getString(218271),
                                    members[i].getString(218264));
                        }
                    }
                }
                return;
            }
            catch(Exception e) {
                return;
            }
        }
        if("InviteJoinGroup".equals(event)) {
            StringTreeNode invitenode = notifynode.findNode(218317, false);
            String userid = invitenode.getString(218241);
            String operator = invitenode.getString(218250);
            String groupuri = invitenode.getString(218283);
            String groupname = invitenode.getString(218284);
            String invitername = invitenode.getString(218289);
            String inviteruri = invitenode.getString(218290);
            // Builds a type 9 session whose id is the current time in milliseconds as text. It
            // holds one type 3 message whose details array has the user id, operator, group uri,
            // group name, inviter name and inviter uri, in that order. The message is recorded
            // before the session is stored, and status 100 follows.
            Session conversation = new Session();
            conversation.setTimestamp(System.currentTimeMillis());
            conversation.updateType(9);
            conversation.setId(String.valueOf(System.currentTimeMillis()));
            Contact2 inviter = new Contact2();
            inviter.setLocalName(invitername);
            inviter.setDisplayName(inviteruri);
            String[] details = new String[6];
            details[0] = userid;
            details[1] = operator;
            details[2] = groupuri;
            details[3] = groupname;
            details[4] = invitername;
            details[5] = inviteruri;
            Message invite = new Message(MiscUtil.currentMillis(), inviter, details, inviter.getLocalName(), 3);
            conversation.addMessage(invite, true);
            this.sink.core.recordMessage(conversation, invite);
            conversation.setFlagged(false);
            this.sink.core.addAccount(conversation, 5);
            this.sink.core.notifyStatus(100, null);
            return;
        }
        // A join request becomes a type 11 session with one type 11 message; an unknown group uri
        // gets a new Group object that is used only inside that message.
        if("ApplyGroup".equals(event)) {
            StringTreeNode groupnode = notifynode.findNode(218309, false);
            String groupuri = groupnode.getString(218248);
            StringTreeNode applicantnode = groupnode.findNode(218311, false);
            String applicanturi = applicantnode.getString(218248);
            String applicantname = applicantnode.getString(218255);
            String applydesc = applicantnode.getString(218274);
            Session conversation = new Session();
            Contact2 applicant = new Contact2();
            applicant.setUri(applicanturi);
            applicant.setLocalName(applicantname);
            Group group = (Group) core.findAccount(groupuri, 3);
            if(group == null) {
                group = new Group(groupuri);
            }
            conversation.setTimestamp(System.currentTimeMillis());
            conversation.updateType(11);
            Message apply = new Message(MiscUtil.currentMillis(), applicant, group, applydesc, 11);
            conversation.addMessage(apply, true);
            core.recordMessage(conversation, apply);
            conversation.setFlagged(false);
            core.addAccount(conversation, 5);
            return;
        }
        // Each handled application becomes its own type 12 session and message, and the member
        // object carries the member uri as its local name.
        if("PGHandleApplication".equals(event)) {
            StringTreeNode[] applications = notifynode.findNode(218305, false).getChildren();
            if(applications != null && applications.length != 0) {
                for(int i = 0; i < applications.length; i++) {
                    String groupuri = applications[i].getString(218240);
                    String memberuri = applications[i].getString(218241);
                    applications[i].getString(218244);
                    Contact2 member = new Contact2();
                    member.setLocalName(memberuri);
                    Group group = (Group) this.core.findAccount(groupuri, 3);
                    if(group == null) {
                        group = new Group(groupuri);
                    }
                    Session conversation = new Session();
                    conversation.setTimestamp(System.currentTimeMillis());
                    conversation.updateType(12);
                    Message handled = new Message(MiscUtil.currentMillis(), member, group, "", 12);
                    conversation.addMessage(handled, true);
                    this.core.recordMessage(conversation, handled);
                    conversation.setFlagged(false);
                    this.core.addAccount(conversation, 5);
                }
            }
            return;
        }
        // Each group's receive role defaults to 1 when 218271 is absent; otherwise the value must
        // parse as a byte.
        if("PGUpdatePersonalInfo".equals(event)) {
            StringTreeNode infonode = notifynode.findNode(218305, false);
            if(infonode != null) {
                StringTreeNode groupsnode = infonode.findNode(218314, false);
                StringTreeNode[] groups;
                if(groupsnode != null && (groups = groupsnode.getChildren()) != null && groups.length != 0) {
                    for(int i = 0; i < groups.length; i++) {
                        byte role = 1;
                        String groupuri = groups[i].getString(218241);
                        if(groups[i].getString(218271) != null) {
                            role = Byte.parseByte(groups[i].getString(218271));
                        }
                        this.sink.updateClusterReceiveMode(core.findAccount(groupuri, 3), groupuri, role);
                    }
                }
            }
        }
    }

    /**
     * Event 52: a 210115 node reports its client id as deregistered; all failures are swallowed.
     */
    private void handleSimpleNotifyBasic(byte[] s, int start, int end, int method, int event) {

        try {
            StringTreeNode stringnode = new StringTreeNode(s);
            parseNameRecords(s, start, end, method, event, stringnode);
            StringTreeNode aawp = stringnode.findNode(210115, false);
            if(aawp != null) {
                String clientid = aawp.getString(210048);
                this.sink.handleDeregistered(clientid);
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * On a 200, each top-level child gives five fields. Only entries already stored as kind 6 are
     * updated and kept, so three entries with one unknown id give a two-element result, which
     * replaces the kind-6 list and completes the request. Other statuses complete with null.
     */
    private void handleContactList(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end) {
        String[][] codec = null;
        if(status == 200 && buf != null) {
            StringTreeNode sTree = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
            StringTreeNode[] contactinfonodelist = sTree.getChildren();
            if(contactinfonodelist != null && contactinfonodelist.length != 0) {
                codec = new String[contactinfonodelist.length][5];
                for(int i = 0; i < contactinfonodelist.length; i++) {
                    StringTreeNode contactinfonodeobject = contactinfonodelist[i];
                    codec[i][0] = contactinfonodeobject.getString(751489);
                    codec[i][1] = contactinfonodeobject.getString(751490);
                    codec[i][2] = contactinfonodeobject.getString(751491);
                    codec[i][3] = contactinfonodeobject.getString(751492);
                    codec[i][4] = contactinfonodeobject.getString(751493);
                }
            }
        }
        StorableItem[] acog = null;
        if(status == 200 && codec != null) {
            Vector found = new Vector();
            for(int i = 0; i < codec.length; i++) {
                RecordEntry item = (RecordEntry) this.sink.core.findAccount(codec[i][0], 6);
                if(item == null) {
                    continue;
                }
                item.setSuffix(codec[i][2]);
                item.flagA = codec[i][3];
                item.flagB = codec[i][4];
                found.addElement(item);
            }
            acog = new StorableItem[found.size()];
            found.copyInto(acog);
            this.sink.core.setAccounts(acog, 6);
        }
        request.complete(status, acog);
    }

    /**
     * Always completes with a table, which stays empty unless a 200 body has both the 747457 and
     * 747458 nodes. The group id then keys a two-column array holding each child's 747392 and
     * 747393 values.
     */
    private void handleGroupInfo(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end) {
        Hashtable response = new Hashtable();
        if(status == 200 && buf != null) {
            StringTreeNode sTree = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
            StringTreeNode contactlevel4node = sTree.findNode(747457, false);
            StringTreeNode contactlevel5node = contactlevel4node == null ? null : contactlevel4node.findNode(747458, false);
            if(contactlevel5node != null) {
                String groupid = contactlevel5node.getString(747392);
                StringTreeNode[] outnode = contactlevel5node.getChildren();
                String[][] inbuffer = new String[outnode.length][2];
                if(outnode != null && outnode.length != 0) {
                    for(int j = 0; j < outnode.length; j++) {
                        inbuffer[j][0] = outnode[j].getString(747392);
                        inbuffer[j][1] = outnode[j].getString(747393);
                    }
                }
                response.put(groupid, inbuffer);
            }
        }
        request.complete(status, response);
    }

    /**
     * On a 200, the 744386 node gives the current page and the total, stored under c_p_no and
     * c_p_size, and one pending contact per child goes under c_p_list. Each contact takes its id
     * from 744328, its uri from 744320, its local name from 744326 and its remark from 744327.
     */
    private void handleContactInfo(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end) {
        Hashtable acornsipupgradeinfo = null;
        if(status == 200 && buf != null) {
            StringTreeNode sTree = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
            StringTreeNode acornsipupgradenodeobject = sTree.findNode(744386, false);
            acornsipupgradenodeobject.getString(744320);
            String scurrent = acornsipupgradenodeobject.getString(744323);
            String sallcount = acornsipupgradenodeobject.getString(744325);
            StringTreeNode[] acornsipupgradenodelists = acornsipupgradenodeobject.getChildren();
            if(acornsipupgradenodelists != null) {
                Contact2[] pendingcontact = new Contact2[acornsipupgradenodelists.length];
                for(int i = 0; i < acornsipupgradenodelists.length; i++) {
                    String apnnode = acornsipupgradenodelists[i].getString(744320);
                    String acookie = acornsipupgradenodelists[i].getString(744326);
                    String name = acornsipupgradenodelists[i].getString(744327);
                    String apnuri = acornsipupgradenodelists[i].getString(744328);
                    acornsipupgradenodelists[i].getString(744329);
                    acornsipupgradenodelists[i].getString(744330);
                    pendingcontact[i] = new Contact2(apnuri);
                    pendingcontact[i].setUri(apnnode);
                    pendingcontact[i].setLocalName(acookie);
                    pendingcontact[i].remark = name;
                }
                acornsipupgradeinfo = new Hashtable();
                acornsipupgradeinfo.put("c_p_no", scurrent);
                acornsipupgradeinfo.put("c_p_size", sallcount);
                acornsipupgradeinfo.put("c_p_list", pendingcontact);
            }
        }
        request.complete(status, acornsipupgradeinfo);
    }

    /**
     * Only a 200 reaches the sink, with the 738176 value when the 738244 node exists and null
     * otherwise; any other status makes no call here.
     */
    private void handleUserStatus(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end) {
        try {
            if(status == 200) {
                StringTreeNode sTree = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                StringTreeNode asnwsensornode = sTree.findNode(738244, false);
                if(asnwsensornode != null) {
                    this.sink.deleteBuddy(request, status, asnwsensornode.getString(738176));
                    return;
                }
                this.sink.deleteBuddy(request, status, null);
            }
        }
        catch(Exception exception) {
        }
    }

    /**
     * A 200 can be overridden by the 737155 value of the last child under 737218: "460", "495" or
     * "486" becomes the completion status. So children with "200" and then "486" complete with
     * 486.
     */
    private void handleSubscribeStatus(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end) {
        String statuscode = null;
        if(status == 200) {
            StringTreeNode sTree = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
            StringTreeNode[] awpubackoffperiodiccheckstagenodelists = sTree.findNode(737218, false).getChildren();
            for(int i = 0; i < awpubackoffperiodiccheckstagenodelists.length; i++) {
                awpubackoffperiodiccheckstagenodelists[i].getString(737153);
                statuscode = awpubackoffperiodiccheckstagenodelists[i].getString(737155);
                awpubackoffperiodiccheckstagenodelists[i].getString(737156);
            }
        }
        int code = status;
        if(code == 200) {
            if("460".equals(statuscode)) {
                code = 460;
            }else if("495".equals(statuscode)) {
                code = 495;
            }else if("486".equals(statuscode)) {
                code = 486;
            }
        }
        request.complete(code, null);
    }

    /**
     * The user comes from the body on a 200, from the request's "user id" parameter on a 404, and
     * is null for any other status.
     */
    private void handleUserOnline(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        try {
            String user = null;
            if(status == 200) {
                StringTreeNode sTree = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
                user = sTree.findNode(738756, false).getString(738688);
            }else if(status == 404) {
                user = (String)request.getParam("user id");
            }
            this.sink.deleteBuddy(request, status, user);
        }
        catch(Exception exception) {
        }
    }

    /**
     * On a 200 the sink is called only when the 735170 wrapper exists, with the 735104 value when
     * its 735171 child exists. Other statuses report null.
     */
    private void handleUserState(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        try {
            if(status == 200) {
                StringTreeNode sender = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender);
                StringTreeNode aawpcommandwrapperenvelopenstub = sender.findNode(735170, false);
                String aawpenterbackgroundent = null;
                if(aawpcommandwrapperenvelopenstub != null) {
                    StringTreeNode aawpenterbackgroundentstub = aawpcommandwrapperenvelopenstub.findNode(735171, false);
                    if(aawpenterbackgroundentstub != null) {
                        aawpenterbackgroundent = aawpenterbackgroundentstub.getString(735104);
                    }
                    this.sink.handlePresenceState(request, status, aawpenterbackgroundent);
                }
                return;
            }
            this.sink.handlePresenceState(request, status, null);
        }
        catch(Exception exception) {
        }
    }

    /**
     * The session is reset before the request completes; then status 501 is raised and a type 102
     * request is queued on the core.
     */
    private void handleLogout(Request request, int status) {
        try {
            this.sink.core.resetSession();
            request.complete(status, null);
            this.sink.core.notifyStatus(501, null);
            Request logout = new Request(102, null);
            core.enqueue(logout);
        }
        catch(Exception exception) {
        }
    }

    /**
     * A 401 carries a challenge. The server's signature is checked with an embedded key, and on
     * success the client's signed credentials are stored on the presence record and the request
     * completes as 200. A 400 hands a type 102 request to the core. Every status is completed
     * here, possibly rewritten.
     */
    private void handleAuthChallenge(Request request, int status, long callid, int cseqid, Hashtable headers){
        try {
            if(status == 401) {
                String cnonce = (String) request.getParam("cnonce");
                String authheader = MiscUtil.headersToString(headers);
                // Each value is taken from the text after its name plus two characters. For
                // algorithm="X", the index of algorithm plus 9 plus 2 lands on X, and the value
                // runs to the next double quote. Each search starts after the previous value, so
                // the names must appear in the order algorithm, nonce, key, signature.
                int pos = authheader.indexOf("algorithm") + "algorithm".length() + 2;
                String rest = authheader.substring(pos, authheader.length());
                String algorithm = rest.substring(0, rest.indexOf("\""));
                String afteralgorithm = rest.substring(rest.indexOf("nonce") + "nonce".length() + 2, rest.length());
                String nonce = afteralgorithm.substring(0, afteralgorithm.indexOf("\""));
                String afternonce = afteralgorithm.substring(afteralgorithm.indexOf("key") + "key".length() + 2, afteralgorithm.length());
                String key = afternonce.substring(0, afternonce.indexOf("\""));
                // The embedded key must be longer than 128 bytes; the first 128 bytes become the
                // modulus and the rest the exponent.
                byte[] serverkey = MiscUtil.hexToBytes("D00D049C454E3E9A770AD7426B7964E00B6B3385DB93B2A04C9AE4472C09B0A72E909CE09D63DC25F0D8C6A905075BE2E653392E69B80201223B70326C7FBCC99F4ACB9E6F6CFAF692AB4AE076EC091890689F169308AB23F45EF36BA91E48D5CE5840B5F5A4A87E2023B1B48B71E1B454BBB4FD47B563BD8EA6F4ED13FE6D8F010001");
                // modulus with a leading zero byte, followed by the public exponent
                byte[] modulus = new byte[129];
                modulus[0] = 0;
                // The exponent takes whatever follows the first 128 bytes, so a 131-byte key gives
                // a 3-byte exponent.
                byte[] exponent = new byte[serverkey.length - 128];
                System.arraycopy(serverkey, 0, modulus, 1, modulus.length - 1);
                System.arraycopy(serverkey, modulus.length - 1, exponent, 0, exponent.length);
                String afterkey = afternonce.substring(afternonce.indexOf("signature") + "signature".length() + 2, afternonce.length());
                byte[] signature = MiscUtil.hexToBytes(afterkey.substring(0, afterkey.indexOf("\"")));
                // The signed text is cnonce, key and nonce joined by colons in that order and
                // encoded as UTF-8; cnonce comes from the request's own parameters.
                byte[] signed = new StringBuffer().append(cnonce).append(":").append(key).append(":").append(nonce).toString().getBytes("UTF-8");
                // If verification fails, the status stays 401 and the request completes with it.
                if(this.crypto.verify(signature, signed, modulus, exponent)) {
                    byte[] clientkey = MiscUtil.hexToBytes(key);
                    byte[] clientexponent = new byte[clientkey.length - 128];
                    // The modulus array is reused: the server-supplied key overwrites bytes 1 to
                    // 128 and keeps the leading zero, and the key's remaining bytes become the
                    // client exponent.
                    System.arraycopy(clientkey, 0, modulus, 1, modulus.length - 1);
                    System.arraycopy(clientkey, modulus.length - 1, clientexponent, 0, clientexponent.length);
                    String password = this.core.presence.remark;
                    byte[] noncebytes = nonce.getBytes("UTF-8");
                    byte[] aeskey = MiscUtil.hexToBytes("3132333435363738393031323334353637383930313233343536373839303132");
                    // The signed block is the nonce bytes, then the encrypted CLIENT_ID:password
                    // text, then a fixed 32-byte value, joined in that order; the hex form of the
                    // signature is the response.
                    byte[] credentials = this.crypto.encrypt(new StringBuffer().append(Constants.CLIENT_ID).append(":").append(password).toString().getBytes("UTF-8"));
                    String response = MiscUtil.toHex(this.crypto.sign(MiscUtil.concatBytes(noncebytes, credentials, aeskey), modulus, clientexponent));
                    // The call id, sequence number, signature and algorithm are kept on the shared
                    // presence record.
                    this.core.presence.timestamp = callid;
                    this.core.presence.count = cseqid;
                    this.core.presence.signature = response;
                    this.core.presence.algorithm = algorithm;
                    // Rewriting the status makes the request complete as a success.
                    status = 200;
                }
            }else if(status == 400) {
                Request logout = new Request(102, null);
                this.core.handleMessage(logout);
            }
            request.complete(status, null);
        }
        catch(Exception exception) {
        }
    }

    /**
     * Parses the body with event 0 rather than the header 24 value, then updates the presence
     * record. The header 26 text becomes the status text unless it ends with "id-type=mobile". A
     * name is decoded from the 590034 node and announced, and header 31 becomes nickname2. The
     * sink then gets the request's sequence number and the header 25 value.
     */
    private void handleLoginResponse(Request request, int status, long asap, int awpusystemcountspeed, Hashtable headerlistobject, byte[] buf, int start, int end){
        try {
            StringTreeNode sTree = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39),0, sTree);
            Integer agentaid = CommonUtils.cachedInteger(26);
            String travel;
            if(headerlistobject.get(agentaid) != null && !(travel = headerlistobject.get(agentaid).toString()).endsWith("id-type=mobile")) {
                UserInfo account = this.core.presence;
                account.statusText = travel;
                this.core.addAccount(account, 9);
            }
            StringTreeNode oprnode = sTree.findNode(590027, false);
            if(oprnode != null) {
                oprnode.getString(589961);
            }
            StringTreeNode messagenode = sTree.findNode(590034, false);
            String aaae;
            // The decode runs only when the value is not blank and a crypto provider is installed.
            if(messagenode != null && !CommonUtils.isBlank(aaae = messagenode.getString(589972)) && this.crypto != null) {
                // The value is Base64; the decoded bytes go to digestString together with a fixed
                // 32-byte key.
                byte[] pm = MiscUtil.decodeBase64(aaae);
                byte[] pk = MiscUtil.hexToBytes("3132333435363738393031323334353637383930313233343536373839303132");
                String decoded = this.crypto.digestString(pm, pk);
                try {
                    if(!CommonUtils.isBlank(decoded)) {
                        // Encodes as UTF-8 and decodes with the platform default charset, so the
                        // text stays the same only when that default is UTF-8.
                        String name = new String(decoded.getBytes("utf-8"));
                        UserInfo account = this.core.presence;
                        account.name = name;
                        this.core.sendPresenceNote(name);
                        this.core.addAccount(account, 9);
                    }
                }
                catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            int cs = getIntField(headerlistobject, 25);
            Integer agentaidstub = CommonUtils.cachedInteger(31);
            if(headerlistobject.get(agentaidstub) != null) {
                this.core.presence.nickname2 = headerlistobject.get(agentaidstub).toString();
            }
            this.sink.updatePresence(request, status, awpusystemcountspeed, cs);
        }
        catch(Exception exception) {
        }
    }

    private void handleTaskResult(int status, Request request){
        try {
            this.sink.handleRegister(request, status);
        }
        catch(Exception exception) {
        }
    }

    /**
     * On a 200, the header 25 value becomes the heartbeat interval after the keep-alive timer is
     * queued, and the name in the 603074 node is decoded as in the login response. Any other
     * status cancels the heartbeat for this call id.
     */
    private void handleSessionKey(int status, long asap, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            int v_expires = getIntField(headerlistobject, 25);
            this.core.keepAliveTimer.enqueue(TaskScheduler2.noId);
            this.core.heartbeatInterval = v_expires;
            StringTreeNode sTree = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sTree);
            StringTreeNode messagenode = sTree.findNode(603074, false);
            String aaae;
            if(messagenode != null && !CommonUtils.isBlank(aaae = messagenode.getString(603009))) {
                byte[] pm = MiscUtil.decodeBase64(aaae);
                byte[] pk = MiscUtil.hexToBytes("3132333435363738393031323334353637383930313233343536373839303132");
                // A crypto provider must be installed before a 200 with this node arrives, since
                // digestString is called on it directly.
                String decoded = this.crypto.digestString(pm, pk);
                try {
                    if(!CommonUtils.isBlank(decoded)) {
                        String name = new String(decoded.getBytes("utf-8"));
                        UserInfo account = this.core.presence;
                        account.name = name;
                        this.core.sendPresenceNote(name);
                        this.core.addAccount(account, 9);
                    }
                }
                catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        this.core.cancelHeartbeat(asap);
    }

    /**
     * Passes the 733568 value of the 733635 node on a 200, or null otherwise, to handleSubscribe.
     */
    private void handleGroupInfoQuery(int status, Hashtable headerlistobject, byte[] buf, int start, int end, Request request){
        try {
            String nsise = null;
            if(status == 200) {
                StringTreeNode sender0 = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
                StringTreeNode volumenode = sender0.findNode(733635, false);
                if(volumenode != null) {
                    nsise = volumenode.getString(733568);
                }
            }
            this.sink.handleSubscribe(request, status, nsise);
        }
        catch(Exception exception) {
        }
    }

    /**
     * Same shape as handleGroupInfoQuery, with nodes 733891 and 733824, and the result goes to
     * handleUnsubscribe.
     */
    private void handleGetInfo(int status, Hashtable headerlistobject, byte[] buf, int start, int end, Request request){
        try {
            String nsise = null;
            if(status == 200) {
                StringTreeNode sender0 = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
                StringTreeNode volumenode = sender0.findNode(733891, false);
                if(volumenode != null) {
                    nsise = volumenode.getString(733824);
                }
            }
            this.sink.handleUnsubscribe(request, status, nsise);
        }
        catch(Exception exception) {
        }
    }

    /**
     * On a 200, each child of 741317 becomes a ContactInfo2 keyed by 741259, and a null intro
     * becomes "". The request completes with that array, or with null when the status is not 200
     * or the node has no children.
     */
    private void handleGetFriends(int status, Hashtable headerlistobject, byte[] buf, int start, int end, Request request){
        try {
            ContactInfo2[] acog = null;
            if(status == 200) {
                StringTreeNode sender0 = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
                StringTreeNode volumenode = sender0.findNode(741317, false);
                StringTreeNode[] volumenodelist;
                if(volumenode != null && (volumenodelist = volumenode.getChildren()) != null && volumenodelist.length != 0) {
                    acog = new ContactInfo2[volumenodelist.length];
                    for(int k = 0; k < volumenodelist.length; k++) {
                        String nduri = volumenodelist[k].getString(741259);
                        String ndnickname = volumenodelist[k].getString(741249);
                        volumenodelist[k].getString(741260);
                        String ndpriority = volumenodelist[k].getString(741252);
                        String ndintro = volumenodelist[k].getString(741261);
                        volumenodelist[k].getString(741253);
                        String ndstate = volumenodelist[k].getString(741257);
                        String ndportrait = volumenodelist[k].getString(741256);
                        volumenodelist[k].getString(741254);
                        volumenodelist[k].getString(741255);
                        acog[k] = new ContactInfo2(nduri);
                        acog[k].nickname = ndnickname;
                        acog[k].intro = ndintro == null ? "" : ndintro;
                        acog[k].setPriority(ndpriority);
                        acog[k].portrait = ndportrait;
                        // A state of "1" maps to 0, "0" to 400, and any other value also to 0; a
                        // missing state leaves the field as constructed.
                        if(ndstate != null) {
                            int state = 0;
                            if(ndstate.equals("1")) {
                                state = 0;
                            }else if(ndstate.equals("0")) {
                                state = 400;
                            }
                            // Integer.parseInt(String.valueOf(state)) just gives state back.
                            acog[k].state = Integer.parseInt(String.valueOf(state));
                        }
                    }
                }
            }
            if(request != null) {
                request.complete(status, acog);
            }
        }
        catch(Exception exception) {
        }
    }

    /**
     * Copies fields of the 734659 node into updateSelfProfile argument slots whose order differs
     * from the read order. A 200 without that node sends nothing, and any other status sends the
     * status with every field null.
     */
    private void handleGetFriendDetails(int status, Hashtable headerlistobject, byte[] buf, int start, int end, Request request){
        try {
            if(status == 200) {
                StringTreeNode sender0 = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
                StringTreeNode macidnode = sender0.findNode(734659, false);
                if(macidnode != null) {
                    macidnode.getString(734616);
                    String ndline = macidnode.getString(734592);
                    String ndexretion1 = macidnode.getString(734593);
                    String ndexretion = macidnode.getString(734594);
                    String ndverify = macidnode.getString(734595);
                    String ndgender = macidnode.getString(734596);
                    String ndage = macidnode.getString(734598);
                    String ndcustom = macidnode.getString(734599);
                    String ndcategory = macidnode.getString(734604);
                    String nddescription = macidnode.getString(734605);
                    String ndidentity = macidnode.getString(734606);
                    String ndqr = macidnode.getString(734607);
                    String ndgeoinfo = macidnode.getString(734608);
                    String ndplatform = macidnode.getString(734609);
                    macidnode.getString(734610);
                    String ndversioninfo = macidnode.getString(734613);
                    String ndpublickey = macidnode.getString(734614);
                    this.sink.updateSelfProfile(request, status, ndexretion1, ndverify, null, null, null, null, ndexretion, ndcategory, ndgender, null, null, null, ndqr, null, null, null, null, null, ndversioninfo, ndpublickey, null);
                }
                return;
            }
            this.sink.updateSelfProfile(request, status, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        }
        catch(Exception exception) {
        }
    }

    /**
     * A 200 body must contain the 755650 node. Its conversation uri and paging values are sent
     * with one row of seven presence values per 755651 child, and rows for other children stay
     * null.
     */
    private void handleBuddyStatusUpdate(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            StringTreeNode sender0 = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
            StringTreeNode bsunode = sender0.findNode(755650, false);
            String conversationuri = bsunode.getString(755593);
            String pagercount = bsunode.getString(755591);
            String pagerindex = bsunode.getString(755592);
            String pagertotal = bsunode.getString(755594);
            if(bsunode != null) {
                StringTreeNode[] bsupresencenodelist = bsunode.getChildren();
                // Rows are indexed by child position, so there are as many rows as children.
                String[][] prasencevalues = new String[bsupresencenodelist.length][];
                for(int index = 0; index < bsupresencenodelist.length; index++) {
                    StringTreeNode bsupresencenode = bsupresencenodelist[index];
                    if(bsupresencenode.id == 755651) {
                        prasencevalues[index] = new String[7];
                        prasencevalues[index][0] = bsupresencenodelist[index].getString(755595);
                        prasencevalues[index][1] = bsupresencenodelist[index].getString(755596);
                        prasencevalues[index][2] = bsupresencenodelist[index].getString(755600);
                        prasencevalues[index][3] = bsupresencenodelist[index].getString(755601);
                        prasencevalues[index][4] = bsupresencenodelist[index].getString(755597);
                        prasencevalues[index][5] = bsupresencenodelist[index].getString(755584);
                        prasencevalues[index][6] = bsupresencenodelist[index].getString(755585);
                    }
                }
                ResponseHandler2.sendPagedResult(request, status, conversationuri, pagercount, pagerindex, pagertotal, prasencevalues);
            }
            return;
        }
        ResponseHandler2.sendPagedResult(request, status, null, null, null, null, null);
    }

    /**
     * A 202 counts as 200. On success the group is stored under kind 3, taken from the store or
     * built from the body uri and the request's "object" parameter. Action code 1 sets type 3 and
     * requests visibility; action code 3 sets type 4 and completes as 201, so a 202 with action 3
     * completes with 201.
     */
    private void handleSimpleStringResult(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        try {
            String conversationuri = null;
            int actioncode = 0;
            if(status == 200 || status == 202) {
                StringTreeNode sender0 = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
                StringTreeNode msncnumbernode = sender0.findNode(743106, false);
                if(msncnumbernode != null) {
                    conversationuri = msncnumbernode.getString(743040);
                }
                StringTreeNode mactioncodenode = sender0.findNode(743108, false);
                if(mactioncodenode != null) {
                    // The action code must be numeric when its node exists; without the node it
                    // stays 0 and the group keeps its type.
                    actioncode = Integer.parseInt(mactioncodenode.getString(743043));
                }
            }
            int result = status;
            if(result == 202) {
                result = 200;
            }
            if(result == 200) {
                Group group;
                StorableItem item = this.sink.core.findAccount(conversationuri, 3);
                if(item != null) {
                    group = (Group)item;
                }else {
                    String obj = (String)request.getParam("object");
                    group = new Group(conversationuri);
                    group.groupName = obj;
                }
                if(actioncode == 1) {
                    group.type = 3;
                    this.sink.requestClusterVisibility(group);
                }else if(actioncode == 3) {
                    result = 201;
                    group.type = 4;
                }
                this.sink.core.addAccount(group, 3);
            }
            request.complete(result, null);
        }
        catch(Exception exception) {
        }
    }

    /**
     * Passes the 743552 value on a 200, or null otherwise, to handleClusterQuit.
     */
    private void handleSimpleString(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        try {
            String bunode = null;
            if(status == 200) {
                StringTreeNode sender0 = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
                StringTreeNode bnode = sender0.findNode(743618, false);
                if(bnode != null) {
                    bunode = bnode.getString(743552);
                }
            }
            this.sink.handleClusterQuit(request, status, bunode);
        }
        catch(Exception exception) {
        }
    }

    /**
     * On a 200 the 743874 node must exist, and each child maps its 743808 key to its 743812 value,
     * or to "200" when that value is missing. With no children the request completes with an empty
     * table; other statuses complete with null.
     */
    private void handleMemberTags(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        try {
            Hashtable arafcdeployer = null;
            if(status == 200) {
                StringTreeNode sender0 = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
                StringTreeNode agtngenodeobject = sender0.findNode(743874, false);
                agtngenodeobject.getString(743808);
                arafcdeployer = new Hashtable();
                StringTreeNode[] arafcdeployernodelist = agtngenodeobject.getChildren();
                if(arafcdeployernodelist != null && arafcdeployernodelist.length != 0) {
                    arafcdeployer = new Hashtable();
                    for(int i = 0; i < arafcdeployernodelist.length; i++) {
                        String prespnsevalue = arafcdeployernodelist[i].getString(743812);
                        if(prespnsevalue == null) {
                            prespnsevalue = "200";
                        }
                        arafcdeployer.put(arafcdeployernodelist[i].getString(743808), prespnsevalue);
                    }
                }
            }
            request.complete(status, arafcdeployer);
        }
        catch(Exception exception) {
        }
    }

    /**
     * Collects 752768 values only from children with id 752835 and leaves null at every other
     * position; a 200 without the 752834 node makes no call.
     */
    private void handleGroupNames(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            StringTreeNode sender0 = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
            StringTreeNode aawpsnnodeobject = sender0.findNode(752834, false);
            if(aawpsnnodeobject != null) {
                StringTreeNode[] nodelist = aawpsnnodeobject.getChildren();
                String[] bufferoffset = new String[nodelist.length];
                for(int offset = 0; offset < nodelist.length; offset++) {
                    StringTreeNode nextnodeobject = nodelist[offset];
                    if(752835 == nextnodeobject.id) {
                        bufferoffset[offset] = nodelist[offset].getString(752768);
                    }
                }
                this.sink.deleteMessages(request, status, bufferoffset);
            }
        }else {
            this.sink.deleteMessages(request, status, null);
        }
    }

    /**
     * Sends the 752256 next value, the 752258 prefix and one two-column row per 752323 child; rows
     * for other children stay null.
     */
    private void handleGroupCategories(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            StringTreeNode sender0 = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender0);
            StringTreeNode aawpgcboxgroupcategoriesrobotnodeobject = sender0.findNode(752322, false);
            if(aawpgcboxgroupcategoriesrobotnodeobject != null) {
                String nextvalue = aawpgcboxgroupcategoriesrobotnodeobject.getString(752256);
                String bufferprefixnode = aawpgcboxgroupcategoriesrobotnodeobject.getString(752258);
                StringTreeNode[] aawpgcboxgroupcategoriesrobotnodelist = aawpgcboxgroupcategoriesrobotnodeobject.getChildren();
                String[][] uuidvalues = new String[aawpgcboxgroupcategoriesrobotnodelist.length][2];
                for(int uuidvaluesindex = 0; uuidvaluesindex < aawpgcboxgroupcategoriesrobotnodelist.length; uuidvaluesindex++) {
                    StringTreeNode aawpgcboxgroupcategoriesrobotnodelistnode = aawpgcboxgroupcategoriesrobotnodelist[uuidvaluesindex];
                    if(aawpgcboxgroupcategoriesrobotnodelistnode != null && 752323 == aawpgcboxgroupcategoriesrobotnodelistnode.id) {
                        uuidvalues[uuidvaluesindex][0] = aawpgcboxgroupcategoriesrobotnodelist[uuidvaluesindex].getString(752259);
                        uuidvalues[uuidvaluesindex][1] = aawpgcboxgroupcategoriesrobotnodelist[uuidvaluesindex].getString(752256);
                    }
                }
                this.sink.sendMessageList(request, status, nextvalue, uuidvalues, bufferprefixnode);
            }
        }else {
            this.sink.sendMessageList(request, status, null, null, null);
        }
    }

    /**
     * Each child must contain both a 752580 node, whose name string fills column 4, and a 752581
     * node, whose children give that child's presence row; columns 0 to 3 come from the child
     * itself.
     */
    private void handleGroupDetails(Request request, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            StringTreeNode sender = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), sender);
            StringTreeNode aawpgroupdetailednodeobject = sender.findNode(752578, false);
            if(aawpgroupdetailednodeobject != null) {
                StringTreeNode[] aawpgroupdetailednodelist = aawpgroupdetailednodeobject.getChildren();
                String[][] nodevalues = new String[aawpgroupdetailednodelist.length][5];
                String[][] nodepresencevalues = new String[aawpgroupdetailednodelist.length][];
                for(int index = 0; index < aawpgroupdetailednodelist.length; index++) {
                    StringTreeNode aawpgroupdetailednode = aawpgroupdetailednodelist[index];
                    StringTreeNode aawpgroupdetailednodeuuid = aawpgroupdetailednode.findNode(752580, false);
                    StringTreeNode aawpgroupdetailednodepresence = aawpgroupdetailednodelist[index];
                    StringTreeNode[] aawpgroupdetailednodepresencelist = aawpgroupdetailednodepresence.findNode(752581, false).getChildren();
                    nodepresencevalues[index] = new String[aawpgroupdetailednodepresencelist.length];
                    for(int j = 0; j < aawpgroupdetailednodepresencelist.length; j++) {
                        nodepresencevalues[index][j] = aawpgroupdetailednodepresencelist[j].getString(752518);
                    }
                    nodevalues[index][0] = aawpgroupdetailednodelist[index].getString(752512);
                    nodevalues[index][1] = aawpgroupdetailednodelist[index].getString(752513);
                    nodevalues[index][2] = aawpgroupdetailednodelist[index].getString(752514);
                    nodevalues[index][3] = aawpgroupdetailednodelist[index].getString(752516);
                    nodevalues[index][4] = aawpgroupdetailednodeuuid.getName();
                }
                this.sink.updateMessages(request, status, nodevalues, nodepresencevalues);
            }
        }else {
            this.sink.updateMessages(request, status, null, null);
        }
    }

    /**
     * Builds a nine-slot row for each 737732 child, with slot 4 left null, and sends the table. On
     * a 200 the 737730 node must exist, since its field is read first; other statuses send null.
     */
    private void handleGroupAccessList(Request responsegrouplist, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        try {
            if(status == 200) {
                StringTreeNode responselist = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), responselist);
                responselist.findNode(737730, false).getString(737672);
                StringTreeNode httpgrouplisttree = responselist.findNode(737731, false);
                StringTreeNode[] httpgrouplist;
                if(httpgrouplisttree != null && (httpgrouplist = httpgrouplisttree.getChildren()) != null) {
                    String[][] httpgrouptable = new String[httpgrouplist.length][];
                    for(int i = 0; i < httpgrouplist.length; i++) {
                        StringTreeNode httpgroupnode1 = httpgrouplist[i];
                        if(737732 == httpgroupnode1.id) {
                            String[] row = new String[9];
                            row[0] = httpgroupnode1.getString(737673);
                            row[1] = httpgroupnode1.getString(737664);
                            row[2] = httpgroupnode1.getString(737665);
                            row[3] = httpgroupnode1.getString(737666);
                            row[5] = httpgroupnode1.getString(737676);
                            row[6] = httpgroupnode1.getString(737677);
                            row[7] = httpgroupnode1.getString(737674);
                            row[8] = httpgroupnode1.getString(737675);
                            httpgrouptable[i] = row;
                        }
                    }
                    this.sink.dispatchResult(responsegrouplist, status, httpgrouptable);
                }
                return;
            }
            this.sink.dispatchResult(responsegrouplist, status, null);
        }
        catch(Exception exception) {
        }
    }

    /**
     * Passes the 736386 values as the first array and the 736384 names as the second; a 200
     * without the nodes makes no call.
     */
    private void handleGroupProfile(Request responsegrouplist, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            StringTreeNode responselist = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), responselist);
            StringTreeNode aawpgroupprofilenodeobject = responselist.findNode(736450, false);
            if(aawpgroupprofilenodeobject != null) {
                aawpgroupprofilenodeobject.getString(736385);
                StringTreeNode aaltptunnelmanagercapability = aawpgroupprofilenodeobject.findNode(736451, false);
                if(aaltptunnelmanagercapability != null) {
                    StringTreeNode[] aaltptunnelmanagercapabilities = aaltptunnelmanagercapability.getChildren();
                    if(aaltptunnelmanagercapabilities != null) {
                        String[] aaltptunnelmanagercapabilitiesname = new String[aaltptunnelmanagercapabilities.length];
                        String[] aaltptunnelmanagercapabilitiesvalue = new String[aaltptunnelmanagercapabilities.length];
                        for(int i = 0; i < aaltptunnelmanagercapabilities.length; i++) {
                            aaltptunnelmanagercapabilitiesname[i] = aaltptunnelmanagercapabilities[i].getString(736384);
                            aaltptunnelmanagercapabilitiesvalue[i] = aaltptunnelmanagercapabilities[i].getString(736386);
                        }
                        this.sink.addGroups(responsegrouplist, status, aaltptunnelmanagercapabilitiesvalue, aaltptunnelmanagercapabilitiesname);
                    }
                }
            }
        }else {
            this.sink.addGroups(responsegrouplist, status, null, null);
        }
    }

    /**
     * On a 200, collects the 736640 value of each 736707 child and passes them to removeGroups;
     * other statuses pass null.
     */
    private void handleGroupMemberList(Request responsegrouplist, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            StringTreeNode responselist = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), responselist);
            StringTreeNode aawpgroupmemberlistnodeobject = responselist.findNode(736706, false);
            if(aawpgroupmemberlistnodeobject != null) {
                aawpgroupmemberlistnodeobject.getString(736641);
                StringTreeNode aaltptunnelmanagercapability = aawpgroupmemberlistnodeobject.findNode(736707, false);
                if(aaltptunnelmanagercapability != null) {
                    StringTreeNode[] aaltptunnelmanagercapabilities = aaltptunnelmanagercapability.getChildren();
                    if(aaltptunnelmanagercapabilities != null) {
                        String[] aaltptunnelmanagercapabilitiesname = new String[aaltptunnelmanagercapabilities.length];
                        for(int i = 0; i < aaltptunnelmanagercapabilities.length; i++) {
                            aaltptunnelmanagercapabilitiesname[i] = aaltptunnelmanagercapabilities[i].getString(736640);
                        }
                        this.sink.removeGroups(responsegrouplist, status, aaltptunnelmanagercapabilitiesname);
                    }
                }
            }
        }else {
            this.sink.removeGroups(responsegrouplist, status, null);
        }
    }

    /**
     * Passes the 736896 values and then the 736897 names of each 736963 child to updateGroups;
     * other statuses pass nulls.
     */
    private void handleGroupAdmins(Request responsegrouplist, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            StringTreeNode responselist = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), responselist);
            StringTreeNode aawpgroupadminsnodeobject = responselist.findNode(736962, false);
            if(aawpgroupadminsnodeobject != null) {
                aawpgroupadminsnodeobject.getString(736898);
                StringTreeNode aaltptunnelmanagercapability = aawpgroupadminsnodeobject.findNode(736963, false);
                if(aaltptunnelmanagercapability != null) {
                    StringTreeNode[] aaltptunnelmanagercapabilities = aaltptunnelmanagercapability.getChildren();
                    if(aaltptunnelmanagercapabilities != null) {
                        String[] aaltptunnelmanagercapabilitiesname = new String[aaltptunnelmanagercapabilities.length];
                        String[] aaltptunnelmanagercapabilitiesvalue = new String[aaltptunnelmanagercapabilities.length];
                        for(int i = 0; i < aaltptunnelmanagercapabilities.length; i++) {
                            aaltptunnelmanagercapabilitiesname[i] = aaltptunnelmanagercapabilities[i].getString(736897);
                            aaltptunnelmanagercapabilitiesvalue[i] = aaltptunnelmanagercapabilities[i].getString(736896);
                        }
                        this.sink.updateGroups(responsegrouplist, status, aaltptunnelmanagercapabilitiesvalue, aaltptunnelmanagercapabilitiesname);
                    }
                }
            }
        }else {
            this.sink.updateGroups(responsegrouplist, status, null, null);
        }
    }

    /**
     * Makes one addToBlacklist call per entry, with the 738944 value or, when that is absent, the
     * 738948 value as the last argument; a 200 without entries makes no call.
     */
    private void handleGroupPolicy(Request responsegrouplist, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            StringTreeNode responselist = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), responselist);
            StringTreeNode aawpgroupprolicynodeobject = responselist.findNode(739010, false);
            if(aawpgroupprolicynodeobject != null) {
                StringTreeNode aaltptunnelmanagercapability = aawpgroupprolicynodeobject.findNode(739011, false);
                if(aaltptunnelmanagercapability != null) {
                    StringTreeNode[] aaltptunnelmanagercapabilities = aaltptunnelmanagercapability.getChildren();
                    if(aaltptunnelmanagercapabilities != null && aaltptunnelmanagercapabilities.length > 0) {
                        for(int i = 0; i < aaltptunnelmanagercapabilities.length; i++) {
                            String aawpgroupmemberlistnodepresence;
                            if((aawpgroupmemberlistnodepresence = aaltptunnelmanagercapabilities[i].getString(738944)) == null) {
                                aawpgroupmemberlistnodepresence = aaltptunnelmanagercapabilities[i].getString(738948);
                            }
                            this.sink.addToBlacklist(responsegrouplist, status, aaltptunnelmanagercapabilities[i].getString(738947), aaltptunnelmanagercapabilities[i].getString(738945), aawpgroupmemberlistnodepresence);
                        }
                    }
                }
            }
        }else {
            this.sink.addToBlacklist(responsegrouplist, status, null, null, null);
        }
    }

    /**
     * Makes one removeFromBlacklist call per 739267 child with its 739200 value; other statuses
     * make a single call with null.
     */
    private void handleGroupNotice(Request responsegrouplist, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        if(status == 200) {
            StringTreeNode responselist = new StringTreeNode(buf);
            parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), responselist);
            StringTreeNode gnntreenode = responselist.findNode(739266, false);
            if(gnntreenode != null) {
                StringTreeNode contentnode = gnntreenode.findNode(739267, false);
                if(contentnode != null) {
                    StringTreeNode[] contentlist = contentnode.getChildren();
                    if(contentlist != null && contentlist.length > 0) {
                        for(int i = 0; i < contentlist.length; i++) {
                            this.sink.removeFromBlacklist(responsegrouplist, status, contentlist[i].getString(739200));
                        }
                    }
                }
            }
        }else {
            this.sink.removeFromBlacklist(responsegrouplist, status, null);
        }
    }

    /**
     * Only the names and the 744579 byte column reach the sink. Each byte column is 0 where its
     * field is missing and otherwise must parse as a byte.
     */
    private void handleFileList(Request responsegrouplist, int code, Hashtable headerlistobject, byte[] buf, int start, int end){
        try {
            if(code == 200) {
                StringTreeNode responselist = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), responselist);
                StringTreeNode aawpfilenodeobject = responselist.findNode(744642, false);
                if(aawpfilenodeobject != null) {
                    StringTreeNode[] aawpfilenodenodelist = aawpfilenodeobject.getChildren();
                    if(aawpfilenodenodelist != null && aawpfilenodenodelist.length != 0) {
                        String[] groupnamevalues = new String[aawpfilenodenodelist.length];
                        String[] status = new String[aawpfilenodenodelist.length];
                        String[] groupfilenamevalues = new String[aawpfilenodenodelist.length];
                        byte[] seenumber = new byte[aawpfilenodenodelist.length];
                        byte[] isreaded = new byte[aawpfilenodenodelist.length];
                        for(int i = 0; i < groupnamevalues.length; i++) {
                            groupnamevalues[i] = aawpfilenodenodelist[i].getString(744576);
                            status[i] = aawpfilenodenodelist[i].getString(744581);
                            groupfilenamevalues[i] =  aawpfilenodenodelist[i].getString(744577);
                            if(aawpfilenodenodelist[i].getString(744579) != null) {
                                isreaded[i] = Byte.parseByte(aawpfilenodenodelist[i].getString(744579));
                            }
                            if(aawpfilenodenodelist[i].getString(744578) != null) {
                                seenumber[i] = Byte.parseByte(aawpfilenodenodelist[i].getString(744578));
                            }
                        }
                        this.sink.updateClusterReceiveModes(responsegrouplist, code, groupnamevalues, isreaded);
                    }
                }
            }else {
                this.sink.updateClusterReceiveModes(responsegrouplist, code, null, null);
            }
        }
        catch(Exception exception) {
        }
    }

    /**
     * On a 200, builds one Group per child of 742853 and stores the 742793 count as the
     * group_count parameter before completing with 200 and the array, which is empty when the node
     * is missing. Other statuses complete with null.
     */
    private void handleGroupMembersFull(Request responsegrouplist, int status, Hashtable headerlistobject, byte[] buf, int start, int end){
        try {
            int v_groupslotsfull = 0;
            String[] v_members = null;
            String[] v_optionlist = null;
            String[] v_groupstatus = null;
            String[] v_categorylist = null;
            String[] v_accesslist = null;
            String[] v_membermodelist = null;
            String[] v_incoming = null;
            String[] v_filesize = null;
            if(status == 200) {
                StringTreeNode responselist = new StringTreeNode(buf);
                parseNameRecords(buf, start, end, getIntegerField(headerlistobject, 39), getIntegerField(headerlistobject, 24), responselist);
                StringTreeNode aawpfcpurenstnodeobject = responselist.findNode(742853, false);
                if(aawpfcpurenstnodeobject != null) {
                    parseIntOrZero(aawpfcpurenstnodeobject.getString(742792));
                    v_groupslotsfull = parseIntOrZero(aawpfcpurenstnodeobject.getString(742793));
                    StringTreeNode[] aawpfcpurenstnodelist = aawpfcpurenstnodeobject.getChildren();
                    v_members = new String[aawpfcpurenstnodelist.length];
                    v_optionlist = new String[aawpfcpurenstnodelist.length];
                    v_groupstatus = new String[aawpfcpurenstnodelist.length];
                    v_categorylist = new String[aawpfcpurenstnodelist.length];
                    v_accesslist = new String[aawpfcpurenstnodelist.length];
                    v_membermodelist = new String[aawpfcpurenstnodelist.length];
                    v_incoming = new String[aawpfcpurenstnodelist.length];
                    v_filesize = new String[aawpfcpurenstnodelist.length];
                    if(aawpfcpurenstnodelist != null && aawpfcpurenstnodelist.length != 0) {
                        for(int i = 0; i < aawpfcpurenstnodelist.length; i++) {
                            v_members[i] = aawpfcpurenstnodelist[i].getString(742794);
                            v_optionlist[i] = aawpfcpurenstnodelist[i].getString(742795);
                            v_groupstatus[i] = aawpfcpurenstnodelist[i].getString(742785);
                            v_categorylist[i] = aawpfcpurenstnodelist[i].getString(742796);
                            v_membermodelist[i] = aawpfcpurenstnodelist[i].getString(742797);
                            v_accesslist[i] = aawpfcpurenstnodelist[i].getString(742798);
                            v_incoming[i] = aawpfcpurenstnodelist[i].getString(742799);
                            v_filesize[i] = aawpfcpurenstnodelist[i].getString(742801);
                        }
                    }
                }
            }
            if(status == 200) {
                int groupcount = v_members == null ? 0 : v_members.length;
                Group[] group = new Group[groupcount];
                for(int i = 0; i < groupcount; i++) {
                    Group entry = new Group(v_members[i]);
                    entry.groupName = v_optionlist[i];
                    entry.creatorId = v_groupstatus[i];
                    entry.tag = v_categorylist[i];
                    // The member count and flag value default to 0 when missing, and so does the
                    // state byte.
                    entry.memberCount = parseIntOrZero(v_membermodelist[i]);
                    entry.flagValue = parseIntOrZero(v_accesslist[i]);
                    entry.description = v_incoming[i];
                    entry.state = v_filesize[i] == null ? (byte) 0 : Byte.parseByte(v_filesize[i]);
                    group[i] = entry;
                }
                responsegrouplist.setParam("group_count", new Integer(v_groupslotsfull));
                responsegrouplist.complete(200, group);
                return;
            }
            responsegrouplist.complete(status, null);
        }
        catch(Exception exception) {
        }
    }

    /**
     * Null maps to 0; a non-numeric value still throws NumberFormatException.
     */
    private static int parseIntOrZero(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Event 72: each 215235 child names an event in 215168. "Bye" ends the conversation for this
     * call id; any other value is reported once per grandchild, together with that grandchild's
     * 215169 uri.
     */
    private void handleInvitationSimple(Hashtable headerlistobject, byte[] buf, int start, int end, int method){
        long asap = getCallId(headerlistobject);
        getIntField(headerlistobject, 19);
        StringTreeNode sender0 = new StringTreeNode(buf);
        parseNameRecords(buf, start, end, method, 72, sender0);
        StringTreeNode[] nodelist = sender0.getChildren();
        if(nodelist != null) {
            for(int index = 0; index < nodelist.length; index++) {
                StringTreeNode sender1 = null;
                if((sender1 = nodelist[index]) != null && sender1.id == 215235) {
                    String usercard = sender1.getString(215168);
                    if("Bye".equals(usercard)) {
                        sender1.getString(215170);
                        this.sink.markConversationEnded(asap);
                    }else {
                        StringTreeNode[] nodechildlist = sender1.getChildren();
                        if(nodechildlist != null) {
                            for(int i = 0; i < nodechildlist.length; i++) {
                                String adduri = nodechildlist[i].getString(215169);
                                this.sink.handleParticipantEvent(asap, usercard, adduri);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs the provider used for challenge signing and name decoding; it is read each time a
     * message needs it, so a replacement applies from the next such message.
     */
    protected final void setCryptoProvider(Crypto cryptor) {
        this.crypto = cryptor;
    }

    /**
     * Acts only when header 29 holds a uri known to InviteThread.sink, and it checks and changes
     * the entry while holding that shared object's lock. A 200 sets call state 6 and queues a type
     * 0 request, a 487 queues the same request only, and 488, 504 and 603 set call state 7.
     */
    private void handleStatusCallback(int status, long callid, int cseq, Hashtable hbuffer) {
        String uri = null;
        if(!CommonUtils.isBlank(uri = (String)hbuffer.get(CommonUtils.cachedInteger(29)))) {
            synchronized (InviteThread.sink) {
                if(InviteThread.sink.getEntry(uri) != null) {
                    switch (status) {
                        case 200: {
                            Contact2 conversation = InviteThread.sink.getEntry(uri);
                            conversation.callState = 6;
                            Request termConv = new Request(0, null);
                            // Parameters here are strings, while the 302 and 320 requests carry
                            // Long and Integer values.
                            termConv.setParam("callid", Long.toString(callid));
                            termConv.setParam("cseqid", Integer.toString(cseq));
                            termConv.setParam("contactUri", uri);
                            core.enqueue(termConv);
                            break;
                        }
                        case 487: {
                            Request termConv = new Request(0, null);
                            termConv.setParam("callid", Long.toString(callid));
                            termConv.setParam("cseqid", Integer.toString(cseq));
                            termConv.setParam("contactUri", uri);
                            core.enqueue(termConv);
                            break;
                        }
                        case 488:
                        case 504:
                        case 603: {
                            Contact2 conversation = InviteThread.sink.getEntry(uri);
                            conversation.callState = 7;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Event 131: the first child whose 230272 value is "ScheduleSmsReceipt" is reported with its
     * 230339 node's 230273 value and name string, and any later children are ignored.
     */
    private void handleSimpleNotifyIndex(byte[] s, int start, int end, int method) {
        StringTreeNode stringnode = new StringTreeNode(s);
        parseNameRecords(s, start, end, method, 131, stringnode);

        StringTreeNode[] grouplist = stringnode.getChildren();
        if(grouplist != null) {
            for(int i = 0; i < grouplist.length; i++) {
                String domainid = grouplist[i].getString(230272);
                if("ScheduleSmsReceipt".equals(domainid)) {
                    StringTreeNode ssss = grouplist[i].findNode(230339, false);
                    String msgid = ssss.getString(230273);
                    ssss.getString(230274);
                    String messageid = ssss.getName();
                    this.sink.showSystemNotice(msgid, messageid);
                    return;
                }
            }
        }
    }
}
