/*
 * Shows a weather forecast group above groups of channel links in one expandable list, and lets
 * the user forward a forecast row or switch city. The constructor shows a loading label and
 * enqueues a type-204 request; handleServerResponse retries failed 204 and 206 replies up to a
 * shared limit, and onItemAction renders delivered forecast rows into group "0" and channel groups
 * under keys "1" upward. handleKey and dispatchEvent keep the soft-key texts and title in step
 * with the focused row, with priority 1 marking forecast rows. City switching runs loadCityTable,
 * then commandAction over two lists, then a type-206 request.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class WeatherPage extends ChatPanel
    implements CommandListener
{

    /**
     * When weatherData is not null, onItemAction reads it as a Hashtable holding WEATHER_DATA rows
     * and WEATHER_CITY, and drops it after the first delivered item.
     */
    public WeatherPage(CompositeComponent parent, int x, int y, int width, int height, Object weatherData)
    {
        super(parent, x, y, width, height, null);
        // Both flags start true so that the forecast header and the forecast rows are each added
        // once; onItemAction clears them.
        cityPending = true;
        titlePending = true;
        // MIDP BACK command (type 2) shared by both city lists; commandAction checks the command
        // type, not this object.
        backCommand = new Command("\u8FD4\u56DE", 2, 1);
        loadingLabel = new WrappedTextItem(this, x + 5, 4, width, height, "\u6B63\u5728\u52A0\u8F7D\uFF0C\u8BF7\u7A0D\u5019...", 0);
        addChild(loadingLabel);
        failLabel = new WrappedTextItem(this, x + 5, 4, width, height, "\u52A0\u8F7D\u5931\u8D25", 0);
        // failLabel is added only once 204 retries run out; infoList takes the place of
        // loadingLabel on the first delivered item.
        infoList = new ExpandableList(this, x, 0, width, getContentHeight(), 1, false);
        this.weatherData = weatherData;
        setRightText("\u8FD4\u56DE");
        markDone(true);
        // Sized for the two entries that handleKey puts in it; handleKey measures and places it
        // again before each showing.
        menu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(2) + 7);
        // The codes 8 and 15 posted here are the same values as the itemIndex cases that
        // onItemAction branches on.
        postListenerEvent(8);
        postListenerEvent(15);
        Request request;
        (request = new Request(204, this)).setParam("client_type", "J2ME");
        request.setParam("client_version", Prinofen.CONFIG_CLIENT_VERSION);
        request.setParam("platform", "JE2.0-GENERIC-COMMON");
        PrinofenContext.getPrinofenAgent().enqueue(request);
    }

    /**
     * Returns the mode bits from the parent's key handling, which runs only while infoList.mode is
     * 1; OK (11) on a forecast row is held back from the parent so that it opens the forward
     * dialog here. The left soft text and the title are cleared first, then set again from the
     * focused row.
     */
    public final int handleKey(int action)
    {
        int mode = 0;
        boolean itemSelect = false;
        setLeftText("");
        Prinofen.s_pageContainer.setTitle("");
        MenuItem items[] = infoList.getGroupItems("0");
        if(infoList.mode == 1)
        {
            itemSelect = true;
            UrlMenuItem focused;
            if((focused = (UrlMenuItem)infoList.getSelectedItem()) != null)
            {
                if(focused.priority != 1 || action != 11)
                    mode = super.handleKey(action);
            } else
            {
                mode = super.handleKey(action);
            }
        }
        UrlMenuItem focused;
        if(itemSelect && (focused = (UrlMenuItem)infoList.getSelectedItem()) != null)
        {
            // Channel rows keep this label; forecast rows (priority 1) replace it just below.
            setLeftText("\u786E\u5B9A");
            if(focused.priority == 1)
            {
                setLeftText("\u9009\u9879");
                // Forecast actions need a full forecast (more than one row) or the single
                // retry-exhausted row added in handleServerResponse; a lone placeholder row from
                // showFetchingCity falls to the else branch, which clears the left text.
                if(items == null || items.length > 1 || "\u83B7\u53D6\u5929\u6C14\u9884\u62A5\u4fe1\u606F\u5931\u8D25".equals(items[0].getLabel()))
                {
                    switch(action)
                    {
                    default:
                        return mode;

                    case 11:
                        if("\u83B7\u53D6\u5929\u6C14\u9884\u62A5\u4fe1\u606F\u5931\u8D25".equals(items[0].getLabel()))
                            return mode;
                        // The dialog gets target event 100 carrying the formatted row text, and
                        // message 58, which dispatchEvent case 58 turns back into a page title.
                        Message2 msg = new Message2(58);
                        msg.setParam("object", "OK\u952E\u67E5\u770B");
                        ConfirmDialog dialog = new ConfirmDialog(this, 1, "\u514D\u8D39\u8F6C\u53D1", createTargetEvent(100, formatCityText(infoList.getSelectedItem().getLabel())), "\u5173\u95ED", msg);
                        Message2 showDialogMsg = new Message2(13);
                        showDialogMsg.setParam("floater", dialog);
                        // Fills the dialog with the row text before message 13 puts it on screen.
                        showFloaterText(focused.label, dialog);
                        dispatchEvent(showDialogMsg);
                        Prinofen.s_pageContainer.setTitle("");
                        ActionCodes.reportEntry(78);
                        break;

                    case 12:
                        // In the retry-exhausted state, this key skips the menu and opens the
                        // region list directly.
                        if("\u83B7\u53D6\u5929\u6C14\u9884\u62A5\u4fe1\u606f\u5931\u8D25".equals(items[0].getLabel()))
                        {
                            loadCityTable();
                            showScreen(cityList);
                            return mode;
                        }
                        // These two labels are the ones dispatchEvent case 102 compares with the
                        // menu's selected text.
                        menu.clearItems();
                        menu.addItem("\u514D\u8D39\u8F6C\u53D1", false);
                        menu.addItem("\u5207\u6362\u57CE\u5E02", false);
                        menu.setWidth(width);
                        menu.setMaxHeight(PopupMenu.calcItemHeight(2) + 7);
                        menu.relayout();
                        // Places the bottom of the menu just above the soft-key row.
                        menu.setY(Prinofen.getScreenHeight() - ChatPanel.getRowHeight() - menu.getHeight());
                        Prinofen.s_pageContainer.setTitle("OK\u952E\u67E5\u770B");
                        getOwner().dispatchEvent(createFloaterEvent(menu));
                        return mode;

                    case 16:
                    case 17:
                        if("\u83B7\u53D6\u5929\u6C14\u9884\u62A5\u4fe1\u606f\u5931\u8D25".equals(items[0].getLabel()))
                        {
                            setLeftText("\u5207\u6362\u57CE\u5E02");
                            break;
                        }
                        Prinofen.s_pageContainer.setTitle("OK\u952E\u67E5\u770B");
                        break;
                    }
                    // Reached from key 11 after the dialog opens and from keys 16 and 17; key 12
                    // and unhandled keys return before this line.
                    mode |= 3;
                } else
                {
                    setLeftText("");
                }
            }
        }
        return mode;
    }

    public final void dispatchEvent(Message2 msg)
    {
        MenuItem items[] = infoList.getGroupItems("0");
        // Unknown message types go to the parent; case 11 also goes there, after setting the
        // title.
        switch(msg.type)
        {
        case 134:
            setLeftText("");
            Prinofen.s_pageContainer.setTitle("");
            break;

        default:
            super.dispatchEvent(msg);
            break;

        case 58:
            Prinofen.s_pageContainer.setTitle(String.valueOf(msg.getParam("object")));
            break;

        case 102:
            // Sent by the popup menu built in handleKey; the selected text chooses between
            // forwarding (event 100 with the formatted row) and switching city.
            PopupMenu src = (PopupMenu)msg.getParam("object");
            if("\u514D\u8D39\u8F6C\u53D1".equals(src.getSelectedText()))
            {
                dispatchEvent(createTargetEvent(100, formatCityText(infoList.getSelectedItem().getLabel())));
                Prinofen.s_pageContainer.setTitle("");
                ActionCodes.reportEntry(79);
            } else
            if("\u5207\u6362\u57CE\u5E02".equals(src.getSelectedText()))
            {
                ActionCodes.reportEntry(96);
                loadCityTable();
                showScreen(cityList);
            }
            break;

        case 11:
            Prinofen.s_pageContainer.setTitle("OK\u952E\u67E5\u770B");
            super.dispatchEvent(msg);
            break;

        case 132:
            // Same dialog as the OK key in handleKey, opened only when group "0" holds more than
            // one row.
            if(items != null && items.length > 1)
            {
                Message2 msg1 = new Message2(58);
                msg1.setParam("object", "OK\u952E\u67E5\u770B");
                ConfirmDialog dialog = new ConfirmDialog(this, 1, "\u514D\u8D39\u8F6C\u53D1", createTargetEvent(100, formatCityText(infoList.getSelectedItem().getLabel())), "\u5173\u95ED", msg1);
                Message2 showDialogMsg = new Message2(13);
                showDialogMsg.setParam("floater", dialog);
                showFloaterText(infoList.getSelectedItem().getLabel(), dialog);
                Prinofen.s_pageContainer.setTitle("");
                dispatchEvent(showDialogMsg);
            }
            break;

        case 133:
            UrlMenuItem focused1;
            // Resets the left soft text and the title for the newly focused row, using the same
            // row-count and failure-label tests as handleKey.
            if((focused1 = (UrlMenuItem)infoList.getSelectedItem()).priority == 1)
            {
                if(items != null && items.length > 1)
                {
                    Prinofen.s_pageContainer.setTitle("OK\u952E\u67E5\u770B");
                    setLeftText("\u9009\u9879");
                } else
                {
                    if("\u83B7\u53D6\u5929\u6C14\u9884\u62A5\u4fe1\u606f\u5931\u8D25".equals(infoList.getGroupItems("0")[0].getLabel()))
                        setLeftText("\u5207\u6362\u57CE\u5E02");
                    else
                        setLeftText("");
                    Prinofen.s_pageContainer.setTitle("");
                }
            } else
            {
                Prinofen.s_pageContainer.setTitle("");
                setLeftText("\u786E\u5B9A");
            }
            break;
        }
    }

    protected final void onLeftKey()
    {
        UrlMenuItem focused;
        // Only channel rows act on the left key; forecast rows (priority 1) go through the options
        // flow in handleKey instead.
        if((focused = (UrlMenuItem)infoList.getSelectedItem()) != null && focused.priority != 1)
            focused.activate();
    }

    protected final void onRightKey()
    {
        String text = "";
        MenuItem focused;
        if((focused = infoList.getSelectedItem()) != null)
        {
            UrlMenuItem entry;
            if(1 == (entry = (UrlMenuItem)focused).priority && 1 < infoList.getGroupItems("0").length)
                text = "OK\u952E\u67E5\u770B";
        }
        Message2 msg = new Message2(58);
        msg.setParam("object", text);
        getOwner().dispatchEvent(createTargetEvent(2, null));
    }

    /**
     * Merges one delivered item into the list. On the first call, any forecast cached by the
     * constructor is rendered and then dropped. After that, itemIndex 15 renders fresh forecast
     * data while cityPending is set, and itemIndex 8 rebuilds application groups. Null items are
     * ignored before any of this.
     */
    public final void onItemAction(StorableItem item, int itemIndex, int mode)
    {
        if(item == null)
            return;
        if(weatherData != null)
        {
            if(titlePending)
            {
                infoList.addSortedEntry("0", "\u5929\u6C14\u9884\u62A5");
                titlePending = false;
            }
            if(cityPending)
            {
                Hashtable content = (Hashtable)weatherData;
                showForecast((String[][])content.get("WEATHER_DATA"), String.valueOf(content.get("WEATHER_CITY")));
                cityPending = false;
            }
            // Sends keys 11 and 17 to the list once the cached rows are in, then sets the same
            // soft text and title that handleKey uses for a full forecast.
            infoList.handleKey(11);
            infoList.handleKey(17);
            setLeftText("\u9009\u9879");
            Prinofen.s_pageContainer.setTitle("OK\u952E\u67E5\u770B");
            // Cleared so that the cached forecast is rendered on the first call only.
            weatherData = null;
        }
        if(titlePending)
        {
            infoList.addSortedEntry("0", "\u5929\u6C14\u9884\u62A5");
            titlePending = false;
        }
        // Each city choice in commandAction sets cityPending back to true, so a forecast item that
        // arrives after one is shown is ignored until the next choice.
        if(itemIndex == 15 && cityPending)
        {
            WeatherData wd = (WeatherData)item;
            String rows[][] = wd.getRows();
            showForecast(rows, wd.getCity());
            cityPending = false;
        } else
        if(itemIndex == 8)
        {
            XmlNode rt;
            if((rt = ((AmsData)item).getApplications()) == null)
                return;
            XmlNode children[];
            if((children = rt.getChildren()) != null && children.length > 0)
            {
                KeyValue value;
                int mode1 = 1;
                // Reads a mode value stored under CODE_16387 and uses 1 when it is absent; when
                // the value is 3, one named group is left out below.
                if((value = (KeyValue)PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.CODE_16387, 10)) != null)
                    mode1 = Integer.parseInt(value.getValue());
                for(int i = 0; i < children.length; i++)
                {
                    String name;
                    if(children[i] == null || (name = children[i].getAttribute("name")) == null || "\u98DE\u4FE1\u540C\u7A97".equals(name) && 3 == mode1)
                        continue;
                    // drop rows already carrying this group title
                    ExpandableList list = infoList;
                    String title = name;
                    for(int k = 0; k < list.entries.size(); k++)
                    {
                        ExpandableRow row = (ExpandableRow)list.entries.elementAt(k);
                        String rowText;
                        if((rowText = row.text).equals(title))
                            list.entries.removeElementAt(k);
                    }

                    // Group keys are the child's position plus one, so group "0" stays the
                    // forecast; a skipped child leaves a gap, e.g. children 0..2 with child 1
                    // skipped give keys "1" and "3".
                    infoList.addSortedEntry(String.valueOf(i + 1), name);
                    XmlNode cns[];
                    if((cns = children[i].getChildren()) != null && cns.length > 0)
                    {
                        for(int j = 0; j < cns.length; j++)
                        {
                            // Only child nodes that are of type channel and have a name become
                            // rows; their url attribute is passed on even when it is absent.
                            if(!"channel".equals(cns[j].getType()))
                                continue;
                            String chnName;
                            if((chnName = cns[j].getAttribute("name")) == null)
                                continue;
                            // Priority 0 marks channel rows, apart from the priority-1 forecast
                            // rows that onLeftKey ignores.
                            UrlMenuItem channel = new UrlMenuItem(chnName, cns[j].getAttribute("url"), String.valueOf(i + 1), 0);
                            infoList.addToGroups(channel);
                        }

                    }
                }

            }
        }
        // The first delivered item swaps the loading label for the list; later calls only repaint.
        if(containsChild(loadingLabel))
        {
            removeChild(loadingLabel);
            addChild(infoList);
        }
        repaint();
    }

    public final void onItemsAction(final StorableItem item[], final int itemIndex, final int mode)
    {
        if(item == null) return;
        // Batches are unrolled only for index 8; any other index returns without effect.
        switch(itemIndex)
        {
            case 8:
                for (int i = 0; i < item.length; i++)
                    onItemAction(item[i], itemIndex, mode);
            default:
              return;
        }
    }

    public final void handleServerResponse(Request request)
    {
        // Retries are counted in static fields, so every instance shares the limit. Every response
        // except the two exhausted cases reaches the parent handler at the end.
        final int result = request.getResponseCode();
        switch(request.getType())
        {
            default:
                break;

            case 204:
                // 200, 304 and 202 all count as success; any other code is retried with the same
                // parameters. The counter reaches 5 on the fifth failure, so four retries follow
                // the constructor's request; then failLabel is shown and the response is not
                // passed on.
                if(result != 200 && result != 304 && result != 202)
                {
                    if(++weatherCityRetryCount >= 5)
                    {
                        if(containsChild(loadingLabel))
                            removeChild(loadingLabel);
                        addChild(failLabel);
                        repaint();
                        return;
                    }
                    Request req = new Request(204, this);
                    req.setParam("client_type", "J2ME");
                    req.setParam("client_version", Prinofen.CONFIG_CLIENT_VERSION);
                    req.setParam("platform", "JE2.0-GENERIC-COMMON");
                    PrinofenContext.getPrinofenAgent().enqueue(req);
                }
                break;

            case 206:
                // Only 200 counts as success here; on failure, requestWeather asks again and reads
                // the stored city code afresh.
                if(result != 200)
                {
                    if(++weatherRetryCount >= 5)
                    {
                        // After five failures, group "0" holds just one priority-1 row with this
                        // label; handleKey, dispatchEvent and commandAction all compare items[0]
                        // with it to offer city switching.
                        infoList.clearGroup("0");
                        infoList.addToGroups(new UrlMenuItem("\u83B7\u53D6\u5929\u6C14\u9884\u62A5\u4fe1\u606F\u5931\u8D25", "", "0", 1));
                        if(containsChild(loadingLabel))
                            removeChild(loadingLabel);
                        repaint();
                        return;
                    }
                    requestWeather();
                }
                break;
        }
        super.handleServerResponse(request);
    }

    /**
     * Sets the group "0" header to the base title with the city in parentheses, using a fixed
     * fallback label when the city is blank, and replaces the group's rows with one priority-1 row
     * per forecast day. Columns 3, 2, 4 and 5 of each row are joined in that order, and blank ones
     * are replaced by "" in the caller's array.
     */
    private void showForecast(String rows[][], String city)
    {
        StringBuffer titleBuf = new StringBuffer();
        titleBuf.append("\u5929\u6C14\u9884\u62A5");
        titleBuf.append(" ");
        titleBuf.append("(");
        if(CommonUtils.isBlank(city))
            city = "\u83B7\u53D6\u5931\u8D25";
        titleBuf.append(city);
        titleBuf.append(")");
        infoList.setEntryValue("0", titleBuf.toString());
        infoList.clearGroup("0");
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < rows.length; i++)
        {
            // Only the first three rows get a day tag; later rows start with just the space.
            switch(i)
            {
            case 0:
                buf.append("[");
                buf.append("\u4ECA\u5929");
                buf.append("]");
                break;

            case 1:
                buf.append("[");
                buf.append("\u660E\u5929");
                buf.append("]");
                break;

            case 2:
                buf.append("[");
                buf.append("\u540E\u5929");
                buf.append("]");
                break;
            }
            buf.append(" ");
            if(CommonUtils.isBlank(rows[i][3]))
                rows[i][3] = "";
            buf.append(rows[i][3]);
            // A separator goes before a column only when that column is non-blank and the one
            // before it is non-empty. With S as the separator and E as the end mark, row 0 with
            // columns 3="A", 2="B", 4 blank and 5="C" gives "[d] AS B CE": C loses its separator
            // after the empty column 4.
            if(CommonUtils.isBlank(rows[i][2]))
                rows[i][2] = "";
            else
            if(!"".equals(rows[i][3]))
                buf.append("\uFF0C");
            buf.append(" ");
            buf.append(rows[i][2]);
            if(CommonUtils.isBlank(rows[i][4]))
                rows[i][4] = "";
            else
            if(!"".equals(rows[i][2]))
                buf.append("\uFF0C");
            buf.append(" ");
            buf.append(rows[i][4]);
            if(CommonUtils.isBlank(rows[i][5]))
                rows[i][5] = "";
            else
            if(!"".equals(rows[i][4]))
            {
                buf.append("\uFF0C");
                buf.append(" ");
            }
            buf.append(rows[i][5]);
            buf.append("\u3002");
            infoList.addToGroups(new UrlMenuItem(buf.toString(), "", "0", 1));
            buf.setLength(0);
        }

        // Kept for formatCityText, which puts it in front of the forwarded text.
        cityName = city;
    }

    private void showFloaterText(String content, ConfirmDialog dialog)
    {
        // Lays the row text out in the dialog as centred lines from y = 20, one line per
        // space-separated word, except that the first word is expanded by formatCityText and the
        // last two words share a line. For "[d] AS B CE" the lines are " <cityName> d", "AS" and
        // "BCE".
        String parts[] = CommonUtils.splitString(" ", content);
        WrappedTextItem rti = null;
        int lastY = 0;
        for(int i = 0; i < parts.length; i++)
        {
            String text = String.valueOf(parts[i]);
            if(i == 0)
                text = " " + formatCityText(text);
            else
            if(i == parts.length - 2)
            {
                text = String.valueOf(parts[i] + parts[i + 1]);
                i++;
            }
            rti = new WrappedTextItem(this, 0, 20 + lastY, width, 0, text, 0);
            // A line wider than the page gets a negative x here; the step after the loop clamps x
            // to 0, for the last line only.
            rti.setX(width - currentFont.stringWidth(rti.getText()) >> 1);
            dialog.addChild(rti);
            lastY += rti.getHeight();
        }

        int bw;
        if((bw = width - currentFont.stringWidth(rti.getText())) > 0)
            rti.setX(bw >> 1);
        else
            rti.setX(0);
        dialog.addChild(rti);
    }

    /**
     * Takes the city code from USER_CITY, which commandAction writes, then from CITY_CONFIG_KEY,
     * then from a built-in default, and enqueues a type-206 request whose reply
     * handleServerResponse checks.
     */
    public void requestWeather()
    {
        Request req = new Request(206, this);
        KeyValue city;
        if((city = (KeyValue)Prinofen.getPrinofenAgent().findAccount(Constants.USER_CITY, 10)) == null)
            city = (KeyValue)Prinofen.getPrinofenAgent().findAccount(Constants.CITY_CONFIG_KEY, 10);
        String cityCode = "CN.bj.10.";
        if(city != null)
            cityCode = city.getValue();
        req.setParam("city", cityCode);
        Prinofen.getPrinofenAgent().enqueue(req);
    }

    private String formatCityText(String text)
    {
        // Turns a row "[tag]rest" into cityName, a space, the tag and the rest, e.g. "[d] AS"
        // becomes "<cityName> d AS"; the text must contain "]" after "[", or substring throws.
        text = text.substring(text.indexOf("[") + 1, text.length());
        int index = text.indexOf("]");
        String date = text.substring(0, index);
        String condition = text.substring(index + 1, text.length());
        StringBuffer buf = new StringBuffer();
        buf.append(cityName);
        buf.append(" ");
        buf.append(date);
        buf.append(condition);
        return buf.toString();
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Drives the two-step city picker: cityList for regions, then cityChoiceList for cities.
        // Types 4 and 1 are MIDP OK and SCREEN, and SCREEN is also the type of an implicit List's
        // select command; type 2 is BACK.
        int type = c.getCommandType();
        if(d.equals(cityList))
        {
            int row;
            if(type == 4 || type == 1)
            {
                // regionTable row 0 holds the region names, so the cities of region n sit at n +
                // 1; each entry is "name,code".
                String cities[] = regionTable[cityList.getSelectedIndex() + 1];
                String rows[] = new String[cities.length];
                cityCodes = new String[cities.length];
                for(row = 0; row < cities.length; row++)
                {
                    String cs[];
                    rows[row] = (cs = CommonUtils.splitString(",", cities[row]))[0];
                    cityCodes[row] = cs[1];
                }

                // municipalities have no city level below them
                boolean showCities = false;
                // A region whose first code is one of these four is fetched at once from its first
                // entry, without showing the second list.
                String curCode = cityCodes[0];
                if("CN.bj.10.".equals(curCode) || "CN.sh.21.".equals(curCode) || "CN.tj.22.".equals(curCode) || "CN.cq.23.".equals(curCode))
                    showCities = true;
                if(showCities)
                {
                    cityPending = true;
                    // Saving under USER_CITY makes later requestWeather retries ask for this city
                    // too.
                    Prinofen.getPrinofenAgent().addAccount(new KeyValue(Constants.USER_CITY, cityCodes[0]), 10);
                    showScreen(null);
                    showFetchingCity(rows[0]);
                    Request req = new Request(206, this);
                    req.setParam("city", cityCodes[0]);
                    Prinofen.getPrinofenAgent().enqueue(req);
                    Prinofen.s_pageContainer.setTitle("");
                    setLeftText("");
                    return;
                }
                cityChoiceList = null;
                cityChoiceList = new List("\u9009\u62E9\u60F3\u8981\u67E5\u8BE2\u7684\u57CE\u5E02", 3, rows, null);
                cityChoiceList.addCommand(backCommand);
                cityChoiceList.setCommandListener(this);
                showScreen(cityChoiceList);
            } else
            if(type == 2)
            {
                showScreen(null);
                // Going back from the region list restores the left label that matches the current
                // state of group "0".
                if("\u83B7\u53D6\u5929\u6C14\u9884\u62A5\u4fe1\u606f\u5931\u8D25".equals(infoList.getGroupItems("0")[0].getLabel()))
                    setLeftText("\u5207\u6362\u57CE\u5E02");
                else
                    setLeftText("\u9009\u9879");
            }
        } else
        if(d.equals(cityChoiceList))
            if(type == 4 || type == 1)
            {
                showScreen(null);
                // Set before the request so that onItemAction renders the forecast item that
                // answers it.
                cityPending = true;
                int ind = cityChoiceList.getSelectedIndex();
                // cityCodes runs parallel to the rows of cityChoiceList, since both come from the
                // same region entries.
                String value = cityCodes[ind];
                showFetchingCity(cityChoiceList.getString(ind));
                Prinofen.getPrinofenAgent().addAccount(new KeyValue(Constants.USER_CITY, value), 10);
                Request req = new Request(206, this);
                req.setParam("city", value);
                Prinofen.getPrinofenAgent().enqueue(req);
                Prinofen.s_pageContainer.setTitle("");
                setLeftText("");
            } else
            if(type == 2)
                showScreen(cityList);
    }

    private void showFetchingCity(String city)
    {
        // Shows the chosen city in the header and replaces the rows with one highlighted
        // priority-1 placeholder; as a single row, it keeps handleKey from offering forward or
        // options until data arrives.
        StringBuffer buf = new StringBuffer();
        buf.append("\u5929\u6C14\u9884\u62A5");
        buf.append(" ");
        buf.append("(");
        buf.append(city);
        buf.append(")");
        infoList.setEntryValue("0", buf.toString());
        infoList.clearGroup("0");
        buf.setLength(0);
        buf.append("\u6B63\u5728\u83B7\u53D6");
        buf.append(city);
        buf.append("\u7684\u5929\u6C14\u9884\u62A5,\u8BF7\u7A0D\u540E");
        buf.append("...");
        UrlMenuItem fe = new UrlMenuItem(buf.toString(), "", "0", 1);
        fe.highlight(0xff0000);
        infoList.addToGroups(fe);
        buf.setLength(0);
    }

    private void loadCityTable()
    {
        // Builds regionTable and cityList once from the bundled resource: a 4-byte length (decoded
        // by CommonUtils.bytesToInt) with UTF-8 comma-separated region names, then, for each
        // region, a 4-byte length with UTF-8 colon-separated city entries. Later calls reuse the
        // table.
        if(regionTable == null)
        {
            InputStream input = null;
            try
            {
                input = "".getClass().getResourceAsStream("/wpc");
                byte lengthBytes[] = new byte[4];
                input.read(lengthBytes, 0, 4);
                int total;
                byte itemBytes[] = new byte[total = CommonUtils.bytesToInt(lengthBytes)];
                input.read(itemBytes, 0, total);
                String itemInfo = new String(itemBytes, "utf-8");
                String levelOne[] = CommonUtils.splitString(",", itemInfo);
                // skip one length field per region
                for(int i = 0; i < levelOne.length; i++)
                    input.read(lengthBytes, 0, 4);
                regionTable = new String[levelOne.length + 1][];
                regionTable[0] = levelOne;
                for(int i = 0; i < levelOne.length; i++)
                {
                    input.read(lengthBytes, 0, 4);
                    itemBytes = new byte[total = CommonUtils.bytesToInt(lengthBytes)];
                    input.read(itemBytes, 0, total);
                    itemInfo = new String(itemBytes, "utf-8");
                    regionTable[i + 1] = CommonUtils.splitString(":", itemInfo);
                }

                // Created only after the whole table is read; commandAction tells the two lists
                // apart by calling equals on the displayable.
                cityList = new List("\u9009\u62E9\u7701\u548C\u76F4\u8F96\u5E02", 3, levelOne, null);
                cityList.addCommand(backCommand);
                cityList.setCommandListener(this);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }finally{
                try {
                if(input != null)
                    input.close();
                } catch(IOException xe) {
                }
            }
        }
    }

    /**
     * Group "0" holds the forecast; groups "1" upward hold channel rows.
     */
    public ExpandableList infoList;
    private WrappedTextItem loadingLabel;
    private WrappedTextItem failLabel;
    public boolean cityPending;
    public boolean titlePending;
    private Object weatherData;
    private String cityName;
    private PopupMenu menu;
    /**
     * Static, so every instance shares the retry counts for 204 and 206 replies.
     */
    private static int weatherCityRetryCount = 0;
    private static int weatherRetryCount = 0;
    private List cityList;
    private List cityChoiceList;
    /**
     * Codes for the cityChoiceList currently shown, in the same order as its rows.
     */
    private String cityCodes[];
    /**
     * Row 0 holds region names; row n + 1 holds the "name,code" entries of region n.
     */
    private String regionTable[][];
    private Command backCommand;
}
