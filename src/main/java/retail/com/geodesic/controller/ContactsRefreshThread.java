/*
 * Reads every contact list on the device and groups phone numbers by display name into a fresh
 * ordered table. Only after all lists are read does it replace the shared contacts cache, refresh
 * the controller's contacts, persist under CS and, if the owner's showAlert is set, show an alert.
 * An out-of-memory error shows a memory alert instead. In every case the finally block hides the
 * busy indicator and requests garbage collection.
 */
package retail.com.geodesic.controller;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

import unnamed.ContactEntry;
import unnamed.OrderedHashtable;
import unnamed.StringUtil;

final class ContactsRefreshThread extends Thread
{
	private final ContactAttributes owner;

	ContactsRefreshThread(final ContactAttributes ct)
	{
		owner = ct;
	}

	public final void run()
	{
		PIM contactsRefresher = PIM.getInstance();
		boolean nameFieldSupported = false;
		// The formatted-name probe runs once per run, on the first contact of the first list, and
		// its result applies to every list.
		boolean firstContact = true;
		OrderedHashtable contactsTemp = new OrderedHashtable();
		try
		{
			String names[] = contactsRefresher.listPIMLists(PIM.CONTACT_LIST);
			for(int i = 0; i < names.length; i++)
			{
				PIMList contactList = contactsRefresher.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, names[i]);
				Enumeration contactsEnumeration=contactList.items();
				while(contactsEnumeration.hasMoreElements())
				{
					String key = "";
					Vector phoneVector;
					Contact contact = (Contact)contactsEnumeration.nextElement();
					// check once whether the formatted name field can be read
					if(firstContact)
					{
						try
						{
							// The getString call throws if the field is listed but unreadable,
							// which sends all contacts to the NAME-array fallback.
							nameFieldSupported = contactList.isSupportedField(Contact.FORMATTED_NAME);
							contact.getString(Contact.FORMATTED_NAME, 0);
						}
						catch(Exception exception)
						{
							nameFieldSupported = false;
						}
						firstContact = false;
					}
					if(nameFieldSupported)
					{
						if(contact.countValues(Contact.FORMATTED_NAME) > 0)
						{
							key = contact.getString(Contact.FORMATTED_NAME, 0);
						}
						
					}
					else
					{
						StringBuffer nameBuffer = new StringBuffer();
						String[] nameArray;
						if(contact.countValues(Contact.NAME) > 0 && (nameArray = contact.getStringArray(Contact.NAME, 0)) != null)
						{
							// Name parts are appended from last to first, each followed by a
							// space; key is still empty here, so appending it adds nothing. For
							// example, ["Smith", "John"] gives "John Smith " and then, after the
							// trim, "John Smith".
							for(int k = nameArray.length - 1; k >= 0; k--)
							{
								if(nameArray[k] != null)
								{
									nameBuffer.append(nameArray[k]).append(" ").append(key);
								}
							}
						}
						key = nameBuffer.toString().trim();
						nameBuffer.delete(0, nameBuffer.length());
					}
					// All nameless contacts share the one key (Unnamed), so their numbers merge.
					if(key.equals(""))
					{
						key = "(Unnamed)";
					}

					// A name seen before reuses its vector, so contacts with the same name collect
					// their numbers in one list.
					if(contactsTemp.containsKey(key))
					{
						phoneVector = (Vector)contactsTemp.get(key);
					}
					else
					{
						phoneVector = new Vector(1, 1);
					}
										
					if(contactList.isSupportedField(Contact.TEL))
					{
						int phoneCount = contact.countValues(Contact.TEL);
						for(int m = 0; m < phoneCount; m++)
						{
							int attr = contact.getAttributes(Contact.TEL, m);
							String number = contact.getString(Contact.TEL, m);
							// Each number is normalised and kept with its attribute bits.
							phoneVector.addElement(new ContactEntry(attr, StringUtil.normalize(number)));
						}
					}
					
					// A contact without numbers still gets an entry with an empty vector.
					contactsTemp.put(key, phoneVector);
				}
				
				contactList.close();
			}

			// The shared cache is replaced only after every list is read, so an exception mid-read
			// leaves the old cache in place.
			MunduSMS.getContactsCache().clear();
			MunduSMS.putContactsCache(contactsTemp);

			AppController.instance.reloadContacts();
			MunduSMS.saveContactInfoInRecordStore("CS");

			if(owner.showAlert)
			{
				AppController.instance.showAlert("Contact List Refreshed.");
			}
		}
		catch(OutOfMemoryError error)
		{
			AppController.instance.showAlert("Not enough memory to read all contacts.");
		}
		catch(Exception exception2)
		{
			exception2.printStackTrace();
		}
		finally
		{
			AppController.hideBusy();
			System.gc();
		}
	}
}
