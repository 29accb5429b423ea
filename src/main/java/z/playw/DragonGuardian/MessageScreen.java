package z.playw.DragonGuardian;

import javax.microedition.lcdui.Graphics;
import z.playw.j2me.graphics.BitmapFont;

public final class MessageScreen {

	public int choice = 0;

	public int type = 0;

	public int mode = 0;

	public BitmapFont font;

	public char[] text = new char[0];

	public short[][] lines;

	public char[] title = new char[0];

	public int indent = 0;

	public int topOffset = 0;

	public int panelWidth = 0;

	public int panelHeight = 0;

	public int boxTop = 0;

	public int boxBottom = 0;

	public int borderSpan = 0;

	public int borderWidth = 0;

	public int textX = 0;

	public int textY = 0;

	public int textWidth = 0;

	public int textHeight = 0;

	public int options;

	public int hintY = 0;
	
	public int selected = -1;

	private boolean running;

	public Engine owner;

	public boolean overflow = false;

	public int scrollOffset = 0;

	public int visibleLines = 0;

	private MessageScreen(int type, int mode, char[] text, char[] title, BitmapFont font, Engine owner, int options) {
		this.type = type;
		this.mode = mode;
		this.text = text;
		this.title = title;
		this.options = options;
		this.font = font;
		this.owner = owner;


		switch (this.mode) {
		case 0:
			indent = 0;
			topOffset = 0;
			break;
		case 1:
		case 2:
			indent = 0;
			topOffset = 100;
			break;
		}
		
		
		panelWidth = 240 - indent * 2;
		panelHeight = 320 - topOffset - 20;
	 	
		
		boxTop = topOffset + 10;
		boxBottom = topOffset + panelHeight - 10;
	

		borderWidth = 5;
		borderSpan = borderWidth * 2;
		  
		textX = indent + 10;
		textY = boxTop + borderWidth + 10; 
		textWidth = panelWidth - 20;
		textHeight = panelHeight - 20 - borderWidth * 2 - 20;

		lines = font.wrap(text, textWidth);
		final int linesHeight = lines.length * (font.cellWidth + font.lineHeight) - font.lineHeight;

		selected = -1;
		
		if (linesHeight > textHeight) {
			overflow = true;
		}

		visibleLines = textHeight / (font.cellWidth + font.lineHeight);

		switch (this.mode) { 
		case 2:
			textY += (textHeight - linesHeight - 16 - 8) >> 1;
			hintY = textY + linesHeight + 8; 
			break;
		}
	}

	public final void render(Graphics g) {
		font.setTheme(1);
        g.setClip(0, 0, 240, 320);
        
		if (this.mode == 0) {
			g.setColor(0xFF000000);
			g.fillRect(0, 0, 240, 320);
		} else {
			Engine.drawBackground(g);
		}
		if (title != null && !title.equals("")) {
			font.drawLines(g, title, 0, 0, 240, 100, 3);
		}
		g.setClip(textX, textY, textWidth, textHeight);
		switch (type) {		
		case 0:	
		case 1:			
		case 2:		
			if (overflow) {
				font.drawLinesRange(g, text, lines, textX, textY 
										- scrollOffset % (font.cellWidth + font.lineHeight), textWidth, 1,
										scrollOffset / (font.cellWidth + font.lineHeight), visibleLines + 1);
			} else {
				font.drawLines(g, text, textX, textY, textWidth, textHeight, 3);
			}
			break;  
		case 3:
			font.drawLines(g, text, textX, textY, textWidth, textHeight, 17);
			break;
		case 5:
			g.setClip(0, 0, 240, 320);
			g.drawImage(Engine.splashImage, 120, 160, 3);
			break;
		}
		g.setClip(0, 0, 240, 320);
		switch (type) {		
		case 3:
			g.drawRect(4, hintY, 231, 15);
			font.drawText(g, Engine.input.text.toString(), 4, hintY, 232, 16, 3);
			break; 
		} 
	 
	    if (overflow) {
			g.setColor(-256);
			for (int i = 0; i < borderWidth; i++) {
				int localBorderSpan = borderSpan - i * 2;
	            int localBorderX = (240 - localBorderSpan) >> 1;
	            g.drawLine(localBorderX, boxTop + borderWidth - i - 1, localBorderX + localBorderSpan - 1, boxTop + borderWidth - i - 1);
	            g.drawLine(localBorderX, boxBottom - borderWidth + i, localBorderX + localBorderSpan - 1, boxBottom - borderWidth + i);
			}
	    } 

	    if (type != 2) {
	    	Engine.drawSoftkeys(g, options);
	    }  
	}  


