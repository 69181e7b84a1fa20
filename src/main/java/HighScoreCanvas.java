/*
 * Shows a five-entry high score table kept in the record store "score_send", and lets a player
 * whose score beats an entry enter a name and save it. The constructor either seeds an empty store
 * or loads names, scores and the player name from it. show() works out the rank, picks the table
 * view (state 0) or the name-entry view (state 1) and starts run() on a new thread. The key and
 * pointer callbacks only record the latest input, which run() reads and clears on each 100 ms
 * tick. The name is typed in a Form whose commands come back through commandAction, and saving
 * rewrites every record in place.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The input fields are written by the event callbacks and read and cleared by the run() thread, so
 * only the most recent input between two ticks is acted on.
 */
public final class HighScoreCanvas extends Canvas
  implements Runnable, CommandListener
{
  /**
   * Each row box is drawn rowHeight − 4 = 36 px tall, which leaves a 4 px gap between rows.
   */
  private int rowHeight = 40;

  public Display display;

  private Displayable previous;

  private TextField nameField;

  private String playerName;

  private String passcode="123456";

  public int score;

  public boolean running = true;

  private int width;

  private int height;

  /**
   * One-based place the current score would take; scoreCount + 1 means it places nowhere.
   */
  public int rank;

  private int highlightColor = 13359346;

  private int scoreCount = 5;

  /**
   * Parallel arrays with index 0 as the best entry; scores are kept as decimal strings and parsed
   * in show().
   */
  String[] names = new String[this.scoreCount];

  String[] scores = new String[this.scoreCount];

  /**
   * Both commands are BACK commands with the same priority.
   */
  private Command okCommand = new Command("OK", Command.BACK, 1);

  private Command cancelCommand = new Command("Cancel", Command.BACK, 1);

  private Form nameForm;

  private int gameAction;

  private int keyCode;

  private int pointerX;

  private int pointerY;

  private int rowsPerPage = 0;

  /**
   * Only 0 or 1; paint uses it to pick the fill colour of the name row.
   */
  public int nameFieldFocus = 0;

  public int pageIndex = 0;

  /**
   * Grows by one each tick; paint takes it modulo 3 to move the arrows by 0 to 2 px.
   */
  public int frameCounter = 0;

  /**
   * 0 shows the table, 1 shows name entry; run() resets paging and focus whenever it changes.
   */
  public int state;

  private int margin = 3;

  public HighScoreCanvas(Display display, Displayable previous)
  {
    this.display = display;
    this.previous = previous;
    setFullScreenMode(true);
    this.width = getWidth();
    // rowsPerPage is (height − 60) / rowHeight. With getHeight() = 320, that gives (320 − 60) / 40
    // = 6 rows.
    this.height = getHeight();
    // It is forced to at least 1 below because paint and run divide 4 by it.
    this.rowsPerPage = ((this.height - 60) / this.rowHeight);
    if (this.rowsPerPage == 0) {
      this.rowsPerPage = 1;
    }
    RecordStore rs = null;
    try
    {
      // Record layout: 1 = player name, 2 = passcode, then name/score pairs,
      // last record = lengths of all stored strings.
      // Opening with create set to true gives an empty store on first run. That store is then
      // filled in exactly the order the read branch and the save in run() expect.
      if ((rs = RecordStore.openRecordStore("score_send", true)).getNumRecords() <= 0)
      {

        this.playerName = "YourName";
        byte[] tem = this.playerName.getBytes();
        rs.addRecord(tem, 0, tem.length);
        byte[] tem1 = this.passcode.getBytes();
        rs.addRecord(tem1, 0, tem1.length);
        for (int i = 0; i < this.names.length; i++) {
          this.names[i] = "empty";
        }
        for (int k = 0; k < this.scores.length; k++) {
          this.scores[k] = "0";
        }
        for (int i = 0; i < this.names.length; i++)
        {
          byte[] temp = this.names[i].getBytes();
          rs.addRecord(temp, 0, temp.length);
          byte[] temp1 = this.scores[i].getBytes();
          rs.addRecord(temp1, 0, temp1.length);
        }

        // Lengths record for five entries is 12 bytes; on first run it holds 8 ("YourName"), 6,
        // then 5 and 1 for each "empty"/"0" pair.
        byte[] buf = new byte[2 + (this.names.length << 1)];
        buf[0] = (byte)this.playerName.length();
        buf[1] = (byte)this.passcode.length();
        for (int i = 0; i < this.names.length; i++)
        {
          buf[2 + (i << 1)] = (byte)this.names[i].length();
          buf[2 + (i << 1) + 1] = (byte)this.scores[i].length();
        }
        rs.addRecord(buf, 0, buf.length);
      }
      else
      {
        // The lengths record is number 3 + 2 × 5 = 13, right after the ten name/score records.
        byte[] buf = rs.getRecord(3 + (this.names.length << 1));
        int num = buf[0];
        byte[] temp = rs.getRecord(1);
        this.playerName = new String(temp);
        // Record bytes are cut to the stored length, so the string holds exactly what was saved.
        this.playerName = this.playerName.substring(0, num);
        temp = rs.getRecord(2);
        for (int i = 0; i < this.names.length; i++)
        {
          // Entry i lives in records 3 + 2i (name) and 4 + 2i (score); for i = 2 those are 7 and
          // 8.
          temp = rs.getRecord(3 + (i << 1));
          this.names[i] = new String(temp);
          this.names[i] = this.names[i].substring(0, buf[2 + (i << 1)]);
          temp = rs.getRecord(3 + (i << 1) + 1);
          this.scores[i] = new String(temp);
          this.scores[i] = this.scores[i].substring(0, buf[2 + (i << 1) + 1]);
        }
      }
    }
    catch (Exception e) {
      // Entries that could not be read get the values of an empty table.
      for (int i = 0; i < this.names.length; i++) {
        if (this.names[i] == null || this.scores[i] == null) {
          this.names[i] = "empty";
          this.scores[i] = "0";
        }
      }
      if (this.playerName == null) {
        this.playerName = "YourName";
      }
    }
    finally
    {
      // Runs on both branches and after a failure, so the store is closed in every case.
      close(rs);
    }
  }

  /**
   * Resets the view state for a new showing and starts the polling thread before the canvas
   * becomes current.
   */
  public final void show(int id, int score) {
    this.pageIndex = 0;
    this.nameFieldFocus = 0;
    this.frameCounter = 0;
    this.state = 0;

    this.score = score;
    this.running = true;
    new Thread(this).start();
    // Scanning from the bottom up, the last assignment is the highest place beaten. With scores
    // 100, 80, 60, 40, 20 and score 70, rank becomes 5, 4, then 3 and stays 3. An equal score does
    // not beat an entry.
    this.rank = (this.names.length + 1);

    for (int i = this.names.length; i > 0; i--) {
      if (score > Integer.parseInt(this.scores[(i - 1)])) {
        this.rank = i;
      }
    }

    if (this.rank != this.names.length + 1) {		
      this.state = 1;
      this.pageIndex = 0;
    }
    else {
      this.state = 0;
    }

    this.display.setCurrent(this);
  }

  /**
   * The background, the current state's view and a double border are repainted in full on each
   * call.
   */
  public final void paint(Graphics g)
  {
    g.setColor(8623811);
    g.fillRect(0, 0, this.width, this.height + 20);
    g.setColor(0);
    switch (this.state)
    {
    case 0:
      g.setColor(this.highlightColor);
      int xPos = this.width / 2;

      g.drawString("Score", xPos, 4, 17);

      // Draws only the current page; with rowsPerPage 2 and pageIndex 1, entries 2 and 3 go in row
      // slots 0 and 1.
      for (int i = this.pageIndex * this.rowsPerPage; (i < this.scoreCount) && (i < this.pageIndex * this.rowsPerPage + this.rowsPerPage); i++)
      {
        g.setColor(this.highlightColor);
        g.fillRect(5, 32 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
        g.setColor(1191025);
        g.drawRect(5, 32 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
        g.setColor(0);
        // Anchor 20 is TOP|LEFT for the place number; 17 is TOP|HCENTER for the name and score.
        g.drawString(new StringBuffer().append(i + 1).toString(), 8, 39 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, 20);
        g.setColor(0);
        g.drawString(this.names[i], xPos + 7, 34 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, 17);
        g.drawString(this.scores[i], xPos + 7, 32 + this.rowHeight / 2 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, 17);
      }

      if (this.pageIndex > 0) {
        drawArrow(xPos, 23 + (this.frameCounter % 3), g, true);
      }
      // The last page index is 4 / rowsPerPage, 4 being the last index of five entries; with
      // rowsPerPage 2 it is 2, and with 5 or more rows there is no down arrow.
      if (this.pageIndex < 4 / this.rowsPerPage) {
        drawArrow(xPos, 20 + this.rowsPerPage * this.rowHeight + 16 - this.frameCounter % 3, g, false);
      }
      drawButton(25 + 2 * this.margin, this.height - 22, "Cancel", g);
      break;
    case 1:
      g.drawString("High score", 20, 10, 20);
      g.drawString("Input name:", 20, 30, 20);

      if (this.nameFieldFocus == 0) {
        g.setColor(16316664);
        g.fillRect(5, 50, this.width - 10, 20);
      }
      else {
        g.setColor(highlightColor);
        g.fillRect(5, 50, this.width - 10, 20);
      }
      drawButton(this.width - 25 - 2 * this.margin, this.height - 22, "OK", g);
      drawButton(25 + 2 * this.margin, this.height - 22, "Cancel", g);
      g.setColor(0);
      g.drawString(this.playerName, this.width / 2, 50, 17);
    }

    g.setColor(1191025);
    g.drawRect(0, 0, this.width - 1, this.height - 1);
    g.drawRect(1, 1, this.width - 3, this.height - 3);
  }

  /**
   * The box spans x − 20 to x + 20 with margin 3, and the text is centred on x at the top.
   */
  private void drawButton(int x, int y, String text, Graphics g)
  {
    g.setColor(1191025);
    g.fillRect(x - 17 - this.margin, y - 1, 34 + 2 * this.margin, 20);
    g.setColor(16777215);
    g.drawRect(x - 17 - this.margin, y - 2, 34 + 2 * this.margin, 20);
    g.drawString(text, x, y, 17);
  }
  /**
   * Only the last key is kept; a second press before the next tick replaces the first.
   */
  public final void keyPressed(int keyCode) {
    this.gameAction = getGameAction(keyCode);
    this.keyCode = keyCode;
  }
  public final void pointerPressed(int x, int y) {
    this.pointerX = x;
    this.pointerY = y;
  }
  public final void pointerReleased(int x, int y)
  {
  }

  public final void run()
  {
    int lastState = 0;
    while (this.running)
    {
      this.frameCounter += 1;
      if (lastState != this.state) {
        this.nameFieldFocus = 0;
        this.pageIndex = 0;
      }
      // serviceRepaints waits until paint has finished, so input is handled against the frame just
      // drawn.
      repaint();
      serviceRepaints();
      lastState = this.state;
      switch (this.state)
      {
      case 0:
        // The pointer checks are 8×8 boxes around the arrows.
        if (((this.gameAction == UP) || (isInside(this.pointerX, this.pointerY, this.width / 2 - 4, 22, 8, 8))) && 
          (this.pageIndex > 0)) {
          this.pageIndex -= 1;
        }

        // The down box sits 7 px above the down arrow's tip, which covers its four rows.
        if (((this.gameAction == DOWN) || (isInside(this.pointerX, this.pointerY, this.width / 2 - 4, 20 + this.rowsPerPage * this.rowHeight + 16 - 7, 8, 8))) && 
          (this.pageIndex < 4 / this.rowsPerPage)) {
          this.pageIndex += 1;
        }

        // Leaving the loop ends this thread. GameView.scoresShowing is cleared when returning.
        if ((this.keyCode == 21) || (this.keyCode == -21) || (isInside(this.pointerX, this.pointerY, 0, this.height - 22, 44, 22)))
        {
          this.running = false;
          this.display.setCurrent(this.previous);
          GameView.scoresShowing = false;
        }
        break;
      case 1:
        // RIGHT and LEFT both toggle focus between its only two values, 0 and 1.
        if (this.gameAction == RIGHT) {
          this.nameFieldFocus = ((this.nameFieldFocus + 1) % 2);
        }
        if (this.gameAction == LEFT) {
          this.nameFieldFocus = ((this.nameFieldFocus + 1) % 2);
        }
        // Cancel returns to the table without writing anything.
        if ((this.keyCode == 21) || (this.keyCode == -21) || (isInside(this.pointerX, this.pointerY, 0, this.height - 22, 44, 22)))
        {
          this.state = 0;
        }

        if ((this.keyCode == 22) || (this.keyCode == -22) || 
          (isInside(this.pointerX, this.pointerY, this.width - 44, this.height - 22, 44, 22)))
        {
          // Entries from rank onward move down one place and the last is dropped; for rank 3,
          // names[4] = names[3], then names[3] = names[2], and the player goes into names[2].
          for (int i = this.names.length - 1; i >= this.rank; i--)
          {
            this.names[i] = this.names[(i - 1)];
            this.scores[i] = this.scores[(i - 1)];
          }

          this.names[(this.rank - 1)] = this.playerName;
          this.scores[(this.rank - 1)] = new StringBuffer().append(this.score).toString();
          RecordStore rs = null;
          try
          {
            rs = RecordStore.openRecordStore("score_send", true);

            byte[] tem = this.playerName.getBytes();
            rs.setRecord(1, tem, 0, tem.length);
            byte[] tem1 = this.passcode.getBytes();
            rs.setRecord(2, tem1, 0, tem1.length);
            for (int i = 0; i < this.names.length; i++)
            {
              byte[] temp = this.names[i].getBytes();
              rs.setRecord(3 + (i << 1), temp, 0, temp.length);
              byte[] temp1 = this.scores[i].getBytes();
              rs.setRecord(4 + (i << 1), temp1, 0, temp1.length);
            }

            byte[] buf = new byte[2 + (this.names.length << 1)];
            buf[0] = (byte)this.playerName.length();
            buf[1] = (byte)this.passcode.length();
            for (int i = 0; i < this.names.length; i++)
            {
              buf[2 + (i << 1)] = (byte)this.names[i].length();
              buf[2 + (i << 1) + 1] = (byte)this.scores[i].length();
            }

            // Index 2 + 10 + 1 = 13 is the lengths record, matching the layout the constructor
            // reads.
            rs.setRecord(2 + (this.names.length << 1) + 1, buf, 0, buf.length);
          }
          catch (Exception e) {
            // The Alert is shown and the display then returns to this canvas, which moves on to
            // the table.
            this.display.setCurrent(new Alert("Error!", "The score could not be saved.", null, null), this);
          }
          finally
          {
            close(rs);
          }
          this.state = 0;
        }

        // A tap on the name row also opens the form.
        if ((this.gameAction == FIRE) || (isInside(this.pointerX, this.pointerY, 0, 50, this.width, 30)))
        {
          // The text field allows at most 8 characters of any kind, so checking characters is left
          // to commandAction.
          this.nameField = new TextField("Name:", this.playerName, 8, TextField.ANY);
          this.nameForm = new Form("Input name");
          this.nameForm.append(this.nameField);
          this.nameForm.append("NAME consists of less than 8 English letters or numbers. \n");

          this.nameForm.addCommand(this.cancelCommand);
          this.nameForm.addCommand(this.okCommand);
          this.display.setCurrent(this.nameForm);
          // Commands from the form are delivered to commandAction while run() keeps ticking in the
          // background.
          this.nameForm.setCommandListener(this);
        }
      }
      // Clearing makes each press act once; (0, 0) falls in none of the boxes because isInside
      // uses strict bounds.
      this.gameAction = 0;
      this.keyCode = 0;
      this.pointerX = 0;
      this.pointerY = 0;
      try
      {
        // Sets the tick length, which paces both paging and the arrow animation.
        Thread.sleep(100L);
      }
      catch (Exception e) {
      }
    }
    this.running = true;
  }

  /**
   * OK keeps the typed name only if it passes the character check; Cancel returns with the old
   * name.
   */
  public final void commandAction(Command c, Displayable s)
  {
    if (c == this.okCommand)
    {
      boolean ok = true;
      String name = this.nameField.getString();
      if (name.length() == 0) {
        ok = false;
      }
      // Any character outside 0–9, a–z and A–Z fails; for example "Bob 7" fails on the space.
      for (int i = 0; i < name.length(); i++)
      {
        char ch;
        if ((((ch = name.charAt(i)) < '0') || (ch > '9')) && (
          ((ch < 'a') || (ch > 'z')) && ((ch < 'A') || (ch > 'Z')))) ok = false;

      }

      if (!ok)
      {
        Alert alert;
        (alert = new Alert("Error!", "USER NAME shoul only consist of English letters or numbers. Please input your user name again.", null, null))
          .setTimeout(2000);
        // The Alert replaces the form for 2 s and MIDP then returns to the form, so the user can
        // retype.
        this.display.setCurrent(alert);
      }

      if (!ok) return;

      // The new name goes into playerName and is only written to the store when OK is confirmed in
      // run().
      this.playerName = this.nameField.getString();
      this.display.setCurrent(this);
      this.nameForm = null;
    }
    else if (c == this.cancelCommand)
    {
      this.display.setCurrent(this);
      this.nameForm = null;
    }
  }

  /**
   * Exceptions while closing are swallowed, and a null store is ignored.
   */
  private static void close(RecordStore rs)
  {
    try
    {
      if (rs != null) {
        rs.closeRecordStore();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * The arrow is four rows of widths 1, 3, 3 and 5 px with its tip at (x, y), growing down for up
   * and up for down.
   */
  private static void drawArrow(int x, int y, Graphics g, boolean isUp)
  {
    if (isUp) {
      g.fillRect(x, y, 1, 1);
      g.fillRect(x - 1, y + 1, 3, 1);
      g.fillRect(x - 1, y + 2, 3, 1);
      g.fillRect(x - 2, y + 3, 5, 1);
    } else {
      g.fillRect(x, y, 1, 1);
      g.fillRect(x - 1, y - 1, 3, 1);
      g.fillRect(x - 1, y - 2, 3, 1);
      g.fillRect(x - 2, y - 3, 5, 1);
    }
  }

  /**
   * The bounds are exclusive, so with x1 = 0 and w = 44 only x from 1 to 43 counts.
   */
  private static boolean isInside(int x, int y, int x1, int y1, int w, int h)
  {
    if ((x > x1) && (x < x1 + w) && (y > y1) && (y < y1 + h)) {
      return true;
    }
    return false;
  }
}
