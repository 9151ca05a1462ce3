/*
 * Writes MunduSMS.contactsCache through saveVectorMap when constructed with key CS; any other key
 * makes run do nothing.
 */
package retail.com.geodesic.controller;

final class ContactsSaveThread extends Thread
{
	private final String type;

    ContactsSaveThread(final String key)
	{
		type = key;
	}
	
	public final void run()
	{
		if (type.equals("CS"))
		{
			MunduSMS.getRecordStore().saveVectorMap(MunduSMS.getStoredUsername(), MunduSMS.contactsCache, type);
		}
	}

}
