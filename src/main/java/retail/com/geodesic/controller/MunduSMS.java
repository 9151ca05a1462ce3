/*
 * Runs the MIDlet side of an SMS client: it reads JAD properties, restores saved credentials and
 * flags from record stores, decides whether phone-book (PIM) access is usable, and then creates
 * the AppController that drives the screens. Static fields hold the state the rest of the program
 * shares: credentials, session values, and the contact, SMS-history and draft caches with their
 * type-label and icon maps. Server actions go through ServerRequestHandler.sendRequest with an
 * integer code and an Object array, and the static on... callbacks update state and report through
 * AppController.instance. Caches are written back to named record stores, either inline or by
 * starting a separate saver object. startApp must create recordStore and load the credentials
 * before any method that reads username or the stores runs.
 */
package retail.com.geodesic.controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AppResources;
import unnamed.ContactEntry;
import unnamed.DraftList;
import unnamed.Message;
import unnamed.OrderedHashtable;
import unnamed.RecordStoreHelper;
import unnamed.Separators;
import unnamed.StringUtil;

/**
 * The MIDlet and its own command listener; commandAction reacts to exitCommand only.
 */
public class MunduSMS extends MIDlet implements CommandListener {

	/**
	 * Created lazily by reflection in setPIMInterfaceReference or readContactListData. If that
	 * reflection fails it stays null, and callers that then use it throw.
	 */
	private static FetchListener pimBridge;

	/**
	 * Created in startApp before any read. Every persistence method dereferences it, so none of
	 * them may run before that point.
	 */
	private static RecordStorage recordStore;
	/**
	 * Maps a contact name to a Vector of ContactEntry. It is public and can be swapped out through
	 * putContactsCache.
	 */
	public static OrderedHashtable contactsCache = new OrderedHashtable();

	/**
	 * Stays null until getSMSCache loads it, and is reset to null on deactivate so the next access
	 * reloads. Keys are contactName + Separators.keySeparator + number, and each value is a Vector
	 * of Message.
	 */
	private static OrderedHashtable smsCache;
	/**
	 * Lazily loaded by getDraftsCache. deleteDraftFromDraftsCache(Vector) and
	 * deleteAllFromDraftsCache dereference it directly, so it must already be loaded when they are
	 * called.
	 */
	private static DraftList draftsCache;
	/**
	 * Expected in "country-number" form. getCountryCode and getMobNumber split it at the first
	 * hyphen, and it must be non-null before they are called.
	 */
	private static String username;
	/**
	 * This field, username and the four that follow fill slots 0 to 5 of loadAppStrings.
	 * writeApplicationData writes them back in that same order.
	 */
	private static String password;
	public static Hashtable attributesMap;
	public static Hashtable attributesImagesMap;
	private static String sessionID;
	private static String nvt;
	private static String currency;
	private static String version;
	/**
	 * A fixed value that nothing in this class reassigns.
	 */
	private static String protocolVersion = "01";

	/**
	 * Set by onUpdateAvailable or onUpdateReady, then opened by onUpdateRequested.
	 */
	private static String updateUrl;
	/**
	 * command to exit
	 */
	private Command exitCommand = new Command("Exit", Command.EXIT, 0);
	/**
	 * True while an automatic re-login from handleLoginError is in flight. onLoginSuccess then
	 * resends the last request instead of showing the main menu.
	 */
	static boolean pendingLogin = false;
	/**
	 * Flag of PIM Supported
	 */
	private static String phoneContactsFlag = null;
	/**
	 * Stored as the first boolean of the TCS store.
	 */
	public static boolean isTermsConditionsAgreed;

	/**
	 * Copied from m_remindToUpdateLater in startApp.
	 */
	public static boolean m_checkForUpgrade = true;
	/**
	 * Stored as the second boolean of the TCS store. It defaults to true when that store has no
	 * record.
	 */
	public static boolean m_remindToUpdateLater = true;

