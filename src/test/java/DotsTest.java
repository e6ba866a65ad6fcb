/*
 * Runs the Dots MIDlet in a headless MicroEmulator and checks its game through the calls a phone
 * makes: soft-key commands, key presses, and screen contents read by painting the canvas into an
 * off-screen image. The tests share one MIDlet, canvas and worker thread, because setup reuses
 * whatever Dots MIDlet is current, so each test leaves state that startOnTheStartScreen must
 * reset. Keys and CPU moves are handled asynchronously by the worker, so the driving helpers poll
 * with waitFor until each input has been taken up. The reading helpers count lines, box sides and
 * owners straight from the canvas arrays, which are indexed [row][column].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the Dots MIDlet in MicroEmulator, as a phone would, and plays it through the display:
 * soft-key commands with commandAction and keys with keyPressed.
 */
public class DotsTest {
  /**
   * Reassigned before every test from the MIDlet that MIDletBridge reports as current.
   */
  Dots dots;
  MIDletAccess host;
  DisplayAccess display;
  DotsCanvas canvas;

  @Before
  public void startOnTheStartScreen() throws Exception {
    // The emulator is booted, with an in-memory record store, only when no Dots MIDlet is current,
    // so later tests reuse the running one.
    if (!(MIDletBridge.getCurrentMIDlet() instanceof Dots))
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Dots"});
    dots = (Dots) MIDletBridge.getCurrentMIDlet();
    host = MIDletBridge.getMIDletAccess(dots);
    display = host.getDisplayAccess();
    waitFor(() -> display.getCurrent() instanceof DotsCanvas);
    canvas = (DotsCanvas) display.getCurrent();
    host.startApp(); // a test that paused the host may have stopped before resuming it
    // A game left open by an earlier test is ended, and density and mode go back to their first
    // items (Low and Blank), so every test starts from the same screen.
    if (canvas.bGameStarted) command("Exit");
    choose("Density", 0);
    choose("Mode", 0);
  }

  @Test
  public void startShowsTheStartScreenAndRunsTheWorker() {
    assertCommands("Exit", "Game Board", "Density", "Mode");
    assertTrue(canvas.thread.isAlive());
    assertTrue("title drawn", darkPixels(0, 0, canvas.getWidth(), 20) > 0);
  }

  @Test
  public void densityListSetsTheCellSizeOfTheNextGame() {
    // Expected cell sizes for Low, Medium and High, in list order.
    int[] sizes = {16, 12, 8};
    int lastCols = 0;
    for (int i = 0; i < 3; i++) {
      List list = choose("Density", i);
      assertEquals("Dots Density", list.getTitle());
      assertEquals(Arrays.asList("Low", "Medium", "High"), items(list));
      newGame();
      assertEquals(sizes[i], canvas.cellSize);
      // lastCols starts at 0, so the first pass only needs a non-empty board; after that a smaller
      // cell must fit more columns.
      assertTrue("a higher density gives a bigger board", canvas.boardCols > lastCols);
      lastCols = canvas.boardCols;
      command("Exit");
    }
  }

  @Test
  public void preFilledModeDrawsLinesThatNeitherCaptureNorGiveABox() {
    List list = choose("Mode", 1);
    assertEquals("Game Mode", list.getTitle());
    assertEquals(Arrays.asList("Blank", "PreFilled"), items(list));
    newGame();
    assertTrue(linesDrawn() > 0);
    for (int y = 0; y < canvas.boardRows - 1; y++)
      for (int x = 0; x < canvas.boardCols - 1; x++) {
        assertEquals(DotsCanvas.UNOWNED, canvas.boxOwner[y][x]);
        // A box with three sides could be taken by the next move, so fewer than three means the
        // pre-filled lines offer no box.
        assertTrue("box " + x + "," + y + " is offered", sides(x, y) < 3);
      }
    command("Exit");
    choose("Mode", 0);
    newGame();
    assertEquals(0, linesDrawn());
  }

  @Test
  public void gameBoardStartsAGameWithTheCursorTopLeft() {
    newGame();
    assertCommands("Exit", "Score");
    assertEquals(0, linesDrawn());
    assertEquals(0, canvas.cursorCol);
    assertEquals(0, canvas.cursorRow);
    assertTrue(canvas.cursorHorizontal);
    int cell = canvas.cellSize;
    // With the default Low density a dot is expected at pixel (cell, cell), and a 1x1 rectangle
    // counts exactly that pixel.
    assertTrue("dot drawn", darkPixels(cell, cell, 1, 1) == 1);
  }

