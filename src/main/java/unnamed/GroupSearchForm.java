/*
 * A group search panel with two layouts: precise mode shows one numeric field for a group number,
 * otherwise two combo boxes pick a category and sub-category above a keyword field. In category
 * mode the constructor posts listener event 11, and onItemsAction with action 11 fills the
 * category combo sorted by numeric id. Combo changes arrive in dispatchEvent as type-112 messages,
 * which rebuild the sub-category list and track selectedCategory. The left key checks the input
 * and sends a type-220 message with search parameters to the owner.
 */
package unnamed;

import java.util.Vector;

public final class GroupSearchForm extends ChatPanel {
   private EditField keywordField;
   private ComboInputField categoryList;
   private ComboInputField subCategoryList;
   /**
    * Filled only by onItemsAction; while null, category combo changes are ignored.
    */
   private ContactGroup[] categories;
   /**
    * Its id is sent as CLUSTER_category; null means the search has no category filter.
    */
   private ContactGroup selectedCategory;
   /**
    * Top-level group matched in the category combo, used to resolve sub-category picks; null when
    * no category name matched.
    */
   private ContactGroup parentCategory;
   /**
    * 12 for category search and 13 for precise search; the constructor also passes it to setMode.
    */
   private int mode = 12;

   public GroupSearchForm(CompositeComponent parent, int x, int y, int width, int height, boolean preciseSearch) {
      super(parent, x, y, width, height, "群分类搜索");
      if(preciseSearch) {
         this.mode = 13;
         this.setInputText("群精确搜索");
         WrappedTextItem titleText = new WrappedTextItem(this, x + 5, 5, width - 10, 0, "请输入群组号码", 0);
         int hintY = 5 + titleText.getHeight();
         this.keywordField = new EditField(this, (String)null, (String)null, x + 5, hintY, width - 10, 0);
         this.keywordField.setConstraints(CommonUtils.cachedInteger(3));
         // The length cap of 10 matches the upper bound onLeftKey checks.
         this.keywordField.setMaxLength(10);
         this.keywordField.getHeight();
         this.addChild(titleText);
         this.addChild(this.keywordField);
      } else {
         int innerX = x + 5;
         int innerWidth = width - 10;
         WrappedTextItem categoryLabel = new WrappedTextItem(this, innerX, 5, innerWidth, 0, "分类", 0);
         int categoryY = 5 + categoryLabel.getHeight();
         this.categoryList = new ComboInputField(this, (String)null, innerX, categoryY, innerWidth, 0);
         // The placeholder entry has no matching group, so choosing it leaves selectedCategory
         // null.
         this.categoryList.addItem("未分类", (String)null, true);
         int subLabelY = categoryY + this.categoryList.getHeight();
         WrappedTextItem subCategoryLabel = new WrappedTextItem(this, innerX, subLabelY, innerWidth, 0, "子类别", 0);
         int subCategoryY = subLabelY + subCategoryLabel.getHeight();
         this.subCategoryList = new ComboInputField(this, (String)null, innerX, subCategoryY, innerWidth, 0);
         this.subCategoryList.addItem("未分类", (String)null, true);
         int keywordLabelY = subCategoryY + this.subCategoryList.getHeight();
         WrappedTextItem keywordLabel = new WrappedTextItem(this, innerX, keywordLabelY, innerWidth, 0, "关键字", 0);
         int keywordY = keywordLabelY + subCategoryLabel.getHeight();
         this.keywordField = new EditField(this, (String)null, (String)null, innerX, keywordY, innerWidth, 0);
         this.keywordField.setMaxLength(64);
         this.addChild(categoryLabel);
         this.addChild(this.categoryList);
         this.addChild(subCategoryLabel);
         this.addChild(this.subCategoryList);
         this.addChild(keywordLabel);
         this.addChild(this.keywordField);
         this.postListenerEvent(11);
      }

      this.setMode(this.mode);
      this.setLeftText("搜索");
      this.setRightText("返回");
   }

   protected final void onLeftKey() {
      Message2 message = new Message2(220);
      if(this.mode == 13) {
         ActionCodes.reportEntry(53);
         // The trimmed text must be 5 to 10 characters and pass isNumeric, e.g. " 12345 " passes
         // and "1234" fails; the parameter carries the text as typed.
         if(this.keywordField.getText() != null && this.keywordField.getText().trim().length() >= 5 && this.keywordField.getText().trim().length() <= 10 && CommonUtils.isNumeric(this.keywordField.getText().trim())) {
            message.setParam("cluster sid", this.keywordField.getText());
            message.setParam("suspending_msg", "正在搜索，请稍候...");
            this.getOwner().dispatchEvent(message);
         } else {
            // Bad input opens a confirm floater through a type-13 message sent to this panel, not
            // to the owner.
            ConfirmDialog confirm = new ConfirmDialog(this, 0, "确定", new Message2(11), "群号码为5-10位数字!");
            Message2 openFloater;
            (openFloater = new Message2(13)).setParam("floater", confirm);
            this.dispatchEvent(openFloater);
         }
      } else {
         ActionCodes.reportEntry(52);
         // Without a selection the search carries only keywords.
         if(this.selectedCategory != null) {
            message.setParam("CLUSTER_category", this.selectedCategory.getId());
         }

         message.setParam("keywords", this.keywordField.getText());
         message.setParam("suspending_msg", "正在搜索，请稍候...");
         this.getOwner().dispatchEvent(message);
      }

   }

