/*
 * Represents a group whose short key is derived from its id, and converts its fields to and from a
 * byte array in a fixed order. The constructor works out groupKey from the part of the id before
 * "@". getDisplayName falls back to that key when there is no name. groupKey and portraitMode are
 * not serialized. deserialize passes the stored id back to the constructor, so groupKey is rebuilt
 * rather than read, and any IOException gives null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Group extends StorableItem {

	private String groupKey;
	public String groupId;
	public String groupName;
	/**
	 * Defaults such as ownerId "0", gradeLevel 1 and permissions 1 apply only until they are set
	 * or read back by deserialize.
	 */
	public String ownerId = "0";
	public String creatorId;
	public int flagValue;
	public int memberCount;
	public int maxMembers;
	public String intro = "";
	public String tag = "";
	public String detail = "";
	public String description;
	public String extra = "";
	public byte type;
	public byte gradeLevel = 1;
	public byte permissions = 1;
	public byte privacy;
	public byte state;
	public byte portraitMode;
	private boolean active = true;

	public Group(String groupid) {
		groupId = groupid;
		// Ids without "@" leave groupKey null.
		if (groupId != null && groupId.indexOf("@") != -1) {
			String[] ss = CommonUtils.splitString("@", groupId);
			if (ss != null && ss.length > 0) {
				if (ss[0] != null) {
					// Takes the text after the first "PG". For example, "PG123@x" gives "123".
					// When "PG" is absent, indexOf returns -1, so start is 1 and only the first
					// character is dropped; "X55@x" gives "55".
					int start = ss[0].indexOf("PG") + 2;
					groupKey = ss[0].substring(start);
				}
			}

		}
	}

	public final byte getType() {
		return type;
	}

	public final String getId() {
		return groupId;
	}

	public final String getGroupKey() {
		return groupKey;
	}

	public final String getDisplayName() {
		// Falls back to groupKey, which can itself be null for an id without "@".
		if (groupName == null)
			return groupKey;
		return groupName;
	}

	public final int getMemberCount() {
		return memberCount;
	}

	public final String getIntro() {
		return intro;
	}

	public final String getDetail() {
		return detail;
	}

	public final String getCreatorId() {
		return creatorId;
	}

	public final String getDescription() {
		return description;
	}

	public final String getTag() {
		return tag;
	}

	public final byte getGradeLevel() {
		return gradeLevel;
	}

	public final byte getPermissions() {
		return permissions;
	}

	public final byte getState() {
		return state;
	}

	public final byte[] serialize() throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataWriter dos = new DataWriter(baos);

        dos.writeUTF(groupId);
        dos.writeUTF(groupName);
        dos.writeUTF(ownerId);
        dos.writeInt(memberCount);
        dos.writeInt(maxMembers);
        dos.writeUTF(intro);
        dos.writeUTF(tag);
        dos.writeUTF(detail);
        dos.writeUTF(creatorId);
        dos.writeInt(flagValue);
        dos.writeUTF(description);
        dos.writeUTF(extra);
        dos.writeByte(type);
        dos.writeByte(gradeLevel);
        dos.writeByte(permissions);
        dos.writeByte(privacy);
        dos.writeByte(state);
        dos.writeBoolean(active);

		byte[] bys = baos.toByteArray();
		closeOutput(baos, dos);
		return bys;
	}

	public static Group deserialize(byte[] bytes) {

		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputWrapper dis = new DataInputWrapper(bais);

			// The id is read first and passed to the constructor, which recomputes groupKey from
			// it.
			Group g = new Group(dis.readUTF());
			g.groupName = dis.readUTF();
			g.ownerId = dis.readUTF();
			g.memberCount= dis.readInt();
			g.maxMembers = dis.readInt();
			g.intro = dis.readUTF();
			g.tag = dis.readUTF();
			g.detail = dis.readUTF();
			g.creatorId = dis.readUTF();
			g.flagValue = dis.readInt();
			g.description = dis.readUTF();
			g.extra = dis.readUTF();
			g.type = dis.readByte();
			g.gradeLevel = dis.readByte();
			g.permissions = dis.readByte();
			g.privacy = dis.readByte();
			g.state = dis.readByte();
			// The read order must match serialize field for field. The bytes carry no tags, so a
			// mismatch would shift every later value.
			g.active = dis.readBoolean();

			closeInput(bais, dis);

			return g;
		} catch (IOException ex) {
		}
		return null;
	}

}
