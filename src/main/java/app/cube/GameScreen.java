/*
 * Runs one level-based match-three board on top of Board. Taps or drags swap neighbouring tiles,
 * and update then clears runs of three and a vertical figure of types 4, 3 and 1, with optional
 * type 0 and type 2 pieces beside the middle. Types 5 to 7 are power pieces that activate sweeps
 * over the grid, and combine chains one power piece into another. Events of type 1 count removals
 * per tile type; a level ends when every count reaches killTarget, and the game ends when maxMoves
 * charged moves run out first. State goes through save and load in a fixed order, and autoSave
 * hands timed saves to a background UpdateTask guarded by the saving flag.
 */
package app.cube;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import app.game.engine.screens.AppContext;
import engine.app.core.base.Session;
import game.Board;
import game.Piece;

public final class GameScreen extends Board {

	/**
	 * Pause in milliseconds after each ordinary run is removed in update.
	 */
	private int pauseMs = 40;
	int pushVibration = 20;
	/**
	 * Pause before the special figure's cells are cleared in trySpecialMatch.
	 */
	private int dieDelay = 100;

	/**
	 * Pause before a type 5 power piece sweeps the board in activate.
	 */
	int comboDelay = 200;

	/**
	 * Static, so it is shared by every instance; init sets it to a third of the cell height once
	 * the board exists.
	 */
	static int stepSize = 4;
	static int cellMargin = 4;
	/**
	 * -1 means no tile is chosen, a cell index means the first tap of a two-tap swap is waiting,
	 * and -2 means a drag has already swapped, so the next onPress call only resets state.
	 */
	private int selected = -1;
	/**
	 * Displayed score, which paint moves toward Board's getScore a step per frame so the number
	 * counts up.
	 */
	private int score;
	/**
	 * Chain multiplier for spawnMove: it is set to 1 on every accepted swap and raised after each
	 * award, so one cascade pays 1x, 2x, 3x and so on.
	 */
	private int moveCounter = 1;

	private boolean finished = false;

	private Image background;

	/**
	 * Copied from lastOutcome at the start of every update and used to pick endImage.
	 */
	int outcome;
	boolean hideEndImage;
	int level = 1;
	int movesUsed = 0;
	int maxMoves = 15;

	Image endImage;

	CubeBlock slidingPiece = null;

	Image effectImage;
	int effectCount;
	boolean levelComplete;

	/**
	 * Per-type removal counters, raised by type 1 events in onEvent, capped at killTarget in paint
	 * and zeroed by nextLevel.
	 */
	private int killsType1;
	private int killsType4;
	private int killsType0;
	private int killsType2;
	private int killsType3;
	/**
	 * Removals needed of each counted type; nextLevel sets it to 5 times the level.
	 */
	private int killTarget = 5;

	/**
	 * Screen positions for the HUD; each default here is replaced in init by an integer setting
	 * keyed like "x.textbox".
	 */
	private int textboxX = 180;
	private int textboxY = 37;
	private int cheadX = 90;
	private int cheadY = 537 - 34;
	private int cleftX = 47;
	private int cleftY = 533;
	private int crightX = 133;
	private int crightY = 533;
	private int cbodyX = 47;
	private int cbodyY = 578;
	private int clegsX = 133;
	private int clegsY = 578;
	private int scoreX = 327;
	private int scoreY = 522;
	private int levelX = 327;
	private int levelY = 575;
	private int moveX = 26;
	private int moveY = 446;
	private int moveW = 307;
	private int moveH = 15;

	int levelCompleteY = 157;

	int nextKillX = 180;
	/**
	 * Worked out once at construction from the default levelCompleteY (116 + 157 = 273); init may
	 * later override either value on its own.
	 */
	int nextKillY = 116 + levelCompleteY;

	int gridX = 0;
	int gridY = 73;
	int gridW = AppContext.screenWidth;
	/**
	 * The grid defaults to a square the width of the screen.
	 */
	int gridH = gridW;

	/**
	 * The piece moved by the last accepted swap; onEvent fires a power piece on event 7 only when
	 * it sits at this piece's index.
	 */
	private CubeBlock lastZombie;
	boolean cancelled = false;

	/**
	 * Set by a drag swap attempt so that later drag-over calls do nothing until the release in
	 * onPress clears it.
	 */
	private boolean busy = false;

	/**
	 * Cost of the swap canSwap last accepted: 0 when a power piece leads the swap or the special
	 * figure forms, 1 when only ordinary runs form.
	 */
	private int moveCost;

	/**
	 * True only while canSwap tests a swap, so trySpecialMatch reports a figure without clearing
	 * it.
	 */
	boolean simulating = false;

	boolean adAfterLevel = AppContext.getString("view.ad-level").length() > 0;

	private boolean idle = true;

	int lastOutcome = -1;

	/**
	 * One cached player; soundId records which effect it was built for.
	 */
	private Player sound = null;
	private int soundId;

	/**
	 * Set under the lock before a background save thread starts; forced saves and waitForSave poll
	 * it once a second until it is clear.
	 */
	boolean saving = false;
	/**
	 * Timed saves compare against this time and are skipped until 10000 ms have passed since it
	 * was set.
	 */
	long saveTime = 0;

	/**
	 * Board builds each cell through this factory, so every piece is a CubeBlock and the casts
	 * below hold.
	 */
	public final Piece createTile() {
		return new CubeBlock(this);
	}

