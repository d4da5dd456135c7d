package unnamed;

/**
 * A string reference of a StringTreeNode: the id of the value and the offset of its
 * zero-terminated text in the node's byte array.
 */
final class Tag {
    final int refId;
    final int offset;

    Tag(int refId, int offset) {
        this.refId = refId;
        this.offset = offset;
    }
}
