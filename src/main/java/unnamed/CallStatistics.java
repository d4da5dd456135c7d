/*
 * Accumulates call statistics in two static tables that all callers share. Records whose code is
 * not 4 are merged under a key built from number, country code and code, and their durations are
 * summed into one entry. Code-4 records are each stored separately under an increasing sequence
 * number, so they can be read back in the order they were added. Each table is enumerated, tested
 * for contents and cleared on its own.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 记录通话时长统计的静态容器类
 * <p>
 * 统计条目在静态hashtable中,以号码,国家代码和错误码组成的key排重<br>
 * hashtable里的元素值类型是一个ErrorEntry对象<br>
 * <br><br>
 * 对于通话错误信息的存储,也复用本类,但是是另外一张hashtable
 */
final class CallStatistics
{

    /**
     * 统计条目的存储容器
     */
    private static Hashtable recordsByKey = new Hashtable();


    /**
     * 错误信息条目的存储容器
     */
    private static Hashtable recordsInOrder = new Hashtable();
    /**
     * Sequence number for the next code-4 entry; it only grows and is never reset by clearing,
     * which is why getOrderedRecords scans a window ending here.
     */
    private static int nextIndex = 0;

    /**
     * 记录一次通话,或者一个错误码
     *
     * @param phoneNo 当前记录归属的手机号
     * @param countryCode 当前记录归属的手机号的国家代码,如86
     * @param errorCode 错误码
     * @param count 通话时长
     * @param time 当前时间
     */
    synchronized static void addRecord( final String phoneNo, final String countryCode, final int errorCode, final int count, final String time )
    {
        if( errorCode != 4 )
        {
            // Because the code is part of the key, the same number with two different codes yields
            // two separate entries.
            final String key = MiscUtil.joinStrings( new String[]{ phoneNo, countryCode, String.valueOf( errorCode ) } );
            // An existing entry keeps its original time; only its number string grows, e.g. "30"
            // plus a count of 15 becomes "45".
            final Object old = recordsByKey.get( key );
            if( old != null )
            {
                //从已有的条目增加时长
                ( ( ErrorEntry ) old ).number = String.valueOf( Integer.parseInt( ( ( ErrorEntry ) old ).number ) + count );
                return;
            }

            //生成一个新条目,保存在Hashtable中
            final ErrorEntry entry = new ErrorEntry( phoneNo, countryCode, errorCode, count, time );
            CallStatistics.recordsByKey.put( key, entry );
        }
        else
        {
            //生成一个新条目,以递增序号为key保存在另一张Hashtable中
            final ErrorEntry entry = new ErrorEntry( phoneNo, countryCode, errorCode, count, time );
            // Keys are "0", "1", "2" and so on, so identical code-4 records never merge.
            CallStatistics.recordsInOrder.put( String.valueOf( CallStatistics.nextIndex++ ), entry );
        }
    }

    /**
     * 包外取得所有统计记录的可枚举对象
     */
    static Enumeration getRecords( )
    {
        return recordsByKey.elements();
    }

    /**
     * 包外取得所有的有序状态码的可枚举对象
     */
    synchronized static Enumeration getOrderedRecords( )
    {
        final Vector ordered = new Vector();
        // Only whole tables are cleared, so the live keys are always the last size() sequence
        // numbers; e.g. nextIndex 5 with 2 entries scans keys 3 and 4, restoring insertion order
        // that the Hashtable itself does not keep.
        for( int i = nextIndex - recordsInOrder.size(); i < nextIndex; i++ )
        {
            final Object entry = recordsInOrder.get( String.valueOf( i ) );
            if( entry != null )
            {
                ordered.addElement( entry );
            }
        }
        return ordered.elements();
    }

    /**
     * 判断是否通话统计记录集里有东西
     */
    static boolean hasRecords( )
    {
        if( !recordsByKey.isEmpty() )
        {
            return true;
        }
        return false;
    }

    /**
     * 判断是否状态记录集里有东西
     */
    static boolean hasOrderedRecords( )
    {
        if( !recordsInOrder.isEmpty() )
        {
            return true;
        }
        return false;
    }

    /**
     * 清空计时存储
     */
    static void clearRecords( )
    {
        recordsByKey.clear();
    }

    /**
     * 清空状态码存储
     */
    static void clearOrderedRecords( )
    {
        recordsInOrder.clear();
    }
}
