import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布
 * 只设计一个画布
 */
public final class GameCanvas extends Canvas implements Runnable
{
	private Image buffer = null;	// 游戏画布的缓冲区
	private Graphics bufferGraphics = null;	// 游戏画布的缓冲区图形
	public static boolean timedOut = false;
	private static boolean keyHeld = false;
	
	public final void run()
	{
		// Watchdog loop: every 200 ms it checks whether lastKeyTime is more than one second
		// old. It never exits.
		while(true)
		{
			try
			{
				// 超过1秒未更新则视为超时
				if(System.currentTimeMillis() - GameController.current.lastKeyTime > 1000) 
				{
					// Nothing in this class clears timedOut, and while it is set keyPressed and
					// keyReleased drop all input.
					timedOut = true;
					
					// forceRepaint is called only while a menu is active and its state is not 13.
					if(GameController.current.stackTop != -1 && GameController.current.currentScreenId() != 13)
						GameController.current.forceRepaint();
				}
				Thread.sleep(200);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			catch(Throwable  e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public GameCanvas()
	{
		// The watchdog thread starts at once and reads GameController.current, so that must exist
		// before the canvas is built.
		new Thread(this).start();
		setFullScreenMode(true);
	}

	// 当游戏画布可见时调用	
	public final void showNotify()
	{
		// In state 3 visibility changes are ignored entirely.
		if(GameController.state == 3)
			return;
		
		GameController.resumeReady = true;
		GameController.playing = false;
	}

	public final void resumeInput()
	{
		switch(GameController.state)
		{
			case 4:
				if(GameController.current.stackTop != -1 && GameController.demoFlag
					&& (GameController.current.currentScreenId() >= 11 && GameController.current.currentScreenId() <= 13
						|| GameController.current.currentScreenId() >= 15 && GameController.current.currentScreenId() <= 24))
				{
					GameController.current.playSound((short) 0);
					return;
				}
				
				break;
				
			default:
				// 恢复游戏输入
				GameController.playing = false;
				break;
		}
	}

	public final void hideNotify()
	{
		if(GameController.state == 3)
			return;
		
		GameController.current.onPause();
		GameController.suspendRequested = true;
		GameController.resumeReady = false;
	}

	/**
	 * 暂停游戏输入
	 */
	public final void suspendInput()
	{
		switch(GameController.state)
		{
			case 4:
				break;
				
			// 游戏中
			default:
				GameController.playing = true;
				GameController.current.onPause();
				
				break;
		}
	}

	public final void paint(Graphics graphics)
	{
		// 是否跳过绘制
		if(GameController.current.repaintNow)
			return;
		
		if(this.buffer != null)
		{
			graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
        GameController.current.repaintRequested = false;
		GameController.current.recordKeyTime();
	}
	
	public final void renderFrame()
	{
		// The buffer is rebuilt only when null, so a later change of screen size is not picked up.
		if(this.buffer == null || this.bufferGraphics == null)
		{
			this.buffer = Image.createImage(GameController.screenWidth, GameController.screenHeight);
			this.bufferGraphics = this.buffer.getGraphics(); /* gets offscreen graphics */
		}
		
		if(!GameController.current.repaintRequested)
		{
			// The frame is painted under GameController.lock; the overlay is drawn after the lock
			// is released.
			synchronized(GameController.lock)
			{
				this.bufferGraphics.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
				GameController.current.paint(this.bufferGraphics);
				GameController.current.repaintRequested = false;
				GameController.current.recordKeyTime();
			}
			
			GameController.current.paintSoftKeys(this.bufferGraphics);
		}
		
		if(GameController.current.repaintRequested || GameController.current.forceFlush)
		{
			// Setting timedOut here blocks key input after every flushed frame.
			timedOut = true;
			
			if(GameController.current.uiManager.topLayer() != null)
			{
				// A top entity layer suppresses paintStatus completely.
				if(GameController.current.uiManager.topLayer().mode != DialogScene.WIDGET_ENTITY)
				{
					if(GameController.current.stackTop == -1)
						GameController.current.paintStatus(this.bufferGraphics);	// 绘制游戏画布
					else if(GameController.current.currentScreenId() != 13)
						GameController.current.paintStatus(this.bufferGraphics);	// 绘制游戏画布
				}
			}
			else if(GameController.current.stackTop != -1)
			{
				if(GameController.current.currentScreenId() != 13) 
					GameController.current.paintStatus(this.bufferGraphics);	// 绘制游戏画布
			}
			else
				GameController.current.paintStatus(this.bufferGraphics); 	// 绘制游戏画布
		}
	}	

	public final void keyPressed(int keyCode)
	{
		if(GameController.state == 3 ||
			GameController.showingInfo || GameController.skipPaint || timedOut)
			return;

		if(GameController.current.inputHeld)
			return;
		
		int keyAction = getGameAction(keyCode);

		// FIRE is sent on as -6, and -11 and -8 as -7, so handlers see fewer distinct
		// codes.
		if(keyAction == FIRE)
			keyAction = -6;

		if(keyAction == -11 || 
			keyAction == -8)
			keyAction = -7;

		GameController.current.postKeyPress(keyAction);	// 游戏画布按键
		keyHeld = true;
	}
	
	public final void keyReleased(int keyCode)
	{
		if(GameController.state == 3 ||
			GameController.showingInfo || GameController.skipPaint || timedOut)
			return;
		
		if(GameController.current.inputHeld)
			return;

		// Only a release that follows a forwarded press is passed on. keyHeld is a single flag, so
		// overlapping keys produce one release.
		if(!keyHeld)
			return;
		
		keyHeld = false;
		
		int keyAction = getGameAction(keyCode);
		
		// Unlike keyPressed, -11 and -8 are not remapped to -7 on release.
		if(keyAction == FIRE)
			keyAction = -6;
		
		GameController.current.postKeyRelease(keyAction);	// 游戏画布按键
		
	}
	
	
	public final int getGameAction(int keyCode)
	{
		// 这些按键码原样返回, 其余交给系统映射
		switch(keyCode)
		{
			case -11:
			case -8:
			case -7:
			case -6:
			case 8:
			case KEY_POUND:
			case KEY_STAR:
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
				break;

			default:
				return super.getGameAction(keyCode);
		}
		return keyCode;
	}
}
