/*
 * Background thread that writes the MunduSMS drafts list to the record store; the constructor
 * argument is ignored.
 */
package retail.com.geodesic.controller;

final class HistorySaveThread extends Thread
{
    HistorySaveThread(final MunduSMS mApp){}

	public final void run()
	{
		MunduSMS.getRecordStore().saveStringList(MunduSMS.getStoredUsername(), MunduSMS.peekDraftsCache());
	}
}
