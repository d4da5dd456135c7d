package unnamed;

/**
 * Codes kept as strings for string comparison. Note that 16390 and 16391 are absent from the list.
 */
public final class MessageCodes
{
    public static final String CODE_16385 = String.valueOf(16385);

    public static final String CODE_16386 = String.valueOf(16386);

    public static final String CODE_16387 = String.valueOf(16387);

    public static final String CODE_16388 = String.valueOf(16388);

    public static final String CODE_16389 = String.valueOf(16389);

    public static final String CODE_16392 = String.valueOf(16392);

    public static final String CODE_16393 = String.valueOf(16393);

    public static final String CODE_16394 = String.valueOf(16394);

    public static final String CODE_16395 = String.valueOf(16395);

    public static final String CODE_16396 = String.valueOf(16396);

    public static final String CODE_16397 = String.valueOf(16397);

    public static final String CODE_16398 = String.valueOf(16398);

    public static final String CODE_16399 = String.valueOf(16399);

    // "true" once the phone book was read and matched.
    public static final String CONTACT_MATCH_SETTING = CODE_16394;

    // Stored when the new-version notice is posted.
    public static final String NOTICE_CALL_ID = CODE_16395;

    // The ";"-joined ids of the saved conversations; CODE_16397 holds their count.
    public static final String SAVED_CONVERSATION_IDS = CODE_16398;
}
