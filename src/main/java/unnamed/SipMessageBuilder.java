/*
 * Assembles the binary request packets this client sends, with one public builder per request
 * kind. Each builder fills a Hashtable that maps small Integer keys to attribute values: strings,
 * an Integer under key 24, or a Vector of strings under key 28. Most builders also write a body of
 * nested one-byte tags and NUL-terminated UTF-8 strings into a ByteArrayOutputStream. Both go to
 * buildPacket, which writes a header (total length, attribute count, then a command byte or a
 * two-byte sequence field), the attributes through encodeAttributes, and the body. Builders read
 * shared state from ClientCore; buildAuthRequest also writes presence fields, and
 * buildMemberListRequest empties the CallStatistics lists it sends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The class is final and its constructor protected, so only code in the unnamed package can create
 * an instance.
 */
public final class SipMessageBuilder
{
    /**
     * Supplies all the shared state the builders read: presence (URI, mobile, nicknames,
     * sequence), settings, accounts and contacts. It is set once by the constructor and not
     * reassigned in this class.
     */
    private ClientCore core;

    /**
     * Rejects a null core up front, because buildPacket and many builders dereference
     * core.presence without checking it.
     */
    protected SipMessageBuilder(ClientCore core)
    {
        if (core == null)
        {
            throw new IllegalArgumentException("Need core module instance!");
        }
        this.core = core;
    }

    /**
     * Frames one packet. For type 0 the layout is two length bytes, a zero byte, 21, the attribute
     * count and the command byte. After that comes either presence.uri plus NUL (commands 1 to 6,
     * 13 and 14) or the single byte 1, then the attributes and the body. Any other type writes 149
     * instead of 21 and replaces the command part with interval as two big-endian bytes, so cmd
     * then reaches the output only through encodeAttributes. For type 0 the interval argument is
     * never written. Any exception is swallowed and the result is null.
     */
    private byte[] buildPacket(byte type, int cmd, int interval, Hashtable table, byte[] body)
    {
        // Stays null if anything below throws before toByteArray, and that null is what the caller
        // gets back.
        byte[] stream = null;

        try
        {
	        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reserves the two bytes for the big-endian total length, which is patched in once the
			// final size is known.
			baos.write(new byte[] {0, 0});
			baos.write(0);
			// 149 is 21 with the top bit 0x80 set. Every type other than 0 selects 149.
			baos.write((type == 0) ? 21 : 149);
			// write(int) keeps only the low 8 bits, so an attribute count of 256 or more wraps
			// around.
			baos.write(countAttributes(table));
	
			if (type == 0)
			{
				// Only the low 8 bits of cmd are written.
				baos.write(cmd);
	
			    // For these commands the sender's presence URI follows as NUL-terminated UTF-8.
			    // For example, cmd 13 from buildLeaveRequest gets the URI, while cmd 11, used by
			    // most builders, gets the single byte 1 instead.
			    if (cmd == 3 || cmd == 4 || cmd == 14 || cmd == 13 ||
	                cmd == 5 || cmd == 2 || cmd == 1 || cmd == 6)
				{
					baos.write(this.core.presence.uri.getBytes("UTF-8"));
					baos.write((byte) 0);
				}
				else
				{
					baos.write((byte)1);
				}
			}
			else
			{
				// Big-endian 16 bits: an interval of 200 gives 0x00 0xC8 and 300 gives 0x01 0x2C.
				// Values above 65535 lose their high bits.
				baos.write((byte) (interval >> 8));
				baos.write((byte) interval);
			}
	
			// encodeAttributes returns null on an IOException. write(null) then throws, and the
			// catch below makes the whole packet null.
			baos.write(encodeAttributes(cmd, table));
	
			// A null body throws here and also yields a null packet. An empty body simply adds
			// nothing.
			if (body.length > 0)
			{
				baos.write(body);
			}

			stream = baos.toByteArray();

			// the first two bytes carry the total packet length
			stream[1] = (byte) stream.length;
			// The length counts every byte, including these two, and the high byte goes first: a
			// 300-byte packet gets stream[0]=0x01 and stream[1]=0x2C. Packets over 65535 bytes
			// keep only the low 16 bits of their size.
			stream[0] = (byte) (stream.length >> 8);

			baos.close();

            if (table.get(CommonUtils.cachedInteger(24)) != null)
            {
               int method = ((Integer) table.get(CommonUtils.cachedInteger(24))).intValue();
            }
        }
        catch (Exception ex)
        {
        }
        return stream;
    }

    /**
     * Serialises each table entry as a key byte followed by its value, in the Hashtable's
     * enumeration order, which follows hashing rather than insertion order. Most values are UTF-8
     * strings ended by NUL; keys 18, 19, 24, 28 and 999 have the special forms below. Returns null
     * after an IOException. Other exceptions, such as a failed cast, escape to buildPacket.
     */
    private static byte[] encodeAttributes(int command, Hashtable table)
    {
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        Enumeration en = table.keys();

	        // Holds the key-999 value so it can be written after all other attributes. If it stays
	        // empty, nothing extra is written.
	        String sessid = "";

			while (en.hasMoreElements())
			{
				Integer key = (Integer) en.nextElement();

				// Key 19 is the one place where the command is repeated inside the attributes: the
				// value string, NUL, then the low byte of command. For example, intervalId 7 with
				// command 11 gives 0x13, '7', 0x00, 0x0B.
				if (key.intValue() == 19)
				{
					stream.write((byte) key.intValue());
					stream.write(((String) table.get(key)).getBytes("UTF-8"));
					stream.write((byte) 0);

					stream.write(command);
				}
				else if (key.intValue() == 18)
				{
					// Key 18 writes only the low byte of its Integer value, with no key byte in
					// front of it.
					stream.write(((Integer) table.get(key)).byteValue());
				}
				else if (key.intValue() == 24)
				{
					// Key 24 carries an Integer written as two big-endian bytes after the key, so
					// values up to 65535 fit. Method 135 becomes 0x18 0x00 0x87.
					int method = ((Integer) table.get(key)).intValue();

					//short
					stream.write((byte) key.intValue());
					byte[] sm = new byte[2];
					sm[0] = (byte)(method >> 8);
					sm[1] = (byte) method;
					stream.write(sm);
				}
				else if (key.intValue() == 28)
				{
					// Key 28 holds a Vector of strings, and each element becomes its own attribute
					// with key byte 28, so a two-element vector yields two attributes.
					// countAttributes counts it the same way. A null element throws
					// NullPointerException, which buildPacket turns into a null packet.
					Vector vector = (Vector) table.get(key);
					Enumeration vec = vector.elements();

					while (vec.hasMoreElements())
					{
						stream.write(key.byteValue());
						stream.write(((String) vec.nextElement()).getBytes("UTF-8"));
						stream.write((byte) 0);
					}
				}
				else if (key.intValue() == 999) //written last, under key 16
				{
					sessid = (String) table.get(key);
				}
				else
				{
					// Every other key must map to a String; any other value type throws
					// ClassCastException out of this method.
					stream.write((byte) key.intValue());

					String value = (String) table.get(key);

					stream.write(value.getBytes("UTF-8"));
					stream.write((byte) 0);
				}
			}

			// If the table also has key 16, as in buildDeviceInfoRequest with an iccid, the output
			// carries two key-16 attributes: the plain one in enumeration order and this one at
			// the very end.
			if (!CommonUtils.isBlank(sessid))
			{
				stream.write((byte) 16);
				stream.write(sessid.getBytes("UTF-8"));
				stream.write((byte) 0);
			}

			final byte[] rv = stream.toByteArray();
			stream.close();
			return rv;
		}
		catch (IOException ioex)
		{
		}