	/**
	 * On screens narrower than 360 pixels, any font name containing "green" becomes "small", so
	 * paint's layoutFor("green") draws in the small font at a width of 240.
	 */
	public static boolean layoutFor(String s) {

		if (AppContext.screenWidth < 360 && s.indexOf("green") >= 0) {
			s = "small";
		}

		return Board.setFont(s);
	}
	

	/**
	 * Order matters here: the grid geometry is copied into Board before newBoard or loadGame runs,
	 * and stepSize is taken after, once cellHeight exists.
	 */
	public final void init() {

		cancelled = false;

		// load required resources
		endImage = AppContext.loadImage("/die_bezombied.png");
		effectImage = null;
		hideEndImage = false;
		effectCount = 1;
		levelComplete = false;

		AppContext.setMenu("$menu");
		AppContext.setView(AppContext.findView("view.main"));

		textboxX = AppContext.getInt("x.textbox", textboxX);
		textboxY = AppContext.getInt("y.textbox", textboxY);
		cheadX = AppContext.getInt("x.chead", cheadX);
		cheadY = AppContext.getInt("y.chead", cheadY);
		cleftX = AppContext.getInt("x.cleft", cleftX);
		cleftY = AppContext.getInt("y.cleft", cleftY);
		crightX = AppContext.getInt("x.cright", crightX);
		crightY = AppContext.getInt("y.cright", crightY);
		cbodyX = AppContext.getInt("x.cbody", cbodyX);
		cbodyY = AppContext.getInt("y.cbody", cbodyY);
		clegsX = AppContext.getInt("x.clegs", clegsX);
		clegsY = AppContext.getInt("y.clegs", clegsY);
		scoreX = AppContext.getInt("x.score", scoreX);
		scoreY = AppContext.getInt("y.score", scoreY);
		levelX = AppContext.getInt("x.level", levelX);
		levelY = AppContext.getInt("y.level", levelY);
		moveX = AppContext.getInt("x.move", moveX);
		moveY = AppContext.getInt("y.move", moveY);
		moveW = AppContext.getInt("w.move", moveW);
		moveH = AppContext.getInt("h.move", moveH);

		levelCompleteY = AppContext.getInt("y.levelcompletebox", levelCompleteY);

		nextKillX = AppContext.getInt("x.nextkill", nextKillX);
		nextKillY = AppContext.getInt("y.nextkill", nextKillY);

		gridX = AppContext.getInt("x.grid", gridX);
		gridY = AppContext.getInt("y.grid", gridY);
		gridW = AppContext.getInt("w.grid", gridW);
		gridH = AppContext.getInt("h.grid", gridH);

		super.boardX = gridX;
		super.boardY = gridY;
		super.boardWidth = gridW;
		super.boardHeight = gridH;

		// Cell size for a new 8 by 8 board, e.g. 480 / 8 = 60 pixels.
		int s = super.boardWidth / 8;

		// are we resuming a game or starting a new game?
		super.setScore(0);
		// Reset before a possible load; load then sets score again from the restored Board score.
		score = super.getScore();
		finished = false;
		idle = true;
		// A non-empty "game.resume" setting, written by suspend, restores the saved game instead
		// of dealing a new board.
		if (AppContext.getStringOr("game.resume", "").length() > 0) {
			loadGame();
		} else {
			newBoard(8, 8, s);
		}

		stepSize = super.cellHeight / 3;

		background = AppContext.loadImage("/gamebg.png");

		layoutFor("numf");

		// Preloads the images that update, paint and the effect phases request later.
		AppContext.loadImage("/die_half.png");
		AppContext.loadImage("/die_part.png");
		AppContext.loadImage("/die_full.png");

		AppContext.loadImage("/level_3.png");
		AppContext.loadImage("/level_2.png");
		AppContext.loadImage("/level_1.png");

		AppContext.loadImage("/white1.png");
		AppContext.loadImage("/white2.png");
		AppContext.loadImage("/white3.png");
		AppContext.loadImage("/white4.png");

		AppContext.loadImage("/explode1.png");
		AppContext.loadImage("/explode2.png");
		AppContext.loadImage("/explode3.png");
		AppContext.loadImage("/explode4.png");

		AppContext.loadImage("/power_saw.png");
		AppContext.loadImage("/power_bomb.png");
		AppContext.loadImage("/power_gun.png");

		AppContext.loadImage("/dissolve1.png");
		AppContext.loadImage("/dissolve2.png");
		AppContext.loadImage("/dissolve3.png");
		AppContext.loadImage("/dissolve4.png");

	}

	/**
	 * Saves at once and marks the game resumable, but only while it is not finished; a finished
	 * game keeps the cleared setting that update wrote.
	 */
	public final void suspend() {
		if (!finished) {
			autoSave(true);
			AppContext.putSetting("game.resume", "true", true);
		}
	}

	/**
	 * Level 3 gives a target of 15 for each counted type.
	 */
	static int killTargetFor(int level) {
		return 5 * level;
	}

	/**
	 * Starts the next level: counters and moves used go back to zero and the target grows (level 2
	 * gives 10), while the score and maxMoves stay as they are.
	 */
	final void nextLevel() {

		effectImage = null;
		hideEndImage = false;
		effectCount = 1;

		finished = false;

		level++;
		killTarget = killTargetFor(level);
		killsType3 = 0;
		killsType1 = 0;
		killsType0 = 0;
		killsType2 = 0;
		killsType4 = 0;

		movesUsed = 0;

	}

