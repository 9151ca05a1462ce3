/*
 * Uses a shared busy flag so that sendRequest starts a new server request only when none is marked
 * in flight, and routes each reply to the matching callback. sendRequest claims the flag under the
 * lock, builds an encrypted URL for the numeric request type and starts an HttpTask with the
 * single handler instance. Requests that arrive while busy are queued as type/argument pairs,
 * except types 4 and 9, which are dropped, and type 7, which reports an error. handleResponse
 * splits the reply into status code, token, message and extended text, clears busy, runs the
 * handler for the request type, then runs a status-code switch that may chain a follow-up request
 * or pull the next queued pair through processNextQueued. logError is the failure path: it clears
 * busy and then either discards or keeps working through the queue, depending on the exception.
 */
package retail.com.geodesic.controller;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import unnamed.AppResources;
import unnamed.CharTokenizer;
import unnamed.ContactEntry;
import unnamed.Message;
import unnamed.OrderedHashtable;
import unnamed.StringUtil;

/**
 * Holds only static state. The one private instance is both the monitor that guards busy and queue
 * and the handler object handed to every HttpTask.
 */
public final class ServerRequestHandler implements Logger
{
    /**
     * The HttpTask started most recently, replaced by each new request; status 18 on a request
     * type other than 4 calls retry() on it.
     */
    private static HttpTask         currentRequest;
    
    /**
     * Second field of the most recently parsed reply. It is kept until the next reply overwrites
     * it, is mixed into the key for the second login stage, and is passed to setAppValues.
     */
    private static String           token;
    /**
     * Set for every request actually started, including types 4 and 5; a type 7 call that arrives
     * while busy reports the error for this type.
     */
    private static int              lastRequestType;
    /**
     * Type of the last started request other than 4 or 5, replayed by resendLast and checked on
     * status 12 to report an interrupted SMS send.
     */
    private static int              pendingRequestType;
    private static Object[]         pendingArgs;
    
    /**
     * Flat list of pairs: the request type as a decimal String, followed by its Object[]
     * arguments. For example, [ "2", args2, "8", args8 ] holds two waiting requests. The list is
     * created lazily and set back to null once emptied, so readers test for null before size.
     */
    private static Vector           queue;
    /**
     * Set by sendRequest when it claims the slot. handleResponse and logError set it back to
     * false, always while holding lock.
     */
    private static boolean          busy;
    
    /**
     * Sole instance, because the constructor is private; it is the monitor for busy and queue and
     * the callback object given to each HttpTask.
     */
    private static final ServerRequestHandler lock = new ServerRequestHandler();
    
    private ServerRequestHandler()
    {
    }
    
