/*
 * Holds SMS data as title and content arrays plus a 10-row, 2-column record table; only records is
 * allocated here, titles and contents stay null until assigned, and the id is fixed.
 */
package unnamed;

public final class SmsData
    extends StorableItem
{
    public String[]    titles;
    public String[]    contents;
    public String[][]  records;

    public SmsData()
    {
        this.records = new String[10][2];
    }

    public final String[] getTitles()
    {
        return this.titles;
    }

    public final String[] getContents()
    {
        return this.contents;
    }

    public final String[][] getRecords()
    {
        return this.records;
    }

    public final byte[] serialize()
    {
        return null;
    }

    public final String getId()
    {
        return "sms_data";
    }
}
