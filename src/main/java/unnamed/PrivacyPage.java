/*
 * Panel where the user picks which details are public, using five checkboxes: mobile number,
 * birthday, email, phone and online status. The initial ticks come from the contact's extras when
 * it has any, otherwise from the attributes of the first stored UserInfo account. The left key
 * sends the choices as one request and then dispatches target event 2 to the owner. The right key
 * dispatches the same event without sending anything.
 */
package unnamed;

public final class PrivacyPage extends ChatPanel {

   private CheckBoxItem mobileItem;
   private CheckBoxItem birthdayItem;
   private CheckBoxItem emailItem;
   private CheckBoxItem phoneItem;
   private CheckBoxItem presenceItem;
   private Contact2 userInfo;


   public PrivacyPage(CompositeComponent owner, int x, int y, int width, int height, Object data) {
      super(owner, x, y, width, height, "公开我的信息");
      // userInfo is read below without a null check, so data is expected to be a non-null
      // Contact2.
      if(data != null) {
         this.userInfo = (Contact2)data;
      }

      // getAccounts(9) is expected to return a StorableItem array whose first element is a
      // UserInfo. It supplies the defaults when the contact has no extras.
      UserInfo user = (UserInfo)((StorableItem[])PrinofenContext.getPrinofenAgent().getAccounts(9))[0];
      // Checkboxes are inset 15 pixels on each side plus 10 more on the left, and are stacked by
      // each one's height.
      x += 15;
      width -= 30;
      this.mobileItem = new CheckBoxItem(this, x + 10, y, width, height, "我的手机号");
      y += this.mobileItem.getHeight();
      this.birthdayItem = new CheckBoxItem(this, x + 10, y, width, height, "生日");
      y += this.birthdayItem.getHeight();
      this.emailItem = new CheckBoxItem(this, x + 10, y, width, height, "邮箱");
      y += this.emailItem.getHeight();
      this.phoneItem = new CheckBoxItem(this, x + 10, y, width, height, "电话号码");
      y += this.phoneItem.getHeight();
      this.presenceItem = new CheckBoxItem(this, x + 10, y, width, height, "在线状态");
      this.addChild(this.mobileItem);
      this.addChild(this.birthdayItem);
      this.addChild(this.emailItem);
      this.addChild(this.phoneItem);
      this.addChild(this.presenceItem);
      if(!this.userInfo.hasExtras()) {
         String phone = user.getAttribute("phone");
         String email = user.getAttribute("email");
         String birthday = user.getAttribute("birthday");
         this.phoneItem.checked = phone != null && "1".equals(phone);
         this.emailItem.checked = email != null && "1".equals(email);
         this.birthdayItem.checked = birthday != null && "1".equals(birthday);
         // Without stored extras, the mobile number starts hidden and presence starts shown.
         this.mobileItem.checked = false;
         this.presenceItem.checked = true;
      } else {
         String phone = this.userInfo.getExtra("phone");
         String email = this.userInfo.getExtra("email");
         String birthday = this.userInfo.getExtra("birthday");
         String identity = this.userInfo.getExtra("identity");
         String presence = this.userInfo.getExtra("presence");
         this.phoneItem.checked = phone != null && "1".equals(phone);
         this.emailItem.checked = email != null && "1".equals(email);
         this.birthdayItem.checked = birthday != null && "1".equals(birthday);
         // The mobile checkbox is stored under the identity key.
         this.mobileItem.checked = identity != null && "1".equals(identity);
         this.presenceItem.checked = presence != null && "1".equals(presence);
      }

      this.setLeftText("确定");
      this.setRightText("返回");
   }

   protected final void onLeftKey() {
      StringBuffer permissions;
      (permissions = new StringBuffer()).append("identity").append("=").append(this.mobileItem.checked?"1":"0").append(";");
      permissions.append("phone").append("=").append(this.phoneItem.checked?"1":"0").append(";");
      permissions.append("email").append("=").append(this.emailItem.checked?"1":"0").append(";");
      permissions.append("birthday").append("=").append(this.birthdayItem.checked?"1":"0").append(";");
      permissions.append("presence").append("=").append(this.presenceItem.checked?"1":"0").append(";");
      Request request;
      (request = new Request(214, this)).setParam("user id", this.userInfo.getId());
      request.setParam("permission", permissions.toString());
      // Request 214 carries the contact id and the permission string. It is queued on the shared
      // agent, and the owner is notified without waiting for a reply.
      PrinofenContext.getPrinofenAgent().enqueue(request);
      this.getOwner().dispatchEvent(this.createTargetEvent(2, null));
   }

   protected final void onRightKey() {
      this.getOwner().dispatchEvent(this.createTargetEvent(2, null));
   }
}
