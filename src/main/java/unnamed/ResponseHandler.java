/*
 * Turns server XML replies into stored client state and completes the Request that asked for them.
 * handleResponse strips CRLF pairs, parses the text into an XmlNode tree through MiscUtil, then
 * dispatches on the Request's type code to one private parser. Most parsers finish by calling
 * Request.complete with a status (200, a server error-code, or 500) and an optional result object.
 * Parsers share state only through the ClientCore given at construction, using addAccount,
 * setAccounts and removeAccount under numeric kinds, plus setStatusTag, setToken and
 * sendPresenceNote. Some replies start further network calls through the same core: a config
 * re-post to a redirect URL, or picture downloads of type 244.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * 解析服务器的响应数据，并把处理结果交给对应的事务。
 */
public final class ResponseHandler {
    /**
     * 客户端核心实例
     */
    private final ClientCore core;

    /**
     * 用指定的协议核心实例[client]构造一个[ResponseHandler]实例。
     * @param client 指定的协议核心实例
     */
    protected ResponseHandler(ClientCore client) {
        // A ResponseHandler cannot work without a core, since every parser reads or writes state
        // through it, so a null client is rejected at construction instead of failing on the first
        // response.
        if (client == null) {
            throw new IllegalArgumentException("Need core module instance!");
        }

        this.core = client;
    }

    /**
     * 处理[response]响应数据集合，具体流程如下：
     * <ul>
     * <li>删除指定响应数据集合中包含的回车换行符；</li>
     * <li>解析服务器响应数据集合；</li>
     * <li>根据事务的类型交给相应的方法处理；</li>
     * </ul>
     * @param response 待处理的响应数据集合
     * @param behavior 与指定的响应数据集合相对应的事务
     */
    protected final void handleResponse(String response, Request behavior) {
        // Any exception here, including one thrown by a parser before it replies, is reported to
        // the Request as a generic 500, except for 206.
        try {
            /* !移除[response]中所有的回车换行符 */
            int index = 0;

            // Each CRLF pair is cut out by rebuilding the string, and index is not advanced
            // because the following characters shift into its place; "a\r\n\r\nb" becomes "ab"
            // after two passes. A lone "\r" or "\n" is kept. A null response throws here and, like
            // any failure in this try block, becomes a 500 unless the type is 206.
            while ((index = response.indexOf("\r\n", index)) != -1) {
                response = (new StringBuffer()).append(response.substring(0,
                        index)).append(response.substring(index + 2)).toString();
            }

            /* !获取服务器的响应结果以便于进一步分析 */
            final XmlNode xmltree = MiscUtil.parseDocument(response);

            // Dispatch on the Request's type code. A code with no case here matches nothing, so
            // this handler leaves that Request uncompleted.
            switch (behavior.type) {
            case 201:
                parseConfig(xmltree, behavior);

                break;

            case 202:
                parseResponse(xmltree, behavior);

                break;

            case 203:
                parseVerifyResponse(xmltree, behavior);

                break;

            case 204:
                parseAmsData(xmltree, behavior);

                break;

            case 218:
                parseDownloadPortrait(xmltree, behavior);

                break;

            case 230:
                parseSetNickName(xmltree, behavior);

                break;

            case 356:
                parseBuddyList(xmltree, behavior);

                break;

            case 358:
                parseContacts(xmltree, behavior);

                break;

            case 205:
                parseGroupCategories(xmltree, behavior);

                break;

            case 216:
                parseUnsubscribeResponse(xmltree, behavior);

                break;

            case 237:
                parseMessageCounts(xmltree, behavior);

                break;

            case 206:
                // The weather parser takes no Request; its only output is a WeatherData stored in
                // the core.
                parseWeather(xmltree);

                break;
            }
        } catch (Exception e) {
            // 206 is completed by ClientCore after parsing.
            if (behavior.type != 206) {
                behavior.complete(500, null);
            }
        }
    }

