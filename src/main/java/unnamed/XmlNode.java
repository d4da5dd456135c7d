package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a parsed XML document (MiscUtil.parseDocument): its name, attributes, text and
 * child elements.
 */
public final class XmlNode {
    // The element name.
    public String type;
    // The element's text.
    public String value;
    final Hashtable attributes = new Hashtable();
    final Vector children = new Vector();

    XmlNode(String type) {
        this.type = type;
    }

    public final String getType() {
        return this.type;
    }

    // null when the element has no such attribute.
    public final String getAttribute(String name) {
        return (String) this.attributes.get(name);
    }

    public final XmlNode[] getChildren() {
        XmlNode[] nodes = new XmlNode[this.children.size()];
        this.children.copyInto(nodes);
        return nodes;
    }

    public final XmlNode getChild(String name) {
        return this.getChild(name, false);
    }

    /**
     * The first child element of that name; with deep set, the first such element anywhere below
     * this one (depth first).
     */
    public final XmlNode getChild(String name, boolean deep) {
        for (int i = 0; i < this.children.size(); i++) {
            XmlNode child = (XmlNode) this.children.elementAt(i);
            if (name.equals(child.type)) {
                return child;
            }
            if (deep) {
                XmlNode found = child.getChild(name, true);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
