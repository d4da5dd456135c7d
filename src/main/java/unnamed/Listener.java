package unnamed;

/**
 * A marker with no members: key and cipher parameters, and the network objects that are handed on
 * as parameters, are all passed around under this type.
 */
public interface Listener
{
}