	public static int show(int type, int mode, char[] text, char[] title, BitmapFont font, Engine owner, int options) {
		owner.messageScreen = new MessageScreen(type, mode, text, title, font, owner, options);
		owner.messageScreen.runLoop();
		int results = owner.messageScreen.choice;
			
		owner.messageScreen = null;
		System.gc();
		
		return results;
	}

	private void applyKeyState() {
		if (overflow) {
			if (selected == 1) {
				scrollUp();
			} else if (selected == 2) { 
				scrollDown();
			} 
		} 
		switch (type) {
			case 3:	
			if (Engine.input.text.length() == 0) {
				options = 4;
			} else if (Engine.input.text.length() < 3) {
				options = 8;
			} else if (Engine.input.text.length() >= 3) {
				options = 9;
			}
			break; 
		}
	}

	private void processInput() {
		if (Engine.input == null) {
			return;
		}
		// drain all queued key events
		while (Engine.input.hasEvents) { 
			selected = -1;
			char key = Engine.input.nextKey();

			switch (Engine.input.status) {
			case 0:
				switch (key) {

				case '\0':
					switch (type) {
					case 0:
					case 3:
						if ((options & 1) == 1) {
							running = false;
						}
						break;
					case 1:
					case 5:
						choice = 1;
						running = false;
						break;
					}    
					break;

				case '\u0001':
					switch (type) {
					case 0:
						if ((options & 4) == 4) {
							running = false;
						}
						break;
					case 1:
					case 5:
						choice = 2;
						running = false;
						break; 
					case 3:
						deleteChar();
						break;
					}  
					break;

				case '\t':
					deleteChar();
					break;

				case '\u0005':
				case '2':
					if (overflow) {
						selected = 1; 
						scrollUp();
					}
					break;

				case '\u0006':
				case '8':
					if (overflow) {
						selected = 2; 
						scrollDown();
					}
					break;



				}
				break;
			case 1:
				selected = -1;
				break;
			}
		}  
		Engine.input.status = -100; 
	}

	private void deleteChar() {
		if (Engine.input.text.length() > 0) {
			Engine.input.text.deleteCharAt(Engine.input.text.length() - 1);
		} else { 
			running = false;
		}   
	}
 
	private void scrollDown() {
		scrollOffset += 2;
		if (scrollOffset >= (lines.length - visibleLines) * (font.cellWidth + font.lineHeight)) {
			scrollOffset = (lines.length - visibleLines) * (font.cellWidth + font.lineHeight);
		}
	}

	private void scrollUp() {
		scrollOffset -= 2;
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}

	private void runLoop() {
		Engine.input.reset();
		Engine.lastTickTime = java.lang.System.currentTimeMillis();
		Engine.tickAccumulator = 0;

		running = true;
		while (running && Engine.isRunning) {
			Engine.repaintNeeded = false;
			Engine.tickAccumulator += Engine.elapsedTime();
			for (; Engine.tickAccumulator > 50 && running; Engine.tickAccumulator -= 50) {
				Engine.repaintNeeded = true;
				applyKeyState();
			}
			if (Engine.repaintNeeded) {
				owner.repaint();
				owner.serviceRepaints();
				Engine.lastTickTime = java.lang.System.currentTimeMillis();
			}
			try {
				// waste time if you got spare cycles
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			processInput();
		}
		Engine.input.reset();
	}
}