	/**
	 * Reads the JAD properties, picks the server, and stops with an Exit-only alert if a required
	 * property is missing. On a repeat call with a controller already present, it only shows the
	 * main screen. Otherwise it restores credentials and flags from storage and creates the
	 * controller according to PIM support or the saved contacts flag.
	 */
	@Override
	protected void startApp() {
		try {

			AppResources.appVersion = getAppProperty("MIDlet-Version");
			AppResources.buildId = getAppProperty("Build_Id");
			AppResources.platformId = getAppProperty("Platform_Id");
			// Only the exact value "L" picks the production server. Any other value, including
			// null, picks staging.
			AppResources.regionCode = getAppProperty("Server_URL");
			if (AppResources.regionCode != null && AppResources.regionCode.equals("L"))
				AppResources.serverUrl = "http://production.example";
			else
				AppResources.serverUrl = "http://staging.example";
			// Runs only after serverUrl has been set on either branch above.
			AppResources.buildUrls();
			/** if the JAD param are not available then show up an error alert */
			if (!(AppResources.appVersion != null && AppResources.buildId != null && AppResources.platformId != null)) {
				// This MIDlet is the alert's listener, so choosing Exit reaches commandAction. The
				// return leaves no controller created.
				final Display lDisplay = Display.getDisplay(this);
				final Alert lAlert = new Alert("ALERT", "Invalid jad file.", null, AlertType.CONFIRMATION);
				lAlert.setCommandListener(this);
				lAlert.addCommand(exitCommand);

				lDisplay.setCurrent(lAlert);

				return;
			}

			// For example, version "1.2" with build "34" gives "v1.2 (build 34)".
			AppResources.versionText = "v" + AppResources.appVersion + " (build " + getAppProperty("Build_Id") + ")";
			// A repeat startApp call, such as a resume after pauseApp, keeps all existing state
			// and skips reloading it.
			if (AppController.instance != null) {
				AppController.instance.showMainIfIdle();
				return;
			}
			final String appName = getAppProperty("MIDlet-Name");
			// The store is created first because readUsernameAndPasswordFromRecordStore reads from
			// it and also sets phoneContactsFlag, which the branch below depends on.
			recordStore = new RecordStorage();
			readUsernameAndPasswordFromRecordStore();
			try {
				// The two booleans are read in the order writeTermsAndUpdateFlag writes them:
				// terms first, then remind-later. If the store is empty, both keep their defaults
				// of false and true.
				final RecordStoreHelper lRecordStore = new RecordStoreHelper(recordStore, "TCS");
				final byte[] data = lRecordStore.readFirstRecord();
				if (data != null) {
					// Get bytes and deserialize the config data.
					final ByteArrayInputStream bais = new ByteArrayInputStream(data);
					final DataInputStream dis = new DataInputStream(bais);
					isTermsConditionsAgreed = dis.readBoolean();
					m_remindToUpdateLater = dis.readBoolean();
				}
				lRecordStore.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("remind to update later ::::::::::: " + m_remindToUpdateLater);
			if (m_remindToUpdateLater) {
				m_checkForUpgrade = true;
			} else {
				m_checkForUpgrade = false;
			}
			System.out.println("check for upgrade ::::::::::::::: " + m_checkForUpgrade);
			// Initiating the application specific objects
			attributesMap = new Hashtable();

			attributesImagesMap = new Hashtable();

			AppResources.loadImages();

			// With no saved flag, PIM is probed. If isPIMSupported returns false, it may already
			// have built a controller through continueFurther or shown a WarningAlert, so this
			// branch only disables contacts and installs the fixed labels. With a saved flag, a
			// controller is always created and the flag decides whether contacts are enabled.
			if (phoneContactsFlag == null) {
				if (isPIMSupported())
					AppController.instance = new AppController(this);
				else {
					AppResources.contactsEnabled = false;
					populateAttributesAndImagesForPIMNotSupported();
				}
			} else {
				AppController.instance = new AppController(this);
				if (phoneContactsFlag.equals("True")) {
					AppResources.contactsEnabled = true;
				} else {
					AppResources.contactsEnabled = false;
					populateAttributesAndImagesForPIMNotSupported();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Always builds a new controller, replacing any existing instance, and shows the main canvas.
	 */
	public void continueFurther() {
		AppController lController = new AppController(this);
		AppController.instance = lController;
		AppController.instance.showMainIfIdle();
		AppController.instance.showScreen(AppController.mainCanvas);

	}

	/**
	 * Returns true only when the microedition.pim.version property exists and checkAccess throws
	 * nothing. On any other outcome it continues to the main screen if a saved login exists. If
	 * not, it shows a WarningAlert whose text depends on whether the property was present.
	 */
	public boolean isPIMSupported() {
		boolean isPIMSupported = false;
		if (System.getProperty("microedition.pim.version") != null) {
			isPIMSupported = true;
			// contactsEnabled is set before access is checked. startApp sets it back to false when
			// this method returns false.
			AppResources.contactsEnabled = true;
			try {
				if (pimBridge == null)
					setPIMInterfaceReference();

				// If the reflective creation failed, pimBridge is still null here. The resulting
				// exception lands in the catch below, the same as a refused access.
				pimBridge.checkAccess();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isAuthDetailsAvailable()) {
			continueFurther();
		} else {
			if (isPIMSupported) {
				WarningAlert alert = new WarningAlert(this, "Alert: Application could not read Phone Book. Phone numbers will have to be saved manually.");
				Display lDisplay = Display.getDisplay(this);
				lDisplay.setCurrent(alert);
			} else {
				WarningAlert alert = new WarningAlert(this, "Alert: Cannot read contacts. Phone does not support required JSR-75.");
				Display lDisplay = Display.getDisplay(this);
				lDisplay.setCurrent(alert);
			}
		}
		return false;

	}

	/**
	 * Supplies keys 0, 1 and 2 with matching icons. When contacts are disabled, getStringForNoType
	 * and getImageForNoType read these entries directly.
	 */
	public void populateAttributesAndImagesForPIMNotSupported() {
		attributesMap.put(new Integer(0), "Mobile");
		attributesMap.put(new Integer(1), "Work");
		attributesMap.put(new Integer(2), "Home");

		attributesImagesMap.put(new Integer(0), AppResources.iconMobile);
		attributesImagesMap.put(new Integer(1), AppResources.iconWork);
		attributesImagesMap.put(new Integer(2), AppResources.iconHome);
	}

	/**
	 * Sets the pIMInterfaceReference attribute of the MunduSMS object
	 */
	public void setPIMInterfaceReference() {
		// Loading the class by name means it is resolved only at this call. On failure the stack
		// trace is printed and pimBridge stays null.
		try {
			final Class lClass = Class.forName("retail.com.geodesic.controller.ContactAttributes");
			pimBridge = (FetchListener) lClass.newInstance();
		} catch (Exception lexception) {
			lexception.printStackTrace();
		}
	}

	/**
	 * Gets the username attribute of the MunduSMS object
	 * 
	 * @return The username value
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Returns the same value as getUsername, since the stored form keeps the hyphen.
	 */
	public static String getUsernameWithHyphen() {
		return username;
	}

	/**
	 * For example, "91-98765" gives "91" + "98765" = "9198765". With no hyphen the country code is
	 * "", so the result equals username. This value prefixes the per-user store names.
	 */
	public static String getUsernameWithoutHyphen() {
		return (getCountryCode() + getMobNumber());
	}

	/**
	 * Returns the text before the first hyphen, or "" when there is none.
	 */
	public static String getCountryCode() {
		int index = username.indexOf("-");
		if (index != -1)
			return (username.substring(0, index));
		else
			return "";

	}

	public static String getCountryCode(String number) {
		int index = number.indexOf("-");
		if (index != -1)
			return (number.substring(0, index));
		else
			return "";

	}

	/**
	 * Returns the text after the first hyphen. For example, "1-555-0100" gives "555-0100". With no
	 * hyphen it returns the whole username.
	 */
	public static String getMobNumber() {
		int index = username.indexOf("-");
		if (index != -1)
			return (username.substring(index + 1));
		else
			return username;
	}

	public static String getMobNumber(String number) {
		int index = number.indexOf("-");
		if (index != -1)
			return (number.substring(index + 1));
		else
			return number;
	}

	/**
	 * Gets the password attribute of the MunduSMS object
	 * 
	 * @return The password value
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Gets the sessionID attribute of the MunduSMS object
	 * 
	 * @return The sessionID value
	 */
	public static String getSessionID() {
		return sessionID;
	}

	/**
	 * Gets the nVT attribute of the MunduSMS object
	 * 
	 * @return The nVT value
	 */
	public static String getNVT() {
		return nvt;
	}

	/**
	 * Gets the currency attribute of the MunduSMS object
	 * 
	 * @return The currency value
	 */
	public static String getCurrency() {
		return currency;
	}

	/**
	 * Gets the version attribute of the MunduSMS object
	 * 
	 * @return The version value
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * Gets the nonce attribute of the MunduSMS object
	 * 
	 * @return The nonce value
	 */
	public static String getNonce() {
		// The token is held by ServerRequestHandler and is persisted as slot 6 by
		// writeApplicationData.
		return ServerRequestHandler.getToken();
	}

	/**
	 * Gets the protocolVersion attribute of the MunduSMS object
	 * 
	 * @return The protocolVersion value
	 */
	public static String getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * With contacts disabled, it loads saved contacts from the CS store and stops. With contacts
	 * enabled, type labels come from the phone when the per-user CA store is empty, and from that
	 * store otherwise. Icons are then derived, and contacts load either from the CS store through
	 * ContactsLoadThread or from the phone through refreshContacts(false).
	 */
	public static void readContactListData() {

		if (!AppResources.contactsEnabled) {
			contactsCache = recordStore.loadVectorMap(username, contactsCache, "CS");
			return;
		}

		try {
			if (AppResources.contactsEnabled) {
				String contactAttributesName = "CA";
				if (recordStore.isStoreEmpty(getUsernameWithoutHyphen() + contactAttributesName)) {
					if (pimBridge == null) {
						Class lClass = Class.forName("retail.com.geodesic.controller.ContactAttributes");
						pimBridge = (FetchListener) lClass.newInstance();
					}
					pimBridge.readAttributes(attributesMap);
				} else
					recordStore.loadIntegerMap(username, attributesMap, contactAttributesName);
			}
			populateAttributesImagesMap();
			// The cache is emptied before the reload, so entries from a previous load cannot
			// remain.
			contactsCache.clear();
			String contactName = "CS";
			if (!recordStore.isStoreEmpty(getUsernameWithoutHyphen() + contactName)) {
				new ContactsLoadThread().start();
			} else {
				// With no bridge and an empty store, the contacts cache stays empty.
				if (pimBridge == null)
					return;

				pimBridge.refreshContacts(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assigns icons by keyword in a lowercased label, testing work, business, home, then mobile,
	 * and the first hit wins. For example, "Business Fax" gets iconWork. Labels with none of these
	 * words get no entry here. On Nokia, key 0 gets iconMobile first, and the loop may overwrite
	 * it.
	 */
	public static void populateAttributesImagesMap() {
		if (Separators.platform.toLowerCase().startsWith("nokia"))
			attributesImagesMap.put(new Integer(0), AppResources.iconMobile);
		for (Enumeration keys = attributesMap.keys(); keys.hasMoreElements();) {
			Integer index = (Integer) keys.nextElement();
			String attribute = (String) attributesMap.get(index);
			if (attribute.toLowerCase().indexOf("work") != -1)
				attributesImagesMap.put(index, AppResources.iconWork);
			else if (attribute.toLowerCase().indexOf("business") != -1)
				attributesImagesMap.put(index, AppResources.iconWork);
			else if (attribute.toLowerCase().indexOf("home") != -1)
				attributesImagesMap.put(index, AppResources.iconHome);
			else if (attribute.toLowerCase().indexOf("mobile") != -1)
				attributesImagesMap.put(index, AppResources.iconMobile);
		}
	}

	/**
	 * Removes the first equal draft and appends the new text at the end. An edited draft therefore
	 * moves to the end, while addDraftInDraftsCache puts new drafts at the front.
	 */
	public void replaceDraftInDraftsCache(String oldDraft, String newItem) {
		getDraftsCache();
		draftsCache.removeElement(oldDraft);
		draftsCache.addElement(newItem);
		new ConfigSaveThread(this).start();
	}

	/**
	 * The slot order must match the writeUTF order in writeApplicationData, and at least eight
	 * entries are read. A null flag leaves contactsEnabled as it was.
	 */
	public void readUsernameAndPasswordFromRecordStore() {
		String appStrings[] = recordStore.loadAppStrings();
		username = appStrings[0];
		password = appStrings[1];
		sessionID = appStrings[2];
		nvt = appStrings[3];
		currency = appStrings[4];
		version = appStrings[5];
		ServerRequestHandler.setToken(appStrings[6]);
		phoneContactsFlag = appStrings[7];
		if (phoneContactsFlag != null) {
			if (appStrings[7].equals("True")) {
				AppResources.contactsEnabled = true;
			} else {
				AppResources.contactsEnabled = false;
			}
		}
	}

	/**
	 * Replaces the whole TCS store with one record of two booleans, in the order startApp reads
	 * them back.
	 */
	public static void writeTermsAndUpdateFlag() {
		System.out.println("writeTermsAndUpdateFlag() called");
		System.out.println("m_checkForUpgrade :::::::: " + m_checkForUpgrade);
		System.out.println("m_remindToUpdateLater :::::::: " + m_remindToUpdateLater);
		RecordStorage rs = recordStore;
		boolean terms = isTermsConditionsAgreed;
		boolean updateFlag = m_remindToUpdateLater;
		try {
			RecordStoreHelper lRecordStore = new RecordStoreHelper(rs, "TCS");
			lRecordStore.deleteAllRecords();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Add the terms conditions into the DataOutputStream.
			dos.writeBoolean(terms);
			dos.writeBoolean(updateFlag);
			lRecordStore.addRecord(baos.toByteArray());
			lRecordStore.close();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * writeApplicationData keeps the login record in the AS store, so any record there counts as a
	 * saved login.
	 */
	public boolean isAuthDetailsAvailable() {
		if (recordStore.isStoreEmpty("AS"))
			return false;
		else
			return true;
	}

	/**
	 * Does nothing when contacts are disabled. It creates the bridge on demand before refreshing.
	 */
	public void refreshContacts() {
		if (!AppResources.contactsEnabled)
			return;

		if (pimBridge == null)
			setPIMInterfaceReference();

		pimBridge.refreshContacts(true);
	}

	/**
	 * Gets the stringForNoType attribute of the MunduSMS object
	 * 
	 * @return The stringForNoType value
	 */
	public static String getStringForNoType(int number) {
		if (!AppResources.contactsEnabled)
			return (String) attributesMap.get(new Integer(number));

		if (attributesMap.containsKey(new Integer(number)))
			return (String) attributesMap.get(new Integer(number));

		String attribute = "";
		for (Enumeration keys = attributesMap.keys(); keys.hasMoreElements();) {
			int source = ((Integer) keys.nextElement()).intValue();
			if (source > (number / 2) && source < number) {
				int dest = number - source;
				if (attributesMap.containsKey(new Integer(dest))) {
					if (Separators.platform.toLowerCase().startsWith("nokia")) {
						if (attributesMap.containsKey(new Integer(source)))
							attribute = (String) attributesMap.get(new Integer(source)) + "-" + (String) attributesMap.get(new Integer(dest));
						else
							attribute = (String) attributesMap.get(new Integer(dest));
					} else if (Separators.platform.toLowerCase().startsWith("sony")) {
						attribute = (String) attributesMap.get(new Integer(dest));
					}
					// The method returns right after this put, so the enumeration never continues
					// over the changed table.
					attributesMap.put(new Integer(number), attribute);
					saveContactAttributesInRecordStore("CA");
					return attribute;
				}
			}
		}
		// If no pair is found, nothing is stored, and the next call searches again.
		return "";
	}

	/**
	 * Gets the intForNoType attribute of the MunduSMS object
	 * 
	 * @return The intForNoType value
	 */
	public static int getIntForNoType(String type) {
		Enumeration keys = attributesMap.keys();
		String attribute = "";
		Integer i = new Integer(-1);
		while (keys.hasMoreElements()) {
			i = (Integer) keys.nextElement();
			attribute = (String) attributesMap.get(i);
			if (attribute.trim().equals(type))
				return i;
		}
		return -1;
	}

	/**
	 * Gets the imageForNoType attribute of the MunduSMS object
	 * 
	 * @return The imageForNoType value
	 */
	public static Image getImageForNoType(int i) {
		if (!AppResources.contactsEnabled)
			return (Image) attributesImagesMap.get(new Integer(i));

		if (attributesImagesMap.containsKey(new Integer(i)))
			return (Image) attributesImagesMap.get(new Integer(i));

		if (attributesMap.containsKey(new Integer(i))) {
			String s = (String) attributesMap.get(new Integer(i));
			if (s.toLowerCase().indexOf("work") != -1)
				attributesImagesMap.put(new Integer(i), AppResources.iconWork);
			else if (s.toLowerCase().indexOf("business") != -1)
				attributesImagesMap.put(new Integer(i), AppResources.iconWork);
			else if (s.toLowerCase().indexOf("home") != -1)
				attributesImagesMap.put(new Integer(i), AppResources.iconHome);
			else if (s.toLowerCase().indexOf("mobile") != -1)
				attributesImagesMap.put(new Integer(i), AppResources.iconMobile);
		}
		return attributesImagesMap.containsKey(new Integer(i)) ? (Image) attributesImagesMap.get(new Integer(i)) : AppResources.iconMobile;
	}

	/**
	 * Loads the history once from the store named with the hyphen-free username plus "SMSS",
	 * parsing each record into the cache and skipping null records. Later changes stay in memory
	 * until saveSMSCacheInRecordStore. username must be set.
	 */
	public static OrderedHashtable getSMSCache() {
		if (smsCache == null) {
			smsCache = new OrderedHashtable();
			RecordStorage rs = recordStore;
			OrderedHashtable iCache = smsCache;
			RecordStoreHelper lRecordStore = new RecordStoreHelper(rs, getUsernameWithoutHyphen() + "SMSS");
			// Read all records from a record store and store into the received data.
			if (!lRecordStore.isEmpty()) {
				Hashtable lRecords = lRecordStore.readAllRecords();
				for (Enumeration iterator = lRecords.elements(); iterator.hasMoreElements();) {
					// Parse the data from each received record into the cache.
					byte[] item = (byte[]) iterator.nextElement();
					if (item == null) {
						continue;
					}
					RecordStorage.parseItemRecord(item, iCache);
				}

				lRecords.clear();
				lRecords = null;
			}
			lRecordStore.close();

			lRecordStore = null;
		}
		return smsCache;
	}

	/**
	 * Loads the drafts the same way from the per-user "DS" store, parsing each record as a string
	 * list.
	 */
	public static DraftList getDraftsCache() {
		if (draftsCache == null) {
			draftsCache = new DraftList();
			RecordStorage rs = recordStore;
			DraftList iCache = draftsCache;
			RecordStoreHelper lRecordStore = new RecordStoreHelper(rs, getUsernameWithoutHyphen() + "DS");
			if (!lRecordStore.isEmpty()) {
				Hashtable lRecords = lRecordStore.readAllRecords();
				for (Enumeration iterator = lRecords.elements(); iterator.hasMoreElements();) {
					// Parse the data from each received record into the cache.
					byte[] item = (byte[]) iterator.nextElement();
					if (item == null) {
						continue;
					}
					RecordStorage.parseStringList(item, iCache);
				}

				lRecords.clear();
				lRecords = null;
			}
			lRecordStore.close();

			lRecordStore = null;
		}
		return draftsCache;
	}

	/**
	 * Gets the contactsCache attribute of the MunduSMS object
	 * 
	 * @return The contactsCache value
	 */
	public static OrderedHashtable getContactsCache() {
		return contactsCache;
	}

	/**
	 * Sets the contactsCache attribute of the MunduSMS object
	 * 
	 * @param value
	 *            The new contactsCache value
	 */
	public static void putContactsCache(OrderedHashtable value) {
		contactsCache = value;
	}

	/**
	 * Every selected number gets a type-2 Message in the history and in sentMessages for display.
	 * Only the first message per number goes into batches, and repeats of that number go into
	 * failedToPrepareSMS. For example, with A:[111] enumerated before B:[111,222], batches holds
	 * 111 from A and 222 from B, and B's 111 is listed as failed. Request 1 then carries batches,
	 * the failed list (null if none) and the body.
	 */
	public void sendSMS(OrderedHashtable selections, String MsgBody, String alertText) {
		// Loading the cache first guarantees smsCache is non-null for addSMSInSMSCache.
		getSMSCache();
		Hashtable batches = new Hashtable();
		Vector failedToPrepareSMS = null;
		Vector sentMessages = new Vector();
		for (Enumeration keys = selections.keys(); keys.hasMoreElements();) {
			String contactName = (String) keys.nextElement();
			Vector phoneNumbers = (Vector) selections.get(contactName);
			final int size = phoneNumbers.size();
			for (int i = 0; i < size; i++) {
				ContactEntry contactEntry = (ContactEntry) phoneNumbers.elementAt(i);
				String lNumber = contactEntry.getNumber();
				Message lMsg = addSMSInSMSCache(contactName, lNumber, MsgBody, 2);
				sentMessages.addElement(lMsg);
				if (!batches.containsKey(lNumber)) {
					batches.put(lNumber, lMsg);
				} else {
					if (failedToPrepareSMS == null)
						failedToPrepareSMS = new Vector(1, 1);
					failedToPrepareSMS.addElement(lMsg);
				}
			}
		}

		AppController.instance.showMessageList(0, alertText, sentMessages);
		Object[] obj = new Object[] { batches, failedToPrepareSMS, MsgBody };
		ServerRequestHandler.sendRequest(1, obj);
		// Removes a draft whose text equals the sent body, if one exists.
		deleteDraftFromDraftsCache(MsgBody);
		AppController.instance.scrollContacts();
	}

	public void sendAddScheduleOnNetwork(OrderedHashtable scheduleDetail, String tempUTCTime, String talkTime) {
		Object obj[] = { scheduleDetail, tempUTCTime, talkTime };
		// Request code 10 carries the schedule map, the UTC time text and the talk-time text.
		ServerRequestHandler.sendRequest(10, obj);
	}

	/**
	 * Gets the contactInfoForContactName attribute of the MunduSMS object
	 * 
	 * @return The contactInfoForContactName value
	 */
	public ContactEntry getContactInfoForContactName(String contactName, String number) {
		Vector numbers = null;
		boolean contactExists = false;
		ContactEntry entry = null;
		if ((numbers = (Vector) contactsCache.get(contactName)) != null) {
			for (int i = 0; i < numbers.size(); i++) {
				if ((entry = (ContactEntry) numbers.elementAt(i)).getNumber().equals(number)) {
					contactExists = true;
					break;
				}
			}
		}
		if (!contactExists)
			entry = null;
		return entry;
	}

	/**
	 * Posts event 12 with an empty name and number, then waits 300 ms before any alert. The server
	 * text "Bad Request" produces no alert. The SMS cache is saved afterwards.
	 */
	public static void onSMSDeliveryFailed(Vector msgSendStatuses, String errorMessage) {
		try {
			Object obj[] = { "", "", msgSendStatuses, null };
			AppController.instance.postEvent((byte) 12, obj);
			Thread.sleep(300);
			if (errorMessage != null && !errorMessage.equals("Bad Request")) {
				{
					AppController.instance.showAlert(errorMessage);
				}
			}
			saveSMSCacheInRecordStore();
			obj = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example, currency "INR", balance "50" and recipient "X" produce "Amount INR 50 is
	 * successfully transferred to X".
	 */
	public static void onTransferBalanceSuccess(String recipient, String balance) {
		StringBuffer message = new StringBuffer();
		message.append("Amount ").append(getCurrency()).append(" ").append(balance).append(" is successfully transferred to ").append(recipient);
		AppController.instance.showAlert(message.toString());
	}

	/**
	 * Clears the session and password and persists them. The stored login therefore holds no
	 * password before event 2 is posted.
	 */
	public static void onChangePasswordSuccess(String str) {
		MunduSMS.sessionID = "";
		MunduSMS.password = "";
		MunduSMS.writeApplicationData();
		AppController.instance.postEvent((byte) 2, null);
		AppController.instance.showAlert("You have successfully changed your password.");
	}

	public static void onInviteFriendSuccess(String invitee) {
		StringBuffer message = new StringBuffer();
		message.append("You have successfully invited ").append(invitee);
		AppController.instance.showAlert(message.toString());
	}

	public static void showDescriptionString(String message) {
		AppController.instance.showAlert(message);

	}

	/**
	 * Like onSMSDeliveryFailed, but it passes the contact name, number and both vectors in event
	 * 12 and shows no alert.
	 */
	static void onSMSSendFailed(String contactName, String number, Vector mobileNumbers, Vector msgSendStatuses) {
		try {
			Object obj[] = { contactName, number, mobileNumbers, msgSendStatuses };
			AppController.instance.postEvent((byte) 12, obj);
			saveSMSCacheInRecordStore();
			obj = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onAddScheduleSuccess() {
		AppController.instance.postEvent((byte) 3, null);
		AppController.instance.showAlert("Schedule added successfully");
		AppController.instance.resetRecipientScreen();
		AppController.instance.reloadContacts();

	}

	public static void onInvalidNumbers(String invalidNumbers) {
		AppController.instance.showScheduleDetail(invalidNumbers);

	}

	// Codes 4 and 5 sign the user out; any other code retries the login.
	static void handleLoginError(final int code) {
		// A retry passes isAuto as true, which sets pendingLogin, so a successful login resends
		// the last request. On codes 4 and 5, the session is cleared only in memory. The password
		// is cleared and written to storage, which also stores the cleared session.
		if (!(code == 4 || code == 5)) {
			MunduSMS.login(username, password, true);
		} else {
			AppController.instance.postEvent((byte) 20, null);
			if (sessionID != null && sessionID.length() > 0) {
				sessionID = "";
			}
			if (password != null && password.length() > 0) {
				MunduSMS.password = "";
				MunduSMS.writeApplicationData();
			}
		}
	}

	public static void onUnknownErrorOccurred() {
		AppController.instance.showAlert("An unknown error occurred on server while processing this request.");
	}

	/**
	 * Appends a message stamped with the current time under contactName + separator + number,
	 * creating the Vector on first use. smsCache must already be loaded. Nothing is written to
	 * storage here.
	 */
	public Message addSMSInSMSCache(String contactName, String number, String sms, int type) {
		Message message = null;
		StringBuffer holder = new StringBuffer();
		holder.append(contactName).append(Separators.keySeparator).append(number);
		message = new Message(sms, System.currentTimeMillis(), type, contactName, number);
		Vector messages = null;
		if (smsCache.containsKey(holder.toString())) {
			messages = (Vector) smsCache.get(holder.toString());
		} else {
			messages = new Vector(1, 1);
		}
		messages.addElement(message);
		smsCache.put(holder.toString(), messages);
		return message;

	}

	/**
	 * Each key in toDelete must exist in smsCache. A message matches when both its text and its
	 * timestamp are equal, and only the first match is removed. A key whose list becomes empty is
	 * removed, and the whole cache is saved once at the end.
	 */
	public void deleteSMSFromSMSHistory(Hashtable toDelete) {
		for (Enumeration keys = toDelete.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			Vector toDeleteList = (Vector) toDelete.get(key);
			int toDeleteListSize = toDeleteList.size();
			Vector smsMessages = (Vector) smsCache.get(key);
			int smsMessagesSize = smsMessages.size();
			for (int i = 0; i < toDeleteListSize; i++) {
				Message toDeleteMessage = (Message) toDeleteList.elementAt(i);
				for (int j = 0; j < smsMessagesSize; j++) {
					Message smsMessage = (Message) smsMessages.elementAt(j);
					if (toDeleteMessage.getText().equals(smsMessage.getText()) && toDeleteMessage.getTimestamp() == smsMessage.getTimestamp()) {
						smsMessages.removeElementAt(j);
						if (smsMessages.isEmpty())
							smsCache.remove(key);
						// The break stops the scan right after removal, so the size read before
						// the loop is not used past the shortened Vector.
						break;
					}
				}
			}

		}
		saveSMSCacheInRecordStore();
	}

	/**
	 * Removes a whole conversation by its cache key and saves, even if the key was absent.
	 */
	public void deleteSMSHistoryForThisBuddyNode(String node) {
		if (smsCache.containsKey(node))
			smsCache.remove(node);
		saveSMSCacheInRecordStore();
	}

	public void deleteAllFromSMSCache() {
		smsCache.clear();
		saveSMSCacheInRecordStore();
	}

	/**
	 * Deletes each selected number through deleteSavedContact, then saves the CS store once more.
	 * Each list is walked from its end, so if it is the same Vector that deleteSavedContact
	 * shrinks, unvisited indexes stay valid.
	 */
	public void deleteContacts(Hashtable selections) {
		for (Enumeration keys = selections.keys(); keys.hasMoreElements();) {
			String contactName = (String) keys.nextElement();
			Vector buddyNodes = (Vector) selections.get(contactName);
			for (int i = buddyNodes.size() - 1; i >= 0; i--) {
				ContactEntry be = (ContactEntry) buddyNodes.elementAt(i);
				deleteSavedContact(contactName, be.getNumber());
			}
		}
		recordStore.saveVectorMap(username, contactsCache, "CS");
	}

	public void addDraftInDraftsCache(String lMessage) {
		getDraftsCache();
		// New drafts go to the front, so the newest appears first.
		draftsCache.insertElementAt(lMessage, 0);
		new ProfileSaveThread(this).start();
	}

	public void deleteDraftFromDraftsCache(Vector toDelete) {
		for (int i = 0; i < toDelete.size(); i++)
			draftsCache.removeElement(toDelete.elementAt(i));
		new CacheSaveThread(this).start();
	}

	/**
	 * Returns quietly if drafts were never loaded, since there is nothing in memory to remove.
	 * sendSMS relies on this.
	 */
	public void deleteDraftFromDraftsCache(String m) {
		if (draftsCache == null)
			return;
		if (draftsCache.contains(m)) {
			draftsCache.removeElement(m);
			new SettingsSaveThread(this).start();
		}
	}

	public void deleteAllFromDraftsCache() {
		draftsCache.removeAllElements();
		new HistorySaveThread(this).start();
	}

	/**
	 * Only starts the saver. The write finishes after this method returns.
	 */
	public static void saveSMSCacheInRecordStore() {
		try {
			new SmsSaveThread().start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveContactInfoInRecordStore(String key) {
		new ContactsSaveThread(key).start();
	}

	public static void saveContactAttributesInRecordStore(String key) {
		new AttributeSaveThread(key).start();
	}

	/**
	 * Runs destroyApp and then notifyDestroyed, which tells the platform the MIDlet has ended.
	 */
	public void callDestroyApp() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void closeAllServices() {
	}

	public void exit() {
		callDestroyApp();
	}

	public static void onRegistrationSuccess(String number, String msg) {

		Vector phoneNumbers = new Vector(1, 1);
		phoneNumbers.addElement(number);
		AppController.instance.showAccountScreen(1, phoneNumbers);
		AppController.instance.showAlert(msg);
		phoneNumbers.removeAllElements();
		phoneNumbers = null;
	}

	/**
	 * Persists the credentials first. A manual login then loads contacts and shows the main menu,
	 * while an automatic re-login resends the request that triggered it.
	 */
	public static void onLoginSuccess() {
		writeApplicationData();
		if (!pendingLogin) {
			// login from user credentials
			readContactListData();
			AppController.instance.showMainMenu();
		} else {
			pendingLogin = false;
			ServerRequestHandler.resendLast();
		}
	}

	/**
	 * Derives the contacts flag from contactsEnabled, then serializes eight strings in the order
	 * readUsernameAndPasswordFromRecordStore expects. writeUTF throws on a null string.
	 * Serializing happens before the old record is deleted, so such a failure leaves the previous
	 * AS record in place.
	 */
	public static void writeApplicationData() {
		if (AppResources.contactsEnabled) {
			phoneContactsFlag = "True";
		} else
			phoneContactsFlag = "False";

		RecordStorage rs = recordStore;
		String usrname = username;
		String pass = password;
		String session = sessionID;
		String nvals = nvt;
		String cur = currency;
		String ver = version;
		String toke = ServerRequestHandler.getToken();
		String contactsFlag = phoneContactsFlag;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(usrname);
			dos.writeUTF(pass);
			dos.writeUTF(session);
			dos.writeUTF(nvals);
			dos.writeUTF(cur);
			dos.writeUTF(ver);
			dos.writeUTF(toke);
			dos.writeUTF(contactsFlag);
			RecordStoreHelper lRecordStore = new RecordStoreHelper(rs, "AS");
			lRecordStore.deleteAllRecords();
			lRecordStore.addRecord(baos.toByteArray());

			lRecordStore.close();

			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onError(String msg) {
		// For example, "Line1\r\nLine2" becomes "Line1 Line2", so the alert shows a single line.
		msg = StringUtil.replace(msg, "\r\n", " ");
		AppController.instance.showAlert(msg);
	}

	public static void register(String number) {
		Object obj[] = { number };
		// Request code 9 carries the number being registered.
		ServerRequestHandler.sendRequest(9, obj);
	}

	/**
	 * Request code 4. The isAuto argument decides how onLoginSuccess finishes.
	 */
	public static void login(String user, String pass, boolean isAuto) {
		if (!isAuto)
			pendingLogin = false;
		else
			pendingLogin = true;
		Object obj[] = { user, pass };

		ServerRequestHandler.sendRequest(4, obj);
	}

	public static void onReceiveBalance(String balance) {
		StringBuffer message = new StringBuffer();
		message.append("Your SMS balance is ").append(getCurrency()).append(" ").append(balance);
		AppController.instance.showAlert(message.toString());
	}

	public void getBalance() {
		// Request code 2 takes no arguments. The result arrives through onReceiveBalance.
		ServerRequestHandler.sendRequest(2, null);
	}

	public void transferBalance(String recipient, String balance) {
		Object obj[] = { recipient, balance };
		ServerRequestHandler.sendRequest(3, obj);
	}

	public void changePassword(String newPassword) {
		Object obj[] = { newPassword };
		ServerRequestHandler.sendRequest(7, obj);
	}

	public void inviteFriend(String invitee) {
		Object obj[] = { invitee };
		ServerRequestHandler.sendRequest(8, obj);
	}

	/**
	 * platformRequest returns true when the MIDlet must exit before the platform can serve the
	 * request, and only then is exit called. On phones with a flip, the browser opens only while
	 * the flip is open. Exceptions go to the caller, which shows an alert.
	 */
	private void openBrowser(String url) throws Exception {
		if (AppController.mainCanvas.hasFlip()) {
			if (AppController.mainCanvas.isFlipOpen()) {

				boolean isExited = platformRequest(url.trim());
				if (isExited) {
					exit();
				}
			} else {
				AppController.instance.showAlert("Browser cannot be launched when flip is closed. Open flip to continue.");
			}
		} else {
			boolean isExited = platformRequest(url.trim());
			if (isExited) {
				exit();
			}
		}
	}

	public void forgotPassword(String mobileNumber) {
		StringBuffer link = new StringBuffer();
		// The mobile number is appended directly to forgotPasswordUrl.
		link.append(AppResources.forgotPasswordUrl).append(mobileNumber);
		String fPassWebLink = link.toString();
		try {
			openBrowser(fPassWebLink);
		} catch (Exception e) {
			AppController.instance.showAlert("Forgot Password failed: Unable to open browser. Please try accessing the link "
					+ fPassWebLink);
		}
	}

	public void buyCredits() {
		String fPassWebLink = "";
		try {
			// Currency "INR" selects buyCreditsUrl, and any other currency selects
			// buyCreditsIntUrl.
			if (getCurrency().equals("INR"))
				fPassWebLink = AppResources.buyCreditsUrl;
			else
				fPassWebLink = AppResources.buyCreditsIntUrl;
			openBrowser(fPassWebLink);
		} catch (Exception e) {
			AppController.instance.showAlert("Buy Credits failed: Unable to open browser. Please try accessing the link "
					+ fPassWebLink);
		}
	}

	/**
	 * Deletes every record store of the suite except TCS. Instead of deleting TCS, it sets
	 * remind-later back to true and rewrites that store, which keeps the terms answer. It then
	 * clears the account screen and all in-memory state and shows the account screen.
	 */
	public void deactivate() {
		try {
			final String[] storeNames = RecordStore.listRecordStores();
			for (int i = 0; i < storeNames.length; i++) {
				final String lName = storeNames[i];
				// Keep the terms store, delete all others.
				if (lName.equals("TCS")) {
					m_remindToUpdateLater = true;
					writeTermsAndUpdateFlag();
					continue;
				}
				RecordStore.deleteRecordStore(lName);
			}
			AppController.instance.clearAccountScreen();
			cleanUpDataReadFromRecordStore();
			AppController.instance.showAccountScreen(1, (Vector) null);
		} catch (Exception lEx) {
		}
	}

	/**
	 * Setting the SMS and draft caches to null makes getSMSCache and getDraftsCache reload them on
	 * the next access. The attribute maps are only cleared, so they must already exist.
	 */
	public void cleanUpDataReadFromRecordStore() {
		AppController.instance.refreshMessages();
		contactsCache.clear();
		smsCache = null;
		draftsCache = null;
		attributesImagesMap.clear();
		attributesMap.clear();
		username = null;
		password = null;
		sessionID = null;
		nvt = null;
		currency = null;
		version = null;
		ServerRequestHandler.setToken(null);
		phoneContactsFlag = null;
	}

	public void viewSchedules() {
		// Request code 11 carries the username without its hyphen.
		Object obj[] = { getUsernameWithoutHyphen() };

		ServerRequestHandler.sendRequest(11, obj);
	}

	public void requestSchedulePage(String url) {
		try {
			openBrowser(url);
		} catch (Exception e) {
			AppController.instance.showAlert("Schedule Link failed: Unable to open browser. Please try accessing the Scheduling link from "
					+ AppResources.serverUrl);
		}
	}

	public void openEULA(String eulaUrl) {
		try {
			openBrowser(eulaUrl);
		} catch (Exception e) {
			AppController.instance.showAlert("EULA Link failed: Unable to open browser. Please try accessing the EULA link from " + eulaUrl);
		}
	}

	/**
	 * The choice depends on the prefix of AppResources.appName. "jbed" only shows the link in an
	 * alert. "sony" and "j2me" open the browser and then always exit. Any other name opens the
	 * browser, and it exits only when platformRequest asks for it.
	 */
	public void onUpdateRequested() {
		try {
			final String name = AppResources.appName.toLowerCase();
			if (name.startsWith("jbed")) {
				AppController.instance.showAlert("Update failed: Unable to open browser. Please try downloading the update from " + updateUrl);
			} else if (name.startsWith("sony") || name.startsWith("j2me")) {
				openBrowser(updateUrl);
				exit();
			} else {
				openBrowser(updateUrl);
			}
		} catch (Exception e) {
			AppController.instance.showAlert("Update failed: Unable to open browser. Please try downloading the update from " + updateUrl);
		}

	}

	/**
	 * Appends an entry whose type comes from getIntForNoType, which is -1 for an unknown label.
	 * Duplicate numbers are not checked here. Saving goes through ContactsSaveThread, unlike the
	 * inline saveVectorMap calls in the edit and delete methods.
	 */
	public void storeContactInSavedContactsCacheFromManageContacts(String contactName, String mobileNumber, String planType) {
		Vector phoneNumbers;
		ContactEntry contactEntry = new ContactEntry(getIntForNoType(planType), mobileNumber);
		if (isSavedContactAlreadyPresent(contactName)) {
			phoneNumbers = (Vector) contactsCache.get(contactName);
			phoneNumbers.addElement(contactEntry);
		} else {
			phoneNumbers = new Vector(1, 1);
			phoneNumbers.addElement(contactEntry);
		}

		contactsCache.put(contactName, phoneNumbers);
		saveContactInfoInRecordStore("CS");
	}

	public void deleteAllSavedContacts() {
		contactsCache.clear();
		recordStore.saveVectorMap(username, contactsCache, "CS");
	}

	/**
	 * An empty number removes the whole contact. Otherwise the first entry with that number is
	 * removed, and the contact goes too if its list empties. With a non-empty number, contactName
	 * must be in the cache. The CS store is saved inline.
	 */
	public void deleteSavedContact(String contactName, String number) {
		if (!number.equals("")) {
			Vector phoneNumbers = (Vector) contactsCache.get(contactName);
			int noOfPhoneNumbers = phoneNumbers.size();
			for (int i = 0; i < noOfPhoneNumbers; i++) {
				ContactEntry mobNumNode = (ContactEntry) phoneNumbers.elementAt(i);
				if (mobNumNode.getNumber().equals(number)) {
					phoneNumbers.removeElementAt(i);
					if (phoneNumbers.isEmpty())
						contactsCache.remove(contactName);
					break;
				}
			}
		} else {
			contactsCache.remove(contactName);
		}
		recordStore.saveVectorMap(username, contactsCache, "CS");
	}

	public boolean isSavedContactAlreadyPresent(String contactName) {
		if (contactsCache.containsKey(contactName))
			return true;
		else
			return false;
	}

	public boolean isSavedContactNoAlreadyPresent(String contactName, String number) {
		Vector phoneNumbers;
		if ((phoneNumbers = (Vector) contactsCache.get(contactName)) != null) {
			int noOfPhoneNumbers = phoneNumbers.size();
			for (int i = 0; i < noOfPhoneNumbers; i++) {
				ContactEntry mobNumNode = (ContactEntry) phoneNumbers.elementAt(i);
				if (mobNumNode.getNumber().equals(number))
					return true;
			}
		}
		return false;
	}

	/**
	 * Moves the number list to the new name. The store is saved even when oldName is absent.
	 */
	public void editNameOfSavedContact(String oldName, String newName) {
		if (contactsCache.containsKey(oldName)) {
			Vector phoneNumbers = (Vector) contactsCache.get(oldName);
			contactsCache.remove(oldName);
			contactsCache.put(newName, phoneNumbers);
		}
		recordStore.saveVectorMap(username, contactsCache, "CS");
	}

	/**
	 * Both keys are built from trimmed names and numbers. Each message's sender is changed to the
	 * new name, and the list is moved to the new key.
	 */
	public void editNameOfSavedContactInSMSHistory(String oldName, String newName, String number) {
		getSMSCache();
		String oldKey = oldName.trim() + Separators.keySeparator + number.trim();
		String newKey = newName.trim() + Separators.keySeparator + number.trim();
		if (smsCache.containsKey(oldKey)) {
			Vector messages = (Vector) smsCache.get(oldKey);
			int smsCount = messages.size();
			for (int i = 0; i < smsCount; i++) {
				Message message = (Message) messages.elementAt(i);
				message.setSender(newName);
			}
			smsCache.remove(oldKey);
			smsCache.put(newKey, messages);
		}
		saveSMSCacheInRecordStore();
	}

	/**
	 * The edited entry is removed and re-appended, so it moves to the end of the contact's list.
	 */
	public void editNumberOfSavedContact(String contactName, String oldNumber, String newNumber) {
		if (contactsCache.containsKey(contactName)) {
			Vector phoneNumbers = (Vector) contactsCache.get(contactName);
			int noOfPhoneNumbers = phoneNumbers.size();
			for (int i = 0; i < noOfPhoneNumbers; i++) {
				ContactEntry mobNumNode = (ContactEntry) phoneNumbers.elementAt(i);
				if (mobNumNode.getNumber().equals(oldNumber)) {
					phoneNumbers.removeElementAt(i);
					mobNumNode.setNumber(newNumber);
					phoneNumbers.addElement(mobNumNode);
					break;
				}
			}
			contactsCache.put(contactName, phoneNumbers);
		}
		recordStore.saveVectorMap(username, contactsCache, "CS");
	}

	static void showErrorCode(int errorCode) {
		String message = StringUtil.getErrorMessage(errorCode);
		// An empty message for the code shows no alert.
		if (message.length() > 0) {
			AppController.instance.showAlert(message);
		}
	}

	public void checkUpdate() {
		// Request code 6 asks for an update. The answer arrives through onNoUpdateAvailable,
		// onUpdateAvailable or onUpdateReady.
		ServerRequestHandler.sendRequest(6, null);
	}

	static void onNoUpdateAvailable() {
		AppController.instance.showAlert("No update available.");
	}

	/**
	 * Saves the URL before dialog 10 is shown, so onUpdateRequested can open it.
	 */
	static void onUpdateAvailable(String url) {
		updateUrl = url;
		AppController.instance.showDialog((byte) 10, (Object) null, (Vector) null);
	}

	static void onUpdateReady(String url) {
		updateUrl = url;
		AppController.instance.showDialog((byte) 11, (Object) null, (Vector) null);
	}

	/**
	 * Sets the values in memory only. writeApplicationData, which onLoginSuccess calls, is what
	 * persists them.
	 */
	public static void setAppValues(String userName, String passWord, String sessionId, String nvt1, String currency1, String version1, String nonce) {
		username = userName;
		password = passWord;
		sessionID = sessionId;
		nvt = nvt1;
		currency = currency1;
		version = version1;
		ServerRequestHandler.setToken(nonce);
	}

	/**
	 * Loads the drafts first, so the answer reflects the stored drafts even before first use.
	 */
	public static boolean isDraftsCacheEmpty() {
		getDraftsCache();
		if (draftsCache == null || draftsCache.size() == 0)
			return true;
		else
			return false;
	}

	public static boolean isSMSHistoryCacheEmpty() {
		getSMSCache();
		if (smsCache == null || smsCache.size() == 0)
			return true;
		else
			return false;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			exit();
		}
	}

	static String getStoredUsername() {
		return username;
	}

	static RecordStorage getRecordStore() {
		return recordStore;
	}

	/**
	 * Returns the drafts without loading them, so the result can be null.
	 */
	static DraftList peekDraftsCache() {
		return draftsCache;
	}

	/**
	 * Returns the history without loading it, so the result can be null.
	 */
	static OrderedHashtable peekSMSCache() {
		return smsCache;
	}
}
