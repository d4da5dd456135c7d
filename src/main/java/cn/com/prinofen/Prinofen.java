/*
 * Starts the application as a MIDlet: on the first startApp it builds the display module and
 * registers one user account on the agent, with fixed identity values, a record store manager, an
 * HTTP wrapper and a connection listener. It then loads font, skin and history settings from the
 * agent's key/value store, queues the bundled navigation file unless a preset is stored, and shows
 * the home page. Static helpers give other classes the MIDlet, the agent and the page container;
 * switchPage, changePage and openBrowser need startApp to have created that container first. exit
 * and destroyApp both clear the agent.
 */
package cn.com.prinofen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.StorableItem;
import unnamed.HttpClientWrapper;
import unnamed.ChatPanel;
import unnamed.UiComponent;
import unnamed.Palette;
import unnamed.AccountScreen;
import unnamed.Constants;
import unnamed.Message2;
import unnamed.MainDisplay;
import unnamed.ConnectionProvider;
import unnamed.Request;
import unnamed.ConfirmDialog;
import unnamed.RecordStoreManager;
import unnamed.KeyValue;
import unnamed.PrinofenHomePage;
import unnamed.PrinofenContext;
import unnamed.Listener;

public final class Prinofen extends MIDlet {

    /** 版本号. */
    public static String CONFIG_CLIENT_VERSION = "3.6.2";

    /**
     * 关于页面中的版本号
     */
    public static String CONFIG_ABOUT_VERSION = "3.6.2.130522";

    /** OEM标示. */
    public static String CONFIG_OEM_TAG = "";

    /** 震动间隔时间. */
    public static final int VIBRATE_TIME = 500;

    /** 动画帧间隔时间. */
    public static final int CONFIG_ANIMATION_FRAME_TIME = 70;

    /** 拨打电话号码的前缀. */
    public static final String TELEPHONE = "tel:";

    /** 客户端类型. */
    public static final String CLIENT_TYPE = "J2ME";

    /** 客户端的用户手机号. */
    public static final String PHONE_NO = "15900000000";

    /** 移动飞信的服务器. */
    public static final String PRINOFEN_SERVER = "mnav.im.example";

    /** 飞信的飞信域名. */
    public static final String DOMAIN = "im.example";

    /** 客户端的平台. */
    public static final String CONFIG_PLATFORM = "JE2.0-GENERIC-COMMON";

    /**
     * 加载本地网站导航文件，格式为：/mnav.xml
     */
    public static final boolean LOAD_LOCAL_NAV = true;

    /** 页面容器. */
    public static PrinofenHomePage s_pageContainer;

    /** 自身的引用. */
    private static Prinofen s_midlet;

    /** 飞信代理. */
    private static AccountScreen s_prinofenAgent;

    /** 本地网站导航路径变量. */
    private static final String LOCAL_NAV_PATH = "/mnav.xml";

    /** 首次启动标志. */
    private boolean m_isInit = true;



    static {
        // The static block runs after the field initializers, so these assignments decide the
        // final values; the OEM tag set here is the value startApp stores under the oem_tag key.
        CONFIG_CLIENT_VERSION = "3.6.2";
        CONFIG_ABOUT_VERSION = "3.6.2.130522";
        CONFIG_OEM_TAG = "mf.webgw.130522.ja.362";
        // The agent is fetched once here. getPrinofenAgent and startApp use this cached reference,
        // while getAndSetSkin asks PrinofenContext again.
        s_prinofenAgent = PrinofenContext.getPrinofenAgent();
    }

    /**
     * 飞信入口.
     */
    public Prinofen() {
        // getPrinofenMidlet, getScreenHeight and getScreenWidth read this field, so they return null
        // or throw until the MIDlet has been constructed.
        s_midlet = this;
    }

    /**
     * 获取自身的MIDLET对象.
     *
     * @return Prinofen   返回自身的引用
     */
    public static Prinofen getPrinofenMidlet() {
        return s_midlet;
    }

    /**
     * 获取飞信代理对象.
     *
     * @return AccountScreen    返回飞信代理的引用
     */
    public static AccountScreen getPrinofenAgent() {
        return s_prinofenAgent;
    }

    /**
     * 获取手机物理屏幕的高度.
     *
     * @return int  返回屏幕的高度
     */
    public static int getScreenHeight() {
        // Measures the Displayable currently shown, not the hardware screen; if no screen has been
        // set yet, getCurrent returns null and this throws NullPointerException.
        return Display.getDisplay(s_midlet).getCurrent().getHeight();
    }

    /**
     * 获取手机物理屏幕的长度.
     *
     * @return int  返回屏幕的宽度
     */
    public static int getScreenWidth() {
        return Display.getDisplay(s_midlet).getCurrent().getWidth();
    }