	public final void paint(Graphics g) {

		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Board draws the tiles over the background, and the overlays below draw over the tiles.
		super.paint(g);

		if (slidingPiece != null) {
			slidingPiece.paintOverlay(g);
		}

		Piece p;
		// The pressed tile gets a white outer and a black inner outline, one pixel apart; they are
		// hidden once the level is complete or the game is finished.
		if ((p = pieceAt(pressedIndex())) != null && !levelComplete && !finished) {
			g.setColor(0xffffff);
			g.drawRect(cellX(p.getIndex()), cellY(p.getIndex()), super.cellWidth - 1, super.cellHeight - 1);
			g.setColor(0x000000);
			g.drawRect(cellX(p.getIndex()) + 1, cellY(p.getIndex()) + 1, super.cellWidth - 3,
					super.cellHeight - 3);
		}

		// The shown score closes the gap by 110, 10 or 1 per frame: from 0 toward 250 it goes 110,
		// 220, 230, 240, 241 and so on up to 250.
		if (score < getScore()) {
			if (score + 100 < getScore()) {
				score += 100;
			}
			if (score + 10 < getScore()) {
				score += 10;
			} else {
				score++;
			}
		}

		// The red outline appears only for a real index, so the -1 and -2 marker values draw
		// nothing.
		if (selected >= 0) {
			g.setColor(0x00ff0000);
			g.drawRect(cellX(pieceAt(selected).getIndex()),
					cellY(pieceAt(selected).getIndex()), super.cellWidth - 1, super.cellHeight - 1);
		}

		layoutFor("small");

		// Capping the counters keeps the remaining counts drawn below from going negative.
		if (killsType4 > killTarget) {
			killsType4 = killTarget;
		}
		if (killsType3 > killTarget) {
			killsType3 = killTarget;
		}
		if (killsType0 > killTarget) {
			killsType0 = killTarget;
		}
		if (killsType2 > killTarget) {
			killsType2 = killTarget;
		}
		if (killsType1 > killTarget) {
			killsType1 = killTarget;
		}

		drawNumber(g, killTarget - (killsType4), cheadX, cheadY,
				Graphics.HCENTER | Graphics.VCENTER);

		drawNumber(g, killTarget - (killsType0), cleftX, cleftY,
				Graphics.HCENTER | Graphics.VCENTER);

		drawNumber(g, killTarget - (killsType2), crightX, crightY,
				Graphics.HCENTER | Graphics.VCENTER);

		drawNumber(g, killTarget - (killsType3), cbodyX, cbodyY,
				Graphics.HCENTER | Graphics.VCENTER);

		drawNumber(g, killTarget - (killsType1), clegsX, clegsY,
				Graphics.HCENTER | Graphics.VCENTER);

		layoutFor("green");

		drawNumber(g, score, scoreX, scoreY, Graphics.RIGHT | Graphics.BOTTOM);

		drawNumber(g, level, levelX, levelY, Graphics.RIGHT | Graphics.BOTTOM);

		// w is the width of one move segment; dw covers the moves used and lw one segment more.
		// With moveW 307 and 15 moves, w is about 20.5, so 4 used moves give dw about 82 and lw
		// about 102.
		float w = ((float) moveW) / maxMoves;

		float lw = w + w * movesUsed;

		float dw = w * movesUsed;

		// Clips to the inside of the bar, one pixel in from each edge.
		AppContext.pushClip(g, moveX + 1, moveY + 1, moveW - 2, moveH - 2);

		if (!levelComplete) {
			// With one move left, the next segment blinks red instead of showing dark green.
			if (movesUsed == maxMoves - 1) {
				if (AppContext.blink()) {
					g.setColor(255, 0, 0);
					g.fillRect(moveX, moveY, (int) lw, moveH);
				}
			} else {

				g.setColor(0, 64, 0);
				g.fillRect(moveX, moveY, (int) lw, moveH);
			}
		}

		// The used part blinks bright green once the level is complete.
		if (levelComplete) {
			if (AppContext.blink()) {
				g.setColor(0, 255, 0);
			} else {
				g.setColor(0, 128, 0);
			}

		} else {
			g.setColor(0, 128, 0);
		}
		g.fillRect(moveX, moveY, (int) dw, moveH);

		AppContext.popClip(g);

		layoutFor("small");

		// Remaining moves: shown steadily after the game ends or while more than 5 are left,
		// blinking at 5 or fewer, and hidden at zero.
		int moveCount = maxMoves - movesUsed;

		if (moveCount > 0) {
			if (finished || levelComplete) {

				drawNumber(g, moveCount, (moveW / 2) + moveX, moveY + (moveH / 2),
						Graphics.HCENTER | Graphics.VCENTER);

			} else if (moveCount > 5) {

				drawNumber(g, moveCount, (moveW / 2) + moveX, moveY + (moveH / 2),
						Graphics.HCENTER | Graphics.VCENTER);

			} else if (AppContext.blink()) {

				drawNumber(g, moveCount, (moveW / 2) + moveX, moveY + (moveH / 2),
						Graphics.HCENTER | Graphics.VCENTER);

			}
		}

		paintAnimations();

		// The effect image is drawn effectCount times per frame.
		if (effectImage != null) {
			for (int i = 0; i < effectCount; i++) {
				drawEffect(g, effectImage);
			}
		}

		// The level-complete image is loaded on each blink-on frame. Otherwise endImage shows
		// steadily when outcome is -1 and blinks for other outcomes or when hideEndImage is set.
		if (levelComplete) {
			if (AppContext.blink()) {
				endImage = AppContext.loadImage("/levelcomplete.png");
				g
						.drawImage(endImage, textboxX, textboxY,
								Graphics.HCENTER | Graphics.VCENTER);
			}
		} else {
			if ((outcome != -1 && !AppContext.blink())
					|| endImage == null
					|| (hideEndImage && !AppContext.blink())) {
				// do nothing
			} else {
				g.drawImage(endImage, textboxX, textboxY, Graphics.HCENTER
						| Graphics.VCENTER);
			}
		}

		// flash the grid border red when few moves are left
		if (!finished && !levelComplete && (moveCount <= 5)
				&& AppContext.blink()) {
			// Three nested rectangles, fading from bright to dark red going inward.
			g.setColor(255, 0, 0);
			g.drawRect(gridX, gridY, gridW - 1, gridH - 1);
			g.setColor(196, 0, 0);
			g.drawRect(gridX + 1, gridY + 1, gridW - 3, gridH - 3);
			g.setColor(128, 0, 0);
			g.drawRect(gridX + 2, gridY + 2, gridW - 5, gridH - 5);
		}

	}

