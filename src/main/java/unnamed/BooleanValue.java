package unnamed;

public class BooleanValue
    implements CipherParameters
{
    /**
     * Public and mutable; holders see changes directly.
     */
    public boolean value;

    public BooleanValue(boolean v)
    {
        value = v;
    }
}
