package unnamed;

/**
 * One tab of a TabBar2: its slot index, its label and the frame of ImageAssets.tabIconImage it
 * shows. The bar argument is not kept.
 */
final class TabItem {
    final int index;
    final String label;
    final int iconIndex;

    TabItem(TabBar2 bar, int index, String label, int iconIndex) {
        this.index = index;
        this.label = label;
        this.iconIndex = iconIndex;
    }
}
