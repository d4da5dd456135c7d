package unnamed;

public abstract class NullValue extends EqualityBase {
    // Hash code for NULL values is constant across all NULLs.
    public int hashCode() {
        return -1;
    }

    // Any two NullValue instances match.
    final boolean matchesKey(Key key) {
        // Together with the constant hash, this makes every NullValue equal to any other as a key,
        // whatever the subclass.
        if (!(key instanceof NullValue)) {
            return false;
        }
        return true;
    }

    public String toString() {
        return "NULL";
    }
}
