/*
 * Builds a page that shows one group's properties as a column of labelled edit fields, and goes
 * back to a caller-supplied page on the right soft key. The constructor reads a Hashtable
 * parameter: "page" holds the page to return to, and "cluster" holds the Group whose data fills
 * the fields. The category field is resolved against the category list read from the agent. Its
 * text can change its height, so it is added only after that, before the fields below it are
 * placed. onRightKey later uses the stored return page, or dispatches event 6 when none was given.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;
import java.util.Vector;

public final class GroupPropertyPage  extends ChatPanel{
    /**
     * The shown group's tag, compared against the ids of categories and their subcategories.
     */
    private String groupCategoryId;
    /**
     * Kept as a field because its text and height are set after it is created.
     */
    private EditField m_txtFieldGroupCategory;
    private ChatPanel m_pageReturn;
    public GroupPropertyPage(CompositeComponent owner, int x, int y, int w, int h, Object param) {
        super(owner,x,y,w,h,"群属性");
        Hashtable attrs = null;
	// param must be a Hashtable when given; without a "cluster" entry the page only gets its back
	// label.
	if(param!=null){
		attrs = (Hashtable)param;
		this.m_pageReturn = (ChatPanel)attrs.get("page");
	}
	if((attrs!=null)&&(attrs.get("cluster")!=null)){
		Group group = (Group)attrs.get("cluster");
			// Every field starts 5 px in from the page's x and is 10 px narrower than the page.
			// yoffset accumulates each added field's height, so the next field sits directly below
			// it.
			int nx = x + 5,
				edit_width = w - 10;
	 		EditField itemField;
               
	 		itemField = new EditField(
	 			this,
	 			"群号码",
				group.getGroupKey(),
				nx,
				0,
				edit_width,
				h,
				1);
	 		int yoffset = itemField.getHeight();
	 		this.addChild(itemField);
	 		
	 		itemField = new EditField(
		 			this,
		 			"群名称",
					group.getDisplayName(),
		 			nx,
		 			yoffset,
		 			edit_width,
		 			h,
		 			1);
		 		yoffset+= itemField.getHeight();
		 		this.addChild(itemField);
         
	 		itemField = new EditField(
	 			this,
	 			"群类型",
                                group.getPermissions() == 2 ? "高级群" : "普通群",
	 			nx,
	 			yoffset,
	 			edit_width,
	 			h,
	 			1);
	 		yoffset+= itemField.getHeight();
	 		this.addChild(itemField);

	 		StorableItem[] groups = PrinofenContext.getPrinofenAgent().getAccounts(11);
	 		groupCategoryId = group.getTag();
	 		m_txtFieldGroupCategory = new EditField(
	 			this,
	 			"群分类",
				group.getTag(),
	 			nx,
	 			yoffset,
	 			edit_width,
	 			h,
	 			1);
	 		// Without a category list the field keeps the raw tag. With one, an unmatched or null
	 		// tag shows the uncategorized label.
	 		if(groups!=null){
	 			boolean matched = false;
	 			for(int i=0;i< groups.length;i++){
	 				ContactGroup g = (ContactGroup)groups[i];
	 				// A top-level match shows the category's name, or a fallback label when that
	 				// name is null.
	 				if((groupCategoryId!=null)&&(groupCategoryId.equals(g.getId()))){
	 					m_txtFieldGroupCategory.setText((g.getName()==null)?"其它":g.getName());
	    				repaint();
	    				matched = true;
	    				break;
	    			}
	 				//查询子分组
					if((g.getChildren()!=null)&&(g.getChildren().size()>0)){
						Vector vecSubgroup =g.getChildren();
						int groups_count = vecSubgroup.size();
						for(int j=0;j<groups_count;j++){
							ContactGroup subGroup =
								(ContactGroup)vecSubgroup.elementAt(j);
							if((groupCategoryId!=null)&&(groupCategoryId.equals(subGroup.getId()))){
								m_txtFieldGroupCategory.setText(g.getName() + "-" + subGroup.getName());
								m_txtFieldGroupCategory.layoutFields();
								// The combined parent-child text may wrap, so the height is
								// recomputed from the line count: with fontHeight 16 and two lines
								// it becomes 19*2+7+6 = 51.
								m_txtFieldGroupCategory.setHeight((fontHeight+3)*
										m_txtFieldGroupCategory.getLineCount()+7+6);
								repaint();
								matched = true;
								// Setting i past the end, together with break, leaves both loops.
								i=groups.length;
								break;
							}
						}
					}
	 			}
	 			
	 			if(!matched){
	 				m_txtFieldGroupCategory.setText("未分类");
	 			}
	 		}
	 		
	 		// Uses the category field's final height, so the fields below start underneath it even
	 		// if it grew.
	 		yoffset+= m_txtFieldGroupCategory.getHeight();
	 		this.addChild(m_txtFieldGroupCategory);
	 		
	 		itemField = new EditField(
	 			this,
	 			"群热度",
	 			String.valueOf(group.getState()),
	 			nx,
	 			yoffset,
	 			edit_width,
	 			h,
	 			1);
	 		yoffset+= itemField.getHeight();
	 		this.addChild(itemField);
	 		
	 		itemField = new EditField(
		 			this,
		 			"群简介",
					group.getDetail(),
		 			nx,
		 			yoffset,
		 			edit_width,
		 			h,
		 			1);
		 		yoffset+= itemField.getHeight();
		 		this.addChild(itemField);
		 		
		 		itemField = new EditField(
			 			this,
			 			"群公告",
						group.getIntro(),
			 			nx,
			 			yoffset,
			 			edit_width,
			 			h,
			 			1);
			 		yoffset+= itemField.getHeight();
			 		this.addChild(itemField);
			 		
	 		itemField = new EditField(
	 			this,
	 			"群人数",
	 			Integer.toString(group.getMemberCount()),
	 			nx,
	 			yoffset,
	 			edit_width,
	 			h,
	 			1);
	 		yoffset+= itemField.getHeight();
	 		this.addChild(itemField);
	}
	this.setRightText("返回");
    }

    @Override
    protected final void onLeftKey() {
    }

    @Override
    protected final void onRightKey() {
        // Without a return page, event 6 is dispatched instead. Otherwise the shared container's
        // title is set to the chat page's tag, or cleared for any other page, before switching to
        // it.
        if(this.m_pageReturn == null){
		this.dispatchEvent(this.createTargetEvent(6, null));
	}
	else{
			if(this.m_pageReturn instanceof ChatPage){
				Prinofen.s_pageContainer.setTitle(((ChatPage)this.m_pageReturn).getTag());
			}else{
				Prinofen.s_pageContainer.setTitle("");
			}
			
			Prinofen.switchPage(this.m_pageReturn);
			
	}
    }

}
