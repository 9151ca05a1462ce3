/*
 * Renders the about screen into one off-screen image and shows it as the application's prompt
 * screen with a one-item menu. showDialogResult first calls loadAboutScreen, which draws an icon,
 * a logo and wrapped text onto a bitmap. It puts that bitmap, as a single item, into the prompt
 * screen held by AppController, creating that screen as a new AboutScreen the first time. Because
 * the prompt screen is shared through AppController, each call clears and refills the same screen.
 * Menu commands go through commandAction to AppController.instance, and onShow lets the recorded
 * parent screen react.
 */
package retail.com.geodesic.controller;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AccountScreen;
import unnamed.AppResources;
import unnamed.BaseItem;
import unnamed.CommandHandler;
import unnamed.FormCanvas;
import unnamed.Menu;
import unnamed.MainMenuScreen;
import unnamed.TextItem;
import unnamed.VContainer;

final class AboutScreen extends VContainer implements CommandHandler
{

	/**
	 * Controller whose prompt screen this class reads and replaces through AppController's static
	 * accessors.
	 */
	private final AppController ui;

	/**
	 * Creates a new about screen.
	 * 
	 * @param type unused
	 */
	private AboutScreen(AppController controller, final byte type)
	{
		ui = controller;
	}

	/**
	 * Draws the about screen and shows it in the prompt screen.
	 * 
	 * @param nextScreen parent screen
	 * @param msg optional message drawn below the web address
	 * @param format 2 for a "Back" menu, 1 for an "OK" menu
	 */
	public final void showDialogResult(final VContainer nextScreen, final String msg, final byte format)
	{
		loadAboutScreen(msg, format);

		// loadAboutScreen catches its own exceptions, so the prompt screen can still be null here
		// if drawing failed before one was created; in that case nothing is shown.
		if (AppController.getPromptScreen(ui) != null)
		{
			Menu dmenu = new Menu(null);
			// Any format other than 1 or 2 leaves the menu empty.
			if (format == 2)
			{
				dmenu.addItem("Back");
			}
			else if (format == 1)
			{
				dmenu.addItem("OK");
			}

			// This object is the menu's handler, so the chosen label reaches commandAction below.
			AppController.getPromptScreen(ui).setMenu(dmenu, this);

			// onShow reads this parent to decide which screen's showAbout runs.
			AppController.getPromptScreen(ui).setParent(nextScreen);

			ui.showScreen(AppController.getPromptScreen(ui));
			// Runs after the screen switch, and nothing in this class turns the suppression back
			// off.
			AppController.mainCanvas.setAlertsSuppressed(true);
		}
	}

