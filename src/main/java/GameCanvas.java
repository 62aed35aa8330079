/*
 * Full-screen MIDP canvas that draws every screen of the game and turns key events into flags that
 * game code polls. paint dispatches on GameState.mode to one drawing method per screen; in race
 * mode it also moves the camera and calls updateView, which refreshes the tile block and
 * neighbouring-cell pools kept in GameState. Key presses, repeats, releases and soft-key commands
 * all pass through setKeyState into the static actionHeld and digitHeld arrays, read by
 * isActionHeld and cleared by consumeAction or consumeDigit. Menu screens are built from helpers
 * that cut sprites out of sheets using the static rectangle arrays, and text screens first fill
 * the shared wrappedLines buffer with wrapText and then draw it with drawWrappedText. setGame must
 * be called before onEnter or any screen that reads game.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener
{
	
	/**
	 * Cleared while a frame is being drawn and set again once the mode's drawing method returns,
	 * so a paint that arrives meanwhile draws nothing.
	 */
	public static boolean painting=true;
	/**
	 * Order matters: setKeyState stores a game action at the index it has here, so up, down, left,
	 * right and fire land in actionHeld slots 0 to 4.
	 */
	private static final int[] gameActionKeys={ Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE  };
	static /* package */ boolean anyKeyPressed;
	static /* package */ int screenWidth, screenHeight;
	public MapRenderer mapView;
	private static StringBuffer textBuffer=new StringBuffer();
	private RaceGame game;
	/* package protected */static boolean[] actionHeld=new boolean[11];
	/* package protected */static boolean[] digitHeld=new boolean[10];
	/**
	 * Heading index seen by the last full updateView rebuild; -1 cannot match a real heading,
	 * whose halved value indexes headingSteps, so it forces the next rebuild.
	 */
	private int lastAngle=-1;
	/**
	 * Credit lines prepared by loadCredits and scrolled by drawScrollingText; entries starting
	 * with '$' are drawn highlighted.
	 */
	private String[] pageLines;
	public int lineCount;
	/**
	 * Time in milliseconds from which drawScrollingText measures the credits' scroll position.
	 */
	public long pageStart;
	/**
	 * Start time for the story-page scroll; the text begins moving one second after it.
	 */
	public long scrollStart;
	/**
	 * When true, drawStoryPage keeps the current scrollOffset instead of recomputing it from the
	 * clock; listPaused does the same for listOffset in drawRanking.
	 */
	public boolean scrollPaused;
	public int scrollOffset;
	public long menuStart;
	public boolean listPaused;
	public int listOffset;
	/**
	 * Shared output of wrapText; only the first wrappedCount entries belong to the latest text,
	 * and the array grows but is never shrunk.
	 */
	static /* package */ String[] wrappedLines=new String[16];
	static /* package */ int wrappedCount;
	/**
	 * Text index shown by drawUnlock; it must be set to a real index before that mode is drawn,
	 * because -1 is out of range for GameState.texts.
	 */
	public int unlockText=-1;
	
	/**
	 * Indexed by half the player's heading index; each entry holds an x step and a y step that
	 * updateView uses to pick the cells ahead.
	 */
	public static byte[][] headingSteps;
	/**
	 * Each of these rectangles holds x, y, width and height within a sprite sheet, in the layout
	 * drawSprite reads.
	 */
	public static int[] leftCapRect;
	public static int[] rightCapRect;
	public static int[] midFillRect;
	public static int[] wideBarRect;
	public static int[] rowLeftRect;
	public static int[] rowMidRect;
	public static int[] rowRightRect;
	public static int[] selLeftRect;
	public static int[] selMidRect;
	public static int[] selRightRect;
	public static int[][] trackPictureRects;
	public static int[] leftIconRect;
	public static int[] rightIconRect;
	public static int[] endIconRect;
	public static int[] cellRect;
	public static int[] cellSelRect;
	public static int[] cellDimRect;
	public static int[] dimLeftRect;
	public static int[] dimMidRect;
	public static int[] stripRect;
	public static int[] rowCellRect;
	public static int[][] medalRects;
	/**
	 * Fixed rectangles in image 35; drawFooter stacks the four in panelRects from the bottom of
	 * the screen upward, and headerRect is the top bar, whose height sets where most screens begin
	 * their content.
	 */
	public static final int[] titleRect={ 0, 0, 240, 35 };
	public static final int[] statsRect={ 0, 98, 44, 68 };
	public static final int[] panelRect={ 44, 98, 31, 68 };
	public static final int[] iconRect={ 75, 98, 20, 31 };
	public static final int[] headerRect={ 0, 35, 240, 59 };
	public static int[][] panelRects={ titleRect, statsRect, panelRect, iconRect };
	/**
	 * Line heights of the small, menu and large fonts, cached so layout code does not query the
	 * fonts on every frame.
	 */
	public static int rowHeight;
	public static int itemHeight;
	public static int footerHeight;
	
	/**
	 * The screen size is fixed at 240 by 320 rather than read from the canvas, and every layout
	 * below is computed from these two values.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		screenWidth=240;
		screenHeight=320;
		resetInput();
		// The larger screen side is rounded up to the next multiple of 16 strictly above it:
		// ((320>>4)+1)<<4 = 21*16 = 336, so one cell is bigger than the whole screen.
		GameState.cellSize=screenWidth>=screenHeight?(screenWidth>>4)+1<<4:(screenHeight>>4)+1<<4;
		mapView=new MapRenderer();
		rowHeight=GameState.smallFont.getHeight();
		itemHeight=GameState.menuFont.getHeight();
		footerHeight=GameState.largeFont.getHeight();
	}
	
	/**
	 * Soft-key commands are fed in as key codes: priority 0 acts like code -7 (actionHeld[7]), any
	 * other priority like -6 (actionHeld[4], the fire slot). Only a press is recorded, so the flag
	 * stays set until consumed.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if(command.getPriority()==0)
		{
			setKeyState(-7, true);
		}
		else
		{
			setKeyState(-6, true);
		}
	}
	
	public void setGame(RaceGame game)
	{
		this.game=game;
	}
	
	/**
	 * Reads the flag without clearing it, so a held key keeps reporting true on every call.
	 */
	static /* package */ boolean isActionHeld(int key)
	{
		return actionHeld[key];
	}
	
	/**
	 * Takes a key code (KEY_NUM0 to KEY_NUM9), not a digit value, and subtracts KEY_NUM0 to index
	 * digitHeld.
	 */
	public boolean isDigitHeld(int digit)
	{
		return digitHeld[digit-KEY_NUM0];
	}
	
	public boolean anyDigitHeld()
	{
		for(int digit=KEY_NUM0; digit<=KEY_NUM9; digit++)
		{
			if(digitHeld[digit-KEY_NUM0])
			{ return true; }
		}
		return false;
	}
	
	/**
	 * Returns the flag and clears it, so one press is reported once even if the key is still down;
	 * a later keyRepeated or keyPressed sets it again.
	 */
	static /* package */ boolean consumeAction(int key)
	{
		boolean pressed=actionHeld[key];
		actionHeld[key]=false;
		return pressed;
	}
	
	/**
	 * Scans from KEY_NUM0 upward and clears and returns the key code of the first held digit, so
	 * when several are down the lowest wins; returns -1 when none is held.
	 */
	public int consumeDigit()
	{
		for(int digit=KEY_NUM0; digit<=KEY_NUM9; digit++)
		{
			if(digitHeld[digit-KEY_NUM0])
			{
				digitHeld[digit-KEY_NUM0]=false;
				return digit;
			}
		}
		return -1;
	}
	
	public void renderMap()
	{
		mapView.setViewport(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Binds the renderer to the current game and map, then primes camera and scroll before the
	 * first race frame; setGame must already have been called.
	 */
	public void onEnter()
	{
		mapView.setGame(game);
		mapView.setLevel(game.tileMap);
		// Resetting lastAngle makes the updateView call below rebuild the cell pools even if block
		// and player cell look unchanged.
		lastAngle=-1;
		mapView.updateCamera(RaceGame.player);
		mapView.updateCamera(RaceGame.player);
		mapView.resetScroll();
		updateView();
	}
	
	public void pauseMap()
	{
		mapView.releaseImages();
	}
	
	/**
	 * Resets the clip first so the fill covers the whole screen whatever clip an earlier drawing
	 * step left behind.
	 */
	static /* package */ void fillScreen(Graphics graphics, int color)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Screens are chosen by GameState.mode; a value with no case here (such as 14) leaves the
	 * frame undrawn.
	 */
	public void paint(Graphics graphics)
	{
		// When the canvas is not on the display nothing is drawn and the painting flag is left
		// untouched.
		if(!isShown())
		{ return; }
		// skip re-entrant paints while a frame is still being drawn
		if(painting)
		{
			painting=false;
			switch(GameState.mode)
			{
			case 3:
				drawTitle(graphics);
				break;
			case 2:
				drawLogos(graphics);
				break;
			case 1:
				drawSplash(graphics);
				break;
			case 4:
				drawMainMenu(graphics);
				break;
			// Race mode updates the camera from the player before updateView, because updateView
			// derives the visible block from MapRenderer.cameraX and cameraY.
			case 5:
				{
					mapView.updateCamera(RaceGame.player);
					updateView();
					mapView.paint(graphics);
					break;
				}
			case 6:
				drawLoading(graphics);
				break;
			case 7:
				drawTrackSelect(graphics);
				break;
			case 8:
				drawCarSelect(graphics);
				break;
			case 9:
				drawOptions(graphics);
				break;
			case 10:
				drawScrollingText(graphics);
				break;
			case 11:
				drawStats(graphics, 0);
				break;
			case 12:
				drawStats(graphics, 1);
				break;
			case 13:
				drawTimes(graphics);
				break;
			case 15:
				drawRanking(graphics);
				break;
			case 16:
				drawStoryPage(graphics);
				break;
			case 17:
				drawUnlock(graphics);
				break;
			case 18:
				drawMessage(graphics, 26, 62, 27, 22);
				break;
			case 19:
				drawHelp(graphics);
				break;
			}
			painting=true;
		}
	}
	
	/**
	 * Recomputes which map cells are near the camera and the player and stores them in GameState:
	 * the 2x2 block under the camera, three cells ahead of the player (pool B) and up to eight
	 * surrounding cells (pool C). It returns early when nothing that feeds these pools has
	 * changed.
	 */
	private void updateView()
	{
		int oldBlockX=GameState.blockX;
		int oldBlockY=GameState.blockY;
		// Camera coordinates are divided straight by cellSize; with cellSize 336 a camera at x =
		// 700 lies in block column 2.
		GameState.blockX=MapRenderer.cameraX/GameState.cellSize;
		GameState.blockY=MapRenderer.cameraY/GameState.cellSize;
		// Clamped to gridSize-2 so the +1 neighbours read below stay inside the row. Rows are also
		// checked against gridSize, so the map is treated as square.
		if(GameState.blockX>=GameState.gridSize-1)
		{
			GameState.blockX--;
		}
		if(GameState.blockY>=GameState.gridSize-1)
		{
			GameState.blockY--;
		}
		// Division by cellSize and then a shift right by 16 gives the player's cell; for originX =
		// 700<<16 and cellSize 336 the result is (45875200/336)>>16 = 136533>>16 = 2.
		int col=RaceGame.player.originX/GameState.cellSize>>16;
		int row=RaceGame.player.originY/GameState.cellSize>>16;
		// Skip the rebuild only when the tile block, the player's tile and the player's heading
		// are all unchanged since the last call.
		if(oldBlockX==GameState.blockX&&oldBlockY==GameState.blockY)
		{
			if(RaceGame.player.angleIndex==lastAngle&&col==GameState.playerCellX&&row==GameState.playerCellY)
			{ return; }
		}
		// The cached view origin, player cell and heading are written before the pools so the next
		// call can detect that nothing changed.
		GameState.viewX=GameState.blockX*GameState.cellSize;
		GameState.viewY=GameState.blockY*GameState.cellSize;
		GameState.playerCellX=col;
		GameState.playerCellY=row;
		lastAngle=RaceGame.player.angleIndex;
		// blockCells holds the four cells of the 2x2 block under the camera, in the order top-left,
		// bottom-left, top-right, bottom-right.
		GameState.blockCells[0]=game.tileMap.cells[GameState.blockY*GameState.gridSize+GameState.blockX];
		GameState.blockCells[1]=game.tileMap.cells[(GameState.blockY+1)*GameState.gridSize+GameState.blockX];
		GameState.blockCells[2]=game.tileMap.cells[GameState.blockY*GameState.gridSize+GameState.blockX+1];
		GameState.blockCells[3]=game.tileMap.cells[(GameState.blockY+1)*GameState.gridSize+GameState.blockX+1];
		// The player cell is moved off the map border so base-1, base+1 and base±gridSize used
		// below stay within the same row and inside the array; column 0 becomes 1 and the last
		// column becomes gridSize-2.
		if(col>=GameState.gridSize-1)
		{
			col--;
		}
		else if(col==0)
		{
			col++;
		}
		if(row>=GameState.gridSize-1)
		{
			row--;
		}
		else if(row==0)
		{
			row++;
		}
		// Heading index is halved to index headingSteps; each entry gives an x and y step of -1, 0 or
		// 1 toward which the player faces.
		byte dirX=headingSteps[RaceGame.player.angleIndex>>1][0];
		byte dirY=headingSteps[RaceGame.player.angleIndex>>1][1];
		int base=row*GameState.gridSize+col;
		// Pool B holds the three cells ahead of the player. A diagonal heading takes the two side
		// neighbours and the corner; a straight heading takes the three-wide row or column in
		// front.
		if(dirX!=0)
		{
			if(dirY!=0)
			{
				GameState.spawnPoolB[0]=game.tileMap.cells[base+dirX];
				GameState.spawnPoolB[1]=game.tileMap.cells[base+dirY*GameState.gridSize];
				GameState.spawnPoolB[2]=game.tileMap.cells[base+dirY*GameState.gridSize+dirX];
			}
			else
			{
				// Facing right (dirX 1, dirY 0) this picks base-gridSize+1, base+1 and
				// base+gridSize+1, the column just to the right of the player.
				GameState.spawnPoolB[0]=game.tileMap.cells[base-GameState.gridSize+dirX];
				GameState.spawnPoolB[1]=game.tileMap.cells[base+dirX];
				GameState.spawnPoolB[2]=game.tileMap.cells[base+GameState.gridSize+dirX];
			}
		}
		else
		{
			GameState.spawnPoolB[0]=game.tileMap.cells[base+dirY*GameState.gridSize-1];
			GameState.spawnPoolB[1]=game.tileMap.cells[base+dirY*GameState.gridSize];
			GameState.spawnPoolB[2]=game.tileMap.cells[base+dirY*GameState.gridSize+1];
		}
		int playerCol=RaceGame.player.originX/GameState.cellSize>>16;
		int playerRow=RaceGame.player.originY/GameState.cellSize>>16;
		// Pool C gathers the rows above and below the player cell, three cells each, keeping only
		// indices inside the cell array, then the cells to the left and right; with no index
		// dropped spawnCount ends at 8.
		GameState.spawnCount=0;
		for(byte step=0; step<3; step++)
		{
			if(base-GameState.gridSize+step-1>=0&&base-GameState.gridSize+step-1<game.tileMap.cells.length)
			{
				GameState.spawnPoolC[GameState.spawnCount]=game.tileMap.cells[base-GameState.gridSize+step-1];
				GameState.spawnCount++;
			}
			if(base+GameState.gridSize+step-1>=0&&base+GameState.gridSize+step-1<game.tileMap.cells.length)
			{
				GameState.spawnPoolC[GameState.spawnCount]=game.tileMap.cells[base+GameState.gridSize+step-1];
				GameState.spawnCount++;
			}
		}
		GameState.spawnPoolC[GameState.spawnCount++]=game.tileMap.cells[base-1];
		GameState.spawnPoolC[GameState.spawnCount++]=game.tileMap.cells[base+1];
	}
	
	/**
	 * Greedy word wrap of text into wrappedLines, returning the line count. A line ends at a
	 * newline (char 10) or at the last space (char 32) whose prefix still measures less than
	 * maxWidth; each piece is trimmed. Example: "ab cd" where only "ab" fits gives "ab" then "cd",
	 * count 2.
	 */
	static /* package */ int wrapText(String text, int maxWidth, Font font)
	{
		int start=0;
		int lastSpace=0;
		wrappedCount=0;
		Vector vector=new Vector();
		int lineEnd=0;
		while(start<text.length())
		{
			// A new newline-bounded segment is looked up only once start has passed the previous
			// one, so a newline always ends a line even when the text before it fits.
			if(start>=lineEnd)
			{
				lineEnd=text.indexOf(10, start);
				if(lineEnd==-1)
				{
					lineEnd=text.length();
				}
			}
			int end;
			// lastSpace carries over between lines: the break that first made a line too wide
			// becomes the first candidate end of the next line.
			if(lastSpace!=-1)
			{
				while(true)
				{
					end=lastSpace;
					if(end==lineEnd)
					{
						break;
					}
					// Candidate breaks past the segment's newline, or a missing space, are
					// replaced by the newline position, so the inner loop stops at the segment
					// end.
					lastSpace=text.indexOf(32, end+1);
					if(lastSpace>lineEnd||lastSpace==-1)
					{
						lastSpace=lineEnd;
					}
					if(lastSpace==-1)
					{
						break;
					}
					// Stopping here keeps end at the previous candidate, the widest prefix that
					// still fit.
					if(font.stringWidth(text.substring(start, lastSpace))>=maxWidth)
					{
						break;
					}
				}
				if(lastSpace==-1&&font.stringWidth(text.substring(start, text.length()))<maxWidth)
				{
					end=text.length();
				}
			}
			else
			{
				end=text.length();
			}
			// start skips the break character itself, the space or newline, for the next line.
			vector.addElement(text.substring(start, end).trim());
			start=end+1;
			wrappedCount++;
		}
		// Lines are first collected in a Vector because their count is unknown; the buffer is
		// reallocated only when it is too small, and copyInto then fills its first wrappedCount
		// slots.
		if(wrappedCount>wrappedLines.length)
		{
			wrappedLines=new String[wrappedCount];
		}
		vector.copyInto(wrappedLines);
		return wrappedCount;
	}
	
	/**
	 * Draws the first wrappedCount entries of wrappedLines, each shifted 2 px right, one font
	 * height plus gap apart; wrapText or drawRanking must have filled the buffer first.
	 */
	static /* package */ void drawWrappedText(Graphics graphics, int x, int y, Font font, int gap, int anchor)
	{
		graphics.setFont(font);
		for(int i=0; i<wrappedCount; i++)
		{
			graphics.drawString(wrappedLines[i], x+2, y+i*(font.getHeight()+gap), anchor);
		}
	}
	
	/**
	 * Common screen frame: scrolling backdrop, optional title bar and footer panels, and optional
	 * soft-key labels at the bottom corners. A text index of -1 skips that part; 40 anchors a
	 * label bottom-right and 36 bottom-left.
	 */
	static /* package */ void drawHeader(Graphics graphics, boolean showFooter, int titleIndex, int rightIndex, int leftIndex)
	{
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawBackdrop(graphics);
		if(titleIndex!=-1)
		{
			drawTitleBar(graphics, GameState.texts[titleIndex]);
		}
		if(showFooter)
		{
			drawFooter(graphics);
		}
		if(rightIndex!=-1)
		{
			drawLabel(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, GameState.texts[rightIndex], GameState.menuFont, 40);
		}
		if(leftIndex!=-1)
		{
			drawLabel(graphics, 0, GameCanvas.screenHeight, GameState.texts[leftIndex], GameState.menuFont, 36);
		}
	}
	
	/**
	 * Wraps text 16 to the screen width and centres the block vertically; anchor 17 centres each
	 * line horizontally on the screen midpoint.
	 */
	private void drawSplash(Graphics graphics)
	{
		GameCanvas.fillScreen(graphics, 16777215);
		graphics.setColor(0);
		int lines=wrapText(GameState.texts[16], GameCanvas.screenWidth, GameState.menuFont);
		drawWrappedText(graphics, GameCanvas.screenWidth/2, (GameCanvas.screenHeight-lines*GameState.menuFont.getHeight())/2, GameState.menuFont, 0, 17);
	}
	
	/**
	 * The help text for the current difficulty sits in the space between header and footer, and
	 * four progress cells along the bottom fill as game.loadStep advances.
	 */
	private void drawLoading(Graphics graphics)
	{
		GameCanvas.drawHeader(graphics, true, 37, -1, -1);
		int rightEdge=getRightEdge();
		int lines=wrapText(GameState.texts[GameState.raceHelpTexts[game.difficulty]], rightEdge, GameState.menuFont);
		GameCanvas.drawWrappedText(graphics, 5, (headerRect[3]+6)/2+(GameCanvas.screenHeight-lines*itemHeight-titleRect[3])/2, GameState.menuFont, 2, 20);
		// Cells are right-aligned from screenWidth-5; cell i is drawn with rowCellRect once i is
		// at most loadStep, so loadStep 1 shows the first two cells filled and the last two in the
		// stripRect look.
		for(int i=0; i<4; i++)
		{
			if(i<=game.loadStep)
			{
				GameCanvas.drawSprite(graphics, ImageLoader.getImage(57), rowCellRect, GameCanvas.screenWidth-5-(4-i)*rowCellRect[2], GameCanvas.screenHeight-5-rowCellRect[3]);
			}
			else
			{
				GameCanvas.drawSprite(graphics, ImageLoader.getImage(57), stripRect, GameCanvas.screenWidth-5-(4-i)*stripRect[2], GameCanvas.screenHeight-5-stripRect[3]);
			}
		}
		GameCanvas.drawShadowedText(graphics, 5, GameCanvas.screenHeight-5-stripRect[3]/2, GameState.texts[36], 16777215, GameState.menuFont, 6);
	}
	
	/**
	 * Same text layout as the loading screen, with a blinking prompt at the bottom right instead
	 * of progress cells.
	 */
	private void drawHelp(Graphics graphics)
	{
		GameCanvas.drawHeader(graphics, true, 37, -1, -1);
		int rightEdge=getRightEdge();
		int lines=wrapText(GameState.texts[GameState.raceHelpTexts[game.difficulty]], rightEdge, GameState.menuFont);
		GameCanvas.drawWrappedText(graphics, 5, (headerRect[3]+6)/2+(GameCanvas.screenHeight-lines*itemHeight-titleRect[3])/2, GameState.menuFont, 2, 20);
		// Bit 4 of modeTicks toggles every 16 ticks, so the prompt is visible for 16 ticks and
		// hidden for the next 16.
		if((GameState.modeTicks>>4&1)==0)
		{
			GameCanvas.drawShadowedText(graphics, GameCanvas.screenWidth-5, GameCanvas.screenHeight-5-stripRect[3]/2, GameState.texts[1], 16777215, GameState.menuFont, 10);
		}
	}
	
	/**
	 * Shows logoImages[n] during the n-th two-second interval after GameState.startTime; once
	 * every logo has been shown nothing more is drawn in this mode.
	 */
	private void drawLogos(Graphics graphics)
	{
		int frame=(int)((System.currentTimeMillis()-GameState.startTime)/2000L);
		if(frame<GameState.logoImages.length)
		{
			GameCanvas.fillScreen(graphics, 16777215);
			graphics.drawImage(ImageLoader.getImage(GameState.logoImages[frame]), GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, 3);
		}
	}
	
	/**
	 * Title screen: white background, centred title image, a second image aligned to the right
	 * edge at the header's bottom, a bottom text block and a blinking prompt.
	 */
	private void drawTitle(Graphics graphics)
	{
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.drawImage(ImageLoader.getImage(3), GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, 3);
		Image image=ImageLoader.getImage(49);
		graphics.drawImage(image, GameCanvas.screenWidth-image.getWidth()-4, headerRect[3]+6-image.getHeight(), 20);
		int lines=wrapText(GameState.texts[121], GameCanvas.screenWidth, GameState.smallFont);
		graphics.setColor(0);
		// The block is drawn twice, black offset 1 px right and 3 px down, then white, giving a
		// drop shadow; anchor 36 aligns each line by its bottom-left corner.
		drawWrappedText(graphics, 1, GameCanvas.screenHeight-rowHeight*lines-2, GameState.smallFont, 0, 36);
		graphics.setColor(16777215);
		drawWrappedText(graphics, 0, GameCanvas.screenHeight-rowHeight*lines-5, GameState.smallFont, 0, 36);
		if((GameState.modeTicks>>4&1)==0)
		{
			GameCanvas.drawShadowedText(graphics, GameCanvas.screenWidth-10, GameCanvas.screenHeight-3, GameState.texts[1], 16777215, GameState.smallFont, 40);
		}
	}
	
	/**
	 * Scrolls the credit lines upward at one row height per second inside the area between the
	 * header and the bottom bar, then redraws the bar and the title over them.
	 */
	private void drawScrollingText(Graphics graphics)
	{
		drawBackdrop(graphics);
		int top=headerRect[3]+2;
		graphics.setClip(0, top, GameCanvas.screenWidth, GameCanvas.screenHeight-top-midFillRect[3]);
		long elapsed=System.currentTimeMillis()-pageStart;
		// Scroll distance in pixels; for rowHeight 12 and 3500 ms elapsed it is 42.
		int offset=(int)(elapsed*rowHeight/1000L);
		int max=Math.max(0, (int)(elapsed/1000L)-1);
		int visible=(GameCanvas.screenHeight-top-midFillRect[3])/rowHeight+1;
		int min=Math.min(lineCount, max+visible+1);
		// Offset of the first drawn line relative to the top; in the example above y = top-(42-24)
		// = top-18, and the clip hides the part above top.
		int y=top-(offset-max*rowHeight);
		for(int i=max; i<min; i++)
		{
			// A leading '$' marks a highlighted line: the marker is stripped and the text drawn in
			// a different colour.
			if(pageLines[i].length()>0&&pageLines[i].charAt(0)=='$')
			{
				GameCanvas.drawShadowedText(graphics, GameCanvas.screenWidth/2, y, pageLines[i].substring(1), 16248684, GameState.smallFont, 1);
			}
			else
			{
				GameCanvas.drawShadowedText(graphics, GameCanvas.screenWidth/2, y, pageLines[i], 16777215, GameState.smallFont, 1);
			}
			y+=rowHeight;
		}
		graphics.setColor(1055317);
		graphics.fillRect(0, GameCanvas.screenHeight-midFillRect[3], GameCanvas.screenWidth, midFillRect[3]);
		drawTitleBar(graphics, GameState.texts[7]);
		drawLabel(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, GameState.texts[27], GameState.menuFont, 40);
	}
	
	/**
	 * Builds a scrolling list of one line per ranking entry (name plus its text), a dashed
	 * separator and the wrapped text 122 after it, then scrolls it through the space below the
	 * header.
	 */
	private void drawRanking(Graphics graphics)
	{
		drawHeader(graphics, false, 41, 27, -1);
		String text="";
		wrapText(GameState.texts[122], GameCanvas.screenWidth-10, GameState.menuFont);
		// The merged array puts the wrapped text after the ranking rows and separator and replaces
		// the shared buffer, so later wrapText calls reuse it while it is large enough.
		String[] merged=new String[wrappedCount+GameState.rankingTexts.length+1];
		System.arraycopy(wrappedLines, 0, merged, GameState.rankingTexts.length+1, wrappedCount);
		wrappedLines=merged;
		wrappedCount+=GameState.rankingTexts.length+1;
		int idx;
		for(idx=0; idx<GameState.rankingTexts.length; idx++)
		{
			wrappedLines[idx]=new StringBuffer().append(GameState.rankingNames[idx]).append(GameState.texts[GameState.rankingTexts[idx]]).toString();
		}
		wrappedLines[idx]="--------------";
		int top=headerRect[3];
		int visible=(GameCanvas.screenHeight-headerRect[3]-leftCapRect[3])/itemHeight;
		// Largest scroll keeps the last line at the bottom of the visible window; when everything
		// fits the value is negative and is raised to 0.
		int maxScroll=itemHeight*(wrappedCount-visible);
		if(maxScroll<0)
		{
			maxScroll=0;
		}
		// While not paused the list waits one second after menuStart and then moves one item
		// height per second; the result is kept between 0 and maxScroll.
		if(!listPaused)
		{
			listOffset=(int)((System.currentTimeMillis()-menuStart-1000L)*itemHeight/1000L);
		}
		if(listOffset<0)
		{
			listOffset=0;
		}
		if(listOffset>maxScroll)
		{
			listOffset=maxScroll;
		}
		graphics.setClip(0, top, GameCanvas.screenWidth, visible*itemHeight);
		graphics.setColor(255, 255, 255);
		drawWrappedText(graphics, GameCanvas.screenWidth/2, top-listOffset, GameState.menuFont, 0, 17);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	
	/**
	 * Options list: each row shows its label and, for rows 0 and 1, a value to the right; the left
	 * soft-key label appears only when the cursor is on row 3 or below.
	 */
	private void drawOptions(Graphics graphics)
	{
		int rightEdge=getRightEdge();
		drawHeader(graphics, false, 6, 27, GameState.cursor>=3?17:-1);
		drawSprite(graphics, ImageLoader.getImage(57), wideBarRect, 0, 59);
		int y=headerRect[3]+wideBarRect[3];
		// Index 2 is skipped, so rows 0, 1 and 3 are drawn, stacked by the y that drawRow returns.
		for(int i=0; i<4; i++)
		{
			if(i==2)
			{
				continue;
			}
			else
			{
				if(i==0)
				{
					String label=GameState.texts[GameState.optionTexts[0]];
					int labelWidth=GameState.menuFont.stringWidth(label);
					// The player name comes from the text field, with its pending character shown
					// after a space, and a blinking "_" when row 0 has the cursor.
					String value=GameState.nameField.getText();
					char suffix=GameState.nameField.getPendingChar();
					if(suffix!='\0')
					{
						value=new StringBuffer().append(value).append(" ").append(suffix).toString();
					}
					// Cursor blinks off a global counter: "_" shows while modeTicks%20 is 11..19.
					int blink=GameState.modeTicks%20>10?1:0;
					if(GameState.cursor==0&&blink!=0)
					{
						value=new StringBuffer().append(value).append("_").toString();
					}
					GameCanvas.drawShadowedText(graphics, rowLeftRect[2]+labelWidth+20, y+rowLeftRect[3]/2+1, value, 16777215, GameState.smallFont, 2);
				}
				else if(i<=2)
				{
					// Text 43 is shown when sound is enabled and 44 when it is not.
					int labelWidth=GameState.menuFont.stringWidth(GameState.texts[GameState.optionTexts[i]]);
					int iconIndex=44;
					if(i==2)
					{
						if(GameState.vibrationOn)
						{
							iconIndex=43;
						}
					}
					else if(SoundPlayer.isEnabled())
					{
						iconIndex=43;
					}
					GameCanvas.drawShadowedText(graphics, rowLeftRect[2]+labelWidth+20, y+rowLeftRect[3]/2+1, GameState.texts[iconIndex], 16777215, GameState.smallFont, 2);
				}
				// The selected row uses the highlighted sprites and a different text colour;
				// drawRow returns the y for the next row.
				y=drawRow(graphics, y, 0, GameState.texts[GameState.optionTexts[i]], i==GameState.cursor, i==GameState.cursor?16159488:16777215);
			}
		}
		if(GameState.cursor==0)
		{
			GameCanvas.drawShadowedText(graphics, 10, GameCanvas.screenHeight-40, GameState.texts[42], 16777215, GameState.smallFont, 2);
		}
	}
	
	/**
	 * Clips to the destination box and draws the whole sheet shifted by the rectangle's origin, so
	 * only that rectangle shows at (x, y); the clip is then reset to 1000 by 1000, wider than the
	 * screen.
	 */
	static /* package */ void drawSprite(Graphics graphics, Image image, int[] rect, int x, int y)
	{
		graphics.setClip(x, y, rect[2], rect[3]);
		graphics.drawImage(image, x-rect[0], y-rect[1], 20);
		graphics.setClip(0, 0, 1000, 1000);
	}
	
	/**
	 * Draws text on a capped label: left cap, repeated middle tiles, right cap. Alignment uses its
	 * own bits: 1 centre and 8 right horizontally, 2 centre and 32 bottom vertically; other bits
	 * leave x or y as given.
	 */
	public static void drawLabel(Graphics graphics, int x, int y, String text, Font font, int align)
	{
		int width=font.stringWidth(text)+2;
		// For right alignment the whole label, caps included, ends at x: with 6 px caps and a 50
		// px text (width 52), x = 240 becomes 240-64 = 176.
		if((align&1)!=0)
		{
			x-=width/2+leftCapRect[2];
		}
		else if((align&8)!=0)
		{
			x-=width+leftCapRect[2]+rightCapRect[2];
		}
		if((align&2)!=0)
		{
			y-=(midFillRect[3]-font.getHeight())/2;
		}
		else if((align&32)!=0)
		{
			y-=midFillRect[3];
		}
		drawSprite(graphics, ImageLoader.getImage(58), leftCapRect, x, y);
		// Middle tiles step across the text width and a last tile is placed flush against the
		// right cap, covering any gap a partial step would leave.
		for(int cx=leftCapRect[2]; cx<leftCapRect[2]+width-midFillRect[2]; cx+=midFillRect[2])
		{
			drawSprite(graphics, ImageLoader.getImage(58), midFillRect, x+cx, y);
		}
		drawSprite(graphics, ImageLoader.getImage(58), midFillRect, x+leftCapRect[2]+width-midFillRect[2], y);
		drawSprite(graphics, ImageLoader.getImage(58), rightCapRect, x+width+leftCapRect[2], y);
		int textX=x+(leftCapRect[2]+2);
		int textY=y+((midFillRect[3]-font.getHeight())/2+1);
		graphics.setClip(textX, textY, width, font.getHeight());
		graphics.setColor(0);
		graphics.setFont(font);
		graphics.drawString(text, textX, textY, 20);
		graphics.setClip(0, 0, 1000, 1000);
	}
	
	/**
	 * Draws the text four times in black at the diagonal 1 px offsets and then once in the colour
	 * on top, giving an outline; alignment bits mean the same as in drawLabel.
	 */
	public static final void drawOutlinedText(Graphics graphics, int x, int y, String text, int color, Font font, int align)
	{
		int width=font.stringWidth(text)+2;
		if((align&1)!=0)
		{
			x-=width/2;
		}
		else if((align&8)!=0)
		{
			x-=width;
		}
		if((align&2)!=0)
		{
			y-=font.getHeight()/2;
		}
		else if((align&32)!=0)
		{
			y-=font.getHeight();
		}
		// The clip begins 1 px up and left so the outline copies on that side are not cut off.
		graphics.setClip(x-1, y-1, width, font.getHeight()+2);
		graphics.setFont(font);
		graphics.setColor(0);
		graphics.drawString(text, x-1, y-1, 20);
		graphics.drawString(text, x-1, y+1, 20);
		graphics.drawString(text, x+1, y+1, 20);
		graphics.drawString(text, x+1, y-1, 20);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 20);
		graphics.setClip(0, 0, 1000, 1000);
	}
	
	/**
	 * One black copy offset 1 px right and down under the coloured text; alignment bits as in
	 * drawLabel, so 3 centres on the point, 6 is left and vertically centred, 10 right and
	 * vertically centred.
	 */
	public static void drawShadowedText(Graphics graphics, int x, int y, String text, int color, Font font, int align)
	{
		int width=font.stringWidth(text)+2;
		if((align&1)!=0)
		{
			x-=width/2;
		}
		else if((align&8)!=0)
		{
			x-=width;
		}
		if((align&2)!=0)
		{
			y-=font.getHeight()/2;
		}
		else if((align&32)!=0)
		{
			y-=font.getHeight();
		}
		// The clip is exactly the text box, so shadow pixels beyond width or font height are cut
		// off.
		graphics.setClip(x, y, width, font.getHeight());
		graphics.setColor(0);
		graphics.setFont(font);
		graphics.drawString(text, x+1, y+1, 20);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 20);
		graphics.setClip(0, 0, 1000, 1000);
	}
	
	/**
	 * Tiles image 37 over a width by height box centred on (x, y) and outlines it in black; the
	 * clip trims the last tiles to the box.
	 */
	public static void fillPattern(Graphics graphics, int x, int y, int width, int height)
	{
		Image image=ImageLoader.getImage(37);
		graphics.setClip(x-width/2, y-height/2, width+1, height+1);
		for(int px=x-width/2; px<x+width/2; px+=image.getWidth())
		{
			for(int py=y-height/2; py<y+height/2; py+=image.getHeight())
			{
				graphics.drawImage(image, px, py, 20);
			}
		}
		graphics.setColor(0);
		graphics.drawRect(x-width/2, y-height/2, width, height);
		graphics.setClip(0, 0, 1000, 1000);
	}
	
	/**
	 * Vertical placement centres a large-font line within the header's height.
	 */
	static /* package */ void drawTitleBar(Graphics graphics, String text)
	{
		drawSprite(graphics, ImageLoader.getImage(35), headerRect, 0, 0);
		drawOutlinedText(graphics, 10, (headerRect[3]-footerHeight)/2, text, 16777215, GameState.largeFont, 0);
	}
	
	/**
	 * Builds a bar from middle tiles up to the end icon, which sits at the right edge; optional
	 * arrow icons at both ends show that more choices lie left or right, and text, when not null,
	 * is centred across the full width.
	 */
	static /* package */ void drawPanel(Graphics graphics, int x, int y, int width, boolean showLeftIcon, boolean showRightIcon, String text, Font font)
	{
		for(int px=x; px<x+width-midFillRect[2]-endIconRect[2]; px+=midFillRect[2])
		{
			drawSprite(graphics, ImageLoader.getImage(58), midFillRect, px, y);
		}
		// A last middle tile is laid flush against the end icon so the loop's final partial step
		// leaves no gap.
		drawSprite(graphics, ImageLoader.getImage(58), midFillRect, x+width-midFillRect[2]-endIconRect[2], y);
		drawSprite(graphics, ImageLoader.getImage(57), endIconRect, x+width-endIconRect[2], y);
		if(showLeftIcon)
		{
			drawSprite(graphics, ImageLoader.getImage(57), leftIconRect, x, y);
		}
		if(showRightIcon)
		{
			drawSprite(graphics, ImageLoader.getImage(57), rightIconRect, x+width-rightIconRect[2]-endIconRect[2], y);
		}
		if(text!=null)
		{
			int textY=y+((midFillRect[3]-font.getHeight())/2+1);
			graphics.setClip(x, textY, width, font.getHeight());
			graphics.setColor(0);
			graphics.setFont(font);
			graphics.drawString(text, x+width/2, textY, 17);
		}
		graphics.setClip(0, 0, 1000, 1000);
	}
	
	/**
	 * Content width left of the footer's stats panel column: 240-44 = 196.
	 */
	private int getRightEdge()
	{
		return GameCanvas.screenWidth-statsRect[2];
	}
	
	// ticks are hundredths of a second, formatted as m:ss.hh
	public static String formatTime(int ticks)
	{
		// Example: 12345 ticks gives 2 minutes, 345%6000/100 = 3 seconds padded to ":03" and 45
		// hundredths, so "2:03.45". The shared buffer is reused, so each call returns a fresh
		// String but calls must not overlap.
		textBuffer.setLength(0);
		textBuffer.append(ticks/6000);
		int seconds=ticks%6000/100;
		textBuffer.append(seconds>9?":":":0");
		textBuffer.append(ticks%6000/100);
		int hundredths=ticks%100;
		textBuffer.append(hundredths>9?".":".0");
		textBuffer.append(ticks%100);
		return textBuffer.toString();
	}
	
	/**
	 * Lists four times from stats[index] with their labels, each right-aligned, then a double rule
	 * and their sum; the left arrow appears only for index 1 and the right arrow always.
	 */
	private void drawStats(Graphics graphics, int index)
	{
		int rightEdge=getRightEdge();
		drawHeader(graphics, false, 5, -1, 22);
		int top=headerRect[3]+2;
		drawPanel(graphics, 0, top, screenWidth, index==1, true, GameState.texts[GameState.statsHeaderTexts[index]], GameState.menuFont);
		int y=top+(midFillRect[3]+6);
		int total=0;
		for(int i=0; i<4; i++)
		{
			int value=GameState.stats[index][i];
			// Labels come from a block of texts starting at trackNameBase[3] for index 0 and
			// trackNameBase[2] for index 1, one per entry.
			int labelIndex=GameState.trackNameBase[index==0?3:2]+i;
			GameCanvas.drawShadowedText(graphics, 7, y, GameState.texts[labelIndex], 16777215, GameState.menuFont, 4);
			GameCanvas.drawShadowedText(graphics, screenWidth-7, y, formatTime(value), 16251046, GameState.menuFont, 8);
			total+=value;
			y+=itemHeight+1;
		}
		y++;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16251046);
		graphics.drawLine(7, y, screenWidth-7, y);
		graphics.setColor(16777215);
		graphics.drawLine(7, y+1, screenWidth-7, y+1);
		y+=5;
		GameCanvas.drawShadowedText(graphics, 7, y, GameState.texts[72], 16777215, GameState.menuFont, 4);
		GameCanvas.drawShadowedText(graphics, screenWidth-7, y, formatTime(total), 16251046, GameState.menuFont, 8);
	}
	
	/**
	 * Shows one total per stats row (rows 0 and 1, four entries each) and the grand total of both
	 * under a double rule.
	 */
	private void drawTimes(Graphics graphics)
	{
		int rightEdge=getRightEdge();
		drawHeader(graphics, false, 5, -1, 22);
		int top=headerRect[3]+2;
		drawPanel(graphics, 0, top, screenWidth, true, false, GameState.texts[69], GameState.menuFont);
		int y=top+(midFillRect[3]+6);
		int grandTotal=0;
		int unusedTotal=0;
		for(int i=0; i<2; i++)
		{
			int sum=0;
			for(int j=0; j<4; j++)
			{
				sum+=GameState.stats[i][j];
			}
			GameCanvas.drawShadowedText(graphics, 7, y, GameState.texts[GameState.statsHeaderTexts[i]], 16777215, GameState.menuFont, 4);
			GameCanvas.drawShadowedText(graphics, screenWidth-7, y, formatTime(sum), 16251046, GameState.menuFont, 8);
			y+=itemHeight+2;
			grandTotal+=sum;
		}
		y++;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16251046);
		graphics.drawLine(7, y, screenWidth-7, y);
		graphics.setColor(16777215);
		graphics.drawLine(7, y+1, screenWidth-7, y+1);
		y+=5;
		GameCanvas.drawShadowedText(graphics, 7, y, GameState.texts[72], 16777215, GameState.menuFont, 4);
		GameCanvas.drawShadowedText(graphics, screenWidth-7, y, formatTime(grandTotal), 16251046, GameState.menuFont, 8);
	}
	
	/**
	 * Wraps the message to the screen width and centres the block vertically in the area below the
	 * header, allowing for titleRect's height.
	 */
	private void drawMessage(Graphics graphics, int titleIndex, int textIndex, int rightIndex, int leftIndex)
	{
		drawHeader(graphics, false, titleIndex, rightIndex, leftIndex);
		int lines=wrapText(GameState.texts[textIndex], GameCanvas.screenWidth, GameState.menuFont);
		int top=headerRect[3]+2;
		int y=top+(GameCanvas.screenHeight-top-lines*itemHeight-titleRect[3])/2;
		graphics.setColor(16777215);
		drawWrappedText(graphics, GameCanvas.screenWidth/2, y, GameState.menuFont, 0, 17);
		return;
	}
	
	/**
	 * Track choice for the current difficulty: cursor selects one of four tracks, whose lock flag
	 * decides between a red lock text and a medal, with a column of four status cells, a frame on
	 * the selected one, and the track name at the lower right.
	 */
	private void drawTrackSelect(Graphics graphics)
	{
		// mapIndex selects the track picture rectangle and its name below.
		byte raceNumber=GameState.rawGrid[game.difficulty][GameState.cursor];
		// mapIndex picks both the picture rectangle and, for difficulties 2 and up, the panel
		// text.
		int mapIndex=GameState.mapIndex;
		int titleText;
		String value;
		// Difficulties 0 and 1 show no time; 2 shows the best time from stats[1]; any other
		// difficulty shows stats[0].
		switch(game.difficulty)
		{
		default:
			titleText=4;
			value=formatTime(GameState.stats[0][GameState.cursor]);
			break;
		case 0:
		case 1:
			titleText=2;
			value="";
			break;
		case 2:
			titleText=3;
			value=formatTime(GameState.stats[1][GameState.cursor]);
			break;
		}
		drawHeader(graphics, false, titleText, 27, GameState.flags[game.difficulty][GameState.cursor]!=0?17:-1);
		int top=headerRect[3]+2;
		int[] rect=trackPictureRects[mapIndex];
		if(game.difficulty==0||game.difficulty==1)
		{
			drawPanel(graphics, 0, top, GameCanvas.screenWidth, game.difficulty==0, game.difficulty==1, GameState.texts[GameState.trackPanelTexts[game.difficulty]], GameState.menuFont);
		}
		else
		{
			drawPanel(graphics, 0, top, GameCanvas.screenWidth, false, false, GameState.texts[GameState.trackNameTexts[mapIndex]], GameState.menuFont);
		}
		int y=top+(midFillRect[3]+4);
		drawSprite(graphics, ImageLoader.getImage(36), rect, GameCanvas.screenWidth*7/12-rect[2]/2, y);
		// Flag 0 means locked; any other flag draws the medal for the difficulty instead.
		if(GameState.flags[game.difficulty][GameState.cursor]==0)
		{
			GameCanvas.drawShadowedText(graphics, GameCanvas.screenWidth*7/12, y+rect[3]/2, GameState.texts[30], 16711680, GameState.menuFont, 3);
		}
		else
		{
			int offset=0;
			// For difficulties 2 and 3 the time is printed below the medal and the medal is raised
			// 5 px to make room.
			if(game.difficulty==2||game.difficulty==3)
			{
				GameCanvas.drawShadowedText(graphics, GameCanvas.screenWidth*7/12, y+(rect[3]+medalRects[game.difficulty][3])/2, value, 16777215, GameState.menuFont, 1);
				offset=5;
			}
			GameCanvas.drawSprite(graphics, ImageLoader.getImage(51), medalRects[game.difficulty], GameCanvas.screenWidth*7/12-medalRects[game.difficulty][2]/2, y+(rect[3]-medalRects[game.difficulty][3])/2-offset);
		}
		int bottom=y+rect[3];
		// The status-cell column is centred horizontally in the space left of the picture and
		// starts two cells above the picture's middle, so the four cells straddle it.
		int startX=(GameCanvas.screenWidth*7/12-rect[2]/2-cellRect[2])/2;
		int startY=y+(rect[3]/2-2*cellRect[3]);
		// Cell look follows the flag: 0 uses cellDimRect, 2 uses cellRect, any other value
		// cellSelRect.
		for(int i=0; i<4; i++)
		{
			int[] pick=cellSelRect;
			if(GameState.flags[game.difficulty][i]==0)
			{
				pick=cellDimRect;
			}
			else if(GameState.flags[game.difficulty][i]==2)
			{
				pick=cellRect;
			}
			GameCanvas.drawSprite(graphics, ImageLoader.getImage(50), pick, startX, startY+i*cellRect[3]);
		}
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(16777215);
		graphics.drawRect(startX-1, startY+GameState.cursor*cellRect[3]-1, cellRect[2]+1, cellRect[3]+1);
		int lastY=startY+4*cellRect[3];
		String label=GameState.texts[GameState.trackNameBase[game.difficulty]+GameState.cursor];
		int labelWidth=GameState.menuFont.stringWidth(label)+2;
		int labelX=GameCanvas.screenWidth-10-labelWidth;
		int iconY=bottom+6;
		GameCanvas.drawSprite(graphics, ImageLoader.getImage(57), dimLeftRect, labelX-dimLeftRect[2], iconY);
		for(int x=labelX; x<GameCanvas.screenWidth; x+=dimMidRect[2])
		{
			drawSprite(graphics, ImageLoader.getImage(57), dimMidRect, x, iconY);
		}
		int textX=GameCanvas.screenWidth-10-labelWidth/2;
		int textY=iconY+(dimMidRect[3]-itemHeight)/2;
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(0);
		graphics.setFont(GameState.menuFont);
		graphics.drawString(label, textX, textY, 17);
	}
	
	/**
	 * Car choice among four cars: arrows appear only while there is a car before or after the
	 * cursor, four stat bars on the left grow 4 px per stat point from 40 px, and the car picture
	 * is centred at three quarters of the width.
	 */
	private void drawCarSelect(Graphics graphics)
	{
		drawHeader(graphics, false, 48, 27, GameState.carLocked[GameState.cursor]?-1:17);
		int top=headerRect[3]+2;
		drawPanel(graphics, 0, top, GameCanvas.screenWidth, GameState.cursor>0, GameState.cursor<3, GameState.texts[GameState.carNameTexts[GameState.cursor]], GameState.menuFont);
		int y=top+(midFillRect[3]+16);
		drawSprite(graphics, ImageLoader.getImage(57), wideBarRect, 0, y);
		int y2=y+wideBarRect[3];
		// A stat of 5 gives a bar at least 40+20 = 60 px wide; the label is wider when its text
		// needs it.
		for(int i=0; i<4; i++)
		{
			y2=drawRow(graphics, y2, 40+GameState.carStats[GameState.cursor][i]*4, GameState.texts[GameState.carStatTexts[i]], true, 16777215);
		}
		int centerY=(y+wideBarRect[3]+y2)/2;
		int frame=GameState.cursor;
		Image image=ImageLoader.getImage(GameState.carPictures[frame]);
		graphics.setClip(GameCanvas.screenWidth/4*3-image.getWidth()/2, centerY-image.getHeight()/2, image.getWidth(), image.getHeight());
		graphics.drawImage(image, GameCanvas.screenWidth/4*3, centerY, 3);
		if(GameState.carLocked[GameState.cursor])
		{
			GameCanvas.drawShadowedText(graphics, GameCanvas.screenWidth/4*3, centerY, GameState.texts[30], 16711680, GameState.menuFont, 3);
		}
	}
	
	/**
	 * Fills the screen, centres image 47, then draws three moving bands over it: each band clips a
	 * 58 by 15 box, fills it and redraws image 48 inside, so only that box shows the band colour
	 * and picture.
	 */
	static /* package */ void drawBackdrop(Graphics graphics)
	{
		GameCanvas.fillScreen(graphics, 1055317);
		int[] speeds={ 1, 3, 2 };
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.drawImage(ImageLoader.getImage(47), GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, 3);
		Image image=ImageLoader.getImage(48);
		for(int band=0; band<3; band++)
		{
			// Bands move left by 1, 3 and 2 px per tick and wrap every screenWidth+58 = 298 px; at
			// modeTicks 100 the second band has x = 239-(300%298) = 237.
			int x=GameCanvas.screenWidth-1-GameState.modeTicks*speeds[band]%(GameCanvas.screenWidth+58);
			int y=headerRect[3]+(GameCanvas.screenHeight-headerRect[3]-image.getHeight())/2+image.getHeight()/4*(band+1)-7;
			// The clip limits both the fill and the full-size image redraw to the band box.
			graphics.setClip(x, y, 58, 15);
			graphics.setColor(1582443);
			graphics.fillRect(x, y, 58, 15);
			graphics.drawImage(image, GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, 3);
		}
	}
	
	/**
	 * Stacks the four panel sprites upward from the bottom, each right-aligned; with heights 35,
	 * 68, 68 and 31 they start at y = 285, 217, 149 and 118.
	 */
	static /* package */ void drawFooter(Graphics graphics)
	{
		int y=GameCanvas.screenHeight;
		for(int i=0; i<4; i++)
		{
			y-=panelRects[i][3];
			drawSprite(graphics, ImageLoader.getImage(35), panelRects[i], GameCanvas.screenWidth-panelRects[i][2], y);
		}
	}
	
	/**
	 * Draws one menu row and returns the y just below it, so callers chain rows by passing the
	 * result back in.
	 */
	private int drawRow(Graphics graphics, int y, int minWidth, String text, boolean selected, int color)
	{
		drawSprite(graphics, ImageLoader.getImage(57), selected?selLeftRect:rowLeftRect, 0, y);
		// The row body is as wide as the text plus 2 or minWidth, whichever is larger; the width
		// is measured with the menu font though the label is drawn in the small font.
		int max=Math.max(GameState.menuFont.stringWidth(text)+2, minWidth);
		for(int x=0; x<max-rowMidRect[2]; x+=rowMidRect[2])
		{
			drawSprite(graphics, ImageLoader.getImage(57), selected?selMidRect:rowMidRect, rowLeftRect[2]+x, y);
		}
		// A last middle tile sits flush against the right cap so a width that is not a whole
		// number of tiles leaves no gap.
		drawSprite(graphics, ImageLoader.getImage(57), selected?selMidRect:rowMidRect, rowLeftRect[2]+max-rowMidRect[2], y);
		drawSprite(graphics, ImageLoader.getImage(57), selected?selRightRect:rowRightRect, rowLeftRect[2]+max, y);
		GameCanvas.drawShadowedText(graphics, rowLeftRect[2], y+rowLeftRect[3]/2, text, color, GameState.smallFont, 2);
		return y+rowLeftRect[3];
	}
	
	/**
	 * Main menu: backdrop, footer, header and logo, both soft-key labels, then one row per entry
	 * of mainMenuTexts with the cursor row highlighted.
	 */
	private void drawMainMenu(Graphics graphics)
	{
		drawBackdrop(graphics);
		drawFooter(graphics);
		drawSprite(graphics, ImageLoader.getImage(35), headerRect, 0, 0);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		Image image=ImageLoader.getImage(49);
		graphics.drawImage(image, GameCanvas.screenWidth-image.getWidth()-4, headerRect[3]-image.getHeight()-1, 20);
		drawLabel(graphics, 0, GameCanvas.screenHeight, GameState.texts[17], GameState.menuFont, 36);
		drawLabel(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, GameState.texts[8], GameState.menuFont, 40);
		drawSprite(graphics, ImageLoader.getImage(57), wideBarRect, 0, 53);
		int y=51+wideBarRect[3];
		for(int i=0; i<GameState.mainMenuTexts.length; i++)
		{
			y=drawRow(graphics, y, 0, GameState.texts[GameState.mainMenuTexts[i]], i==GameState.cursor, i==GameState.cursor?16159488:16777215);
		}
	}
	
	/**
	 * Story page for the chosen car, with a picture and a three-line window of text that scrolls
	 * like the ranking list; the right soft-key label is shown only before the race.
	 */
	private void drawStoryPage(Graphics graphics)
	{
		drawHeader(graphics, true, -1, game.phase==0?27:-1, 22);
		int textBase=game.difficulty==0?0:3;
		drawTitleBar(graphics, GameState.racerNames[textBase]);
		int rightEdge=getRightEdge();
		int y=headerRect[3];
		int spare=0;
		Image image=ImageLoader.getImage(game.difficulty==0?45:46);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.drawImage(image, rightEdge/2, y, 17);
		int textY=y+(image.getHeight()+2);
		graphics.setColor(16777215);
		String text;
		// Phase 0 shows the text before the race and phase 2 the text after a win; any other phase
		// shows the text after a loss. Each is a base per difficulty plus GameState.selectedCar.
		switch(game.phase)
		{
		default:
			text=GameState.texts[GameState.storyLostBase[game.difficulty]+GameState.selectedCar];
			break;
		case 0:
			text=GameState.texts[GameState.storyBeforeBase[game.difficulty]+GameState.selectedCar];
			break;
		case 2:
			text=GameState.texts[GameState.storyWonBase[game.difficulty]+GameState.selectedCar];
			break;
		}
		wrapText(text, rightEdge+2, GameState.menuFont);
		// Three lines fit in the window, so the scroll stops once the last line reaches its
		// bottom; five lines give 2*itemHeight.
		int maxScroll=itemHeight*(wrappedCount-3);
		if(maxScroll<0)
		{
			maxScroll=0;
		}
		if(!scrollPaused)
		{
			scrollOffset=(int)((System.currentTimeMillis()-scrollStart-1000L)*itemHeight/1000L);
		}
		if(scrollOffset<0)
		{
			scrollOffset=0;
		}
		if(scrollOffset>maxScroll)
		{
			scrollOffset=maxScroll;
		}
		graphics.setClip(0, textY, GameCanvas.screenWidth, 3*itemHeight);
		drawWrappedText(graphics, rightEdge/2, textY-scrollOffset, GameState.menuFont, 0, 17);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	
	/**
	 * Shows the text at unlockText wrapped to the content width and centred in it below the
	 * header.
	 */
	private void drawUnlock(Graphics graphics)
	{
		drawHeader(graphics, false, 59, -1, 22);
		int rightEdge=getRightEdge();
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int y=headerRect[3]+6;
		graphics.setColor(16777215);
		wrapText(GameState.texts[unlockText], rightEdge, GameState.menuFont);
		drawWrappedText(graphics, rightEdge/2, y+26, GameState.menuFont, 0, 17);
	}
	
	/**
	 * Reads the credits file, pads it with seven empty lines so the first entry is delayed by
	 * seven rows of scrolling, wraps lines wider than screenWidth-10 and stores the result in
	 * pageLines, capped at 130 entries; GameState.lines is cleared afterwards.
	 */
	public void loadCredits()
	{
		GameState.loadLines("/credits.txt");
		pageLines=new String[130];
		int lineCount=0;
		for(int i=0; i<7; i++)
		{
			pageLines[lineCount++]="";
		}
		for(int i=0; i<GameState.lines.length; i++)
		{
			// Only over-wide lines go through wrapInto, which writes pieces straight into
			// pageLines from lineCount and returns the next free index.
			if(GameState.smallFont.stringWidth(GameState.lines[i])>GameCanvas.screenWidth-10)
			{
				int next=wrapInto(GameState.lines[i], GameCanvas.screenWidth-10, GameState.smallFont, lineCount);
				// continuation lines of a highlighted entry keep the '$' marker
				if(GameState.lines[i].charAt(0)=='$')
				{
					for(int j=lineCount+1; j<next; j++)
					{
						pageLines[j]=new StringBuffer().append("$").append(pageLines[j]).toString();
					}
				}
				lineCount=next;
			}
			else
			{
				pageLines[lineCount++]=GameState.lines[i];
			}
		}
		this.lineCount=lineCount;
		GameState.lines=null;
	}
	
	/**
	 * Greedy split of one line into pageLines from index, breaking at spaces while the piece still
	 * measures under width; the piece text is not trimmed, and the index after the last written
	 * piece is returned.
	 */
	private int wrapInto(String text, int width, Font font, int index)
	{
		int nextSpace=0;
		int end;
		for(int start=0; start<text.length(); start=end+1)
		{
			if(nextSpace!=-1)
			{
				// nextSpace advances to the first space whose prefix, up to the character before
				// it, no longer fits; end is left at the space before it.
				do
				{
					end=nextSpace;
					nextSpace=text.indexOf(32, end+1);
				}
				while(nextSpace!=-1&&font.stringWidth(text.substring(start, nextSpace-1))<width);
				if(nextSpace==-1&&font.stringWidth(text.substring(start, text.length()))<width)
				{
					end=text.length();
				}
			}
			else
			{
				end=text.length();
			}
			pageLines[index++]=text.substring(start, end);
		}
		return index;
	}
	
	public void clearPages()
	{
		pageLines=null;
	}
	
	/**
	 * Sets anyKeyPressed on every press; it is cleared only by resetInput.
	 */
	protected void keyPressed(int keyCode)
	{
		anyKeyPressed=true;
		setKeyState(keyCode, true);
	}
	
	protected void keyRepeated(int keyCode)
	{
		setKeyState(keyCode, true);
	}
	
	protected void keyReleased(int keyCode)
	{
		setKeyState(keyCode, false);
	}
	
	/**
	 * Maps a key code to input flags. Digits 2, 8, 4, 6 and 5 also act as up, down, left, right
	 * and fire, and every digit sets its own digitHeld slot; soft keys, star and pound have fixed
	 * slots; all other keys go through the game-action table.
	 */
	private void setKeyState(int keyCode, boolean pressed)
	{
		if(keyCode>=KEY_NUM0&&keyCode<=KEY_NUM9)
		{
			switch(keyCode)
			{
			case KEY_NUM2:
				actionHeld[0]=pressed;
				break;
			case KEY_NUM4:
				actionHeld[2]=pressed;
				break;
			case KEY_NUM5:
				actionHeld[4]=pressed;
				break;
			case KEY_NUM6:
				actionHeld[3]=pressed;
				break;
			case KEY_NUM8:
				actionHeld[1]=pressed;
				break;
			}
			digitHeld[keyCode-KEY_NUM0]=pressed;
			return;
		}
		switch(keyCode)
		{
		case -7:
			actionHeld[7]=pressed;
			return;
		case -6:
			actionHeld[4]=pressed;
			return;
		// Code -8 only ever sets slot 10 and a release leaves it set, so it stays true until
		// consumeAction or resetInput clears it.
		case -8:
			actionHeld[10]=true;
			return;
		case KEY_STAR:
			actionHeld[5]=pressed;
			return;
		case KEY_POUND:
			actionHeld[6]=pressed;
			return;
		}
		// Codes without a fixed mapping are translated by the platform into game actions; a key
		// with no matching game action changes no flag.
		int gameAction=getGameAction(keyCode);
		for(int i=0; i<gameActionKeys.length; i++)
		{
			if(gameAction==gameActionKeys[i])
			{
				actionHeld[i]=pressed;
				return;
			}
		}
	}
	
	/**
	 * Replaces both flag arrays with fresh all-false ones instead of clearing them in place, and
	 * clears anyKeyPressed.
	 */
	static /* package */ void resetInput()
	{
		actionHeld=new boolean[11];
		digitHeld=new boolean[10];
		anyKeyPressed=false;
	}
}
