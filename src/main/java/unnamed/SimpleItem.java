/*
 * Adds nothing to ItemList; it only passes the owner and the four position and size values to its
 * constructor.
 */
package unnamed;

public class SimpleItem extends ItemList
{

	public SimpleItem(CompositeComponent compositecomponent, int i, int j, int k, int l)
	{
		super(compositecomponent, i, j, k, l);
	}
}
