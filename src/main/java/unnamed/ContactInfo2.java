/*
 * Holds one contact's profile fields, most of them public and set directly, with getters that
 * return them as stored. Only userId is persisted: serialize writes it as one UTF string and
 * fromBytes rebuilds a contact from that id alone, so every other field is empty after a round
 * trip. getMobile fills the mobile number lazily from a tel uri.
 */
package unnamed;

import java.io.IOException;

public class ContactInfo2 extends StorableItem
{
    public String userId;
    public String portrait;
    public String localName;
    public String nickname;
    /**
     * Set only through setPriority; 0 when the text does not parse.
     */
    private byte priority;
    public String statusText;
    public String uri;
    public String department;
    public String mobile;
    public String flag;
    public String intro;
    public String version;
    /**
     * groupName and groupId start as empty strings rather than null.
     */
    public String groupName = "";
    public String groupId = "";
    public int type;
    public int state;
    public Object tag;
    public String portraitCode;
    public String avatar;
    public String domain;
    public String mobileDevice;
    public String sysGroup;
    public String region;
    public String description;
    public int credit;

    public ContactInfo2(String userId)
    {
        this.userId = userId;
    }

    /**
     * Writes only userId; the streams are closed after the bytes are taken.
     */
    public byte[] serialize()
        throws IOException
    {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        DataWriter dos = new DataWriter(bos);
        dos.writeUTF(userId);
        byte result[] = bos.toByteArray();
        StorableItem.closeOutput(bos, dos);
        return result;
    }

    public final String getPortrait()
    {
        return portrait;
    }

    public final boolean isFlagged()
    {
        // Only the exact string "1" counts; null or any other value gives false.
        return flag != null && flag.equals("1");
    }

    public final String getStatusText()
    {
        return statusText;
    }

    public final byte getPriority()
    {
        return priority;
    }

    /**
     * Returns the same value as getPriority.
     */
    public final byte getPriorityValue()
    {
        return priority;
    }

    public final String getId()
    {
        return userId;
    }

    public final String getIntro()
    {
        return intro;
    }

    public final String getLocalName()
    {
        return localName;
    }

    public int getState()
    {
        return state;
    }

    public final String getMobile()
    {
        // Derive the number from a "tel:" uri when none was set
        if (mobile == null && uri != null && uri.indexOf("tel") != -1)
        {
            // Takes everything after the first colon and caches it in mobile, so later changes to
            // uri are not seen. For example, "tel:12345" gives "12345".
            int i = uri.indexOf(":");
            String mobileno = uri.substring(i + 1);
            mobile = mobileno;
        }
        return mobile;
    }

    public final String getNickname()
    {
        return nickname;
    }

    public final int getType()
    {
        return type;
    }

    public final String getDepartment()
    {
        return department;
    }

    public final String getUri()
    {
        return uri;
    }

    public final String getVersion()
    {
        return version;
    }

    public final String getGroupName()
    {
        return groupName;
    }

    public final String getGroupId()
    {
        return groupId;
    }

    /**
     * Reads back the single UTF id written by serialize; returns null if the read throws an
     * IOException.
     */
    public static StorableItem fromBytes(byte data[])
    {
        StorableItem result = null;
        try
        {
            java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(data);
            DataInputWrapper dis = new DataInputWrapper(bis);
            String userId = dis.readUTF();
            StorableItem.closeInput(bis, dis);
            result = new ContactInfo2(userId);
        }
        catch (IOException _ex) { }
        return result;
    }

    public final void setStatusText(String text)
    {
        statusText = text;
    }

    public final void setPriority(String text)
    {
        try
        {
            // The cast keeps only the low 8 bits, so "300" becomes 44.
            priority = (byte)Integer.parseInt(text);
        }
        catch (NumberFormatException _ex)
        {
            priority = 0;
        }
    }

    public final void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public final Object getTag()
    {
        return tag;
    }

    public final String getDescription()
    {
        return description;
    }
}
