/*
 * Runs a dots game as a MIDlet. One canvas shows the board, and two implicit lists pick the dot
 * density and the game mode. startApp and pauseApp start and stop the canvas thread through its
 * bAppThread flag. commandAction swaps the canvas commands between a setup set (Game Board,
 * Density, Mode) and an in-game set (Score or Game Board), depending on the canvas flags
 * bGameStarted and bScoreMode.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Dots extends MIDlet implements CommandListener {
	private Command exitCommand;
	private Command scoreCommand;
	private Command densityCommand;
	private Command modeCommand;
	private  Command gameBoardCommand;
	private List densityList;
	private  List gameModeList;
        private Display display;
	private DotsCanvas canvas = new DotsCanvas();

	public Dots() {

		exitCommand = new Command("Exit",Command.EXIT,2);
		scoreCommand = new Command("Score",Command.SCREEN,1);
		gameBoardCommand = new Command("Game Board",Command.SCREEN,1);
		densityCommand = new Command("Density",Command.SCREEN,2);
		modeCommand= new Command("Mode",Command.SCREEN,3);
		canvas.addCommand(exitCommand);
        canvas.addCommand(gameBoardCommand);
		canvas.addCommand(densityCommand);
		canvas.addCommand(modeCommand);
		canvas.setCommandListener(this);

		String[] densityArray = {"Low", "Medium", "High"};	// weight the items on ascending order
		String[] gameModeArray = {"Blank", "PreFilled"};

		densityList = new List("Dots Density", Choice.IMPLICIT, densityArray, null);
		densityList.setCommandListener(this);
		gameModeList = new List("Game Mode",Choice.IMPLICIT,gameModeArray,null);
		gameModeList.setCommandListener(this);

                display = Display.getDisplay(this);
		display.setCurrent(canvas);
	    // Cleared so that the first startApp call creates and starts the canvas thread.
	    canvas.bAppThread = false;
	}

	public void startApp() {
			synchronized (this) {
				try {
					// A new thread is made only when none is marked running, so resuming after
					// pauseApp gets a fresh thread.
					if (canvas.bAppThread == false) {
						canvas.thread = new Thread(canvas);
						canvas.bAppThread = true;
						canvas.thread.start();
					}
				} catch (Exception e) {
                                }
			}
	}

	public void pauseApp() {
		synchronized (this) {
			if (canvas.bAppThread == true) {
				// The flag is cleared before join, so join waits for the running thread to end
				// after the flag changes.
				canvas.bAppThread = false;
				try {
					canvas.thread.join();
				} catch (Exception e) { }
			}
		}
	}

	public void destroyApp(boolean unconditional) {
		this.pauseApp();
	}

	public void commandAction(Command c, Displayable d) {
		synchronized (this) {
			// Choosing an item in either list only returns to the canvas. The chosen index is read
			// when the next game starts.
			if (c == List.SELECT_COMMAND) {
				display.setCurrent(canvas);
			}
			else if (c == gameBoardCommand) {
				if (!canvas.bGameStarted) {
					int size=8;
						// Density maps inversely to size: Low gives 16, Medium 12 and High 8. Any
						// other index keeps the default of 8.
						switch (densityList.getSelectedIndex()) {
							case 0: size = 16; break;
							case 1: size = 12; break;
							case 2: size = 8;
						}
					boolean preFilled
						= gameModeList.getSelectedIndex() > 0;
					canvas.startGame(size, 2, preFilled);
					canvas.addCommand(scoreCommand);
					canvas.removeCommand(gameBoardCommand);
					canvas.removeCommand(densityCommand);
					canvas.removeCommand(modeCommand);
				}
				else {
					// During a game, Game Board only leaves score view and puts Score back in its
					// place.
					canvas.bScoreMode = false;
					canvas.addCommand(scoreCommand);
					canvas.removeCommand(gameBoardCommand);
				}
			}
			else if (c == exitCommand) {
				if (!canvas.bGameStarted) {
					// With no game running, Exit stops the canvas thread and then closes the app.
					destroyApp(false);
					notifyDestroyed();
				}
		// else end the running game and restore the setup commands
				else {
					canvas.bGameStarted = false;
					canvas.removeCommand(scoreCommand);
					canvas.addCommand(gameBoardCommand);
					canvas.addCommand(densityCommand);
					canvas.addCommand(modeCommand);
				}
			}
			else if (c == scoreCommand) {
				canvas.bScoreMode=true;
				canvas.removeCommand(scoreCommand);
				canvas.addCommand(gameBoardCommand);
			}
			else if (c == densityCommand) {
				display.setCurrent(densityList);
			}
			else if (c == modeCommand) {
				display.setCurrent(gameModeList);
			}
		}
	}

}
