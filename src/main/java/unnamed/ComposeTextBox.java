/*
 * A text box, limited to 300 characters, whose commands and command handling both depend on an
 * integer mode. Callers fill it with setContent and choose commands with setMode; the trimmed
 * values that setContent stores are read by setMode's title for modes 2 and 3 and by several Back,
 * Save Draft and Send branches. commandAction routes each press by its label text, checks size
 * with StringUtil.messageSize, and hands the text to AppController, which changes screens, stores
 * drafts and posts events. Copy and Paste share text through the static AppResources.lastError,
 * and on Jbed runtimes lastCommand and lastCommandTime throttle repeated presses.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import retail.com.geodesic.controller.AppController;

public final class ComposeTextBox extends TextBox implements CommandListener {

    private Command primaryCommand;

    private Command saveDraftCommand;

    private Command backCommand;
    
    private Command mainMenuCommand;

    private Command clearCommand;

    private Command secondBackCommand;

    /**
     * Selects both the command set in setMode and the branch taken in commandAction.
     */
    private int mode;

    /**
     * Trimmed starting text, used to spot edits on Back and as the draft key for replaceDraft in
     * mode 4.
     */
    private String originalText;

    private String title;

    /**
     * Read only by the Send branch, which splits it on Separators.separator.
     */
    private String recipientInfo;
    
    private Command lastCommand;
    
    private long lastCommandTime;
    
    public ComposeTextBox(int constraints) {
        // Empty title and text with the same 300-character limit that setMode and the size checks
        // reuse.
        super("", "", 300, constraints);
        setCommandListener(this);
    }

    public final void setContent(String text, String recipientInfo,
            String title) {
		// The box shows the untrimmed text, but originalText is trimmed to match the trimmed
		// getString in commandAction, so whitespace added at either end alone is not an edit; all
		// three arguments must be non-null for trim to work.
		this.setString(text);
        this.originalText = text.trim();
        this.recipientInfo = recipientInfo.trim();
        this.title = title.trim();
	}

    public final void setMode(int mode) {
        // Removes the commands from any earlier call so that repeated setMode calls do not stack
        // duplicates; the null checks skip commands that were never created.
        try {
            if (backCommand != null)
                removeCommand(backCommand);
            if (clearCommand != null)
                removeCommand(clearCommand);
            if (secondBackCommand != null)
                removeCommand(secondBackCommand);
            if (primaryCommand != null)
                removeCommand(primaryCommand);
            if (saveDraftCommand != null)
                removeCommand(saveDraftCommand);
            if (mainMenuCommand != null)
            	removeCommand(mainMenuCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mode = mode;

        // Back and Clear are rebuilt on every call, but Back is added only in mode 6.
        this.backCommand = new Command("Back", Command.BACK, 6);

        this.clearCommand = new Command("Clear", Command.OK, 5);

        // Only modes 1, 2, 3, 4, 6 and 7 add commands; any other mode leaves none of the removed
        // commands in place.
        if (this.mode == 1
                || this.mode == 6
                || this.mode == 7) {
            if (this.mode == 1)
                setTitle("Compose New");
            else if(this.mode == 7)
            	setTitle("Schedule New");
            setMaxSize(300);

            if (this.mode == 1
            		|| this.mode == 7) {
                this.primaryCommand = new Command("Continue", Command.OK, 0);

                String label = "";
                // The flag is used up here, so only the first compose screen after it offers
                // "Main Menu".
                if(AppResources.startedOnCompose) {
                	label = "Main Menu";
                	AppResources.startedOnCompose = false;
                } else {
                	label = "Back";
                }

                // commandAction dispatches on label, so "Main Menu" and "Back" both reach the same
                // Back branch.
                this.mainMenuCommand = new Command(label, Command.BACK, 6);
            } else if (this.mode == 6)
                this.primaryCommand = new Command("Send", Command.OK, 0);

            this.saveDraftCommand = new Command("Save Draft", Command.OK, 1);
            addCommand(this.primaryCommand);
            addCommand(this.saveDraftCommand);
            addCommand(this.clearCommand);
            if(this.mode == 1
            		|| this.mode == 7)
            	addCommand(this.mainMenuCommand);
            else
				addCommand(this.backCommand);
        } else if (this.mode == 3
                || this.mode == 4
                || this.mode == 2) {
            if (this.mode == 3 || this.mode == 2) {
                // The title comes from the value stored by setContent.
                setTitle(this.title);
            } else if (this.mode == 4) {
                setTitle("Draft");
            }

            this.primaryCommand = new Command("Forward", Command.OK, 0);
            this.saveDraftCommand = new Command("Save Draft", Command.OK, 1);
            this.secondBackCommand = new Command("Back", Command.BACK, 4);
            setMaxSize(300);

            addCommand(this.primaryCommand);
            addCommand(this.saveDraftCommand);
            addCommand(this.clearCommand);
            addCommand(this.secondBackCommand);
        }
    }

    public final void commandAction(Command c, Displayable d) {
    	
    	//Hack for JBed's over-triggering of commandAction events
    	if(AppResources.appName.toLowerCase().startsWith("jbed")) {
        	// A repeat of the same command within 700 ms is dropped without updating the time, so
        	// presses at 0, 500 and 800 ms run at 0 and 800 only.
        	if(lastCommand == c) {
        		long currTime = System.currentTimeMillis();
        		
        		if(currTime - lastCommandTime <= 700) {
        			return;
        		} else {
        			lastCommandTime = currTime;
        		}
        	} else {
        		lastCommandTime = System.currentTimeMillis();
        		lastCommand = c;
        	}
    	}
    	
        // Every branch except Paste works on this trimmed copy.
        String text = this.getString().trim();
        if (c.getLabel().equals("Clear")) {
            setString("");
        } else if (c.getLabel().equals("Back")
        		|| c.getLabel().equals("Main Menu")) {
            // paragraph separators become plain newlines
            text = text.replace('\u2029', '\n');

            // In modes 2, 3 and 4 a draft prompt follows only when the text is non-empty and
            // differs from originalText; the last argument is 2, 0 and 1 respectively.
            if (this.mode == 2) {
                AppController.instance.showMessageScreen();
                if (text.length() != 0
                        && !this.originalText.equals(text))
                AppController.instance.showDraftPrompt("",
                        text, (byte) 7, 2);
            } else if (this.mode == 1
            		|| this.mode == 7) {
                // Modes 1 and 7 prompt for any non-empty text, with no comparison against the
                // original.
                AppController.instance.showInfo();
                if (!text.equals(""))
                AppController.instance.showDraftPrompt("", text,
                        (byte) 7, 5);
            }else if (this.mode == 3) {
                AppController.instance.showMessageScreen();
                if (text.length() != 0
                        && !this.originalText.equals(text))
                AppController.instance.showDraftPrompt("", text,
                        (byte) 7, 0);
            } else if (this.mode == 4) {
                AppController.instance.showMessageScreen();
                if (text.length() != 0
                        && !this.originalText.equals(text))

                AppController.instance.showDraftPrompt(this.originalText,
                        text, (byte) 7, 1);
            } else if (this.mode == 6) {
                // Mode 6 posts event 22 instead of opening a screen, then prompts for any
                // non-empty text.
                AppController.instance.postEvent((byte) 22, null);
                if (!text.equals(""))

                AppController.instance.showDraftPrompt(
                        "", text,
                        (byte) 7, 6);
            } else if(this.mode == 8) {
            	// Back hands originalText back unchanged, whereas Done in mode 8 hands back the
            	// edited text.
            	Vector original = new Vector(1, 1);
            	original.addElement(originalText);
            	AppController.instance.showAccountScreen(
            			2,
            			original);
            } else if(this.mode == 9
            		|| this.mode == 10
            		|| this.mode == 11) {
            	AppController.instance
                    .postEvent(
                            (byte) 24,
                            null);
            }
        } else if (c.getLabel().equals("Continue")
                || c.getLabel().equals("Forward")) {
            // The limit is measured with messageSize rather than length; when it exceeds 300, the
            // limit is set again and nothing is forwarded.
            int len = StringUtil.messageSize(text);
            if (len > 300) {
                setMaxSize(300);
                AppController.instance.showAlert("Message size is greater than 300");
                return;
            }
            // Jbed shows the empty-text alert from a separate thread, while other runtimes call
            // showAlert directly.
            if (text.length() == 0) {
            	if(AppResources.appName.toLowerCase().startsWith("jbed")) {
            		EmptyTextAlertThread et = new EmptyTextAlertThread(this);
            		et.start();
            	} else {
            		AppController.instance.showAlert("Text cannot be empty while sending SMS or saving Drafts.");
            	}
            } else if (this.mode != 7) {
            	// Mode 7 passes the text as recipient item 3, and every other mode uses item 0.
            	String temp = text.replace('\u2029', '\n');
                AppController.instance.setRecipientItem(0, temp);
            } else {
            	String temp = text.replace('\u2029', '\n');
            	AppController.instance.setRecipientItem(3, temp);
            }
        } else if (c.getLabel().equals("Save Draft")) {
        	text = text.replace('\u2029', '\n');
            // An empty text only raises an alert; mode 4 replaces the draft keyed by originalText,
            // while modes 1, 2, 3, 6 and 7 add a new draft.
            if (text.length() == 0) {
                AppController.instance.showAlert("Text cannot be empty while sending SMS or saving Drafts.");
            } else if (this.mode == 1
                    || this.mode == 3
                    || this.mode == 2
                    || this.mode == 7) {
                AppController.instance.addDraft(text);
                AppController.instance
                        .postEvent(
                                (byte) 3,
                                null);
            } else if (this.mode == 6) {
                AppController.instance.addDraft(text);
                AppController.instance
                        .postEvent(
                                (byte) 22,
                                null);
            } else if (this.mode == 4) {
                AppController.instance.replaceDraft(this.originalText, text);
                AppController.instance
                        .postEvent(
                                (byte) 6,
                                new Object[] { new Integer(1) });
            }
        } else if(c.getLabel().equals("Copy")) {
        	// The stored text is what a later Paste appends.
        	AppResources.lastError = text;
        } else if(c.getLabel().equals("Paste")) {
        	StringBuffer sb = new StringBuffer(this.getString());
        	// With a maximum of 300 and 290 characters present, remainingChars is 10; a
        	// 15-character clip then falls to the last branch and only its first 9 characters are
        	// appended.
        	int remainingChars = this.getMaxSize() - this.getString().length();
        	
        	if(remainingChars >= AppResources.lastError.length()) {
        		sb.append(AppResources.lastError);
        		this.setString(sb.toString());
        	} else if(sb.length() >= (this.getMaxSize() - 1)) {
        		AppController.instance.showAlert("Maximum character limit reached.");
        		return;
        	} else {
        		sb.append(AppResources.lastError.substring(0, (remainingChars - 1)));
        		this.setString(sb.toString());
        	}
        }
        else if (c.getLabel().equals(("Send"))) {
        	int len = StringUtil.messageSize(text);
        	if(len > 300) {
        		this.setMaxSize(300);
        		AppController.instance.showAlert("Message size is greater than 300");
        		return;
        	}
         
            if (!text.equals("")) {
                // recipientInfo holds name, id and number joined by the separator
                String name = recipientInfo.substring(0, recipientInfo
                        .indexOf(Separators.separator));
                // The id is the text between the first and second separators and the number is
                // everything after the second; parseInt throws if the middle field is not an
                // integer, and substring throws if a separator is missing.
                int id = Integer.parseInt(recipientInfo.substring(recipientInfo
                        .indexOf(Separators.separator) + 1, recipientInfo
                        .indexOf(Separators.separator, recipientInfo
                                .indexOf(Separators.separator) + 1)));
                String number = recipientInfo.substring(recipientInfo
                        .indexOf(Separators.separator, recipientInfo
                                .indexOf(Separators.separator) + 1) + 1);

                // Builds a map with a single entry, keyed by name, and posts it as event 11
                // together with the text and an empty string.
                ContactEntry contactEntry = new ContactEntry(id, number);

                Vector contacts = new Vector(1, 1);
                contacts.addElement(contactEntry);
                OrderedHashtable recipients = new OrderedHashtable();
                recipients.put(name, contacts);
                AppController.instance.postEvent(
                        (byte) 11, new Object[] {
                                recipients, text, "" });
            } else
            	AppController.instance.showAlert("Text cannot be empty while sending SMS or saving Drafts.");
        } else if (c.getLabel()
                .equals("Done")) {
			// In modes 9 to 11 the text becomes the matching AccountScreen default before the
			// account screen opens with 7.
			if (this.mode == 9
					|| this.mode == 10
					|| this.mode == 11) {
				if (this.mode == 9)
					AccountScreen.setDefaultOldPassword(text);
				else if (this.mode == 10)
					AccountScreen.setDefaultNewPassword(text);
				else if (this.mode == 11)
					AccountScreen.setDefaultConfirmPassword(text);
				AppController.instance.showAccountScreen(
						7, null);
			} else if (this.mode == 8) {
				Vector entered = new Vector(1, 1);
				entered.addElement(text);
				AppController.instance.showAccountScreen(2, entered);
			}
		}
    }

}
