/*
 * Builds the sign-in page: account and password fields pre-filled from values the agent stored
 * under category 10, a hidden-login check box, a hint line and a five-item options menu. The
 * constructor creates every row first, then centres them vertically and places them in order. The
 * right key validates the fields and stores the password and login flags. It then sends message
 * 101 with account, password and network type 3 to the owner; the menu's local-number login sends
 * 101 with type 1 instead. Menu choices come back as message 102 in dispatchEvent, and other
 * messages go to the parent class.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class LoginPage extends ChatPanel{
         
        private EditField m_txtAccount, m_txtPassword;
        private CheckBoxItem m_chkHideLogin;
         private PopupMenu m_menu;
          private WrappedTextItem m_lblAccount, m_lblPassword,m_lblShowText;
	public LoginPage(CompositeComponent owner, int x, int y, int w, int h){
		super(owner,x,y,w,h,null);
		// Starts at the top and later gains half of any spare height.
		int yoffset = 0;
		//在view上绘制登录对话框内容
		KeyValue kvAccount = (KeyValue)PrinofenContext.getPrinofenAgent().findAccount(
				MessageCodes.LAST_LOGIN_ACCOUNT,10);
		KeyValue kvPassword =(KeyValue)PrinofenContext.getPrinofenAgent().findAccount(
				MessageCodes.LOGIN_FORM_PASSWORD, 10);
                
                String strAccount = null;
		String strPassword = null;
		
                if(kvAccount!=null){
			strAccount = kvAccount.getValue();
		}
		
                if(kvPassword!=null){
			strPassword = kvPassword.getValue();
		}
                // margin is w/6 rounded down: for w=240, 240/3=80 and 80>>1=40, and the fields are
                // then 240-80+10 = 170 wide.
                int margin = w/3>>1;
		// The y given here is replaced by setY once all heights are known.
		this.m_lblAccount = new WrappedTextItem(this, margin, y, w,h,"手机号/飞信号",2);
		this.addChild(this.m_lblAccount);
                
                m_txtAccount = new EditField(this, "","", margin, 0, w-(margin<<1)+10, h);
		m_txtAccount.setConstraints(CommonUtils.cachedInteger(3));
                m_txtAccount.setText(strAccount);
                this.addChild(m_txtAccount);
                
               
		this.m_lblPassword = new WrappedTextItem(this, margin, y, w,h,"密码",2);
		this.addChild(this.m_lblPassword);
		
		this.m_txtPassword = new EditField(this, "","", margin, 0, w-(margin<<1)+10, h);
		m_txtPassword.setConstraints(CommonUtils.cachedInteger(65536));
		m_txtPassword.setMaxLength(16);
                m_txtPassword.setText(strPassword);
		this.addChild(this.m_txtPassword);
		
                m_txtAccount.setOwner(m_txtPassword);
		
                KeyValue kvHide = (KeyValue)PrinofenContext.getPrinofenAgent().findAccount(
               Constants.KEY_HIDDEN_LOGIN, 10);
		//隐身登录复选框
                this.m_chkHideLogin = new CheckBoxItem(this,0,0,w,h,"隐身登录");
		m_chkHideLogin.setX(margin);
		addChild(m_chkHideLogin);
		
		// Only the exact string "true" checks the box; a missing entry leaves it unchecked.
		if(kvHide!=null&&("true".equals(kvHide.getValue()))){
			m_chkHideLogin.checked = true;
		}
                this.m_lblShowText = new WrappedTextItem(this, w / 20, y, w,h,
                "在\"选项\"中可用本机号一键登录", 0);
                addChild(this.m_lblShowText);
                
		int paddingH;
		int theBottomHalf = m_txtAccount.getHeight();
		// Spare height is the content height minus both labels, two account-field heights, three
		// check-box heights and one row. For example, 300-20-20-60-75-30 = 95 gives a starting
		// yoffset of 47. When nothing is spare, rows start at 0.
		if((paddingH=getContentHeight()-this.m_lblAccount.getHeight()-this.m_lblPassword.getHeight()
				-(theBottomHalf<<1)-(this.m_chkHideLogin.getHeight()*3)-getRowHeight())>0){
			yoffset+=(paddingH>>1);
		}
                // Rows are stacked in on-screen order, each at the running offset.
                this.m_lblAccount.setY(yoffset);
		yoffset += this.m_lblAccount.getHeight();
		this.m_txtAccount.setY(yoffset);
		yoffset += this.m_txtAccount.getHeight();
		this.m_lblPassword.setY(yoffset);
		yoffset += this.m_lblPassword.getHeight();
		this.m_txtPassword.setY(yoffset);
		yoffset += this.m_txtPassword.getHeight();
		 this.m_chkHideLogin.setY(yoffset);
		
                 
		// 提示文字与复选框之间空出一行
		yoffset += this.m_chkHideLogin.getHeight();
		yoffset += this.m_chkHideLogin.getHeight();
		                m_lblShowText.setY(yoffset);
		
		this.postCloseEvent();
		
		this.setRightText("登录");
		this.setLeftText("选项");
                // Height is sized for exactly five items, matching the entries added below.
                this.m_menu = new PopupMenu(this,0,500,0,PopupMenu.calcItemHeight(5));
		this.m_menu.addItem("本机号码登录", false);
                this.m_menu.addItem("清除登录信息", false);
		this.m_menu.addItem("重置密码", false);
		this.m_menu.addItem("清除缓存", false);
		this.m_menu.addItem("退出", false);
		
		// Places the menu just above the bottom soft-key row.
		this.m_menu.setY(Prinofen.getScreenHeight()-ChatPanel.getRowHeight()-this.m_menu.getHeight());
                
                Request req = new Request(102, null);
		PrinofenContext.getPrinofenAgent().enqueue(req);
                
        }
  /**
   * Type 114 and the reset-password menu item both dispatch target event 33 with this page. 112 is
   * dropped, 102 is a menu click, and everything else goes to ChatPanel.
   */
  public final void dispatchEvent(Message2 msg){
      switch(msg.type){
                case 114:
                        //重设密码
			this.dispatchEvent(this.createTargetEvent(33,this));
			return;
                case 112:
                  return;
		case 102:
			//菜单点击
			PopupMenu menu = (PopupMenu)msg.getParam("object");
			String strLabel = menu.getSelectedText();
			if("本机号码登录".equals(strLabel)){
				//本机号码登录情况
				CompositeComponent context = this.getOwner();
				// Network type 1 marks the local-number login, where onRightKey uses 3.
				Hashtable attrs = new Hashtable();
				attrs.put("nettype", CommonUtils.cachedInteger(1));
				Message2 m = new Message2(101);
				m.setParam("object", attrs);
				this.getOwner().dispatchEvent(m);
				
				//记录状态
				KeyValue[] kv = {
						new KeyValue(Constants.KEY_LOGIN_REQUESTED, String.valueOf(true))
				};
				// Records that a login was requested, the same flag onRightKey writes first.
				PrinofenContext.getPrinofenAgent().setAccounts(kv,10);
				
				ActionCodes.reportEntry(73);
				// Target event 28 is sent through the owner captured at the start of this branch.
				context.dispatchEvent(this.createTargetEvent(
						28,
						null));
			}else if("清除登录信息".equals(strLabel)){
				//清空信息框
				this.m_txtAccount.setText("");
				this.m_txtPassword.setText("");
				
				//清空用户状态
                KeyValue kvLastLoginAccount = new KeyValue(MessageCodes.LAST_LOGIN_ACCOUNT, "");
                PrinofenContext.getPrinofenAgent().addAccount(kvLastLoginAccount,10);
                clearSavedAccount();
 
			}else if("重置密码".equals(strLabel)){
				this.dispatchEvent(this.createTargetEvent(
						33, this));
			}else if("清除缓存".equals(strLabel)){
				Message2 m=new Message2(62),
				
					clearM = new Message2(11);
				
				// The dialog sends 62 on confirm and 11 on cancel. It is shown by sending message
				// 13 to the owner with the dialog under "floater".
				ConfirmDialog popup=new ConfirmDialog(
					this,
					1,
					"确定", m,
					"取消", clearM,
					"点击确定可以清除客户端缓存，这样可能解决一些因为本地记录带来的异常。");
				Message2 cp = new Message2(13);
				cp.setParam("floater", popup);
				this.getOwner().dispatchEvent(cp);
			}else if("退出".equals(strLabel)){
				this.getOwner().dispatchEvent(
						new Message2(18));
			}
			// Any menu label, matched or not, ends handling here without reaching the parent
			// class.
			return;
		default:
                super.dispatchEvent(msg);
            
      }
  }
  public final void clearSavedAccount()
        {   KeyValue kvSavePassword = new KeyValue(MessageCodes.LOGIN_FORM_PASSWORD, "");
            PrinofenContext.getPrinofenAgent().addAccount(kvSavePassword,10);
            m_chkHideLogin.checked = false;
        }
      /**
       * Preselects the first item, then opens the menu by passing a floater event to this page's
       * own dispatchEvent, which forwards it to the parent class.
       */
      protected final void onLeftKey() {
               this.m_menu.setSelectedIndex(0);
		this.dispatchEvent(this.createFloaterEvent(this.m_menu));
    }

    protected final void onRightKey() {
          // Checks run in order: blank account, non-numeric account, blank password. The first
          // failure shows a dialog whose only button sends 11, focuses the offending field and
          // stops.
          if (this.m_txtAccount != null&&CommonUtils.isBlank(this.m_txtAccount.getText())) {
            ConfirmDialog dialog = new ConfirmDialog(this,1, null, null, "取消",  new Message2(11), "帐号不能为空，请输入！");
            this.getOwner().dispatchEvent(this.createFloaterEvent(dialog));
            this.setCurrentItem(this.m_txtAccount);
           
            return;
        } else if(this.m_txtAccount != null&&!CommonUtils.isNumeric(m_txtAccount.getText())){
            ConfirmDialog dialog = new ConfirmDialog(this,1, null, null, "取消",  new Message2(11), "请输入已开通飞信的移动手机号或飞信号。");
            this.getOwner().dispatchEvent(this.createFloaterEvent(dialog));
            this.setCurrentItem(this.m_txtAccount);
           
            return;
        }else if(CommonUtils.isBlank(this.m_txtPassword.getText())){
              ConfirmDialog dialog = new ConfirmDialog(this,1, null, null, "取消",  new Message2(11), "密码不能为空，请输入！");
              this.getOwner().dispatchEvent(this.createFloaterEvent(dialog));
             this.setCurrentItem(this.m_txtPassword);
            
             return;
        }
                // The password is saved first with addAccount. The four flags, including the check
                // box state as "true" or "false", are then written together with setAccounts.
                KeyValue[] stashedUserInfo = new KeyValue[4];
		stashedUserInfo[0] = new KeyValue(Constants.KEY_LOGIN_REQUESTED, String.valueOf(true));
		stashedUserInfo[1] = new KeyValue(Constants.KEY_HIDDEN_LOGIN, String.valueOf(this.m_chkHideLogin.checked));
		stashedUserInfo[2] = new KeyValue(Constants.KEY_ACCOUNT_LOGIN, String.valueOf(true));
		String strPassword = this.m_txtPassword.getText();
		KeyValue kvSavePassword = new KeyValue(MessageCodes.LOGIN_FORM_PASSWORD, strPassword);
		PrinofenContext.getPrinofenAgent().addAccount(kvSavePassword,10);
		 stashedUserInfo[3] = new KeyValue(Constants.KEY_PASSWORD_SAVED, String.valueOf(true));
		 PrinofenContext.getPrinofenAgent().setAccounts(stashedUserInfo,10);
		
		
		// Target event 28 goes through this page's own dispatchEvent before the login message is
		// sent.
		this.dispatchEvent(this.createTargetEvent(
				28, null));

		// The owner receives message 101 with account, password and network type 3 under "object",
		// the same key the local-number login uses.
		Hashtable attrs = new Hashtable();
		attrs.put("account", this.m_txtAccount.getText());
		attrs.put("password", this.m_txtPassword.getText());
		
		attrs.put("nettype", CommonUtils.cachedInteger(3));
            ActionCodes.reportEntry(74);
                
		Message2 msg = new Message2(101);
		msg.setParam("object", attrs);
		this.getOwner().dispatchEvent(msg);
                
    }

}