    /**
     * 处理查询客户端配置[201]的响应数据。如果认证配置随查询客户端配置的响应一起到来，则处理该认证配置。
     * @param xmltree 代表查询客户端配置[201]的响应数据
     * @param request 与指定的响应数据相对应的事务
     */
    private void parseConfig(XmlNode xmltree, Request request) {
        try {
            // Only a root of type "config" carries settings. Any other root is read as a redirect
            // (a "go" child) or an error report, and both of those paths return before the
            // settings sections below. Any exception in this method, such as a
            // NumberFormatException from a non-numeric user-status or error-code, ends in a 500
            // through the catch at the end.
            if ((xmltree != null)
                    && "config".equals(xmltree.getType())) {
                /* !在接收到[服务器配置]之后判断是否需要处理[认证配置] */
                final XmlNode creds = xmltree
                        .getChild("credential");

                if (creds != null) {
                    /* a.流程到此说明认证配置和服务器配置在同一个配置文档中 */

                    /* b.读取状态码 */
                    final String status = creds
                            .getAttribute("user-status");
                    // Credential data is applied only when kind 9 already holds accounts; its
                    // first entry is cast to UserInfo, changed in place, then stored back under
                    // kind 9.
                    if (core.getAccounts(9) != null) {
                        /* c.处理[account数据] */
                        final UserInfo account = (UserInfo) core
                                .getAccounts(9)[0];

                        // The reset path runs only when user-status is not "99", the stored status
                        // text is non-blank, and that text differs from the new sid. It reads the
                        // KeyValue under ACCOUNT_STATE_KEY (kind 10) before calling setMode(9),
                        // then stores a blank UserInfo with order 102 and that same KeyValue,
                        // completes with 200 and returns. The servers, service-no, parameters and
                        // client sections of this reply are then not read.
                        if (!String.valueOf(99).equals(status)) //用户状态非99时
                        { //且与上次保存的用户不同时，清空之前的配置
                            if (account != null
                                    && !CommonUtils.isBlank(account.getStatusText())&& !account.getStatusText().equals(creds.getAttribute("sid")))
                            {
                                KeyValue account_stateKeyValue = ((KeyValue) core.findAccount(Constants.ACCOUNT_STATE_KEY, 10));

                                core.setMode(9);

                                final UserInfo userInfo = new UserInfo("");
                                userInfo.setOrder(102);

                                core.addAccount(userInfo ,9);
                                core.addAccount(account_stateKeyValue, 10);

                                request.complete(200, null);
                                return;
                            }
                        }
                        // Normal path: sid becomes the status text and ssic the name, the name
                        // goes to sendPresenceNote, and user-status is parsed into the order. A
                        // missing or non-numeric status throws at the parse, after the name and
                        // status text were already set and the presence note was sent. The token
                        // given to the core is the sid just stored.
                        account.setStatusText(creds.getAttribute("sid"));

                        account.setName(creds.getAttribute("ssic"));
                        
                        core.sendPresenceNote(account.getName());

                        account.setOrder(Integer.parseInt(status));
                        core.addAccount(account,
                                9);
                        core.setToken(account.getStatusText());
                    }
                } else {
                    /* !设置默认的在线状态 */
                    final UserInfo presence = core.getPresence();

                    // Without a credential element the core's presence object gets order 0 and is
                    // stored under kind 9; the settings sections below are still processed.
                    presence.setOrder(0);
                    core.addAccount(presence, 9);
                }
            } else {
                // A non-config root with a "go" child is a redirect. A fresh 201 config request is
                // posted to its href, and this call returns without completing the Request,
                // because the same Request object is handed to sendRequestText.
                XmlNode go=xmltree.getChild("go");
                if(go!=null)
                {
                    String url=go.getAttribute("href");
                    final Hashtable hash = new Hashtable();
                    
                    hash.put("Content-Type", "text/xml");
                    hash.put("Accept-Charset", "utf-8");
                    hash.put("Accept-Language", "zh-cn");
                    // The body starts with a client element whose version and platform attributes
                    // take core.getNickname() and core.getUserUri() as they stand; the section
                    // versions and an empty credential element follow.
                    String contentText=MiscUtil.joinStrings(new String[]{
                            "<config><client type=\"J2ME\" version=\"",
                            core.getNickname(),
                            "\" platform=\"",core.getUserUri(),
                            "\"/>"});
                    
                    // Stored section versions are echoed in the order servers, service-no,
                    // parameters, and "-1" fills any section with no KeyValue under kind 10. With
                    // only a servers version of "7" stored, the body carries servers version="7"
                    // and "-1" for the other two.
                    String[] versionText=new String[]{"-1",	"-1","-1"};
                    
                    if((KeyValue) core.findAccount(Constants.SERVERS_VERSION, 10)!=null)
                    {
                        versionText[0]=((KeyValue) core.findAccount(Constants.SERVERS_VERSION, 10)).getValue();
                    }
                    if((KeyValue) core.findAccount(Constants.SERVICE_NO_VERSION, 10)!=null)
                    {
                        versionText[1]=((KeyValue) core.findAccount(Constants.SERVICE_NO_VERSION, 10)).getValue();
                    }
                    if((KeyValue) core.findAccount(Constants.PARAMETERS_VERSION, 10)!=null)
                    {
                        versionText[2]=((KeyValue) core.findAccount(Constants.PARAMETERS_VERSION, 10)).getValue();
                    }
                    contentText=MiscUtil.joinStrings(new String[]{contentText,
                            "<servers version=\"",versionText[0],
                            "\"/><service-no version=\"",versionText[1],
                            "\"/><parameters version=\"",versionText[2],
                            "\"/><credential/>",
                            "</config>"
                    });
                    core.sendRequestText(201, url,
                            hash, "POST",contentText
                           , request);
                    return;
                }
                else
                {
                    // No redirect, so the root's error-code decides the result. A present code
                    // other than "200" is completed as its numeric value, and a non-numeric code
                    // throws and becomes 500. A missing code, or "200", on a non-config root is
                    // still reported as 500.
                    final String code = xmltree.getAttribute("error-code");

                    if (((code != null) &&!"200".equals(code))) 
                    {
                        request.complete(Integer.parseInt(code), null);
                    }
                    else
                    {
                        request.complete(500, null);
                    }
                    return;
                }
            }
                // The servers section is rewritten only when its version differs from the value
                // stored under SERVERS_VERSION. The stored value defaults to "", so the first
                // reply always writes, and a reply without a version attribute always writes,
                // since equals(null) is false. Example: stored "6" and received "6" skips every
                // entry; received "7" stores every URL below along with the new version.
                final XmlNode srvs = xmltree.getChild("servers");//服务器版本配置信息

                if (srvs != null) {
                    String getPicCodeUrl = srvs.getAttribute("get-pic-code-url");

                    final String srvsVersion = srvs.getAttribute("version");
                    String _srvsVersion = "";
                    StorableItem data = null;
                    //update srv version info
                    
                    if ((data = core.findAccount(Constants.SERVERS_VERSION,
                            10)) != null) {
                        _srvsVersion = ((KeyValue) data).getValue();
                    }
                    
                    if (!_srvsVersion.equals(srvsVersion)) {
                        core.addAccount(new KeyValue(Constants.GET_PIC_CODE_URL,getPicCodeUrl),
                                10);
                        core.addAccount(new KeyValue(Constants.SMARTPHONE_ADAPTER_URL,srvs.getAttribute("smartphone-adapter")),
                                10);
                        core.addAccount(new KeyValue(Constants.WAP_PRINOFEN_URL,srvs.getAttribute("wap-prinofen-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.ZWS_URL,srvs.getAttribute("zws-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.WAP_WEATHER_URL,srvs.getAttribute("wap-weather-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.SUB_SERVICE_URL,srvs.getAttribute("sub-service")),
                                10);
                        core.addAccount(new KeyValue(Constants.GET_GENERAL_INFO_URL,srvs.getAttribute("get-general-info")),
                                10);
                        core.addAccount(new KeyValue(Constants.GROUP_CATEGORY_URL,srvs.getAttribute("group-category")),
                                10);
                        core.addAccount(new KeyValue(Constants.PORTRAIT_URL,srvs.getAttribute("portrait-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.GET_GROUP_PORTRAIT_URL,srvs.getAttribute("get-group-portrait")),
                                10);
                        core.addAccount(new KeyValue(Constants.UPLOAD_SHARE_CONTENT_URL,srvs.getAttribute("upload-share-content")),
                                10);
                        core.addAccount(new KeyValue(Constants.SET_PERSONAL_INFO_URL,srvs.getAttribute("set-personal-info")),
                                10);
                        core.addAccount(new KeyValue(Constants.SYNCML_SERVER_URL,srvs.getAttribute("syncml-server")),
                                10);
                        core.addAccount(new KeyValue(Constants.GET_ADDRESSBOOK_CONFIG_URL,srvs.getAttribute("get-addressbook-config")),
                                10);
                        core.addAccount(new KeyValue(Constants.SET_ADDRESSBOOK_INFO_URL,srvs.getAttribute("set-addressbook-info")),
                                10);
                        core.addAccount(new KeyValue(Constants.GET_ADDRESSBOOK_INFO_URL,srvs.getAttribute("get-addressbook-info")),
                                10);
                        core.addAccount(new KeyValue(Constants.WEATHER_INFO_URL,srvs.getAttribute("weather-info-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.AMS_URL,srvs.getAttribute("ams-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.GET_AMS_CONFIG_URL,srvs.getAttribute("get-ams-config")),
                                10);
                        core.addAccount(new KeyValue(Constants.UPLOAD_PHOTO_URL,srvs.getAttribute("upload-photo-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.SEND_MESSAGE_URL,srvs.getAttribute("send-message-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.EMOTION_CFG_URL,srvs.getAttribute("emotion-cfg-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.MHTS_URL,srvs.getAttribute("mhts-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.FEEDBACK_ADDRESS,srvs.getAttribute("feedback-address")),
                                10);
                        core.addAccount(new KeyValue(Constants.SERVERS_VERSION, srvsVersion),
                                10);
                        core.addAccount(new KeyValue(Constants.MOBILE_BEHAVIOR_URL,srvs.getAttribute("mobile-behavior-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.MOBILE_ERROR_URL,srvs.getAttribute("mobile-error-url")),
                                10);					
                        core.addAccount(new KeyValue(Constants.GET_BOSSBUDDY_URL,srvs.getAttribute("get-bossbuddy-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.ADD_BOSSBUDDYNOTIFY_URL,srvs.getAttribute("add-bossbuddynotify-url")),
                                10);
                        core.addAccount(new KeyValue(Constants.GET_ONLINEUSER_URL,srvs.getAttribute("get-onlineuser-url")),
                                10);
                    }					 
                }
                // The service-no section follows the same version rule with its own key,
                // SERVICE_NO_VERSION; the sms, ivr and call-center numbers are written together
                // with the new version.
                final XmlNode serviceNo = xmltree.getChild("service-no");//号码信息配置

                if (serviceNo != null) {
                    final String version = serviceNo
                    .getAttribute("version");

                    String _version = "";
                    StorableItem data = null;

                    if ((data = core.findAccount(Constants.SERVICE_NO_VERSION,
                            10)) != null) {
                        _version = ((KeyValue) data)
                                .getValue();
                    }					 
                    if (!_version.equals(version)) {//update service no version
                        core.addAccount(new KeyValue(Constants.SMS_SERVICE_NO,serviceNo.getAttribute("sms")),
                                10);
                        core.addAccount(new KeyValue(Constants.IVR_SERVICE_NO,serviceNo.getAttribute("ivr")),
                                10);
                        core.addAccount(new KeyValue(Constants.CALL_CENTER_SERVICE_NO,serviceNo.getAttribute("call-center")),
                                10);
                        core.addAccount(new KeyValue(Constants.SERVICE_NO_VERSION, version),
                                10);
                    }
                }
                
                // Parameters follow the same version rule under PARAMETERS_VERSION. Every value is
                // stored as the raw attribute string; only mobile-error-type is later parsed into
                // a number, in the step after the client section.
                final XmlNode parameter=xmltree.getChild("parameters");//参数信息配置
                if(parameter != null)
                {
                    final String version = parameter
                    .getAttribute("version");
                    String _version = "";
                    StorableItem data = null;

                    if ((data = core.findAccount(Constants.PARAMETERS_VERSION,
                            10)) != null) {
                        _version = ((KeyValue) data).getValue();
                    }
                    if (!_version.equals(version)) {//update parameter version
                        core.addAccount(new KeyValue(Constants.MAX_MSG_LENGTH,parameter.getAttribute("max-msg-length")),
                                10);
                        core.addAccount(new KeyValue(Constants.MAX_PARTICIPATIONS,parameter.getAttribute("MaxParticipations")),
                                10);
                        core.addAccount(new KeyValue(Constants.BATCH_SMS_MAX_RECEIVERS,parameter.getAttribute("batch-sms-max-receivers")),
                                10);
                        core.addAccount(new KeyValue(Constants.MAX_SMS_LENGTH,parameter.getAttribute("max-sms-length")),
                                10);
                        core.addAccount(new KeyValue(Constants.MAX_IVR_PARTICIPANTS,parameter.getAttribute("max-ivr-participants")),
                                10);
                        core.addAccount(new KeyValue(Constants.VIP_SEND_TIME_SMS_MAX_RECEIVERS,parameter.getAttribute("vip-send-time-sms-max-receivers")),
                                10);
                        core.addAccount(new KeyValue(Constants.SEND_TIME_SMS_MAX_RECEIVERS,parameter.getAttribute("send-time-sms-max-receivers")),
                                10);
                        core.addAccount(new KeyValue(Constants.IVR_INVITE_TIMEOUT,parameter.getAttribute("ivr-invite-timeout")),
                                10);
                        core.addAccount(new KeyValue(Constants.PORTRAIT_FILE_TYPE,parameter.getAttribute("portrait-file-type")),
                                10);
                        core.addAccount(new KeyValue(Constants.MAX_TEMPGROUP_PARTICIPANTS,parameter.getAttribute("max-tempgroup-participants")),
                                10);
                        core.addAccount(new KeyValue(Constants.GROUPCATEGORY_VERSION,parameter.getAttribute("groupcategory-version")),
                                10);
                        core.addAccount(new KeyValue(Constants.MAX_JOINGROUP_INVITE_COUNT,parameter.getAttribute("max-joingroup-invite-count")),
                                10);
                        core.addAccount(new KeyValue(Constants.MAX_VOICE_CLIP_SIZE,parameter.getAttribute("max-voice-clip-size")),
                                10);
                        core.addAccount(new KeyValue(Constants.UPLOAD_CONTACTLIST_QUOTA,parameter.getAttribute("upload-contactlist-quota")),
                                10);
                        core.addAccount(new KeyValue(Constants.VOICE_CLIP_ENCODING,parameter.getAttribute("voice-clip-encoding")),
                                10);
                        core.addAccount(new KeyValue(Constants.ENABLE_SEARCH_SERVICE,parameter.getAttribute("enable-search-service")),
                                10);
                        core.addAccount(new KeyValue(Constants.ENABLE_ADDRESSBOOK,parameter.getAttribute("enable-addressbook")),
                                10);
                        core.addAccount(new KeyValue(Constants.PARAMETERS_VERSION, version),
                                10);
                        // MOBILE_ERROR_TYPE is written only when the parameters version changes,
                        // but the step below reads it from the store on every config reply, so a
                        // value stored by an earlier reply still takes effect.
                        core.addAccount(new KeyValue(Constants.MOBILE_ERROR_TYPE,parameter.getAttribute("mobile-error-type")),
                                10);
                    }
                }
                
                // Client version info uses CLIENT_VERSION as its change marker; highest,
                // compatible, install-uri and desc are stored as given and are not compared with
                // anything here.
                final XmlNode client = xmltree.getChild("client");//客户端版本配置
                if(client !=null)
                {
                    String _version=client.getAttribute("version");
                    String _clientVersion = "";
                    StorableItem data = null;
                    if ((data = core.findAccount(Constants.CLIENT_VERSION,
                            10)) != null) {
                        _clientVersion = ((KeyValue) data).getValue();
                    }
                    if (!_clientVersion.equals(_version)) {//update client version configure
                        core.addAccount(new KeyValue(Constants.CLIENT_HIGHEST,client.getAttribute("highest")),
                                10);
                        core.addAccount(new KeyValue(Constants.CLIENT_COMPATIBLE,client.getAttribute("compatible")),
                                10);
                        core.addAccount(new KeyValue(Constants.CLIENT_INSTALL_URI,client.getAttribute("install-uri")),
                                10);
                        core.addAccount(new KeyValue(Constants.CLIENT_DESC,client.getAttribute("desc")),
                                10);
                        core.addAccount(new KeyValue(Constants.CLIENT_VERSION,_version),
                                10);
                    }				 
                }
                
                /* !设置全局变量MOBILE_ERROR_TYPE_CODE值 */
                KeyValue mobileErrorInfo = null;
                String mobileErrorType = "";
                // Constants.recordMode is static and shared across the program. It is set from the
                // stored MOBILE_ERROR_TYPE and left unchanged when that entry is missing or blank.
                // A non-numeric value throws here and turns this reply into a 500, although every
                // section above was already stored.
                if ((mobileErrorInfo = (KeyValue) core
                        .findAccount(Constants.MOBILE_ERROR_TYPE,
                                10)) != null) {
                    mobileErrorType = mobileErrorInfo.getValue();
                    if (!CommonUtils.isBlank(mobileErrorType))
                    {
                    	Constants.recordMode = Integer.parseInt(mobileErrorType);
                    }
                }			 
                // Reached only on the config path that skipped the account reset. The 200 carries
                // no result object; callers read the configuration from the core's store.
                request.complete(200, null);
            
        } catch (Exception e) {
            request.complete(500, null);
        }
    }

    /**
     * 处理查询天气预报信息[206]的响应数据。
     * 
     * @param xmltree
     *            代表查询天气预报信息[206]的响应数据
     */
    private void parseWeather(XmlNode xmltree) {
        // A null tree stores nothing, and with no Request passed in, nothing is reported either.
        if (xmltree == null) {
            return;
        }

        final WeatherData weatherData = new WeatherData();
        final XmlNode[] nodes = xmltree.getChildren();

        if (nodes != null) {
            // Rows are sized to one fewer than the number of children. A reply with one display
            // element and three weather elements has four children and so three rows, filled in
            // order at index 0, 1 and 2.
            String[][] rows = new String[nodes.length - 1][6];
            int index = 0;

            for (int i = 0; i < nodes.length; i++) {
                final XmlNode node = nodes[i];
                final String type = node.type;

                // Each weather element fills one row by column: 0 date, 1 code, 2 description, 3
                // temperature, 4 wind-direction, 5 wind-power. Child types not listed are ignored,
                // and a column with no matching child stays null.
                if ("weather".equals(type)) {
                    /* !处理天气信息 */
                    final XmlNode[] properties = node.getChildren();

                    if (properties != null) {
                        for (int j = 0; j < properties.length; j++) {
                            final XmlNode property = properties[j];
                            final String _type = property.type;

                            if ("date".equals(_type)) {
                                /* !处理日期信息 */
                                rows[index][0] = properties[j]
                                        .value;
                            } else if ("code"
                                    .equals(_type)) {
                                /* !处理天气编码 */
                                rows[index][1] = properties[j]
                                        .value;
                            } else if ("description".equals(_type)) {
                                /* !处理天气概述 */
                                rows[index][2] = properties[j]
                                        .value;
                            } else if ("temperature".equals(_type)) {
                                /* !处理气温信息 */
                                rows[index][3] = properties[j]
                                        .value;
                            } else if ("wind-direction"
                                    .equals(_type)) {
                                /* !处理风向信息 */
                                rows[index][4] = properties[j]
                                        .value;
                            } else if ("wind-power"
                                    .equals(_type)) {
                                /* !处理风速信息 */
                                rows[index][5] = properties[j]
                                        .value;
                            }
                        }
                    }

                    // The row index advances for every weather element, even one without children,
                    // so row order matches the order of weather elements in the reply.
                    index++;
                } else if ("display".equals(type)) {
                    /* !处理城市和查询时间信息 */
                    final XmlNode[] properties = node.getChildren();

                    if (properties != null) {
                        for (int j = 0; j < properties.length; j++) {
                            final XmlNode property = properties[j];
                            final String _type = property.type;

                            // The display element sets the city and query time of the whole
                            // WeatherData, not of any row.
                            if ("city".equals(_type)) {
                                /* !处理城市信息 */
                                weatherData.city = properties[j].value;
                            } else if ("time"
                                    .endsWith(_type)) {
                                /* !处理查询时间信息 */
                                weatherData.date = properties[j].value;
                            }
                        }
                    }
                }
            }

            // rows is assigned only when the tree has a children array; otherwise it is left as
            // the WeatherData constructor set it.
            weatherData.rows = rows;
        }
        
        // The parsed WeatherData reaches callers only through kind 15 of the core's store.
        core.addAccount(weatherData, 15);
    }

    /**
     * 处理退订Service[216]的响应数据。
     * @param xmltree 代表退订Service[216]的响应数据
     * @param request 与指定的响应数据相对应的事务
     */
    private static void parseUnsubscribeResponse(XmlNode xmltree,
            Request request) {
        // A null tree completes with 500.
        if (xmltree == null) {
            request.complete(500, null);
        } else {
            final String code = xmltree.getAttribute("error-code");

            // A missing error-code counts as success, the same as "200".
            if ((code == null) || "200".equals(code)) {
                final XmlNode agreement = xmltree
                        .getChild("agreement", false);
                final XmlNode fee = xmltree.getChild("fee", false);

                // The result's type depends on the reply: a String[] of {agreement, fee} when both
                // elements exist, a single fee String when only fee exists, and null otherwise, so
                // callers must check its type. An agreement without a fee yields null.
                if ((agreement != null) && (fee != null)) {
                    request.complete(200, new String[] {
                            agreement.value, fee.value });
                } else {
                    if (fee != null) {
                        request.complete(200, fee.value);
                    } else {
                        request.complete(200, null);
                    }
                }
            } else {
                // Any other code is completed as its number; a non-numeric code throws, and
                // handleResponse turns that into 500.
                request.complete(Integer.parseInt(code), null);
            }
        }
    }

    /**
     * 处理验证客户端登录响应[203]数据。
     * @param xmltree 代表验证客户端登录响应[203]的响应数据
     * @param behavior 与指定的响应数据相对应的事务
     */
    private void parseVerifyResponse(XmlNode xmltree, Request behavior) {
        try
        {
	        // Success needs a config root with a credential child. The credential fields are
	        // applied to the first kind-9 UserInfo as on the normal path of parseConfig, without
	        // the account-reset check, and a non-numeric user-status ends in 500 through the
	        // catch.
	        if ((xmltree != null)
	                && "config".equals(xmltree.type)) 
	        {
	            /* !将返回的用户资料设置到用户中 */
	            final XmlNode creds = xmltree
	                    .getChild("credential", true);
	
	            if (creds != null) {
	                /* b.读取状态码 */
	                final String status = creds
	                        .getAttribute("user-status");
	
	                // When kind 9 holds no accounts, the method returns without completing the
	                // Request.
	                if (core.getAccounts(9) != null) {
	                    final UserInfo userInfo = ((UserInfo) core
	                            .getAccounts(9)[0]);
	
	                    userInfo.setStatusText(creds.getAttribute("sid"));
	                    userInfo.setName(creds.getAttribute("ssic"));
	                    core.sendPresenceNote(userInfo.getName());
	                    userInfo.setOrder(Integer.parseInt(status));
	                    core.addAccount(userInfo, 9);
	                    core.setToken(userInfo.getStatusText());
	                    behavior.complete(200, null);
	                }

	                return;
	            }

	            // A config root without a credential is reported as 500.
	            behavior.complete(500, null);
	            return;
	        }
	
	        // A null tree fails here with a NullPointerException, which the catch below turns into
	        // 500.
	        final String code = xmltree.getAttribute("error-code");
	
	
	        if ((code != null) && !"200".equals(code)) {//服务器返回错误码
	            behavior.complete(Integer.parseInt(code), null);
	            return;
	        }

            // A non-config root with no error-code, or with "200", still fails, since only a
            // credential marks success here.
            behavior.complete(500, null);        
        }
        catch (Exception e) {
            behavior.complete(500, null);
        }
    }

    /**
     * 处理客户端请求响应[202]数据。
     * @param xmltree 代表客户端请求响应[202]的响应数据
     * @param request 与指定的响应数据相对应的事务
     */
    private void parseResponse(XmlNode xmltree, Request request) {
        // Success is a missing error-code or an error-code of "200". Any other value is completed
        // as its number, and a non-numeric one throws and becomes 500 in handleResponse.
        if (xmltree == null) {
            request.complete(500, null);
        } else {
            final String errorCode = xmltree.getAttribute("error-code");
            

            if (errorCode == null)
            {
                request.complete(200, null);
                return;
            }
            if(!"200".equals(errorCode))
            {
            	request.complete(Integer.parseInt(errorCode), null);
            	return;
            }
            request.complete(200, null);
        }
    }

    /**
     * 处理AMS配置[204]的响应数据，并在开机画面版本变化时更新图片列表。
     * @param xmltree 代表AMS配置[204]的响应数据
     * @param request 与指定的响应数据相对应的事务
     */
    private void parseAmsData(XmlNode xmltree, Request request) {
        // A null tree completes with 500. Otherwise the AmsData stored as "ams_data" under kind 8
        // is updated, or a new one when none is stored, so sections missing from this reply keep
        // their earlier values.
        if ((xmltree == null)) {
            request.complete(500, null);
        } else {
            AmsData amsData = new AmsData();
            final AmsData result = (AmsData) core
                    .findAccount("ams_data",
                            8);
            boolean needUpdate = false;

            if (result != null) {
                amsData = result;
            }

            // applications stores the node itself, its version and the Request's ams_source
            // parameter; news stores only its version. Either one marks the AmsData to be saved at
            // the end.
            XmlNode node = xmltree.getChild("applications", false);

            if (node != null) {
                needUpdate = true;
                amsData.applications = node;
                amsData.keyValue = node.getAttribute("version");
                amsData.keyName = (String) request.getParam("ams_source");
            }
            node = xmltree.getChild("news",
                    false);
            if (node != null) {
                needUpdate = true;
                amsData.keyType = node.getAttribute("version");
            }

            boolean needUpdatePicture = false;
            // From here node is the screen element. The picture rebuild below reads its children,
            // and needUpdatePicture can only become true when this element exists.
            node = xmltree.getChild("screen", false);

            if (node != null) {
                final String version = ((node.getAttribute("version")));
                final String _version = core
                        .getSetting(19);

                // Pictures are rebuilt only when the screen version differs from setting 19; a
                // screen element without a version never triggers a rebuild. setStatusTag(19,
                // version) runs before any picture is processed.
                if ((version != null) && !version.equals(_version)) {
                    core.setStatusTag(19, version);
                    needUpdatePicture = true;
                }
            }

            if (needUpdatePicture == true) {
                // The previous picture state is dropped first: setMode(19) is called and the four
                // picture keys under kind 10 are removed before new ones are written.
                core.setMode(19);
                core.removeAccount("totalCount", 10);
                core.removeAccount("currentIndex", 10);
                core.removeAccount("showPicture", 10);
                core.removeAccount("nextPicture", 10);

                final XmlNode[] properties = node.getChildren();

                if (properties != null) {
                    // totalCount counts every screen child, expired ones included, so it can
                    // exceed the number of SettingEntry items stored below.
                    core.addAccount(new KeyValue("totalCount", String
                            .valueOf(properties.length)), 10);

                    if (properties.length > 0) {
                        int i = 0;

                        for (int index = 0; index < properties.length; index++) {
                            final XmlNode property = properties[index];
                            // Each child must contain begin, end and pic elements. A missing one
                            // throws a NullPointerException, which handleResponse reports as 500,
                            // with totalCount and any earlier entries already stored.
                            final XmlNode bt = property
                                    .getChild("begin", false);
                            final XmlNode ed = properties[index].getChild("end",
                                    false);
                            final XmlNode pic = properties[index].getChild("pic",
                                    false);
                            final String url = pic.value;
                            final String endString = ed.value;
                            // The comparisons below read year, month, day, hour and minute from
                            // s[0] to s[4] of the parsed end time.
                            final String[] s = CommonUtils
                                    .parseDateTimeRange(endString);
                            final Calendar ca = Calendar.getInstance();
                            final int year = ca.get(Calendar.YEAR);
                            // Calendar.MONTH counts from 0, so 1 is added to compare it with the
                            // month as written in the end time.
                            final int month = ca.get(Calendar.MONTH) + 1;
                            final int day = ca.get(Calendar.DAY_OF_MONTH);
                            final int hour = ca.get(Calendar.HOUR_OF_DAY);
                            final int minute = ca.get(Calendar.MINUTE);
                            /* !图片的结束时间是否已过 */
                            boolean result2 = false;

                            // A picture is expired only when the current time is strictly later
                            // than its end, compared field by field down to the minute, with
                            // seconds ignored. On the same day with an end of 10:30, the picture
                            // is still live at 10:30 and expired at 10:31.
                            if (year > Integer.valueOf(s[0]).intValue()) {
                                result2 = true;
                            } else if (year == Integer.valueOf(s[0])
                                    .intValue()) {
                                if (month > Integer.valueOf(s[1])
                                        .intValue()) {
                                    result2 = true;
                                } else if (month == Integer
                                        .valueOf(s[1]).intValue()) {
                                    if (day > Integer.valueOf(
                                            s[2]).intValue()) {
                                        result2 = true;
                                    } else if (day == Integer
                                            .valueOf(s[2]).intValue()) {
                                        if (hour > Integer.valueOf(
                                                s[3]).intValue()) {
                                            result2 = true;
                                        } else if (hour == Integer
                                                .valueOf(
                                                        s[3])
                                                .intValue()) {
                                            if (minute > Integer
                                                    .valueOf(
                                                            s[4])
                                                    .intValue()) {
                                                result2 = true;
                                            }
                                        }
                                    }
                                }
                            }

                            // Live pictures are stored under kind 19, keyed by their 1-based
                            // position among all screen children, so expired ones leave gaps. If
                            // child 1 is expired and 2, 3 and 4 are live, keys "2", "3" and "4"
                            // are stored.
                            if (result2 == false) {
                                final SettingEntry picItem = new SettingEntry(
                                        String.valueOf(index + 1));

                                picItem.name = bt.value;
                                picItem.token = endString;
                                picItem.url = url;
                                core.addAccount(picItem,
                                        19);

                                /* !取出最新图像信息并且显示 */
                                if ((i == 0) || (i == 1)) {
                                    // Only the first two live pictures are downloaded now, as type
                                    // 244 requests with object "showPicture" and then
                                    // "nextPicture"; the first also sets currentIndex. In the
                                    // example above, currentIndex is "2", picture 2 is fetched as
                                    // showPicture, picture 3 as nextPicture, and picture 4 is only
                                    // stored.
                                    if (i == 0) {
                                        core.addAccount(
                                                new KeyValue(
                                                        "currentIndex",
                                                        String
                                                                .valueOf(index + 1)),
                                                10);
                                    }

                                    // Each download gets its own Request bound to the core. This
                                    // method does not wait for it, and the outer Request is
                                    // completed with 200 whatever the downloads return.
                                    final Request pthRequest = new Request(
                                            244,
                                            core);

                                    pthRequest
                                            .setParam(
                                                    "object",
                                                    (i == 0) ? "showPicture"
                                                            : "nextPicture");
                                    core.sendRequest(
                                            244, url,
                                            (Hashtable) null, "GET",
                                            (byte[]) null, pthRequest);
                                    i++;
                                }
                            }
                        }
                    }
                }
            }
            
            // The AmsData is saved only when applications or news was present; a reply with only a
            // screen element changes picture state without rewriting kind 8.
            if (needUpdate) {
                core.addAccount(amsData, 8);
            }

            request.complete(200, null);
        }
    }

    /**
     * 处理获取短信未读条数[237]的响应数据。
     * @param xmltree 代表获取短信未读条数[237]的响应数据
     * @param behavior 与指定的响应数据相对应的事务
     */
    private static void parseMessageCounts(XmlNode xmltree,
            Request behavior) {
        if ((xmltree == null)) {
            behavior.complete(500, null);
        } else {
            // Each child of the root is one title. Its id, name and msgcount attributes fill
            // codes, names and conts at the same index, and its own children become rows of
            // [value, code attribute].
            final XmlNode[] titles = xmltree.getChildren();
            // A tree without a children array throws here and ends in 500 through handleResponse.
            // A tree with zero children completes with 200 and the SmsData as freshly constructed.
            final int amount = titles.length;
            final SmsData smsData = new SmsData();

            if (amount > 0) {
                final String[] names = new String[amount];
                final String[] codes = new String[amount];
                final String[] conts = new String[amount];

                for (int index = 0; index < titles.length; index++) {
                    final XmlNode[] records = titles[index].getChildren();
                    final String[][] rows = new String[records.length][2];

                    if (titles[index] != null) {
                        codes[index] = titles[index].getAttribute("id");

                        if (records.length > 0) {
                            for (int j = 0; j < records.length; j++) {
                                rows[j][0] = records[j].value;
                                rows[j][1] = records[j].getAttribute("code");
                            }

                            // records is replaced by each title that has rows, so after the loop
                            // it holds the rows of the last such title; a title with no rows
                            // leaves the previous value in place.
                            smsData.records = rows;
                        }

                        names[index] = titles[index].getAttribute("name");
                        conts[index] = titles[index]
                                .getAttribute("msgcount");
                    }

                    // titles and contents are set to the same two arrays on every pass, so the
                    // value after the loop equals a single assignment made after it.
                    smsData.titles = names;
                    smsData.contents = conts;
                }
            }

            behavior.complete(200, smsData);
        }
    }

    /**
     * 处理获得公信分类[205]的响应数据。
     * @param xmltree 代表获得公信分类[205]的响应数据
     * @param behavior 与指定的响应数据相对应的事务
     */
    private void parseGroupCategories(XmlNode xmltree,
            Request behavior) {
        if (xmltree == null) {
            behavior.complete(500, null);
        } else {
            // The group-category element is required. Without it prop is null and the next call
            // throws, which handleResponse reports as 500.
            final XmlNode prop = xmltree.getChild("group-category", false);
            final String version = prop.getAttribute("version");
            final XmlNode[] properties = prop.getChildren();
            // The array keeps one slot per child, so children with a missing or empty id leave
            // null slots in the stored result.
            ContactGroup[] groupCategories = new ContactGroup[properties.length];

            for (int i = 0; i < properties.length; i++) {
                if (properties[i] != null) {
                    final String id = properties[i].getAttribute("id");
                    final String value = properties[i].getAttribute("value");

                    if ((id != null) && !("".equals(id))) {
                        // A missing value becomes "". Labels under a category follow the same id
                        // rule: a label with no id or an empty id is skipped, not stored as an
                        // empty entry.
                        groupCategories[i] = new ContactGroup(id,
                                (value == null) ? "" : value);

                        final XmlNode rootNode = properties[i];
                        final ContactGroup category = groupCategories[i];
                        XmlNode[] labels = rootNode.getChildren();
                        ContactGroup label;

                        for (int j = 0; j < labels.length; j++) {
                            if (labels[j] != null) {
                                final String idStr = labels[j]
                                        .getAttribute("id");
                                final String valStr = labels[j]
                                        .getAttribute("value");

                                if ((idStr != null)
                                        && !(""
                                                .equals(idStr))) {
                                    label = new ContactGroup(idStr,
                                            (valStr == null) ? "" : valStr);
                                    category.addChild(label);
                                }
                            }
                        }
                    }
                }
            }
            // The whole array replaces kind 11, and its version is recorded with setStatusTag(11,
            // ...) before the Request completes with no result object.
            core.setAccounts(groupCategories,11);
            core.setStatusTag(11,version);

            behavior.complete(200, null);
        }
    }

    /**
     * 处理获取联系人信息[356]的响应数据。
     * 
     * @param xmltree
     *            代表获取联系人信息[356]的响应数据
     * @param behavior
     *            与指定的响应数据相对应的事务
     */
    private static void parseBuddyList(XmlNode xmltree,
            Request behavior) {
        // A null tree, a null children array and an empty one all complete with 200 and a null
        // list, so callers must treat null as an empty list, not as an error.
        Contact2[] buddyList = null;
        XmlNode[] properties;

        if ((xmltree != null)
                && ((properties = xmltree.getChildren()) != null)
                && (properties.length > 0)) {
            buddyList = new Contact2[properties.length];

            for (int i = 0; i < properties.length; i++) {
                // Each child becomes one Contact2 built from uid, with sid as the SIP URI, name as
                // the local name, and friendcount stored in alias.
                buddyList[i] = new Contact2(properties[i]
                        .getAttribute("uid"));

                properties[i].getAttribute("type");

                buddyList[i].setSipUri(properties[i].getAttribute("sid"));
                buddyList[i].setLocalName(properties[i]
                        .getAttribute("name"));
                buddyList[i].alias = properties[i]
                        .getAttribute("friendcount");
            }
        }

        behavior.complete(200, buddyList);
    }

    /**
     * 处理获取联系人资料响应[358]数据。
     * 
     * @param xmltree
     *            代表获取联系人资料的响应数据
     * @param behavior
     *            与指定的响应数据相对应的事务
     */
    private static void parseContacts(XmlNode xmltree, Request behavior) {
        // A null tree returns without completing the Request, while a reply with no children
        // completes with 200 and a null array.
        if (xmltree == null) {
            return;
        } else {
            final XmlNode[] nodes = xmltree.getChildren();
            Contact2[] contacts = null;
            if (nodes != null && nodes.length > 0) {
                contacts = new Contact2[nodes.length];
                for (int i = 0; i < nodes.length; i++) 
                {
                    // The mapping matches parseBuddyList except that no alias is set.
                    contacts[i] = new Contact2(nodes[i].getAttribute("uid"));
                    contacts[i].setSipUri(nodes[i].getAttribute("sid"));
                    contacts[i].setLocalName(nodes[i].getAttribute("name"));
                }
            }
            behavior.complete(200, contacts);
        }
    }

    /**
     * 处理设置昵称[230]的响应数据。
     * 
     * @param xmltree
     *            代表设置昵称的响应数据
     * @param behavior
     *            与指定的响应数据相对应的事务
     */
    private void parseSetNickName(XmlNode xmltree,
            Request behavior) {
        if (xmltree == null) {
            behavior.complete(500, null);
            return;
        }

        // The result passed with the code is the ssic2 attribute, which is also stored as
        // nickname2 on the core's presence.
        String code = xmltree.getAttribute("error-code");
        String nickName = xmltree.getAttribute("ssic2");

        // The Request is completed only when error-code is non-blank, and the presence is updated
        // for any such code, not only 200; a blank code leaves both untouched. Completion comes
        // before the presence is changed and stored under kind 9.
        if (!CommonUtils.isBlank(code)){
            behavior.complete(Integer.parseInt(code), nickName);

            UserInfo presence = core.presence;

            presence.nickname2 = nickName;
            core.addAccount(presence, 9);	
        }
    }

    /**
     * 解析下载头像[218]的响应数据
     * @param xmltree 代表下载头像[218]的响应数据
     * @param request 与指定的响应数据相对应的事务
     */
    private void parseDownloadPortrait(XmlNode xmltree, Request request) {
        // Only a root of type "results" is handled. Any other root returns without completing the
        // Request, while a null tree completes with 500 at the end.
        if (xmltree != null)
        {
            if (!"results".equals(xmltree.type))
            {
                return;
            }
            final XmlNode error = xmltree.getChild("error", false);
            if (error != null)
            {
                String code = error.getAttribute("code");
                String msg = error.getAttribute("user-msg");
                // An error element ends the call only for code 400, 500, or a missing code, which
                // is reported as 506, and the user-msg text goes along as the result. Any other
                // error code falls through to the pic-certificate check.
                if (code == null || code.trim().equals("400") || code.trim().equals("500"))
                {
                    if (code == null || "".equals(code.trim()))
                        code="506";
                    request.complete(Integer.parseInt(code),msg);
                    return;
                }
            }
            final XmlNode pic = xmltree.getChild("pic-certificate", false);
            if (pic != null)
            {
                String retryText=pic.getAttribute("id");
                String porid = pic.getAttribute("pic");
                // Both id and pic must be non-blank. pic is Base64-decoded into the data of a
                // NumberedPacket, which becomes the result, and id is kept on the core's presence
                // as avatarUrl. A pic-certificate missing either one completes with 500.
                if (retryText != null && retryText.trim().length() > 0
                        && porid != null && porid.trim().length() > 0) {
                    NumberedPacket packet=new NumberedPacket();
                    packet.data = MiscUtil.decodeBase64(porid);
                    core.presence.avatarUrl = retryText;
                    
                    request.complete(200, packet);
                    return;
                }
                request.complete(500, null);
                return;
            }
        }
        // Reached with a null tree, or with a results root that has neither a terminating error
        // nor a pic-certificate.
        request.complete(500, null);
    }
}