	/**
	 * Drag swap: the pressed tile trades places with the tile under the pointer, once per press,
	 * because busy stays set until onPress sees the release. Acceptance, costs and sounds follow
	 * the same steps as the two-tap swap in onPress.
	 */
	public final void onDragOver(Piece piece) {
		if (isLocked()) {
			return;
		}

		// swap the pressed tile with this tile

		int x = pressedIndex();
		if (!busy && x != -1 && piece.getIndex() != x) {
			busy = true;

			pieceAt(x).setSelected(false);
			piece.setSelected(false);

			if (canSwap(x, piece.getIndex())) {

				moveCounter = 1;

				// A type 6 piece dragged onto another power piece combines with it; dragged onto
				// an ordinary tile, it counts that tile as a removal and removes it before the
				// swap.
				if (pieceAt(x).getType() == 6) {
					if (piece.getType() >= 5) {
						combine(pieceAt(x), piece);
					} else {
						onEvent(1, piece);
						removeAt(piece.getIndex());
					}
				}

				// Taken before the swap, so this is the moving piece that onEvent later matches by
				// index.
				lastZombie = (CubeBlock) pieceAt(x);

				if (!isLocked()) {
					moveCounter = 1;
				}

				idle = false;
				swap(x, piece.getIndex());
				movesUsed += moveCost;
				if (moveCost == 1) {
					playSound(6);
				}
			} else {
				AppContext.playSound("snd.error");
			}

			// Makes the next onPress call only reset selected and busy.
			selected = -2;
		}
	}

	/**
	 * Accepts only orthogonal neighbours. Cells are swapped with swapCells to test the move and
	 * then swapped back, so the board is unchanged on return; moveCost is left for the caller to
	 * charge.
	 */
	private boolean canSwap(int first, int second) {

		boolean result = false;

		{
			// check if adjacent
			Piece neighbour;
			if (((neighbour = above(first)) != null && neighbour.getIndex() == second)
					|| ((neighbour = leftOf(first)) != null && neighbour.getIndex() == second)
					|| ((neighbour = rightOf(first)) != null && neighbour.getIndex() == second)
					|| ((neighbour = below(first)) != null && neighbour.getIndex() == second)) {

				moveCost = 0;

				// Two power pieces never swap; a power piece moving onto an ordinary tile is
				// accepted for free without a test.
				if (pieceAt(first).getType() >= 5 && pieceAt(second).getType() >= 5) {
					return false;
				} else if (pieceAt(first).getType() >= 5) {
					return true;
				}

				// simulate swap
				swapCells(first, second);

				simulating = true;
				// simulating makes trySpecialMatch only report whether a figure would form.
				result = checkMatch(first) || checkMatch(second);
				simulating = false;

				if (!result) {
					// check for runs of three or more
					if (verticalRun(first).length >= 3) {
						result = true;

					} else if (horizontalRun(first).length >= 3) {
						result = true;
					} else if (verticalRun(second).length >= 3) {
						result = true;
					} else if (horizontalRun(second).length >= 3) {
						result = true;
					}
					// An accepted swap that forms only ordinary runs costs one move; if no run
					// forms, false is returned and the cost is not charged.
					moveCost = 1;
				}

				swapCells(first, second);

			}
		}

		return result;
	}

