/*
 * Adds a connection to a result item: attach stores the connection and takes its logger, and after
 * that the item counts as closed once either it or that connection is closed.
 */
package net.dravitix.marklogic.bin;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultItem;

/**
 * <B>
 * Result item proxy around an {@link ItemWrapper} that can be attached to a connection.
 * </B>
 */
public class ResultItemProxy
    extends ResultItemBase
    implements Cloneable, XQResultItem
{
	
	/**
	 * Stays null until attach, so an unattached item's closed state is only its own.
	 */
	protected XQConnection mConn = null;
	
	protected ResultItemProxy(ItemWrapper target)
		{
		super(target);
		}
	
	static ResultItemProxy wrap(ItemWrapper target)
		{
		return new ResultItemProxy(target);
		}
	
	public void attach(ConnectionImpl conn) throws XQException
		{
		mConn = conn;
		// Replaces the inherited logger with the connection's, so later logging follows that
		// connection's settings.
		logger = conn.getLogger();
		if (logger.isEnabled())
			{ logger.log(4, Messages.format(83, new Object[] {this, conn})); }
		}
	
	public XQConnection getConnection() throws XQException
		{
		if (isClosed())
			{
			throw new XQException(describe() + " is closed, can not get connection.");
			}
		return mConn;
		}
	
	@Override
	public boolean isClosed()
		{
		return super.isClosed() || (mConn!=null && mConn.isClosed());
		}
	
	@Override
	public String toString()
		{
		return "XQResultItemProxy-" + id + "-(" + position + ")";
		}

	
	}
