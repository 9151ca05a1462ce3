package unnamed;

/**
 * This class defines character sequence for an SMS along with its type, 
 * sender name, phone number, and time stamp.
 */

public final class Message {
  /**
   * Character sequence for the SMS. 
   */
  private String text; 

  /**
   * Type of message, e.g. read/unread, and received/sent.
   */
  private int type;

  /**
   * Name of the sender.
   */
  private String sender;
  
  /**
   * Phone number of the sender.
   */
  private String number;

  /**
   * Time stamp of when the SMS was received or sent, in milliseconds.
   */
  private long timestamp; 
  
  /**
   * Constructs an empty Message object.
   */
  public Message() {
  }
  
  /**
   * Constructs a Message object with the text, the date of receiving/sending,
   * and the type of the message.
   *
   * @param text Character sequence for the SMS.
   * @param timestamp Milliseconds since January 1, 1970, when the SMS was 
   *          received or sent.
   * @param type The type of the SMS, e.g. read/unread, and received/sent. 
   */
  public Message(String text, long timestamp, int type, String sender,
      String number) {
    // No argument is checked; nulls are stored as given.
    this.text = text;
    this.timestamp = timestamp;
    this.type = type;
    this.sender = sender; 
    this.number = number;
    // StringUtil's cache is cleared here and in setTimestamp, the two places a timestamp is set;
    // the other setters leave it.
    StringUtil.clearCache();
  }
  
  /**
   * Changes the content of an SMS. 
   * @param text Character sequence for the SMS. 
   */
  public final void setText(String text){
    this.text = text;
  }
  
  /**
   * Changes the type of the SMS: 0 delivered, 1 failed, 2 pending.
   * @param type The type of the SMS, e.g. read/unread, and received/sent. 
   */
  public final void setStatus(int type) {
    this.type = type;
  }
  
  /**
   * Sets the name of the sender of the SMS.
   * @param sender SMS sender's name.
   */
  public final void setSender(String sender) {
    this.sender = sender;
  }

  /** 
   * Sets the phone number of the sender.
   * @param number Sender's phone number.
   */  
  public final void setNumber(String number) {
    this.number = number;
  }
  
  /**
   * Sets the message time stamp.
   * @param timestamp Milliseconds since January 1, 1970.
   */
  public final void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    StringUtil.clearCache();
  }
  
  /**
   * Gets the character sequence for an SMS.
   * @return Local SMS message.
   */
  public final String getText() {
    return text; 
  }
  
  /**
   * Gets the time of when the message was received or sent.
   * If the message was received/sent the current day, the time is returned.
   * If message was received/sent some other day, the date is returned.
   * @return Message time or date, as <code>String</code>.
   */
  public final String getDate() {
    // 24 * 60 * 60 * 1000 ms. Integer division gives a day number counted from the epoch in UTC,
    // so "today" ends at UTC midnight, not local midnight. For example, 86,399,999 is day 0 and
    // 86,400,000 is day 1.
    final long a_day = 86400000;
    long currentTime = System.currentTimeMillis();
    if (currentTime / a_day == timestamp / a_day) {
      return StringUtil.formatTime(timestamp);
    } else {
      return StringUtil.formatDate(timestamp);
    }
  }

  /**
   * Returns the type of the message, e.g. read/unread, and received/sent.
   * @return Message type, as <code>int</code>.
   */
  public final int getType() {
    return type;
  } 

  /**
   * Gets the sender of the SMS.
   * @return Sender's name, as <code>String</code>.
   */
  public final String getSender() {
    return sender; 
  }

  public final String getName() {
    return sender;
  }
 
  /**
   * Gets the sender's phone number.
   * @return Sender's phone number, as <code>String</code>.
   */
  public final String getNumber() {
    return number;
  }
  
  /**
   * Gets the time stamp of the message. 
   * @return Milliseconds since January 1, 1970.
   */
  public final long getTimestamp() {
    return timestamp;
  }
}
