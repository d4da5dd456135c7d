package unnamed;

/**
 * 字节写入的目的地。
 *
 */
public interface ByteSink
{

    /**
     * 往目的地写入 8 字节的整数。
     */
    void writeLong( long value );

    /**
     * 往目的地写入 byte array 数据。
     */
    void writeBytes( byte data[] );

}