    /**
     * Request types: 1 SMS, 2 balance, 3 transfer, 4 login, 6 update check, 7 change password, 8
     * invite, 9 paid register, 10 add schedule, 11 view schedule. Each case casts objectArray to
     * the layout its comment shows, and the arguments passed to fetch come back in handleResponse
     * as args. Type 5 and unknown types claim the slot but start no request from here.
     */
    public static void sendRequest(int parseType, Object[] objectArray)
    {
        boolean initNetworkComm = false;
        
        // Testing and setting busy under one monitor means two concurrent callers cannot both see
        // it false and start a request.
        synchronized (lock)
        {
            if (!busy)
            {
                busy = initNetworkComm = true;
            } else
            {
                // While busy, login (4) and paid registration (9) are dropped without any notice,
                // and a password change (7) only reports an error for the request that holds the
                // slot.
                if (parseType != 4 && parseType != 9)
                {
                    if (parseType != 7)
                    {
                        if (queue == null)
                            queue = new Vector(1, 1);
                        
                        // The type is boxed as a String so the pair fits in a plain Vector;
                        // processNextQueued parses it back with Integer.parseInt.
                        queue.addElement( Integer.toString(parseType) );
                        queue.addElement(objectArray);

                        // Every queued type except SMS shows dialog 20 to tell the user the
                        // request is waiting.
                        if (parseType != 1)
                            AppController.instance.showDialog((byte) 20, null, null);
                    } else
                    {
                        MunduSMS.showErrorCode(lastRequestType);
                    }
                }
            }
        }

        // URL building and fetch run outside the synchronized block; the busy flag set above
        // already reserves the slot for this caller.
        if (initNetworkComm)
        {
            // remember the request so it can be resent later
            if (parseType != 4 &&
                parseType != 5)
            {
                pendingRequestType = parseType;
                pendingArgs = objectArray;
            }
            
            lastRequestType = parseType;
            
            StringBuffer buf;
            
            switch (parseType)
            {
                // Every argument array for this type must carry contacts and the message list at
                // indexes 0 and 1, because the same array is later cast back in the reply and
                // error paths.
                case 1: // send SMS
                {
                    /* args: {Hashtable contacts, Vector failedMessages, String message} */
                    sendSmsRequest( (Hashtable) objectArray[0],
                                    (Vector) objectArray[1],
                                    (String) objectArray[2] );
                    return;
                }
                // Payload is session id, command name and a fresh StringUtil.randomNumber() value.
                // It is encrypted and appended to balanceUrl, and no args are passed, so case 2 of
                // handleResponse must not read args.
                case 2: // balance
                {
                    buf = new StringBuffer();
                    buf.append("");
                    buf.append(MunduSMS.getSessionID());
                    buf.append("&cmd=");
                    buf.append("Balance");
                    
                    buf.append("");
                    buf.append(StringUtil.randomNumber());

                    // encrypt URL
                    String encryptedUrl;
                    // If encryption fails, logError type 2 adds its own balance-failure text,
                    // hides the busy indicator and clears busy.
                    try
                    {
                        encryptedUrl = StringUtil.encrypt(buf.toString());
                    } catch (Exception e)
                    {
                        buf.delete(0, buf.length());
                        lock.logError("", e, 2, null);
                        return;
                    }

                    // The buffer is reused: it is emptied and then refilled with the final URL
                    // built from the ciphertext.
                    buf.delete(0, buf.length());
                    buf.append(AppResources.balanceUrl);
                    buf.append(encryptedUrl);

                    currentRequest = new HttpTask(lock, (byte) 2);
                    currentRequest.fetch(buf.toString(), null);
                    return;
                }
                // Phone number and amount are encrypted together and also passed as fetch
                // arguments, so that case 3 of handleResponse can report the same values on
                // success.
                case 3: // transfer balance
                {
                    /* args: {"phone num", "amount"} */
                    String phoneNumber = (String) objectArray[0];
                    String amount = (String) objectArray[1];

                    buf = new StringBuffer();
                    buf.append("");
                    buf.append(phoneNumber);
                    buf.append("");
                    buf.append(amount);

                    // encrypt URL
                    String encryptedUrl;
                    try
                    {
                        encryptedUrl = StringUtil.encrypt(buf.toString());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        buf.delete(0, buf.length());
                        lock.logError("", e, 3, null);
                        return;
                    }

                    buf.delete(0, buf.length());
                    buf.append(AppResources.transferBalanceUrl);
                    buf.append(encryptedUrl);

                    currentRequest = new HttpTask(lock, (byte) 3);
                    currentRequest.fetch(buf.toString(), new Object[] {
                            phoneNumber, amount
                    });

                    // clear string buffer
                    buf.delete(0, buf.length());
                    return;
                }
                // First stage of a two-stage login. The key comes from the password plus a fixed
                // suffix, and the body (country code, mobile number and protocol version) is
                // encrypted with it. The arguments carry the stage-one ciphertext at index 2,
                // because status 18 re-encrypts it for the second stage.
                case 4: // login
                {
                    // The busy indicator is shown only when no login is already flagged as
                    // pending.
                    if (!MunduSMS.pendingLogin)
                        AppController.showBusy();

                    // build parameters
                    /* args: {"phone num", "password"} */
                    String phoneNumber = (String) objectArray[0];
                    String password = (String) objectArray[1];
                    
                    // get key from password
                    String key = StringUtil.deriveKey(password + "WEBBIES");

                    buf = new StringBuffer();
                    buf.append("");
                    buf.append(MunduSMS.getCountryCode(phoneNumber));
                    buf.append(MunduSMS.getMobNumber(phoneNumber));
                    buf.append("");
                    buf.append(MunduSMS.getProtocolVersion());
                    String password_2 = buf.toString();

                    // clear string buffer
                    buf.delete(0, buf.length());
                    
                    // encrypt password
                    String encryptedPassword = StringUtil.encryptWithKey(password_2, key);

                    buf = new StringBuffer();
                    buf.append(AppResources.registerUrl);
                    buf.append(encryptedPassword);
                    buf.append(StringUtil.randomNumber());
                    
                    currentRequest = new HttpTask(lock, (byte) 4);
                    currentRequest.fetch(buf.toString(), new Object[] {
                            phoneNumber, password, encryptedPassword
                    });
                    return;
                }
                // Type 5 is never built here; its requests are created in the status 18 branch of
                // handleResponse, from the stage-one arguments.
                case 5:
                {
                    return;
                }
                // Update check; its raw reply is parsed by case 6 of handleResponse rather than by
                // the pipe-separated format.
                case 6: // heartbeat
                {
                    sendHeartbeat();
                    return;
                }
                // Session id and new password are encrypted together. The password is echoed back
                // through args, so that on success the caller receives the value that was sent.
                // The busy indicator shown here is hidden by case 7 of handleResponse, or by
                // logError if encryption throws.
                case 7: // change password
                {
                    AppController.showBusy();

                    /* args: {String password} */
                    String password = (String) objectArray[0];

                    /* sessionid & password */
                    try
                    {
                        buf = new StringBuffer();
                        buf.append("");
                        buf.append(MunduSMS.getSessionID());
                        buf.append("");
                        buf.append(password);
                        
                        // encrypt payload
                        String encryptedPayload = StringUtil.encrypt(buf.toString());

                        buf = new StringBuffer();
                        buf.append(AppResources.changePasswordUrl);
                        buf.append(encryptedPayload);

                        // init request
                        currentRequest = new HttpTask(lock, (byte) 7);
                        currentRequest.fetch(buf.toString(), new Object[] {
                                password
                        });
                    } catch (Exception e) { lock.logError("The requested operation failed due to some error.", e, 7, null); return; }

                    // Break and return behave the same here, since nothing follows the switch.
                    break;
                }
                // Only the phone number travels in args, for the invite success callback in
                // handleResponse.
                case 8: // invite friend
                {
                    String phoneNumber = (String) objectArray[0];

                    try
                    {
                        buf = new StringBuffer();
                        buf.append("");
                        buf.append(phoneNumber);
                        buf.append("&cmd=Invite");
                        
                        // encrypt string-num
                        String encr = StringUtil.encrypt(buf.toString());

                        buf = new StringBuffer();
                        buf.append(AppResources.inviteUrl);
                        buf.append(encr);

                        // init request
                        currentRequest = new HttpTask(lock, (byte) 8);
                        currentRequest.fetch(buf.toString(), new Object[] {
                                phoneNumber
                        });
                    } catch (Exception e) { lock.logError("", e, 8, null); return; }

                    break;
                }
                // The key is derived from the full number plus a fixed suffix rather than from a
                // password. The ciphertext is followed by a random number and by
                // StringUtil.numberSuffix of the full number.
                case 9: // paid register
                {
                    AppController.showBusy();

                    String phoneNumber = (String) objectArray[0];

                    // country code and mobile number combined
                    String fullNumber = MunduSMS.getCountryCode(phoneNumber) + MunduSMS.getMobNumber(phoneNumber);

                    // get key from phonenumber
                    String key = StringUtil.deriveKey(fullNumber + "TMBUYER9");

                    buf = new StringBuffer();
                    buf.append("");
                    buf.append(fullNumber);
                    buf.append("");
                    buf.append(MunduSMS.getProtocolVersion());
                    String subNum = buf.toString();

                    buf.delete(0, buf.length());

                    // encrypt password
                    String randomNum = StringUtil.randomNumber();
                    String encrPass = StringUtil.encryptWithKey(subNum, key) + randomNum;

                    buf.append(AppResources.subscribeUrl);
                    buf.append(encrPass);
                    buf.append("");
                    buf.append(StringUtil.numberSuffix(fullNumber));

                    currentRequest = new HttpTask(lock, (byte) 9);
                    currentRequest.fetch(buf.toString(), new Object[] {
                        phoneNumber
                    });
                    return;
                }
                // The message is encoded when it contains Unicode characters. Recipients are
                // flattened by buildRecipientList, and the possibly encoded message is what goes
                // back in args.
                case 10: // add schedule
                {
                    /* args: {OrderedHashtable recipients, String schedule, String message} */
                    OrderedHashtable contacts = (OrderedHashtable) objectArray[0];
                    String schedule = (String) objectArray[1];
                    String message = (String) objectArray[2];
                    String flag = "";

                    // encode message if it contains unicode chars
                    if (StringUtil.containsUnicode(message))
                    {
                        message = StringUtil.encodeUnicode(message);
                        flag = "";
                    }

                    buf = new StringBuffer();
                    buf.append("");
                    buf.append(buildRecipientList(contacts));
                    buf.append("");
                    buf.append(schedule);
                    buf.append("");
                    buf.append(flag);
                    buf.append("");
                    buf.append(message);
                    String payload = buf.toString();

                    // encrypt the phone numbers and message
                    String encrString = null;
                    try
                    {
                        encrString = StringUtil.encrypt(payload);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        lock.logError("The requested operation failed due to some error.", e, 10, null);
                        return;
                    }

                    buf = new StringBuffer();
                    buf.append(AppResources.addScheduleUrl);
                    buf.append(encrString);

                    currentRequest = new HttpTask(lock, (byte) 10);
                    currentRequest.fetch(buf.toString(), new Object[] {
                            contacts, schedule, message
                    });
                    return;
                }
                // Only the schedule id is encrypted here; a successful reply makes case 11 of
                // handleResponse build a page URL from the extended text.
                case 11: // view schedule
                {
                    String scheduleId = (String) objectArray[0];

                    buf = new StringBuffer();
                    buf.append("");
                    buf.append(scheduleId);
                    scheduleId = buf.toString();

                    // encrypt scheduleid
                    try
                    {
                        scheduleId = StringUtil.encrypt(scheduleId);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        lock.logError("The requested operation failed due to some error.", e, 11, null);
                        return;
                    }

                    buf.delete(0, buf.length());
                    buf.append(AppResources.scheduleListUrl);
                    buf.append(scheduleId);

                    currentRequest = new HttpTask(lock, (byte) 11);
                    currentRequest.fetch(buf.toString(), null);
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Reply format is "code|token|message|" followed by extended text. For example, "1|T|Hi|ab12"
     * gives code 1, token "T" and message "Hi"; the extended text starts three characters after
     * the third pipe, so "ab" is skipped and extMessage is "12". Type 6 skips this parsing and
     * keeps statusCode 0, so the final switch takes its default branch.
     */
    public final void handleResponse(byte[] data, Object[] args, int parseType)
    {
        String dataStr = new String(data);
        
        String message = "";
        String extMessage = "";
        int statusCode = 0;
        
        if (parseType != 6)
        {
            // Extract message & code
            int index1 = dataStr.indexOf('|');
            // A reply with no pipe at all is reported as code 100 when it is empty and 101
            // otherwise; an SMS request also marks all its recipients as failed.
            if (index1 == -1)
            {
                if (dataStr.length() == 0)
                    MunduSMS.onError("100: Invalid server response");
                else
                    MunduSMS.onError("101: Invalid server response");

                if (parseType == 1)
                {
                    Vector failed = collectRecipients( (Hashtable) args[0], (Vector) args[1] );
                    MunduSMS.onSMSDeliveryFailed(failed, message);
                }
                
                return;
            }
            // index1 is advanced past the first pipe here, so the token search and substring start
            // after it.
            statusCode = Integer.parseInt(dataStr.substring(0, index1++));
            
            // Extract token
            int index2 = dataStr.indexOf('|', index1);
            // The static token is replaced on every parsed reply, so later steps in this call
            // (status 18, type 9 alerts, setAppValues) see this reply's value.
            setToken(dataStr.substring(index1, index2));
            
            // save application data unless registering or logging in
            if (parseType != 4 &&
                parseType != 5 &&
                parseType != 9)
            {
                MunduSMS.writeApplicationData();
            }

            // Extract standard message
            if ((index1 = dataStr.indexOf('|', ++index2)) != -1)
            {
                message = dataStr.substring(index2, index1);
                
                // Extract extended message
                if (index1 + 3 < dataStr.length())
                {
                    extMessage = dataStr.substring(index1 + 3);
                }
            }
        }
        
        // busy must be false before the handlers run, because follow-ups such as sendRequest(6,
        // null) on status 2 need to claim the slot again.
        synchronized (lock)
        {
            // task is now ready for next request
            busy = false;
        }
        
        // handle the response
        switch (parseType)
        {
            case 1:
            {
                handleSmsResponse(statusCode, message, extMessage, args);
                break;
            }
            case 2:
            {
                // Codes 1 and 2 mean success and hand extMessage over as the balance. Codes 21 and
                // up show the server message. Codes 3 to 20 show nothing here and are left to the
                // status switch below.
                switch (statusCode)
                {
	                case 1:
	                case 2:
	                    MunduSMS.onReceiveBalance(extMessage);
	                    break;
	        
	                default:
	                    if (statusCode >= 21) MunduSMS.showDescriptionString(message);
	                    break;
                }
                
                break;
            }
            case 3:
            {
                String phoneNumber = (String) args[0];
                String amount = (String) args[1];
                
                switch (statusCode)
                {
	                case 1:
	                case 2:
	                    MunduSMS.onTransferBalanceSuccess(phoneNumber, amount);
	                    break;
	        
	                default:
	                    if (statusCode >= 21) MunduSMS.showDescriptionString(message);
	                    break;
                }
                break;
            }
            case 4:
            {
                // On success the busy indicator is hidden inside handleRegisterResponse. Status 18
                // keeps it up because the second login stage follows.
                handleRegisterResponse(statusCode, message, extMessage, token, args);
                if (statusCode != 1 &&
                    statusCode != 2 &&
                    statusCode != 18)
                    AppController.hideBusy();
                
                break;
            }
            case 5:
            {
                handleLoginResponse(statusCode, message, extMessage, token, args);
                if (statusCode != 1 &&
                    statusCode != 2)
                    AppController.hideBusy();
                
                break;
            }
        	// Update-check reply: text with no pipe is shown as a server message. Otherwise the
        	// first character selects the outcome, and 'F' and 'U' receive the text after the
        	// first two characters, so "U|x" passes "x". Any other first character is ignored.
        	case 6:
        	{
        	    String tmp = new String(data);
        	    
        	    if (tmp.indexOf('|') == -1)
        	    {
        	        MunduSMS.onError("Message from server: " + tmp);
        	    } else
        	    {
            		switch (tmp.charAt(0))
            		{
            			case 'N': MunduSMS.onNoUpdateAvailable(); break;
            			case 'F': MunduSMS.onUpdateReady(tmp.substring(2)); break;
            			case 'U': MunduSMS.onUpdateAvailable(tmp.substring(2)); break;
            		}
        	    }
        	    
        		processNextQueued();
        	    break;
        	}
            case 7:
            {
                AppController.hideBusy();
                
                String password = (String) args[0];

                switch (statusCode)
                {
	                case 1:
	                case 2:
	                    MunduSMS.onChangePasswordSuccess(password);
	                    break;
	        
	                default:
	                    if (statusCode >= 21) MunduSMS.showDescriptionString(message);
	                    break;
                }
                
                break;
            }
            case 8:
            {
                String phoneNumber = (String) args[0];

                switch (statusCode)
                {
	                case 1:
	                case 2:
	                    MunduSMS.onInviteFriendSuccess(phoneNumber);
	                    break;
	        
	                default:
	                    if (statusCode >= 21) MunduSMS.showDescriptionString(message);
	                    break;
                }
                
                break;
            }
            // Only status 1 counts as success here, not 2. On failure the token field, not the
            // message, is shown as the alert text.
            case 9:
            {
                AppController.hideBusy();
                
                String phoneNumber = (String) args[0];

                switch (statusCode)
                {
	                case 1:
	                    MunduSMS.onRegistrationSuccess(phoneNumber, token);
	                    break;
	        
	                default:
	                    if (statusCode >= 21)
	                        AppController.instance.showAlert(token);
	                    
	                    break;
                }
                break;
            }
            case 10:
            {
                AppController.hideBusy();
                
                switch (statusCode)
                {
	                case 1:
	                case 2:
	                    MunduSMS.onAddScheduleSuccess();
	                    break;
	                
	                // Status 24 passes the trimmed extended text on as the list of rejected
	                // numbers; 61 and every other code of 21 or more show the message as an alert.
	                case 24:
	                    MunduSMS.onInvalidNumbers(extMessage.trim());
	                    break;
	                    
	                case 61:
	                    AppController.instance.showAlert(message);
	                    break;
	                
	                default:
	                    if (statusCode >= 21)
	                        AppController.instance.showAlert(message);
	                    break;
                }
                
                break;
            }
            case 11:
            {
                // On success, extMessage and the username without hyphens are encrypted into the
                // schedule page URL that is handed to the controller.
                if (statusCode == 1 || statusCode == 2)
                {
                    // encrypt the username
                    String pp;
                    String userName = MunduSMS.getUsernameWithoutHyphen();
                    
                    StringBuffer buf = new StringBuffer();
                    buf.append("");
                    buf.append(extMessage);
                    buf.append("");
        
                    buf.append(userName);
                    
                    pp = StringUtil.encryptWithKey(buf.toString(), "");
                    
                    buf.delete(0, buf.length());
                    buf.append(AppResources.scheduleWapUrl);
                    buf.append(pp);
                    
                    AppController.instance.requestSchedulePage(buf.toString());
                }
                break;
            }
            default:
                break;
        }
        
        // handle defaulted responses
        switch (statusCode)
        {
            case 2:
            {
                // When an upgrade check is flagged, status 2 sends an update check first and
                // returns. The queue then advances when that reply reaches case 6.
                if (MunduSMS.m_checkForUpgrade)
                {
                    sendRequest(6, null);
                    return;
                }
                processNextQueued();
                return;
            }
            case 11:
            {
                // Status 11 triggers an update check and does not touch the queue here.
                sendHeartbeat();
                return;
            }
            case 12:
            {
                // When the remembered request is an SMS and the failing reply belongs to a
                // different type, the SMS recipients are reported as failed and the method
                // returns.
                MunduSMS.handleLoginError(parseType);
                
                if (pendingRequestType == 1)
                {
                    if (parseType != pendingRequestType)
                    {
                        /* args: {Hashtable contacts, Vector failedMessages, String message} */
                        Vector failed = collectRecipients( (Hashtable) pendingArgs[0], (Vector) pendingArgs[1] );
                        MunduSMS.onSMSDeliveryFailed(failed, null);
                        return;
                    }
                }

                // A login-stage failure discards every queued request. Status 12 never advances
                // the queue, because the break leaves the method.
                if (parseType == 4 ||
                    parseType == 5)
                {
                    synchronized (lock)
                    {
                        if (queue != null)
                        {
                            queue.removeAllElements();
                            queue = null;
                        }
                    }
                }
                
                break;
            }
            case 15:
            {
                // Status 15 only shows the message; the queue is not advanced.
                AppController.instance.showAlert(message);
                return;
            }
            case 18:
            {
                // Any request type other than the first login stage is simply reissued through the
                // current task.
                if (parseType != 4)
                {
                    currentRequest.retry();
                    return;
                }

                /* args: {"phone num", "password", "encrypted password"} */
                String phoneNumber = (String) args[0];
                String password = (String) args[1];
                String encryptedPassword = (String) args[2];

                // get key from password & token
                String key = StringUtil.deriveKey(password + token);
                
                // encrypt password
                String encryptedPass = StringUtil.encryptWithKey(encryptedPassword, key);

                // build parameters
                StringBuffer buf = new StringBuffer();
                buf.append(AppResources.customRegisterUrl);
                buf.append(encryptedPass);
                buf.append(encryptedPassword);
                buf.append(token);
                buf.append(StringUtil.randomNumber());
                
                currentRequest = new HttpTask(lock, (byte) 5);
                currentRequest.fetch(buf.toString(), new Object[] {
                        phoneNumber, password
                });
                return;
            }
            case 19:
            {
                // After reporting the unknown error, control falls into the default branch, so the
                // queue still advances.
                MunduSMS.onUnknownErrorOccurred();
            }
            // fall through
            default:
            {
                // process remaining queued requests
                processNextQueued();
                break;
            }
        }
    }

    /**
     * Numbers are the contact keys followed by the number of each queued message. The cached pair
     * {contacts, messages} is used both as the reply arguments and as the error arguments.
     * handleSmsResponse looks entries up by the number the server echoes back, so contacts must be
     * keyed by number with Message values.
     */
    private static void sendSmsRequest(Hashtable contacts, Vector messages, String message)
    {
    	// prepare number list
    	Vector numList = new Vector( contacts.size() );
    	Enumeration contactsKeys = contacts.keys();
        
        while (contactsKeys.hasMoreElements())
        	numList.addElement(contactsKeys.nextElement().toString());
        
        if (messages != null) {
        	for (int i = 0, size = messages.size(); i < size; i++)
        		numList.addElement(((Message) messages.elementAt(i)).getNumber());
        }
        
    	String url = buildSmsPayload(numList, message);
		Object[] cached = new Object[2];
		cached[0] = contacts;
		cached[1] = messages;
		
		// A null payload means encryption failed, so logError type 1 reports every recipient as
		// failed and clears busy.
		if (url == null)
		{
			numList.removeAllElements();
			lock.logError(null, null, 1, cached);
			return;
		}
		
		currentRequest = new HttpTask(lock, (byte) 1);
        currentRequest.fetch(url, cached);

        // clear temp list
        numList.removeAllElements();
    }
    
    /**
     * Each value of the table is a Vector of ContactEntry, and all their numbers are joined with
     * commas: entries "a" and "b" give "a,b". An empty table gives an empty result, because the
     * trailing comma is removed only when something was appended.
     */
    private static String buildRecipientList(OrderedHashtable recipientList)
    {
        // build all recipients into 1 comma separated string
        StringBuffer recipients = new StringBuffer();
        Enumeration erl = recipientList.keys();

        while (erl.hasMoreElements())
        {
            Vector list = (Vector) recipientList.get(erl.nextElement().toString());
            
            for (int i = 0, size = list.size(); i < size; i++)
            {
                ContactEntry tmp = (ContactEntry) list.elementAt(i);
                recipients.append(tmp.getNumber().concat(","));
            }
        }
        
        // remove trailing delimiter
        if (recipients.length() != 0) recipients.deleteCharAt(recipients.length() - 1);
        
        return recipients.toString();
    }
    
    /** args: Hashtable, Vector */
    private static void handleSmsResponse(int statusCode, String message, String extMessage, Object[] args)
    {
        // get available data
    	Hashtable contacts = (Hashtable) args[0];
    	Vector messages = (Vector) args[1];
    	Vector successListUnordered = new Vector( contacts.size() );
    	
        // no SMS was delivered, entire request has failed
        if (statusCode != 1 &&
        	statusCode != 2)
        {
        	Vector failed = collectRecipients(contacts, messages);
        	
            if (statusCode != 11 && statusCode != 19)
            {
                if (statusCode >= 21 &&
                    statusCode <= 25)
                {
                	MunduSMS.onSMSDeliveryFailed(failed, message);
                	return;
                }
                
                if (statusCode >= 21) MunduSMS.showDescriptionString(message);
                return;
            }
            
            MunduSMS.onSMSDeliveryFailed(failed, message);
            return;
        }

        String statusStr;
        String extMsgStr;
        
		// get balance msg
		int delimiter = extMessage.indexOf('|');
		statusStr = extMessage.substring(0, delimiter);
		extMsgStr = extMessage.substring(delimiter + 1);
		
		Vector errorList = null;
		
		// prepare tokenizer
		CharTokenizer sids = new CharTokenizer(extMessage, "\r\n");
		CharTokenizer subTokenizer = null;
		// This local token shadows the static field; here it holds the recipient number taken from
		// each line.
		String token;
		int subToken;
		
		// skip initial token
		sids.nextToken();
		
		Message last;
		
        while (sids.hasMoreTokens())
        {
        	String line = sids.nextToken();
        	
        	// get code & number from line
        	subTokenizer = new CharTokenizer(line, "#");
        	// Lines are '#'-separated and begin with a code. Normally the second field is skipped
        	// and the third field is the number, as in "1#x#555#y". For code 24, a second field of
        	// 0 means the number is the third field; any other value means the second field is the
        	// number itself.
        	subToken = Integer.parseInt(subTokenizer.nextToken());
        	
        	if (subToken > 2)
        	{
        		if (subToken != 24)
        		{
        			subTokenizer.nextToken();
        			token = subTokenizer.nextToken();
        		} else if (Integer.parseInt(token = subTokenizer.nextToken()) == 0)
        		{
        			token = subTokenizer.nextToken();
        		}
        	} else
        	{
        		subTokenizer.nextToken(); // dismiss message code
    			token = subTokenizer.nextToken();
        	}
        	
        	// skip next field
    		subTokenizer.nextToken();
        	
    		// found in hashtable as a contact recipient
    		if ((last = (Message) contacts.get(token)) != null) {
    			successListUnordered.addElement(last);
    			contacts.remove(token);
    		} else if (messages != null) {
    			int size = messages.size();
    			while (--size >= 0) {
    				if (token.equals((last = (Message) messages.elementAt(size)).getNumber())) {
    					successListUnordered.addElement(last);
    					messages.removeElementAt(size);
    					break;
    				}
    				last = null;
    			}
    		}
    		if (last == null)
    			continue;
        	
        	switch (subToken)
        	{
            	// Codes 1 and 2 mark the entry delivered with status 0. Codes 19, 22 and 24 mark
            	// it with status 1 and add a line naming the contact, or only the number when no
            	// name is set. Any other code leaves the entry's status unchanged.
            	case 1:
            	case 2:
            	{
            		last.setStatus(0);
            		continue;
            	}
            	case 19:
            	case 22:
            	case 24:
            	{
            		// errors only are handled
            		if (errorList == null)
            			errorList = new Vector(1, 1);
            		
            		last.setStatus(1);
            		
            		StringBuffer buf = new StringBuffer();
            		String senderName = last.getName();
            		buf.append(subTokenizer.nextToken());
            		if (StringUtil.isNullOrEmpty(senderName)) {
            			buf.append(" ");
            			buf.append("SMS could not be delivered to ").append(token).append(".");
            		} else
            			buf.append(" ").append("SMS could not be delivered to ").append(senderName).append("").append(token).append(".");
            		errorList.addElement(buf.toString());
            		buf.delete(0, buf.length());
            		continue;
            	}
            	default:
            	{
            		continue;
            	}
        	}
    	}
        
        // The list passed here holds every matched entry, delivered or not; errorList stays null
        // when no line reported an error.
        MunduSMS.onSMSSendFailed(statusStr, extMsgStr, successListUnordered, errorList);
    }
    
    /**
     * Marks each contact value and then each message, the messages in reverse order, with status 1
     * and collects them. It returns null when both collections are null or both are empty.
     */
    private static Vector collectRecipients(Hashtable contacts, Vector messages)
    {
        if ((contacts == null && messages == null) ||
            (contacts.isEmpty() && messages.isEmpty()))
            return null;
        
        Vector failed = new Vector( contacts.size() );
    	
        Enumeration contactsKeys = contacts.elements();
        while (contactsKeys.hasMoreElements()) {
        	Message message = (Message) contactsKeys.nextElement();
        	message.setStatus(1);
        	failed.addElement(message);
        }
        
        if (messages != null) {
        	for (int i = messages.size() - 1; i >= 0; i--) {
        		Message message = (Message) messages.elementAt(i);
        		message.setStatus(1);
        		failed.addElement(message);
        	}
        }
        
        return failed;
    }
    
    /**
     * Joins the receivers with commas and removes the final comma. It then appends flag "1" for
     * plain text or "2" for a Unicode-encoded message, followed by the message. The whole string
     * is encrypted and prefixed with sendMessageUrl, and null is returned if encryption throws.
     */
    private static String buildSmsPayload(Vector receivers, String message)
    {
        StringBuffer bufy;
        String secrets;
        String flag;
        
        // get all recipients, put into a string
        bufy = new StringBuffer();
        bufy.append("");
        
        for (int i = 0, size = receivers.size(); i < size; i++)
        {
            bufy.append(receivers.elementAt(i).toString());
            bufy.append(",");
        }
        
        // remove trailing char
        bufy.deleteCharAt(bufy.length() - 1);

        if (!StringUtil.containsUnicode(message))
        {
            secrets = message;
            flag = "1";
        } else
        // if message contains unicode chars
        {            
            secrets = StringUtil.encodeUnicode(message);
            flag = "2";
        }
        
        // build message into packet
        bufy.append("").append(flag).append("").append(secrets);

        // encrypt all
        secrets = bufy.toString();
        
        try
        {
            secrets = StringUtil.encrypt(secrets);
        } catch (Exception e)
        {
            e.printStackTrace();
            bufy.delete(0, bufy.length());
            return null;
        }

        bufy.delete(0, bufy.length());

        // append to url msg
        bufy.append(AppResources.sendMessageUrl).append(secrets);
        
        message = bufy.toString();
        
        // free memory
        bufy.delete(0, bufy.length());
        
        return message;
    }
    
    /**
     * Used for the second login stage. Codes other than 1 and 2 return, showing the header only
     * for codes of 21 and up. On success the extended text loses its last ten characters (a
     * 30-character value keeps its first 20), is decoded, and is decrypted with a key made from
     * the password plus the token.
     */
    private static void handleLoginResponse(int statusCode, String header, String extended, String token, Object[] objectArray)
    {
        if (statusCode != 1 &&
        	statusCode != 2)
        {
            if (statusCode >= 21) MunduSMS.showDescriptionString(header);
            return; // fail silently
        }

        // drop the trailing 10 characters
        extended = extended.substring(0, extended.length() - 6 - 4);

        /* args: {"phone num", "password"} */
        String password = (String) objectArray[1];

        // get key from password & token
        String key = StringUtil.deriveKey(password + token);

        byte[] decryptedData = StringUtil.decrypt(StringUtil.decode(extended), key);
        extended = new String(decryptedData);

        // tokenize and store
        CharTokenizer strtk = new CharTokenizer(extended, "&");
        
        String sessionId = null;
        String nvt = null;
        String currency = null;
        String version = null;
        
        while (strtk.hasMoreTokens())
        {
            extended = strtk.nextToken();

            if (extended.startsWith("")) sessionId = extended.substring(extended.indexOf("=") + 1);
            else if (extended.startsWith("")) nvt = extended.substring(extended.indexOf("=") + 1);
            else if (extended.startsWith("")) currency = extended.substring(extended.indexOf("=") + 1);
            else if (extended.startsWith("")) version = extended.substring(extended.indexOf("=") + 1);
        }
        
        // pass received data to MunduSMS
        MunduSMS.setAppValues((String) objectArray[0], // register number
            (String) objectArray[1], // register pwd
            sessionId,
            nvt,
            currency,
            version,
            token
        );

        AppController.hideBusy();
        MunduSMS.onLoginSuccess();
    }
    
    /**
     * Same steps as handleLoginResponse, reached for first-stage login replies with status 1 or 2.
     * A status 18 reply returns here without showing anything, because 18 is below 21.
     */
    private static void handleRegisterResponse(int statusCode, String header, String extended, String token, Object[] objectArray)
    {
        if (statusCode != 1 &&
        	statusCode != 2)
        {
            if (statusCode >= 21) MunduSMS.showDescriptionString(header);
            return; // fail silently
        }

        // drop the trailing 10 characters
        extended = extended.substring(0, extended.length() - 6 - 4);

        /* args: {"phone num", "password"} */
        String password = (String) objectArray[1];

        // get key from password & token
        String key = StringUtil.deriveKey(password + token);
        
        byte[] decryptedData = StringUtil.decrypt(StringUtil.decode(extended), key);
        extended = new String(decryptedData);

        // tokenize and store
        CharTokenizer strtk = new CharTokenizer(extended, "&");
        
        String sessionId = null;
        String nvt = null;
        String currency = null;
        String version = null;
        
        while (strtk.hasMoreTokens())
        {
            extended = strtk.nextToken();

            if (extended.startsWith("")) sessionId = extended.substring(extended.indexOf("=") + 1);
            else if (extended.startsWith("")) nvt = extended.substring(extended.indexOf("=") + 1);
            else if (extended.startsWith("")) currency = extended.substring(extended.indexOf("=") + 1);
            else if (extended.startsWith("")) version = extended.substring(extended.indexOf("=") + 1);
        }
        
        // pass received data to MunduSMS
        MunduSMS.setAppValues((String) objectArray[0], // register number
            (String) objectArray[1], // register pwd
            sessionId,
            nvt,
            currency,
            version,
            token
        );

        AppController.hideBusy();
        MunduSMS.onLoginSuccess();
    }

    /**
     * Builds the update-check URL with a random number and starts a type 6 task with no args. It
     * does not read or set busy.
     */
    private static void sendHeartbeat()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(AppResources.updateCheckUrl);
        buf.append(StringUtil.randomNumber());
        currentRequest = new HttpTask(lock, (byte) 6);
        currentRequest.fetch(buf.toString(), null);
        buf.delete(0, buf.length());
    }
    
    /**
     * Under the lock, takes the first type/argument pair only when the queue is non-empty and busy
     * is clear. The queue is nulled once it is empty. The call to sendRequest happens after the
     * lock is released and checks busy again, so a pair that loses a race is re-queued at the end,
     * or dropped for types 4 and 9.
     */
    private static void processNextQueued()
    {
        boolean requestReady = false;
        int requestType = 0;
        Object[] args = null;
        
        synchronized (lock)
        {
            if (queue != null && queue.size() > 0)
            {
                if (!busy)
                {
                    requestReady = true;
                    requestType = Integer.parseInt( queue.elementAt(0).toString() );
                    args = (Object[]) queue.elementAt(1);
                    queue.removeElementAt(0);
                    queue.removeElementAt(0);
                }
                
                if (queue.isEmpty()) queue = null;
            }
        }
        
        // invoke if not pending another request
        if (requestReady)
        {
            sendRequest(requestType, args);
        }
    }

    /**
     * Hides the busy indicator, waits 300 ms and repaints before reporting. Any exception in that
     * first block is printed and swallowed, so the busy handling below always runs. Type 1 reports
     * all recipients as failed. Types 2, 3 and 8 pick a prefix text, while other types use the
     * message alone.
     */
    public final void logError(String message, Throwable e, int errorType, Object[] args)
    {
        String submsg = null;

        try
        {
            AppController.hideBusy();

            try { Thread.sleep(300); } catch (Exception ex) { ex.printStackTrace(); }
            AppController.mainCanvas.repaint();
            
            switch (errorType)
            {
                case 1:
                {
                    /* args: {Hashtable contacts, Vector failedMessages} */
                    Vector failed = collectRecipients( (Hashtable) args[0], (Vector) args[1] );
                    MunduSMS.onSMSDeliveryFailed(failed, message);
                    break;
                }
                case 2:
                {
                    submsg = "Failed to check balance.";
                    break;
                }
                case 3:
                {
                    submsg = "Failed to transfer balance.";
                    break;
                }
                case 8:
                {
                    submsg = "Failed to invite friend.";
                    break;
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        
        // A missing connection or a security denial discards the whole queue with a notice and
        // leaves it unprocessed. A null cause, as sent by sendSmsRequest, takes the generic branch
        // instead.
        if (e instanceof ConnectionNotFoundException ||
            e instanceof SecurityException)
        {
            if (errorType != 1)
            {
                MunduSMS.onError(message);
            }
            
            synchronized (lock)
            {
                if (queue != null && queue.size() > 0)
                {
                    // prepare to remove queued requests
                    if (queue.size() > 0)
                    {
                        queue.removeAllElements();
                        queue = null;
                        
                        // inform user of irregularity
                        MunduSMS.onError("One or more queued requests will be cancelled.");
                    }
                }
                
                // task is now ready for next request
                busy = false;
            }
        } else
        {
            // inform user of generic fail
            if (errorType != 1)
            {
                if (submsg == null)
                    MunduSMS.onError(message);
                else
                    MunduSMS.onError(submsg.concat(message));
            }
            
            synchronized (lock)
            {
                busy = false;
            }
            
            // process other requests since error isn't fatal
            processNextQueued();
        }
    }
    
    /**
     * Package-level access to the token taken from the latest parsed reply.
     */
    static void setToken(String token)
    {
        ServerRequestHandler.token = token;
    }
    
    static String getToken()
    {
        return ServerRequestHandler.token;
    }

    /**
     * Replays the last started non-login request with its original arguments. Because it goes
     * through sendRequest, the request is queued when another one is in flight. Before any request
     * has been remembered, the type is 0 and the arguments are null.
     */
    public static void resendLast()
    {
        sendRequest(pendingRequestType, pendingArgs);
    }
}