		return null;
	}

    /**
     * Writes one leaf field: a tag byte made of 0x80 plus the low 6 bits of cmd, the trimmed value
     * in UTF-8, then NUL. Only those 6 bits survive, so 0x0B3597 becomes 0x97 and 0x090080 becomes
     * 0x80; the higher bytes of the constants never reach the output. A null value is written as
     * an empty string, so callers that skip nulls send no field while others send an empty one.
     */
    private static void writeTaggedString(ByteArrayOutputStream baos, int cmd, String data)
    {
        try
        {
            // & binds tighter than |, so this is 0x80 | (cmd & 0x3f) and the byte always lies
            // between 0x80 and 0xBF.
            baos.write((byte) (0x80 | cmd & 0x3f));
            baos.write((data == null ? "" : data.trim()).getBytes("UTF-8"));
            baos.write((byte) 0);
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Opens a nested group with 0xC0 plus the low 5 bits of cmd, a byte between 0xC0 and 0xDF:
     * 0x0900C2 gives 0xC2 and 0x0900D4 gives 0xD4. Builders pair each call with writeEndTag on the
     * same constant and close groups innermost first.
     */
    private static void writeStartTag(ByteArrayOutputStream baos, int cmd)
    {
        baos.write((byte) (0xC0 | cmd & 0x1f));
    }

    /**
     * Closes a group with 0xE0 plus the low 5 bits of cmd, which is the start byte with bit 0x20
     * added. 0x0900C2 opens with 0xC2 and closes with 0xE2; 0x0900D4 closes with 0xF4.
     */
    private static void writeEndTag(ByteArrayOutputStream baos, int cmd)
    {
        baos.write ((byte) (0xE0 | cmd & 0x1f));
    }

    /**
     * Writes free text such as a chat body or a session description: a leading 0 byte, the text,
     * then NUL. The leading 0 sets it apart from tag bytes, which all have the top bit set.
     */
    private static void writeString(ByteArrayOutputStream baos, String data)
    {
        try
        {
            baos.write((byte) 0);
            // Trims unless trimming would leave nothing: " hi " is sent as "hi", a whitespace-only
            // string is kept as it is, and null becomes empty. Trimming also drops a trailing
            // CRLF, which affects the session-description bodies built below.
            String str = (data == null ? "" : "".equals(data.trim()) ? data : data.trim());
            baos.write(str.getBytes("UTF-8"));
            baos.write((byte) 0);
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Gives the attribute count for the header, matching how encodeAttributes expands key 28. Each
     * non-null vector element counts once, and the key-28 entry itself does not. For example, keys
     * 26, 29, 24, 28, 17, 20 and 19 with a one-element vector give 1 + 6 = 7.
     */
    private static int countAttributes(Hashtable table)
    {
        Integer KEY_CONTENT_TYPE = CommonUtils.cachedInteger(28);

        if (table.containsKey(KEY_CONTENT_TYPE))
        {
            try
            {
                // If key 28 does not hold a Vector, the cast fails and the plain table size is
                // returned instead.
                Vector contentTypes = (Vector) table.get(KEY_CONTENT_TYPE);
                int count = 0;

                for (int i = 0; i < contentTypes.size(); i++)
                {
                    if (contentTypes.elementAt(i) != null)
                        count++;
                }
                count += table.size() - 1;
                return count;
            }
            catch (Exception ex)
            {
                return table.size();
            }
        }
        // Without key 28 each entry is one attribute. The byte cast does not change the written
        // value, because buildPacket keeps only the low 8 bits either way.
        return (byte)table.size();
    }

    /**
     * Builds an attribute-only packet under command 11 with method 48 in key 24 and an empty body.
     * It sets the usual keys: 26 for __xid, 20 for the request id and 19 for the interval id.
     */
    public final byte[] buildBasicRequest(long requestId, int intervalId, String __xid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(48));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Command 11 is not in buildPacket's URI list, so the header carries the byte 1 instead of
        // presence.uri.
        byte[] stream = this.buildPacket((byte)0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds the command-9 packet that starts authentication, with side effects. A fresh cnonce is
     * stored into the Request, and user_name and user_pwd from the Request overwrite
     * presence.mobile and presence.remark. Any exception, including from the Request accessors, is
     * swallowed and yields null.
     */
    public final byte[] buildAuthRequest(Request r, long requestId, int intervalId, String __xid, String clientType, String clientVersion)
    {
        byte[] stream = null;

        try
        {
	        String cnonce = MiscUtil.randomId();
	
	        // The same cnonce goes into the Request and into key 39, so the value sent stays
	        // available from the Request afterwards.
	        r.setParam("cnonce", cnonce);
	
	        Object user_name = r.getParam("user_name");
	
	        if (user_name != null)
	        {
	            this.core.presence.mobile = user_name.toString();
	        }
	        Object user_pwd = r.getParam("user_pwd");
	
	        if (user_pwd != null)
	        {
	            this.core.presence.remark = user_pwd.toString();
	        }
	
	        // String.valueOf turns a null __xid into the text "null", which is kept only when
	        // there is no non-blank mobile to replace it.
	        String fixedXid = String.valueOf(__xid);
	        String mobile = this.core.presence.getMobile();
	
	        // With no __xid but a non-blank mobile, the identity is built from the mobile: mobile
	        // 123 gives "<123>;id-type=mobile".
	        if ((__xid == null || __xid.equals("")) && mobile != null && !mobile.trim().equals(""))
	        {
	            fixedXid = "<" + mobile + ">;id-type=mobile";
	        }

	        final Hashtable table = new Hashtable();
	        AttributeTable.put(table, 26, fixedXid);
	        AttributeTable.put(table, 20, String.valueOf(requestId));
	        AttributeTable.put(table, 39, cnonce);
	        // Quotes both values into one string: type X and version 1.0 give
	        // type="X",version="1.0".
	        AttributeTable.put(table, 38, "type=\"" + clientType + "\",version=\"" + clientVersion + "\"");
	        AttributeTable.put(table, 19, String.valueOf(intervalId));
	        AttributeTable.put(table, 21, "0");
	
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        stream = this.buildPacket((byte) 0, 9, 0, table, baos.toByteArray());
	        closeStream(baos);
        }
        catch (Exception ex)
        {
        }
        return stream;
    }

    /**
     * Builds the command-9 packet that describes the device. Key 16 carries either a Digest or a
     * CMWAP line, chosen by presence.sequence. The body is one 0x0900C0 group holding sub-groups
     * for the description, fixed values, two settings pairs and a profile, plus optional policy,
     * address and nickname groups. The mobile and nickname arguments may be replaced from presence
     * before use.
     */
    public final byte[] buildDeviceInfoRequest(long requestId, int intervalId, String __xid, String mobile, String phoneModel, String manufacturer, String mediaRealm, String profileType, String authDigest, String authResult, String iccid, String nickname)
    {
        // Uses the same __xid fallback as buildAuthRequest, built from presence.getMobile().
        String fixedXid = String.valueOf(__xid);
        String mqttdid = this.core.presence.getMobile();

        if ((__xid == null || __xid.equals("")) && mqttdid != null && !mqttdid.trim().equals(""))
        {
            fixedXid = "<" + mqttdid + ">;id-type=mobile";
        }

        // A non-blank nickname replaces mobile. With presence.nickname2 set to N, mobile becomes N
        // followed by ",type="2, so the CMWAP line below reads ssic="N",type="2". Otherwise mobile
        // becomes presence.name and nickname is cleared, which drops the 0x0900D4 group.
        if (!CommonUtils.isBlank(nickname))
        {
            if (!CommonUtils.isBlank(this.core.presence.nickname2))
            {
                mobile = this.core.presence.nickname2 + "\",type=\"2";
            }
            else
            {
	            mobile = this.core.presence.name;
	            nickname = null;
            }
        }

        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, fixedXid);

        // Sequence 3 sends a Digest line built from authDigest and authResult. Any other value
        // sends the CMWAP ssic line built from mobile.
        if (this.core.presence.sequence == 3)
        {
            AttributeTable.put(table, 16, "Digest algorithm=\"" + authDigest + "\", response=\"" + authResult + "\"");
        }
        else
        {
           AttributeTable.put(table, 16, "CMWAP ssic=\"" + mobile +"\"");
        }

        // encodeAttributes writes key 999 under key 16 after all other attributes. With an iccid
        // the packet therefore carries two key-16 attributes, and this one comes last.
        if (iccid != null && !iccid.equals(""))
        {
            AttributeTable.put(table, 999, this.core.presence.avatarUrl +
                ",response=\"" + iccid + "\",chid=\"" +
                    this.core.presence.avatarPath + "\"");
        }

        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0900C0); //device info

        writeStartTag(baos, 0x0900C2); //device description

        writeTaggedString(baos, 0x090080, phoneModel);
        writeTaggedString(baos, 0x090081, mediaRealm);
        // The tag 0x090097 reduces to 0x97, since only its low 6 bits, 0x17, are kept. ownUri is
        // sent after the literal prefix.
        writeTaggedString(baos, 0x090097, "Phone Model:" + this.core.ownUri);

        //add oem tag
        String tag = "";
        
        // findAccount is called twice, and its result is cast to KeyValue. With no account, an
        // empty 0x82 field is still written.
        if (this.core.findAccount("oem_tag", 10) != null)
        {
            tag = ((KeyValue) this.core.findAccount("oem_tag", 10)).value;
        }
        writeTaggedString(baos, 0x090082, tag);

        // Unlike the other description fields, manufacturer is left out entirely when null or
        // blank.
        if (manufacturer != null && manufacturer.trim().length() > 0)
        {
            writeTaggedString(baos, 0x09008D, manufacturer);
        }

        writeEndTag(baos, 0x0900C2);

        writeStartTag(baos, 0x0900C3);
        // The 0x090083 tag reduces to 0x83 and is reused in the C3, C4, C9 and D4 groups with
        // different values. Only the enclosing group tells them apart.
        writeTaggedString(baos, 0x090083, "17");
        writeEndTag(baos, 0x0900C3);

        writeStartTag(baos, 0x0900C4);
        writeTaggedString(baos, 0x090083, "F");
        writeEndTag(baos, 0x0900C4);

        writeStartTag(baos, 0x0900C5);
        writeStartTag(baos, 0x0900C6);
        // Settings 9 and 0 are read from core at build time. A null setting is written as an empty
        // field.
        writeTaggedString(baos, 0x090085, this.core.getSetting(9));
        writeTaggedString(baos, 0x090086, "v4default");
        writeEndTag(baos, 0x0900C6);

        writeStartTag(baos, 0x0900C7);
        writeTaggedString(baos, 0x090085, this.core.getSetting(0));
        writeTaggedString(baos, 0x090087, "v4default");
        writeEndTag(baos, 0x0900C7);

        writeEndTag(baos, 0x0900C5);

        if (profileType == null || "".equals(profileType))
        {
            // A null or empty profileType defaults to "400".
            profileType = "400";
        }
        writeStartTag(baos, 0x0900C8);
        writeStartTag(baos, 0x0900C9);
        writeTaggedString(baos, 0x090083, profileType);
        writeTaggedString(baos, 0x090088, "");
        writeEndTag(baos, 0x0900C9);
        writeEndTag(baos, 0x0900C8);

        // The receive-policy group is sent only when the global flag Constants.recvPolicyEnabled
        // is set.
        if (Constants.recvPolicyEnabled)
        {
            writeStartTag(baos, 0x0900CA);
            writeTaggedString(baos, 0x090085, this.core.getSetting(3));
            writeTaggedString(baos, 0x090086, "sms-recv-policy;msg-recv-policy");
            writeEndTag(baos, 0x0900CA);
        }

        // Sequence 3, the same mode that picks the Digest line above, also adds a group holding
        // the loopback address.
        if (this.core.presence.sequence == 3)
        {
            writeStartTag(baos, 0x0900D2);
            writeTaggedString(baos, 0x090093, "127.0.0.1");
            writeEndTag(baos, 0x0900D2);
        }

        //add nickname
        if (!CommonUtils.isBlank(nickname))
        {
            writeStartTag(baos, 0x0900D4);
            writeTaggedString(baos, 0x090083, nickname);
            writeEndTag(baos, 0x0900D4);
        }
        writeEndTag(baos, 0x0900C0);

        byte[] stream = this.buildPacket((byte)0, 9, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a command-12 packet with method 59. Its body holds two fixed capability strings and
     * the option value.
     */
    public final byte[] buildClientInfoRequest(long requestId, int intervalId, String __xid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(59));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        // optInfo falls back to "0" when there is no account under Constants.oemTagKey or its
        // value is null.
        String optInfo = "0";
        //add oem tag
        final KeyValue ov = (KeyValue) this.core.findAccount(Constants.oemTagKey, 10);

        if (ov != null && ov.value != null)
        {
            optInfo = ov.value;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0C3BC0);
        writeStartTag(baos, 0x0C3BC2);

        writeTaggedString(baos, 0x0C3B80, "v4default");
        writeTaggedString(baos, 0x0C3B81, "v4default;push-device-type");
        writeTaggedString(baos, 0x0C3B82, optInfo);

        writeEndTag(baos, 0x0C3BC2);
        writeEndTag(baos, 0x0C3BC0);

        byte[] stream = this.buildPacket((byte) 0, 12, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a body-less packet for a command the caller chooses; __xid is optional. If cmdId is 1
     * to 6, 13 or 14, buildPacket also writes presence.uri.
     */
    public final byte[] buildHeartbeatRequest(long requestId, int intervalId, int cmdId, String __xid)
    {
        final Hashtable table = new Hashtable();

        if (__xid != null)
        {
            AttributeTable.put(table, 26, __xid);
        }
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // With type 0, buildPacket does not write the interval argument, so the 200 does not
        // appear in the bytes.
        byte[] stream = this.buildPacket((byte)0, cmdId, 200, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-53 update for one contact. Each field is written only when its argument is
     * non-null: null leaves the field out, while an empty string still sends an empty field. The
     * final 0x97 field with "0" is always sent.
     */
    public final byte[] buildContactDetailsRequest(long requestId, int intervalId, String __xid, String target, String name, String cid, String uri, String tel, String ga_nick, String ga_desc, String po_nick, String po_desc, String da_nick, String da_desc)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(53));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B35C0);
        writeStartTag(baos, 0x0B35C2);
        writeStartTag(baos, 0x0B35C3);

        if (uri != null)
        {
            writeTaggedString(baos, 0x0B3580, uri.trim());
        }
        if (target != null)
        {
            writeTaggedString(baos, 0x0B3581, target);
        }
        if (name != null)
        {
            writeTaggedString(baos, 0x0B3582, name.trim());
        }
        if (cid != null)
        {
            writeTaggedString(baos, 0x0B3583, cid);
        }
        // A phone number brings a companion 0x85 field fixed to "1".
        if (tel != null)
        {
            writeTaggedString(baos, 0x0B3584, tel.trim());
            writeTaggedString(baos, 0x0B3585, String.valueOf(1));
        }
        if (ga_nick != null)
        {
            writeTaggedString(baos, 0x0B3586, ga_nick.trim());
        }
        if (ga_desc != null)
        {
            writeTaggedString(baos, 0x0B3587, ga_desc.trim());
        }
        // po_nick is sent three times, under 0x8C, 0x8D and 0x8E; po_desc below is sent under 0x8F
        // to 0x91.
        if (po_nick != null)
        {
            writeTaggedString(baos, 0x0B358C, po_nick.trim());
            writeTaggedString(baos, 0x0B358D, po_nick.trim());
            writeTaggedString(baos, 0x0B358E, po_nick.trim());
        }
        if (po_desc != null)
        {
            writeTaggedString(baos, 0x0B358F, po_desc.trim());
            writeTaggedString(baos, 0x0B3590, po_desc.trim());
            writeTaggedString(baos, 0x0B3591, po_desc.trim());
        }
        if (da_nick != null)
        {
            writeTaggedString(baos, 0x0B3595, da_nick.trim());
        }
        if (da_desc != null)
        {
            writeTaggedString(baos, 0x0B3596, da_desc.trim());
        }

        writeTaggedString(baos, 0x0B3597, "0");

        writeEndTag(baos, 0x0B35C3);
        writeEndTag(baos, 0x0B35C2);

        writeEndTag(baos, 0x0B35C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a command-9 packet with method 51. The body may hold the loopback-address group
     * (sequence 3), a creation-time group and the pending CallStatistics records. Records are
     * cleared from CallStatistics once written, so a later call does not send them again.
     */
    public final byte[] buildMemberListRequest(long requestId, int intervalId, String __xid, String createTime)
    {
        // Stays true while the outer 0x0933C0 group is unopened. It ensures the group is opened at
        // most once and closed only if it was opened.
        boolean hasOtherTag = true;
        String mobile = this.core.presence.getMobile();
        String fixedXid = String.valueOf(__xid);

        if ((__xid == null || __xid.equals("")) && mobile != null && !mobile.trim().equals(""))
        {
            fixedXid = "<" + mobile + ">;id-type=mobile";
        }

        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, fixedXid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(51));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (this.core.presence.sequence == 3)
        {
            writeStartTag(baos, 0x0933C0);

            hasOtherTag = false;
            writeStartTag(baos, 0x0933C2);
            writeTaggedString(baos, 0x093380, "127.0.0.1");
            writeEndTag(baos, 0x0933C2);
        }

        // When sequence is not 3, this group is written before the outer group is opened. With no
        // records as well, it stands outside any outer group.
        if (createTime != null && !"".equals(createTime))
        {
            writeStartTag(baos, 0x0933C8);
            writeTaggedString(baos, 0x09338B, createTime);
            writeEndTag(baos, 0x0933C8);
        }

        if (CallStatistics.hasRecords() || CallStatistics.hasOrderedRecords())
        {
            if (hasOtherTag)
            {
                writeStartTag(baos, 0x0933C0);
                hasOtherTag = false;
            }

            // Plain records go into group 0x0933C4 and carry kind; ordered records go into
            // 0x0933C6 and carry extra instead. Both start with a fixed "01" field.
            if (CallStatistics.hasRecords())
            {
                writeStartTag(baos, 0x0933C4);
                writeTaggedString(baos, 0x093384, "01");

                ErrorEntry entry = null;
                Enumeration e = CallStatistics.getRecords();

                while (e.hasMoreElements())
                {
                    entry = (ErrorEntry) e.nextElement();
                    writeStartTag(baos, 0x0933C5);
                    writeTaggedString(baos, 0x093385, entry.label);
                    writeTaggedString(baos, 0x093386, entry.address);
                    writeTaggedString(baos, 0x093387, entry.number);
                    writeTaggedString(baos, 0x093388, String.valueOf(entry.kind));
                    writeTaggedString(baos, 0x093389, CommonUtils.formatNowTime("", "", ""));
                    writeEndTag(baos, 0x0933C5);
                }
                writeEndTag(baos, 0x0933C4);
                // The list is cleared right after its loop, so the records are used up even if
                // buildPacket later returns null.
                CallStatistics.clearRecords();
            }

            if (CallStatistics.hasOrderedRecords())
            {
                writeStartTag(baos, 0x0933C6);
                writeTaggedString(baos, 0x093384, "01");

                ErrorEntry entry = null;
                Enumeration e = CallStatistics.getOrderedRecords();

                while (e.hasMoreElements())
                {
                    entry = (ErrorEntry) e.nextElement();
                    writeStartTag(baos, 0x0933C7);
                    writeTaggedString(baos, 0x093385, entry.label);
                    writeTaggedString(baos, 0x093386, entry.address);
                    writeTaggedString(baos, 0x093387, entry.number);
                    writeTaggedString(baos, 0x09338A, entry.extra);
                    writeTaggedString(baos, 0x093389, CommonUtils.formatNowTime("", "", ""));
                    writeEndTag(baos, 0x0933C7);
                }
                writeEndTag(baos, 0x0933C6);
                CallStatistics.clearOrderedRecords();
            }
        }
        if (hasOtherTag == false)
        {
            writeEndTag(baos, 0x0933C0);
        }
        byte[] stream = this.buildPacket((byte)0, 9, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Closing a ByteArrayOutputStream does not discard its data, so this can run after
     * toByteArray. The catch exists only for the checked IOException.
     */
    private static void closeStream(ByteArrayOutputStream baos)
    {
        try
        {
            baos.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a method-49 packet that nests the status string three groups deep.
     */
    final byte[] buildNotifyRequest(long requestId, int intervalId, String __xid, String status)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(49));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B31C0);
        writeStartTag(baos, 0x0B31C2);
        writeStartTag(baos, 0x0B31C3);
        writeTaggedString(baos, 0x0B3180, status);
        writeEndTag(baos, 0x0B31C3);
        writeEndTag(baos, 0x0B31C2);
        writeEndTag(baos, 0x0B31C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Has the same shape as buildNotifyRequest, with method 50 and 0x0B32xx groups carrying the
     * text.
     */
    final byte[] buildTextRequest(long requestId, int intervalId, String __xid, String text)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(50));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B32C0);
        writeStartTag(baos, 0x0B32C2);
        writeStartTag(baos, 0x0B32C3);
        writeTaggedString(baos, 0x0B3280, text);
        writeEndTag(baos, 0x0B32C3);
        writeEndTag(baos, 0x0B32C2);
        writeEndTag(baos, 0x0B32C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-79 packet. It holds privacyId as decimal text (a byte of -1 gives "-1"),
     * then up to nine optional fields, then a fixed "all" group. Null or blank fields are left
     * out.
     */
    final byte[] buildPrivacyRequest(long requestId, int intervalId, String __xid, byte privacyId, String u1, String u2, String u3, String u4, String u5, String u6, String u7, String u8, String u9)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(79));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B4FC0);
        writeStartTag(baos, 0x0B4FC2);
        writeTaggedString(baos, 0x0B4F80, String.valueOf(privacyId));
        writeEndTag(baos, 0x0B4FC2);

        writeStartTag(baos, 0x0B4FC3);
        if (u1 != null && u1.trim().length() != 0)
        {
            writeTaggedString(baos, 0x0B4F81, u1);
        }
        if (u2 != null && u2.trim().length() != 0)
        {
            writeTaggedString(baos, 0x0B4F82, u2);
        }
        if (u3 != null && u3.trim().length() != 0)
        {
            writeTaggedString(baos, 0x0B4F83, u3);
        }
        // u4 is also left out when it is exactly "0".
        if (u4 != null && u4.trim().length() != 0 && !u4.equals("0"))
        {
            writeTaggedString(baos, 0x0B4F84, u4);
        }

        // The fields are written in the order u8, u6, u7, u5, u9, and u5 uses tag 0x89 while u8
        // uses 0x88. A parameter's position therefore does not match its tag number.
        if (u8 != null && u8.trim().length() != 0)
        {
            writeTaggedString(baos, 0x0B4F88, u8);
        }
        if (u6 != null && u6.trim().length() != 0)
        {
            writeTaggedString(baos, 0x0B4F86, u6);
        }
        if (u7 != null && u7.trim().length() != 0)
        {
            writeTaggedString(baos, 0x0B4F87, u7);
        }

        if (u5 != null && u5.trim().length() != 0)
        {
            writeTaggedString(baos, 0x0B4F89, u5);
        }
        if (u9 != null && u9.trim().length() != 0)
        {
            writeTaggedString(baos, 0x0B4F8A, u9);
        }

        writeEndTag(baos, 0x0B4FC3);

        writeStartTag(baos, 0x0B4FC4);
        // 0x0B4F80 reduces to 0x80 again, the same tag as privacyId, but here it sits inside the
        // C4 group.
        writeTaggedString(baos, 0x0B4F80, "all");

        writeEndTag(baos, 0x0B4FC4);

        writeEndTag(baos, 0x0B4FC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-63 packet. method is left out when null and t0 when null or empty, but the
     * inner 0x0B3FC3 group is always sent, even when empty.
     */
    public final byte[] buildFileRequest(long requestId, int intervalId, String __xid, String method, String t0)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(63));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B3FC0);
        writeStartTag(baos, 0x0B3FC2);
        if (method != null)
        {
            writeTaggedString(baos, 0x0B3F80, method);
        }
        writeStartTag(baos, 0x0B3FC3);
        if (t0 != null && t0.length() > 0)
        {
            writeTaggedString(baos, 0x0B3F81, t0);
        }
        writeEndTag(baos, 0x0B3FC3);
        writeEndTag(baos, 0x0B3FC2);
        writeEndTag(baos, 0x0B3FC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-135 packet; 135 fits key 24's two-byte form as 0x00 0x87. All seven fields
     * are always written, with nulls as empty strings.
     */
    public final byte[] buildProfileRequest(long requestId, int intervalId, String __xid, String department, String topic, String summary, String contents, String pointer, String notify, String service)
    {
        final Hashtable table = new Hashtable();
        // Unlike most builders, this passes __xid through String.valueOf, so a null __xid is sent
        // as the text "null".
        AttributeTable.put(table, 26, String.valueOf(__xid));
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(135));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B87C0);
        writeStartTag(baos, 0x0B87C2);
        writeTaggedString(baos, 0x0B8780, department);
        writeTaggedString(baos, 0x0B8781, topic);
        writeTaggedString(baos, 0x0B8782, summary);
        writeTaggedString(baos, 0x0B8785, contents);
        writeTaggedString(baos, 0x0B8786, pointer);
        writeTaggedString(baos, 0x0B8787, notify);
        writeTaggedString(baos, 0x0B8788, service);
        writeEndTag(baos, 0x0B87C2);
        writeEndTag(baos, 0x0B87C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-136 packet with four fields that are always written. Tag 0x83 is not used
     * between 0x82 and 0x84.
     */
    public final byte[] buildAccountRequest(long requestId, int intervalId, String __xid, String presentity, String subscriber, String filename, String result)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(136));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B88C0);
        writeStartTag(baos, 0x0B88C2);
        writeTaggedString(baos, 0x0B8880, presentity);
        writeTaggedString(baos, 0x0B8881, subscriber);
        writeTaggedString(baos, 0x0B8882, filename);
        writeTaggedString(baos, 0x0B8884, result);
        writeEndTag(baos, 0x0B88C2);
        writeEndTag(baos, 0x0B88C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a body-less method-144 packet under command 13, so buildPacket writes presence.uri
     * after the command byte. The header count is 4, for keys 26, 24, 20 and 19.
     */
    public final byte[] buildLeaveRequest(long requestId, int intervalId, String __xid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(144));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        byte[] stream = this.buildPacket((byte) 0, 13, 0, table, new byte[0]);
        return stream;
    }

    /**
     * Builds a method-123 packet with one 0x0B7BC3 group per recipient. recipients must not be
     * null because its length is read directly; an empty array gives an empty list group.
     */
    public final byte[] buildRecipientRequest(long requestId, int intervalId, String __xid, String[] recipients)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(123));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B7BC0);
        writeStartTag(baos, 0x0B7BC2);
        for (int i = 0; i < recipients.length; i++)
        {
            writeStartTag(baos, 0x0B7BC3);
            writeTaggedString(baos, 0x0B7B80, recipients[i]);
            writeEndTag(baos, 0x0B7BC3);
        }
        writeEndTag(baos, 0x0B7BC2);
        writeEndTag(baos, 0x0B7BC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-121 message holding the category, two fixed flags ("0" and "1"), the
     * content, a subject group and a recipients group.
     */
    public final byte[] buildMessageRequest(long requestId, int intervalId, String __xid, String category, String content, String[] recipients, String subject, String msgid, String platform)
    {
        final Hashtable table = new Hashtable();

        // When msgid and platform are both given, __xid is wrapped with them: __xid a, msgid 9 and
        // platform p give "<a>;msgid=9;platform=p". If either is null, the plain __xid is kept.
        if (msgid != null && platform != null)
        {
            __xid = "<" + __xid + ">" + ";" + "msgid=" + msgid + ";" + "platform=" + platform;
        }
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(121));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B79C0);
        writeStartTag(baos, 0x0B79C2);
        writeTaggedString(baos, 0x0B7980, category);
        writeTaggedString(baos, 0x0B7981, "0");
        writeTaggedString(baos, 0x0B7982, "1");
        writeTaggedString(baos, 0x0B7983, content);
        writeStartTag(baos, 0x0B79C3); // subject
        // The subject goes through writeString, not a tagged field. Inside its group it is a 0
        // byte, the text and NUL, and a whitespace-only subject is kept unchanged.
        writeString(baos, subject);
        writeEndTag(baos, 0x0B79C3);
        writeStartTag(baos, 0x0B79C4); // recipients
        // Null recipients give an empty 0x0B79C4 group rather than an exception.
        if (recipients != null)
        {
            for (int i = 0; i < recipients.length; i++)
            {
                writeStartTag(baos, 0x0B79C5);
                writeTaggedString(baos, 0x0B7984, recipients[i]);
                writeEndTag(baos, 0x0B79C5);
            }
        }

        writeEndTag(baos, 0x0B79C4);
        writeEndTag(baos, 0x0B79C2);
        writeEndTag(baos, 0x0B79C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-122 packet carrying core setting 16 and a fixed "0".
     */
    public final byte[] buildStatusRequest(long requestId, int intervalId, String __xid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(122));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B7AC0);
        writeStartTag(baos, 0x0B7AC2);
        writeTaggedString(baos, 0x0B7A80, this.core.getSetting(16));
        writeTaggedString(baos, 0x0B7A81, "0");
        writeEndTag(baos, 0x0B7AC2);
        writeEndTag(baos, 0x0B7AC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-124 packet with one 0x0B7CC3 group per URI. uris must not be null.
     */
    public final byte[] buildGroupListRequest(long requestId, int intervalId, String __xid, String[] uris)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(124));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B7CC0);
        writeStartTag(baos, 0x0B7CC2);
        for (int i = 0; i < uris.length; i++)
        {
            writeStartTag(baos, 0x0B7CC3);
            writeTaggedString(baos, 0x0B7C80, uris[i]);
            writeEndTag(baos, 0x0B7CC3);
        }
        writeEndTag(baos, 0x0B7CC2);
        writeEndTag(baos, 0x0B7CC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-126 packet. lasttime goes through writeString inside its own 0x0B7EC3 group,
     * and each entry of codes, which must not be null, gets a 0x0B7EC5 group.
     */
    public final byte[] buildRosterRequest(long requestId, int intervalId, String __xid, String url, String value, String thistime, String category, String lasttime, String[] codes)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(126));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B7EC0);
        writeStartTag(baos, 0x0B7EC2);
        writeTaggedString(baos, 0x0B7E80, category);
        writeTaggedString(baos, 0x0B7E81, url);
        writeTaggedString(baos, 0x0B7E82, value);
        writeTaggedString(baos, 0x0B7E83, "1");
        writeTaggedString(baos, 0x0B7E84, thistime);
        writeStartTag(baos, 0x0B7EC3);
        writeString(baos, lasttime);
        writeEndTag(baos, 0x0B7EC3);
        writeStartTag(baos, 0x0B7EC4);
        for (int i = 0; i < codes.length; i++)
        {
            writeStartTag(baos, 0x0B7EC5);
            writeTaggedString(baos, 0x0B7E85, codes[i]);
            writeEndTag(baos, 0x0B7EC5);
        }
        writeEndTag(baos, 0x0B7EC4);
        writeEndTag(baos, 0x0B7EC2);
        writeEndTag(baos, 0x0B7EC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-65 packet with one 0x0B41C4 group per row of users. Index 0 holds a number
     * and index 1 an optional second value. Null rows are skipped; every other row needs at least
     * two elements.
     */
    public final byte[] buildContactListRequest(long requestId, int intervalId, String __xid, String[][] users, boolean didcare, String create_time, String modify_time)
    {
       final Hashtable table = new Hashtable();
       AttributeTable.put(table, 26, __xid);
       AttributeTable.put(table, 24, CommonUtils.cachedInteger(65));
       AttributeTable.put(table, 20, String.valueOf(requestId));
       AttributeTable.put(table, 19, String.valueOf(intervalId));

       ByteArrayOutputStream baos = new ByteArrayOutputStream();

       writeStartTag(baos, 0x0B41C0);
       writeStartTag(baos, 0x0B41C2);
       writeStartTag(baos, 0x0B41C3);

       for (int v = 0; v < users.length; v++)
       {
            String phones[] = users[v];

            if (phones == null)
            {
                continue;
            }

            writeStartTag(baos, 0x0B41C4);

            String uphone = null;

            // didcare picks the URI scheme: number 100 becomes tel:100 when true and sip:100 when
            // false. A null phones[0] is sent as tel:null or sip:null.
            if (didcare)
            {
                uphone = "tel:" + phones[0];
            }
            else
            {
                uphone = "sip:" + phones[0];
            }
            writeTaggedString(baos, 0x0B4180, uphone);

            if (phones[1] != null)
            {
                writeTaggedString(baos, 0x0B4182, phones[1]);
            }
            // create_time (tag 0x84) and modify_time (tag 0x81) are the same for every row and are
            // repeated in each contact group.
            if (create_time != null)
            {
                writeTaggedString(baos, 0x0B4184, create_time);
            }
            if (modify_time != null)
            {
                writeTaggedString(baos, 0x0B4181, modify_time);
            }
            writeEndTag(baos, 0x0B41C4);
        }
        writeEndTag(baos, 0x0B41C3);
        writeEndTag(baos, 0x0B41C2);
        writeEndTag(baos, 0x0B41C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-57 packet with one identifying field and an optional description.
     */
    public final byte[] buildAddressRequest(long requestId, int intervalId, String __xid, String nickname, String email, String description)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(57));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B39C0);
        writeStartTag(baos, 0x0B39C2);

        // nickname and email exclude each other: email is sent only when nickname is null.
        if (nickname != null)
        {
            writeTaggedString(baos, 0x0B3980, nickname);
        }
        else if (email != null)
        {
            writeTaggedString(baos, 0x0B3982, email);
        }
        if (description != null)
        {
            writeTaggedString(baos, 0x0B3981, description);
        }
        writeEndTag(baos, 0x0B39C2);
        writeEndTag(baos, 0x0B39C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-58 packet. userId is always sent (null as empty), and the other five fields
     * only when non-null. Key 24 is put last here, which makes no difference because Hashtable
     * order does not follow insertion.
     */
    public final byte[] buildUserProfileRequest(long requestId, int intervalId, String __xid, String userId, String nickname, String sexias, String skz, String skx, String skt)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(58));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B3AC0);
        writeStartTag(baos, 0x0B3AC2);
        writeStartTag(baos, 0x0B3AC3);
        writeTaggedString(baos, 0x0B3A80, userId);

        if (nickname != null)
        {
            writeTaggedString(baos, 0x0B3A81, nickname);
        }
        if (sexias != null)
        {
            writeTaggedString(baos, 0x0B3A82, sexias);
        }
        if (skz != null)
        {
            writeTaggedString(baos, 0x0B3A83, skz);
        }
        if (skx != null)
        {
            writeTaggedString(baos, 0x0B3A84, skx);
        }
        if (skt != null)
        {
            writeTaggedString(baos, 0x0B3A85, skt);
        }

        writeEndTag(baos, 0x0B3AC3);
        writeEndTag(baos, 0x0B3AC2);
        writeEndTag(baos, 0x0B3AC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-60 packet that carries nexturi four groups deep.
     */
    public final byte[] buildDeleteRequest(long requestId, int intervalId, String __xid, String nexturi)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(60));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B3CC0);
        writeStartTag(baos, 0x0B3CC2);
        writeStartTag(baos, 0x0B3CC3);
        writeStartTag(baos, 0x0B3CC4);
        writeTaggedString(baos, 0x0B3C80, nexturi);
        writeEndTag(baos, 0x0B3CC4);
        writeEndTag(baos, 0x0B3CC3);
        writeEndTag(baos, 0x0B3CC2);
        writeEndTag(baos, 0x0B3CC0);

        return this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
    }

    /**
     * Method 69, with the same four-level shape as buildDeleteRequest and userId in the innermost
     * group.
     */
    public final byte[] buildQueryRequest(long requestId, int intervalId, String __xid, String userId)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(69));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B45C0);
        writeStartTag(baos, 0x0B45C2);
        writeStartTag(baos, 0x0B45C3);
        writeStartTag(baos, 0x0B45C4);
        writeTaggedString(baos, 0x0B4580, userId);
        writeEndTag(baos, 0x0B45C4);
        writeEndTag(baos, 0x0B45C3);
        writeEndTag(baos, 0x0B45C2);
        writeEndTag(baos, 0x0B45C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 67, with the same four-level shape and userId in the innermost group.
     */
    public final byte[] buildCancelRequest(long requestId, int intervalId, String __xid, String userId)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(67));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B43C0);
        writeStartTag(baos, 0x0B43C2);
        writeStartTag(baos, 0x0B43C3);
        writeStartTag(baos, 0x0B43C4);
        writeTaggedString(baos, 0x0B4380, userId);
        writeEndTag(baos, 0x0B43C4);
        writeEndTag(baos, 0x0B43C3);
        writeEndTag(baos, 0x0B43C2);
        writeEndTag(baos, 0x0B43C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 61; timer is sent as decimal text, so 30 becomes "30".
     */
    public final byte[] buildTimerRequest(long requestId, int intervalId, String __xid, int timer)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(61));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B3DC0);
        writeStartTag(baos, 0x0B3DC2);
        writeStartTag(baos, 0x0B3DC3);
        writeStartTag(baos, 0x0B3DC4);
        writeTaggedString(baos, 0x0B3D80, String.valueOf(timer));
        writeEndTag(baos, 0x0B3DC4);
        writeEndTag(baos, 0x0B3DC3);
        writeEndTag(baos, 0x0B3DC2);
        writeEndTag(baos, 0x0B3DC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 62; test goes as decimal text under 0x80, followed by syn under 0x81 in the same
     * innermost group.
     */
    public final byte[] buildSettingRequest(long requestId, int intervalId, String __xid, int test, String syn)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(62));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B3EC0);
        writeStartTag(baos, 0x0B3EC2);
        writeStartTag(baos, 0x0B3EC3);
        writeStartTag(baos, 0x0B3EC4);
        writeTaggedString(baos, 0x0B3E80, String.valueOf(test));
        writeTaggedString(baos, 0x0B3E81, syn);
        writeEndTag(baos, 0x0B3EC4);
        writeEndTag(baos, 0x0B3EC3);
        writeEndTag(baos, 0x0B3EC2);
        writeEndTag(baos, 0x0B3EC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 71, with result in the innermost of four groups.
     */
    public final byte[] buildAckRequest(long requestId, int intervalId, String __xid, String result)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(71));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B47C0);
        writeStartTag(baos, 0x0B47C2);
        writeStartTag(baos, 0x0B47C3);
        writeStartTag(baos, 0x0B47C4);
        writeTaggedString(baos, 0x0B4780, result);
        writeEndTag(baos, 0x0B47C4);
        writeEndTag(baos, 0x0B47C3);
        writeEndTag(baos, 0x0B47C2);
        writeEndTag(baos, 0x0B47C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-70 packet of name and value pairs, one 0x0B46C4 group per index.
     */
    public final byte[] buildPairRequest(long requestId, int intervalId, String __xid, String[] params, String[] values)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(70));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B46C0);
        writeStartTag(baos, 0x0B46C2);
        writeStartTag(baos, 0x0B46C3);
        if (params != null && values != null)
        {
            // Pairs are written only when both arrays are non-null and the same length. Otherwise
            // the 0x0B46C3 group goes out empty and no error is raised.
            if (params.length == values.length)
            {
                for (int i = 0; i < params.length; i++)
                {
                    writeStartTag(baos, 0x0B46C4);
                    writeTaggedString(baos, 0x0B4680, params[i]);
                    writeTaggedString(baos, 0x0B4681, values[i]);
                    writeEndTag(baos, 0x0B46C4);
                }
            }
        }
        writeEndTag(baos, 0x0B46C3);
        writeEndTag(baos, 0x0B46C2);
        writeEndTag(baos, 0x0B46C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-55 packet with an optional url group.
     */
    public final byte[] buildResponseRequest(long requestId, int intervalId, String __xid, String url)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(55));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B37C0);
        writeStartTag(baos, 0x0B37C2);
        if (url != null && !"".equals(url))
        {
            // "-1" is sent as "0". A null or empty url leaves out the inner group.
            if ("-1".equals(url))
            {
                url = "0";
            }
            writeStartTag(baos, 0x0B37C3);
            writeTaggedString(baos, 0x0B3780, url);
            writeEndTag(baos, 0x0B37C3);
        }
        writeEndTag(baos, 0x0B37C2);
        writeEndTag(baos, 0x0B37C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a command-9 packet with key 25 set to "0" and no key 24. When CallStatistics holds
     * records, the body reports them in a 0x0900C0 group filtered by Constants.recordMode: plain
     * records for modes 1 and 3, ordered records for modes 2 and 3. Unlike buildMemberListRequest,
     * the records are not cleared here.
     */
    public final byte[] buildSubscribeRequest(long requestId, int intervalId, String __xid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 25, "0");
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (CallStatistics.hasRecords() || CallStatistics.hasOrderedRecords())
        {
            // The outer group opens whenever any records exist, so if recordMode selects neither
            // kind present, it goes out empty.
            writeStartTag(baos, 0x0900C0); //device info

            if (CallStatistics.hasRecords() && (Constants.recordMode == 1 || Constants.recordMode == 3))
            {
                writeStartTag(baos, 0x0900CE);
                writeTaggedString(baos, 0x09008E, "01");
                ErrorEntry entry = null;

                for (final Enumeration e = CallStatistics.getRecords(); e.hasMoreElements();)
                {
                    entry = (ErrorEntry) e.nextElement();
                    writeStartTag(baos, 0x0900CF);
                    writeTaggedString(baos, 0x09008F, entry.label);
                    writeTaggedString(baos, 0x090090, entry.address);
                    // Tags are reduced to their low bits, so 0x090083 and 0x090080 here share the
                    // bytes 0x83 and 0x80 with the device-info fields. Only the enclosing 0xCF or
                    // 0xD1 group tells them apart.
                    writeTaggedString(baos, 0x090083, entry.number);
                    writeTaggedString(baos, 0x090080, String.valueOf(entry.kind));
                    writeTaggedString(baos, 0x090091, CommonUtils.formatNowTime("", "", ""));
                    writeEndTag(baos, 0x0900CF);
                }
                writeEndTag(baos, 0x0900CE);
            }

            if (CallStatistics.hasOrderedRecords() && (Constants.recordMode == 2 || Constants.recordMode == 3))
            {
                writeStartTag(baos, 0x0900D0);
                writeTaggedString(baos, 0x09008E, "01");

                ErrorEntry entry = null;
                for (final Enumeration e = CallStatistics.getOrderedRecords(); e.hasMoreElements();)
                {
                    entry = (ErrorEntry) e.nextElement();
                    writeStartTag(baos, 0x0900D1);
                    writeTaggedString(baos, 0x09008F, entry.label);
                    writeTaggedString(baos, 0x090090, entry.address);
                    writeTaggedString(baos, 0x090083, entry.number);
                    writeTaggedString(baos, 0x090092, entry.extra);
                    writeTaggedString(baos, 0x090091, CommonUtils.formatNowTime("", "", ""));
                    writeEndTag(baos, 0x0900D1);
                }
                writeEndTag(baos, 0x0900D0);
            }

            writeEndTag(baos, 0x0900C0);
        }

        byte[] stream = this.buildPacket((byte) 0, 9, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 86, with category, content and resource always sent (null as empty).
     */
    public final byte[] buildInviteRequest(long requestId, int intervalId, String __xid, String category, String content, String resource)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(86));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B56C0);
        writeStartTag(baos, 0x0B56C2);
        writeTaggedString(baos, 0x0B5680, category);
        writeTaggedString(baos, 0x0B5681, content);
        writeTaggedString(baos, 0x0B5682, resource);
        writeEndTag(baos, 0x0B56C2);
        writeEndTag(baos, 0x0B56C0);
        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 88, carrying the person field.
     */
    public final byte[] buildRejectRequest(long requestId, int intervalId, String __xid, String person)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(88));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B58C0);
        writeStartTag(baos, 0x0B58C2);
        writeTaggedString(baos, 0x0B5880, person);
        writeEndTag(baos, 0x0B58C2);
        writeEndTag(baos, 0x0B58C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-89 packet holding the sender and presence.nickname, then one group per
     * invitee with its address and the localName of the matching contact.
     */
    public final byte[] buildGroupInviteRequest(long requestId, int intervalId, String __xid, String[] invitees, String sender)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(89));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ContactInfo2 presence = this.core.presence;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B59C0);
        writeStartTag(baos, 0x0B59C2);
        writeTaggedString(baos, 0x0B5980, sender);
        // The sender and each invitee use the same tag byte 0x80. Only the 0x0B59C3 group around
        // each invitee tells them apart.
        writeTaggedString(baos, 0x0B5981, presence.nickname);
        for (int i = 0; i < invitees.length; i++)
        {
            writeStartTag(baos, 0x0B59C3);
            writeTaggedString(baos, 0x0B5980, invitees[i]);
            // Each invitee must resolve through core.findContact, because localName is read from
            // the result without a null check. invitees itself must not be null.
            Contact2 contact = this.core.findContact(invitees[i]);
            writeTaggedString(baos, 0x0B5983, contact.localName);
            writeEndTag(baos, 0x0B59C3);
        }
        writeEndTag(baos, 0x0B59C2);
        writeEndTag(baos, 0x0B59C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 90; cluster is written before nickname and followed by a fixed "1" under 0x84.
     */
    public final byte[] buildConfirmRequest(long requestId, int intervalId, String __xid, String nickname, String cluster)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(90));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeStartTag(baos, 0x0B5AC0);
        writeStartTag(baos, 0x0B5AC2);
        writeTaggedString(baos, 0x0B5A80, cluster);
        writeTaggedString(baos, 0x0B5A81, nickname);
        writeTaggedString(baos, 0x0B5A84, "1");
        writeEndTag(baos, 0x0B5AC2);
        writeEndTag(baos, 0x0B5AC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-85 packet. The nickname group appears only for a non-null nickname, and the
     * 0x0B55C3 group always appears but holds only the non-null fields. A fixed "all" group under
     * 0x87 ends the body; the extra braces only group lines visually.
     */
    public final byte[] buildUserInfoRequest(long requestId, int intervalId, String __xid, String nickname, String sexias, String skz, String skx, String skt)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(85));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B55C0);
        {
            if (nickname != null)
            {
                writeStartTag(baos, 0x0B55C2);
                writeTaggedString(baos, 0x0B5580, nickname);
                writeEndTag(baos, 0x0B55C2);
            }

            writeStartTag(baos, 0x0B55C3);
            {
                if (sexias != null)
                {
                    writeTaggedString(baos, 0x0B5581, sexias);
                }
                if (skz != null)
                {
                    writeTaggedString(baos, 0x0B5582, skz);
                }
                if (skx != null)
                {
                    writeTaggedString(baos, 0x0B5583, skx);
                }
                if (skt != null)
                {
                    writeTaggedString(baos, 0x0B5584, skt);
                }
            }
            writeEndTag(baos, 0x0B55C3);

            writeStartTag(baos, 0x0B55C4);
            {
                writeTaggedString(baos, 0x0B5587, "all");
            }
            writeEndTag(baos, 0x0B55C4);

        }
        writeEndTag(baos, 0x0B55C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a command-5 packet whose body is a short session description listing each contact on
     * an a=user line; command 5 makes buildPacket write presence.uri. Optional attributes go under
     * key 28, one attribute per vector element.
     */
    public final byte[] buildSessionDescriptionRequest(long requestId, int intervalId, String __xid, String[] contacts, Vector attributes)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        if (attributes != null)
        {
            AttributeTable.put(table, 28, attributes);
        }
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        StringBuffer sdp = new StringBuffer();

        sdp.append("s=session\r\n");
        sdp.append("m=message\r\n");

        // contacts must not be null. writeString trims the text, so the final CRLF is dropped:
        // contacts a and b give the lines s=session, m=message, a=user:a and a=user:b joined by
        // CRLF, with nothing after the last one.
        for (int i = 0; i < contacts.length; i++)
        {
            sdp.append("a=user:");
            sdp.append(contacts[i]);
            sdp.append("\r\n");
        }
        writeString(baos, sdp.toString());
        byte[] stream = this.buildPacket((byte) 0, 5, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a command-6 chat packet with __xid, exid in key 29, method 78 in page mode or 76
     * otherwise, and the body written through writeString.
     */
    public final byte[] buildChatRequest(long requestId, int intervalId, String __xid, String exid, String body, boolean pageMode, String msgid, String platform)
    {
        final Hashtable table = new Hashtable();

        if (msgid != null && platform != null)
        {
            __xid = "<" + __xid + ">" + ";" + "msgid=" + msgid + ";" + "platform=" + platform;
        }
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 29, exid);
        if (pageMode)
        {
            AttributeTable.put(table, 24, CommonUtils.cachedInteger(78));
        }
        else
        {
            AttributeTable.put(table, 24, CommonUtils.cachedInteger(76));
        }
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeString(baos, body);
        byte[] stream = this.buildPacket((byte) 0, 6, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a command-6 packet with method 74, a one-element key-28 vector holding SaveHistory,
     * and text/plain in key 17. The header count comes to 7: seven table entries, with the vector
     * counted as its single element.
     */
    public final byte[] buildHistoryRequest(long requestId, int intervalId, String __xid, String exid, String body, String msgid, String platform)
    {
        final Hashtable table = new Hashtable();

        if (msgid != null && platform != null)
        {
            __xid = "<" + __xid + ">" + ";" + "msgid=" + msgid + ";" + "platform=" + platform;
        }

        // sequenceNo fills buildPacket's interval slot, which type 0 does not write.
        final int sequenceNo = 0;
        final int cmdType = 6;

        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 29, exid);

        AttributeTable.put(table, 24, CommonUtils.cachedInteger(74));
        Vector types = new Vector();
        types.addElement("SaveHistory");
        AttributeTable.put(table, 28, types);

        AttributeTable.put(table, 17, "text/plain");
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeString(baos, body);
        byte[] stream = this.buildPacket((byte) 0, cmdType, sequenceNo, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Works like buildHistoryRequest but without key 24, and puts exid in key 29 only when it is
     * non-null.
     */
    public final byte[] buildSaveHistoryRequest(long requestId, int intervalId, String __xid, String exid, String body, String msgid, String platform)
    {
        final Hashtable table = new Hashtable();

        if (msgid != null && platform != null)
        {
            __xid = "<" + __xid + ">" + ";" + "msgid=" + msgid + ";" + "platform=" + platform;
        }

        final int sequenceNo = 0;
        final int cmdType = 6;

        AttributeTable.put(table, 26, __xid);

        if (exid != null)
        {
            AttributeTable.put(table, 29, exid);
        }

        Vector types = new Vector();
        types.addElement("SaveHistory");
        AttributeTable.put(table, 28, types);

        AttributeTable.put(table, 17, "text/plain");
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeString(baos, body);
        byte[] stream = this.buildPacket((byte) 0, cmdType, sequenceNo, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a command-5 packet whose body is a session description naming SocketRequestWorker's
     * local address and port and presence.uri. Key 28 gets MiscUtil.getCapabilities(2), which
     * encodeAttributes and countAttributes both treat as a Vector of strings.
     */
    public final byte[] buildSdpRequest(long requestId, int intervalId, String __xid, String exid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 29, exid);
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));
        AttributeTable.put(table, 28, MiscUtil.getCapabilities(2));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        StringBuffer sdp = new StringBuffer();
        sdp.append("v=0\r\n");
        sdp.append("o=-0 0 IN IP4 ");
        sdp.append(SocketRequestWorker.localAddress);
        sdp.append("\r\n");
        sdp.append("s=session\r\n");
        sdp.append("c=IN IP4 ");
        sdp.append(SocketRequestWorker.localAddress);
        sdp.append("\r\n");
        sdp.append("t=0 0\r\n");
        // The m= line is the last one and gets no CRLF; with port 1234 it reads m=message 1234 sip
        // followed by the URI.
        sdp.append("m=message ");
        sdp.append(SocketRequestWorker.localPort);
        sdp.append(" sip ");
        sdp.append(this.core.presence.uri);

        writeString(baos, sdp.toString());
        byte[] stream = this.buildPacket((byte) 0, 5, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a body-less command-2 packet, which gets presence.uri in the header; exid is added
     * only when non-null.
     */
    public final byte[] buildTerminateRequest(long requestId, int intervalId, String __xid, String exid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);

        if (exid != null)
        {
            AttributeTable.put(table, 29, exid);
        }
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] stream = this.buildPacket((byte) 0, 2, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a type-1 packet: header byte 149, then sequenceNo as two big-endian bytes in place of
     * a command byte (300 gives 0x01 0x2C). cmd still appears once, after the key-19 attribute
     * written by encodeAttributes.
     */
    public final byte[] buildRawRequest(int cmd, long requestId, int intervalId, String __xid, int sequenceNo)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] stream = this.buildPacket((byte)1, cmd, sequenceNo, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a type-1 command-5 packet like buildRawRequest. The key-28 vector holds VoiceClip and
     * then SaveHistory as the flags select, and it is absent when both flags are false. Keys go
     * straight into the Hashtable, so a null __xid makes Hashtable.put throw.
     */
    public final byte[] buildVoiceRequest(long requestId, int intervalId, String __xid, boolean voiceClipMode, boolean saveHistory, int sequenceNo)
    {
        final Hashtable table = new Hashtable();
        table.put(CommonUtils.cachedInteger(26), __xid);

        if (voiceClipMode || saveHistory)
        {
            Vector types = new Vector();
            if (voiceClipMode)
            {
                types.addElement("VoiceClip");
            }

            if (saveHistory)
            {
                types.addElement("SaveHistory");
            }

            table.put(CommonUtils.cachedInteger(28), types);
        }
        table.put(CommonUtils.cachedInteger(20), String.valueOf(requestId));
        table.put(CommonUtils.cachedInteger(19), String.valueOf(intervalId));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = this.buildPacket((byte)1, 5, sequenceNo, table, out.toByteArray());
        closeStream(out);
        return data;
    }

    /**
     * Builds a method-92 packet of entries from arrays that run parallel to names. An array whose
     * length differs from names is ignored as a whole. Null names are skipped, and null values
     * within an entry are left out.
     */
    public final byte[] buildMultiAddressRequest(long requestId, int intervalId, String __xid, String[] names, String[] addresses, String[] numbers, String[] emails)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(92));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B5CC0);
        writeStartTag(baos, 0x0B5CC2);

        if (names != null && names.length != 0)
        {
            boolean hasAddresses = false;
            boolean hasNumbers = false;
            boolean hasEmails = false;

            if (addresses != null && addresses.length == names.length)
            {
                hasAddresses = true;
            }

            if (numbers != null && numbers.length == names.length)
            {
                hasNumbers = true;
            }

            if (emails != null && emails.length == names.length)
            {
                hasEmails = true;
            }

            for (int i = 0; i < names.length; i++)
            {
                if (names[i] != null)
                {
                    writeStartTag(baos, 0x0B5CC3);
                    writeTaggedString(baos, 0x0B5C80, names[i]);

                    if (hasAddresses && addresses[i] != null)
                    {
                        writeTaggedString(baos, 0x0B5C81, addresses[i]);
                    }

                    if (hasNumbers && numbers[i] != null)
                    {
                        writeTaggedString(baos, 0x0B5C82, String.valueOf(numbers[i]));
                    }

                    if (hasEmails && emails[i] != null)
                    {
                        writeTaggedString(baos, 0x0B5C83, String.valueOf(emails[i]));
                    }
                    writeEndTag(baos, 0x0B5CC3);
                }
            }
        }
        writeEndTag(baos, 0x0B5CC2);
        writeEndTag(baos, 0x0B5CC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a body-less packet with a key-28 vector holding KeepAlive. It uses command 13 without
     * exid and 14 with it, and both make buildPacket write presence.uri.
     */
    public final byte[] buildKeepAliveRequest(long requestId, int intervalId, String __xid, String exid)
    {
        final Hashtable table = new Hashtable();
        int command = 13;

        if (__xid != null)
        {
            AttributeTable.put(table, 26, __xid);
        }

        if (exid != null)
        {
            AttributeTable.put(table, 29, exid);
            command = 14;
        }

        Vector types = new Vector();
        types.addElement("KeepAlive");
        AttributeTable.put(table, 28, types);

        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] stream = this.buildPacket((byte) 0, command, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-68 packet. mobile and person are always sent, and nickname, company and
     * description only when non-null. The 0x83 email field is always present and empty when email
     * is null or empty.
     */
    public final byte[] buildAddMemberRequest(long requestId, int intervalId, String __xid, String mobile, String person, String nickname, String email, String company, String description)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(68));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B44C0);
        writeStartTag(baos, 0x0B44C2);
        writeStartTag(baos, 0x0B44C3);
        writeStartTag(baos, 0x0B44C4);

        writeTaggedString(baos, 0x0B4480, mobile);
        writeTaggedString(baos, 0x0B4481, person);
        if (nickname != null)
        {
            writeTaggedString(baos, 0x0B4482, nickname);
        }

        if (email != null && email.length() > 0)
        {
            writeTaggedString(baos, 0x0B4483, email);
        }
        else
        {
            writeTaggedString(baos, 0x0B4483, "");
        }

        if (company != null)
        {
            writeTaggedString(baos, 0x0B4485, company);
        }
        if (description != null)
        {
            writeTaggedString(baos, 0x0B4486, description);
        }
        writeEndTag(baos, 0x0B44C4);
        writeEndTag(baos, 0x0B44C3);
        writeEndTag(baos, 0x0B44C2);
        writeEndTag(baos, 0x0B44C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 94; its four fields come from the Request parameters cluster_uri, contactUri,
     * pg_app_adv and pg_app_note, each sent only when present. A parameter that is not a String
     * throws ClassCastException out of the builder.
     */
    public final byte[] buildClusterRequest(long requestId, int intervalId, String __xid, Request r)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(94));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B5EC0);
        writeStartTag(baos, 0x0B5EC2);
        writeStartTag(baos, 0x0B5EC3);

        String uri = (String) r.getParam("cluster_uri");
        String contactUri = (String) r.getParam("contactUri");
        String app = (String) r.getParam("pg_app_adv");
        String note = (String) r.getParam("pg_app_note");

        if (uri != null)
        {
            writeTaggedString(baos, 0x0B5E80, uri);
        }
        if (contactUri != null)
        {
            writeTaggedString(baos, 0x0B5E81, contactUri);
        }
        if (app != null)
        {
            writeTaggedString(baos, 0x0B5E82, app);
        }
        if (note != null)
        {
            writeTaggedString(baos, 0x0B5E83, note);
        }

        writeEndTag(baos, 0x0B5EC3);
        writeEndTag(baos, 0x0B5EC2);
        writeEndTag(baos, 0x0B5EC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 64, with the c_mn and phrase Request parameters, each sent only when present.
     */
    public final byte[] buildPhraseRequest(long requestId, int intervalId, String __xid, Request r)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(64));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeStartTag(baos, 0x0B40C0);
        writeStartTag(baos, 0x0B40C2);
        writeStartTag(baos, 0x0B40C3);

        String model = (String) r.getParam("c_mn");
        String phrase = (String) r.getParam("phrase");

        if (model != null)
        {
            writeTaggedString(baos, 0x0B4080, model);
        }
        if (phrase != null)
        {
            writeTaggedString(baos, 0x0B4081, phrase);
        }

        writeEndTag(baos, 0x0B40C3);
        writeEndTag(baos, 0x0B40C2);
        writeEndTag(baos, 0x0B40C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 91. cluster_uri and attributes are always sent (null as empty), while the page size
     * and page no parameters, whose keys contain a space, are optional.
     */
    public final byte[] buildPageRequest(long requestId, int intervalId, String __xid, Request r)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(91));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B5BC0);
        writeStartTag(baos, 0x0B5BC2);

        String uri = (String) r.getParam("cluster_uri");
        String attributes = (String) r.getParam("attributes");
        String pagesize = (String) r.getParam("page size");
        String pageno = (String) r.getParam("page no");

        writeTaggedString(baos, 0x0B5B80, uri);
        writeTaggedString(baos, 0x0B5B81, attributes);

        if (pagesize != null)
        {
            writeTaggedString(baos, 0x0B5B82, pagesize);
        }
        if (pageno != null)
        {
            writeTaggedString(baos, 0x0B5B83, pageno);
        }

        writeEndTag(baos, 0x0B5BC2);
        writeEndTag(baos, 0x0B5BC0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a command-5 packet with exid in key 29 and a session description named VoiceChat,
     * whose media line addresses __xid at hostname on port 0.
     */
    public final byte[] buildVoiceChatRequest(long requestId, int intervalId, String __xid, String hostname, String exid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 29, exid);
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        StringBuffer sdp = new StringBuffer();
        sdp.append("v=0\r\n");
        sdp.append("o=- 0 0 IN IP4 ");
        sdp.append(SocketRequestWorker.localAddress);
        sdp.append("\r\n");
        sdp.append("s=VoiceChat\r\n");
        sdp.append("c=IN IP4 ");
        sdp.append(SocketRequestWorker.localAddress);
        sdp.append("\r\n");
        sdp.append("t=0 0\r\n");

        //attributes
        Vector attributes = null;
        Enumeration e = attributes.elements();

        while (e.hasMoreElements())
        {
            sdp.append("a=");
            sdp.append((String) e.nextElement());
            sdp.append("\r\n");
        }

        sdp.append("m=ivr 0 sip ");
        sdp.append(__xid);
        sdp.append("@");
        sdp.append(hostname);

        writeString(baos, new String(sdp));
        byte[] stream = this.buildPacket((byte) 0, 5, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a body-less command-5 packet. As with buildHeartbeatRequest, the 180 passed as
     * interval is not written for type 0.
     */
    public final byte[] buildRingRequest(long requestId, int intervalId, String __xid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] stream = this.buildPacket((byte) 0, 5, 180, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a type-1 command-5 packet, so the 200 is written as the sequence bytes 0x00 0xC8. The
     * session description writes address:port in its o= and c= lines and ends with an m=ivr line
     * for the local port and __xid.
     */
    public final byte[] buildIvrRequest(long requestId, int intervalId, String __xid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        StringBuffer sdp = new StringBuffer();
        sdp.append("v=0\r\n");
        sdp.append("o=- 0 0 IN IP4 ");
        sdp.append(SocketRequestWorker.localAddress);
        sdp.append(":");
        sdp.append(SocketRequestWorker.localPort);
        sdp.append("\r\n");
        sdp.append("s=session\r\n");
        sdp.append("c=IN IP4 ");
        sdp.append(SocketRequestWorker.localAddress);
        sdp.append(":");
        sdp.append(SocketRequestWorker.localPort);
        sdp.append("\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("m=ivr ");
        sdp.append(SocketRequestWorker.localPort);
        sdp.append(" sip ");
        sdp.append(__xid);

        writeString(baos, sdp.toString());
        return buildPacket((byte) 1, 5, 200, table, baos.toByteArray());
    }

    /**
     * Builds a body-less command-1 packet carrying exid; command 1 makes buildPacket write
     * presence.uri.
     */
    public final byte[] buildOptionsRequest(long requestId, int intervalId, String __xid, String exid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 29, exid);
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] stream = this.buildPacket((byte) 0, 1, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a body-less command-4 packet carrying exid; command 4 makes buildPacket write
     * presence.uri.
     */
    public final byte[] buildInfoRequest(long requestId, int intervalId, String __xid, String exid)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 29, exid);
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] stream = this.buildPacket((byte) 0, 4, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-80 packet whose body holds nexturi in one group, followed by a contact URI
     * list group.
     */
    public final byte[] buildDirectoryRequest(long requestId, int intervalId, String __xid, String nexturi)
    {
        Vector user_list = null;
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(80));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B50C0);

        writeStartTag(baos, 0x0B50C2);
        writeTaggedString(baos, 0x0B5080, nexturi);
        writeEndTag(baos, 0x0B50C2);

        writeStartTag(baos, 0x0B50C3); //contact uri list

        for (Enumeration e = user_list.elements(); e.hasMoreElements();)
        {
            writeStartTag(baos, 0x0B50C4);
            String peer_uri = (String) e.nextElement();
            peer_uri = MiscUtil.extractUser(peer_uri);

            writeTaggedString(baos, 0x0B5081, peer_uri);
            writeEndTag(baos, 0x0B50C4);
        }
        writeEndTag(baos, 0x0B50C3);

        writeEndTag(baos, 0x0B50C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Builds a method-119 packet with one group per record, holding its name under 0x86 and its id
     * under 0x87. No __xid is set, so the header counts 3 attributes. records and each of its
     * entries must not be null.
     */
    public final byte[] buildBatchRequest(long requestId, int intervalId, RecordEntry[] records)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(119));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B77C0);
        RecordEntry entry = null;

        for (int i = 0; i < records.length; i++)
        {
            writeStartTag(baos, 0x0B77C2);
            entry = records[i];
            writeTaggedString(baos, 0x0B7786, entry.name);
            entry = records[i];
            writeTaggedString(baos, 0x0B7787, entry.id);
            writeEndTag(baos, 0x0B77C2);
        }
        writeEndTag(baos, 0x0B77C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 102, carrying the Request's del cluster parameter, which is sent as empty when null.
     */
    public final byte[] buildRemoveClusterRequest(long requestId, int intervalId, String __xid, Request r)
    {
        String cluster_uri = (String) r.getParam("del cluster");

        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(102));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B66C0);
        writeStartTag(baos, 0x0B66C2);
        writeTaggedString(baos, 0x0B6680, cluster_uri);
        writeEndTag(baos, 0x0B66C2);
        writeEndTag(baos, 0x0B66C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 101, built from ten Request parameters. c_name, c_category, c_intro, c_bulletin,
     * c_j_type and c_es are always written (null as empty); c_tags, c_p_code, c_c_code and
     * c_g_type only when present. Tag 0x85 is not used.
     */
    public final byte[] buildCreateGroupRequest(long requestId, int intervalId, String __xid, Request r)
    {
        String cname     = (String) r.getParam("c_name");
        String category  = (String) r.getParam("c_category");
        String address   = (String) r.getParam("c_tags");
        String intro     = (String) r.getParam("c_intro");
        String bulletin  = (String) r.getParam("c_bulletin");
        String join_type = (String) r.getParam("c_j_type");
        String mail_after_signin = (String) r.getParam("c_es");
        String policy = (String) r.getParam("c_p_code");
        String country = (String) r.getParam("c_c_code");
        String cluster_type = (String)r.getParam("c_g_type");

        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(101));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B65C0);
        writeStartTag(baos, 0x0B65C2);
        writeTaggedString(baos, 0x0B6580, cname);
        writeTaggedString(baos, 0x0B6581, category);
        if (address != null)
        {
            writeTaggedString(baos, 0x0B6582, address);
        }
        writeTaggedString(baos, 0x0B6583, intro);
        writeTaggedString(baos, 0x0B6584, bulletin);
        writeTaggedString(baos, 0x0B6586, join_type);
        writeTaggedString(baos, 0x0B6587, mail_after_signin);
        if (policy != null)
        {
            writeTaggedString(baos, 0x0B6588, policy);
        }
        if (country != null)
        {
            writeTaggedString(baos, 0x0B6589, country);
        }
        if (cluster_type != null)
        {
            writeTaggedString(baos, 0x0B658A, cluster_type);
        }
        writeEndTag(baos, 0x0B65C2);
        writeEndTag(baos, 0x0B65C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 103. The fixed operation string goes under 0x80, then each entry of the dcmus
     * parameter gets a 0x0B67C3 group, again under 0x80. That parameter must be a non-null
     * String[].
     */
    public final byte[] buildUpdateMembersRequest(long requestId, int intervalId, String __xid, Request r)
    {
        String operation = "dcmgu";
        String[] admins = (String[]) r.getParam("dcmus");

        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(103));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B67C0);
        writeStartTag(baos, 0x0B67C2);
        writeTaggedString(baos, 0x0B6780, operation);
        for (int i = 0; i < admins.length; i++)
        {
            writeStartTag(baos, 0x0B67C3);
            writeTaggedString(baos, 0x0B6780, admins[i]);
            writeEndTag(baos, 0x0B67C3);
        }
        writeEndTag(baos, 0x0B67C2);
        writeEndTag(baos, 0x0B67C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }

    /**
     * Method 105, with up to four optional fields from the Content-Type, mobile, phrase and url
     * parameters. Tags 0x83 and 0x84 are not used.
     */
    public final byte[] buildUpdateContentRequest(long requestId, int intervalId, String __xid, Request r)
    {
        final Hashtable table = new Hashtable();
        AttributeTable.put(table, 26, __xid);
        AttributeTable.put(table, 24, CommonUtils.cachedInteger(105));
        AttributeTable.put(table, 20, String.valueOf(requestId));
        AttributeTable.put(table, 19, String.valueOf(intervalId));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeStartTag(baos, 0x0B69C0);
        writeStartTag(baos, 0x0B69C2);
        writeStartTag(baos, 0x0B69C3);

        String contentType = (String) r.getParam("Content-Type");
        String cnttels = (String) r.getParam("mobile");
        String body = (String) r.getParam("phrase");
        String url = (String) r.getParam("url");

        if (contentType != null)
        {
            writeTaggedString(baos, 0x0B6980, contentType);
        }
        if (cnttels != null)
        {
            writeTaggedString(baos, 0x0B6981, cnttels);
        }
        if (body != null)
        {
            writeTaggedString(baos, 0x0B6982, body);
        }
        if (url != null)
        {
            writeTaggedString(baos, 0x0B6985, url);
        }

        writeEndTag(baos, 0x0B69C3);
        writeEndTag(baos, 0x0B69C2);
        writeEndTag(baos, 0x0B69C0);

        byte[] stream = this.buildPacket((byte) 0, 11, 0, table, baos.toByteArray());
        closeStream(baos);
        return stream;
    }
}
