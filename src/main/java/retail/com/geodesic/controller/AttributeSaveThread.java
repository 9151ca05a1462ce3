/*
 * Background thread that writes MunduSMS.attributesMap to the record store under the key given at
 * construction.
 */
package retail.com.geodesic.controller;

final class AttributeSaveThread extends Thread
{
	private final String attributeKey;

	AttributeSaveThread(final String attributeKey)
	{
		this.attributeKey = attributeKey;
	}

	public final void run()
	{
		MunduSMS.getRecordStore().saveIntegerMap(MunduSMS.getStoredUsername(), MunduSMS.attributesMap, attributeKey);
	}
}
