/*
 * Drives a shared Pharo client for leaderboard, score submission, start screen and in-app purchase
 * commands. createScreen maps a command to actionType and registers this object as the static
 * instance only when the command is recognised. initPharo creates the static client once and wires
 * PharoCallbacks, which set running and deliver results. onOpen starts the action and, when
 * nothing started, shows doneViewId at once. While running, painting and keys go to the client,
 * and purchase results go to the Inventory with the item matched in onOpen.
 */
package app.game.engine.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.game.engine.view.DataHandler;
import app.game.engine.view.TqpLeaderboard;
import app.menu.pharo.PharoClient;
import app.menu.pharo.PharoProduct;
import app.xml.parser.XmlDocument;

public final class PharoScreen implements Screen {
    /**
     * Set by the onStart and onEnd callbacks, and gates paint and key forwarding.
     */
    boolean running;
    /**
     * From createScreen: -1 is no command, 0 leaderboard, 1 start, 2 in-app purchase, 3 score
     * submission.
     */
    int actionType;
    /**
     * The view shown when the action ends, or at once when it fails to start.
     */
    int doneViewId;

    // Instance of this
    private static PharoScreen instance;
    
    //Instanec of PharoClient
    private static PharoClient pharoClient;

    //Callback handler
    private static PharoCallbacks callbacks;
    
    //Datahandler
    private static HighScoreHandler dataHandler;
    
    /**
     * Offset obrazovky.
     */
    private int offsetX, offsetY;
    
    public PharoScreen() {
        this.running = false;
    }

    
    /**
     * Returns true whether or not the client could be created. When PharoClient.create gives null,
     * no listeners are set and the next call tries again.
     */
    protected final boolean initPharo() {
		// Load the Pharo class
		if (PharoScreen.pharoClient == null) {
			PharoScreen.pharoClient = PharoClient.create(AppContext.midlet, 1);
		
			// Create new event handler object
			if (PharoScreen.pharoClient != null) {
				PharoScreen.callbacks = new PharoCallbacks(this);
				PharoScreen.pharoClient.setListener(PharoScreen.callbacks);
				PharoScreen.pharoClient.setEventListener(PharoScreen.callbacks);
				PharoScreen.pharoClient.setSize(AppContext.screenWidth, AppContext.screenHeight);
			}
		}
		return true;
	}
    
    /**
     * Shutdown pharo system.
     */
    protected static void shutdownPharo() {
    	// Only the listener is removed. pharoClient is kept, so a later initPharo will not create
    	// it again.
    	if (pharoClient != null && callbacks != null) {
    		pharoClient.removeListener(callbacks);
    		callbacks = null;
    	}
    }

    /**
	 * Vytvori screen.
	 */
	protected final Screen createScreen(String cmd) {
		// Check what to do
        this.actionType = -1;
        // Cleared first, so that for an unknown command the callbacks find no screen to act on.
        PharoScreen.instance = null;
        this.running = false;
        this.matchedProduct = null;
        this.matchedInventoryItem = null;
        
        if (cmd.compareTo("pharo.lc.lb") == 0)
        	actionType = 0;
        else if (cmd.compareTo("pharo.lc.submitscore") == 0)
        	actionType = 3;
        else if (cmd.compareTo("pharo.lc.start") == 0)
        	actionType = 1;
        else if (cmd.compareTo("pharo.lc.iap") == 0)
        	actionType = 2;
        
        // Has some command ?
    	if (this.actionType != -1) {
    		PharoScreen.instance = this;
    		return this;
    	}

		return null;
	}
    
    
    /**
     * Vraci instanci pharo screen objektu.
     * 
     * @return
     */
    static PharoScreen getInstance() {
    	return instance;
    }
    
    /**
     * Vraci instanci pharo clientu.
     * 
     * @return
     */
    static PharoClient getPharoClient() {
    	return PharoScreen.pharoClient;
    }

    /**
     * Pokusi se vytvorit datahandler.
     */
	protected final DataHandler createDataHandler(String id) {
		//Pharo highscore
		HighScoreHandler result = null;
		// One handler is shared, made on the first "tqp.data-handler" request. Every other id gets
		// null.
		if (id.compareTo("tqp.data-handler") == 0) {
			if (dataHandler == null)
				dataHandler = new HighScoreHandler(this);
			result = dataHandler;
		}
		return result;
	}

