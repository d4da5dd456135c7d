/*
 * Equality also holds for a DataSource whose data the subclass's matchesKey accepts, as well as
 * for the identical object.
 */
package unnamed;

public abstract class EqualityBase extends Key
{
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if ((obj instanceof DataSource)
				&& matchesKey(((DataSource)obj).getData())) {
			return true;
		} else {
			return false;
		}
	}

	abstract boolean matchesKey(Key key);
}
