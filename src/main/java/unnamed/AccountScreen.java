/*
 * A multi-mode form screen for account and contact tasks: logging in (mode 1, also reached as mode
 * 2), registering a number (10), changing the password (7), transferring balance (3), inviting a
 * friend (8), agreeing to the EULA (0), and adding (4, 5, 6) or editing (9) a contact. open()
 * stores the mode and prepares the items for it; layoutFields() places them on the page and sets
 * focus; buildCommands() rebuilds the command menu. User keys reach onInput() and menu picks reach
 * commandAction(), which validates the input and hands the work to AppController through alerts,
 * dialogs, events and storage calls. The mode field is the state every method branches on, so
 * open() must run before the others act on a mode.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import retail.com.geodesic.controller.AppController;
import retail.com.geodesic.controller.MunduSMS;

/**
 * The commands vector used below is not declared in this class, so it is inherited. Registering
 * this object as the handler in setCommands is how menu selections get back to commandAction.
 */
public final class AccountScreen extends VContainer implements CommandHandler
{
    /* UI states */
    private Vector editedContact;
    /**
     * Stays -1 until open() runs. No branch in layoutFields, buildCommands or onShow matches -1,
     * so before the first open they build nothing.
     */
    private int mode = -1;
    /**
     * Set only through setReturnScreen. The Back command in modes 5 and 6 shows it, so it stays
     * null unless a caller set it.
     */
    private VContainer returnScreen;

    /* Input items */
    private KeypadTextField[] fields;
    /**
     * Used only in mode 0. It is sized to the full canvas once in the constructor and refilled
     * with the terms text each time mode 0 opens.
     */
    private ChatView termsPanel;

    /* Indexes and values of the last saved fields */
    private int[] currentFieldSaved = new int[4];
    /**
     * saveEntries replaces both arrays with ones of length totalFields. It fills only the first
     * slots, one per non-empty attribute field, with that field's index and its trimmed text.
     * Example: four fields where only fields 2 and 3 hold numbers give {2, 3, 0, 0} and {"...",
     * "...", null, null}.
     */
    private String[] currentFieldValue = new String[4];

    /* Static items */
    private TextItem numText;
    private TextItem hintText;
    private TextItem pwdText;
    /**
     * Made focusable in the constructor. Whether it has focus decides if buildCommands offers
     * Select and hides Clear Field, and whether FIRE in onInput acts as Forgot Password.
     */
    private TextItem forgotPwdText;
    
    /* For Activation */
    private InputField countryCodeField;
    /**
     * The three login inputs are rebuilt on each open of mode 1 or 2, but their previous text is
     * copied into the new objects, so typed input survives a reopen.
     */
    private InputField mobileNumberField;
    private InputField passwordField;
    /**
     * Normalized values left by the last Activate, Verify, Register or Forgot Password command.
     * restoreCredentials later reads fullNumber and password back from them.
     */
    private String countryCode;
    private String mobileNumber;
    private String fullNumber;
    private String password;
    
    /**
     * Static, so every instance shares them. open() copies them into the three fields only in mode
     * 7, and the static setters at the end of the class change them.
     */
    private static String defaultOldPassword = "";
    private static String defaultNewPassword = "";
    private static String defaultConfirmPassword = "";
    
