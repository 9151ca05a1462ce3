/*
 * Wraps the device contact list from the PIM API for three jobs: probing read access, building a
 * table of phone-number attribute codes and their labels, and starting background refreshes of the
 * contact cache. refreshContacts stores its flag in showAlert, which the ContactsRefreshThread it
 * starts reads once the refresh ends.
 */
package retail.com.geodesic.controller;

import java.util.Hashtable;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import unnamed.Separators;

public class ContactAttributes implements FetchListener
{
	/**
	 * Read by ContactsRefreshThread after a refresh; a later refreshContacts call overwrites it,
	 * even while an earlier thread is still running.
	 */
	public boolean showAlert;

	/**
	 * Returns normally only if the contact list opens read-only; any failure reaches the caller as
	 * an exception, and a list that does open is closed at once.
	 */
	public final void checkAccess() throws PIMException
	{
		PIM contact_att = PIM.getInstance();
		PIMList contactList=(PIMList)contact_att.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		contactList.close();
	}

	public final void readAttributes(final Hashtable att)
	{
		try
		{
			// Nokia platforms get an extra entry labelled Tel under key 0; a supported attribute
			// with code 0 would replace it.
			if (Separators.platform.toLowerCase().startsWith("nokia"))
			{
				att.put(new Integer(0),"Tel");
			}
			PIM contact_attq = PIM.getInstance();
			PIMList contactLister=(PIMList)contact_attq.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			int[] supportedAttributesq = contactLister.getSupportedAttributes(Contact.TEL);
			for(int i = 0; i < supportedAttributesq.length; i++)
			{
				String attribute = contactLister.getAttributeLabel(supportedAttributesq[i]);
				if (attribute.startsWith("ATTR_"))
				{
					// Turns a label such as ATTR_MOBILE into Mobile: the character at index 5
					// keeps its case and the rest is lower-cased.
					attribute = attribute.substring(5, 6) + attribute.substring(6).toLowerCase();
				}
				att.put(new Integer(supportedAttributesq[i]), attribute);
			}
			// Persistence under CA is requested only after every label has been added.
			MunduSMS.saveContactAttributesInRecordStore("CA");
			contactLister.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
        }
	}

	/**
	 * showAlert decides whether the refresh thread shows its completion alert. Each call starts a
	 * new thread.
	 */
	public final void refreshContacts(final boolean fl)
	{
		showAlert = fl;
		try
		{
			ContactsRefreshThread thr = new ContactsRefreshThread(this);
			thr.start();
		}
		catch(Exception ignore)
		{
		}
	}

}
