/*
 * Builds and sends HTTP requests to configuration, profile, portrait, search, feedback and
 * error-log services through a shared ClientCore. Each method reads a base URL from a KeyValue
 * stored in the core (via findAccount), takes its inputs from the caller's Request parameters or
 * the core's presence data, and assembles an XML, form or empty body plus a header table. It then
 * hands everything to core.sendRequestText, or core.sendRequest for byte bodies, tagged with a
 * fixed numeric request code and usually the caller's Request as listener. The only state is the
 * core reference. Each call stands alone, but the needed URLs must already be stored in the core.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServerRequests {
    /**
     * Core module every request goes through; it supplies stored settings, presence data and the
     * send methods, and is set once in the constructor.
     */
    private ClientCore core;

    /**
     * Rejects a null core up front, so later methods can dereference core without checking it.
     */
    protected ServerRequests(ClientCore instance) {
        if (instance == null) {
            throw new IllegalArgumentException("Need core module instance!");
        }
        this.core = instance;
    }

    /**
     * Posts a config query to the server base URL with request code 201. Unless the client type is
     * Android, the body carries the locally stored servers, service-no and parameters versions.
     * Precondition: a KeyValue must be stored under SERVER_BASE_URL, since its value is cast and
     * read without a null check.
     */
    public final void getServerConfig(String platform, String version, Request listener) {
        String serverVer;
        String servicenoVer;
        String paramsVer;
        String baseUrl = "/mnav/getsystemconfig.aspx";

        // Android clients always report "-1" for all three versions. The non-Android branch below
        // replaces these defaults.
        serverVer = paramsVer = servicenoVer = "-1";
        // The client type comes from the listener's "client_type" parameter and defaults to "J2ME"
        // when absent. The Android check ignores case, so "android" also matches.
        String client_type = (String) listener.getParam("client_type");
        if (client_type == null) {
            client_type = "J2ME";
        }
        boolean isAndroid = client_type
                .equalsIgnoreCase("Android");
        if (!isAndroid) {
            StorableItem l;
            // versions that are not stored locally stay null
            serverVer = paramsVer = servicenoVer = null;
            // Each version is read from its KeyValue only when findAccount returns an item for
            // that key; a version with nothing stored stays null.
            if (core.findAccount(Constants.CONFIG_SERVERS_VERSION, 10) != null) {
                l = core.findAccount(Constants.CONFIG_SERVERS_VERSION, 10);
                serverVer = ((KeyValue) l).value;
            }
            if (core.findAccount(Constants.CONFIG_SERVICE_NO_VERSION, 10) != null) {
                l = core.findAccount(Constants.CONFIG_SERVICE_NO_VERSION, 10);
                servicenoVer = ((KeyValue) l).value;
            }
            if (core.findAccount(Constants.CONFIG_PARAMETERS_VERSION, 10) != null) {
                l = core.findAccount(Constants.CONFIG_PARAMETERS_VERSION, 10);
                paramsVer = ((KeyValue) l).value;
            }
        }
        // Starts the XML body. For example, type "J2ME", version "2.1" and platform "P" give
        // <config><client type="J2ME" version="2.1" platform="P"/>.
        String configString = MiscUtil.joinStrings(new String[] {
                new StringBuffer().append("<config><client type=\"").append(client_type)
                        .append("\" version=\"").toString(),
                version, "\" platform=\"", platform, "\"/>"
        });
        // When presence.sequence equals 3, the request goes to the getnetsystemconfig path instead
        // and may carry a user element identifying the account.
        if (core.presence.sequence == 3) {
            String sipUri = ((ContactInfo2) core.presence).statusText;
            String mobileNo = core.presence.getMobile();
            baseUrl = "/mnav/getnetsystemconfig.aspx";

            // A mobile number whose trimmed length is exactly 11 wins, and the untrimmed value is
            // written as mobile-no. Otherwise a non-blank statusText is written as sid. If neither
            // holds, no user element is added.
            if (mobileNo != null && (mobileNo.trim().length() == 11)) {
                configString = MiscUtil.joinStrings(new String[] {
                        configString, "<user mobile-no=\"", mobileNo, "\"/>"
                });
            } else if (sipUri != null && sipUri.trim().length() > 0) {
                configString = MiscUtil.joinStrings(new String[] {
                        configString, "<user sid=\"", sipUri, "\"/>"
                });
            }

        }
        // Closes the body with the three version elements, an empty credential element and
        // </config>, in that fixed order.
        configString = MiscUtil.joinStrings(new String[] {
                configString, "<servers version=\"", serverVer,
                "\"/><service-no version=\"", servicenoVer,
                "\"/><parameters version=\"", paramsVer,
                "\"/><credential/>", "</config>"
        });
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "text/xml");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Accept-Language", "zh-cn");
        StorableItem serverItem = this.core
                .findAccount(Constants.SERVER_BASE_URL, 10);
        this.core
                .sendRequestText(
                        201,
                        MiscUtil.joinStrings(new String[] {
                                "http://",
                                ((KeyValue) serverItem).value,
                                baseUrl }),
                        headers, "POST", configString, listener);
    }

    /**
     * Sends a config query with request code 203 and the same URL rules as getServerConfig. The
     * body has the client element, the optional user element and an empty credential element, but
     * no version elements.
     */
    public final void getCredentialConfig(String platform, String version,
            Request listener) {
        String baseUrl = "/mnav/getsystemconfig.aspx";
        String configString = null;

        // Unlike getServerConfig, the client type here comes from core.ownMobile, with the same
        // "J2ME" fallback when it is null.
        String client_type = this.core.ownMobile;
        if (client_type == null) {
            client_type = "J2ME";
        }

        configString = MiscUtil.joinStrings(new String[] {
                new StringBuffer().append("<config><client type=\"").append(client_type)
                        .append("\" version=\"").toString(),
                version, "\" platform=\"", platform, "\"/>"
        });

        if (core.presence.sequence == 3) {
            String sipUri = ((ContactInfo2) this.core.presence).statusText;
            String mobileNo = this.core.presence.getMobile();
            baseUrl = "/mnav/getnetsystemconfig.aspx";

            if (mobileNo != null && (mobileNo.trim().length() == 11)) {
                configString = MiscUtil.joinStrings(new String[] {
                        configString, "<user mobile-no=\"", mobileNo, "\"/>"
                });
            } else if (sipUri != null && sipUri.trim().length() > 0) {
                configString = MiscUtil.joinStrings(new String[] {
                        configString, "<user sid=\"", sipUri, "\"/>"
                });
            }
        }
        // Only <credential/> is appended after the client and user elements, so the server sees a
        // request for credentials alone.
        configString = MiscUtil.joinStrings(new String[] {
                configString, "<credential/>", "</config>"
        });

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "text/xml");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Accept-Language", "zh-cn");

        StorableItem eisf2 = this.core
                .findAccount(Constants.SERVER_BASE_URL, 10);

        this.core
                .sendRequestText(
                        203,
                        MiscUtil.joinStrings(new String[] {
                                "http://", ((KeyValue) eisf2).value,
                                baseUrl }),
                        headers, "POST", configString, listener);
    }

    /**
     * Posts a form-encoded profile update with request code 202 to the stored NICK_UPDATE_URL,
     * used as the full URL.
     */
    public final void setProfile(Request listener) {
        String nickName = (String) listener.getParam("nick name");
        String gender = (String) listener.getParam("gender");

        StringBuffer strBuf = new StringBuffer();
        strBuf.append("NickName=");
        // A missing parameter leaves its field empty rather than dropping it. For example, nick
        // "Tom" and no gender give NickName=Tom&Gender=&RequestSource=... . Values are appended
        // exactly as given; nothing here encodes them.
        if (nickName != null) {
            strBuf.append(nickName);
        }

        strBuf.append("&Gender=");
        if (gender != null) {
            strBuf.append(gender);
        }

        // The rest of the form is a fixed tail, the same on every call, ending with an empty
        // OemTag.
        strBuf
                .append("&RequestSource=Client.Mobile.Java.&ExternalOrderFlag=01000000000000000000000000000000&SendSuccessNotifySms=false&OemTag=");

        Hashtable headers = new Hashtable();
        headers.put("Content-Type",
                "application/x-www-form-urlencoded;charset=utf-8");

        KeyValue eisf = (KeyValue) this.core.findAccount(
                Constants.NICK_UPDATE_URL, 10);
        String urlBase = eisf.value;

        this.core.sendRequestText(202, urlBase, headers, "POST", strBuf
                .toString(), listener);
    }

    /**
     * Fetches group categories with a GET (request code 205) to the stored GROUP_CATEGORY_URL plus
     * /nav/GetGroupCategory.aspx. It sends no headers and an empty body.
     */
    public final void getGroupCategories(Request listener) {
        // The version is always "0" here, so the query never carries a cached category version.
        String version = "0";

        Hashtable headers = new Hashtable();

        KeyValue eisf = (KeyValue) this.core.findAccount(
                Constants.GROUP_CATEGORY_URL, 10);
        this.core.sendRequestText(205, new StringBuffer().append(
                eisf.value).append("/nav/GetGroupCategory.aspx?version=")
                .append(version).toString(), headers, "GET", "", listener);
    }

    /**
     * Posts one of two XML queries with request code 204, chosen by the Integer "object"
     * parameter. A value of 1 builds a screen-config query to SCREEN_CONFIG_URL. Anything else,
     * including a missing parameter, builds an AMS query to AMS_BASE_URL plus getamsconfig.aspx.
     * Both carry an ssic cookie taken from presence.name.
     */
    public final void getAmsConfig(Request listener) {
        String uri = null;
        String data = null;

        String platform = (String) listener.getParam("platform");
        Integer obj = (Integer) listener.getParam("object");
        String client_uid = (String) listener
                .getParam("user id");
        String client_type = (String) listener
                .getParam("client_type");
        String client_version = (String) listener
                .getParam("client_version");

        StorableItem eisfOemtag = (StorableItem) this.core
                .findAccount("oem_tag", 10);
        // With no stored "oem_tag" item the oemtag attribute is sent empty rather than omitted.
        String oemtag = "";
        if (eisfOemtag != null) {
            oemtag = ((KeyValue) eisfOemtag).value;
        }

        if ((obj != null) && (obj.intValue() == 1)) {
            // Setting 19 supplies the screen version. A null or empty setting becomes "0", and so
            // does a missing "totalBuddySize" item for buddycount.
            String ssv = this.core.getSetting(19);
            if ((ssv == null) || ("".equals(ssv))) {
                ssv = "0";
            }
            StorableItem eisfCount = (StorableItem) this.core
                    .findAccount("totalBuddySize", 10);
            String totalBuddySize = "0";
            if (eisfCount != null) {
                totalBuddySize = ((KeyValue) eisfCount).value;
            }

            StorableItem eisf = this.core.findAccount(
                    Constants.SCREEN_CONFIG_URL, 10);
            uri = ((KeyValue) eisf).value;

            // Resulting body shape: <config><client type=.. version=.. platform=..
            // oemtag=../><user uid=.. buddycount=../><screen version=../></config>. The "user id"
            // parameter is appended as given.
            data = MiscUtil.joinStrings(new String[] { "<config>",
                    new StringBuffer().append("<client type=\"")
                            .append(client_type).append("\" version=\"")
                            .toString(),
                    client_version, "\" platform=\"", platform,
                    "\" oemtag=\"", oemtag,
                    new StringBuffer().append("\"/><user uid=\"")
                            .append(client_uid).toString(),
                    "\" buddycount=\"", totalBuddySize,
                    new StringBuffer().append("\"/><screen version=\"")
                            .append(ssv).toString(),
                    "\"/></config>" });

        } else {
            StorableItem eisf = this.core.findAccount(
                    Constants.AMS_BASE_URL, 10);
            String urlBase = ((KeyValue) eisf).value;

            // The stored AMS base is joined directly to getamsconfig.aspx, so it must end with a
            // path separator.
            uri = new StringBuffer().append(urlBase)
                    .append("getamsconfig.aspx").toString();

            String amsver = "0";
            String newsver = "0";
            // Cached AMS data is looked up under "ams_data" with 8 as the second argument, unlike
            // the 10 used elsewhere. Its keyValue feeds amsversion and its keyType feeds
            // newsversion, and each falls back to "0" when missing.
            AmsData data_ = (AmsData) this.core.findAccount(
                    "ams_data", 8);
            if (data_ != null) {
                if (data_.keyValue != null) {
                    amsver = data_.keyValue;
                }
                if (data_.keyType != null) {
                    newsver = data_.keyType;
                }
            }
            data = MiscUtil.joinStrings(new String[] {
                    "<config amsversion=\"", amsver, "\" newsversion=\"",
                    newsver, new StringBuffer().append("\"><client type=\"")
                            .append(client_type).append("\" version=\"")
                            .toString(),
                    client_version, "\" platform=\"", platform, "\"/></config>"
            });
        }

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "text/xml");
        // The cookie is built from presence.name at send time, so it reflects whatever session
        // value the core holds at that moment.
        String cookie = new StringBuffer().append("ssic=").append(
                this.core.presence.name).toString();
        headers.put("Cookie", cookie);

        this.core.sendRequestText(204, uri, headers, "POST", data, listener);
    }

    /**
     * Posts a paged message-config query to the AMS base URL plus getMsgConfig.aspx. It reuses
     * request code 204 and the same ssic cookie as getAmsConfig.
     */
    public final void getMsgConfig(Request listener) {
        StorableItem eisf = (StorableItem) this.core
                .findAccount(Constants.AMS_BASE_URL, 10);
        String urlBase = ((KeyValue) eisf).value;

        String client_type = (String) listener
                .getParam("client_type");
        String client_version = (String) listener
                .getParam("client_version");
        String platform = (String) listener.getParam("platform");

        // A missing tab_id or page_index becomes an empty attribute. page_size has no such
        // fallback and goes to joinStrings as whatever the parameter holds, null included.
        String tab_id = (String) listener.getParam("tab_id") != null ? (String) listener
                .getParam("tab_id")
                : "";
        String page_index = (String) listener
                .getParam("page_index") != null ? (String) listener
                .getParam("page_index") : "";

        String page_size = (String) listener.getParam("page_size");

        String data = MiscUtil.joinStrings(new String[] {
                new StringBuffer().append("<args><client type=\"").append(
                        client_type).append("\" version=\"").toString(),
                client_version, "\" platform=\"", platform,
                "\"/><tab id=\"", tab_id, "\" pageindex=\"", page_index,
                "\" pagesize=\"", page_size, "\"/></args>"
        });

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "text/xml");
        String cookie = new StringBuffer().append("ssic=").append(
                this.core.presence.name).toString();
        headers.put("Cookie", cookie);

        this.core.sendRequestText(204,
                new StringBuffer().append(urlBase).append("getMsgConfig.aspx")
                        .toString(), headers, "POST", data, listener);
    }

    /**
     * Plain GET of a caller-supplied URL with no headers and an empty body, request code 207.
     */
    public final void fetchUrl(String urlString, Request listener) {
        Hashtable headers = new Hashtable();
        this.core.sendRequestText(207, urlString, headers, "GET", "", listener);
    }

    /**
     * Runs a search as a GET (request code 216) against SEARCH_URL. Only the keyword is
     * URL-encoded. For example, keyword "a b" and count "10" give base?T=a%20b or a+b, depending
     * on urlEncode, then &p1=10&p2=S. p2 is always "S".
     */
    public final void getSearchResult(String keyword, String countPerPage,
            Request listener) {
        Hashtable headers = new Hashtable();

        KeyValue eisf = (KeyValue) this.core.findAccount(Constants.SEARCH_URL,
                10);
        this.core.sendRequestText(216, new StringBuffer().append(
                eisf.value).append("?T=").append(MiscUtil.urlEncode(keyword)).append("&p1=")
                .append(countPerPage).append("&p2=").append("S").toString(),
                headers, "GET", "", listener);
    }

    /**
     * Posts user feedback with request code 217 and a null listener, so no caller is handed a
     * response for this request.
     */
    public final void sendFeedback(String title, String content) {
        // Title and content go inside CDATA sections so they are not parsed as markup. The
        // single-element joinStrings call only passes the already-built string through.
        String data = MiscUtil.joinStrings(new String[] {
                new StringBuffer().append("<feedback><title><![CDATA[").append(
                        title).append("]]></title><content><![CDATA[").append(
                        content).append("]]></content></feedback>").toString()
        });

        Hashtable headers = new Hashtable();

        // The feedback_domain header takes one of two fixed values, chosen by whether
        // presence.sequence equals 3, the same test the config requests use.
        if (this.core.presence.sequence == 3) {
            headers.put("feedback_domain", "service.example");
        } else {
            headers.put("feedback_domain", "127.0.0.2");
        }
        // The session value and the presence statusText travel as custom headers here rather than
        // as a cookie.
        headers.put("ssic", this.core.presence.name);
        headers.put("prinofenId", ((ContactInfo2) this.core.presence).statusText);

        headers.put("productVesion", "text/xml");
        headers.put("actionType", "1");

        KeyValue eisf = (KeyValue) this.core
                .findAccount(Constants.FEEDBACK_URL, 10);

        this.core.sendRequestText(217, eisf.value, headers, "POST", data, null);
    }

    /**
     * Requests a mobile code with a GET (request code 218) to MOBILE_CODE_URL plus a fixed
     * algorithm query. A null or blank stored URL makes the method return without sending and
     * without notifying the listener.
     */
    public final void getMobileCode(Request listener) {
        KeyValue eisf = (KeyValue) this.core.findAccount(
                Constants.MOBILE_CODE_URL, 10);
        String linkUrl = eisf.value;
        if ((linkUrl == null) || (linkUrl.trim().equals(""))) {
            return;
        }
        String data = "";

        Hashtable headers = new Hashtable();

        // Content-Length is set explicitly to 0 to match the empty body passed below.
        headers.put("Content-Length", "0");
        headers.put("Accept-Language", "zh-cn");

        this.core.sendRequestText(218, new StringBuffer().append(linkUrl).append(
                "?algorithm=picc-MobileCode").toString(), headers, "GET", data,
                listener);
    }

    /**
     * Uploads collected error records as XML with request code 218, the same code getMobileCode
     * uses. Nothing is sent when no URL is stored under ERROR_LOG_URL or when CallStatistics
     * reports no ordered records.
     */
    public final void sendErrorLog(Request listener) {
        StorableItem eisf = this.core.findAccount(
                Constants.ERROR_LOG_URL, 10);
        String url = null;
        if (eisf != null) {
            KeyValue keyValue = (KeyValue) eisf;
            url = keyValue.value;
        }
        if (CommonUtils.isBlank(url)) {
            return;
        }

        StringBuffer buffer = new StringBuffer();
        boolean hasRecorded = CallStatistics.hasOrderedRecords();

        if (hasRecorded) {

            // The root element takes its platform from core.ownUri, its uid from the presence
            // mobile and its client-version from core.ownName. None of the values are escaped
            // here.
            buffer.append("<errors platform=\"");
            buffer.append(this.core.ownUri).append("\" ");
            buffer.append("uid=\"").append(this.core.presence.getMobile());
            buffer.append("\" ");
            buffer.append("client-version=\"").append(this.core.ownName)
                    .append("\">");

            // Each record becomes one <error/> element with fid, tid, value and memo taken from
            // label, address, number and extra. Records keep the order the enumeration returns.
            Enumeration errorRecords = CallStatistics.getOrderedRecords();
            while (errorRecords.hasMoreElements()) {
                ErrorEntry record = (ErrorEntry) errorRecords.nextElement();
                buffer.append("<error ");
                buffer.append("fid=\"").append(record.label).append("\" ");
                buffer.append("tid=\"").append(record.address).append("\" ");
                buffer.append("value=\"").append(record.number).append("\" ");
                buffer.append("memo=\"").append(record.extra).append("\" ");
                // The time attribute is computed by CommonUtils.formatNowTime with three empty
                // arguments while the body is built, once per record, not taken from the record
                // itself.
                buffer.append("time=\"").append(
                        CommonUtils.formatNowTime("", "", "")).append("\">");
                buffer.append("</error>");
            }
            buffer.append("</errors>");

            String content = buffer.toString();

            Hashtable headers = new Hashtable();
            headers.put("Accept-Language", "zh-cn");
            headers.put("Credence ", "02.16");
            core.sendRequestText(218, url, headers, "POST", content, listener);
        }
    }

    /**
     * Uploads a group portrait as raw bytes through sendRequest (request code 338). The body is
     * the "p_file_body" bytes and the Content-Type is "p_file_type". The group "uri" is appended
     * to the query without encoding.
     */
    public final void setGroupPortrait(Request listener) {
        String groupUri = (String) listener
                .getParam("uri");
        StorableItem eisf = this.core.findAccount(
                Constants.GROUP_PORTRAIT_URL, 10);
        String baseUrl = ((KeyValue) eisf).value;

        String linkUrl = new StringBuffer().append(baseUrl).append(
                "setgroupportrait.aspx?group-uri=").append(groupUri).toString();

        // linkUrl always holds at least the fixed setgroupportrait.aspx text at this point, so
        // this check does not stop the upload.
        if ((linkUrl == null) || (linkUrl.trim().length() <= 0)) {
            return;
        }
        String contentType = (String) listener
                .getParam("p_file_type");

        byte[] fileBody = (byte[]) listener
                .getParam("p_file_body");

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", contentType);

        String cookie = new StringBuffer().append("ssic=").append(
                this.core.presence.name).toString();
        headers.put("Cookie", cookie);

        this.core.sendRequest(338, linkUrl, headers, "POST", fileBody,
                listener);
    }

    /**
     * Fetches a group portrait with a GET (request code 339) to GROUP_PORTRAIT_URL plus a query.
     * The group uri and the session value are URL-encoded, while Size is appended as given. Accept
     * is set to "p_file_type".
     */
    public final void getGroupPortraitUrl(Request listener) {
        String data = "";

        String contentType = (String) listener
                .getParam("p_file_type");
        String uri = (String) listener.getParam("uri");
        String size = (String) listener.getParam("p_size");

        StorableItem eisf = this.core.findAccount(
                Constants.GROUP_PORTRAIT_URL, 10);
        String baseUrl = ((KeyValue) eisf).value;

        String linkUrl = new StringBuffer().append(baseUrl).append("?Uri=").append(
                MiscUtil.urlEncode(uri)).append("&c=").append(
                MiscUtil.urlEncode(this.core.presence.name)).append("&Size=")
                .append(size).toString();

        Hashtable headers = new Hashtable();

        headers.put("Accept", contentType);
        this.core.sendRequestText(339, linkUrl, headers, "GET", data, listener);
    }

    /**
     * Uploads the user's own portrait bytes through sendRequest (request code 340). A "location"
     * parameter, when present, replaces the stored PORTRAIT_URL as the base, and setportrait.aspx
     * is appended in either case.
     */
    public final void setPortrait(Request listener) {
        String contentType = (String) listener
                .getParam("p_file_type");
        byte[] fileBody = (byte[]) listener
                .getParam("p_file_body");
        String baseUrl = null;

        if (listener.getParam("location") == null) {
            KeyValue eisf = (KeyValue) this.core.findAccount(
                    Constants.PORTRAIT_URL, 10);
            baseUrl = eisf.value;
        } else {
            baseUrl = (String) listener.getParam("location");
        }
        // The final upload URL is also written back onto the request under "uri" before the send,
        // so it travels with the listener.
        listener.setParam("uri", new StringBuffer().append(baseUrl)
                .append("setportrait.aspx").toString());

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", contentType);

        String cookie = new StringBuffer().append("ssic=").append(
                this.core.presence.name).toString();

        headers.put("Cookie", cookie);

        this.core.sendRequest(340, new StringBuffer().append(baseUrl).append(
                "setportrait.aspx").toString(), headers, "POST", fileBody,
                listener);
    }

    /**
     * Fetches a portrait with a GET (request code 341). With no "location" parameter the URL is
     * built from PORTRAIT_URL, for example base getportrait.aspx?Uri=<encoded uri>&c=<encoded
     * session>&Size=96. With a "location" it is used unchanged as the whole URL, and uri and size
     * are ignored.
     */
    public final void getPortrait(Request listener) {
        String uri = (String) listener.getParam("uri");
        String contentType = (String) listener
                .getParam("p_file_type");
        String size = (String) listener.getParam("p_size");

        String linkUrl = null;
        if (listener.getParam("location") == null) {
            KeyValue eisf = (KeyValue) this.core.findAccount(
                    Constants.PORTRAIT_URL, 10);
            String baseUrl = eisf.value;
            linkUrl = new StringBuffer().append(baseUrl).append(
                    "getportrait.aspx?Uri=").append(MiscUtil.urlEncode(uri))
                    .append("&c=").append(MiscUtil.urlEncode(this.core.presence.name))
                    .append("&Size=").append(size).toString();
        } else {
            linkUrl = (String) listener.getParam("location");
        }

        Hashtable headers = new Hashtable();
        headers.put("Accept", contentType);

        this.core.sendRequestText(341, linkUrl, headers, "GET", "", listener);
    }

    /**
     * Deletes the user's portrait with a POST (request code 342) to PORTRAIT_URL plus
     * deletePortrait.aspx. It creates its own Request with a null second argument instead of
     * taking one from a caller.
     */
    public final void deletePortrait() {
        Request listener = new Request(342, null);
        Hashtable headers = new Hashtable();

        String cookie = new StringBuffer().append("ssic=").append(
                this.core.presence.name).toString();

        headers.put("Cookie", cookie);

        KeyValue eisf = (KeyValue) this.core.findAccount(
                Constants.PORTRAIT_URL, 10);
        String baseUrl = eisf.value;

        // The base URL is recorded on the request under "uri" before the emptiness check. An empty
        // or null base then returns without sending anything.
        listener.setParam("uri", baseUrl);
        if ((baseUrl == null) || (baseUrl.length() <= 0)) {
            return;
        }

        this.core.sendRequestText(342, new StringBuffer().append(baseUrl).append(
                "deletePortrait.aspx").toString(), headers, "POST", "", listener);
    }

    public final void getSsic(Request listener) {
        String contentType = "application/x-www-form-urlencoded; charset=utf-8";

        Object object = listener.getParam("imsi");
        String imsi = null;
        if (object != null) {
            // Any object is accepted as the imsi and turned into text with toString. With no
            // parameter, imsi stays null and StringBuffer.append writes the text "null" into the
            // attribute.
            imsi = object.toString();
        }

        String data = new StringBuffer().append("<credential imsi=\"").append(
                imsi).append("\"/>").toString();

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", contentType);

        KeyValue eisf = (KeyValue) this.core.findAccount(
                Constants.SERVER_BASE_URL, 10);
        String serverBase = eisf.value;
        String urlString = MiscUtil.joinStrings(new String[] {
                "http://", serverBase, "/mnav/GetSSIC2.aspx"
        });

        this.core.sendRequestText(230, urlString, headers, "POST", data, listener);
    }

    /**
     * Fetches recommendations with a GET (request code 356) to RECOMMENDATION_URL, passing the
     * URL-encoded session value as c.
     */
    public final void getRecommendations(Request listener) {
        String data = "";
        StorableItem eisf = (KeyValue) this.core.findAccount(
                Constants.RECOMMENDATION_URL, 10);
        String requestUrl = ((KeyValue) eisf).value;
        String count = (String) listener.getParam("count");

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "text/xml");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Accept-Language", "zh-cn");

        String uri = MiscUtil.joinStrings(new String[] {
                requestUrl, "?c=", MiscUtil.urlEncode(this.core.presence.name)
        });
        // count is optional and unencoded. For example, count "5" gives url?c=<session>&count=5,
        // and no count leaves just url?c=<session>.
        if (count != null) {
            uri = MiscUtil.joinStrings(new String[] {
                    uri, "&count=", count
            });
        }

        this.core.sendRequestText(356, uri, headers, "GET", data, listener);
    }

    /**
     * Fetches a user's info with a GET (request code 357) to USER_INFO_URL. The session value is
     * URL-encoded, but the "user id" parameter is appended as given.
     */
    public final void getUserInfo(Request listener) {
        String data = "";
        String userId = (String) listener
                .getParam("user id");

        StorableItem eisf = (KeyValue) this.core.findAccount(
                Constants.USER_INFO_URL, 10);
        String requestUrl = ((KeyValue) eisf).value;

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "text/xml");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Accept-Language", "zh-cn");

        String uri = MiscUtil.joinStrings(new String[] {
                requestUrl, "?c=", MiscUtil.urlEncode(this.core.presence.name), "&userid=",
                userId
        });

        this.core.sendRequestText(357, uri, headers, "GET", data, listener);
    }

    public final void getWeather(Request listener) {
        String cityId = (String) listener.getParam("city");

        StorableItem eisf = this.core.findAccount(
                Constants.WEATHER_URL, 10);
        String requestUrl = new StringBuffer().append(
                ((KeyValue) eisf).value).append("WeatherWithPrompt.aspx").toString();
        // Sending stops silently when no city is given or when the combined URL does not start
        // with "http". A stored base lacking a scheme is therefore skipped rather than sent.
        if ((requestUrl == null) || (!requestUrl.startsWith("http"))
                || (cityId == null)) {
            return;
        }

        requestUrl = new StringBuffer().append(requestUrl).append(
                "?CityCode=").append(cityId).toString();

        Hashtable headers = new Hashtable();
        headers.put("Cookie", new StringBuffer().append("ssic=").append(
                this.core.presence.name).toString());
        headers.put("Accept-Charset", "utf-8");
        headers.put("Accept-Language", "zh-cn");

        this.core.sendRequestText(206, requestUrl, headers, "GET", "", listener);
    }

    /**
     * Searches for buddies with a GET (request code 358). It returns without sending when
     * BUDDY_SEARCH_URL is not stored. Gender, region and count are appended unencoded after the
     * encoded session value.
     */
    public final void searchBuddies(Request listener) {
        String gender = (String) listener.getParam("gender");
        String region = (String) listener.getParam("region");
        String count = (String) listener.getParam("count");

        StorableItem eisf = this.core.findAccount(
                Constants.BUDDY_SEARCH_URL, 10);
        if (eisf == null) {
            return;
        }
        String requestUrl = ((KeyValue) eisf).value;

        requestUrl = MiscUtil.joinStrings(new String[] {
                requestUrl, "?c=", MiscUtil.urlEncode(this.core.presence.name), "&gender=", gender,
                "&region=", region, "&count=", count
        });

        Hashtable headers = new Hashtable();
        headers.put("Accept-Charset", "utf-8");
        headers.put("Accept-Language", "zh-cn");

        this.core.sendRequestText(358, requestUrl, headers, "GET", "", listener);
    }
}