    /**
     * The constructor sizes the fields array for the contact forms and builds the objects every
     * mode uses. open() reads fields 0 to 2 in every mode, so each branch here makes at least
     * three. Any exception is caught and printed.
     */
    public AccountScreen()
    {
        try {
            // An empty attribute table with contacts enabled gives three fields. Contacts disabled
            // gives four. Otherwise allocateFields sizes the array from the table, for example
            // five fields for four attributes.
            if(MunduSMS.attributesMap.size() == 0 && AppResources.contactsEnabled) {
                fields = new KeypadTextField[3];
                fields[0] = new KeypadTextField("", (byte) 1);
                fields[1] = new KeypadTextField("", (byte) 1);
                fields[2] = new KeypadTextField("", (byte) 1);
            }
            // contactsEnabled = false
            else if(!AppResources.contactsEnabled) {
                fields = new KeypadTextField[4];
                fields[0] = new KeypadTextField("", (byte) 1);
                fields[1] = new KeypadTextField("", (byte) 1);
                fields[2] = new KeypadTextField("", (byte) 1);
                fields[3] = new KeypadTextField("", (byte) 1);
            }
            else
                allocateFields();
    		
            // The panel is created here rather than in open() and only refilled later, so its size
            // is set once for the whole canvas.
            termsPanel = new ChatView(null, null, null, null, (byte) 1);
            termsPanel.setSize(FormCanvas.width, FormCanvas.height);
            
            forgotPwdText = new TextItem("Forgot Password", AppController.mainCanvas);
            forgotPwdText.enableWrap();
            forgotPwdText.setFocusable(true);
            
            // buildCommands clears and refills this same vector each time, so it must exist before
            // the first open().
            commands = new Vector();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * With contacts enabled, this gives one field for the name plus one per contact attribute. For
     * example, three attributes give four fields, indexes 0 to 3. Fewer attributes still give four,
     * as the add-contact OK handler reads fields 1 to 3.
     */
    private void allocateFields()
    {
        if(AppResources.contactsEnabled) {
            fields = new KeypadTextField[Math.max(MunduSMS.attributesMap.size() + 1, 4)];

            int totalFields = fields.length;
            for(int i = 0; i < totalFields; i++)
                fields[i] = new KeypadTextField("", (byte) 1);
        }
        else {
            // With contacts disabled the current array is refilled in place at indexes 0 to 3.
            // This relies on the four-element array the constructor makes in that case.
            int totalFields = 4;
            for(int i = 0; i < totalFields; i++)
                fields[i] = new KeypadTextField("", (byte) 1);
        }
    }

    /**
     * Prepares the items of the screen for the given mode
     *
     * @param stateToShow
     * 			mode to show
     * @param contactData
     * 			Vector with the number, password or contact to show
     */
    public final void open(int stateToShow, Vector contactData)
    {
        try {
            // The mode is stored first because layoutFields, buildCommands and updateHint, called
            // at the end of open and later, all branch on it.
            mode = stateToShow;
            
            // These resets run for every mode before the mode branches, so no form inherits typed
            // text, hints or a disabled name field from the form shown before.
            fields[0].resetInputMode();
            fields[1].resetInputMode();
            fields[0].reset();
            fields[1].reset();
            fields[1].clearHint(null);
            fields[2].reset();
            fields[0].setDisabled(false);

            if(mode == 1 ||  mode == 2) {
                setTitleAndIcon("Account", AppResources.iconLogo, defaultAlignment);
                numText = new TextItem("Mobile Number", "Mobile Number", AppController.mainCanvas);
                numText.setFont(FormCanvas.boldFont);
                numText.setLayoutMode((byte) 0);
                numText.setPosition(5, FormCanvas.fontHeight + 5);

                // The old field's text is read before the field is replaced, so a reopen of the
                // login form keeps what the user typed. On the first open the field is null and
                // the text starts empty.
                String countryCodeString = "";
                if(countryCodeField != null) {
                    countryCodeString = countryCodeField.getText();
                }

                countryCodeField = new InputField(null, (byte) 3, AppController.mainCanvas, 3);
                countryCodeField.setText(countryCodeString);
                String mobileNumberStr = "";
                // The country code sits at x = 5, 10 pixels below the label. The mobile field
                // starts 5 pixels right of it. Example: a country code field 40 pixels wide puts
                // the mobile field at x = 5 + 40 + 5 = 50.
                countryCodeField.setBounds(5, numText.getHeight() + 10, false);
                countryCodeField.hideIcon(false);
                countryCodeField.enableKeyForwarding();
                
                if(mobileNumberField != null) {
                    mobileNumberStr = mobileNumberField.getText();
                }

                mobileNumberField = new InputField(null, (byte) 3, AppController.mainCanvas, 19);
                mobileNumberField.setText(mobileNumberStr);
                String passwordStr = "";
                mobileNumberField.setBounds(5 + countryCodeField.getWidth() + 5, numText.getHeight() + 10, true);
                mobileNumberField.hideIcon(false);
                mobileNumberField.enableKeyForwarding();
                // A stored username means only the password is left to enter, so the hint starts
                // with the password prompt. Otherwise it starts with the country code prompt.
                if(AppController.instance.getUsername() == null) {
                    hintText = new TextItem("(Enter Country Code)", "(Enter Country Code)", AppController.mainCanvas);
                }
                else {
                    hintText = new TextItem("(Enter Password)", "(Enter Password)", AppController.mainCanvas);
                }

                hintText.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                hintText.setLayoutMode((byte) 0);
                hintText.setPosition(5, mobileNumberField.getBottom() + 5);

                pwdText = new TextItem("Password", "Password", AppController.mainCanvas);
                pwdText.setFont(FormCanvas.boldFont);
                pwdText.setLayoutMode((byte) 0);
                // The label is placed one font height below the mobile field's bottom. The
                // password box below it is placed at the mobile bottom plus the hint height plus
                // 5.
                pwdText.setPosition(5, FormCanvas.fontHeight + mobileNumberField.getBottom());
                
                if(passwordField != null)
                    passwordStr = passwordField.getText();
                passwordField = new InputField(null, (byte) 3, AppController.mainCanvas, 20);
                passwordField.setText(passwordStr);
                passwordField.setInputType((byte) 2);
                passwordField.setBounds(5, mobileNumberField.getBottom() + hintText.getHeight() + 5, true);
            	
                // For a logged-in user the number comes from storage, and both number fields are
                // disabled. buildCommands reads that disabled state to offer Verify instead of
                // Activate and to drop Register. updateHint reads it to keep the password prompt.
                if(AppController.instance.getUsername() != null) {
                    countryCodeField.setText(MunduSMS.getCountryCode());
                    mobileNumberField.setText(MunduSMS.getMobNumber());
                    countryCodeField.setDisabled(true);
                    mobileNumberField.setDisabled(true);

                    String pass = AppController.instance.getPassword();
                    if(pass != null && pass.length() > 0) {
                        passwordField.setText(pass);
                        passwordField.maskLastChar();
                    }
                    // Once both number fields report disabled, the password field is emptied
                    // again. The stored password set just above therefore does not stay in the
                    // field.
                    if(countryCodeField.isDisabled() && mobileNumberField.isDisabled()) {
                        passwordField.setText("");
                    }
                }
                else if(contactData != null) {
                    if(mode == 1) {
                        countryCodeField.setText(MunduSMS.getCountryCode((String)contactData.firstElement()));
                        mobileNumberField.setText(MunduSMS.getMobNumber((String)contactData.firstElement()));
                    }
                    else if(mode == 2) {
                        passwordField.setText((String)contactData.firstElement());
                    }
                }
                // Applied on every login path, after all the ways the password text may have been
                // set.
                passwordField.maskLastChar();
            }
            else if(mode == 7) {
                // The three boxes are prefilled from the static defaults, which stay as they are
                // until the static setters change them.
                setTitleAndIcon("Change Password", AppResources.iconLogo, defaultAlignment);

                fields[0].setLabel("Old Password");
                fields[1].setLabel("New Password");
                fields[2].setLabel("Re-enter Password");
                fields[0].setInputType((byte) 2);
                fields[1].setInputType((byte) 2);
                fields[2].setInputType((byte) 2);
                fields[0].setMaxLength(20);
                fields[1].setMaxLength(20);
                fields[2].setMaxLength(20);
                fields[0].setText(defaultOldPassword);
                fields[1].setText(defaultNewPassword);
                fields[2].setText(defaultConfirmPassword);

                fields[0].maskLastChar();
                fields[1].maskLastChar();
                fields[2].maskLastChar();
            }
            else if(mode == 10) {
                setTitleAndIcon("Register", AppResources.iconLogo, defaultAlignment);
                numText = new TextItem("Mobile Number", "Mobile Number", AppController.mainCanvas);
                numText.setFont(FormCanvas.boldFont);
                numText.setLayoutMode((byte) 0);
                numText.setPosition(5, FormCanvas.fontHeight + 5);

                countryCodeField = new InputField(null, (byte) 3, AppController.mainCanvas, 3);
                countryCodeField.setBounds(5, numText.getHeight() + 10, false);
                countryCodeField.hideIcon(false);
                countryCodeField.enableKeyForwarding();
                
                mobileNumberField = new InputField(null, (byte) 3, AppController.mainCanvas, 19);
                mobileNumberField.setBounds(5 + countryCodeField.getWidth() + 5, numText.getHeight() + 10, true);
                mobileNumberField.hideIcon(false);
                mobileNumberField.enableKeyForwarding();
                
                hintText = new TextItem("(Enter Country Code)", "(Enter Country Code)", AppController.mainCanvas);
                hintText.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                hintText.setLayoutMode((byte) 0);
                hintText.setPosition(5, mobileNumberField.getBottom() + 5);
            }
            else if(mode == 3) {
                // The amount box takes at most 7 characters and allows '+'. The OK handler strips
                // leading '+' signs before it checks the amount.
                setTitleAndIcon("Transfer Balance", AppResources.iconLogo, defaultAlignment);

                fields[0].setLabel("Friend's No:");
                fields[0].setInputType((byte) 3);
                fields[1].setLabel("Amount: [" + AppController.getCurrency() + "]");
                fields[1].setInputType((byte) 3);
                fields[0].setMaxLength(22);
                fields[1].setMaxLength(7);
                fields[1].allowPlusInput(true);
            }
            else if(mode == 8) {
                setTitleAndIcon("Invite Friend", AppResources.iconLogo, defaultAlignment);

                fields[0].setLabel("Friend's No:");
                fields[0].setInputType((byte) 3);
                fields[0].setMaxLength(22);
            }
            else if(mode == 0)
            {
                termsPanel.setTitle("Terms and Conditions");
                String[] tempArray = new String[1];
                // The terms text is rebuilt on each open, so a change to the EULA address shows
                // the next time mode 0 opens.
                tempArray[0] = "I have read and agree to the End User License Agreement (EULA) located at " + AppResources.eulaUrl;
                termsPanel.setMessages(tempArray);
            }
            else if(mode == 5 || mode == 4 || mode == 6)
            { // Add Contact
                // Field 0 : Name
                // Other fields : one per contact attribute

                setTitleAndIcon("Add Contact", AppResources.iconLogo, defaultAlignment);

                // The array is reallocated on every Add Contact open, so field objects from
                // earlier forms are dropped and the size follows the current attribute table.
                allocateFields();
                fields[0].setLabel("Contact Name:");
                fields[0].setInputType((byte) 1);
                fields[0].setMaxLength(20);
                fields[0].setText("");

                if(!AppResources.contactsEnabled) {
                    fields[1].setLabel("Mobile:");
                    fields[1].setInputType((byte) 3);
                    fields[1].setMaxLength(22);
                    fields[1].setText("");

                    fields[2].setLabel("Work:");
                    fields[2].setInputType((byte) 3);
                    fields[2].setMaxLength(22);
                    fields[2].setText("");

                    fields[3].setLabel("Home:");
                    fields[3].setInputType((byte) 3);
                    fields[3].setMaxLength(22);
                    fields[3].setText("");
                }
                else {
                    // count starts at 1 because field 0 holds the name. A Hashtable enumerates its
                    // keys in no defined order, so the order of the labels follows the table's
                    // iteration and not the Integer key values.
                    int count = 1;
                    for(Enumeration e = MunduSMS.attributesMap.keys(); e.hasMoreElements(); count++)
                    {
                        Integer pos = (Integer)e.nextElement();
                        String label = (String)MunduSMS.attributesMap.get(pos);
                        fields[count].setLabel(label + ":");
                        fields[count].setInputType((byte) 3);
                        fields[count].setMaxLength(22);
                        fields[count].setText("");
                    }
                }
            }
            else if(mode == 9)
            { // Edit Contact
                setTitleAndIcon("Edit Contact", AppResources.iconLogo, defaultAlignment);
                fields[0].setLabel("Contact Name:");
                fields[0].setInputType((byte) 1);
                fields[0].setMaxLength(20);
                fields[1].setLabel("Mobile:");
                fields[1].setInputType((byte) 3);
                fields[1].setMaxLength(22);
                fields[2].setLabel("Work:");
                fields[2].setInputType((byte) 3);
                fields[2].setMaxLength(22);
                fields[3].setLabel("Home:");
                fields[3].setInputType((byte) 3);
                fields[3].setMaxLength(22);
                // Kept so that layoutFields can read the name from element 0, the OK handler can
                // delete the old entry, and onShow can pass it back to open.
                editedContact = contactData;
            }
            
            AppController.mainCanvas.setFullScreenMode(false);
            layoutFields();
            buildCommands();
        }
        catch(Exception e) {
        }
    }

    private void layoutFields()
    {
        try {
            // The page is emptied first, so repeated calls through open or onShow do not add the
            // items twice.
            clearItems();
            if(mode == 1 ||  mode == 2)
            {
                // Page indexes follow the insertion order here: 0 is numText, 1 the country code,
                // 2 the mobile number, 3 the hint, 4 pwdText and 5 the password. The indexes
                // 1, 2 and 5 given to setFocusIndex elsewhere depend on this order.
                addItem(numText);
                addItem(countryCodeField);
                addItem(mobileNumberField);
                addItem(hintText);
                addItem(pwdText);
                addItem(passwordField);
                // Not logged in: if both number parts hold text and the password is blank, focus
                // goes to the password. Otherwise it goes to the country code. Example: "91" and
                // "9876" with an empty password focus index 5.
                if(AppController.instance.getUsername() == null) {
                    if(!countryCodeField.getText().trim().equals("") && !mobileNumberField.getText().trim().equals("") && passwordField.getText().trim().equals(""))
                        setFocusIndex(5); // password field
                    else
                        setFocusIndex(1); // country code field
                }
                else {
                    setFocusIndex(5);
                }
               // Runs after the focus is set, so the hint matches the field that is now active.
               updateHint();
            }
            else if(mode == 7)
            {
                addItem(fields[0]);
                addItem(fields[1]);
                addItem(fields[2]);
            }
            else if(mode == 10)
            {
                addItem(numText);
                addItem(countryCodeField);
                addItem(mobileNumberField);
                addItem(hintText);
            }
            else if(mode == 3)
            {
                addItem(fields[0]);
                addItem(fields[1]);
            }
            else if(mode == 8)
            {
                addItem(fields[0]);
            }
            else if(mode == 0)
            {
                addItem(termsPanel);
                termsPanel.setPosition(0, 0);
                termsPanel.setExpanded(true);
                termsPanel.disableExpansion(true);
                termsPanel.resetScroll();
            }
            else if(mode == 5 || mode == 4 || mode == 6)
            {
                addItem(fields[0]);
                if(AppResources.contactsEnabled) {
                    // Adds fields 1 to size. Example: three attributes add fields 1, 2 and 3 after
                    // the name. allocateFields made at least that many.
                    int totalItems = MunduSMS.attributesMap.size();
                    for(int i = 1; i < totalItems + 1; i++)
                        addItem(fields[i]);
                }
                else {
                    // Without the attribute table the fixed fields 1 to 3 (Mobile, Work, Home)
                    // follow the name.
                    int totalItems = 4;
                    for(int i = 1; i < totalItems; i++)
                        addItem(fields[i]);
                }
            }
            else if(mode == 9)
            {
                // The name in element 0 is the key into contactsCache. The returned entries fill
                // the number boxes.
                String name = editedContact.elementAt(0).toString();
                Vector entries = (Vector) MunduSMS.contactsCache.get(name);
                
                fields[0].setText(name);
                addItem(fields[0]);
                addItem(fields[1]);
                addItem(fields[2]);
                addItem(fields[3]);
                
                // The labels are reset without a trailing colon and the boxes emptied before the
                // entries are matched. The edit save passes these labels on as the number type.
                fields[1].setLabel("Mobile");
                fields[1].setText("");
                fields[2].setLabel("Work");
                fields[2].setText("");
                fields[3].setLabel("Home");
                fields[3].setText("");
                
                // Each entry goes to the box whose label matches its type string. When two entries
                // share a type, the later one overwrites the earlier. Types other than Mobile,
                // Work and Home are not shown.
                for(int i = 0; i < entries.size(); i++)
                {
                    ContactEntry ce = (ContactEntry)entries.elementAt(i);
                    
                    int tag = ce.getNoType();
                    String number = ce.getNumber ();
                    
                    String label = MunduSMS.getStringForNoType(tag);
                    
                    if(label.equals("Mobile"))
                    {
                        fields[1].setLabel("Mobile");
                        fields[1].setText(number);
                    }
                    else if(label.equals("Work"))
                    {
                        fields[2].setLabel("Work");
                        fields[2].setText(number);
                    }
                    else if(label.equals("Home"))
                    {
                        fields[3].setLabel("Home");
                        fields[3].setText(number);
                    }
                }
                // Index 1 is the Mobile box, because fields[0] was added first.
                setFocusIndex(1);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void buildCommands()
    {
        // The lock on the canvas instance keeps the command rebuild from interleaving with other
        // code that synchronizes on the same object.
        synchronized (FormCanvas.instance) {
            // The old page commands and the vector are both cleared, so each call starts from an
            // empty menu.
            removePageCommands();
            commands.removeAllElements();

            try {
                // Mode 2 matches no branch below, so it ends with an empty command list. In mode 1
                // the menu depends on the current focus and the disabled state of the number
                // fields, which is why onInput rebuilds it on UP and DOWN.
                if(mode == 1)
                {
                    Command cmdSelect = null;
                    if(forgotPwdText.isFocused()) {
                        cmdSelect = new Command("Select", Command.OK, 0);
                        commands.addElement(cmdSelect);
                    }

                    Command cmdActivate = null;
                    // Disabled number fields mean a stored account, so the primary action is
                    // Verify. Editable fields give Activate together with Register.
                    if(countryCodeField.isDisabled() && mobileNumberField.isDisabled()) {
                        cmdActivate = new Command("Verify", Command.OK, 1);
                    }
                    else
                        cmdActivate = new Command("Activate", Command.OK, 1);
                    Command cmdRegister = null;
                    if(!countryCodeField.isDisabled() && !mobileNumberField.isDisabled())
                        cmdRegister = new Command("Register", Command.OK, 2);
                    Command cmdForgotPwd = new Command("Forgot Password", Command.OK, 3);
                    Command cmdAddSymbol = new Command("Add Symbol", Command.OK, 4);
                    Command cmdClear = new Command("Clear Field", Command.OK, 5);
                    Command cmdAbout = new Command("About Pocket SMS", Command.OK, 7);
                    Command cmdExit = new Command("Exit", Command.BACK, 8);

                    commands.addElement(cmdActivate);
                    if(!countryCodeField.isDisabled() && !mobileNumberField.isDisabled())
                        commands.addElement(cmdRegister);
                    commands.addElement(cmdForgotPwd);
                    commands.addElement(cmdAddSymbol);
                    if(!forgotPwdText.isFocused()) {
                        commands.addElement(cmdClear);
                    }
                    commands.addElement(cmdAbout);
                    // The extra Clear command is offered only while AppResources.updating is set
                    // and the link does not have focus.
                    if(AppResources.updating && !forgotPwdText.isFocused()) {
                        Command cmdClearBack = new Command("Clear", Command.BACK, 6);
                        commands.addElement(cmdClearBack);
                    }
                    commands.addElement(cmdExit);
                }
                else if(mode == 10)
                {
                    // The mode 10 menu leads with Register, which commandAction routes to
                    // registerUser when the mode is 10.
                    Command cmdSelect = new Command("Register", Command.OK, 0);
                    Command cmdAddSymbol = new Command("Add Symbol", Command.OK, 1);
                    Command cmdClear = new Command("Clear Field", Command.OK, 2);
                    Command cmdAbout = new Command("About Pocket SMS", Command.OK, 3);
                    Command cmdBack = new Command("Back", Command.BACK, 4);

                    commands.addElement(cmdSelect);
                    commands.addElement(cmdAddSymbol);
                    commands.addElement(cmdClear);
                    commands.addElement(cmdAbout);
                    commands.addElement(cmdBack);
                    if(AppResources.updating)
                    {
                        Command cmdClearBack = new Command("Clear", Command.BACK, 5);
                        commands.addElement(cmdClearBack);
                    }
                }
                else if(mode == 7 || mode == 3 || mode == 8)
                {
                    // The change-password, transfer and invite forms share one menu. The OK
                    // handler tells them apart by mode.
                    Command cmdSelect = new Command("OK", Command.OK , 0);
                    Command cmdAddSymbol = new Command("Add Symbol", Command.OK, 1);
                    Command cmdClear = new Command("Clear Field", Command.OK, 2);
                    Command cmdBack = new Command("Back", Command.BACK, 4);

                    commands.addElement(cmdSelect);
                    commands.addElement(cmdAddSymbol);
                    commands.addElement(cmdClear);
                    if(AppResources.updating)
                    {
                        Command cmdClearBack = new Command("Clear", Command.BACK, 3);
                        commands.addElement(cmdClearBack);
                    }
                    commands.addElement(cmdBack);
                }
                else if(mode == 0)
                {
                    // The terms menu has no Back command. Disagree is the BACK-type command, and
                    // commandAction makes it exit the app.
                    Command cmdAgree = new Command("Agree", Command.OK, 0);
                    Command cmdDisagree = new Command("Disagree", Command.BACK, 2);
                    Command cmdViewEULA = new Command("Visit EULA", Command.OK, 2);

                    commands.addElement(cmdAgree);
                    commands.addElement(cmdDisagree);
                    commands.addElement(cmdViewEULA);
                }
                else if(mode == 5 || mode == 4 || mode == 6)
                {
                    Command cmdOK = new Command("OK", Command.OK, 0);
                    Command cmdAddSymbol = new Command("Add Symbol", Command.OK, 1);
                    Command cmdClear = new Command("Clear Field", Command.OK, 2);
                    Command cmdBack = new Command("Back", Command.BACK, 4);

                    commands.addElement(cmdOK);
                    commands.addElement(cmdAddSymbol);
                    commands.addElement(cmdClear);
                    if(AppResources.updating) {
                        Command cmdClearBack = new Command("Clear", Command.BACK, 3);
                        commands.addElement(cmdClearBack);
                    }
                    commands.addElement(cmdBack);
                }
                else if(mode == 9)
                {
                    // The edit menu uses the same labels as the add menu, so one OK string in
                    // commandAction serves both. The mode then picks the validation path.
                    Command cmdOK = new Command("OK", Command.OK, 0);
                    Command cmdAddSymbol = new Command("Add Symbol", Command.OK, 1);
                    Command cmdClear = new Command("Clear Field", Command.OK, 2);
                    Command cmdBack = new Command("Back", Command.BACK, 3);

                    commands.addElement(cmdOK);
                    commands.addElement(cmdAddSymbol);
                    commands.addElement(cmdClear);
                    if(AppResources.updating) {
                        Command cmdClearBack = new Command("Clear", Command.BACK, 2);
                        commands.addElement(cmdClearBack);
                    }
                    commands.addElement(cmdBack);
                }

                // The vector is handed over in insertion order with this object as handler. Every
                // label added above must match a string that commandAction tests.
                setCommands(commands, this);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void onInput(int keyCode)
    {
        try {
            // No return follows the Back call, so the same key then passes through the game-action
            // checks below.
            if ( keyCode == -11 ) {
                commandAction((byte) 1, "Back", (byte) 0, null);
            }
            
            int gameAction = 0;
            // getGameAction() throws for a key code the canvas does not know. gameAction then stays
            // 0 and matches no branch.
            try {
                gameAction = AppController.mainCanvas.getGameAction(keyCode);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            
            // FIRE on the focused link works the same as choosing the Forgot Password command.
            if(forgotPwdText.isFocused() && gameAction == Canvas.FIRE) {
                commandAction((byte) 1, "Forgot Password", (byte) 0, null);
            }
            else if(gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                if(mode == 1) {
                    buildCommands();
                }
            }
            else if(gameAction == Canvas.LEFT && keyCode < 0) {
                // move from the mobile number to the country code
                if(mobileNumberField.isActive() && (mobileNumberField.isCursorUnchanged() || mobileNumberField.getText().length() == 0)) {
                    setFocusIndex(1);
                }
            }
            else if(gameAction == Canvas.RIGHT && keyCode < 0) {
                // move from the country code to the mobile number
                if(countryCodeField.isActive() && (countryCodeField.isCursorUnchanged() || countryCodeField.getText().length() == 0)) {
                    setFocusIndex(2);
                }
            }

            // Runs after every key, so the hint follows focus changes made above and by the page.
            updateHint();
        }
        catch(Exception ex) {
        }
    }

    private void updateHint() {
        // Only the login and register modes use the hint. The password counts only while the
        // number fields are editable. Once they are disabled the hint keeps the text open() gave
        // it.
        try {
            if((mode == 1 || mode == 2 || mode == 10) &&
                    ((countryCodeField.isActive() || mobileNumberField.isActive() || (passwordField.isActive() && (!countryCodeField.isDisabled() && !mobileNumberField.isDisabled()))))) {
                String hintString = "";
                // The first active field wins: country code, then mobile, then password. If none
                // is active the hint is not changed.
                if(countryCodeField.isActive()) {
                    hintString = "(Enter Country Code)";
                }
                else if(mobileNumberField.isActive()) {
                    hintString = "(Enter Mobile Number)";
                }
                else if(passwordField.isActive()) {
                    hintString = "(Enter Password)";
                }
                hintText.setText(hintString);
            }
        }
        catch(Exception ex) {
        }
    }
    
    public final void saveEntries()
    {
        // Four covers the name plus the fixed Mobile, Work and Home fields. With contacts enabled
        // it is one plus the attribute count. allocateFields made at least that many fields.
        int totalFields = 4;
        if(AppResources.contactsEnabled) {
            totalFields = MunduSMS.attributesMap.size() + 1;
        }
        int fetchIndex = 0;
        Hashtable data = new Hashtable();
        int valueIndex[] = new int[totalFields];
        currentFieldSaved = new int[totalFields];
        currentFieldValue = new String[totalFields];
        // Indexes of the non-empty number fields are packed to the front of valueIndex. Example:
        // fields 1 blank, 2 "123", 3 "456" give valueIndex {2, 3} and fetchIndex 2.
        for(int i = 1; i < totalFields; i++)
        {
            if(!fields[i].getText().trim().equals(""))
            {
                valueIndex[fetchIndex] = i;
                fetchIndex++;
            }
        }

        // The name is trimmed here. Every number saved below is stored under this one name.
        String name = fields[0].getText().trim();
        for(int i = 0; i < fetchIndex; i++) {
            int index = valueIndex[i];
            String value = fields[index].getText().trim();
            currentFieldSaved[i] = index;
            currentFieldValue[i] = value;
            data.put(fields[index].getLabel(), fields[index].getText());
        }
        // The type is the label up to its colon, so "Mobile:" gives "Mobile". Every label set in
        // open's Add Contact branch ends with ':', which this relies on.
        for(int i = 0; i < fetchIndex; i++)
        {
            int index = valueIndex[i];
            // The number is trimmed and passed through StringUtil.formatNumber before it goes into
            // both storage calls.
            String number = StringUtil.formatNumber(fields[index].getText().trim());
            String label = fields[index].getLabel();
            String type = label.substring(0, label.indexOf(":"));

            // Each number is written to saved contacts and to the picker under the same name and
            // type.
            AppController.instance.storeContact(name, number, type);
            AppController.instance.addPickerContact(name, number, type);
        }
    }

    public final void showAbout()
    {
        // The About screen gets this screen as its argument, so it can return here.
        AppController.instance.showAbout(this, null, (byte) 1);
    }
    
    public final void commandAction(byte type, String command, byte action, Vector data)
    {
        // Only type 1 is handled. Any other type falls through the switch and does nothing.
        switch(type)
        {
            case 1:
            	// Commands are told apart by their label strings, which must match those built in
            	// buildCommands.
            	if(command.equals("Clear Field"))
                {
                	// On the number forms only the first active field that can be edited is reset.
                	// Disabled number fields are skipped, so a stored account number stays.
                	if (mode == 1 || mode == 2 || mode == 10) {
                        if(countryCodeField.isActive() && !countryCodeField.isDisabled()) {
                            countryCodeField.reset();
                        }
                        else if(mobileNumberField.isActive() && !mobileNumberField.isDisabled()) {
                            mobileNumberField.reset();
                        }
                        else if(passwordField.isActive()) {
                            passwordField.reset();
                        }
                	}
                    else {
                        // On the other forms the name field is reset and refocused when it is
                        // active and enabled. Then the first active field among the rest is reset,
                        // and the screen repaints.
                        if(fields[0] != null && fields[0].isActive() && !fields[0].isDisabled()) {
                            fields[0].reset();
                            setFocusIndex(0);
                        }
                        for (int i = 1; i < fields.length; i++) {
                            if(fields[i].isActive()) {
                                fields[i].reset();
                                break;
                            }
                        }
                        repaintScreen();
                    }
                }
                else if(command.equals("Cancel"))//Cancel
                {
                    AppController.instance.postEvent((byte) 3, (Object[]) null);
                }
                else if(command.equals("Forgot Password"))
                {
                    // Leading '+' and '0' characters are stripped from the country code, so "+044"
                    // becomes "44". The mobile number keeps its leading zeros here, and fullNumber
                    // is built without the hyphen that Activate adds.
                    countryCode = countryCodeField.getText().trim();
                    while(countryCode.startsWith("+") || countryCode.startsWith("0")) {
                        countryCode = countryCode.substring(1);
                    }
                    mobileNumber = mobileNumberField.getText().trim();
                    fullNumber = countryCode + mobileNumber;

                    String username = countryCode + mobileNumber;
                    // A mobile number is always needed. An empty country code is accepted only
                    // when countryCodeField.allowEmpty is set. Otherwise the same alert is shown.
                    if(username != null && !mobileNumber.equals("") && !username.equals("")) {
                        if(!countryCodeField.allowEmpty && countryCode.equals("")) {
                            AppController.instance.showAlert("Please enter a valid mobile number.");
                        }
                        else {
                            AppController.instance.postEvent((byte) 28, new Object[]{username});
                        }
                    }
                    else {
                        AppController.instance.showAlert("Please enter a valid mobile number.");
                    }
                }
                else if(command.equals("Exit"))//Exit
                {
                    AppController.instance.showDialog((byte) 2, null, null);
                }
                else if(command.equals("About Pocket SMS"))
                {
                    showAbout();
                }
                else if(command.equals("OK"))//Save
                {
                    // Checks run in order: blank fields, sending to one's own number, an invalid
                    // friend number, then the amount. The first failure shows its alert, and only
                    // a fully valid entry reaches the confirmation dialog.
                    if(mode == 3)
                    {
                        String friend = fields[0].getText().trim();
                        String amount = fields[1].getText().trim();
                        if(amount.length() == 0 || friend.length() == 0) {
                            AppController.instance.showAlert("Field(s) cannot be blank.");
                        }
                        else if(friend.equals(MunduSMS.getUsernameWithoutHyphen()) || friend.equals(MunduSMS.getMobNumber())) {
                            AppController.instance.showAlert("Cannot transfer balance to self.");
                        }
                        else if(!StringUtil.isValidNumber(friend)) {
                            AppController.instance.showAlert("Friend's number is invalid.");
                        }
                        else {
                            // Leading '+' signs are removed before the amount checks, so "+50" is
                            // checked and sent as "50".
                            while(amount.startsWith("+")) {
                                amount = amount.substring(1);
                            }
                            if(!StringUtil.isValidAmount(amount)) {
                                AppController.instance.showAlert("Invalid amount.");
                            }
                            else if(StringUtil.isZeroAmount(amount)) {
                                AppController.instance.showAlert("Transfer amount should be greater than 0.");
                            }
                            else {
                                Vector tmpVector = new Vector();
                                tmpVector.addElement(friend);
                                tmpVector.addElement(amount);
                                // The dialog gets the friend's number and the cleaned amount, in
                                // that order.
                                AppController.instance.showDialog((byte) 5, null, tmpVector);
                            }
                        }
                    }
                    else if(mode == 7)
                    {
                        String oldPassword = fields[0].getText().trim();
                        String newPassword = fields[1].getText().trim();
                        String confirmPassword = fields[2].getText().trim();
                        // Checks in order: no blank box, the old password matches the stored one,
                        // both new entries have at least 5 characters, they match, and they differ
                        // from the old one. Example: "abcd" fails the length check.
                        if(oldPassword.length() != 0 && newPassword.length() != 0 && confirmPassword.length() != 0)
                        {
                            if(oldPassword.equals(AppController.instance.getPassword()))
                            {
                                if(newPassword.length() >= 5 && confirmPassword.length() >= 5)
                                {
                                    if(newPassword.equals(confirmPassword))
                                    {
                                        if(!oldPassword.equals(newPassword))
                                        {
                                            Vector tmpVector = new Vector();
                                            tmpVector.addElement(confirmPassword);
                                            // Only the confirmed new password goes to the dialog,
                                            // after it has passed every check above.
                                            AppController.instance.showDialog((byte) 16, null, tmpVector);
                                        }
                                        else {
                                            AppController.instance.showAlert("Old and new password are the same.");
                                        }
                                    }
                                    else {
                                        AppController.instance.showAlert("New passwords do not match.");
                                    }
                                }
                                else {
                                    AppController.instance.showAlert("Password cannot be less than 5 characters.");
                                }
                            }
                            else {
                                AppController.instance.showAlert("The old password is incorrect.");
                            }
                        }
                        else {
                            AppController.instance.showAlert("Field(s) cannot be blank.");
                        }
                    }
                    else if(mode == 8)
                    {
                        // The invite form needs one non-blank, valid number before the dialog is
                        // shown.
                        String number = fields[0].getText().trim();
                        if(number.length() == 0) {
                            AppController.instance.showAlert("Field(s) cannot be blank.");
                        }
                        else if(!StringUtil.isValidNumber(number)) {
                            AppController.instance.showAlert("Friend's number is invalid.");
                        }
                        else {
                            Vector tmpVector = new Vector();
                            tmpVector.addElement(number);
                            AppController.instance.showDialog((byte) 18, null, tmpVector);
                        }
                    }
                    else if(mode == 9)
                    { // Edit Contact
                        // A blank name with all three number boxes blank opens dialog 17 with the
                        // old name. A blank name with any number left gives the "Enter name"
                        // alert.
                        if(fields[0].getText().trim().equals("")) {
                            boolean empty = false;
                            // empty ends true only when every box from 1 to 3 is blank. The first
                            // non-blank box sets it false and stops the loop.
                            for(int i = 1; i < 4; i++) {
                                if(!fields[i].getText().trim().equals("")) {
                                    empty = false;
                                    break;
                                }
                                else {
                                    empty = true;
                                }
                            }
                            if(empty) {
                                Vector pendingVector = new Vector();
                                pendingVector.addElement(editedContact.elementAt(0).toString());
                                AppController.instance.showDialog((byte) 17, null, pendingVector);
                            }
                            else {
                                AppController.instance.showAlert("Enter name");
                            }
                        }
                        else {
                            // Indexes of the non-blank boxes, packed to the front. Example: Mobile
                            // blank, Work "123", Home "456" give {2, 3} and fetchCount 2.
                            int filledFields[] = new int[3];
                            int fetchCount = 0;
                            for(int i = 1; i < 4; i++)
                            {
                                if(!fields[i].getText().trim().equals(""))
                                {
                                    filledFields[fetchCount] = i;
                                    fetchCount++;
                                }
                            }

                            boolean emptyFields = false;
                            for(int i = 1; i < 4; i++) {
                                if(!fields[i].getText().trim().equals("")) {
                                    emptyFields = false;
                                    break;
                                }
                                else {
                                    emptyFields = true;
                                }
                            }

                            boolean nameSame = false;
                            String newNameStr = fields[0].getText().trim();
                            String oldNameStr = editedContact.elementAt(0).toString();
                            if(newNameStr.equals(oldNameStr)) {
                                nameSame = true;
                            }

                            // Any two non-blank boxes with the same trimmed text count as a
                            // duplicate. Example: Mobile "123" and Home "123". The outer loop
                            // stops once one is found.
                            boolean duplicate = false;
                            for(int i = 1; i < 4 && !duplicate; i++)
                            {
                                String check = fields[i].getText().trim();
                                for(int j = 1; j < 4; j++)
                                {
                                    String innerCheck = fields[j].getText().trim();
                                    if(i != j && !check.equals("") && !innerCheck.equals("")) {
                                        if(check.equals(innerCheck))
                                        {
                                            duplicate = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            /* Detect invalid number */
                            boolean invalidNumber = false;
                            // Each non-blank box is checked with StringUtil.isValidNumber. The
                            // loop stops at the first invalid one, so a later valid box cannot
                            // clear the flag.
                            for(int i = 1; i < 4; i++) {
                                String val = fields[i].getText().trim();
                                if(!fields[i].getText().trim().equals("")) {
                                    if(!StringUtil.isValidNumber(val)) {
                                        invalidNumber = true;
                                        break;
                                    }
                                    else
                                        invalidNumber = false;
                                }
                            }

                            // The lookup uses the untrimmed name, while nameSame compares trimmed
                            // text. Keeping the old name therefore never triggers the exists
                            // alert.
                            boolean exists = false;
                            String name = fields[0].getText();
                            if(AppController.instance.isContactSaved(name)) {
                                exists = true;
                            }

                            // The alerts have a fixed priority: duplicate, invalid number, name
                            // taken by another contact, then no numbers left. Only after all of
                            // them pass does the save run.
                            if(duplicate) {
                                AppController.instance.showAlert("Mobile number has already been saved in a different category, please enter a new number.");
                            }
                            else if(invalidNumber) {
                                AppController.instance.showAlert("Please enter a valid mobile number.");
                            }
                            else if(exists && !nameSame) {
                                AppController.instance.showAlert("Contact already exists in Saved Contacts.");
                            }
                            else if(emptyFields)
                            {
                                Vector t = new Vector();
                                t.addElement(editedContact.elementAt(0).toString());
                                AppController.instance.showDialog((byte) 17, null, t);
                            }
                            else
                            {
                                // The old entry is deleted before the new data is written. For
                                // each filled box, the rename and the message update get the name
                                // with line breaks turned into spaces. The stored and picker
                                // contacts get the trimmed name, and the box label without its
                                // colon is the type.
                                String oldName = (String)editedContact.elementAt(0);
                                AppController.instance.deleteSavedContact(editedContact.elementAt(0).toString(), "");
                                for(int i = 0; i < fetchCount; i++)
                                {
                                    int index = filledFields[i];
                                    String changedName = fields[0].getText().trim();
                                    String number = StringUtil.formatNumber(fields[index].getText().trim());
                                    String numberText = fields[index].getText();
                                    String savename = fields[0].getText();
                                    savename = StringUtil.replace(savename, "\n", " ");
                                    String attr = fields[index].getLabel();

                                    AppController.instance.editContactName(oldName, savename, numberText);
                                    AppController.instance.storeContact(changedName, number, attr);
                                    AppController.instance.addPickerContact(changedName, number, attr);
                                    AppController.instance.updateMessage(oldName, savename, numberText);
                                }

                                // The event is posted once after every number has been saved.
                                AppController.instance.postEvent((byte) 21, (Object[]) null);
                            }
                        }
                    }
                    else if(mode == 5 || mode == 4 || mode == 6)
                    {
                        // A blank name ends the handler at once with an alert. The checks below
                        // then look only at boxes 1 to 3.
                        if(fields[0].getText().trim().equals(""))
                        { // No Name Entered
                            AppController.instance.showAlert("Field(s) cannot be blank.");
                            return;
                        }

                        boolean exists = false;
                        String name = fields[0].getText();
                        if(AppController.instance.isContactSaved(name))
                            exists = true;

                        // empty is true only when boxes 1 to 3 are all blank, the same rule as in
                        // the edit path.
                        boolean empty = false;
                        for(int i = 1; i < 4; i++) {
                            if(!fields[i].getText().trim().equals("")) {
                                empty = false;
                                break;
                            }
                            else {
                                empty = true;
                            }
                        }

                        boolean invalidNumber = false;
                        for(int i = 1; i < 4; i++) {
                            String val = fields[i].getText().trim();
                            if(!fields[i].getText().trim().equals("")) {
                                if(!StringUtil.isValidNumber(val)) {
                                    invalidNumber = true;
                                    break;
                                }
                                else
                                    invalidNumber = false;
                            }
                        }

                        boolean duplicate = false;
                        for(int i = 1; i < 4 && !duplicate; i++)
                        {
                            String check = fields[i].getText().trim();
                            for(int j = 1; j < 4; j++)
                            {
                                String innerCheck = fields[j].getText().trim();
                                if(i != j && !check.equals("") && !innerCheck.equals("")) {
                                    if(check.equals(innerCheck))
                                    {
                                        duplicate = true;
                                        break;
                                    }
                                }
                            }
                        }
                        
                        String savename = fields[0].getText().trim();

                        // The alerts come in a fixed order: duplicate, no numbers, invalid number.
                        // An existing name opens a confirmation dialog with the trimmed name
                        // instead of saving. Only a new name saves straight away through
                        // saveEntries.
                        if(duplicate) {
                            AppController.instance.showAlert("Mobile number has already been saved in a different category, please enter a new number.");
                        }
                        else if(empty) {
                            AppController.instance.showAlert("Field(s) cannot be blank.");
                        }
                        else if(invalidNumber) {
                            AppController.instance.showAlert("Please enter a valid mobile number.");
                        }
                        else if(exists) {
                            Vector confirm = new Vector();
                            confirm.addElement(savename);
                            AppController.instance.showDialog((byte) 19, null, confirm);
                        }
                        else {
                            saveEntries();
                        }
                    }
                }
                else if(command.equals("Back"))//Back
                {
                    // Back goes to the place each mode was opened from: the main menu for the
                    // change-password, transfer and invite forms, the login form for register,
                    // returnScreen for modes 5 and 6, and event 22 for modes 4 and 9.
                    if(mode == 3 || mode == 7 || mode == 8)
                    {
                        AppController.instance.showMainMenu();
                    }
                    else if(mode == 10) {
                        AppController.instance.showAccountScreen(1, null);
                    }
                    else if(mode == 5)
                    {
                        AppController.instance.showScreen(returnScreen);
                    }
                    else if(mode == 4)
                    {
                        AppController.instance.postEvent((byte) 22, (Object[]) null);
                    }
                    else if(mode == 6)
                    {
                        AppController.instance.showScreen(returnScreen);
                    }
                    else if(mode == 9)
                    {
                        AppController.instance.postEvent((byte) 22, (Object[]) null);
                    }
                }
                else if(command.equals("Agree"))
                {
                    // The choice is stored before moving on. Agree opens the login form, and
                    // Disagree exits the app.
                    MunduSMS.isTermsConditionsAgreed = true;
                    MunduSMS.writeTermsAndUpdateFlag();
                    AppController.instance.showAccountScreen(1, null);
                }
                else if(command.equals("Disagree"))
                {
                    MunduSMS.isTermsConditionsAgreed = false;
                    MunduSMS.writeTermsAndUpdateFlag();
                    AppController.instance.exitApp();
                }
                else if(command.equals("Activate"))
                {
                    // Normalization strips '+' and '0' from the front of the country code and '0'
                    // from the front of the mobile number, then joins them with '-'. Example:
                    // "+91" and "09876" give "91-9876".
                    countryCode = countryCodeField.getText().trim();
                    while(countryCode.startsWith("+") || countryCode.startsWith("0")) {
                        countryCode = countryCode.substring(1);
                    }
                    mobileNumber = mobileNumberField.getText().trim();
                    while(mobileNumber.startsWith("0")) {
                        mobileNumber = mobileNumber.substring(1);
                    }
                    fullNumber = countryCode + "-" + mobileNumber;
                    password = passwordField.getText().trim();
                    // All three parts must be non-empty after normalization. The canvas is set
                    // busy before loginUser is called with the joined number.
                    if(countryCode.equals("") || mobileNumber.equals("") || password.equals("")) {
                        AppController.instance.showAlert("Please enter valid mobile number and password.");
                    }
                    else {
                        fields[1].maskLastChar();
                        AppController.mainCanvas.setBusy(true);
                        AppController.loginUser(fullNumber, password, false);
                    }
                }
                else if(command.equals("Verify"))
                {
                    // Verify normalizes the same way, but an empty country code is accepted. Here
                    // the number fields are disabled and were filled from storage.
                    countryCode = countryCodeField.getText().trim();
                    while(countryCode.startsWith("+") || countryCode.startsWith("0")) {
                        countryCode = countryCode.substring(1);
                    }
                    mobileNumber = mobileNumberField.getText().trim();
                    while(mobileNumber.startsWith("0")) {
                        mobileNumber = mobileNumber.substring(1);
                    }
                    fullNumber = countryCode + "-" + mobileNumber;
                    password = passwordField.getText().trim();
                    if(mobileNumber.equals("") || password.equals("")) {
                        AppController.instance.showAlert("Please enter valid mobile number and password.");
                    }
                    else {
                        fields[1].maskLastChar();
                        AppController.mainCanvas.setBusy(true);
                        AppController.loginUser(fullNumber, password, false);
                    }
                }
                else if(command.equals("Register"))
                {
                    // In mode 1 the call with 10 leads to the register form. In mode 10 the number
                    // is normalized like Activate and sent to registerUser with no password.
                    if(mode == 1) {
                        AppController.instance.showSearchResults(10);
                    }
                    else if(mode == 10)
                    {
                        countryCode = countryCodeField.getText().trim();
                        while(countryCode.startsWith("+") || countryCode.startsWith("0")) {
                            countryCode = countryCode.substring(1);
                        }
                        mobileNumber = mobileNumberField.getText().trim();
                        while(mobileNumber.startsWith("0")) {
                            mobileNumber = mobileNumber.substring(1);
                        }
                        fullNumber = countryCode + "-" + mobileNumber;
                        
                        if(countryCode.equals("") || mobileNumber.equals("")) {
                            AppController.instance.showAlert("Invalid number");
                        }
                        else {
                            AppController.registerUser(fullNumber);
                        }
                    }
                }
                else if(command.equals("Add Symbol"))
                {
                    // The symbol picker is opened with the canvas's specialChars.
                    AppController.mainCanvas.showTextInput(AppController.mainCanvas.specialChars, 1);
                }
                else if(command.equals("Set Connection"))
                {
                    AppController.instance.postEvent((byte) 23, new Object[]{this});
                }
                else if(command.equals("Visit EULA"))
                {
                    // Any exception from openEula is caught and ignored, so the terms screen stays
                    // in place.
                    String url = AppResources.eulaUrl;
                    try {
                        AppController.instance.openEula(url);
                    }
                    catch(Exception ex) {
                    }
                }
                else if (command.equals("Clear")) {
                    // Key code -8 goes to the first active field, in fixed order: the three login
                    // inputs, then fields 0 to 5. The screen then repaints.
                    if(countryCodeField.isActive()) {
                        countryCodeField.handleKey(-8);
                    }
                    else if(mobileNumberField.isActive()) {
                        mobileNumberField.handleKey(-8);
                    }
                    else if(passwordField.isActive()) {
                        passwordField.handleKey(-8);
                    }
                    else if(fields[0].isActive()) {
                        fields[0].handleKey(-8);
                    }
                    else if(fields[1].isActive()) {
                        fields[1].handleKey(-8);
                    }
                    else if(fields[2].isActive()) {
                        fields[2].handleKey(-8);
                    }
                    else if(fields[3].isActive()) {
                        fields[3].handleKey(-8);
                    }
                    else if(fields[4].isActive()) {
                        fields[4].handleKey(-8);
                    }
                    else if(fields[5].isActive()) {
                        fields[5].handleKey(-8);
                    }
                    repaintScreen();
                }
                else if(command.equals("Select"))
                {
                    // Select is turned into a key press of code -5 on the canvas, so the page
                    // handles it like that key.
                    AppController.mainCanvas.keyPressed(-5);
                }
                break;
        }
    }

    public final void setReturnScreen(String screen, VContainer container)
    {
        // Only the container is stored. The screen name is not kept.
        returnScreen = container;
    }
    
    public final void restoreCredentials() {
        // Both branches split fullNumber back into country code and number and restore the last
        // entered password. Only a logged-in user also gets the mask, focus on the password at
        // page index 5 and a repaint.
        if(AppController.instance.getUsername() != null) {
            countryCodeField.setText(MunduSMS.getCountryCode(fullNumber));
            mobileNumberField.setText(MunduSMS.getMobNumber(fullNumber));
            passwordField.setText(password);
            passwordField.maskLastChar();
            setFocusIndex(5);
            repaintScreen();
        }
        else {
            countryCodeField.setText(MunduSMS.getCountryCode(fullNumber));
            mobileNumberField.setText(MunduSMS.getMobNumber(fullNumber));
            passwordField.setText(password);
        }
    }
    
    /**
     * Rebuilds only the login and register forms. editedContact is passed as the contact data and
     * may be null.
     */
    public final void onShow() {
        // open() rebuilds the login inputs but carries their text across, so showing the screen
        // again keeps what was typed.
        if (mode == 1 )
            open(1, editedContact);
        else if(mode == 10)
            open(10, editedContact);
    }

    /**
     * Setter method for Default Old Password.
     *
     * @param oldDefaultPassword
     */
    public static void setDefaultOldPassword(String oldDefaultPassword) {
        // Takes effect the next time mode 7 opens, on any instance, because the field is static.
        AccountScreen.defaultOldPassword = oldDefaultPassword;
    }

    /**
     * Setter method for Default New Password.
     *
     * @param newDefaultPassword
     */
    public static void setDefaultNewPassword(String newDefaultPassword) {
        // Read only by open() in mode 7, where it prefills the New Password box.
        AccountScreen.defaultNewPassword = newDefaultPassword;
    }

    /**
     * Setter method for Default Confirm Password.
     *
     * @param defaultConfirmPassword
     */
    public static void setDefaultConfirmPassword(String defaultConfirmPassword) {
        // Read only by open() in mode 7, where it prefills the Re-enter Password box.
        AccountScreen.defaultConfirmPassword = defaultConfirmPassword;
    }
}