	/**
	 * Two-tap swap: only releases act. The first release selects a tile, a second release on the
	 * same tile deselects it, and a release on another tile tries the swap.
	 */
	public final void onPress(Piece piece, boolean press) {

		if (isLocked()) {
			return;
		}

		// The release that ends a drag swap lands here and only resets state.
		if (selected == -2) {
			selected = -1;
			busy = false;
			return;
		}

		if (!press) {
			busy = false;
			if (selected != -1) {
				if (selected == piece.getIndex()) {
					setHighlighted(piece.getIndex(), false);
					selected = -1;
					return;
				}
				pieceAt(selected).setSelected(false);

				if (canSwap(selected, piece.getIndex())) {

					moveCounter = 1;

					if (pieceAt(selected).getType() == 6) {
						if (piece.getType() >= 5) {
							combine(pieceAt(selected), piece);
						} else {
							onEvent(1, piece);
							removeAt(piece.getIndex());
						}
					}

					lastZombie = (CubeBlock) pieceAt(selected);

					if (!isLocked()) {
						moveCounter = 1;
					}

					idle = false;
					swap(selected, piece.getIndex());
					movesUsed += moveCost;
					if (moveCost == 1) {
						playSound(6);
					}
				} else {
					AppContext.playSound("snd.error");
				}
				selected = -1;
			} else {
				selected = piece.getIndex();
				setHighlighted(piece.getIndex(), true);
			}
		}

	}

	/**
	 * Awards pts times the chain multiplier and shows it at the target; pts 10 with moveCounter 3
	 * adds 30 and leaves the counter at 4.
	 */
	void spawnMove(int pts, CubeBlock target) {
		int d = pts * moveCounter;
		new BonusPhase(this).start(d, target);
		addScore(d);
		moveCounter++;
	}

	/**
	 * Finds the head of a possible figure from a moved cell: a type 4 itself, a type 3 below a 4,
	 * a type 1 two below a 4 with a 3 between, or a type 0 or 2 beside a 3 that has a 4 above it.
	 * Other types give false.
	 */
	final boolean checkMatch(int i) {
		Piece piece = pieceAt(i), next;
		if (piece.getType() == 4) {
			return trySpecialMatch(i);
		} else if (piece.getType() == 0 && (next=rightOf(i)) != null
				&& next.getType() == 3&&(next=above(next.getIndex()))!=null&&next.getType()==4) {
			return trySpecialMatch(next.getIndex());
		} else if (piece.getType() == 2 && (next=leftOf(i)) != null
				&& next.getType() == 3&&(next=above(next.getIndex()))!=null&&next.getType()==4) {
			return trySpecialMatch(next.getIndex());
		} else if (piece.getType() == 1 && (next=above(i)) != null
				&& next.getType() == 3&&(next=above(next.getIndex()))!=null&&next.getType()==4) {
			return trySpecialMatch(next.getIndex());
		}else if (piece.getType() == 3 && (next=above(i)) != null
				&& next.getType() == 4) {
			return trySpecialMatch(next.getIndex());
		}
		return false;
	}

	/**
	 * The figure is a type 4, with a type 3 below it and a type 1 below that; a type 0 left of the
	 * middle and a type 2 right of it count as arms, and a neighbour of another type is dropped.
	 */
	private boolean trySpecialMatch(int i) {
		Piece body = null, legs = null, rightArm = null, leftArm = null;
		boolean formed = false, withBothArms = false, withArm = false;
		Piece head = pieceAt(i);

		if (head.getType() == 4 &&
				(body = below(i)) != null && body.getType() == 3&&
				(legs = below(body.getIndex())) != null && legs.getType() == 1) {
			formed = true;
			if ((leftArm = leftOf(body.getIndex())) != null && leftArm.getType() != 0) {
				leftArm = null;
			}
			if ((rightArm = rightOf(body.getIndex())) != null && rightArm.getType() != 2) {
				rightArm = null;
			}
			if (rightArm != null || leftArm != null) {
				withArm = true;
			}
			if (rightArm != null && leftArm != null) {
				withBothArms = true;
			}
		}

		// Real clears only: each figure cell is cleared and flagged, and the middle piece's
		// savedPower becomes 6 with no arm, 7 with one and 5 with both.
		if (formed && !simulating) {
			AppContext.delay(dieDelay);

			clearCell(i);
			((CubeBlock) head).isWhite = formed;
			((CubeBlock) head).withArm = withArm;
			((CubeBlock) head).withBothArms = withBothArms;

			clearCell(body.getIndex());
			((CubeBlock) body).isWhite = formed;
			((CubeBlock) body).withArm = withArm;
			((CubeBlock) body).withBothArms = withBothArms;
			((CubeBlock) body).savedPower = withArm?7:6;
			if(withBothArms){
				((CubeBlock) body).savedPower = 5;
			}
			clearCell(legs.getIndex());
			((CubeBlock) legs).isWhite = formed;
			((CubeBlock) legs).withArm = withArm;
			((CubeBlock) legs).withBothArms = withBothArms;
			if (leftArm != null) {
				clearCell(leftArm.getIndex());
				((CubeBlock) leftArm).isWhite = formed;
				((CubeBlock) leftArm).withArm = withArm;
				((CubeBlock) leftArm).withBothArms = withBothArms;
			}
			if (rightArm != null) {
				clearCell(rightArm.getIndex());
				((CubeBlock) rightArm).isWhite = formed;
				((CubeBlock) rightArm).withArm = withArm;
				((CubeBlock) rightArm).withBothArms = withBothArms;
			}
			// Awards 500, 80 or 50 at the middle piece, times the chain; a two-arm figure at
			// moveCounter 2 pays 1000.
			if (withBothArms) {
				spawnMove(500, (CubeBlock) body);
			} else if (withArm) {
				spawnMove(80, (CubeBlock) body);
			} else if (formed) {
				spawnMove(50, (CubeBlock) body);
			}
			playSound(4);
		}

		return formed;

	}

