/*
 * Holds a group's id, token, title and message plus its member, admin and tag lists, and converts
 * them to and from a byte array. serialize writes the four strings and then each list as a count
 * followed by that many strings; fromBytes reads the same sequence back into a new instance. The
 * two methods share nothing but this field order, so a change to one must be mirrored in the
 * other.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class GroupDetail extends StorableItem
{

	/**
	 * Returns the stored array itself, so changes the caller makes to it show up in this object.
	 */
	public final String[] getMembers()
	{
		return members;
	}

	public final String getId()
	{
		return id;
	}

	public final String getTitle()
	{
		return title;
	}

	public final String getMessage()
	{
		return message;
	}

	public final String[] getTags()
	{
		return tags;
	}

	public final String[] getAdmins()
	{
		return admins;
	}

	public final byte[] serialize()
		throws IOException
	{
		java.io.ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataWriter datawriter = new DataWriter(bytearrayoutputstream);
		datawriter.writeUTF(id);
		datawriter.writeUTF(token);
		datawriter.writeUTF(title);
		datawriter.writeUTF(message);
		int i;
		// A null list is written as count 0, so it comes back from fromBytes as an empty array
		// rather than null.
		if(members != null)
		{
			datawriter.writeInt(members.length);
			for(i = 0; i < members.length; i++)
				datawriter.writeUTF(members[i]);

		} else
		{
			datawriter.writeInt(0);
		}
		if(admins != null)
		{
			datawriter.writeInt(admins.length);
			for(i = 0; i < admins.length; i++)
				datawriter.writeUTF(admins[i]);

		} else
		{
			datawriter.writeInt(0);
		}
		if(tags != null)
		{
			datawriter.writeInt(tags.length);
			for(i = 0; i < tags.length; i++)
				datawriter.writeUTF(tags[i]);

		} else
		{
			datawriter.writeInt(0);
		}
		// The buffer contents are taken before both streams are closed.
		byte bytes[] = bytearrayoutputstream.toByteArray();
		closeOutput(bytearrayoutputstream, datawriter);
		return bytes;
	}

	/**
	 * Any IOException while reading makes this return null instead of a partly filled object.
	 */
	public static GroupDetail fromBytes(byte bytes[])
	{
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
		DataInputWrapper datainputwrapper = new DataInputWrapper(bytearrayinputstream);
		GroupDetail groupdetail = new GroupDetail();
		try
		{
			groupdetail.id = datainputwrapper.readUTF();
			groupdetail.token = datainputwrapper.readUTF();
			groupdetail.title = datainputwrapper.readUTF();
			groupdetail.message = datainputwrapper.readUTF();
			// Each count read sizes its array directly; a count of 0 yields an empty array and no
			// strings are read for it.
			int i = datainputwrapper.readInt();
			groupdetail.members = new String[i];
			int j;
			for(j = 0; j < i; j++)
				groupdetail.members[j] = datainputwrapper.readUTF();

			i = datainputwrapper.readInt();
			groupdetail.admins = new String[i];
			for(j = 0; j < i; j++)
				groupdetail.admins[j] = datainputwrapper.readUTF();

			i = datainputwrapper.readInt();
			groupdetail.tags = new String[i];
			for(j = 0; j < i; j++)
				groupdetail.tags[j] = datainputwrapper.readUTF();

			closeInput(bytearrayinputstream, datainputwrapper);
			return groupdetail;
		}
		catch(IOException ioexception)
		{
			return null;
		}
	}

	/**
	 * Serialized between id and title but has no getter in this class.
	 */
	public String token;
	public String id;
	public String title;
	public String message;
	public String members[];
	public String admins[];
	public String tags[];
}
