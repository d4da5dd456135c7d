/*
 * A UI container that keeps an ordered list of child components and forwards layout and input to
 * them. Operations on the list lock the child vector itself. A width change is copied to every
 * child and a vertical move shifts every child by the same offset, while a height change is stored
 * only on the container. Key and pointer events go to the children in list order, and the flags
 * they return are OR-ed together. Dispatch stops at the first child whose accumulated result sets
 * the lowest bit.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * @see UiComponent
 */
public abstract class CompositeComponent extends UiComponent
{
    /**
     * Besides holding the children, this vector is the lock object for every list operation and
     * for setWidth and setY.
     */
    private volatile Vector children;

    public CompositeComponent( final CompositeComponent owner, final int x, final int y, final int width, final int height )
    {
        super( owner, x, y, width, height );
        this.children = new Vector();
    }

    /**
     * @see Vector#addElement(Object)
     */
    public void addChild( final UiComponent child )
    {
        synchronized( this.children )
        {
            // Appends to the end with no duplicate check, so a later child receives events after
            // earlier ones.
            this.children.addElement( child );
        }
    }

    /**
     * @see Vector#insertElementAt(Object,int)
     */
    public void insertChild( final UiComponent child, final int index )
    {
        synchronized( this.children )
        {
            // The index must lie between 0 and the current size; Vector throws
            // ArrayIndexOutOfBoundsException otherwise.
            this.children.insertElementAt( child, index );
        }
    }

    /**
     * @see Vector#elements()
     */
    public Enumeration getChildren( )
    {
        synchronized( this.children )
        {
            // The lock covers only creating the enumeration; walking it afterwards happens outside
            // the lock.
            return this.children.elements();
        }
    }

    /**
     * @see Vector#size()
     */
    public int getChildCount( )
    {
        synchronized( this.children )
        {
            return this.children.size();
        }
    }

    /**
     * @see Vector#indexOf(Object)
     */
    public int indexOfChild( final UiComponent child )
    {
        synchronized( this.children )
        {
            return this.children.indexOf( child );
        }
    }

    /**
     * @see Vector#elementAt(int)
     */
    public UiComponent getChild( final int position )
    {
        synchronized( this.children )
        {
            // An out-of-range position makes Vector throw ArrayIndexOutOfBoundsException.
            return ( UiComponent ) this.children.elementAt( position );
        }
    }

    public UiComponent getFirstChild()
    {
        synchronized( this.children )
        {
            // On an empty container Vector.firstElement throws NoSuchElementException rather than
            // returning null.
            return ( UiComponent ) this.children.firstElement();
        }
    }


    /**
     * @see Vector#removeAllElements()
     */
    public void removeAllChildren( )
    {
        synchronized( this.children )
        {
            this.children.removeAllElements();
        }
    }

    /**
     * @see Vector#contains(Object)
     */
    public boolean containsChild( final UiComponent child )
    {
        synchronized( this.children )
        {
            return this.children.contains( child );
        }
    }

    /**
     * @see UiComponent#setWidth(int)
     */
    public void setWidth( final int width )
    {
        final Enumeration e;
        UiComponent child;

        synchronized( this.children )
        {
            // Every child is given the container's full width, not a share of it.
            this.width = width;
            e = this.children.elements();
            while( e.hasMoreElements() )
            {
                child = ( UiComponent ) e.nextElement();
                child.setWidth( width );
            }
        }
    }

    public void setY( final int y )
    {
        final Enumeration e;
        UiComponent child;

        synchronized( this.children )
        {
            // The offset keeps children in place relative to the container; e.g. moving from y 100
            // to 140 moves a child at 120 to 160.
            final int offset = y - this.y;
            this.y = y;

            e = this.children.elements();
            while( e.hasMoreElements() )
            {
                child = ( UiComponent ) e.nextElement();
                child.setY( child.getY() + offset );
            }
        }
    }

    /**
     * @see UiComponent#setHeight(int)
     */
    public void setHeight( final int height )
    {
        // Children are left unchanged; only the container's own height is stored.
        this.height = height;
    }

    /**
     * @see UiComponent#handleKey(int)
     */
    public int handleKey( final int maxHeight )
    {
        final Enumeration e;
        UiComponent child;

        // Starting at 0 means an empty container reports no flags.
        int flags = 0;

        e = this.getChildren();
        while( e.hasMoreElements() )
        {
            child = ( UiComponent ) e.nextElement();
            // Example: children returning 2 then 1 give 3; the lowest bit is now set, so a third
            // child is never asked.
            flags |= child.handleKey( maxHeight );
            //最低位被置位时停止遍历
            if( ( flags & 1 ) == 1 )
            {
                break;
            }
        }
        return flags;
    }

    /**
     * @see UiComponent#handlePointerPress(int,int)
     */
    public int handlePointerPress( final int offset, final int index )
    {
        final Enumeration e;
        UiComponent child;

        int flags = 0;

        e = this.getChildren();
        while( e.hasMoreElements() )
        {
            child = ( UiComponent ) e.nextElement();
            // Press, drag and release use the same accumulate-and-stop rule as handleKey, so a
            // child earlier in the list takes precedence.
            flags |= child.handlePointerPress( offset, index );
            if( ( flags & 1 ) == 1 )
            {
                break;
            }
        }
        return flags;
    }

    /**
     * @see UiComponent#handlePointerDrag(int,int)
     */
    public int handlePointerDrag( final int offset, final int maxWidth )
    {
        final Enumeration e;
        UiComponent child;

        int flags = 0;

        e = this.getChildren();
        while( e.hasMoreElements() )
        {
            child = ( UiComponent ) e.nextElement();
            flags |= child.handlePointerDrag( offset, maxWidth );
            if( ( flags & 1 ) == 1 )
            {
                break;
            }
        }
        return flags;


    }

    /**
     * @see UiComponent#handlePointerRelease(int,int)
     */
    public int handlePointerRelease( final int offset, final int index )
    {
        final Enumeration e;
        UiComponent child;

        int flags = 0;

        e = this.getChildren();
        while( e.hasMoreElements() )
        {
            child = ( UiComponent ) e.nextElement();
            flags |= child.handlePointerRelease( offset, index );
            if( ( flags & 1 ) == 1 )
            {
                break;
            }
        }
        return flags;
    }

    /**
     * @see Vector#removeElementAt(int)
     */
    public void removeChildAt( final int position )
    {
        synchronized( this.children )
        {
            // Throws ArrayIndexOutOfBoundsException for a position outside the list.
            this.children.removeElementAt( position );
        }
    }

    /**
     * @see Vector#removeElement(Object)
     */
    public void removeChild( final UiComponent child )
    {
        synchronized( this.children )
        {
            // Removes only the first occurrence and does nothing if the child is absent.
            this.children.removeElement( child );
        }
    }
}