	/**
	 * Runs each tick after Board's own update: it ends a finished session once, picks the end
	 * image, removes matches, checks for a level end or game over, and schedules a save.
	 */
	public final void update() {

		outcome = lastOutcome;

		super.update();

		if (!cancelled) {
			if(finished){
				// cancelled keeps Session.finish from being called again on later ticks.
				cancelled = true;
				Session.finish();
			} else 
			if ((level == 1 || level == 2 || level == 4 || level == 6
					|| level == 8 || level == 10 || level == 15)
					&& killsType3 >= killTarget - 3
					&& killsType4 >= killTarget - 3
					&& killsType0 >= killTarget - 3
					&& killsType2 >= killTarget - 3
			) {

				if (killsType1 == killTarget) {

				}
			}			
		}

		// While the level is unwon, outcome -1, 1, 2 or 3 picks the matching end image; other
		// values keep the current one.
		if (!allKilled() && !finished) {

			if (outcome == -1) {
				endImage = AppContext.loadImage("/die_bezombied.png");
			} else if (outcome == 1) {
				endImage = AppContext.loadImage("/die_half.png");
			} else if (outcome == 2) {
				endImage = AppContext.loadImage("/die_part.png");
			} else if (outcome == 3) {
				endImage = AppContext.loadImage("/die_full.png");
			}

		}

		// Scans every cell while the board is not locked. Runs are found before trySpecialMatch
		// may clear cells; a cell in both a row and a column run is paid in each loop, and
		// horizontal runs are removed before vertical ones.
		if (!isLocked()) {
			for (int i = 0; i < cellCount(); i++) {

				int[] xA = horizontalRun(i);
				int[] yA = verticalRun(i);

				if (!trySpecialMatch(i)) {

					if (yA.length >= 3) {
						for (int j = 0; j < yA.length; j++) {
							if (!pieceAt(yA[j]).isRemoved()) {
								spawnMove(1, (CubeBlock) pieceAt(yA[j]));
							}
						}
					}

					if (xA.length >= 3) {
						for (int j = 0; j < xA.length; j++) {
							if (!pieceAt(xA[j]).isRemoved()) {
								spawnMove(1, (CubeBlock) pieceAt(xA[j]));
							}
						}
					}

					if (xA.length >= 3) {
						removeRun(xA);
						AppContext.delay(pauseMs);
					}
					if (yA.length >= 3) {
						removeRun(yA);
						AppContext.delay(pauseMs);
					}
				}

			}

			if (!isLocked()) {
				// The level ends only once every counter reaches the target and no pieces are
				// still settling.
				if (allKilled() && !isSettling()) {
					new LevelIntroPhase(this).enter();
				}

				// Game over: resuming is disabled, the shown score jumps to the final value, and
				// the method blocks until any background save ends before the cache store is
				// deleted.
				if (!isLocked() && movesUsed >= maxMoves && !allKilled()) {

					AppContext.putSetting("game.resume", "", true);
					AppContext.putSetting("game.no-resume", "true", true);

					finished = true;
					score = getScore();

					new GameOverPhase(this).enter();
					waitForSave();
				}
			}
			if (!isLocked() && !idle) {
				idle = true;
			}
		}

		// Timed background save, which autoSave throttles to one every 10 seconds.
		if (!finished) {
			autoSave(false);
		}

	}

	private boolean allKilled() {
		if (killsType3 >= killTarget && killsType1 >= killTarget
				&& killsType0 >= killTarget && killsType2 >= killTarget
				&& killsType4 >= killTarget) {
			return true;
		}
		return false;
	}

	/**
	 * Board state is written first; load must read these fields back in exactly this order.
	 */
	public final void save(DataOutputStream d) throws IOException {
		super.save(d);

		d.writeInt(selected);
		d.writeInt(moveCounter);
		d.writeInt(outcome);
		d.writeBoolean(hideEndImage);
		d.writeInt(level);
		d.writeInt(movesUsed);
		d.writeInt(maxMoves);
		d.writeInt(effectCount);
		d.writeBoolean(levelComplete);
		d.writeInt(killsType1);
		d.writeInt(killsType4);
		d.writeInt(killsType0);
		d.writeInt(killsType2);
		d.writeInt(killsType3);
		d.writeInt(killTarget);

	}

	public final void load(DataInputStream i) throws IOException {
		super.load(i);

		selected = i.readInt();
		moveCounter = i.readInt();
		// Taken from the restored Board score, so resuming does not count the score up again.
		score = super.getScore();
		outcome = i.readInt();
		hideEndImage = i.readBoolean();
		level = i.readInt();
		movesUsed = i.readInt();
		maxMoves = i.readInt();
		effectCount = i.readInt();
		levelComplete = i.readBoolean();
		killsType1 = i.readInt();
		killsType4 = i.readInt();
		killsType0 = i.readInt();
		killsType2 = i.readInt();
		killsType3 = i.readInt();
		killTarget = i.readInt();

	}

