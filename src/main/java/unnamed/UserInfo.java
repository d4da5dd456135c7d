/*
 * Extends a contact record with many profile fields and converts part of them to and from a byte
 * array. serialize writes the id, name, nickname2, uri2, state2, level, version2, parentId, type2,
 * online, mobile, statusText and the attribute table in that order, and fromBytes reads them back
 * in the same order into a new instance. The remaining fields are not written, so after a round
 * trip they hold constructor defaults: sequence returns to 1, avatarPath to an empty string, and
 * the rest to null, 0 or false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class UserInfo extends ContactInfo2
{

	public UserInfo(String s)
	{
		super(s);
		// Of these defaults, fromBytes overwrites only parentId and attributes.
		parentId = "-1";
		attributes = new Hashtable();
		sequence = 1;
		avatarPath = "";
	}

	public final byte[] serialize() throws IOException
	{
		java.io.ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataWriter datawriter = new DataWriter(bytearrayoutputstream);
		// The order of these writes is the format fromBytes expects; changing one side requires
		// the same change on the other.
		datawriter.writeUTF(super.userId);
		datawriter.writeUTF(name);
		datawriter.writeUTF(nickname2);
		datawriter.writeUTF(uri2);
		datawriter.writeInt(state2);
		datawriter.writeInt(level);
		datawriter.writeInt(version2);
		datawriter.writeUTF(parentId);
		datawriter.writeByte(type2);
		datawriter.writeBoolean(online);
		// Mobile is written through getMobile but fromBytes restores it straight into the mobile
		// field.
		datawriter.writeUTF(getMobile());
		datawriter.writeUTF(super.statusText);
		// The table is written by MiscUtil and must be read back with MiscUtil.readHashtable.
		MiscUtil.writeHashtable(datawriter, attributes);
		byte bytes[] = bytearrayoutputstream.toByteArray();
		closeOutput(bytearrayoutputstream, datawriter);
		return bytes;
	}

	public static StorableItem fromBytes(byte bytes[])
	{
		try
		{
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
			DataInputWrapper datainputwrapper = new DataInputWrapper(bytearrayinputstream);
			// The first string, written from userId, goes to the constructor, so the defaults are
			// set before the remaining fields overwrite them.
			ContactInfo2 contactinfo = new UserInfo(datainputwrapper.readUTF());
			((UserInfo)contactinfo).name = datainputwrapper.readUTF();
			((UserInfo)contactinfo).nickname2 = datainputwrapper.readUTF();
			((UserInfo)contactinfo).uri2 = datainputwrapper.readUTF();
			((UserInfo)contactinfo).state2 = datainputwrapper.readInt();
			((UserInfo)contactinfo).level = datainputwrapper.readInt();
			((UserInfo)contactinfo).version2 = datainputwrapper.readInt();
			((UserInfo)contactinfo).parentId = datainputwrapper.readUTF();
			((UserInfo)contactinfo).type2 = datainputwrapper.readByte();
			((UserInfo)contactinfo).online = datainputwrapper.readBoolean();
			contactinfo.mobile = datainputwrapper.readUTF();
			contactinfo.statusText = datainputwrapper.readUTF();
			((UserInfo)contactinfo).attributes = MiscUtil.readHashtable(datainputwrapper);
			closeInput(bytearrayinputstream, datainputwrapper);
			return contactinfo;
		}
		catch(IOException ioexception)
		{
			// Any IOException while reading makes this return null instead of a partly filled
			// object.
			return null;
		}
	}

	public final String getSignature()
	{
		return signature;
	}

	public final String getAttribute(String s)
	{
		// Null when the key is absent; a value that is not a String throws ClassCastException.
		return (String)attributes.get(s);
	}

	public final byte getType2()
	{
		return type2;
	}

	public final int getOrder()
	{
		return order;
	}

	public final int getLevel()
	{
		return level;
	}

	public final String getName()
	{
		return name;
	}

	public final String getUri2()
	{
		return uri2;
	}

	public final int getState()
	{
		return state2;
	}

	public final String getGroupNote()
	{
		return groupNote;
	}

	public final boolean getHidden()
	{
		return hidden;
	}

	public final int getCount()
	{
		return count;
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	public final int getSequence()
	{
		return sequence;
	}

	public final int getVersion2()
	{
		return version2;
	}

	public final void setRemark(String s)
	{
		remark = s;
	}

	public final void setSequence(int i)
	{
		sequence = i;
	}

	public final void setCount(int i)
	{
		count = i;
	}

	public final void setTimestamp(long l)
	{
		timestamp = l;
	}

	public final void setName(String s)
	{
		name = s;
	}

	public final void setOrder(int i)
	{
		order = i;
	}

	public final String getAlgorithm()
	{
		return algorithm;
	}

	public final String getClientInfo()
	{
		return clientInfo;
	}

	public final String getServiceLevel()
	{
		// Reads the ncValue field, which this class never assigns and does not serialize.
		return ncValue;
	}

	public final String getSmsStatus()
	{
		return smsStatus;
	}

	/**
	 * Written and read as a single byte.
	 */
	public byte type2;
	public String groupNote;
	public String signature;
	public Hashtable attributes;
	public long timestamp;
	public int count;
	public boolean hidden;
	public int state2;
	public String name;
	public int level;
	public int order;
	public String parentId;
	/**
	 * Starts at 1 and is not serialized, so fromBytes always yields 1.
	 */
	public int sequence;
	public int version2;
	public boolean online;
	public String nickname2;
	public String uri2;
	public String remark;
	public String avatarUrl;
	public String avatarPath;
	public String ncValue;
	public String algorithm;
	public String clientInfo;
	public String smsStatus;
}
