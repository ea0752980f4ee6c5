/*
 * Implements one board cube: it draws its kind image, slides down into place, pushes into
 * neighbouring cells and plays a multi-frame destruction overlay. It also picks a random kind that
 * forms no line of three, and saves or restores its flags. Events arrive through onEvent, which
 * sets up offsets, timers and overlay frames; repeated handleEvent calls then advance that motion
 * until it returns true. Shared state lives on the GameScreen: slidingPiece, outcome, simulating
 * and the busy flag are all read or written here. The same Countdown paces the drop at 50 per step
 * and the destruction frames at 100.
 */
package app.cube;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.engine.screens.AppContext;
import game.Board;
import game.Countdown;
import game.Piece;

final class CubeBlock extends Piece
{
	/**
	 * Screen whose cells, outcome, sliding slot and sounds this block reads and changes.
	 */
	private final GameScreen world;
	
	private Image cubeImage;
	
	private Countdown timer;

	/**
	 * Current destruction frame; onEvent and randomize reset it to 0, and handleEvent advances it
	 * on each finished timer step.
	 */
	private int stepCount;
	
	boolean isWhite;
	
	boolean withArm;
	
	boolean withBothArms;
	
	private boolean finished;
	
	/**
	 * Power kind to take on in applyPower; randomize sets it to -1, so no power applies until it
	 * is given a value of 5 or more.
	 */
	int savedPower;
	
	private Image overlayImage;
	
	/**
	 * Screen position captured when event 1 starts, so the overlay frames keep drawing at that
	 * spot; both values are saved and loaded.
	 */
	private int posX, posY;

	CubeBlock(GameScreen world)
	{
		this.world = world;
		this.stepCount = 0;
		this.timer = new Countdown();
	}