    /**
     * 切换页面.
     *
     * @param page  传入页面
     */
    public static void switchPage(ChatPanel page) {
        // Both page helpers forward to s_pageContainer, which exists only after the first startApp
        // has run; they differ only in which PrinofenHomePage method they call.
        Prinofen.s_pageContainer.switchPage(page);
    }

    /**
     * 切换页面，同时也显示页面.
     *
     * @param page  传入页面
     */
    public static void changePage(ChatPanel page) {
        Prinofen.s_pageContainer.changePage(page);
    }

    /**
     * 程序退出方法.
     *
     */
    public final void exit() {
        // destroyApp clears the agent before notifyDestroyed tells the platform the MIDlet has
        // ended; if clearAll throws, the catch swallows it and notifyDestroyed is not reached.
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
            //  do nothing
        }
    }

    /**
     * 手机震动.
     *
     */
    public final void doVibrate() {
        Display display = Display.getDisplay(this);
        display.vibrate(Prinofen.VIBRATE_TIME);
    }

    /**
     * 调转到拨打电话.
     *
     * @param phone     传入电话号码
     */
    public final void makeCall(final String phone) throws ConnectionNotFoundException {
        // A null number does nothing; otherwise the tel: prefix turns it into a platform request
        // for the dialler, so 123 becomes tel:123.
        if (phone != null)
            platformRequest(Prinofen.TELEPHONE + phone);
    }

    /**
     * 显示对话框，跳转到打开浏览器.
     *
     * @param url   打开浏览器的URL
     */
    public final void openBrowser(final String url) throws ConnectionNotFoundException {
        try {
            if (url != null) {
                // A null URL does nothing. The 500 ms pauses before the request and after the
                // dialog reuse VIBRATE_TIME as a delay.
                Thread.sleep(Prinofen.VIBRATE_TIME);
                boolean openSuccess = platformRequest(url);

                // platformRequest returns true when the MIDlet must exit before the platform can
                // serve the request, and only then is the confirm dialog shown. Message 13 carries
                // it to the page container under the key floater, and its two buttons hold
                // messages 36 and 11.
                if (openSuccess) {
                    Message2 toAccept = new Message2(36);
                    Message2 toCancel = new Message2(11);
                    ConfirmDialog msgDailog = new ConfirmDialog(
                            s_pageContainer, 0, "确定",
                            toAccept, "取消", toCancel,
                            "访问手机浏览器需要退出飞信，请确认。");

                    Message2 msg = new Message2(13);
                    msg.setParam("floater", msgDailog);
                    s_pageContainer.dispatchEvent(msg);

                    Thread.sleep(Prinofen.VIBRATE_TIME);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * 开始应用程序.
     *
     */
    public final void startApp() {
        try {
            // m_isInit lets the setup below run only on the first startApp; later calls, such as
            // after a resume, do nothing. Any exception ends the remaining steps silently, so a
            // failure here can leave s_pageContainer null.
            if (m_isInit) {
                m_isInit = false;

                /*
                 * 显示类进行创建
                 */
                m_displayModule = new MainDisplay(this);

                RecordStoreManager recordManager = new RecordStoreManager();

                HttpClientWrapper connectionMonitor = new HttpClientWrapper();
                ConnectionProvider connectionProvider = new ConnectionProvider();

                // The account gets one storage manager, one HTTP wrapper and one connection
                // listener, and its second argument is null.
                Listener[] connectionListeners = new Listener[] {connectionProvider};
                /*
                 * 添加用户账号
                 */
                s_prinofenAgent.addUser(
                        Prinofen.PHONE_NO,
                        null,
                        Prinofen.DOMAIN,
                        Prinofen.PRINOFEN_SERVER,
                        Prinofen.CLIENT_TYPE,
                        Prinofen.CONFIG_PLATFORM,
                        Prinofen.CONFIG_CLIENT_VERSION,
                        recordManager, 
                        new HttpClientWrapper[]{connectionMonitor}, 
                        connectionListeners);
                /*
                 * 先从数据库中读取字体和皮肤数据
                 */
                getAndSetFont();
                // Font and skin are read from the agent's store before the home page is built, so
                // the global font and palette are already set when it is created.
                getAndSetSkin();

                /*
                 * 读取本地导航文件
                 */
                readPresetMnav();

                /*
                 * 设置历史记录的默认值
                 */
                getAndSetHistory();

                // The new page becomes the static container that switchPage, changePage and
                // openBrowser use.
                s_pageContainer = new PrinofenHomePage(m_displayModule);

                /*
                 * 显示主页面
                 */
                m_displayModule.canvas.showScreen(s_pageContainer);
                // The splash image is released only after the home page has been shown and
                // repainted.
                m_displayModule.repaint();
                
                /*
                 * 销毁掉开机启动页面的图片
                 */
                m_displayModule.canvas.setSplashImage(null);
                
                /*
                 * 在启动的时候添加OEM信息.
                 */
                s_prinofenAgent.addAccount(new KeyValue(
                        "oem_tag",
                        CONFIG_OEM_TAG), 
                        10);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * 获得和设置用户皮肤.
     *
     */
    private void getAndSetSkin() {
        /*
         * 获取用户皮肤数据
         */
        KeyValue pair = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(
                Constants.KEY_SKIN, 10);

        // A stored skin value must parse as an int: "3" selects palette 3. A non-numeric value
        // throws NumberFormatException, which startApp's catch swallows, so the nav file, history
        // default and home page steps are skipped.
        int index;

        /*
         * 做出判断，防止空指针异常
         */
        if (pair == null) {
            // A missing skin entry selects palette 0.
            index = 0;
        } else {
            /*
             * 将用户设置的皮肤设置给全局变量
             */
            index = Integer.parseInt(pair.getValue());
        }
        Palette.setPalette(index);
    }

    /**
     * 获得和设置默认字体.
     *
     */
    private void getAndSetFont() {
        // Nothing changes unless a font entry exists. Each of the three recognised size strings
        // picks LARGE_FONT, MEDIUM_FONT or DEFAULT_FONT, in that order, and any other string keeps
        // the current font.
        KeyValue dbKey = (KeyValue) s_prinofenAgent.findAccount(
                Constants.KEY_FONT, 10);
        if (dbKey != null) {
            String size = dbKey.getValue();

            if ("\u5927".equals(size)) {
                UiComponent.currentFont = UiComponent.LARGE_FONT;
            } else if ("\u4e2d".equals(size)) {
                UiComponent.currentFont = UiComponent.MEDIUM_FONT;
            } else if ("\u5c0f".equals(size)) {
                UiComponent.currentFont = UiComponent.DEFAULT_FONT;
            }
            // fontHeight is recomputed whenever an entry exists, so it matches currentFont; TabBar
            // reads it for its item height.
            UiComponent.fontHeight = UiComponent.currentFont.getHeight();
        }
    }

    /**
     * 历史记录设置不存在时写入默认值.
     *
     */
    private void getAndSetHistory() {
        StorableItem historyItem = s_prinofenAgent.findAccount(
                Constants.KEY_HISTORY, 10);
        // An existing history entry is never overwritten; only a missing one is written, with the
        // value true.
        if (historyItem == null) {
            final boolean isHistory = true;
            s_prinofenAgent.addAccount(new KeyValue(
                    Constants.KEY_HISTORY, String.valueOf(isHistory)), 
                    10);
        }
    }

    /**
     * 暂停应用程序.
     *
     */
    public final void pauseApp() {

    }

    /**
     * 销毁掉不必要的类.
     *
     * @param unconditional 是否销毁标志
     */
    public final void destroyApp(final boolean unconditional) {
        // The unconditional flag is not consulted; clearing the agent is the only cleanup, and
        // exit reaches it too.
        s_prinofenAgent.clearAll();
    }

    /**
     * 读取预置nav.
     *
     */
    private void readPresetMnav() {
        /*
         * 是否已有预置导航
         */
        boolean foundPresetNav = false;

        /*
         * 数据库检测部分，判断首选页面是否存在
         */
        StorableItem item = s_prinofenAgent.findAccount(
                Constants.KEY_MNAV_PRESET, 10);

        // The bundled file is loaded unless a preset entry exists whose value is neither null nor
        // -1, so -1 marks the preset as absent.
        if (item != null) {
            String value = ((KeyValue) item).getValue();
            if (value != null && !value.equals("-1")) {
                foundPresetNav = true;
            }
        }

        if (!foundPresetNav) {
            /*
             * 从本地读取mnav文件
             */
            String navContent = null;

            InputStream userStream = null;

            ByteArrayOutputStream baos = null;

            try {
                // Looking up an absolute path through the String class searches from the root of
                // the application's resources. If the file is not found, the stream is null and
                // the read below throws NullPointerException; the catch swallows it, so no request
                // is queued.
                userStream = "".getClass().getResourceAsStream(
                        Prinofen.LOCAL_NAV_PATH);

                /*
                 * 读取文件
                 */
                byte[] buffer = new byte[128];

                int count = 0;

                baos = new ByteArrayOutputStream();

                // read returns -1 at end of stream. The loop copies 128-byte chunks until then, so
                // a 300-byte file is copied as 128 + 128 + 44.
                while ((count = userStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, count);
                }

                navContent = new String(baos.toByteArray(), "utf-8");

                // The whole decoded text goes onto the agent's queue as request 363, under the key
                // object.
                Request request = new Request(363, null);
                request.setParam("object", navContent);
                s_prinofenAgent.enqueue(request);
            } catch (Exception e) {
                // do nothing
            } finally {
                // Both streams are closed whether or not reading succeeded, and close failures are
                // ignored.
                try {
                    if (userStream != null) {
                        userStream.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /** 显示对象. */
    private MainDisplay m_displayModule;
}