  @Test
  public void playerMovesTheCursorTurnsItAndDrawsALine() {
    newGame();
    // RIGHT then DOWN puts the cursor at column 1, row 1, and the turn makes it vertical, so fire
    // draws vLineDrawn[1][1].
    key(Canvas.RIGHT);
    key(Canvas.DOWN);
    turn();
    assertFalse(canvas.cursorHorizontal);
    fire();
    assertTrue(canvas.vLineDrawn[1][1]);
    // The CPU answers with at least one line before handing the turn back, hence more than one
    // line in all.
    waitFor(() -> canvas.state == DotsCanvas.STATE_PLAYER_TURN && linesDrawn() > 1);
    assertEquals(0, canvas.userScore);
  }

  @Test
  public void cursorStopsAtEveryEdgeAndTurnsOnlyWhereALineExists() {
    newGame();
    key(Canvas.UP);
    key(Canvas.LEFT);
    assertEquals(0, canvas.cursorRow);
    assertEquals(0, canvas.cursorCol);
    // A horizontal line joins two dots, so a horizontal cursor stops at lastCol - 1, and only a
    // vertical one reaches lastCol; the same holds for rows.
    int lastCol = canvas.boardCols - 1, lastRow = canvas.boardRows - 1;
    for (int i = 0; i < lastCol + 1; i++) key(Canvas.RIGHT);
    assertEquals("a horizontal line ends at the last dot", lastCol - 1, canvas.cursorCol);
    turn();
    key(Canvas.RIGHT);
    assertEquals(lastCol, canvas.cursorCol);
    turn();
    assertFalse("no horizontal line leaves the last column", canvas.cursorHorizontal);
    for (int i = 0; i < lastRow + 1; i++) key(Canvas.DOWN);
    assertEquals("a vertical line ends at the last dot", lastRow - 1, canvas.cursorRow);
    // Moving left to lastCol - 1 lets the cursor turn horizontal, so DOWN can then reach the last
    // row, where a turn back to vertical is refused.
    key(Canvas.LEFT);
    turn();
    key(Canvas.DOWN);
    assertEquals(lastRow, canvas.cursorRow);
    turn();
    assertTrue("no vertical line leaves the last row", canvas.cursorHorizontal);
    key(Canvas.RIGHT);
    assertEquals(lastCol - 1, canvas.cursorCol);
  }

  @Test
  public void completingABoxKeepsTheTurnAndADrawnLineChangesNothing() {
    newGame();
    // Top, left and right of box (0,0) are drawn directly; DOWN puts the horizontal cursor on row
    // 1, so fire draws the bottom and completes the box.
    canvas.tryDrawLine(0, 0, true, DotsCanvas.PLAYER_MARK);
    canvas.tryDrawLine(0, 0, false, DotsCanvas.PLAYER_MARK);
    canvas.tryDrawLine(1, 0, false, DotsCanvas.PLAYER_MARK);
    key(Canvas.DOWN);
    fire();
    assertEquals(DotsCanvas.PLAYER_MARK, canvas.boxOwner[0][0]);
    assertEquals(1, canvas.userScore);
    int cell = canvas.cellSize;
    // A short run inside the left part of box (0,0) must be dark once the box is filled.
    assertTrue("box filled", darkPixels(1, cell / 2, cell / 4, 1) > 0);
    int lines = linesDrawn();
    // Firing again on the same, already drawn, line must leave the turn, the lines and the score
    // unchanged.
    fire();
    assertEquals(DotsCanvas.STATE_PLAYER_TURN, canvas.state);
    assertEquals(DotsCanvas.statusYourTurn, canvas.statusText);
    assertEquals(lines, linesDrawn());
    assertEquals(1, canvas.userScore);
  }

  @Test
  public void cpuThinksThenMovesAndHandsBackTheTurn() {
    newGame();
    // Records each new statusText value in order, comparing by identity against the last one seen,
    // until four have appeared.
    java.util.List<String> seen = new ArrayList<String>(Arrays.asList(canvas.statusText));
    // The key is sent directly rather than through press, so sampling starts at once and no status
    // change passes between polls unrecorded.
    display.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    waitFor(() -> {
      String status = canvas.statusText;
      if (status != seen.get(seen.size() - 1)) seen.add(status);
      return seen.size() > 3;
    });
    assertEquals(Arrays.asList(DotsCanvas.statusYourTurn, DotsCanvas.statusCpuThinks,
        DotsCanvas.statusCpuMoves, DotsCanvas.statusYourTurn), seen);
    // One line from the player plus one line per CPU move.
    assertEquals(1 + canvas.cpuMoveCount, linesDrawn());
    assertTrue(canvas.thread.isAlive());
  }

