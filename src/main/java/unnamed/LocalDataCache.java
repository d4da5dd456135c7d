/*
 * Caches storable items in 21 type slots, each backed lazily by an in-memory Hashtable keyed by
 * item ID and, for types marked as persisted once a storage manager is set, by stored records. The
 * first access to a type runs loadType, which deserializes its records with the class matching the
 * type. Puts update memory at once and queue serialized data on the writer's pending vector for
 * its thread; removals and flushes first drop queued writes, then delete directly. While the core
 * module is connected, changes are queued on the dispatcher with code 0 for a new ID, 1 for a
 * replaced one, 2 for a removal, 3 for a flush or clear and 4 for the session-page list.
 */
package unnamed;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 本地数据缓存模块<p>
 *
 * 对于需要本地数据库存储的缓存,分为两级缓存:
 * <ul>
 * <li>第一级是按照类型分类的内存级Hashtable,按照主键存储数据对象,极大的提高访问速度</li>
 * <li>第二级是本地数据库记录,数据库记录里存储的是对象的二进制形式</li>
 * </ul>
 * 对于数据会话页面,则只存储在内存中.
 * 第一级Hashtable的存储顺序是:
 * <ul>
 * <li>0 = 好友</li>
 * <li>1 = 动态消息</li>
 * <li>2 = 普通好友</li>
 * <li>3 = 群</li>
 * <li>4 = 群类别</li>
 * <li>5 = 会话页面</li>
 * <li>6 = 流量记录</li>
 * <li>7 = 预置短信</li>
 * <li>8 = 公共账号消息</li>
 * <li>9 = 搜索到的用户</li>
 * <li>10 = K/V型设置</li>
 * <li>11 = 订制分组名</li>
 * <li>12 = 订制分组</li>
 * <li>15 = 天气预报内容</li>
 * <li>16 = 群详细信息</li>
 * <li>17 = 对话项</li>
 * <li>19 = 设置项</li>
 * <li>20 = 会话对象</li>
 * </ul>
 * 本地数据库记录的存储ID与第一级Hashtable中数据类型的ID是一样的<p>
 * 第一级Hashtable的index就是由数字0~20的int值构成的,而他们表示的双重含义也就是第一级存储和第二级存储中对应的类别的ID<p>
 * <br><br>
 * 第二级存储(数据库)<br>
 * 每个第二级存储中的record的byte[]型对象必须由第一级对象所属的类的serialize()方法生成,且可以反序列化<br>
 */
public final class LocalDataCache
{

    /**
     * 模块对象指示
     */
    private final ClientCore coreModule;

    /**
     * 一级缓存的具体实现部分
     */
    Hashtable[] cacheTables;

    /**
     * 各类缓存的摘要信息
     */
    String[] cacheTags;

    /**
     * 全局写线程,用于所有需要线程经常处理的写盘事务
     */
    private final RequestWorker2 writer;

    /**
     * 是否需要将某些类型的缓存放入持久化存储里
     */
    final boolean[] persistedTypes;

    /**
     * 是否某些类型的缓存自从模块初始化后被通知过变更
     * <p>
     * 变更的情形, 包括了集合变更和内容变更
     */
    boolean[] typeTouched;

    /**
     * 持久化存储管理器
     */
    RecordStoreManager storage;

    /**
     * 存储读写是否可行的标志
     */
    boolean storageReady;

    /**
     * 事件派发器
     */
    private final EventDispatcher dispatcher;

    /**
     * 构造一个本地数据缓存对象
     *
     * @param coreModule 与本对象匹配的模块对象
     */
    protected LocalDataCache( final ClientCore coreModule )
    {
        if( coreModule == null )
        {
            throw new IllegalArgumentException( "CoreModule instance must be specified!" );
        }
        this.coreModule = coreModule;

        this.dispatcher = new EventDispatcher();

        this.writer = new RequestWorker2();

        this.typeTouched = new boolean[ 21 ];
        // Types 7, 10 and 12 start out touched, so an empty one never produces the placeholder
        // event.
        this.typeTouched[ 7 ] = true;
        this.typeTouched[ 10 ] = true;
        this.typeTouched[ 12 ] = true;

        this.persistedTypes = new boolean[ 21 ];
        this.persistedTypes[ 0 ] = true;
        this.persistedTypes[ 1 ] = false;
        this.persistedTypes[ 2 ] = true;
        this.persistedTypes[ 3 ] = true;
        this.persistedTypes[ 4 ] = true;
        this.persistedTypes[ 5 ] = false;
        this.persistedTypes[ 6 ] = true;
        this.persistedTypes[ 7 ] = true;
        this.persistedTypes[ 8 ] = true;
        this.persistedTypes[ 9 ] = true;
        this.persistedTypes[ 10 ] = true;
        this.persistedTypes[ 11 ] = true;
        this.persistedTypes[ 12 ] = true;
        this.persistedTypes[ 15 ] = true;
        this.persistedTypes[ 16 ] = true;
        this.persistedTypes[ 17 ] = true;
        this.persistedTypes[ 19 ] = true;
        this.persistedTypes[ 20 ] = true;

        this.cacheTables = new Hashtable[ 21 ];
        this.cacheTags = new String[ 21 ];
    }

