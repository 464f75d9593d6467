/*
 * Starts the game as a MIDlet: startApp takes the Display, creates the GameCanvas, runs it on its
 * own thread and shows it. The static show lets other code switch screens through that shared
 * Display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener
{
	static Display display;
	static GameCanvas gameLoop;
	Form form;
	Command exitCommand;
	public GameMidlet()
	{
	}
	
	public void startApp()
	{
		display=Display.getDisplay(this);
		gameLoop=new GameCanvas(this);
		new Thread(gameLoop).start();
		show(gameLoop);
	}
	public void pauseApp(){}
	public void destroyApp(boolean unconditional){}
	public static void show(Displayable showDisplay)
	{
		display.setCurrent(showDisplay);
	}
	public void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
	/**
	 * Closing the form through exitCommand goes back to the canvas rather than quitting; exit is
	 * what ends the app.
	 */
	public void commandAction(Command c,Displayable d)
	{
		if(c==exitCommand)
		{
			form=null;
			exitCommand=null;
			show(gameLoop);
		}
	}
	}