	public final void paint(Graphics g)
	{
		if (isHidden() || finished)
		{
			return;
		}
		// While an overlay runs, a white block shows its cube only under the first four frames
		// (steps 0 to 3, the white frames), and a non-white block keeps its cube under every
		// frame.
		if (overlayImage != null)
		{
			if (isWhite)
			{
				if (stepCount <= 3)
				{
					if (cubeImage != null)
					{
						g.drawImage(cubeImage, posX, posY, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			else
			{
				if (cubeImage != null)
				{
					g.drawImage(cubeImage, posX, posY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			g.drawImage(overlayImage, posX, posY, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if (state() != 8 || AppContext.blink())
		{
			if (cubeImage != null)
			{
				g.drawImage(cubeImage, getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}
	
	public final void paintWithOffset(Graphics g)
	{
		int oX = offsetX;
		int oY = offsetY;
		// Translation is undone after painting so later drawing is not shifted; both translates
		// are skipped when the offset is zero.
		if (oX != 0 || oY != 0)
		{
			g.translate(oX, oY);
		}
		
		paint(g);

		if (oX != 0 || oY != 0)
		{
			g.translate(-oX, -oY);
		}
	}
	
	public final void onPhaseEnd(int s)
	{
		super.onPhaseEnd(s);
		// Events above 100 are pushes; at their end the block gives up the sliding slot, empties
		// its cell and marks the screen busy.
		if (s > 100)
		{
			world.slidingPiece = null;
			world.clearCell(getIndex());
			world.setBusy(true);
		}
	}

	public final void onEvent(int s)
	{
		super.onEvent(s);
		stepCount = 0;
		offsetY = 0;
		// Events 6 and 3 start the block one cell above its place, and handleEvent lowers it from
		// there each time the 50 timer expires.
		if (s == 6 || s == 3)
		{
			offsetY -= Board.cellHeight;
			timer.setDuration(50);
			timer.start();
		}
		else if (s == 1)
		{
			posX = getX();
			posY = getY();
			if (isWhite)
			{
				overlayImage = AppContext.loadImage("/white1.png");
			}
			else
			{
				overlayImage = AppContext.loadImage("/explode1.png");
			}
		}
		else if (s > 100)
		{
			finished = true;
			world.slidingPiece = this;
			if (s == 102)
			{
				world.setBusy(false);
			}
			world.playSound(1);
		}
	}
	
	private void notifyWorld()
	{
		world.clearCell(getIndex());
	}

	public final boolean handleEvent(int e)
	{
		boolean v = super.handleEvent(e);
		// events above 100 push this block into a neighbouring one
		if (e > 100)
		{
			boolean notify = true;
			Piece v2;
			AppContext.vibrate(world.pushVibration);
			if (e == 103)
			{
				// Pushing right: on the first step, with no offset yet, a neighbour of kind 5 or
				// more is combined with this block. Any other neighbour is set to state 2, removed
				// from its cell and sent moving, which needs it to be a CubeBlock. Each call then
				// advances by cellMargin with a small random jitter on the other axis, and swaps
				// the two cells once the offset reaches the image width. While a neighbour exists
				// the method returns false, so the push continues.
				if ((v2 = world.rightOf(getIndex())) != null)
				{
					if (offsetX == 0)
					{
						if (v2.getType() >= 5)
						{
							world.combine(this, v2);
						}
						else
						{
							v2.setState(2);
							world.clearCell(v2.getIndex());
							world.spawnMove(10, (CubeBlock)v2);
						}
					}
					offsetX += GameScreen.cellMargin;
					offsetY = 1 - AppContext.randomInt(2);
					if (offsetX >= cubeImage.getWidth())
					{
						world.swapCells(getIndex(), v2.getIndex());
						offsetX = 0;
					}
					

					notify = false;
				}
				else
				{
					// With no neighbour the push ends here: the cell is cleared and the result of
					// super decides.
					notifyWorld();
				}
			}
			else if (e == 104)
			{
				if ((v2 = world.leftOf(getIndex())) != null)
				{
					if (offsetX == 0)
					{
						if (v2.getType() >= 5)
						{
							world.combine(this, v2);
						}
						else
						{
							v2.setState(2);
							world.clearCell(v2.getIndex());
							world.spawnMove(10, (CubeBlock)v2);
						}
					}
					offsetX -= GameScreen.cellMargin;
					offsetY = 1 - AppContext.randomInt(2);
					if (-offsetX >= cubeImage.getWidth())
					{
						world.swapCells(getIndex(), v2.getIndex());
						offsetX = 0;
					}

					notify = false;
				}
				else
				{
					notifyWorld();
				}
			}
			else if (e == 102)
			{
				if ((v2 = world.above(getIndex())) != null)
				{
					if (offsetY == 0)
					{
						if (v2.getType() >= 5)
						{
							world.combine(this, v2);
						}
						else
						{
							v2.setState(2);
							world.clearCell(v2.getIndex());
							world.spawnMove(10, (CubeBlock)v2);
						}
					}
					offsetY -= GameScreen.cellMargin;
					offsetX = 1 - AppContext.randomInt(2);
					if (-offsetY >= cubeImage.getHeight())
					{
						world.swapCells(getIndex(), v2.getIndex());
						offsetY = 0;
					}

					notify = false;
				}
				else
				{
					notifyWorld();
				}
			}
			else if (e == 101)
			{
				if ((v2 = world.below(getIndex())) != null)
				{
					if (offsetY == 0)
					{
						if (v2.getType() >= 5)
						{
							world.combine(this, v2);
						}
						else
						{
							v2.setState(2);
							world.clearCell(v2.getIndex());
							world.spawnMove(10, (CubeBlock)v2);
						}
					}
					offsetY += GameScreen.cellMargin;
					offsetX = 1 - AppContext.randomInt(2);
					if (offsetY >= cubeImage.getHeight())
					{
						world.swapCells(getIndex(), v2.getIndex());
						offsetY = 0;
					}

					notify = false;
				}
				else
				{
					notifyWorld();
				}
			}

			return (notify && v);
		}
		else
		{
			if (e == 6 || e == 3)
			{
					if (!timer.isDone())
					{
						return false;
					}
					
					// Drop step: for example, with a cellHeight of 40 and a stepSize of 10, the
					// offset goes -40, -30, -20, -10, 0, so it takes four timer ticks. The offset
					// is clamped at 0, which ends the drop.
					offsetY += GameScreen.stepSize;
					if (offsetY >= 0)
					{
						offsetY = 0;
					}
					else
					{
						timer.setDuration(50);
						timer.start();
						return false;
					}
			}
			else if (e == 1)
			{
				boolean notify = false;
				if (world.outcome == -1)
				{
					notify = true;
				}
				// Outcome is set from the flags only while it is still -1 or 1; both arms always
				// win over one arm.
				if (notify || world.outcome == 1)
				{
					if (isWhite)
					{
						world.outcome = 1;
					}
					if (withArm)
					{
						world.outcome = 2;
					}
					if (withBothArms)
					{
						world.outcome = 3;
					}
				}
				if (world.outcome == 2 && withBothArms)
				{
					world.outcome = 3;
				}
				if (!timer.isDone())
				{
					return false;
				}
				// Every finished timer tick passes the current outcome to a new TimerPhase and
				// enters it before the next frame is chosen.
				TimerPhase phase = new TimerPhase(world);
				phase.outcome = world.outcome;
				phase.enter();
				stepCount++;
				if (isWhite)
				{
					// A white block shows white2 to white4 for steps 1 to 3, then explode1 to
					// explode4 for steps 4 to 7. Step 8 is clamped back to 7 and ends the
					// animation.
					if (stepCount >= 8)
					{
						stepCount = 7;
						return v;
					}
					else
					{
						if (stepCount <= 3)
						{
							overlayImage = AppContext.loadImage("/white" + (stepCount + 1) + ".png");
						}
						else
						{
							overlayImage = AppContext.loadImage("/explode" + (stepCount - 3) + ".png");
						}
					}
				}
				else
				{
					// A non-white block uses frames 2 to 5 of burn, shot or dissolve, chosen by
					// state 1, 2 or any other. Step 5 is clamped to 4 and ends the animation.
					if (stepCount >= 5)
					{
						stepCount = 4;
						return v;
					}
					else
					{
						if (getState() == 1)
						{
							if (stepCount == 1)
							{
								AppContext.vibrate(world.comboDelay);
							}
							overlayImage = AppContext.loadImage("/burn" + (stepCount + 1) + ".png");
						}
						else if (getState() == 2)
						{
							overlayImage = AppContext.loadImage("/shot" + (stepCount + 1) + ".png");
						}
						else
						{
							overlayImage = AppContext.loadImage("/dissolve" + (stepCount + 1) + ".png");
						}
					}
				}
				timer.setDuration(100);
				timer.start();
				return false;
			}
			return v;
		}
	}

	public final void restart()
	{
		randomize();
	}

	public final boolean canAbsorb(Piece v)
	{
		// Power kinds (5 and up) never absorb another piece.
		if (getType() < 5)
		{
			return super.canAbsorb(v);
		}
		return false;
	}

	public final void randomize()
	{
		savedPower = -1;
		isWhite = false;
		withBothArms = false;
		withArm = false;
		finished = false;
		overlayImage = null;
		stepCount = 0;
		// Slot -1 makes getType() report -1, which is what keeps the loop below running until a
		// candidate is accepted.
		setType(-1);
		weight = 1;

		// pick a random kind that does not already form a line of three
		while (getType() == -1)
		{
			setType(AppContext.randomInt(5));
			world.simulating = true;
			if (!world.checkMatch(getIndex()))
			{
				int[] h = world.horizontalRun(getIndex());
				if (h.length >= 3)
				{
					setType(-1);
					world.simulating = false;
					continue;
				}
				h = world.verticalRun(getIndex());
				if (h.length >= 3)
				{
					setType(-1);
					world.simulating = false;
					continue;
				}
			}
			else
			{
				setType(-1);
				world.simulating = false;
				continue;
			}
			world.simulating = false;
		}

		cubeImage = AppContext.loadImage("/cube_" + getType() + ".png");
	}

	public final void save(DataOutputStream rms) throws IOException
	{
		// Field order here must match load exactly.
		super.save(rms);
		rms.writeInt(stepCount);
		rms.writeBoolean(isWhite);
		rms.writeBoolean(withArm);
		rms.writeBoolean(withBothArms);
		rms.writeInt(savedPower);
		rms.writeInt(posX);
		rms.writeInt(posY);
	}

	public final void load(DataInputStream rms) throws IOException
	{
		super.load(rms);
		stepCount = rms.readInt();
		isWhite = rms.readBoolean();
		withArm = rms.readBoolean();
		withBothArms = rms.readBoolean();
		savedPower = rms.readInt();
		posX = rms.readInt();
		posY = rms.readInt();
		// Kinds 5, 6 and 7 use the gun, saw and bomb images; any other kind uses its numbered cube
		// image. A new Countdown means no timer progress is restored.
		if (getType() == 5)
		{
			cubeImage = AppContext.loadImage("/power_gun.png");
		}
		else if (getType() == 7)
		{
			cubeImage = AppContext.loadImage("/power_bomb.png");
		}
		else if (getType() == 6)
		{
			cubeImage = AppContext.loadImage("/power_saw.png");
		}
		else
		{
			cubeImage = AppContext.loadImage("/cube_" + getType() + ".png");
		}
		timer = new Countdown();
	}

	public final void applyPower()
	{
		super.applyPower();
		
		// The power kind is copied before clearValue runs; then the block takes that kind and
		// loads its image.
		if (savedPower >= 5)
		{
			int p = savedPower;
			world.clearValue(getIndex());
			setType(p);

			if (getType() == 5)
			{
				cubeImage = AppContext.loadImage("/power_gun.png");
			}
			if (getType() == 7)
			{
				cubeImage = AppContext.loadImage("/power_bomb.png");
			}
			if (getType() == 6)
			{
				cubeImage = AppContext.loadImage("/power_saw.png");
			}
		}
	}
}
