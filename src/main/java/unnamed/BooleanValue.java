/*
 * Mutable boolean holder whose public field callers read and set directly.
 */
package unnamed;

public class BooleanValue
    implements Listener
{
    public boolean value;

    public BooleanValue(boolean v)
    {
        value = v;
    }
}