    /**
     * 强制立即清空指定类型的缓存数据<br>
     * 本地数据库对应的类型也会被清空
     *
     * @param whichCache 哪种类型的缓存数据
     */
    protected final void flush( final int whichCache )
    {
        // An out-of-range type is silently ignored.
        if( whichCache < 0 || whichCache >= 21 )
        {
            return;
        }
        //先检测在内存中是否有对应的Hashtable
        if( this.cacheTables[ whichCache ] == null )
        {
            // Loading first pulls in items that so far exist only on disk, so they too are
            // reported as flushed.
            this.loadType( whichCache );
        }

        //将所有的对象从内存缓存中清除
        StorableItem[] activeItems;
        synchronized( this.cacheTables[ whichCache ] )
        {
            // The items are copied before clearing so listeners can still be told which ones were
            // removed.
            activeItems = new StorableItem[ this.cacheTables[ whichCache ].size() ];
            final Enumeration e = this.cacheTables[ whichCache ].elements();
            int index = 0;
            while( e.hasMoreElements() )
            {
                activeItems[ index++ ] = ( StorableItem ) e.nextElement();
            }
            this.cacheTables[ whichCache ].clear();

            //再删除本地存储
            if( this.storageReady && this.persistedTypes[ whichCache ] )
            {
                // Queued record writes for this type are dropped before the store is deleted, so
                // the writer cannot recreate them afterwards; tag writes are kept.
                this.dropPending( whichCache, null );
                this.storage.deleteStore( whichCache );
                // The tag is re-read from storage after the deletion.
                this.cacheTags[ whichCache ] = this.storage.getText( whichCache );
            }
        }

        // Nothing is sent when disconnected or when the type was already empty.
        if( this.coreModule.connected && activeItems.length > 0 )
        {
            this.dispatcher.enqueueAll( 3, whichCache, activeItems, null );
            if( whichCache == 5 )
            {
                this.notifyPagesChanged();
            }
        }
    }

    /**
     * 按给定类型加载(反序列化)本地数据库中的所有对象<br>
     * 若对应的cacheTables[type]已经存在,则不做任何事
     *
     * @param type 对象类型
     */
    private synchronized void loadType( final int type )
    {
        //先判断对应的Hashtable对象是否已经创建
        if( this.cacheTables[ type ] != null )
        {
            // Callers test for null before calling, but this synchronized check stops two threads
            // from both building the table.
            return;
        }
        // The table is filled locally and installed only after all records are read, so a
        // concurrent caller never sees it while it is still filling.
        final Hashtable table = new Hashtable();

        //加载所有的记录
        if( this.persistedTypes[ type ] && this.storageReady )
        {
            byte[][] storedItems;
            byte[] blob;
            StorableItem item;

            storedItems = this.storage.loadRecords( type );
            if( storedItems != null )
            {
                for( int i = 0; i < storedItems.length; i++ )
                {
                    // Missing records are skipped rather than deserialized.
                    if( storedItems[ i ] == null )
                    {
                        continue;
                    }
                    blob = storedItems[ i ];

                    // Types 0 and 2 both deserialize as Contact2, and types 5 and 20 both as
                    // Session.
                    switch( type )
                    {
                        case 0:
                            item = Contact2.deserialize( blob );
                            break;
                        case 1:
                            item = ContactInfo2.fromBytes( blob );
                            break;
                        case 2:
                            item = Contact2.deserialize( blob );
                            break;
                        case 3:
                            item = Group.deserialize( blob );
                            break;
                        case 4:
                            item = GroupInfo.fromBytes( blob );
                            break;
                        case 5:
                            item = Session.deserialize( blob );
                            break;
                        case 6:
                            item = RecordEntry.fromBytes( blob );
                            break;
                        case 7:
                            item = GridItem.fromBytes( blob );
                            break;
                        case 8:
                            item = AmsData.deserialize( blob );
                            break;
                        case 9:
                            item = UserInfo.fromBytes( blob );
                            break;
                        case 10:
                            item = KeyValue.fromBytes( blob );
                            break;
                        case 11:
                            item = ContactGroup.deserialize( blob );
                            break;
                        case 12:
                            item = ContactInfo.deserialize( blob );
                            break;
                        case 15:
                            item = WeatherData.fromBytes( blob );
                            break;
                        case 16:
                            item = GroupDetail.fromBytes( blob );
                            break;
                        case 17:
                            item = Conversation.fromBytes( blob );
                            break;
                        case 19:
                            item = SettingEntry.fromBytes( blob );
                            break;
                        case 20:
                            item = Session.deserialize( blob );
                            break;
                        default:
                            item = null;
                    }
                    // Items are keyed by their own ID, so a later record with the same ID replaces
                    // an earlier one.
                    table.put( item.getId(), item );
                }
            }
            this.cacheTags[ type ] = this.storage.getText( type );
        }
        this.cacheTables[ type ] = table;
    }

