/*
 * Callback for an action on one stored item or on several, each call carrying two int arguments.
 */
package unnamed;

public interface ItemListener
{

	public abstract void onItemAction(StorableItem item, int i, int j);

	public abstract void onItemsAction(StorableItem items[], int i, int j);
}