	/**
	 * Event 7 on a power piece at the last moved piece's cell fires that piece; event 1 counts a
	 * removal for types 0 to 4 only.
	 */
	public final void onEvent(int type, Piece piece) {

		super.onEvent(type, piece);

		if (type == 7 && piece.getType() >= 5 && piece.getIndex() == lastZombie.getIndex()) {
				activate(piece);
		}

		if (type == 1) {
			if (piece.getType() == 4) {
				killsType4++;
			}
			if (piece.getType() == 0) {
				killsType0++;
			}
			if (piece.getType() == 2) {
				killsType2++;
			}
			if (piece.getType() == 1) {
				killsType1++;
			}
			if (piece.getType() == 3) {
				killsType3++;
			}
		}
	}

	/**
	 * Returns early when either piece is null or piece2's state is not 0. A type 6 piece2 is only
	 * cleared; any other type is activated. A type 6 piece1 then gets a new variant: 103 and 104
	 * swap in row 7 and become 101 elsewhere, while 101 and 102 become 103 in columns up to 4 and
	 * 104 beyond.
	 */
	void combine(Piece piece1, Piece piece2) {
		if (piece1 == null || piece2 == null) {
			return;
		}
		if (piece2.getState() != 0) {
			return;
		}

		if (piece2.getType() == 6) {
			clearCell(piece2.getIndex());
		} else {
			activate(piece2);
		}

		if (piece1.getType() == 6) {
			if (piece1.getVariant() == 104 || piece1.getVariant() == 103) {
				piece1.reset();
				if (piece1.getIndex() / super.columns == 7) {
					if (piece1.getVariant() == 104) {
						setVariant(piece1.getIndex(), 103);
					} else {
						setVariant(piece1.getIndex(), 104);
					}
				} else {
					setVariant(piece1.getIndex(), 101);
				}
			} else if (piece1.getVariant() == 102 || piece1.getVariant() == 101) {
				piece1.reset();
				
				if (columnOf(piece1.getIndex()) <= 4) {
					setVariant(piece1.getIndex(), 103);
				} else {
					setVariant(piece1.getIndex(), 104);
				}
			}
		}
	}

	/**
	 * Fires a power piece by type, awarding 10 points times the chain for each ordinary cell it
	 * clears.
	 */
	private void activate(Piece piece) {
		if (piece.getType() == 5) {
			AppContext.delay(comboDelay);

			// Type 5 clears every cell of its partner's type, or type 4 when there is no partner;
			// a power-piece partner is combined instead, and type 4 is cleared.
			int p = -1, s = 4;
			if (piece.getPartner() >= 0) {
				p = piece.getPartner();
				s = this.pieceAt(p).getType();
			}
			if (s >= 5) {
				s = 4;
				combine(piece, pieceAt(p));
			}

			for (int i = 0; i < (cellCount()); i++) {
				Piece target = pieceAt(i);
				if (target.getType() == s) {
					target.setState(1);
					clearCell(target.getIndex());
					spawnMove(10, (CubeBlock) target);
				}
			}

			piece.reset();
			clearCell(piece.getIndex());

			playSound(2);
		}

		if (piece.getType() == 6) {
			// Type 6 sweeps away from its partner: a partner on the left gives 103 and a rightward
			// sweep, on the right 104 and leftward, below 102 and upward, above 101 and downward;
			// with no partner it sweeps right. Power pieces in the path are combined.
			int direction = 103;
			int p = -1;
			if ((p = piece.getPartner()) != -1) {

				Piece pl;
				if ((pl = leftOf(piece.getIndex())) != null && pl.getIndex() == p)
					direction = 103;
				if ((pl = rightOf(piece.getIndex())) != null && pl.getIndex() == p)
					direction = 104;
				if ((pl = below(piece.getIndex())) != null && pl.getIndex() == p)
					direction = 102;
				if ((pl = above(piece.getIndex())) != null && pl.getIndex() == p)
					direction = 101;

			}

			piece.setState(2);
			piece.reset();
			clearCell(piece.getIndex());

			if (direction == 103) {
				for (Piece z = rightOf(piece.getIndex()); z != null; z = rightOf(z.getIndex())) {
					if (z.getType() < 5) {
						z.setState(2);
						z.reset();
						clearCell(z.getIndex());
						spawnMove(10, (CubeBlock) z);
					} else {
						combine(piece, z);
					}
				}
			}

			if (direction == 104) {
				for (Piece v = leftOf(piece.getIndex()); v != null; v = leftOf(v.getIndex())) {
					if (v.getType() < 5) {
						v.setState(2);
						v.reset();
						clearCell(v.getIndex());
						spawnMove(10, (CubeBlock) v);
					} else {
						combine(piece, v);
					}
				}
			}

			if (direction == 102) {
				for (Piece vv = above(piece.getIndex()); vv != null; vv = above(vv
						.getIndex())) {
					if (vv.getType() < 5) {
						vv.setState(2);
						vv.reset();
						clearCell(vv.getIndex());
						spawnMove(10, (CubeBlock) vv);
					} else {
						combine(piece, vv);
					}
				}
			}

			if (direction == 101) {
				for (Piece vv = below(piece.getIndex()); vv != null; vv = below(vv
						.getIndex())) {
					if ( vv.getType() < 5) {
						vv.setState(2);
						vv.reset();
						clearCell(vv.getIndex());
						spawnMove(10, (CubeBlock) vv);
					} else {
						combine(piece, vv);
					}
				}
			}

			playSound(1);
		}

		// Type 7 clears up to two cells each way. Upward and downward the second cell is checked
		// on its own, while left and right the second cell is reached only if the first was
		// ordinary. Power pieces, and missing cells, go to combine.
		if (piece.getType() == 7) {

			piece.setState(1);
			piece.reset();
			clearCell(piece.getIndex());

			Piece zy;
			if ((zy = above(piece.getIndex())) != null) {

				Piece zz = above(zy.getIndex());

				if (zy.getType() < 5) {
					spawnMove(10, (CubeBlock) zy);
					zy.setState(1);
					zy.reset();
					clearCell(zy.getIndex());
				} else {
					combine(piece, zy);
				}

				if (zz != null && zz.getType() < 5) {
					spawnMove(10, (CubeBlock) zz);
					zz.setState(1);
					zz.reset();
					clearCell(zz.getIndex());
				} else {
					combine(piece, zz);
				}
			}
			Piece zd;
			if ((zd = below(piece.getIndex())) != null) {

				Piece ze = below(zd.getIndex());

				if (zd.getType() < 5) {
					spawnMove(10, (CubeBlock) zd);
					zd.setState(1);
					zd.reset();
					clearCell(zd.getIndex());
				} else {
					combine(piece, zd);
				}

				if (ze != null && ze.getType() < 5) {
					spawnMove(10, (CubeBlock) ze);
					ze.setState(1);
					ze.reset();
					clearCell(ze.getIndex());
				} else {
					combine(piece, ze);
				}
			}
			Piece zk;
			if ((zk = leftOf(piece.getIndex())) != null) {
				if (zk.getType() < 5) {
					zk.setState(1);
					zk.reset();
					clearCell(zk.getIndex());
					spawnMove(10, (CubeBlock) zk);

					Piece zl;
					if ((zl = leftOf(zk.getIndex())) != null && zl.getType() < 5) {
						spawnMove(10, (CubeBlock) zl);
						zl.setState(1);
						zl.reset();
						clearCell(zl.getIndex());
					} else {
						combine(piece, zl);
					}
				} else {
					combine(piece, zk);
				}
			}
			Piece zm;
			if ((zm = rightOf(piece.getIndex())) != null) {
				if (zm.getType() < 5) {
					zm.setState(1);
					zm.reset();
					clearCell(zm.getIndex());
					spawnMove(10, (CubeBlock) zm);

					Piece zn;
					if ((zn = rightOf(zm.getIndex())) != null && zn.getType() < 5) {
						spawnMove(10, (CubeBlock) zn);
						zn.setState(1);
						zn.reset();
						clearCell(zn.getIndex());
					} else {
						combine(piece, zn);
					}
				} else {
					combine(piece, zm);
				}
			}

			playSound(3);

		}
	}

