package app.game.engine.screens;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.xml.parser.XmlDocument;

/**
 * implementuje jednoduchý TextInput Screen.
 * Zobrazuje TextBox a po potvrzeni ulozi text do systemove promenne.
 */
public final class TextInputScreen implements Screen, CommandListener {

	/**
	 * Instance nickname formu.
	 */
	private TextBox nicknameField;
	
	/**
	 * Indikator zda byl stisknut ok.
	 */
	private boolean okPressed;
	
	/**
	 * Indikator zda byl stisknut cancel.
	 */
	private boolean cancelPressed;
	
	/**
	 * OK commnad.
	 */
	private Command okCommand;
	
	/**
	 * Cancel command for canel button.
	 */
	private Command cancelCommand;
	
	/**
	 * Stav obrazovky.
	 */
	private int state;
	
	/**
	 * Output system key.
	 */
	private String outputKey;
	
	/**
	 * Constructor.
	 */
	public TextInputScreen() {
		nicknameField = null;
		okCommand = null;
		cancelCommand = null;
		//Init states
		okPressed = false;
		cancelPressed = false;
		state = 0;
		outputKey = null;
	}
    
	/**
     * On action.
     */
    public final void onAction() {
		// States: 0 new, 1 editing the TextBox, 2 done. Presses are flagged and acted on only
		// here, in state 1.
		switch(state) {
			case 1: { //Editing
				if ( okPressed ) {
					okPressed = false;
					//Mark for done
					if (nicknameField != null && nicknameField.getString().compareTo("") != 0) {
						AppContext.putSetting(outputKey, nicknameField.getString(), true);
						nicknameField.setConstraints(TextField.ANY);
						
						AppContext.showView(AppContext.getLeftTarget());
						//Back to app
                        Display.getDisplay(AppContext.midlet).setCurrent(AppContext.midlet.getCanvas());
						state = 2;
					}
					break;
				}
				if ( cancelPressed ) {
					cancelPressed = false;
					//Mark for done
					nicknameField.setConstraints(TextField.ANY);
					AppContext.showView(AppContext.getRightTarget());
					
					//Back to app
	                Display.getDisplay(AppContext.midlet).setCurrent(AppContext.midlet.getCanvas());
					state = 2;
				}
			} break;
		}
	}

	/**
	 * On Hidden.
	 */
    public final void onHidden(boolean b) {
		nicknameField = null;
		AppContext.setScreenActive(false);
		BaseView d = AppContext.getCurrentView();
		d.textInputActive = false;
	}

	/**
	 * On opened.
	 * 
	 * @see Screen
	 */
	public final void onOpen(int px,int py, XmlDocument x, boolean b) {
		//Invalidate state-machine
		state = 0;
		okPressed = false;
		cancelPressed = false;
		
		//This is active
		AppContext.setScreenActive(true);
		BaseView d = AppContext.getCurrentView();
		d.textInputActive = true;
		
		//Current soft key labels
		String leftLabel = AppContext.getLeftLabel();
		String rightLabel = AppContext.getRightLabel();
		String title;
		//See what String is there as title
		title = AppContext.getParam(x, "ti-title");
		if (title == null)
			title = "";
		
		String content;
		//Get content of ti
		content = AppContext.getParam(x, "ti-content");
		if (content == null)
			content = "";
		
		//get constrains
		int maxSize = 255;
		try {
			String maxChars = AppContext.getParam(x, "ti-maxchars");
			// A missing or bad value keeps 255, and zero or negative values are also turned into
			// 255.
			maxSize = Integer.valueOf(maxChars);
		} catch (Exception ex) {
		}
		if (maxSize <= 0)
			maxSize = 255;
		// Unknown modes stay ANY.
		int inputMode = TextField.ANY;
		String mode = AppContext.getParam(x, "ti-inputmode");
		if (mode != null) {
			//See what to do
			mode = mode.toLowerCase();
			if (mode.compareTo("any") == 0)
				inputMode = TextField.ANY;
			else if (mode.compareTo("numeric") == 0)
				inputMode = TextField.NUMERIC;
			else if (mode.compareTo("phone") == 0)
				inputMode = TextField.PHONENUMBER;
		}
		
		//Key for result
		this.outputKey = AppContext.getParam(x, "ti-output");
		if (this.outputKey == null)
			this.outputKey = "";
		
		if (nicknameField == null) {
			this.nicknameField = new TextBox(title, content, maxSize, inputMode);
		} else {
			// Just refresh contents
			nicknameField.setTitle(title);
			nicknameField.setString(content);
			// setMaxSize runs before setString can meet a longer limit only if content fits the
			// old size; on refresh the new content is set first.
			nicknameField.setMaxSize(maxSize); //Nastaveni maxima
			nicknameField.setConstraints(inputMode); //Nastaveni vubec
		}
		
		// Create new Commands
		if (leftLabel != null && leftLabel.compareTo("") != 0)
			this.okCommand = new Command(leftLabel, Command.OK, 0);
		if (rightLabel != null && rightLabel.compareTo("") != 0)
			this.cancelCommand = new Command(rightLabel, Command.BACK, 1);
		
		if (this.nicknameField != null) {
			if (this.okCommand != null)
				this.nicknameField.addCommand(okCommand);
			if (this.cancelCommand != null)
				this.nicknameField.addCommand(cancelCommand);
			this.nicknameField.setCommandListener(this);
		}
		
		if (this.nicknameField != null) {
			Display.getDisplay(AppContext.midlet).setCurrent(nicknameField);
		}
		state = 1;
	}

	/**
	 * Only sets flags; the work happens on the next onAction.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == this.okCommand)
			this.okPressed = true;
		else if (c == this.cancelCommand)
			this.cancelPressed = true;
	}

	/**
	 * Nastaveni geometrie.
	 */
	public final void setBounds(int px, int py, int w, int h) {
		return;
	}

	public final void paint(Graphics g) {
		//Nothing to paint, TextBox is displayed
	}

	/**
	 * Press from Display.
	 */
	public final void onKeyPressed(int code, int type) {
		//Just flag-out
		if (code == AppContext.leftSoftKey)
			this.okPressed = true;
		if (code == AppContext.rightSoftKey)
			this.cancelPressed = true;
	}

	/**
	 * Released.
	 */
	public final void onKeyReleased(int code, int type) {
	}

	/**
	 * Pointer.
	 */
	public final void onPointerDragged(int x, int y) {
	}

	
	/**
	 * Terminate called.
	 */	
	public final void onTerminate() {
		//Not using
	}

	/**
	 * Force close.
	 */
    public final void onForceClose() {
        //Not using this
    }
}