  @Test
  public void cpuSearchLeavesTheBoardThenTakesOfferedBoxes() throws Exception {
    newGame();
    // Pausing stops the worker, so the board can be set up and planCpuMoves run on the test thread
    // without the worker moving.
    host.pauseApp();
    // a chain of three boxes along the top row; the right one has three sides, so it is offered
    for (int x = 0; x < 3; x++) {
      canvas.tryDrawLine(x, 0, true, DotsCanvas.PLAYER_MARK);
      canvas.tryDrawLine(x, 1, true, DotsCanvas.PLAYER_MARK);
    }
    // The right-hand line gives box (2,0) its top, bottom and right sides, while boxes (0,0) and
    // (1,0) have only top and bottom.
    canvas.tryDrawLine(3, 0, false, DotsCanvas.PLAYER_MARK);
    // Snapshot of each box's side count and owner, to show that the search leaves the board as it
    // found it.
    String board = board();
    canvas.planCpuMoves();
    assertEquals("the search undoes all it tries", board, board());
    int lines = linesDrawn();
    // Resuming restarts the worker, which then plays the CPU turn that was planned.
    host.startApp();
    waitFor(() -> canvas.state == DotsCanvas.STATE_PLAYER_TURN);
    assertTrue(canvas.thread.isAlive());
    assertEquals(lines + canvas.cpuMoveCount, linesDrawn());
    assertTrue(canvas.cpuScore > 0);
    assertEquals(canvas.cpuScore, owned(DotsCanvas.CPU_MARK));
    assertEquals(canvas.userScore, owned(DotsCanvas.PLAYER_MARK));
    // Every complete box must have an owner, and no incomplete box may have one.
    for (int y = 0; y < canvas.boardRows - 1; y++)
      for (int x = 0; x < canvas.boardCols - 1; x++)
        assertEquals(canvas.isBoxComplete(x, y), canvas.boxOwner[y][x] != DotsCanvas.UNOWNED);
  }

  @Test
  public void scoreShowsTheBoxesAndGameBoardReturns() {
    newGame();
    command("Score");
    assertTrue(canvas.bScoreMode);
    assertCommands("Exit", "Game Board");
    // The scores are expected below the logo, with a 6-pixel gap, in the right half of the screen.
    int scoresTop = canvas.logoImage.getHeight() + 6;
    assertTrue("scores drawn", darkPixels(canvas.getWidth() / 2, scoresTop, canvas.getWidth() / 2, 40) > 0);
    command("Game Board");
    assertFalse(canvas.bScoreMode);
    assertCommands("Exit", "Score");
    key(Canvas.RIGHT);
    assertEquals(1, canvas.cursorCol);
  }

  @Test
  public void gameOverShowsTheStatusTheScoresCallFor() {
    // Indexed by cpuLead: 0 leaves the CPU at 0, 1 ends level and 2 leaves the CPU one box ahead.
    String[] statuses = {DotsCanvas.statusYouWon, DotsCanvas.statusTie, DotsCanvas.statusCpuWon};
    for (int cpuLead = 0; cpuLead < 3; cpuLead++) {
      newGame();
      int boxes = 0;
      for (int y = 0; y < canvas.boardRows; y++)
        for (int x = 0; x < canvas.boardCols; x++)
          for (int p = 0; p < 2; p++)
            if (x + y + p > 0) boxes += Math.max(0, canvas.tryDrawLine(x, y, p == 0, DotsCanvas.PLAYER_MARK));
      canvas.userScore = boxes;
      // The final fire completes box (0,0), so the user ends with boxes + 1. For example, cpuLead
      // 1 gives the CPU boxes + 1 as well, which is a tie.
      canvas.cpuScore = cpuLead == 0 ? 0 : boxes + cpuLead;
      assertFalse(canvas.isBoardFull());
      fire();
      waitFor(() -> canvas.state == DotsCanvas.STATE_GAME_OVER);
      assertTrue(canvas.isBoardFull());
      String status = statuses[cpuLead];
      waitFor(() -> canvas.statusText == status);
      command("Exit");
    }
  }

  @Test
  public void exitEndsTheGameThenTheMidlet() {
    newGame();
    command("Exit");
    assertFalse(canvas.bGameStarted);
    assertCommands("Exit", "Game Board", "Density", "Mode");
    assertTrue("start screen drawn", darkPixels(0, 0, canvas.getWidth(), 20) > 0);
    command("Exit");
    // Once the MIDlet is destroyed the bridge holds no context for it, and its worker must have
    // stopped.
    waitFor(() -> MIDletBridge.getMIDletContext(dots) == null);
    assertFalse(canvas.thread.isAlive());
  }

  @Test
  public void pauseStopsTheWorkerAndStartResumesTheGame() throws Exception {
    newGame();
    host.pauseApp();
    // Pausing must stop the worker; starting again must restart it and keep the game and cursor
    // handling.
    assertFalse(canvas.thread.isAlive());
    host.startApp();
    assertTrue(canvas.thread.isAlive());
    assertTrue(canvas.bGameStarted);
    key(Canvas.RIGHT);
    assertEquals(1, canvas.cursorCol);
  }

  // --- driving the phone ---

