import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DotsCanvas extends Canvas implements Runnable {
  // black-and-white logo image
  Image logoImage;

  int boardRows;
  int boardCols;
  // horizontal and vertical lines already drawn
  boolean hLineDrawn[][];
  boolean vLineDrawn[][];
  // marks boxes not yet owned
  static final int UNOWNED = -1;
  static String statusYourTurn = "Your Turn";
  static String statusYouWon = "You Won";
  static String statusCpuWon = "CPU Won";
  static String statusTie = "Tie!";
  static String statusCpuMoves = "CPU Moves";
  static String statusCpuThinks = "CPU Thinks";
  static String statusWait = "Wait..";

  // cursor coordinates on board
  int cursorRow;
  int cursorCol;
  // owner of each box
  int[][] boxOwner;
  boolean cursorHorizontal;
  // cursor blink phase
  boolean blinkOn;
  // current game state
  int state = -20;
  public Thread thread;

  // current game score
  int userScore;
  int cpuScore;
  // keep track of seperate moves
  int[] moveRows;
  int[] moveCols;
  boolean[] moveHorizontal;
  // buffers for storing CPU moves
  int[] cpuRows;
  int[] cpuCols;
  boolean[] cpuHorizontal;
  int cpuMoveCount;
  int cpuMoveIndex;
  // key pressed
  int pendingKey;
  // completed moves during search phase
  int[][] pathRows;
  int[][] pathCols;
  boolean[][] pathHorizontal;
  int[][] pathCounts;
  // cells not yet picked for the random opening moves
  int[] cellPool;
  int totalCells;
  int remainingCells;
  Random random;
  MIDlet midlet;
  static final int minBoardSize = 4;
  static final int minCellSize = 8;
  int cellSize;
  int maxDepth;
  public boolean bScoreMode;
  public boolean bGameStarted;
  public boolean bAppThread;
  boolean firstPass;

  /**
   * Arrays are sized at minCellSize, the largest board this canvas holds; startGame refuses
   * smaller cells, so its boards fit. boxOwner is allocated before the increments, so it has one
   * row and column fewer than the line arrays: a 128-pixel width gives 15 box columns and 16 dot
   * columns. Any failure is swallowed and leaves the fields null.
   */
  public DotsCanvas()
  {
    try
    {
      bGameStarted = false;
      bScoreMode = false;
      logoImage = Image.createImage("/res/softex_bw.png");
      random = new Random(new Date().getTime());
      backBuffer = Image.createImage(getWidth(), getHeight());
      backGraphics = backBuffer.getGraphics();
      boardCols = ((getWidth() -1) / minCellSize);
      boardRows = ((getHeight() - Font.getDefaultFont().getHeight() -1) / minCellSize);
      boxOwner = new int[boardRows][boardCols];
      boardCols++;
      boardRows++;
      if (boardCols < minBoardSize || boardRows < minBoardSize)
        throw new Exception("Canvas Height/Width not supported");
      hLineDrawn = new boolean[boardRows][boardCols];
      vLineDrawn = new boolean[boardRows][boardCols];
      moveRows = new int[boardRows*boardCols];
      moveCols = new int[boardRows*boardCols];
      moveHorizontal = new boolean[boardRows*boardCols];
      cpuRows = new int[boardRows*boardCols];
      cpuCols = new int[boardRows*boardCols];
      cpuHorizontal = new boolean[boardRows*boardCols];
      pathRows = new int[4][boardRows*boardCols];
      pathCols = new int[4][boardRows*boardCols];
      pathHorizontal = new boolean[4][boardRows*boardCols];
      pathCounts = new int[4][boardRows*boardCols];
      cellPool = new int[boardRows*boardCols];
    }
    catch (Exception e) {}
  }

  static final int EMPTY_MARK = -1;
  static final int PLAYER_MARK = 1;
  static final int CPU_MARK = 2;
  Graphics backGraphics;
  Image backBuffer;
  String statusText;

  static final int INFINITY_SCORE = 99999;
  static final int STATE_PLAYER_TURN = 0;
  static final int STATE_CPU_THINK = 1;
  static final int STATE_CPU_MOVE = 2;
  static final int STATE_GAME_OVER = 3;

  void startGame(int cellSize, int cpuDepth, boolean preFilled)
  {
    try
    {
      bGameStarted = false; bScoreMode = false;
      int x, y;
      firstPass = true;
      // Depths above 4 would index past the four rows of the path arrays, which are used as
      // path[currDepth-1].
      if (cellSize < minCellSize || cpuDepth > 4)
        throw new Exception("Parameters out of range");
      boardCols = ((getWidth() -1) / cellSize);
      boardRows = ((getHeight() - Font.getDefaultFont().getHeight() -1) / cellSize);
      boardCols++;
      boardRows++;
      if (boardCols < minBoardSize || boardRows < minBoardSize)
        throw new Exception("Canvas Height/Width not supported");
      totalCells = (boardRows*boardCols);
      maxDepth = cpuDepth;
      this.cellSize = cellSize;
      for (y = 0; y < boardRows; y++)
        for (x = 0; x < boardCols; x++)
        {
          hLineDrawn[y][x] = vLineDrawn[y][x] = false;
          // boxOwner has one row and column fewer than the dot grid.
          if (y < boardRows -1 && x < boardCols -1)
            boxOwner[y][x] = UNOWNED;
        }
      // initialize board if needed => make monkey move
      if (preFilled) fillBoardRandomly();
      // setup initial cursor coordinates
      cursorRow = cursorCol = 0;
      cursorHorizontal = true;
      // initialize score, state
      userScore = cpuScore = 0;
      blinkOn = true;
      state = STATE_PLAYER_TURN;
      // draw board
      backGraphics.setColor(0xffffff);
      backGraphics.fillRect(0,0,backBuffer.getWidth(),backBuffer.getHeight());
      backGraphics.setColor(0);
      for (y = 0; y < boardRows; y++)
        for (x = 0; x < boardCols; x++)
        {
          backGraphics.drawLine(x*cellSize,y*cellSize, x*cellSize,y*cellSize); // equivalent to drawPixel()
          // draw previous moves again
          if (hLineDrawn[y][x]) drawMove(x,y,true);
          if (vLineDrawn[y][x]) drawMove(x,y,false);
        }
      // UNOWNED doubles as "no key pending", since game actions are never negative.
      pendingKey = UNOWNED;
      statusText = statusWait;
      bGameStarted = true;
    }
    catch (Exception e) {}
  }

  public void run()
  {
    try
    {
      int sleepTime = 0;
      while (bAppThread)
      {
        if (bGameStarted)
        {
          switch (state)
          {
            case STATE_PLAYER_TURN:
              if (bScoreMode) break;
              backGraphics.setColor(0);
              statusText = statusYourTurn;
              sleepTime = 200;
              switch (pendingKey)
              {
                case UNOWNED:
                  break;
                case UP:
                  if (cursorRow > 0) cursorRow--;
                  break;
                case DOWN:
                  // A horizontal line may sit on the last dot row, while a vertical one must start
                  // above it. RIGHT mirrors this for columns.
                  if (cursorRow < boardRows - (cursorHorizontal ? 1 : 2)) cursorRow++;
                  break;
                case LEFT:
                  if (cursorCol > 0) cursorCol--;
                  break;
                case RIGHT:
                  if (cursorCol < boardCols - (cursorHorizontal ? 2 : 1)) cursorCol++;
                  break;
                case FIRE:
                  // move was played successfully
                  // => draw new lines and reevaluate board
                  int boxesAcquired = tryDrawLine(cursorCol,cursorRow,cursorHorizontal,PLAYER_MARK);
                  // Only a line that was actually drawn gets here. A capture keeps the turn with
                  // the player.
                  if (boxesAcquired > UNOWNED)
                  {
                    drawMove(cursorCol,cursorRow,cursorHorizontal);
                    userScore += boxesAcquired;
                    if(isBoardFull()) state = STATE_GAME_OVER;
                    // if no new box, give turn to the other player
                    if (boxesAcquired == 0)
                    {
                      statusText = statusCpuThinks;
                      sleepTime = 0;
                      state = STATE_CPU_THINK;
                    }
                  }
                  break;
                // Any other key, including codes with no game action (0), switches between
                // horizontal and vertical.
                default:
                  toggleOrientation();
                  break;
              } // switch
              pendingKey = UNOWNED;
              break;
            case STATE_CPU_THINK:
              planCpuMoves();
              sleepTime = 100;
              break;
            case STATE_CPU_MOVE:
              statusText = statusCpuMoves;
              // One CPU move is played per loop pass, 200 ms apart, so each line shows as it is
              // played; the cursor follows the last one.
              if (cpuMoveIndex < cpuMoveCount)
              {
                sleepTime = 200;
                // move was played successfully
                // => draw new lines and reevaluate board
                int boxesAcquired = tryDrawLine(cpuCols[cpuMoveIndex],cpuRows[cpuMoveIndex],cpuHorizontal[cpuMoveIndex],CPU_MARK);
                // An invalid planned move throws, which leaves the while loop and stops the
                // thread.
                if (boxesAcquired > UNOWNED)
                {
                  drawMove(cpuCols[cpuMoveIndex],cpuRows[cpuMoveIndex],cpuHorizontal[cpuMoveIndex]);
                  cursorCol = cpuCols[cpuMoveIndex];
                  cursorRow = cpuRows[cpuMoveIndex];
                  cursorHorizontal = cpuHorizontal[cpuMoveIndex];
                  cpuScore += boxesAcquired;
                  cpuMoveIndex++;
                }
                else
                  throw new Exception("Logical Error: Invalid CPU move - ("
                    + cpuRows[cpuMoveIndex] + "," + cpuCols[cpuMoveIndex]
                    + "," + cpuHorizontal[cpuMoveIndex] + ")");
              }
              else // move complete, flip turns
              {
                state = isBoardFull() ? STATE_GAME_OVER : STATE_PLAYER_TURN;
              }
              break;
            case STATE_GAME_OVER:
              statusText = (userScore > cpuScore) ? statusYouWon : userScore < cpuScore ? statusCpuWon : statusTie;
              sleepTime = 200;
              break;
          } // switch
        } // if
        else
        {
          sleepTime = 200;
        }
        repaint();
        serviceRepaints();
        Thread.sleep(sleepTime);
      } // while
    }
    catch (Exception e) {}
  }

  void drawCursor(boolean isClear)
  {
    // draw ladder
    if (isClear)
      backGraphics.setColor(0xffffff);
    else
      backGraphics.setColor(0);
    // Two lines, one pixel either side of the slot, are shortened by a pixel at each end so the
    // dots stay visible.
    if (cursorHorizontal)
    {
      backGraphics.drawLine(cursorCol*cellSize+1,cursorRow*cellSize-1, cursorCol*cellSize+cellSize-2,cursorRow*cellSize-1);
      backGraphics.drawLine(cursorCol*cellSize+1,cursorRow*cellSize+1, cursorCol*cellSize+cellSize-2,cursorRow*cellSize+1);
    }
    else
    {
      backGraphics.drawLine(cursorCol*cellSize-1,cursorRow*cellSize+1, cursorCol*cellSize-1,cursorRow*cellSize+cellSize-2);
      backGraphics.drawLine(cursorCol*cellSize+1,cursorRow*cellSize+1, cursorCol*cellSize+1,cursorRow*cellSize+cellSize-2);
    }
  }

  void drawMove(int px, int py, boolean horizontal)
  {
    backGraphics.setColor(0);
    if (horizontal)
      backGraphics.drawLine(px*cellSize,py*cellSize, px*cellSize+cellSize,py*cellSize);
    else
      backGraphics.drawLine(px*cellSize,py*cellSize, px*cellSize,py*cellSize+cellSize);
    if (py < boardRows -1 && px < boardCols -1)
      drawBoxMark(px,py);
    if (py > 0 && px < boardCols -1)
      drawBoxMark(px, py-1);
    if (px > 0 && py < boardRows -1)
      drawBoxMark(px-1, py);
  }

  void drawBoxMark(int px, int py)
  {
    if (boxOwner[py][px] == UNOWNED) return;
    if (boxOwner[py][px] == PLAYER_MARK)
    {
      // Player boxes get a black fill with a white cross, and CPU boxes get only a black cross.
      // The fill is inset by one pixel so the grid lines stay.
      backGraphics.fillRect(px*cellSize+1,py*cellSize+1, cellSize-1,cellSize-1);
      backGraphics.setColor(0xffffff);
    }
    backGraphics.drawLine(px*cellSize,py*cellSize, px*cellSize+cellSize,py*cellSize+cellSize);
    backGraphics.drawLine(px*cellSize+cellSize,py*cellSize, px*cellSize,py*cellSize+cellSize);
    backGraphics.setColor(0);
  }

  public void paint(Graphics g)
  {
    try
    {
      if (bGameStarted && !bScoreMode)
      {
        // draw board
        g.drawImage(backBuffer, 0,0, Graphics.LEFT | Graphics.TOP);
        // draw status line
        g.setColor(0,0,0);
        g.drawString(statusText, 0, getHeight()-1, Graphics.LEFT | Graphics.BOTTOM);
        // blink cursor
        blinkOn = !blinkOn;
        if (state == STATE_PLAYER_TURN)
        {
          if (blinkOn) g.setColor(0xffffff);
          if (cursorHorizontal)
          {
            g.drawLine(cursorCol*cellSize+1,cursorRow*cellSize-1, cursorCol*cellSize+cellSize-2,cursorRow*cellSize-1);
            g.drawLine(cursorCol*cellSize+1,cursorRow*cellSize+1, cursorCol*cellSize+cellSize-2,cursorRow*cellSize+1);
          }
          else
          {
            g.drawLine(cursorCol*cellSize-1,cursorRow*cellSize+1, cursorCol*cellSize-1,cursorRow*cellSize+cellSize-2);
            g.drawLine(cursorCol*cellSize+1,cursorRow*cellSize+1, cursorCol*cellSize+1,cursorRow*cellSize+cellSize-2);
          }
        }
      }
      else // paint startup/score screen
      {
        g.setColor(0xffffff);
        g.fillRect(0,0,getWidth(),getHeight());
        if (!bGameStarted)
        {
          g.drawImage(logoImage, getWidth()/2, getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
          g.setColor(0);
          g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_LARGE));
          g.drawString("D O T S", getWidth()/2, 0, Graphics.TOP | Graphics.HCENTER);
          g.setFont(Font.getDefaultFont());
        }
        else
        {
          g.drawImage(logoImage, getWidth()/2, 0,Graphics.TOP | Graphics.HCENTER);
          g.setColor(0);
          g.drawString("CPU", 5, logoImage.getHeight()+6, Graphics.LEFT | Graphics.TOP);
          g.drawString("User", 5, logoImage.getHeight()+28, Graphics.LEFT | Graphics.TOP);
          g.drawString("  :   "+cpuScore, getWidth()/2, logoImage.getHeight()+8, Graphics.LEFT | Graphics.TOP);
          g.drawString("  :   "+userScore, getWidth()/2, logoImage.getHeight()+28, Graphics.LEFT | Graphics.TOP);
        }

      }
    }
    catch (Exception e) {}

  }

  void toggleOrientation()
  {
    // A horizontal cursor on the last row cannot turn vertical, and a vertical one on the last
    // column cannot turn horizontal, because no such line exists.
    if ((cursorHorizontal && cursorRow < boardRows-1) || (!cursorHorizontal && cursorCol < boardCols-1))
      cursorHorizontal = !cursorHorizontal;
  }

  public void keyPressed(int keyCode)
  {
    pendingKey = getGameAction(keyCode);
  }

  boolean isBoxComplete(int px, int py)
  {
    // Box (px,py) is bounded by the horizontal lines at rows py and py+1 and the vertical lines at
    // columns px and px+1. Callers keep px below boardCols-1 and py below boardRows-1.
    return hLineDrawn[py][px] && vLineDrawn[py][px] && vLineDrawn[py][px+1] && hLineDrawn[py+1][px];
  }

  /**
   * Box (x,y) lies below a horizontal line or right of a vertical one; the other neighbour is
   * above or to the left. With mark UNOWNED both neighbours are cleared and counted without a
   * completeness check, which undoLine relies on. A box already holding mark is not counted again.
   */
  int claimAdjacentBoxes(int x, int y, boolean horizontal, int mark)
  {
    int boxesAcquired = 0;
    // first deal with the adjacent Box
    if (y < boardRows-1 && x < boardCols-1)
    {
      // set mark if box WATS unowned before (and completed), or claim it fresh..
      if(mark == UNOWNED || (boxOwner[y][x] != mark && isBoxComplete(x,y))) { boxOwner[y][x] = mark; boxesAcquired++; }
    }
    // deal with remaining boxes, depending on line orientation
    if (horizontal && y > 0 && x < boardCols-1)
    {
      if(mark == UNOWNED || (boxOwner[y-1][x] != mark && isBoxComplete(x,y-1))) { boxOwner[y-1][x] = mark; boxesAcquired++; }
    }
    else if (!horizontal && x > 0 && y < boardRows-1)
    {
      if(mark == UNOWNED || (boxOwner[y][x-1] != mark && isBoxComplete(x-1,y))) { boxOwner[y][x-1] = mark; boxesAcquired++; }
    }
    return boxesAcquired;
  }

  /**
   * Line (x,y) runs from dot (x,y) one step right or down. Returns -1 if it is off the grid, would
   * leave the last column or row, or is already drawn. Otherwise it marks the line and returns the
   * boxes it completed, 0 to 2.
   */
  int tryDrawLine(int x, int y, boolean horizontal, int mark)
  {
    if (x < 0 || x >= boardCols || y < 0 || y >= boardRows) return UNOWNED;
    // make sure the line is valid and has not yet been drawn
    if (horizontal && x < boardCols-1 && !hLineDrawn[y][x]) hLineDrawn[y][x] = true;
    else if(!horizontal && y < boardRows-1 && !vLineDrawn[y][x]) vLineDrawn[y][x] = true;
    else
      return UNOWNED; // couldnt draw a line
    return claimAdjacentBoxes(x,y,horizontal,mark);
  }

  /**
   * Clears the line without checking that it was drawn and drops ownership of both neighbouring
   * boxes. The result is not a capture count.
   */
  int undoLine(int x, int y, boolean horizontal)
  {
    if (x < 0 || x >= boardCols || y < 0 || y >= boardRows) return UNOWNED;
    if (horizontal) hLineDrawn[y][x] = false;
    else vLineDrawn[y][x] = false;
    return claimAdjacentBoxes(x,y,horizontal,UNOWNED);
  }

  boolean isBoardFull()
  {
    for (int y = 0; y < boardRows -1; y++)
      for (int x = 0; x < boardCols -1; x++)
        if (boxOwner[y][x] == UNOWNED)
          return false;
    return true;
  }

  void planCpuMoves() throws Exception
  {
    // -1 means no plan. If no search path calls savePlan, run finds 0 < -1 false and hands the
    // turn straight back.
    cpuMoveCount = UNOWNED;
    cpuMoveIndex = 0;
    searchChains(0,1,0);
    state = STATE_CPU_MOVE;
  }

  int searchBestMove(int parentScore, int currDepth, int currIndex) throws Exception
  {
    int x, y, p;
    int bestScore, score;
    int boxesAcquired;
    int pickedPlay;
    int totalPlays;
    boolean playFound;

    // randomly select a play of "equal destiny"
    pickedPlay = (Math.abs(random.nextInt()) % totalCells)+1;
    totalPlays = 0;
    bestScore = (currDepth % 2 == 0) ? INFINITY_SCORE : -INFINITY_SCORE;

    playFound = false;
    do
    {
    for (y = 0; y < boardRows; y++)
      for (x = 0; x < boardCols; x++)
        for (p = 0; p < 2; p++)
        {
          boolean horizontal = p == 0;
          // try playing line
          if ((boxesAcquired = tryDrawLine(x,y, horizontal,CPU_MARK)) == 0)
          {
            if (currDepth == 1)
            {
              // store the move at the current position of the move list
              moveRows[currIndex] = y;
              moveCols[currIndex] = x;
              moveHorizontal[currIndex] = horizontal;
            }
            // on first pass skip moves that give away a box
            if (!firstPass || !offersBox(x,y,horizontal))
            {
              if (!firstPass)
                score = searchChains(parentScore, currDepth+1, currIndex+1);
              else
                score = parentScore;
              playFound = true;
              if (currDepth % 2 == 0)
              {
                // find minimum
                if (score < bestScore)
                  bestScore = score;
              }
              else
              {
                // find maximum
                if (score >= bestScore)
                {
                  if (currDepth == 1 && (score > bestScore || (score == bestScore && (totalPlays < pickedPlay))))
                    savePlan(currIndex);
                  bestScore = score;
                  totalPlays++;
                }
              }
            }
          }

          // Every drawn line is undone, whether or not it captured, so the scan leaves the board
          // unchanged.
          if(boxesAcquired != -1)
            undoLine(x,y,horizontal);
        } // for each side
    if (firstPass && !playFound)
    {
      firstPass = false;
      continue;
    }
    break;
    } while (true);

    // no boxless move exists: keep only the moves collected so far
    if(!playFound && currDepth == 1)
      savePlan(currIndex-1);
    // No score replaced the start value, so the incoming score is returned.
    if (Math.abs(bestScore) == INFINITY_SCORE)
        bestScore = parentScore;
    return bestScore;
  }

  int searchChains(int parentScore, int currDepth, int currIndex) throws Exception
  {
    int x, y, p;
    int bestScore, score;
    int boxesAcquired;
    int chainIndex;
    int chainFirst, chainEnd, doubleCapture;
    boolean horizontal;

    // Odd depths are CPU turns and maximise, even depths are the player's and minimise. Scores are
    // CPU boxes minus player boxes along the line, so even depths subtract their captures from
    // parentScore.
    bestScore = (currDepth % 2 == 0) ? INFINITY_SCORE : -INFINITY_SCORE;

    // search moves that can make boxes
    if(currDepth <= maxDepth)
    {
    chainIndex = 0;
    chainFirst = 0; chainEnd = INFINITY_SCORE;
    doubleCapture = INFINITY_SCORE;
    // Each capturing line stays on the board together with its chain, so later scans see those
    // boxes already taken. Lines that take nothing are undone at once.
    for (y = 0; y < boardRows; y++)
      for (x = 0; x < boardCols; x++)
        for (p = 0; p < 2; p++)
        {
          horizontal = p == 0;
          // try playing line
          if ((boxesAcquired = tryDrawLine(x,y, horizontal,CPU_MARK)) > 0)
          {
            // play a new chain of moves
            chainIndex = recordChain(x,y,horizontal, boxesAcquired, chainIndex, currDepth);
            int linesAfterFirst = chainIndex - chainFirst;
            // A chain has a tail that can be handed over when its last two recorded lines each
            // took one box; chainEnd then points at the second-to-last entry. Example: a chain
            // stored at indices 5..7 returns 7, so linesAfterFirst is 2 and entries 6 and 7 are
            // checked. A later chain ending this way replaces an earlier chainEnd.
            if ((linesAfterFirst > 0) && pathCounts[currDepth-1][chainIndex - 1] == 1)
            {
              if (pathCounts[currDepth-1][chainIndex] == 1)
              {
                chainEnd = chainIndex -1;
                doubleCapture = INFINITY_SCORE;
              }
              else if ((chainEnd == INFINITY_SCORE) && (doubleCapture == INFINITY_SCORE))
              {
                // A chain whose last line took two boxes qualifies only while no end is set yet,
                // and only if the entry two back took one. doubleCapture is set to the double
                // capture, and chainEnd to the entry two before it.
                if ((linesAfterFirst > 1) && (pathCounts[currDepth-1][chainIndex] == 2) && (pathCounts[currDepth-1][chainIndex - 2] == 1))
                {
                  doubleCapture = chainIndex;
                  chainEnd = chainIndex - 2;
                }
              }
            }
            chainFirst = ++chainIndex;
          }
          else if (boxesAcquired != -1)
          {
            undoLine(x,y,horizontal);
          }
        } // for each side

    // evaluate both branches: take all boxes, or leave the end of a chain to the opponent
    for (p = 0; p < 2; p++)
    {
      // The second branch hands the chain's tail to the other side. It needs a tail, a depth
      // left for the reply, and firstPass already cleared.
      if (p <= 0 || (chainEnd != INFINITY_SCORE && !firstPass && currDepth < maxDepth))
      {
      // add moves to move list
      int index = currIndex;
      int nextScore = 0;
      for (int h = 0; h < chainIndex; h++)
      {
        // In the second branch the lines at chainEnd and doubleCapture are removed from the
        // board. The line at chainEnd+1 stays drawn and is appended after the list as the move
        // that ends the turn. None of the three count toward nextScore.
        if (!(p > 0) || (h != chainEnd && h != doubleCapture && h != chainEnd + 1))
        {
          if (currDepth == 1)
          {
            moveRows[index] = pathRows[currDepth-1][h];
            moveCols[index] = pathCols[currDepth-1][h];
            moveHorizontal[index++] = pathHorizontal[currDepth-1][h];
          }
          nextScore += pathCounts[currDepth-1][h];
        }
        else if (h != chainEnd + 1)
          undoLine(pathCols[currDepth-1][h],pathRows[currDepth-1][h],pathHorizontal[currDepth-1][h]);
      }

    // launch a new search
    if(currDepth % 2 == 0)
      nextScore = parentScore - nextScore;
    else
      nextScore += parentScore;

    // After capturing, the same side must still play a line, so taking everything continues at
    // this depth with a non-capturing move. Giving the tail away passes the turn, so the
    // opponent is searched at currDepth+1.
    if(currDepth < maxDepth)
    {
      if(p <= 0)
        score = searchBestMove(nextScore, currDepth,index);
      else
      {
        moveRows[index] = pathRows[currDepth-1][chainEnd + 1];
        moveCols[index] = pathCols[currDepth-1][chainEnd + 1];
        moveHorizontal[index++] = pathHorizontal[currDepth-1][chainEnd + 1];
        score = searchChains(nextScore, currDepth+1,index);
      }
    }
    else
      score = nextScore;
    if (currDepth % 2 == 0)
    {
      if (score < bestScore) bestScore = score;
    }
    else
      if (score > bestScore)
      {
        bestScore = score;
        // At depth 1 only the give-away branch saves here; the take-all branch saves inside
        // searchBestMove. index-1 includes the appended chainEnd+1 line.
        if(currDepth == 1 && p > 0)
          savePlan(index-1);
      }
      } // p loop
    } // for each chain loop

    // All chain lines are undone, including ones the second branch already removed, so the board
    // is as it was before the call.
    for (x = 0; x < chainIndex; x++)
      undoLine(pathCols[currDepth-1][x],pathRows[currDepth-1][x],pathHorizontal[currDepth-1][x]);
    }

    // Past maxDepth no branch is evaluated, and the incoming score passes through unchanged.
    if (Math.abs(bestScore) == INFINITY_SCORE)
      bestScore = parentScore;

    return bestScore;
  }

  /**
   * Records a capturing line at path[currDepth-1][index] and follows the chain through
   * neighbouring boxes. Returns the index of the last entry written: a three-line chain started at
   * index 5 returns 7.
   */
  int recordChain(int x, int y, boolean horizontal, int boxesAcquired, int index, int currDepth) throws Exception
  {
    int chainIndex = index;
    // record play in buffer, and recursively call self if chain is growing
    pathRows[currDepth-1][chainIndex] = y;
    pathCols[currDepth-1][chainIndex] = x;
    pathHorizontal[currDepth-1][chainIndex] = horizontal;
    pathCounts[currDepth-1][chainIndex] = boxesAcquired;

    // A line that took two boxes closes both sides, so only single captures are followed. The
    // still-unowned box beside the line is the one to continue into; the box just taken is owned
    // and skipped.
    if (boxesAcquired < 2)
    {
      if(horizontal) // horizontal
      {
        // continue chain into the box above the line?
        if (y > 0 && boxOwner[y-1][x] == UNOWNED)
        {
         // The other three sides of that box are tried in turn. The first one that captures it
         // stays drawn and is recorded at the next index.
         if ((boxesAcquired = tryChainStep(x,y-1,x,y-1,false)) > 0)
            chainIndex = recordChain(x,y-1,false,boxesAcquired,chainIndex+1, currDepth);
          else if ((boxesAcquired = tryChainStep(x,y-1,x,y-1,true)) > 0)
            chainIndex = recordChain(x,y-1,true,boxesAcquired,chainIndex+1, currDepth);
          else if((boxesAcquired = tryChainStep(x,y-1,x+1,y-1,false)) > 0)
          chainIndex = recordChain(x+1,y-1, false, boxesAcquired, chainIndex+1, currDepth);
        }
        // otherwise check one box down..?
        else if(y < boardRows-1 && boxOwner[y][x] == UNOWNED)
        {
          if((boxesAcquired = tryChainStep(x,y,x,y,false)) > 0)
            chainIndex = recordChain(x,y, false, boxesAcquired, chainIndex+1, currDepth);
          else if((boxesAcquired = tryChainStep(x,y,x+1,y,false)) > 0)
           chainIndex = recordChain(x+1,y, false, boxesAcquired, chainIndex+1, currDepth);
          else if((boxesAcquired = tryChainStep(x,y,x,y+1, true)) > 0)
            chainIndex = recordChain(x,y+1,true, boxesAcquired, chainIndex+1, currDepth);
        }
      }
      else // vertical line...
      {
        // continue chain into the box left of the line?
        if (x > 0 && boxOwner[y][x-1] == UNOWNED)
        {
          if((boxesAcquired = tryChainStep(x-1,y,x-1,y, true)) > 0)
            chainIndex = recordChain(x-1,y, true, boxesAcquired, chainIndex+1, currDepth);
          else if((boxesAcquired = tryChainStep(x-1,y,x-1,y, false)) > 0)
            chainIndex = recordChain(x-1,y, false, boxesAcquired, chainIndex+1, currDepth);
          else if ((boxesAcquired = tryChainStep(x-1,y,x-1,y+1, true)) > 0)
            chainIndex = recordChain(x-1,y+1, true, boxesAcquired, chainIndex+1, currDepth);
        }
        // otherwise check the box right of the line (w/ same Y)
        else if(x < boardCols-1 && boxOwner[y][x] == UNOWNED)
        {
          if((boxesAcquired = tryChainStep(x,y,x,y, true)) > 0)
            chainIndex = recordChain(x,y, true, boxesAcquired, chainIndex+1, currDepth);
          else if ((boxesAcquired = tryChainStep(x,y,x+1,y,false)) > 0)
            chainIndex = recordChain(x+1,y, false, boxesAcquired, chainIndex+1, currDepth);
          else if((boxesAcquired = tryChainStep(x,y,x,y+1, true)) > 0)
            chainIndex = recordChain(x,y+1,true,boxesAcquired, chainIndex+1, currDepth);
        }
      }
    }
    return chainIndex;
  }

  /**
   * Draws line (sx,sy) and keeps it only if it captured box (bx,by). Returns the boxes taken, or
   * -1 after undoing the line.
   */
  int tryChainStep(int bx, int by, int sx, int sy, boolean horizontal) throws Exception
  {
    int boxesAcquired;
    if((boxesAcquired = tryDrawLine(sx,sy, horizontal,CPU_MARK)) != -1)
      if(boxesAcquired > 0 && boxOwner[by][bx] != UNOWNED)
      {
        // do not undo line
        return boxesAcquired;
      }
      else // need to undo the line move first
        undoLine(sx,sy,horizontal);
    return -1;
  }

  /**
   * Copies the first chosenIndex+1 listed moves into the plan; chosenIndex -1 gives an empty plan.
   */
  void savePlan(int chosenIndex)
  {
    cpuMoveCount = chosenIndex + 1;
    for (int i = 0; i < cpuMoveCount; i++)
    {
      cpuRows[i] = moveRows[i];
      cpuCols[i] = moveCols[i];
      cpuHorizontal[i] = moveHorizontal[i];
    }
  }

  // plays random lines at the beginning of the game,
  // keeping only those that neither capture nor give away a box
  void fillBoardRandomly() throws Exception
  {
    int x, y;
    int currentMove, selectedMove, maxTries;
    // maxTries cuts the number of cells visited by up to a fifth. Example: 240 cells and a
    // remainder of 10 give 230, and since the loop pre-decrements, 229 cells are visited. The 4x4
    // minimum board keeps totalCells*2/10 at least 3, so the modulus is never zero.
    maxTries = totalCells - (Math.abs(random.nextInt()) % ((totalCells * 2)/10));
    resetCellPool();
    while ((selectedMove = pickRandomCell()) >= 0)
    {
      if (--maxTries > 0)
      {
        y = selectedMove / boardCols;
        x = selectedMove % boardCols;
        for (int p = 0; p < 2; p++)
        {
          boolean horizontal = p == 0;
          // try playing the line
          if ((currentMove = tryDrawLine(x,y, horizontal, CPU_MARK)) == 0)
            if (!offersBox(x,y,horizontal)) currentMove = -1;
          // -1 here means keep: either nothing was drawn, or the line took nothing and offers
          // nothing. Any other value is a drawn line to remove.
          if (currentMove != -1)
          {
            // undo moves that capture or give away a box
            undoLine(x,y,horizontal);
          }
        }
      }
      else
        break;
    }
  }

  /**
   * The line being tested must already be drawn. Each check draws one more side of a neighbouring
   * box and undoes it.
   */
  boolean offersBox(int x, int y, boolean isHorizontal)
  {
    // returns true in case the new line lets an adjacent unowned box
    // be completed with one more line
    // precondition: move is playable
    boolean imperfectMove = false;
    if (isHorizontal)
    {
      if (y > 0 && boxOwner[y-1][x] == UNOWNED) // box upstairs unowned
        if(givesBox(x,y-1,x,y-1,false) || givesBox(x,y-1,x,y-1,true) || givesBox(x,y-1,x+1,y-1,false))
          imperfectMove = true;
      if (!imperfectMove)
      {
        if(y < boardRows-1 && boxOwner[y][x] == UNOWNED) // box downstairs unowned
          if(givesBox(x,y,x,y,false) || givesBox(x,y,x+1,y,false) || givesBox(x,y,x,y+1, true))
            imperfectMove = true;
      }
    }
    else // vertical move
    {
      if (x > 0 && boxOwner[y][x-1] == UNOWNED)
        if(givesBox(x-1,y,x-1,y,true) || givesBox(x-1,y,x-1,y,false) || givesBox(x-1,y,x-1,y+1,true))
          imperfectMove = true;
      if (!imperfectMove)
      {
        if (x < boardCols-1 && boxOwner[y][x] == UNOWNED)
         if(givesBox(x,y,x,y,true) || givesBox(x,y,x+1,y,false) || givesBox(x,y,x,y+1,true))
          imperfectMove = true;
      }
    }
    return imperfectMove;
  }

  /**
   * True when drawing line (sx,sy) completes box (bx,by). A drawn line is always undone, so the
   * board is left as found.
   */
  boolean givesBox(int bx, int by, int sx, int sy, boolean horizontal)
  {
    boolean boxTaken = false;
    int boxesAcquired;
    if((boxesAcquired = tryDrawLine(sx,sy, horizontal, CPU_MARK)) > 0 && boxOwner[by][bx] != UNOWNED)
      boxTaken = true;
    // undo move
    if(boxesAcquired != -1) undoLine(sx,sy, horizontal);
    return boxTaken;
  }

  // fills the pool with all cell indexes
  void resetCellPool()
  {
    remainingCells = totalCells;
    for (int t = 0; t < remainingCells; t++)
      cellPool[t] = t;
  }

  int pickRandomCell()
  {
    // -1 is returned once the pool is empty, which ends the loop in fillBoardRandomly.
    int selectedCell = UNOWNED;
    if (remainingCells > 0)
    {
      if (remainingCells != 1)
      {
        // select random move from list and remove it
        int selectedCellIndex = Math.abs(random.nextInt()) % remainingCells;
        selectedCell = cellPool[selectedCellIndex];
        // Shifting drops the picked index and keeps the rest in order.
        for (int i = selectedCellIndex; i < remainingCells-1; i++)
          cellPool[i] = cellPool[i+1];
      }
      else
        selectedCell = cellPool[0];
      remainingCells--;
    }
    return selectedCell;
  }
} // class
