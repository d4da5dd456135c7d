/*
 * Keeps result handlers behind weak references and, on notification, passes the core module's
 * presence value to each one still alive, dropping those that have been collected.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * 观察者注册中心
 * <p/>
 * 观察者以弱引用保存,已被回收的观察者在通知时被移除
 */
public final class ListenerRegistry2
{
    /**
     * 模块指示
     */
    private final ClientCore coreModule;

    /**
     * 观察者列表
     */
    Vector listeners;

    /**
     * 构造一个观察者注册中心
     *
     * @param coreModule 相关联的core模块,用于通知触发时提供数据
     */
    protected ListenerRegistry2( final ClientCore coreModule )
    {
        // A registry without a core module is rejected, since notification reads its presence
        // field.
        if( coreModule == null )
        {
            throw new IllegalArgumentException( "CoreModule instance must be specified!" );
        }

        this.coreModule = coreModule;
        this.listeners = new Vector( 5 );
    }

    /**
     * 通知所有的观察者发生了变更
     */
    protected final void notifyListeners( )
    {
        ResultHandler item;
        synchronized( this.listeners )
        {
            // Walking backwards lets dead entries be removed at i without shifting entries not yet
            // visited.
            for( int i = this.listeners.size() - 1; i >= 0; i-- )
            {
                item = ( ResultHandler ) ( ( WeakReference ) this.listeners.elementAt( i ) ).get();
                if( item == null )
                {
                    this.listeners.removeElementAt( i );
                }
                else
                {
                    // Handlers run while the list lock is held, newest registration first.
                    item.onResult( this.coreModule.presence );
                }
            }
        }
    }

}
