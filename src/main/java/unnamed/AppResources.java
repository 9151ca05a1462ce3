/*
 * Holds the application's shared static state: configuration strings, server endpoint URLs, menu
 * icons and two fonts, which other classes read and write directly. loadImages fills the icon
 * fields from ImageLoader by index and picks a logo by screen height. buildUrls derives each
 * endpoint from serverUrl and, for the web pages, from regionCode, so both must be set before it
 * runs. loadLogo returns a separate height-dependent image without storing it in any field.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class AppResources {
    /**
     * Copied once when the class initializes, so later changes to Separators.appName do not reach
     * this field.
     */
    public static String appName = Separators.appName;
    public static String regionCode;
    public static String appVersion;
    public static String versionText = "";
    public static String buildId;
    public static String platformId;
    public static String serverUrl;
    public static String countryPrefix = "03";
    public static String authToken = "";
    
    public static Image iconCheckBalance;
    public static Image iconCompose;
    public static Image iconSchedule;
    public static Image iconViewSchedules;
    public static Image iconDrafts;
    public static Image iconDraft;
    public static Image iconSentSms;
    public static Image iconFailed;
    public static Image iconPending;
    public static Image iconDelivered;
    public static Image iconAbout;
    public static Image iconTransferBalance;
    public static Image iconManageContacts;
    public static Image iconMobile;
    public static Image iconHome;
    public static Image iconWork;
    public static Image iconLogo;

    /**
     * Both fonts are small monospace faces, one plain and one bold, created once at class load and
     * shared as constants.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    /**
     * MainMenuScreen adds the Manage Contacts entry only while this flag is false.
     */
    public static boolean contactsEnabled = true;
    public static String lastError = "";
    public static final char[] specialChars = {'+', '.', '@', '-', '_', ',', '\'', '?', '!', '\"', '(', ')', '/', ':', ';', '&', '%', '*', '=', '<', '>', '$', '[', ']', '{', '}', '\\', '~', '^', '#', '|'};
    public static boolean startedOnCompose = false;
    public static boolean updating = false;
    public static String balanceUrl;
    public static String transferBalanceUrl;
    public static String subscribeUrl;
    public static String registerUrl;
    public static String customRegisterUrl;
    public static String sendMessageUrl;
    public static String updateCheckUrl;
    public static String changePasswordUrl;
    public static String inviteUrl;
    public static String forgotPasswordUrl;
    public static String eulaUrl;
    public static String addScheduleUrl;
    public static String scheduleListUrl;
    public static String scheduleWapUrl;
    public static String buyCreditsUrl;
    public static String buyCreditsIntUrl;
    
    /**
     * All loads sit in one try block. If any loadImage call throws, the fields after it keep their
     * previous values (null on a first run), and the stack trace is printed instead of the error
     * propagating. FormCanvas.height must already be known, because it decides which logo is
     * loaded.
     */
    public static void loadImages() {
        try {
            iconCheckBalance = ImageLoader.loadImage(3);
            iconCompose = ImageLoader.loadImage(0);
            iconSchedule = ImageLoader.loadImage(16);
            
            iconViewSchedules = ImageLoader.loadImage(18);
            iconDrafts = ImageLoader.loadImage(1);
            iconDraft = ImageLoader.loadImage(2);
            iconSentSms = ImageLoader.loadImage(5);
            iconFailed = ImageLoader.loadImage(6);
            iconPending = ImageLoader.loadImage(7);
            iconDelivered = ImageLoader.loadImage(8);
            iconAbout = ImageLoader.loadImage(15);
            iconTransferBalance = ImageLoader.loadImage(9);
            iconManageContacts = ImageLoader.loadImage(4);
            iconMobile = ImageLoader.loadImage(14);
            iconHome = ImageLoader.loadImage(12);
            iconWork = ImageLoader.loadImage(19);
            // screens at least 240 high get the launcher image as logo
            if(FormCanvas.height >= 240) {
                iconLogo = Image.createImage("/img/default/launcher.png");
            } else {
               iconLogo = ImageLoader.loadImage(17);
            }
            
        } catch (Exception ex) {ex.printStackTrace();}

    }

     /**
      * Requires serverUrl and regionCode to be set first: regionCode.equals throws on null, and
      * StringBuffer.append writes a null serverUrl as the text "null". Each API endpoint is
      * serverUrl followed by a path that ends in an empty query parameter, so callers append the
      * value. For example, a serverUrl with no trailing slash plus "/api/getBal.aspx?q=" gives
      * balanceUrl, while a trailing slash would produce a double slash.
      */
     public static void buildUrls() {
        String cgiPostfix = "/api/login.aspx?q=";
        String loginUrl = new StringBuffer().append(serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/getBal.aspx?q=";
         AppResources.balanceUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/trfBal.aspx?q=";
         AppResources.transferBalanceUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/sub.aspx?q=";
        AppResources.subscribeUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/reg.aspx?q=";
        AppResources.registerUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/creg.aspx?q=";
        AppResources.customRegisterUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/sendMsg.aspx?q=";
        AppResources.sendMessageUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        // The update check takes its value through a v parameter instead of the q parameter used
        // by the other endpoints.
        cgiPostfix = "/api/chkUpg.aspx?v=";
         AppResources.updateCheckUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/chngPwd.aspx?q=";
         AppResources.changePasswordUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/inv.aspx?q=";
         AppResources.inviteUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/addSchedule.aspx?q=";
         AppResources.addScheduleUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

        cgiPostfix = "/api/wapSchedule.aspx?q=";
         AppResources.scheduleListUrl = new StringBuffer().append(AppResources.serverUrl).
                append(cgiPostfix).toString();

       // Region S builds the five web-page URLs from serverUrl under /wap, and region L uses fixed
       // absolute addresses. Any other code leaves those five fields untouched, so they stay null
       // unless something else sets them.
       if(regionCode.equals("S")) {
           cgiPostfix = "/wap/frgtpwd.aspx?n=";
            AppResources.forgotPasswordUrl = new StringBuffer().append(AppResources.serverUrl).
                   append(cgiPostfix).toString();

           cgiPostfix = "/wap/eula.txt";
            AppResources.eulaUrl = new StringBuffer().append(AppResources.serverUrl).
                   append(cgiPostfix).toString();

           cgiPostfix = "/wap/wapscheduling.aspx?s=";
            AppResources.scheduleWapUrl = new StringBuffer().append(AppResources.serverUrl).
                   append(cgiPostfix).toString();

           // The two buy pages differ only in the q value, ind versus int.
           cgiPostfix = "/wap/buy.aspx?q=ind";
            AppResources.buyCreditsUrl = new StringBuffer().append(AppResources.serverUrl).
                   append(cgiPostfix).toString();

           cgiPostfix = "/wap/buy.aspx?q=int";
            AppResources.buyCreditsIntUrl = new StringBuffer().append(AppResources.serverUrl).
                   append(cgiPostfix).toString();
       } else if(regionCode.equals("L")) {
           AppResources.forgotPasswordUrl = "http://m.textservice.example/frgtpwd.aspx?n=";
            AppResources.eulaUrl = "http://m.textservice.example/eula.txt";
            AppResources.scheduleWapUrl = "http://m.textservice.example/wapscheduling.aspx?s=";
            AppResources.buyCreditsUrl = "http://m.textservice.example/buy.aspx?q=ind";
            AppResources.buyCreditsIntUrl = "http://m.textservice.example/buy.aspx?q=int";
       }

    }

    /**
     * Screens 160 pixels high or less get one image index and taller screens get another. Any
     * exception yields null, so callers must handle a missing logo. Nothing is kept here, so each
     * call asks ImageLoader again.
     */
    public static Image loadLogo() {
        try {
            if(FormCanvas.height <= 160) {
              return ImageLoader.loadImage(11);
            } else {
              return ImageLoader.loadImage(10);
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