	public final void onPointer(int x, int y) {

		super.onPointer(x, y);

	}

	/**
	 * On screens at least 360 pixels wide, effects 2, 3 and 4 have their own files, effect 6 plays
	 * "snd.pop" and any other effect uses the default file; narrower screens always play
	 * "snd.pop".
	 */
	final void playSound(int effect) {
		if (AppContext.isSoundOn()) {

			if (AppContext.screenWidth >= 360) {
				try {

					String file = "/chainsaw3.wav";

					if (effect == 3) {
						file = "/dynamite.wav";
					} else if (effect == 2) {
						file = "/shotgun.wav";
					} else if (effect == 4) {
						file = "/zombie.wav";
					} else if (effect == 6) {
						file = "";
					}
					if (file.length() > 0) {
						// The player is reused only when the same sound is requested again; a
						// different sound closes it and creates a new player. Errors are ignored,
						// so a failed sound never stops the game.
						if (soundId != effect || sound == null) {
							if (sound != null)
								sound.close();
							sound = Manager.createPlayer(
									getClass().getResourceAsStream(file),
									"audio/x-wav");

							sound.start();

							soundId = effect;
						} else {
							sound.start();
						}
					} else {
						AppContext.playSound("snd.pop");
					}
				} catch (Exception ex) {

				}
			} else {
				AppContext.playSound("snd.pop");
			}
		}

	}

	/**
	 * Blocks the calling thread, checking saving under the lock once a second, and deletes the
	 * "game_cache" store once no save is running.
	 */
	private void waitForSave() {
		boolean saved = true;
		synchronized (this) {
			if (saving)
				saved = false;
		}
		while (!saved) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
			;
			synchronized (this) {
				if (!saving)
					saved = true;
			}
		}
		AppContext.deleteStore("game_cache");
	}

	/**
	 * A forced save waits for any running background save, then saves on the calling thread. An
	 * unforced save is skipped while one runs or within 10000 ms of saveTime; otherwise saving is
	 * set under the lock and UpdateTask runs on a new thread.
	 */
	private void autoSave(boolean force) {

		boolean saved = true;
		synchronized (this) {
			if (saving)
				saved = false;
		}
		if (force) {
			if (saved) {
				saveGame();
			} else {
				while (!saved) {
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
					;
					synchronized (this) {
						if (!saving)
							saved = true;
					}
				}
				saveGame();
			}
		} else if (saved) {
			synchronized (this) {
				if (saveTime == 0) {
					saveTime = System.currentTimeMillis();
				}
				if (saveTime + 10000 > System.currentTimeMillis()) {
					return;
				}
				saving = true;
			}
			new Thread(new UpdateTask(this)).start();
		}

	}

}
