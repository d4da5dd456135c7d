/*
 * Shows one page of up to ten text entries for one tab of the host page, with a status text while
 * loading or after a failure. handleServerResponse reads the tab and page from the request and
 * builds the entries with buildPage. It then recomputes the page flags and label and updates the
 * host's left text. If the tab is still current and loading, it also updates the container title.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

public final class PagedResultPage extends ChatPanel {

	private SmsTreasurePage host;

	boolean loading;

	int pageCount;

	int pageIndex;

	String pageLabel;

	String[] items;

	boolean firstPage;

	boolean lastPage;

	WrappedTextItem statusText;

	public PagedResultPage(CompositeComponent parent, int x, int y, int width, int height) {
		super(parent, x, y, width, height, null);
		if (parent != null)
			this.host = (SmsTreasurePage) parent;
		this.statusText = new WrappedTextItem(this, x + 5, this.y, width - (x + 5), height, "正在加载，请稍候...", 0);
	}

	protected final void onLeftKey() {
	}

	protected final void onRightKey() {
	}

	public final void handleServerResponse(Request response) {
		// tab_id and page_index arrive 1-based and are turned into 0-based indices.
		int tabID = Integer.parseInt((String) response.getParam("tab_id")) - 1;
		this.pageIndex = Integer.parseInt((String) response.getParam("page_index")) - 1;
		if (response.getResponseCode() == 200) {
			SmsData result = (SmsData) response.getResult();
			if (result.getTitles() == null || result.getContents() == null) {
				this.statusText.setText("加载失败");
				this.host.setLeftText("选项");
				return;
			} else {
				String[] contents = result.getContents();
				// The total record count of this tab is read from the contents array at the tab
				// index.
				int total = Integer.parseInt(contents[tabID]);
				this.buildPage(result.getRecords(), total, this.pageIndex);
				this.firstPage = this.pageIndex == 0;
				this.lastPage = this.pageIndex + 1 == this.pageCount;
				if (this.host.tabIndex == tabID) {
					this.host.setLeftText("选项");
				}

				StringBuffer sb = new StringBuffer();
				sb.append(Integer.toString(this.pageIndex + 1));
				sb.append(" ");
				sb.append("/");
				sb.append(" ");
				sb.append(this.pageCount);
				this.pageLabel = sb.toString();
				// The title is changed only while the host still shows this tab and is loading.
				if (this.host.tabIndex == tabID && this.host.loading) {
					SmsTreasurePage target = this.host;
					String pl = this.pageLabel;
					target.tag = pl;
					Prinofen.s_pageContainer.setTitle(this.pageLabel);
				}
			}
		} else {
			this.statusText.setText("加载失败");
			this.host.setLeftText("选项");
		}

		this.loading = false;
		this.repaint();
	}

	public final void buildPage(String[][] data, int recordCount, int pageIndex) {
		if (this.containsChild(this.statusText)) {
			this.removeChild(this.statusText);
		}

		// With 23 records, page index 2 gets 23-20 = 3 entries and pageCount is 23/10+1 = 3; 20
		// records give exactly 2 pages.
		int count = recordCount - pageIndex * 10 >= 10 ? 10 : recordCount - pageIndex * 10;
		this.pageCount = recordCount % 10 != 0 ? recordCount / 10 + 1 : recordCount / 10;
		this.items = new String[count];

		for (int i = 0; i < count; ++i) {
			// items keeps column 1 of each record while the visible title shows column 0.
			this.items[i] = data[i][1];
			WrappedTextItem title;
			(title = new WrappedTextItem(this, this.x + 5, this.y, this.width - 10, this.height, "", 2)).shiftTop(10);
			title.setVisibleLines(2);
			title.setText(data[i][0]);
			title.setLink("\u77ed\u4fe1\u5b9d\u5178\u5185\u5bb9");
			this.moveToItem(title);
		}
	}

	public final boolean isLoading() {
		// Loading lasts until buildPage removes the status text; a failure leaves it in place.
		return this.containsChild(this.statusText);
	}

	public final boolean isLoadFailed() {
		return this.statusText.getText().equals("加载失败");
	}
}