  void newGame() {
    command("Game Board");
    waitFor(() -> canvas.statusText == DotsCanvas.statusYourTurn);
  }

  /**
   * Looks up the command by label among the soft keys currently shown and fails the test if none
   * matches.
   */
  void command(String label) {
    for (Object ui : display.getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) ui).getCommand();
      if (c.getLabel().equals(label)) {
        display.commandAction(c, display.getCurrent());
        return;
      }
    }
    fail("no command " + label);
  }

  /** Opens a list with its command and chooses an item, as the select key does. */
  List choose(String listCommand, int item) {
    command(listCommand);
    waitFor(() -> display.getCurrent() instanceof List);
    List list = (List) display.getCurrent();
    list.setSelectedIndex(item, true);
    display.commandAction(List.SELECT_COMMAND, list);
    // Returns only once the canvas is shown again, so the caller can still check the list's title
    // and items.
    waitFor(() -> display.getCurrent() == canvas);
    return list;
  }

  /** Checks the soft-key commands that the phone shows. */
  void assertCommands(String... labels) {
    HashSet<String> shown = new HashSet<String>();
    for (Object ui : display.getCurrentUI().getCommandsUI())
      shown.add(((CommandUI) ui).getCommand().getLabel());
    // Compared as sets, so the order in which the phone lists the commands does not matter.
    assertEquals(new HashSet<String>(Arrays.asList(labels)), shown);
  }

  static java.util.List<String> items(List list) {
    java.util.List<String> items = new ArrayList<String>();
    for (int i = 0; i < list.size(); i++) items.add(list.getString(i));
    return items;
  }

  void key(int gameAction) {
    press(canvas.getKeyCode(gameAction));
  }

  /** Presses #, a key with no game action, which turns the cursor. */
  void turn() {
    press(Canvas.KEY_POUND);
  }

  /** Presses a key and waits for the worker to take it. */
  void press(int keyCode) {
    display.keyPressed(keyCode);
    AtomicBoolean handedOn = new AtomicBoolean();
    // handedOn becoming true shows the earlier key event has been dispatched, and pendingKey
    // returning to UNOWNED shows the worker has taken it.
    display.getDisplay().callSerially(() -> handedOn.set(true)); // queued behind the key
    waitFor(() -> handedOn.get() && canvas.pendingKey == DotsCanvas.UNOWNED);
  }

  void fire() {
    key(Canvas.FIRE);
  }

  static void waitFor(BooleanSupplier condition) {
    // Polls every millisecond for up to 20 seconds, then fails the test.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  // --- reading the board ---

  int linesDrawn() {
    int lines = 0;
    for (int y = 0; y < canvas.boardRows; y++)
      for (int x = 0; x < canvas.boardCols; x++)
        lines += (canvas.hLineDrawn[y][x] ? 1 : 0) + (canvas.vLineDrawn[y][x] ? 1 : 0);
    return lines;
  }

  /**
   * Box (x,y) has its top at hLineDrawn[y][x], its bottom at hLineDrawn[y + 1][x], its left at
   * vLineDrawn[y][x] and its right at vLineDrawn[y][x + 1], so x and y must be below boardCols - 1
   * and boardRows - 1.
   */
  int sides(int x, int y) {
    return (canvas.hLineDrawn[y][x] ? 1 : 0) + (canvas.hLineDrawn[y + 1][x] ? 1 : 0)
        + (canvas.vLineDrawn[y][x] ? 1 : 0) + (canvas.vLineDrawn[y][x + 1] ? 1 : 0);
  }

  /**
   * Counts the boxes whose owner equals mark.
   */
  int owned(int mark) {
    int boxes = 0;
    for (int y = 0; y < canvas.boardRows - 1; y++)
      for (int x = 0; x < canvas.boardCols - 1; x++)
        if (canvas.boxOwner[y][x] == mark) boxes++;
    return boxes;
  }

  /**
   * Each box adds its side count and then its owner value, followed by a space, in row order.
   */
  String board() {
    StringBuilder board = new StringBuilder();
    for (int y = 0; y < canvas.boardRows - 1; y++)
      for (int x = 0; x < canvas.boardCols - 1; x++)
        board.append(sides(x, y)).append(canvas.boxOwner[y][x]).append(' ');
    return board.toString();
  }

  /** Paints the canvas as the phone would and counts the dark pixels in a rectangle. */
  int darkPixels(int x, int y, int width, int height) {
    // A fresh image is painted on every call, so the count reflects the canvas as it stands at
    // that moment.
    Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(screen.getGraphics());
    int[] rgb = new int[width * height];
    screen.getRGB(rgb, 0, width, x, y, width, height);
    int dark = 0;
    for (int pixel : rgb)
      if ((pixel & 0xff) < 0x80) dark++;
    return dark;
  }
}
