/*
 * A page for editing the salutation used for each recipient of a bulk message. The constructor
 * takes its inputs from a Hashtable passed as data: the parent page, the contacts, earlier names
 * keyed by URI, an insert position, the message buffer and a length limit. It then stacks a header
 * field and one four-character field per contact. Confirm inserts the {称呼} marker when it fits and
 * sends the text plus a URI-to-name table to the parent. Back sends only the text. Both dispatch a
 * message with code 47 to the parent before switching to it.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class GroupCallPage extends ChatPanel
{

    /**
     * Page that receives the results and is shown again when this page closes.
     */
    private ChatPanel parentPage;
    private Contact2[] contacts;
    private EditField[] nameFields;
    /**
     * Offset in messageBuffer at which the {称呼} marker is inserted.
     */
    private Integer insertPosition;
    private StringBuffer messageBuffer;
    /**
     * Upper bound on the message length, checked before the marker is inserted.
     */
    private Integer maxLength;

    @SuppressWarnings("unchecked")
	public GroupCallPage( final CompositeComponent parent, final int x, final int y, final int width, final int height, final Object data )
    {
        super( parent, x, y, width, height, "群发短信-群发称呼" );

        final String tagName = "好友姓名";
        final int tagWidth = UiComponent.currentFont.stringWidth( tagName );

        int wWidth;
        Hashtable nameTable = null;
        String[] names = null;

        // Without data, contacts stays null, so only the header row is built.
        if( data != null )
        {
            final Hashtable table = ( Hashtable ) data;
            this.parentPage = ( ChatPanel ) table.get( "page" );
            this.contacts = ( Contact2[] ) table.get( "name" );
            nameTable = ( Hashtable ) table.get( tagName );
            this.insertPosition = ( Integer ) table.get( "/" );
            this.messageBuffer = ( StringBuffer ) table.get( "聊天" );
            this.maxLength = ( Integer ) table.get( "0" );

            // Holds one name per contact, at the same index as contacts.
            names = new String[ this.contacts.length ];
        }

        int rowY = 0;
        int maxTagWidth;
        EditField header = new EditField( this, tagName, "称呼", x, 0, width, height, 1 );
        //种子区域
        if( ( wWidth = UiComponent.currentFont.stringWidth( "手机号" ) ) > tagWidth )
        {
            maxTagWidth = wWidth;
        }
        else
        {
            maxTagWidth = tagWidth;
        }
        header.setLabelWidth( maxTagWidth );
        header.setY( rowY );
        rowY += header.getHeight();
        this.addChild( header );

        if( this.contacts != null )
        {
            this.nameFields = new EditField[ this.contacts.length ];
            if( nameTable != null )
            {
                for( int i = 0; i < this.contacts.length; i++ )
                {
                    final String showName = this.contacts[ i ].getShowName();
                    // A name chosen earlier for this contact's URI takes priority; otherwise the
                    // display name is used.
                    names[ i ] = ( String ) nameTable.get( this.contacts[ i ].getUri() );
                    if( names[ i ] == null )
                    {
                        names[ i ] = showName;
                    }
                    String shortName;
                    // Truncation matches setMaxLength(4): a six-character name keeps only its
                    // first four characters.
                    if( names[ i ].length() > 4 )
                    {
                        shortName = names[ i ].substring( 0, 4 );
                    }
                    else
                    {
                        shortName = names[ i ];
                    }
                    this.nameFields[ i ] = new EditField( this, showName, shortName, x, rowY, width, height );
                    this.nameFields[ i ].setMaxLength( 4 );
                    //值区域
                    if( ( wWidth = UiComponent.currentFont.stringWidth( "姓名" ) ) > maxTagWidth )
                    {
                        maxTagWidth = wWidth;
                    }
                    this.nameFields[ i ].setLabelWidth( maxTagWidth );
                    this.nameFields[ i ].setY( rowY );
                    // rowY accumulates each field's height, so every row sits directly below the
                    // one before it.
                    rowY += this.nameFields[ i ].getHeight();
                    this.addChild( this.nameFields[ i ] );
                }
            }
            else
            {
                // With no saved names, every field starts from the contact's display name.
                for( int i = 0; i < this.contacts.length; i++ )
                {
                    final String showName = this.contacts[ i ].getShowName();
                    names[ i ] = showName;
                    String shortName;
                    if( names[ i ].length() > 4 )
                    {
                        shortName = names[ i ].substring( 0, 4 );
                    }
                    else
                    {
                        shortName = names[ i ];
                    }
                    this.nameFields[ i ] = new EditField( this, showName, shortName, x, rowY, width, height );
                    this.nameFields[ i ].setMaxLength( 4 );
                    //值区域
                    if( ( wWidth = UiComponent.currentFont.stringWidth( "姓名" ) ) > maxTagWidth )
                    {
                        maxTagWidth = wWidth;
                    }
                    this.nameFields[ i ].setLabelWidth( maxTagWidth );
                    this.nameFields[ i ].setY( rowY );
                    rowY += this.nameFields[ i ].getHeight();
                    this.addChild( this.nameFields[ i ] );
                }
            }
        }

        this.setRightText( "返回" );
        this.setLeftText( "确定" );
    }

    protected final void onLeftKey( )
    {
        final Hashtable result = new Hashtable();
        if( this.contacts != null && this.insertPosition != null )
        {
            //空间足够时才插入称呼标记
            if( this.messageBuffer.toString().indexOf( "{称呼}" ) != -1 || this.maxLength.intValue() - this.messageBuffer.length() >= "{称呼}".length() )
            {
                final String text = this.messageBuffer.toString();
                if( text.indexOf( "{称呼}" ) == -1 )
                {
                    // Checked again so the marker is never inserted twice.
                    this.messageBuffer.insert( this.insertPosition.intValue(), "{称呼}" );
                }

                for( int i = 0; i < this.contacts.length; i++ )
                {
                    // nameFields[i] was built for contacts[i], so each URI is paired with the text
                    // as the user edited it.
                    result.put( this.contacts[ i ].getUri(), this.nameFields[i].getText() );
                }
            }
        }

        // The text is sent before the table, and the table may be empty when the marker did not
        // fit.
        this.sendObjectTo( this.messageBuffer.toString(), this.parentPage );
        this.sendObjectTo( result, this.parentPage );
        this.parentPage.dispatchEvent( new Message2( 47 ) );
        Prinofen.changePage( this.parentPage );
    }

    protected final void onRightKey( )
    {
        this.sendObjectTo( this.messageBuffer.toString(), this.parentPage );
        this.parentPage.dispatchEvent( new Message2( 47 ) );
        Prinofen.switchPage( this.parentPage );
    }

}