	/**
	 * Draws the about screen to a bitmap and adds it to the prompt screen.
	 */
	private VContainer loadAboutScreen(String message, byte format)
	{
		try
		{
			int scrnHt = (FormCanvas.height);
			int scrnWdth = FormCanvas.width;
			Image aboutImage = javax.microedition.lcdui.Image.createImage(FormCanvas.width, scrnHt);
			Graphics g = aboutImage.getGraphics();

			// The margin is one twenty-fifth of the shorter side, so a 240x320 canvas gives 240 /
			// 25 = 9, which lifts the logo 9 pixels above the bottom edge.
			int border = (scrnWdth > scrnHt ? scrnHt : scrnWdth) / 25;
			int scrnHeight = scrnHt;
			int scrnWidth = scrnWdth;
			// The icon centre starts one sixth of the way down, minus 5: 320 / 6 - 5 = 48.
			int y = (scrnHt / 6) - 5;

			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(0x00000000);
			// The whole bitmap is filled black before anything is drawn on it.
			g.fillRect(0, 0, (FormCanvas.width), (FormCanvas.height));

			// If half the icon would cross the top edge, it is centred at half its height so its
			// top sits at 0; a 120-pixel icon at y 48 moves to 60.
			if ((y - AppResources.iconAbout.getHeight() / 2) < 0)
			{
				y = AppResources.iconAbout.getHeight() / 2;
			}
			g.drawImage(AppResources.iconAbout, scrnWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);

			g.drawImage(AppResources.loadLogo(), scrnWdth / 2, (scrnHeight - border), Graphics.BOTTOM | Graphics.HCENTER);
			g.setFont(AppResources.smallFont);
			int yline = 0;
			// Text starts just above the one-third line for format 2 and just below it for format
			// 1; on a 320-pixel canvas that is 106 minus the font height, or 112, and any other
			// format starts at 0.
			if (format == 2)
			{
				yline = (scrnHeight / 3) - (FormCanvas.fontHeight);
			}
			else if (format == 1)
			{
				yline = (scrnHeight / 3) + 6;
			}
			String headerText = AppResources.versionText;
            if (headerText != null)
            {
                // Each drawWrapped call receives the current yline, and its result becomes the
                // start of the next block, so the blocks stack downward: version text, the fixed
                // string, the message, then the stored token text. Lines wrap at 25 pixels less
                // than the screen width.
                yline = BaseItem.drawWrapped(g,
                                      BaseItem.wrapText(headerText, scrnWidth - 25, 0,
                                               AppResources.smallFont),
                                      0,
                                      -1,
                                      yline, AppResources.smallFont, Integer.parseInt("ffffff", 16), AppResources.smallFont.getHeight());
            }

			String text = "www.messenger.example";

            yline = BaseItem.drawWrapped(g,
                                 BaseItem.wrapText(text, scrnWidth - 25, 0,
                                          AppResources.smallFont),
                                 0,
                                 -1,
                                 yline, AppResources.smallFont, Integer.parseInt("ffffff", 16), AppResources.smallFont.getHeight());
            if (message != null)
            {
                yline = BaseItem.drawWrapped(g,
                                      BaseItem.wrapText(message, scrnWidth - 25, 0,
                                               AppResources.smallFont),
                                      0,
                                      -1,
                                      yline, AppResources.smallFont, Integer.parseInt("ffffff", 16), AppResources.smallFont.getHeight());
            }
			String loginInfoText = AppResources.authToken;
			g.setColor(0xAF0000);
            // Null, empty or whitespace-only text is skipped.
            if ((loginInfoText != null) && (!loginInfoText.trim().equals("")))
            {
                yline = BaseItem.drawWrapped(g,
                                      BaseItem.wrapText(loginInfoText, scrnWidth - 25, 0,
                                               AppResources.smallFont),
                                      0,
                                      -1,
                                      yline, AppResources.smallFont, Integer.parseInt("ffffff", 16), AppResources.smallFont.getHeight());
            }

			// The prompt screen is created once as another AboutScreen and reused afterwards;
			// clearItems empties it so items from an earlier call do not pile up.
			if (AppController.getPromptScreen(ui) == null)
			{
				AppController.setPromptScreen(ui, new AboutScreen(ui, (byte) 0));
			}
			else
			{
				AppController.getPromptScreen(ui).clearItems();
			}
			AppController.getPromptScreen(ui).clearTitle(null);
			// The whole drawing becomes one item at the top-left, so the screen's content is the
			// bitmap alone.
			TextItem item = new TextItem(aboutImage, AppController.mainCanvas);
			item.setPosition(0, 0);
			AppController.getPromptScreen(ui).addItem(item);
		}
		catch(Exception ex)
		{
			System.out.println("Exception In loadAboutScreen " + ex.getMessage());
			ex.printStackTrace();
		}
		// Callers use the filled prompt screen, not the returned value.
		return null;
	}

	/**
	 * Lets the parent recorded by showDialogResult react. A parent that is neither an
	 * AccountScreen nor a MainMenuScreen gets no call, and the prompt screen must already exist.
	 */
	public final void onShow()
	{
		VContainer parent = AppController.getPromptScreen(ui).getParent();
		if (parent instanceof AccountScreen)
		{
			((AccountScreen) AppController.getPromptScreen(ui).getParent()).showAbout();
		}
		else if (parent instanceof MainMenuScreen)
		{
			((MainMenuScreen) AppController.getPromptScreen(ui).getParent()).showAbout();
		}
	}

	/**
	 * Forwards every menu command unchanged to the controller singleton.
	 */
	public final void commandAction(final byte command, final String label, final byte screenNo, final Vector itemsVector)
	{
		AppController.instance.commandAction(command, label, screenNo, itemsVector);
	}

	/**
	 * Package constructor used by loadAboutScreen to create the shared prompt screen; it passes 0
	 * to the private constructor.
	 */
	AboutScreen(AppController controller)
	{
		this(controller, (byte) 0);
	}
}
