package unnamed;

/**
 * Keys of stored settings (KeyValue items, type 10), kept as strings. Note that 16390 and 16391 are
 * absent from the list.
 */
public final class MessageCodes
{
    public static final String HTTP_CONNECTION_MODE = String.valueOf(16385);

    public static final String AUTO_LOGIN_PASSWORD = String.valueOf(16386);

    public static final String CODE_16387 = String.valueOf(16387);

    public static final String CODE_16388 = String.valueOf(16388);

    public static final String LAST_LOGIN_ACCOUNT = String.valueOf(16389);

    public static final String CODE_16392 = String.valueOf(16392);

    public static final String PHONE_BOOK_READ = String.valueOf(16393);

    public static final String CODE_16394 = String.valueOf(16394);

    public static final String CODE_16395 = String.valueOf(16395);

    public static final String FIRST_LOGIN_DONE = String.valueOf(16396);

    public static final String SAVED_CONVERSATION_COUNT = String.valueOf(16397);

    public static final String CODE_16398 = String.valueOf(16398);

    public static final String LOGIN_FORM_PASSWORD = String.valueOf(16399);

    // "true" once the phone book was read and matched.
    public static final String CONTACT_MATCH_SETTING = CODE_16394;

    // The login time, stored when the new-version notice is posted.
    public static final String UPGRADE_NOTICE_TIME = CODE_16395;

    // The ";"-joined ids of the saved conversations; SAVED_CONVERSATION_COUNT holds their count.
    public static final String SAVED_CONVERSATION_IDS = CODE_16398;
}
