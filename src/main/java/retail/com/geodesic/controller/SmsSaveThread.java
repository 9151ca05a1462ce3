/*
 * Writes the whole SMS cache to the store named by the hyphen-free username plus SMSS, one record
 * per conversation, in the layout RecordStorage.parseItemRecord reads. All existing records are
 * deleted before writing. On any exception the error is printed and the store closed, so records
 * added before the failure remain.
 */
package retail.com.geodesic.controller;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.Separators;
import unnamed.Message;
import unnamed.OrderedHashtable;
import unnamed.RecordStoreHelper;
import unnamed.StringUtil;

final class SmsSaveThread extends Thread
{

	public final void run()
	{
		RecordStorage storage = MunduSMS.getRecordStore();
		String username = MunduSMS.getStoredUsername();
		OrderedHashtable smsCache = MunduSMS.peekSMSCache();
		String n = MunduSMS.getUsernameWithoutHyphen();
		RecordStoreHelper rms = null;
		try
		{
			rms = new RecordStoreHelper(storage, n + "SMSS");
			rms.deleteAllRecords();
			Enumeration keys = smsCache.keys();
			while (keys.hasMoreElements())
			{
				// keys are "sender" + separator + "number"
				String key = (String) keys.nextElement();
				// A key without the separator leaves too few parts, and the exception ends the
				// save through the catch.
				String[] parts = StringUtil.split(key, Separators.keySeparator);
				String sender = parts[0];
				String number = parts[1];
				Vector messages = (Vector) smsCache.get(key);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos;
				(dos = new DataOutputStream(baos)).writeUTF(sender);
				dos.writeUTF(number);
				int size = messages.size();
				// Each message takes its text as writeUTF, its timestamp as an 8-byte long and its
				// type as a 4-byte int, so the text "hi" costs 2 + 2 + 8 + 4 = 16 bytes.
				for (int i = 0; i < size; i++)
				{
					Message message = (Message) messages.elementAt(i);
					dos.writeUTF(message.getText());
					dos.writeLong(message.getTimestamp());
					dos.writeInt(message.getType());
				}
				rms.addRecord(baos.toByteArray());
				dos.close();
				baos.close();
			}
			rms.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			if (rms != null)
				rms.close();
		}
	}

}