   protected final void onRightKey() {
      // Leaves through a type-6 target event with no payload, sent to the owner.
      this.getOwner().dispatchEvent(this.createTargetEvent(6, (Object)null));
   }

   public final void dispatchEvent(Message2 message) {
      switch(message.type) {
      case 112:
         ComboInputField combo = (ComboInputField)message.getParam("object");
         // Category change: find the loaded group whose name equals the combo text.
         if(this.categoryList == combo && this.categories != null) {
            int length = this.categories.length;
            ContactGroup group = null;

            // selectedCategory is cleared at each miss and set at the first match, so it ends null
            // when nothing matches.
            for(int index = 0; index < length; ++index) {
               if(this.categories[index].getName().equals(combo.getText())) {
                  group = this.categories[index];
                  this.selectedCategory = group;
                  break;
               }

               this.selectedCategory = null;
            }

            this.parentCategory = group;
            // Sub-categories are rebuilt from the matched group's children, always starting with
            // the placeholder.
            this.subCategoryList.clear();
            this.subCategoryList.addItem("未分类", (String)null, true);
            if(group != null) {
               Vector vector;
               int size = (vector = group.getChildren()).size();

               for(int index = 0; index < size; ++index) {
                  ContactGroup child = (ContactGroup)vector.elementAt(index);
                  this.subCategoryList.addItem(child.getName(), (String)null, false);
               }
            }

            return;
         }

         // Sub-category change: a child whose name matches becomes the selection; no match, such
         // as the placeholder, falls back to the parent so the search still filters by the
         // top-level category.
         if(this.subCategoryList == combo && this.parentCategory != null) {
            Vector vector;
            int size;
            ContactGroup group;
            size = (vector = this.parentCategory.getChildren()).size();
            int index = 0;

            while(true) {
               if(index < size) {
                  if((group = (ContactGroup)vector.elementAt(index)).getName().equals(combo.getText())) {
                     this.selectedCategory = group;
                     return;
                  }

                  ++index;
                  continue;
               }

               this.selectedCategory = this.parentCategory;
               return;
            }
         }
         // A 112 message from another combo, or one arriving before categories load, stops here
         // and never reaches super.
         break;
      default:
         super.dispatchEvent(message);
      }

   }

   public final void onItemsAction(StorableItem[] items, int action, int extra) {
      if(items != null) {
         // Only action 11 fills the category list, and every item must be a ContactGroup for the
         // cast to succeed.
         if(action == 11) {
            int length = items.length;
            this.categories = new ContactGroup[length];

            for(int index = 0; index < length; ++index) {
               ContactGroup group = (ContactGroup)items[index];
               this.categories[index] = group;
            }

            // Each id must parse as an int or the sort throws NumberFormatException.
            sortById(this.categories, 0, this.categories.length - 1);

            for(int index = 0; index < length; ++index) {
               // Names follow the placeholder already in the combo, in id order.
               this.categoryList.addItem(this.categories[index].getName(), (String)null, false);
            }

         }
      }
   }

   // Quicksort by numeric id; the scan direction flips after each swap.
   private static void sortById(ContactGroup[] groups, int low, int high) {
      int left = low;

      // The left part is sorted by recursion and the right part by this loop, with low moved past
      // the pivot each round.
      for(int right = high; low < high; right = high) {
         left = low;
         right = high;
         boolean direction = true;

         // The element compared against sits at whichever end is not moving; each swap carries it
         // to the other end and switches which pointer moves.
         for(ContactGroup temp; left != right; ) {
            if(Integer.parseInt(groups[left].getId()) > Integer.parseInt(groups[right].getId())) {
               temp = groups[left];
               groups[left] = groups[right];
               groups[right] = temp;
               direction = !direction;
            }

            if(!direction) {
               ++left;
            } else {
               --right;
            }
         }

         // When the pointers meet, the pivot is in its final place and both parts exclude it: ids
         // 3,1,2 become 2,1,3 with 3 at index 2, then indices 0..1 sort to give 1,2,3.
         --left;
         ++right;
         sortById(groups, low, left);
         low = right;
      }

   }
}
