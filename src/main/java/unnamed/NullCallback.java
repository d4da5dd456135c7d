package unnamed;

/**
 * 空的监听器实现。
 * 
 */
public final class NullCallback implements Listener {
	
}