    /**
     * Called on open.
     */
    public final void onOpen(int px, int py, XmlDocument x, boolean b) {
    	//Indikace stavu actiongu
		AppContext.setScreenActive(true);
		
		// Zda byla akce spustena
		boolean started = false;	

		//See what to do on end
    	doneViewId = AppContext.getParam(x, "view-done", AppContext.NO_VIEW);
    	
		// Without a client, started stays false and the done view is shown immediately.
		if (pharoClient != null) {
    	try {
			// Run leaderboard
			if (actionType == 0) {
				TqpLeaderboard.clear();
				// The leaderboard action replaces the view-done parameter with the
				// "view.tqp.lbimpl" view.
				doneViewId = AppContext.findView("view.tqp.lbimpl");
				pharoClient.showLeaderboard();
				started = true;
			}
			
	    	// Post score
			if (actionType == 3) {
				//Invalidate last active marker
				matchedInventoryItem = null;
				AppContext.getStore();
				String score = AppContext.getParam(x,"score");
				String nn = AppContext.getParam(x,"nickname");
				
				if (nn != null && nn.length() > 0) {
					// Set nickname
					this.pharoClient.setNickname(nn);
					System.out.println("nn: " + nn + ", score: " + score);
				}
				
				// The nickname is set before parsing. A null or non-numeric score skips
				// submission, leaving started false, so the done view is shown.
				int points = 0;
				try {
					points = Integer.parseInt(score);
					this.pharoClient.submitScore(points, 1);
					started = true;
				} catch (Exception e) {
				}
			}
			
			// Run start screen
			if (actionType == 1) {	
				pharoClient.showStart();
				started = true;
			}
			
			// Run store screen.
			if (actionType == 4) {
				pharoClient.showStore();
				started = true;
			}
			
			// Run IAP screen.
			if (actionType == 2) {
				// status collects a text trace of the match, such as "iap vg-uid=X 0. tqp-id=Y",
				// ending with "*" below.
				status = "iap ";
				matchedInventoryItem = null;
				String vgid = AppContext.getParam(x, "vg-uid");
				if (vgid != null && vgid.length() > 0) {
					status += "vg-uid=" + vgid;
					Inventory store = AppContext.getStore();
					// Purchase happens only when a Pharo product id equals the inventory item id.
					// The first matching product wins.
					InventoryItem targetItem = store.findItem(vgid);
					if (targetItem != null) {
						// Get pharo products
						PharoProduct[] products = pharoClient.getProducts();
						if (products != null) {
							for (int i = 0; i < products.length; i++) {
								status += " " + i + ". ";
								PharoProduct p = products[i];
								if (p != null) {
									status += "tqp-id=" + p.getId();

									// Compare
									if (p.getId().compareTo(targetItem.getId()) == 0) {
										status += " match ";
										matchedProduct = p;
										matchedInventoryItem = targetItem;
										break;
									}
								}
							}
						}
						
						if (matchedProduct != null) {
							pharoClient.purchase(matchedProduct);
							started = true;
						}
					}
				}
			}
			// Pharo end
    	} catch (Exception e) {
			// Any failure marks the action as not started and sends the user to the right soft-key
			// target.
			status = e.getMessage();
			started = false;
			doneViewId = AppContext.getRightTarget();
		}
		}
		status += "*";
		
		// Check for failed
		if (!started)
			AppContext.showView(doneViewId, false);
    }

    private String status = "";
    
    /**
     * Only the first two values are stored, as offsets. The width and height arguments are not
     * kept.
     */
    public final void setBounds(int px, int py, int x, int y) {
    	//Store offsets
    	this.offsetX = px;
    	this.offsetY = py;
    }

    /**
     * Posun offsetu.
     */
    public final void onPointerDragged(int x, int y) {
    	// Adds the dragged values to the stored offsets.
    	this.offsetX += x;
    	this.offsetY += y;
    }

    /**
     * Renderuje pharo client.
     */
    public final void paint(Graphics graphics) {
    	if (running && pharoClient != null)
    		pharoClient.paint(graphics);
    }

    /**
     * Terminate called.
     */
    public final void onTerminate() {
    }

    /**
     * Hide called.
     */
    public final void onHidden(boolean b) {
    	AppContext.setScreenActive(false);
    }

    /**
     * Force close.
     */
    public final void onForceClose() {
    }

    /**
     * Skladane vysledky.
     */
    private String log = "";

    /**
     * On action.
     */
    public final void onAction() {
    }
    
    /**
     * Matched product.
     */
    private PharoProduct matchedProduct;
    private InventoryItem matchedInventoryItem;

    /**
     * Pressed.
     */
    public final void onKeyPressed(int code, int type) {
		// Direction and fire checks use the game-action type, while soft keys use the raw code.
		// The checks are independent, so one event can send more than one key value.
		if (!running || PharoScreen.pharoClient == null)
			return;

		if (type == Canvas.DOWN)
			PharoScreen.pharoClient.keyPressed(65);
		if (type == Canvas.UP)
			PharoScreen.pharoClient.keyPressed(64);
		if (type == Canvas.LEFT)
			PharoScreen.pharoClient.keyPressed(66);
		if (type == Canvas.RIGHT)
			PharoScreen.pharoClient.keyPressed(67);
		if (code == AppContext.leftSoftKey)
			PharoScreen.pharoClient.keyPressed(69);
		if (code == AppContext.rightSoftKey)
			PharoScreen.pharoClient.keyPressed(70);
		if (type == Canvas.FIRE)
			PharoScreen.pharoClient.keyPressed(68);
    }
    
    /**
     * Released.
     */
    public final void onKeyReleased(int code, int type) {
		// Each of these keys sends the same argument-less release.
		if (!running || PharoScreen.pharoClient == null)
			return;

		if (type == Canvas.DOWN)
			PharoScreen.pharoClient.keyReleased();
		if (type == Canvas.UP)
			PharoScreen.pharoClient.keyReleased();
		if (type == Canvas.LEFT)
			PharoScreen.pharoClient.keyReleased();
		if (type == Canvas.RIGHT)
			PharoScreen.pharoClient.keyReleased();
		if (code == AppContext.leftSoftKey)
			PharoScreen.pharoClient.keyReleased();
		if (code == AppContext.rightSoftKey)
			PharoScreen.pharoClient.keyReleased();
		if (type == Canvas.FIRE)
			PharoScreen.pharoClient.keyReleased();
    }

    /**
     * Zpracuje vysledek od pharo clientu.
     */
    public final void handleResult(int t) {
        // matchedInventoryItem is null unless a purchase matched in onOpen, and Inventory ignores
        // a result with a null item, even a paid one.
        log += t + ";";
        
        //Pass result with matched item
        AppContext.getStore().onPurchaseResult(t, matchedInventoryItem);
    }
}
