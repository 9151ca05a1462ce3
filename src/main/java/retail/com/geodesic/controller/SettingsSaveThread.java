package retail.com.geodesic.controller;

final class SettingsSaveThread extends Thread
{
    SettingsSaveThread(final MunduSMS mApp){}

	/**
	 * Rewrites the stored drafts list from the current drafts cache on each run.
	 */
	public final void run()
	{
		MunduSMS.getRecordStore().saveStringList(MunduSMS.getStoredUsername(), MunduSMS.peekDraftsCache());
	}
}
