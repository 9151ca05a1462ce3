/*
 * Serialises the application's lists and maps into record stores with DataOutputStream and reads
 * them back with DataInputStream. Most store names are MunduSMS.getUsernameWithoutHyphen()
 * followed by a short key, giving each user separate stores; loadAppStrings uses the plain store
 * AS, and isStoreEmpty uses the key as given. Each save deletes every record and then writes the
 * current data, so a completed save replaces what was there. Maps are written one record per
 * entry, and each load method parses records back into the table the caller passes in.
 */
package retail.com.geodesic.controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Separators;
import unnamed.ContactEntry;
import unnamed.DraftList;
import unnamed.Message;
import unnamed.OrderedHashtable;
import unnamed.RecordStoreHelper;

/**
 * Implementation of Storage based on RecordStoreHelper.
 */
public class RecordStorage implements Storage {

	/**
	 * All strings go into a single record, each written with writeUTF (a 2-byte length, then
	 * modified UTF-8). The strings "ab" and "c" make a 2+2+2+1 = 7-byte record, and an empty list
	 * makes one empty record. parseStringList reads this layout back.
	 */
	public final void saveStringList(final String namespace, final DraftList sms) {
        String n = MunduSMS.getUsernameWithoutHyphen();
        try {
            String utype = "DS";
            // The store name is the hyphen-free username plus DS; the namespace argument does not
            // affect it.
            RecordStoreHelper store = new RecordStoreHelper(this, n + utype);
            store.deleteAllRecords();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
			int j = sms.size();
            for(int i = 0; i < j; i++) {
                String s = (String) sms.elementAt(i);
                dos.writeUTF(s);
            }

            store.addRecord(baos.toByteArray());
            dos.close();
            baos.close();
            store.close();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

	/**
	 * Reads eight strings from the first record of store AS and returns them in the order read; a
	 * missing or empty store yields eight nulls.
	 */
	public final String[] loadAppStrings() {
		String username = null;
		String password = null;
		String sessionId = null;
		String nvt = null;
		String currency = null;
		String version = null;
		String token = null;
		String contactsFlag = null;

		RecordStoreHelper recordStore = null;
		try {
			recordStore = new RecordStoreHelper(this, "AS");
			byte[] data = recordStore.readFirstRecord();
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				// Groups of eight are read while bytes remain, so the last group read wins. A
				// record cut short ends the reading through the catch, and the fields read before
				// that stay set.
				while (dis.available() > 0) {
					username = dis.readUTF();
					password = dis.readUTF();
					sessionId = dis.readUTF();
					nvt = dis.readUTF();
					currency = dis.readUTF();
					version = dis.readUTF();
					token = dis.readUTF();
					contactsFlag = dis.readUTF();
				}
			}
			recordStore.close();
		} catch (Exception exception) {
			exception.printStackTrace();
			// The store is closed on the failure path too.
			if (recordStore != null)
				recordStore.close();
		}
		return new String[] { username, password, sessionId,
				nvt, currency, version, token,
				contactsFlag };
	}

	/**
	 * Writes one record per entry, the Integer key followed by its String value. The store name is
	 * the username plus indexKey.
	 */
	public final void saveIntegerMap(final String firstKey, final Hashtable hmap, final String indexKey) {
        String str = MunduSMS.getUsernameWithoutHyphen();
        try {
            String str1 = indexKey;
            RecordStoreHelper recordstore = new RecordStoreHelper(this, str + str1);
            recordstore.deleteAllRecords();

            for(Enumeration enumeration = hmap.keys(); enumeration.hasMoreElements();) {
                Integer integer = (Integer)enumeration.nextElement();
                String s4 = (String)hmap.get(integer);
                saveKeyValue(recordstore, integer, s4);
            }

            recordstore.close();
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
    }
	
  	/**
  	 * The record holds a 4-byte int followed by writeUTF, so key 1 with value Tel takes 4 + 2 + 3
  	 * = 9 bytes; parseIntegerRecord reads the same layout.
  	 */
  	private static void saveKeyValue(RecordStoreHelper recordstore, Integer integer, String s4) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream;
			(dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(integer.intValue());
			dataoutputstream.writeUTF(s4);
			recordstore.addRecord(bytearrayoutputstream.toByteArray());
			dataoutputstream.close();
			bytearrayoutputstream.close();
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}

	/**
	 * Writes one record per contact name, holding that name's ContactEntry list; the store name is
	 * the username plus configKey.
	 */
	public final void saveVectorMap(final String firstkey, final OrderedHashtable contactsCache, final String configKey) {
        String username = MunduSMS.getUsernameWithoutHyphen();
        try {
            String str1 = configKey;
            RecordStoreHelper recordstore = new RecordStoreHelper(this, username + str1);
            recordstore.deleteAllRecords();

            for(Enumeration enumeration = contactsCache.keys(); enumeration.hasMoreElements();) {
                String s3 = (String)enumeration.nextElement();
                Vector vector = (Vector)contactsCache.get(s3);
                saveVectorItem(recordstore, s3, vector);
            }

            recordstore.close();
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
    }
	
  	/**
  	 * The layout is the name as writeUTF, then for each entry its type as an int and its number as
  	 * writeUTF. An empty vector still produces a record holding just the name.
  	 */
  	private static void saveVectorItem(RecordStoreHelper recordstore, String s3, Vector vector) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream;
			(dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeUTF(s3);
			int i = vector.size();
			for(int j = 0; j < i; j++)
			{
				ContactEntry contactstructure = (ContactEntry)vector.elementAt(j);
			dataoutputstream.writeInt(contactstructure.getNoType());
			dataoutputstream.writeUTF(contactstructure.getNumber());
			}
			recordstore.addRecord(bytearrayoutputstream.toByteArray());
			dataoutputstream.close();
			bytearrayoutputstream.close();
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}
	
	/**
	 * Opens the store under the key as given, without the username prefix that the other methods
	 * use. Returns true when the store holds no records (a missing one is created empty), false
	 * when it holds any; its callers read it so.
	 */
	public final boolean isStoreEmpty(final String key) {
        RecordStoreHelper rstore = new RecordStoreHelper(this, key);
        boolean flag = false;
        if(rstore.isEmpty()) {
            flag = true;
        }
        rstore.close();
        return flag;
    }
	
	/**
	 * Merges every record into the caller's table, so keys already present are overwritten, others
	 * are kept, and the same table is returned. An empty store leaves the table untouched.
	 */
	public final Hashtable loadIntegerMap(final String configKey, final Hashtable attributesMap, final String mapKey) {
        String n = MunduSMS.getUsernameWithoutHyphen();

        RecordStoreHelper rms = new RecordStoreHelper(this, n + mapKey);
        if (!rms.isEmpty()) {
            Hashtable ht = rms.readAllRecords();
            Enumeration kind = ht.elements();
            while (kind.hasMoreElements()) {
                byte[] data = (byte[]) kind.nextElement();
                if (data != null) {
                    parseIntegerRecord(data, attributesMap);
                }
            }
            ht.clear();
        }
        rms.close();
        return attributesMap;
    }
	
    private static void parseIntegerRecord(final byte[] byteData, Hashtable tempAttributes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
            DataInputStream dis = new DataInputStream(bais);

            int i = dis.readInt();
            String value = dis.readUTF();

            tempAttributes.put(new Integer(i), value);

            dis.close();
            bais.close();
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
    }
	
	/**
	 * Works like loadIntegerMap for contacts. Entries reach tempCache in the Hashtable's
	 * enumeration order, which need not match the order the records were written.
	 */
	public final OrderedHashtable loadVectorMap(final String configKey, final OrderedHashtable tempCache, final String mapKey) {
        String n = MunduSMS.getUsernameWithoutHyphen();

		RecordStoreHelper rms = new RecordStoreHelper(this, n + mapKey);
        if(!rms.isEmpty()) {
            Hashtable recordlist = rms.readAllRecords();
            Enumeration e = recordlist.elements();
            while(e.hasMoreElements()) {
                byte[] data = (byte[])e.nextElement();
				if (data != null) {
					parseVectorRecord(data, tempCache);
                }
            }
            recordlist.clear();
        }
        rms.close();
        return tempCache;
    }
	
  	private static void parseVectorRecord(final byte[] bs, OrderedHashtable temp)
	{
		try
		{
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bs);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			Vector contactstring = new Vector(1, 1);
			String key = datainputstream.readUTF();
			// Type-and-number pairs are read until the bytes run out, which is what marks the end
			// of the list; a record holding only a name gives an empty list.
			while(datainputstream.available() > 0)
			{
				int attr = datainputstream.readInt();
				String contactvalue = datainputstream.readUTF();
				contactstring.addElement(new ContactEntry(attr, contactvalue));
			}
			temp.put(key, contactstring);
			datainputstream.close();
			bytearrayinputstream.close();
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}
	/**
	 * Appends every string in the record to sms until the bytes run out; a malformed tail ends the
	 * loop through the catch, and the strings read before it are kept.
	 */
	public static void parseStringList(final byte[] bs, final DraftList sms) {
        try {

            ByteArrayInputStream bais = new ByteArrayInputStream(bs);
            DataInputStream dis = new DataInputStream(bais);

            while(dis.available() > 0) {
                String s = dis.readUTF();
                sms.addElement(s);
            }
            dis.close();
            bais.close();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }
	/**
	 * Reads the layout SmsSaveThread writes: sender, number, then repeated text, long and int
	 * triples. Each Message gets the record's sender and number, and the list is stored under
	 * sender + keySeparator + number, the key shape the SMS cache uses.
	 */
	public static void parseItemRecord(final byte[] bs, final OrderedHashtable tempSMSCache) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bs);
            DataInputStream dis = new DataInputStream(bais);

			String s1;
			String s2;
			Vector vector = new Vector(1, 1);
			s1 = dis.readUTF();
			s2 = dis.readUTF();
			while(dis.available() > 0) {
				Message ymessage = new Message();
				String s = dis.readUTF();
				long l = dis.readLong();
				int i1 = dis.readInt();
				ymessage.setText(s);
				ymessage.setTimestamp(l);
				ymessage.setStatus(i1);
				ymessage.setSender(s1);
				ymessage.setNumber(s2);
                vector.addElement(ymessage);
			}
			tempSMSCache.put(s1 + Separators.keySeparator + s2, vector);
			dis.close();
			bais.close();
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
    }
}
