/*
 * Holds one contact's fields, keeps a lowercase search index in sync with the name and number
 * setters, and derives a display name, a category class and a priority ordering between contacts.
 * Group membership is kept as two semicolon-separated strings: groupIds and groupNames. serialize
 * writes a fixed subset of fields to a byte array, and deserialize reads them back in the same
 * order. deserialize rebuilds the contact through the same setters, so the search index is
 * restored, but setter side effects depend on that read order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Contact2 extends StorableItem {

    public String         uri;
    public String         sipUri;
    public String         mobile;
    public String         localName;
    public String         displayName;
    public String         note;
    public String         subtitle;
    public String         alias;
    /**
     * "0.0:0:0" is the default that isFree and isHigherPriority compare against to mean no
     * presence time is set.
     */
    public String         presenceTime       = "0.0:0:0";
    private int           presenceType;
    int                   flag;
    public int            category;
    public int            level;
    public int            order;
    public int            kind;
    public boolean        blocked;
    public boolean        special;
    public boolean        favorite;

    public String         extraInfo;
    public String         company;
    public Hashtable      extras             = new Hashtable();

    public long           version;
    public int            sortIndex;
    /**
     * Each slot is lowercased by encodeName and rewritten by the matching setter. A slot stays
     * null until its setter runs, and containsKeyword skips null slots.
     */
    private String[]      keywords           = new String[4]; // {localName, displayName, mobile, sipUri}
    private boolean       useNameOnly        = true;
    private String        groupIds;
    public String         userId;
    /**
     * Holds semicolon-separated names, or "" when there are none. addGroup, removeGroup and
     * hasGroup edit or search this string directly.
     */
    public String         groupNames         = "";
    public String         remark;
    public String         portrait;
    public int code;
    public String         phone;
    public String         email;
    public String         description;
    public String         avatar;
    public String         userTag;
    public String         region;
    public String         address;
    public int            reasonCode;
    public int            rank;
    public int            callState;

    public Contact2() {
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Compares category classes in this order: an other class of -1 or 0 never loses; an other
     * class of 100 or 600 loses to -1 or 0; class 100 beats 600; and an other class of 400 loses
     * to any class except 400. For example, this category 150 (class 100) against other 520 (class
     * 600) returns true.
     */
    private boolean ranksAbove(Contact2 contact) {

        if (contact.getCategoryClass() == -1 || contact.getCategoryClass() == 0)
            return false;
        if (contact.getCategoryClass() == 100 || contact.getCategoryClass() == 600)
            if (getCategoryClass() == -1 || getCategoryClass() == 0)
                return true;
        if (contact.getCategoryClass() == 600 && getCategoryClass() == 100)
            return true;
        if (contact.getCategoryClass() == 100 && getCategoryClass() == 600)
            return false;
        if (contact.getCategoryClass() == 400 && getCategoryClass() != 400)
            return true;
        return false;
    }

    public Contact2(String userId) {

        if (userId == null)
            throw new IllegalArgumentException("Contact user id can not be null!");
        this.userId = userId;
        // Sets groupIds to "" so that getGroupNames and getGroupIds start from an empty list
        // rather than null.
        setGroupIds("");
    }

    public final void addGroup(final String groupName) {

        if (groupName == null)
            return;
        // This is a substring test, so adding "ab" when "abc" is present changes nothing.
        if (this.groupNames.indexOf(groupName) != -1)
            return;
        if (this.groupNames.length() != 0)
            groupNames += ";";
        groupNames += groupName;
    }

    /**
     * A contact is free when kind is 2, or when its presence time differs from the default and its
     * category class is 0.
     */
    public final boolean isFree() {

        if (kind == 2)
            return true;
        if (!"0.0:0:0".equals(this.getPresenceTime()) && 0 == getCategoryClass())
            return true;
        return false;
    }

    public final int getFlag() {
        return flag;
    }

    public final String getMobile() {
        return mobile;
    }

    public final String getExtra(String key) {
        Object value = extras.get(key);
        return (String) value;
    }

    public final String getId() {
        return userId;
    }

    public final String getNote() {
        return note;
    }

    public final int getOrder() {
        return order;
    }

    public final String getPortrait() {
        return portrait;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    public final String getShowName() {

        if (!useNameOnly)
            return MiscUtil.extractUser(uri);
        // Names that are empty or only whitespace are skipped, falling back to localName and then
        // to the user part of uri.
        if (displayName != null && displayName.trim().length() != 0)
            return displayName;
        if (localName != null && localName.trim().length() != 0)
            return localName;
        return MiscUtil.extractUser(uri);
    }

    public final boolean isBlocked() {
        return blocked;
    }

    // Maps the category code onto its range: 100, 400 or 600; -1 and 0 are kept as they are.
    public final int getCategoryClass() {

        // Kind 2 forces class 0 whatever the category is.
        if (kind == 2)
            return 0;
        if (category == -1 || category == 0)
            return category;
        if (category >= 100 && category < 400)
            return 100;
        if (category >= 400 && category < 500)
            return 400;
        if (category >= 500 && category < 850)
            return 600;
        // Categories outside the listed ranges, such as 50 or 900, also map to 0.
        return 0;
    }

    public final String getPresenceTime() {

        // Kind 2 reports the same fixed value that setPresenceType(2) stores.
        if (kind == 2)
            return "36500.0:0:0";
        return presenceTime;
    }

    public final String getLocalName() {
        return localName;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getSipUri() {
        return sipUri;
    }

    /**
     * Returns category, the same field setCode writes.
     */
    public final int getCode() {
        return category;
    }

    public final int getKind() {
        return kind;
    }

    public final String getAlias() {
        return alias;
    }

    public final int getLevel() {
        return level;
    }

    public final long getVersion() {
        return version;
    }

    public final String getRemark() {
        return remark;
    }

    public final String getUri() {
        return uri;
    }

    private static String encodeName(String name) {

        // Turns null into "", so a setter given null leaves its keyword slot empty but not null.
        if (name != null)
            return MiscUtil.toLowerAscii(name);
        return "";
    }

    public final void setGroupNames(final String groupNames) {

        if (groupNames == null || groupNames.length() == 0)
            this.groupNames = "";
        else
            this.groupNames = groupNames;
    }

    public final boolean isSpecial() {

        if (special || category == 499)
            return true;
        return false;
    }

    public final void setOrder(final int order) {
        this.order = order;
    }

    public final boolean containsKeyword(String keyword) {

        if (keyword == null)
            return false;
        boolean containsKeyword = false;
        // The keyword is lowercased so it can match the lowercased slots.
        keyword = MiscUtil.toLowerAscii(keyword);
        for (int i = 0, length = keywords.length; i < length; i++) {
            if (keywords[i] == null)
                continue;
            if (keywords[i].indexOf(keyword, 0) >= 0) {
                containsKeyword = true;
                break;
            }
        }
        return containsKeyword;
    }

    public final void setLevel(final int level) {
        this.level = level;
    }

    public final void setFlag(int setFlag) {
        flag = setFlag;

        // Flag 0 turns a kind-0 contact into kind 1 when it has a non-empty mobile and a uri
        // starting with "tel". Flag 1 turns kind 1 back into kind 0.
        if (setFlag == 0 && kind == 0) {
            if (mobile != null && mobile.length() != 0 && uri.startsWith("tel"))
                kind = 1;
        } else if (setFlag == 1 && kind == 1)
            kind = 0;
        // Flag 0 also clears the note, whatever the kind.
        if (setFlag == 0)
            note = null;
    }

    public final void setPresenceType(int type) {

        // Type 2 pins presenceTime to the same value getPresenceTime gives for kind 2.
        if (type == 2)
            presenceTime = "36500.0:0:0";
        presenceType = type;
    }

    public final void setCode(final int code) {
        this.category = code;
    }

    public final void setDisplayName(final String displayName) {
        this.displayName = displayName;
        keywords[1] = Contact2.encodeName(displayName);
    }

    public final void setLocalName(final String localName) {
        this.localName = localName;
        keywords[0] = Contact2.encodeName(localName);
    }

    public final void setMobile(final String mobile) {
        this.mobile = mobile;
        keywords[2] = Contact2.encodeName(mobile);
    }

    public final void setSipUri(final String sipUri) {
        this.sipUri = sipUri;
        keywords[3] = Contact2.encodeName(sipUri);
    }

    public final void setGroupIds(String groupIds) {

        // An id of "0" is stored as "", meaning no group ids.
        if ("0".equals(groupIds))
            groupIds = "";
        this.groupIds = groupIds;
    }

    public final void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    public final void setExtraInfo(final String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public final void setExtras(final String extrasStr) {

        if (extrasStr == null || "".equals(extrasStr))
            return;
        // For example, "a=1;b=2" stores a→1 and b→2. Each entry is expected to hold a key and a
        // value separated by "=".
        String[] s = CommonUtils.splitString(";", extrasStr);
        if (s.length > 0) {
            for (int i = 0; i < s.length; i++) {
                String[] strs = CommonUtils.splitString("=", s[i]);
                extras.put(strs[0], strs[1]);
            }
        }
    }

    public final void setKind(final int kind) {
        this.kind = kind;
    }

    public final void setPresenceTime(String presenceTime) {
        this.presenceTime = presenceTime;
    }

    public final void setUri(String uri) {

        this.uri = uri;
        if (uri == null)
            return;
        // The user part of a sip uri goes to sipUri and that of a tel uri goes to mobile. Both
        // calls go through the setters, so the search slots update too.
        if (uri.startsWith("sip"))
            setSipUri(MiscUtil.extractUser(uri));
        else if (uri.startsWith("tel"))
            setMobile(MiscUtil.extractUser(uri));
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    /**
     * Checks run in order, and the first decisive one wins. Level 2 ranks first, then level 0,
     * then level 1. Next come category class through ranksAbove in both directions, then order,
     * then a non-default presence time over the default, then tel type over other kinds. If every
     * check ties, the result is false.
     */
    public final boolean isHigherPriority(final Contact2 p) {

        if (p == null)
            return false;
        if (level == 2)
            return true;
        if (p.level == 2)
            return false;
        if (p.level == 2 || p.level == 0)
            if (level == 1)
                return false;
        if (p.level == 1)
            if (level == 2)
                return true;
            else if (level == 0)
                return true;
        if (ranksAbove(p))
            return true;
        if (p.ranksAbove(this))
            return false;
        // A non-zero order beats order 0.
        if (p.order == 0 && order != 0)
            return true;
        if (order == 0 && p.order != 0)
            return false;
        // At this point both orders are zero or both are non-zero; among non-zero orders, order 1
        // ranks below any other value.
        if (p.order == 1 && order != 1)
            return true;
        if (order == 1 && p.order != 1)
            return false;
        if ("0.0:0:0".equals(p.getPresenceTime()) && !"0.0:0:0".equals(this.getPresenceTime()))
            return true;
        if ("0.0:0:0".equals(this.getPresenceTime()) && !"0.0:0:0".equals(p.getPresenceTime()))
            return false;
        if (this.isTelType() && !p.isTelType())
            return true;
        if (p.isTelType() && !this.isTelType())
            return false;
        // Equal contacts give false in both directions, so neither one outranks the other.
        return false;
    }

    public final boolean hasExtras() {

        if (this.extras.size() > 0)
            return true;
        return false;
    }

    /**
     * Joins groupIds and groupNames with ";" and splits the result. For example, groupIds "1;2"
     * and groupNames "a" give "1;2;a", which splits into 1, 2 and a.
     */
    public final String[] getGroupNames() {

        StringBuffer buf = new StringBuffer();
        if (this.groupIds != null)
            buf.append(this.groupIds);
        if (this.groupNames != null && this.groupNames.length() != 0) {
            // A separator is added only when groupIds does not already end with one, so the two
            // lists do not run together.
            if (this.groupIds != null && !this.groupIds.endsWith(";"))
                buf.append(";");
            buf.append(this.groupNames);
        }
        String[] s = MiscUtil.splitByDelimiter(buf.toString(), ";");
        return s;
    }

    public final boolean hasGroup(String group) {

        if (this.groupNames == null)
            return false;
        int index = this.groupNames.indexOf(group);
        if (index == -1)
            return false;
        return true;
    }

    /**
     * Removes the first match together with the character after it, which is normally the
     * separator. For example, removing "a" from "a;b" leaves "b", and removing "b" from "a;b"
     * leaves "a;".
     */
    public final void removeGroup(String group) {

        int index = groupNames.indexOf(group);
        if (index == -1)
            return;
        // The match ends the string, so there is no following character to drop.
        if (index + 1 + group.length() > groupNames.length()) {
            groupNames = new StringBuffer().append(groupNames.substring(0, index)).append(
                    groupNames.substring(index + group.length())).toString();
            return;
        }
        groupNames = new StringBuffer().append(groupNames.substring(0, index)).append(
                groupNames.substring(index + 1 + group.length())).toString();
    }

    public final String[] getGroupIds() {

        if (this.groupIds == null)
            return new String[0];
        String[] s = CommonUtils.splitString(";", this.groupIds);
        return s;
    }

    public final boolean isTelType() {

        if (kind == 1)
            return true;
        return false;
    }

    public final boolean hasNote() {
        return note != null ? true : false;
    }

    /**
     * Two contacts are equal when their userIds are equal. Other fields are ignored, in line with
     * hashCode.
     */
    public final boolean equals(Object obj) {

        if (obj == this)
            return true;
        if (false == obj instanceof Contact2)
            return false;
        else if (userId != null && userId.equals(((Contact2) obj).userId))
            return true;
        return false;
    }

    public final int hashCode() {
        return userId.hashCode();
    }

    /**
     * Field order here must match deserialize exactly.
     */
    public final byte[] serialize() throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataWriter dos = new DataWriter(baos);
        dos.writeUTF(userId);
        dos.writeUTF(sipUri);
        dos.writeUTF(uri);
        dos.writeUTF(mobile);
        dos.writeUTF(localName);
        dos.writeUTF(displayName);
        dos.writeUTF(subtitle);
        dos.writeUTF(extraInfo);
        dos.writeUTF(company);
        dos.writeInt(presenceType);
        dos.writeInt(flag);
        dos.writeInt(category);
        dos.writeUTF(note);
        dos.writeUTF(portrait);
        dos.writeBoolean(blocked);
        dos.writeUTF(groupIds);
        dos.writeUTF(groupNames);
        dos.writeInt(level);
        dos.writeInt(kind);
        dos.writeBoolean(favorite);
        // The extras table is written last, and deserialize reads it last with
        // MiscUtil.readHashtable.
        MiscUtil.writeHashtable(dos, extras);

        // The bytes are taken before the streams are closed.
        byte[] bys = baos.toByteArray();
        closeOutput(baos, dos);
        return bys;
    }

    /**
     * Any IOException makes this return null. Fields that serialize does not write, such as order,
     * alias and presenceTime, keep their defaults, although presence type 2 still sets
     * presenceTime.
     */
    public static Contact2 deserialize(byte[] bytes) {

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputWrapper dis = new DataInputWrapper(bais);
            Contact2 contact = new Contact2(dis.readUTF());
            contact   .setSipUri(dis.readUTF());
            // setUri runs after setSipUri, so a sip uri overwrites the sipUri just read with the
            // user part of the uri.
            contact   .setUri(dis.readUTF());
            // The stored mobile replaces any value that setUri derived from a tel uri.
            contact   .setMobile(dis.readUTF());
            contact   .setLocalName(dis.readUTF());
            contact   .setDisplayName(dis.readUTF());
            contact   .subtitle = dis.readUTF();
            contact   .extraInfo = dis.readUTF();
            contact   .company = dis.readUTF();
            contact   .setPresenceType(dis.readInt());
            // setFlag runs while kind is still 0, and kind is read afterwards, so any kind change
            // made by setFlag is overwritten.
            contact   .setFlag(dis.readInt());
            contact   .category = dis.readInt();
            // The note is read after setFlag, so clearing it for flag 0 has no lasting effect
            // here.
            contact   .note = dis.readUTF();
            contact   .portrait = dis.readUTF();
            contact   .blocked = dis.readBoolean();
            contact   .setGroupIds(dis.readUTF());
            contact   .setGroupNames(dis.readUTF());
            contact   .level = dis.readInt();
            contact   .kind = dis.readInt();
            contact   .favorite = dis.readBoolean();
            contact   .extras = MiscUtil.readHashtable(dis);

            closeInput(bais, dis);

            return contact;
        } catch (IOException ex) {
        }
        return null;
    }
}
