/*
 * Loads the stored contacts (key CS) into MunduSMS.contactsCache, then has AppController reload
 * its contacts.
 */
package retail.com.geodesic.controller;

final class ContactsLoadThread extends Thread
{

	public final void run()
	{
        MunduSMS.contactsCache = MunduSMS.getRecordStore().loadVectorMap(MunduSMS.getStoredUsername(), MunduSMS.contactsCache, "CS");
        AppController.instance.reloadContacts();
	}

}
