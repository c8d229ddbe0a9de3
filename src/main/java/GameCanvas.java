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
		// Watchdog loop: every 200 ms it checks whether lastUpdateTime is more than one second
		// old. It never exits.
		while(true)
		{
			try
			{
				// 超过1秒未更新则视为超时
				if(System.currentTimeMillis() - MainController.current.lastUpdateTime > 1000) 
				{
					// Nothing in this class clears timedOut, and while it is set keyPressed and
					// keyReleased drop all input.
					timedOut = true;
					
					// onTimeout is raised only while a menu is active and its state is not 13.
					if(MainController.current.activeMenu != -1 && MainController.current.getMenuState() != 13)
						MainController.current.onTimeout();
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
		// The watchdog thread starts at once and reads MainController.current, so that must exist
		// before the canvas is built.
		new Thread(this).start();
		setFullScreenMode(true);
	}

	// 当游戏画布可见时调用	
	public final void showNotify()
	{
		// In state 3 visibility changes are ignored entirely.
		if(MainController.state == 3)
			return;
		
		MainController.resumeReady = true;
		MainController.playing = false;
	}

	public final void resumeInput()
	{
		switch(MainController.state)
		{
			case 4:
				if(MainController.current.activeMenu != -1 && MainController.demoFlag
					&& (MainController.current.getMenuState() >= 11 && MainController.current.getMenuState() <= 13
						|| MainController.current.getMenuState() >= 15 && MainController.current.getMenuState() <= 24))
				{
					MainController.current.resumeMenu((short) 0);
					return;
				}
				
				break;
				
			default:
				// 恢复游戏输入
				MainController.playing = false;
				break;
		}
	}

	public final void hideNotify()
	{
		if(MainController.state == 3)
			return;
		
		MainController.current.onHide();
		MainController.suspendRequested = true;
		MainController.resumeReady = false;
	}

	/**
	 * 暂停游戏输入
	 */
	public final void suspendInput()
	{
		switch(MainController.state)
		{
			case 4:
				break;
				
			// 游戏中
			default:
				MainController.playing = true;
				MainController.current.suspend();
				
				break;
		}
	}

	public final void paint(Graphics graphics)
	{
		// 是否跳过绘制
		if(MainController.current.paintDisabled)
			return;
		
		if(this.buffer != null)
		{
			// Anchor 20 is TOP | LEFT, so the buffer covers the screen from the corner.
			graphics.drawImage(this.buffer, 0, 0, 20);
		}
		
        MainController.current.frameReady = false;
		MainController.current.endFrame();
	}
	
	public final void renderFrame()
	{
		// The buffer is rebuilt only when null, so a later change of screen size is not picked up.
		if(this.buffer == null || this.bufferGraphics == null)
		{
			this.buffer = Image.createImage(MainController.screenWidth, MainController.screenHeight);
			this.bufferGraphics = this.buffer.getGraphics(); /* gets offscreen graphics */
		}
		
		if(!MainController.current.frameReady)
		{
			// The frame is painted under MainController.lock; the overlay is drawn after the lock
			// is released.
			synchronized(MainController.lock)
			{
				this.bufferGraphics.setClip(0, 0, MainController.screenWidth, MainController.screenHeight);
				MainController.current.paintFrame(this.bufferGraphics);
				MainController.current.frameReady = false;
				MainController.current.endFrame();
			}
			
			MainController.current.paintOverlay(this.bufferGraphics);
		}
		
		if(MainController.current.frameReady || MainController.current.forceFlush)
		{
			// Setting timedOut here blocks key input after every flushed frame.
			timedOut = true;
			
			if(MainController.current.popups.getTop() != null)
			{
				// A top popup of type 3 suppresses drawCanvas completely.
				if(MainController.current.popups.getTop().type != 3)
				{
					if(MainController.current.activeMenu == -1)
						MainController.current.drawCanvas(this.bufferGraphics);	// 绘制游戏画布
					else if(MainController.current.getMenuState() != 13 && MainController.current.getMenuState() != 13)
						MainController.current.drawCanvas(this.bufferGraphics);	// 绘制游戏画布
				}
			}
			else if(MainController.current.activeMenu != -1)
			{
				if(MainController.current.getMenuState() != 13 && MainController.current.getMenuState() != 13) 
					MainController.current.drawCanvas(this.bufferGraphics);	// 绘制游戏画布
			}
			else
				MainController.current.drawCanvas(this.bufferGraphics); 	// 绘制游戏画布
		}
	}	

	public final void keyPressed(int keyCode)
	{
		if(MainController.state == 3 ||
			MainController.showInfo || MainController.skipPaint || timedOut)
			return;

		if(MainController.current.inputLocked)
			return;
		
		int keyAction = getGameAction(keyCode);

		// Game action 8 is sent on as -6, and -11 and -8 as -7, so handlers see fewer distinct
		// codes.
		if(keyAction == 8)
			keyAction = -6;

		if(keyAction == -11 || 
			keyAction == -8)
			keyAction = -7;

		MainController.current.onKeyPressed(keyAction);	// 游戏画布按键
		keyHeld = true;
	}
	
	public final void keyReleased(int keyCode)
	{
		if(MainController.state == 3 ||
			MainController.showInfo || MainController.skipPaint || timedOut)
			return;
		
		if(MainController.current.inputLocked)
			return;

		// Only a release that follows a forwarded press is passed on. keyHeld is a single flag, so
		// overlapping keys produce one release.
		if(!keyHeld)
			return;
		
		keyHeld = false;
		
		int keyAction = getGameAction(keyCode);
		
		// Unlike keyPressed, -11 and -8 are not remapped to -7 on release.
		if(keyAction == 8)
			keyAction = -6;
		
		MainController.current.onKeyReleased(keyAction);	// 游戏画布按键
		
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