    /**
     * 丢弃写线程中尚未处理的指定类型(及指定ID)的写请求
     *
     * @param type 对象类型
     * @param id 对象的ID, 为null时丢弃该类型的所有对象写请求(标签的写请求保留)
     */
    private void dropPending( final int type, final String id )
    {
        synchronized( this.writer.pending )
        {
            // Iterates backwards so removeElementAt does not shift requests still to be checked.
            for( int i = this.writer.pending.size() - 1; i >= 0; i-- )
            {
                final ResponseData request = ( ResponseData ) this.writer.pending.elementAt( i );
                // Other types and tag requests (text set) are never dropped here.
                if( request.code != type || request.text != null )
                {
                    continue;
                }
                // With a null id every record request of the type goes, batches included; with an
                // id, a single request for that key is dropped whole.
                if( id == null || id.equals( request.url ) )
                {
                    this.writer.pending.removeElementAt( i );
                }
                else if( request.enabled && request.headers != null )
                {
                    // A batch is not dropped; only the matching slot in both parallel arrays is
                    // nulled, and the rest of the batch is still written.
                    for( int j = 0; j < request.headers.length; j++ )
                    {
                        if( id.equals( request.headers[ j ] ) )
                        {
                            request.headers[ j ] = null;
                            request.chunks[ j ] = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * 将一个对象放入缓存<br>
     * 内部自动判断是否同时需要放入内存缓存和持久化存储
     *
     * @param obj 待放入缓存的对象
     * @param type 对象在缓存表中的类型
     */
    protected final void put2( final StorableItem obj, final int type )
    {
        //设置对象创建的标记
        if( !this.typeTouched[ type ] )
        {
            // The type counts as touched once a put is attempted, even when no item ends up
            // stored.
            this.typeTouched[ type ] = true;
        }

        if( obj == null )
        {
            return;
        }
        if( type < 0 || type >= 21 )
        {
            return;
        }

        //先检测在内存中是否有对应的Hashtable
        if( this.cacheTables[ type ] == null )
        {
            this.loadType( type );
        }

        //放入内存级缓存
        Object old;
        synchronized( this.cacheTables[ type ] )
        {
            // Hashtable.put returns the previous value for this ID, which decides between event
            // code 0 (new) and 1 (replaced).
            old = this.cacheTables[ type ].put( obj.getId(), obj );

            if( this.coreModule.connected )
            {
                //再根据old的情况判断通知种类
                if( old == null )
                {
                    this.dispatcher.enqueue( 0, type, obj, null );
                }
                else
                {
                    this.dispatcher.enqueue( 1, type, obj, null );
                }

                //通知列表更新
                if( type == 5 )
                {
                    // Type 5 holds session pages, so the full page list is re-sent after any
                    // change.
                    this.notifyPagesChanged();
                }
            }
        }
        if( this.persistedTypes[ type ] && this.storageReady )
        {
            //放入持久化缓存
            byte[] blob = null;

            // Any failure here, including the null-data check below, is swallowed; the item stays
            // in memory but nothing is queued for disk.
            try
            {
                blob = obj.serialize();
                if( blob == null )
                {
                    throw new IllegalArgumentException( "null byte of data can not be put to local DB" );
                }
                // An item with a blank ID is cached in memory but never written to disk.
                if( !CommonUtils.isBlank( obj.getId() ) )
                {
                    //交给写线程处理
                    final String key = obj.getId();
                    synchronized( this.writer.pending )
                    {
                        final ResponseData request = new ResponseData();
                        request.code = type;
                        // enabled false marks a single-record request carrying url and body.
                        request.enabled = false;
                        request.url = key;
                        request.body = blob;
                        this.writer.pending.addElement( request );
                        // Wakes the writer thread waiting on the same vector; the lock is held, as
                        // notify requires.
                        this.writer.pending.notify();
                    }
                }
            }
            catch( final Exception e )
            {
                //不用管
            }
        }
    }

    /**
     * 直接通过数组放入
     *
     * @param items 一组可存储对象
     * @param type 它们的缓存表类型
     */
    protected final void putAll( final StorableItem[] items, final int type )
    {
        //设置对象创建的标记
        if( !this.typeTouched[ type ] )
        {
            // Marked touched even for an empty array, so a later addListener sends no placeholder.
            this.typeTouched[ type ] = true;
        }

        Object old;
        if( items == null )
        {
            return;
        }
        if( items.length == 0 )
        {
            if( this.coreModule.connected )
            {
                // An empty array still reaches listeners as an empty code-0 batch while connected,
                // but nothing is stored.
                this.dispatcher.enqueueAll( 0, type, items, null );
            }
            return;
        }
        if( type < 0 || type >= 21 )
        {
            return;
        }

        final Vector addedVector = new Vector();
        final Vector updatedVector = new Vector();
        // blobs and keys run parallel to items; a null item leaves both of its slots null.
        final byte[][] blobs = new byte[ items.length ][];
        final String[] keys = new String[ items.length ];

        //先检测在内存中是否有对应的Hashtable对象
        if( this.cacheTables[ type ] == null )
        {
            this.loadType( type );
        }

        //放入内存级缓存
        synchronized( this.cacheTables[ type ] )
        {
            for( int i = 0; i < items.length; i++ )
            {
                if( items[ i ] != null )
                {
                    items[ i ].getId();

                    old = this.cacheTables[ type ].put( items[ i ].getId(), items[ i ] );
                    try
                    {
                        blobs[ i ] = items[ i ].serialize();
                    }
                    catch( final IOException e )
                    {
                        // A failed serialization leaves a null blob next to a valid key, and that
                        // item is still placed in memory.
                        blobs[ i ] = null;
                    }
                    keys[ i ] = items[ i ].getId();

                    if( old != null )
                    {
                        updatedVector.addElement( items[ i ] );
                    }
                    else
                    {
                        addedVector.addElement( items[ i ] );
                    }
                }
            }

            if( this.coreModule.connected )
            {
                // Replaced items are announced before new ones, each group as one batch.
                if( updatedVector.size() > 0 )
                {
                    final StorableItem[] updatedItems = new StorableItem[ updatedVector.size() ];
                    updatedVector.copyInto( updatedItems );
                    this.dispatcher.enqueueAll( 1, type, updatedItems, null );
                }
                if( addedVector.size() > 0 )
                {
                    final StorableItem[] addedItems = new StorableItem[ addedVector.size() ];
                    addedVector.copyInto( addedItems );
                    this.dispatcher.enqueueAll( 0, type, addedItems, null );
                }

                //通知列表更新
                if( type == 5 )
                {
                    this.notifyPagesChanged();
                }
            }
        }

        //放入持久化存储
        if( this.persistedTypes[ type ] && this.storageReady )
        {
            // The whole array is queued as one batch request with enabled true, null slots
            // included.
            synchronized( this.writer.pending )
            {
                final ResponseData request = new ResponseData();
                request.code = type;
                request.enabled = true;
                request.headers = keys;
                request.chunks = blobs;
                this.writer.pending.addElement( request );
                this.writer.pending.notify();
            }
        }
    }

    /**
     * 从两个缓存中同时删除指定ID的对象
     *
     * @param id 对象的ID
     */
    protected final void remove2( final String id, final int type )
    {
        if( id == null )
        {
            return;
        }
        if( type < 0 || type >= 21 )
        {
            return;
        }

        //先检测在内存中是否有对应的Hashtable对象
        if( this.cacheTables[ type ] == null )
        {
            this.loadType( type );
        }

        //先将其从内存缓存中移除
        synchronized( this.cacheTables[ type ] )
        {
            // Hashtable.remove returns the removed item, so an event is sent only if the ID was
            // actually cached.
            final StorableItem item = ( StorableItem ) this.cacheTables[ type ].remove( id );
            if( this.coreModule.connected )
            {
                if( item != null )
                {
                    this.dispatcher.enqueue( 2, type, item, null );
                }
            }
        }
        //然后再数据库中删除对应的记录
        if( this.persistedTypes[ type ] && this.storageReady )
        {
            // The record is deleted on the caller's thread, not through the writer queue, so
            // queued writes for the same id are dropped first.
            this.dropPending( type, id );
            this.storage.deleteRecord( type, id );
        }
    }

    /**
     * 从缓存中通过ID得到一个对象<br>
     * 内部自动判断到哪一级缓存里获取
     *
     * @param id 所需对象的ID
     * @param type 所需的对象类型
     */
    protected final StorableItem get2( final String id, final int type )
    {
        if( id == null )
        {
            return null;
        }
        if( type < 0 || type >= 21 )
        {
            return null;
        }

        //先检测在内存中是否有对应的Hashtable
        if( this.cacheTables[ type ] == null )
        {
            // The first lookup of a type may trigger a full load from disk.
            this.loadType( type );
        }

        //从内存级缓存获取
        synchronized( this.cacheTables[ type ] )
        {
            // Returns null when the ID is not cached; storage is never queried per item.
            return ( StorableItem ) this.cacheTables[ type ].get( id );
        }
    }

    /**
     * 得到某种类型的所有对象
     *
     * @param type 所需对象类型
     */
    protected final StorableItem[] getAll( final int type )
    {
        if( type < 0 || type >= 21 )
        {
            return null;
        }

        Enumeration e;

        //先检测在内存中是否有对应的Hashtable
        if( this.cacheTables[ type ] == null )
        {
            this.loadType( type );
        }

        //再从对应的Hashtable中提取所有的对象,并填入数组
        synchronized( this.cacheTables[ type ] )
        {
            StorableItem[] items = null;
            // An empty type yields null, not an empty array; notifyPagesChanged and addListener
            // both test for this.
            if( this.cacheTables[ type ].size() > 0 )
            {
                items = new StorableItem[ this.cacheTables[ type ].size() ];
                e = this.cacheTables[ type ].elements();
                int index = 0;
                while( e.hasMoreElements() )
                {
                    // The array order follows Hashtable enumeration, not insertion order.
                    items[ index++ ] = ( StorableItem ) e.nextElement();
                }
            }
            return items;
        }
    }

    /**
     * 设置模块的持久化存储管理器
     *
     * @param storage 持久化存储管理器
     */
    protected final void setStorage( final RecordStoreManager storage )
    {
        this.storage = storage;
        // The writer is handed the same storage manager; passing null turns off every disk path
        // through storageReady.
        this.writer.listener = storage;
        this.storageReady = ( this.storage != null );
    }

    /**
     * 设置某种缓存的本地持久化存储摘要信息
     *
     * @param type 哪种类型的缓存
     * @param text 摘要
     */
    protected final void setTag( final int type, final String text )
    {
        // Memory is always updated; the disk write is queued only for persisted types once storage
        // is ready.
        this.cacheTags[ type ] = text;
        if( this.persistedTypes[ type ] && this.storageReady )
        {
            synchronized( this.writer.pending )
            {
                final ResponseData request = new ResponseData();
                request.code = type;
                // Setting text marks this as a tag write, which dropPending never removes.
                request.text = text;
                this.writer.pending.addElement( request );
                this.writer.pending.notify();
            }
        }
    }

    /**
     * 清空所有的缓存<br>
     * 若曾经存储在持久化存储里,则也会同时清空
     */
    protected final void clear2( )
    {
        if( this.storageReady )
        {
            //丢弃待写的请求,再从持久化存储里清除
            synchronized( this.writer.pending )
            {
                // All pending requests, tag writes included, are discarded before flushAll so the
                // writer cannot rewrite wiped data.
                this.writer.pending.removeAllElements();
            }
            synchronized( this.storage )
            {
                this.storage.flushAll();
            }
        }

        //最后清空本地存储里的所有Hashtable
        for( int i = 0; i < 21; i++ )
        {
            // Every type gets a code-3 event with a null array, whether or not the module is
            // connected.
            this.dispatcher.enqueueAll( 3, i, ( StorableItem[] ) null, null );
        }
        // New arrays make every type reload lazily on next access; typeTouched is left as it was.
        this.cacheTables = new Hashtable[ 21 ];
        this.cacheTags = new String[ 21 ];
    }

    /**
     * 从观察者列表中删除指定的观察者
     *
     * @param type 需要指定的类型
     * @param listener 观察者对象
     */
    public final void removeListener( final int type, final ItemListener listener )
    {
        final Vector listeners = this.dispatcher.listenersByType[ type ];
        synchronized( listeners )
        {
            // Removal also purges collected references met on the way and stops at the first
            // match.
            for( int i = listeners.size() - 1; i >= 0; i-- )
            {
                final ItemListener real = ( ItemListener ) ( ( WeakReference ) listeners.elementAt( i ) ).get();
                if( real == null )
                {
                    //此情形是Vector里某个实例发生了GC
                    listeners.removeElementAt( i );
                }
                else if( real == listener )
                {
                    listeners.removeElementAt( i );
                    return;
                }
            }
        }
    }

    /**
     * 向UI层级通知会话集合发生了变更
     */
    protected final void notifyPagesChanged( )
    {
        final StorableItem[] items = this.getAll( 5 );

        if( items == null )
        {
            // An empty array is sent in place of null, so page-list listeners always receive an
            // array.
            this.dispatcher.enqueueAll( 4, 5, new StorableItem[ 0 ], null );
        }
        else
        {
            this.dispatcher.enqueueAll( 4, 5, items, null );
        }
    }

    /**
     * 向观察者列表中添加一个观察者
     *
     * @param type 需要观察哪种类型的对象
     * @param listener 观察的对象
     */
    protected final void addListener( final int type, final ItemListener listener )
    {
        // The type is loaded before locking its table, since the lock object is the table itself.
        if( this.cacheTables[ type ] == null )
        {
            this.loadType( type );
        }

        //先尝试取得Hashtable的同步锁
        synchronized( this.cacheTables[ type ] )
        {
            //加入观察者列表
            synchronized( this.dispatcher.listenersByType[ type ] )
            {
                boolean registered = false;
				/*
                 * 删除实际已经被回收的观察者,并检查该观察者是否已注册
				 */
                for( int i = this.dispatcher.listenersByType[ type ].size() - 1; i >= 0; i-- )
                {
                    final ItemListener real = ( ItemListener ) ( ( WeakReference ) this.dispatcher.listenersByType[ type ].elementAt( i ) ).get();
                    if( real == null )
                    {
                        //此情形是Vector里某个实例发生了GC
                        this.dispatcher.listenersByType[ type ].removeElementAt( i );
                    }
                    else if( real == listener )
                    {
                        registered = true;
                        break;
                    }
                }

                //尚未注册时,通过弱引用加入观察者列表
                if( !registered )
                {
                    // Only a weak reference is kept, so the registry does not keep the listener
                    // alive.
                    this.dispatcher.listenersByType[ type ].addElement( new WeakReference( listener ) );
                }
            }

            //如果当前模块已同步服务器,则通知该观察者目前已有的Item
            if( this.coreModule.connected )
            {
                //若没有任何对象且该类型尚未变更过,则通知一个null对象
                StorableItem[] items = this.getAll( type );
                // A never-touched empty type gets one code-0 event with a null item; e.g. type 0
                // before any put, but never types 7, 10 or 12.
                if( items == null )
                {
                    if( !this.typeTouched[ type ] )
                    {
                        this.dispatcher.enqueue( 0, type, ( StorableItem ) null, listener );
                    }
                }
                else if( items.length > 0 )
                {
                    // These initial events pass the new listener as the last argument, where every
                    // other enqueue call here passes null.
                    this.dispatcher.enqueueAll( 0, type, this.getAll( type ), listener );
                }
            }
        } //synchronized( this.cacheTables[ type ] )
    }

}
