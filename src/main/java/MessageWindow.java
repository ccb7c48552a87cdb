import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;

//------------------------------------------------------------------------

public class MessageWindow extends Frame implements KeyListener, MouseListener
{
  private final static String WINDOW_TITLE = "BIXjoe Message Window";

  private BIXini iniBIX;
  private BIXOutputStream outStream;
  private MenuBar menuBar;
  private Panel messagePanel;
  private PortTalk portTalk;
  private ProcessBIX bix;
  private String oldHistory;
  private String oldLogHistory;
  private String hostName;
  private String systemName;
  private TextArea messageText;
  private TextField commandText;
  private TextField statusText;
  private String[] stripStrings;
  private boolean waitingForPageDown = false;
  /**
   * This is a zero-length array used only as a monitor for wait and notify.
   */
  private byte[] semaphore = new byte[0];
  private int caretPosition = 0;
  private boolean consumeKeyTyped = false;

//------------------------------------------------------------------------

  private void fileOptions()
  {
    boolean oldWordWrap = iniBIX.getWordWrap();
    // Invoke the options dialog.
    new OptionDialog( this, iniBIX ).show();
    // toggleWordWrap flips the area's current state instead of reading the setting, so it is
    // called only when the setting changed.
    if ( oldWordWrap != iniBIX.getWordWrap() )
    {
      // The word wrap state has changed, so rebuild the message text area.
      toggleWordWrap();
    }
    // Refresh the settings that depend on the options dialog.
    systemSetup();
    // The File menu's Command item is labelled with the system name, so the menus are built again.
    setupMenuBar();
  }

//------------------------------------------------------------------------

  private void helpAbout()
  {
    String[] stringLines = new String[] {
      "",
      "BIXjoe",
      "An online assistant for Noise Level Zero",
      "Version 1.14.0",
      "Copyright 2000-2002",
      "A. N. Example",
      "Sampletown, Somestate, USA",
      "" };
    String[] stringButton = { "OK" };
    new MessageDialog( this, "Program Information", true,
      stringLines, Label.CENTER, stringButton ).show();
  }

//------------------------------------------------------------------------

  private void setup()
  {
    // systemName must be set before the status text and the menu labels below use it.
    systemSetup();
    // Set up the message area in which replies from BIX are displayed.
    setFont( new Font( "Courier", Font.PLAIN, 12 ) );
    messagePanel = new Panel();
    messagePanel.setLayout( new GridLayout( 1, 1 ) );
    // The scrollbar choice sets wrapping from the start, using the same rule as toggleWordWrap.
    messageText = new TextArea(
      "BIXjoe version 1.14.0\n" +
      "\n" +
      "An online assistant for Noise Level Zero\n" +
      "\n" +
      "Copyright 2000-2002 by A. N. Example,\n" +
      "Sampletown, Somestate, USA", 25, 105,
      iniBIX.getWordWrap()
        ? TextArea.SCROLLBARS_VERTICAL_ONLY
        : TextArea.SCROLLBARS_BOTH );
    messageText.setEditable( false );
    messagePanel.add( messageText );
    add( "Center", messagePanel );
    // Set up the command entry area at the bottom of the window.
    Container commandPanel = new Panel();
    commandPanel.setLayout( new GridLayout( 2, 1 ) );
    commandText = new TextField( 80 );
    commandPanel.add( commandText );
    statusText = new TextField( 80 );
    statusText.setEditable( false );
    statusText.setText( "Press Ctrl+L to log onto " + systemName );
    commandPanel.add( statusText );
    add( "South", commandPanel );
    // Set up the File, Mail, Message, Read, Resume, and Help drop-down menus.
    setupMenuBar();
    // Set position and shape of window.
    resize( minimumSize() );
    // pack computes a layout, and setBounds then replaces the size and position.
    pack();
    // These are the bounds saved by setupToExit on a previous exit.
    if ( iniBIX.getMessageWindow() != null )
    {
      setBounds( iniBIX.getMessageWindow() );
    }
    else
    {
      // With no saved bounds, the window opens at 640 by 480 in the top-left corner.
      setBounds( 0, 0, 640, 480 );
    }
    // Listen for keystrokes in the command, message and status areas.
    commandText.addKeyListener( this );
    messageText.addKeyListener( this );
    statusText.addKeyListener( this );
    // Listen for mouse events in the message area.
    messageText.addMouseListener( this );
  } // private void setup() {...}

//------------------------------------------------------------------------

  private void systemSetup()
  {
    hostName = iniBIX.getHostName();
    // A missing or empty host name falls back to a fixed default.
    if ( hostName == null || hostName.length() == 0 )
    {
      hostName = "nlzero.com";
    }
    systemName = iniBIX.getSystemType();
  }

//------------------------------------------------------------------------

  public void changeTitle( String errorMessage )
  {
    // Put difference due to error into the window title.
    if ( errorMessage != null && errorMessage.length() > 0 )
    {
      // The title reads "BIXjoe Message Window - login (system); message".
      setTitle( WINDOW_TITLE + " - " + iniBIX.getLoginName() +
        " (" + iniBIX.getSystemType() + "); " + errorMessage );
    }
    else
    {
      setTitle( WINDOW_TITLE + " - " + iniBIX.getLoginName() +
        " (" + iniBIX.getSystemType() + ")" );
    }
  }

//------------------------------------------------------------------------

  public ProcessBIX getBIX()
  {
    return bix;
  }

//------------------------------------------------------------------------

  public String getSystemName()
  {
    return systemName;
  }

//------------------------------------------------------------------------

  public void resetTitle()
  {
    changeTitle( null );
  }

//------------------------------------------------------------------------

  public void setCommandFocus( String help )
  {
    setStatus( help );
    commandText.requestFocus();
  }

//------------------------------------------------------------------------

  public void setStatus( String s )
  {
    statusText.setText( s );
  }

//------------------------------------------------------------------------

  public void setText( String text )
  {
    setText( text, -1 );
  }

//------------------------------------------------------------------------

  public void setText( String text, int pos )
  {
    // A negative position keeps the current caret. A position past the end of the new text puts
    // the caret at the end.
    if ( pos < 0 )
    {
      pos = messageText.getCaretPosition();
    }
    Enumeration stripEnum = iniBIX.getStripEnumeration();
    // Every occurrence of each strip string is removed, one string at a time in enumeration order.
    // Each pass searches again from the start, so a match formed by joining the pieces is also
    // removed. Stripping "ab" from "aabb" gives "ab" and then "".
    while ( stripEnum.hasMoreElements() )
    {
      String nextStrip = (String) stripEnum.nextElement();
      while ( true )
      {
        int offset = text.indexOf( nextStrip );
        if ( offset >= 0 )
        {
          text = text.substring( 0, offset ) +
            text.substring( offset + nextStrip.length() );
        }
        else
        {
          break;
        }
      }
    }
    messageText.setText( text );
    messageText.setCaretPosition( pos );
  }

//------------------------------------------------------------------------

  private void setupMenuBar()
  {
    menuBar = new MenuBar();
    // Set up the File menu.
    Menu fileMenu = new Menu( " File" );
    fileMenu.add( new MenuItem( " Options" ) );
    fileMenu.add( new MenuItem( " Kick to Browser",
      new MenuShortcut( KeyEvent.VK_K ) ) );
    fileMenu.addSeparator();
    fileMenu.add( new MenuItem( " Logon", new MenuShortcut( KeyEvent.VK_L ) ) );
    fileMenu.add( new MenuItem( " Logoff", new MenuShortcut( KeyEvent.VK_G ) ) );
    fileMenu.add( new MenuItem( " Logon History" ) );
    fileMenu.addSeparator();
    fileMenu.add( new MenuItem( " " + systemName + " Command",
      new MenuShortcut( KeyEvent.VK_B ) ) );
    fileMenu.addSeparator();
    fileMenu.add( new MenuItem( " Keys" ) );
    fileMenu.addSeparator();
    fileMenu.add( new MenuItem( " Exit", new MenuShortcut( KeyEvent.VK_X ) ) );
    menuBar.add( fileMenu );
    // Set up the Mail menu.
    Menu mailMenu = new Menu( " Mail" );
    mailMenu.add( new MenuItem( " Mail", new MenuShortcut( KeyEvent.VK_M ) ) );
    menuBar.add( mailMenu );
    // Set up the Message menu.
    Menu messageMenu = new Menu( " Message" );
    messageMenu.add( new MenuItem( " Next", new MenuShortcut( KeyEvent.VK_N ) ) );
    messageMenu.add( new MenuItem( " Original", new MenuShortcut( KeyEvent.VK_O ) ) );
    messageMenu.add( new MenuItem( " Root", new MenuShortcut( KeyEvent.VK_R ) ) );
    messageMenu.addSeparator();
    messageMenu.add( new MenuItem( " Say", new MenuShortcut( KeyEvent.VK_S ) ) );
    messageMenu.add( new MenuItem( " Comment", new MenuShortcut( KeyEvent.VK_C ) ) );
    messageMenu.addSeparator();
    // Build the "Go to" submenu for the Message menu.
    Menu gotoMenu = new Menu( " Goto" );
    gotoMenu.add( new MenuItem( " First" ) );
    gotoMenu.add( new MenuItem( " Last" ) );
    gotoMenu.add( new MenuItem( " Message" ) );
    messageMenu.add( gotoMenu );
    // Build the "Skip" submenu for the Message menu.
    Menu skipMenu = new Menu( " Skip" );
    skipMenu.add( new MenuItem( " +1" ) );
    skipMenu.add( new MenuItem( " -1" ) );
    skipMenu.add( new MenuItem( " To first", new MenuShortcut( KeyEvent.VK_1 ) ) );
    skipMenu.add( new MenuItem( " To last", new MenuShortcut( KeyEvent.VK_0 ) ) );
    messageMenu.add( skipMenu );
    messageMenu.addSeparator();
    messageMenu.add( new MenuItem( " Word wrap" ) );
    messageMenu.addSeparator();
    messageMenu.add( new MenuItem( " History", new MenuShortcut( KeyEvent.VK_H ) ) );
    menuBar.add( messageMenu );
    // Set up the Read menu.
    Menu readMenu = new Menu( " Read" );
    readMenu.add( new MenuItem( " Reference" ) );
    readMenu.add( new MenuItem( " Forward" ) );
    readMenu.add( new MenuItem( " Backward" ) );
    menuBar.add( readMenu );
    // Set up the Resume menu.
    Menu resumeMenu = new Menu( " Resume" );
    resumeMenu.add( new MenuItem( " Edit", new MenuShortcut( KeyEvent.VK_E ) ) );
    resumeMenu.add( new MenuItem( " Announce", new MenuShortcut( KeyEvent.VK_A ) ) );
    resumeMenu.addSeparator();
    resumeMenu.add( new MenuItem( " Show", new MenuShortcut( KeyEvent.VK_W ) ) );
    menuBar.add( resumeMenu );
    // Set up the Help menu.
    Menu helpMenu = new Menu( " Help" );
    helpMenu.add( new MenuItem( " Program Information", new MenuShortcut( KeyEvent.VK_I ) ) );
    menuBar.add( helpMenu );
    // Attach the completed menu bar to the message window.
    setMenuBar( menuBar );
  } // private void setupMenuBar() {...}

//------------------------------------------------------------------------

  private void handleEnter( String cmd )
  {
    // Echo is refreshed on each command, so a change from the options dialog takes effect during a
    // session.
    if ( portTalk != null )
    {
      outStream.setEcho( iniBIX.getOutputEcho() );
    }
    commandText.setText( "" );
    int lock = 0;
    // lockBIX returns 0 when the lock is not obtained, so this spins until it gets a nonzero
    // handle. That same handle must go back to releaseBIX.
    while ( lock == 0 )
    {
      if ( iniBIX.getTraceEvents() )
      {
        System.out.print( ':' );
      }
      // Synchronize with incoming BIX message processing.
      lock = bix.lockBIX();
    }
    // An empty Enter while logged off is still sent as a command. An empty Enter while logged on
    // asks for the next message. Typing "bye" while logged on goes through logOff, which gets the
    // lock already held.
    if ( cmd.length() > 0 || !bix.isLoggedOn() )
    {
      if ( bix.isLoggedOn() && cmd.equalsIgnoreCase( "bye" ) )
      {
        logOff( lock );
      }
      else
      {
        bix.sendCommand( cmd );
      }
    }
    else
    {
      bix.sendNextMessage();
    }
    // Resynchronize with incoming BIX message processing.
    if ( bix != null )
    {
      bix.releaseBIX( lock );
    }
  } // private void handleEnter( String cmd )  {...}

//------------------------------------------------------------------------

  public void keyPressed( KeyEvent keyEvent )
  {
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "keyPressed():" );
    }
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "Source is " + keyEvent.getSource().toString() );
    }
    int eventKey = keyEvent.getKeyCode();
    char eventChar = keyEvent.getKeyChar();
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "Event key is " + eventKey );
    }
    // Until logOn creates bix, no key has any effect, Enter included. Logging on goes through the
    // menu.
    if ( bix == null )
    {
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( "Not connected." );
      }
    }
    else if ( eventKey == KeyEvent.VK_PAGE_DOWN )
    {
      waitingForPageDown = false;
      // Notify goToNextPage that Page Down has been acknowledged. The message area moves its caret
      // only after its listeners have run, so the notify waits behind that in the event queue.
      EventQueue.invokeLater( new Runnable()
      {
        public void run()
        {
          synchronized ( semaphore )
          {
            // The Page Down that goToNextPage sends arrives here, because its source is
            // messageText and this window listens to it. That wakes the waiting thread.
            semaphore.notify();
          }
        }
      } );
    }
    else if (
      ( ( eventKey  == KeyEvent.VK_SPACE ) ||
      ( ( eventChar == '+' ) ||
        ( eventChar == '-' ) ) ) &&
      !waitingForPageDown &&
      commandText.getText().trim().length() == 0 &&
      !bix.isWaitingForMessage() )
    {
      int lock = 0;
      if ( eventChar == '+' )
      {
        while ( lock == 0 )
        {
          // Synchronize with incoming BIX message processing.
          lock = bix.lockBIX();
        }
        bix.sendNextMessage();
        // Resynchronize with incoming BIX message processing.
        bix.releaseBIX( lock );
      }
      else if ( eventChar == '-' )
      {
        while ( lock == 0 )
        {
          // Synchronize with incoming BIX message processing.
          lock = bix.lockBIX();
        }
        bix.sendOriginalMessage();
        // Resynchronize with incoming BIX message processing.
        bix.releaseBIX( lock );
      }
      else
      {
        // This is set before the thread starts, so further space, + or - keys are ignored until
        // Page Down is seen or Enter is pressed.
        waitingForPageDown = true;
        // Move to the next display page.
        new Thread( "Go to next page" )
        {
          public void run()
          {
            goToNextPage();
          }
        }.start();
      }
      // The key is consumed and the field cleared, so the space, + or - does not end up in the
      // command.
      if ( keyEvent.getSource().equals( commandText ) )
      {
        commandText.setText( "" );
        keyEvent.consume();
        // The character itself comes with the KEY_TYPED that follows; keyTyped consumes that too.
        consumeKeyTyped = true;
      }
    } // else if ( ( ekey == PLUS || ekey == MINUS ) ...) ) {...}
    else if ( eventKey == KeyEvent.VK_ENTER )
    {
      // A command has been entered into the message window.  Deal with it.
      handleEnter( commandText.getText().trim() );
      waitingForPageDown = false;
    }
    else
    {
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( "was not handled." );
      }
    }
  } // public void keyPressed( KeyEvent keyEvent )  {...}

//------------------------------------------------------------------------

  public void keyReleased( KeyEvent keyEvent )
  {
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "keyReleased():" );
    }
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "Source is " + keyEvent.getSource().toString() );
    }
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "Old caret position is " + caretPosition );
    }
    // The caret at the last key release, shown in the trace.
    caretPosition = messageText.getCaretPosition();
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "New caret position is " + caretPosition );
    }
    int eventKey = keyEvent.getKeyCode();
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "Event key is " + eventKey );
    }
  }

//------------------------------------------------------------------------

  public void keyTyped( KeyEvent keyEvent )
  {
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "keyTyped():" );
    }
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "Current caret position is " +
        messageText.getCaretPosition() );
    }
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "Event key is " + keyEvent.getKeyCode() );
    }
    if ( consumeKeyTyped )
    {
      consumeKeyTyped = false;
      keyEvent.consume();
    }
  }

//------------------------------------------------------------------------

  public void mouseClicked( MouseEvent mouseEvent )
  {
    if ( mouseEvent.getClickCount() == 2 )
    {
      // Double clicking in the message text area launches a browser.
      browseSelected();
    }
  }

//------------------------------------------------------------------------

  public void mouseEntered( MouseEvent mouseEvent ) {}

//------------------------------------------------------------------------

  public void mouseExited( MouseEvent mouseEvent ) {}

//------------------------------------------------------------------------

  public void mousePressed( MouseEvent mouseEvent ) {}

//------------------------------------------------------------------------

  public void mouseReleased( MouseEvent mouseEvent ) {}

//------------------------------------------------------------------------

  public void goToNextPage()
  {
    // This runs on its own thread, never the event thread. The Page Down sent below is delivered
    // by the event thread, and waiting here on that thread would block the very event that ends
    // the wait.
    synchronized ( semaphore )
    {
      // The caret is taken here, before Page Down, to tell afterwards whether Page Down moved it.
      int oldCaretPosition = messageText.getCaretPosition();
      // Send a "Page Down" key event to the message area. A posted key event would go to the
      // focus owner, which may be the command field, so it is dispatched to the area itself. The
      // monitor is held, so keyPressed cannot notify before the wait below has started.
      EventQueue.invokeLater( new Runnable()
      {
        public void run()
        {
          messageText.dispatchEvent(
            new KeyEvent(
              messageText, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
              0, KeyEvent.VK_PAGE_DOWN ) );
        }
      } );
      try
      {
        // Wait for keyPressed() to acknowledge the "Page Down" key event.
        semaphore.wait();
        if ( iniBIX.getTraceEvents() )
        {
          System.out.println( "goToNextPage(): Semaphore signal received or timed out." );
        }
      }
      catch ( InterruptedException e )
      {
        if ( iniBIX.getTraceEvents() )
        {
          System.out.println( "goToNextPage(): Semaphore interrupted." );
        }
      }
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( "goToNextPage(): Old caret position is " + oldCaretPosition );
      }
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( "goToNextPage(): Current caret position is " +
          messageText.getCaretPosition() );
      }
      // Page Down leaves the caret where it was only when the text cannot scroll further. The
      // Enter posted below reaches keyPressed, and handleEnter with an empty command asks for the
      // next message when logged on.
      if ( oldCaretPosition == messageText.getCaretPosition() )
      {
        // The old and current caret positions are still the same,
        // so the message pane is at BIX EOM.  Send an Enter.
        messageText.getToolkit().getSystemEventQueue().postEvent(
          new KeyEvent(
            messageText, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            0, KeyEvent.VK_ENTER ) );
      }
    }
  } // public void goToNextPage()  {...}

//------------------------------------------------------------------------

  public boolean handleEvent( Event event )
  {
    if ( iniBIX.getTraceEvents() )
    {
      System.out.println( "MessageWindow.handleEvent: " + event.toString() );
    }
    boolean result = false;
    boolean loggedOn = ( bix != null && bix.isLoggedOn() );
    if ( portTalk != null )
    {
      outStream.setEcho( iniBIX.getOutputEcho() );
    }
    if ( iniBIX.getTraceEvents() )
    {
      if ( loggedOn )
      {
        System.out.print( '$' );
      }
      else
      {
        System.out.print( '!' );
      }
    }
    int lock = 0;
    if ( event.id == Event.WINDOW_DESTROY )
    {
      if ( !( event.target instanceof MessageDialog ) )
      {
        // The user has clicked on the frame's close box.
        setupToExit( loggedOn );
        result = true;
      }
      else
      {
        // User closed a dialog box.  Nothing to do.
        result = true;
      }
    }
    else if ( event.id == Event.ACTION_EVENT )
    {
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( "ACTION_EVENT" );
      }
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( event.toString() );
      }
      if ( event.target instanceof MenuItem )
      {
        if ( iniBIX.getTraceEvents() )
        {
          System.out.println( "MenuItem" );
        }
        // Mail menu events.
        if ( loggedOn &&
          " Mail".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendReadNextMail();
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        // Message menu events.
        else if ( loggedOn &&
          " Next".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendNextMessage();
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        else if ( loggedOn &&
          " Original".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendOriginalMessage();
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        else if ( loggedOn &&
          " Root".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendRootMessage();
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        else if ( " Say".equals( event.arg ) )
        {
          if ( loggedOn )
          {
            // Say works logged off too, with an edit window built only from the settings.
            new EditWindow( bix, bix.getConference(), bix.getTopic() );
          }
          else
          {
            new EditWindow( iniBIX );
          }
          result = true;
        }
        else if ( loggedOn &&
          " Comment".equals( event.arg ) )
        {
          // The current selection is passed along with the conference, topic and message.
          new EditWindow(
            bix, bix.getConference(), bix.getTopic(),
            bix.getMessage(), messageText.getSelectedText() );
          result = true;
        }
        else if ( loggedOn &&
          " First".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendFirstMessage();
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        else if ( loggedOn &&
          " Last".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendLastMessage();
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        else if ( loggedOn &&
          " Message".equals( event.arg ) )
        {
          // Message menu, Goto submenu, Message item: goes to the message number typed in the
          // command field.
          try
          {
            int messageNumber = Integer.parseInt( commandText.getText().trim() );
            while ( lock == 0 )
            {
              // Synchronize with incoming BIX message processing.
              lock = bix.lockBIX();
            }
            bix.sendGotoMessage( messageNumber );
            // Resynchronize with incoming BIX message processing.
            bix.releaseBIX( lock );
            commandText.setText( "" );
          }
          catch ( NumberFormatException e )
          {
            setCommandFocus( "Enter a message number, then choose Goto Message again." );
          }
          result = true;
        }
        else if ( loggedOn &&
          " +1".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendSkipMessage( 1, 0 );
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        else if ( loggedOn &&
          " -1".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendSkipMessage( -1, 0 );
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        else if ( loggedOn &&
          " To first".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendSkipMessage( 0, -1 );
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        else if ( loggedOn &&
          " To last".equals( event.arg ) )
        {
          while ( lock == 0 )
          {
            // Synchronize with incoming BIX message processing.
            lock = bix.lockBIX();
          }
          bix.sendSkipMessage( 0, 1 );
          // Resynchronize with incoming BIX message processing.
          bix.releaseBIX( lock );
          return true;
        }
        else if ( " Word wrap".equals( event.arg ) )
        {
          toggleWordWrap();
        }
        else if ( " History".equals( event.arg ) )
        {
          if ( loggedOn )
          {
            setText( bix.getHistory() );
          }
          else if ( oldHistory != null )
          {
            setText( oldHistory );
          }
          result = true;
        }
        else if ( " Edit".equals( event.arg ) )
        {
          if ( loggedOn )
          {
            bix.sendEditResume();
          }
          result = true;
        }
        else if ( " Announce".equals( event.arg ) )
        {
          if ( loggedOn )
          {
            bix.sendAnnounceResume();
          }
          result = true;
        }
        else if ( " Show".equals( event.arg ) )
        {
          if ( loggedOn )
          {
            bix.sendShowResume( bix.getAuthor() );
          }
          result = true;
        }
        else if ( loggedOn &&
          " Reference".equals( event.arg ) )
        {
          bix.setReadMode( ProcessBIX.READ_REFERENCE );
          result = true;
        }
        else if ( loggedOn &&
          " Forward".equals( event.arg ) )
        {
          bix.setReadMode( ProcessBIX.READ_FORWARD );
          result = true;
        }
        else if ( loggedOn &&
          " Backward".equals( event.arg ) )
        {
          bix.setReadMode( ProcessBIX.READ_BACKWARD );
          result = true;
        }
        else if ( " Options".equals( event.arg ) )
        {
          fileOptions();
          result = true;
        }
        else if ( " Kick to Browser".equals( event.arg ) )
        {
          browseSelected();
          result = true;
        }
        else if (
          !loggedOn && ( bix == null || !bix.isAlive() ) &&
          " Logon".equals( event.arg ) )
        {
          logOn();
          result = true;
        }
        else if ( " Logon History".equals( event.arg ) )
        {
          if ( loggedOn )
          {
            setText( bix.getLoginHistory() );
          }
          else if ( oldLogHistory != null )
          {
            setText( oldLogHistory );
          }
          result = true;
        }
        else if ( event.arg.equals( " " + systemName + " Command" ) )
        {
          setCommandFocus( "Enter a conferencing system command." );
        }
        else if ( " Program Information".equals( event.arg ) )
        {
          helpAbout();
          result = true;
        }
        // List the key codes that have a shortcut name.
        else if ( " Keys".equals( event.arg ) )
        {
          StringBuffer keyNameBuffer = new StringBuffer();
          // This scans key codes 0 to 511 and lists each one whose shortcut text has no "Unknown",
          // one "code name" pair per line.
          for ( int i=0; i<512; ++i )
          {
            String keyName = (new MenuShortcut( i )).toString();
            if ( keyName.indexOf( "Unknown" ) < 0 )
            {
              keyNameBuffer.append( i ).append( ' ' ).append( keyName ).append( '\n' );
            }
          }
          setText( keyNameBuffer.toString() );
          return true;
        }
        else if ( loggedOn &&
          " Logoff".equals( event.arg ) )
        {
          // Zero tells logOff to take the lock itself.
          logOff( 0 );
          result = true;
        }
        else if ( " Exit".equals( event.arg ) )
        {
          setupToExit( loggedOn );
          result = true;
        }
      }
      else
      {
        if ( iniBIX.getTraceEvents() )
        {
          System.out.println( "Target not handled" );
        }
      }
    }
    else if ( loggedOn &&
      event.id == Event.KEY_ACTION )
    {
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( "KEY_ACTION" );
      }
    }
    else if ( loggedOn &&
      event.id == Event.KEY_ACTION_RELEASE )
    {
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( "KEY_ACTION_RELEASE" );
      }
    }
    else if ( loggedOn &&
      event.id == Event.KEY_RELEASE )
    {
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( "KEY_RELEASE" );
      }
      if ( event.target instanceof MenuItem )
      {
        if ( iniBIX.getTraceEvents() )
        {
          System.out.println( "handleEvent(): Event key " + event.key +
            " was not handled." );
        }
      }
      else
      {
        if ( iniBIX.getTraceEvents() )
        {
          System.out.println( "handleEvent(): Event key " + event.key +
            " was handled." );
        }
        // The old-style key release is rebuilt as a KeyEvent so keyReleased records the caret
        // position.
        keyReleased( new KeyEvent( this, event.id, System.currentTimeMillis(),
          event.modifiers, event.key ) );
      }
    } // else if ( loggedOn && event.id == KEY_RELEASE ) {...}
    else
    {
      if ( iniBIX.getTraceEvents() )
      {
        System.out.println( "Event not handled" );
      }
    }
    return result;
  } // public boolean handleEvent( Event event ) {...}

//------------------------------------------------------------------------

  private void logOff( int lock )
  {
    statusText.setText( "Logging off of " + systemName + "..." );
    oldHistory = bix.getHistory();
    oldLogHistory = bix.getLoginHistory();
    // A nonzero lock from the caller is reused. Zero means a new lock is taken here. Either way it
    // is released below, and handleEnter then skips its own release because bix is null by then.
    int lock2 = lock;
    while ( lock2 == 0 )
    {
      // Synchronize with incoming BIX message processing.
      lock2 = bix.lockBIX();
    }
    bix.sendLogOff();
    // Resynchronize with incoming BIX message processing.
    bix.releaseBIX( lock2 );
    // History is read again after sendLogOff, so the saved copy is the one current after logging
    // off.
    oldHistory = bix.getHistory();
    // With bix null, handleEvent treats the window as logged off and keyPressed ignores all keys.
    bix = null;
  }

//------------------------------------------------------------------------

  private void logOn()
  {
    if ( iniBIX.getOutputEcho() )
    {
      System.out.println( "logOn(): Host name is \"" + hostName + "\"" );
      System.out.flush();
    }
    statusText.setText( "Connecting to " + systemName + "..." );
    // Port 23 is the standard Telnet port.
    portTalk = new PortTalk( hostName, 23, this, iniBIX );
    // bix and outStream are taken before the thread starts, so events after this point find them.
    // Being logged on is decided by bix.isLoggedOn(), not by bix being non-null.
    bix = portTalk.getPrinter();
    outStream = portTalk.getOutStream();
    outStream.setEcho( iniBIX.getOutputEcho() );
    statusText.setText( "Logging on to " + systemName + "..." );
    portTalk.start();
  }

//------------------------------------------------------------------------

  private void setupToExit( boolean loggedOn )
  {
    if ( OK.okToExit( this, !loggedOn ) )
    {
      statusText.setText( "Exiting BIXjoe..." );
      Rectangle r = getBounds();
      // Bounds of 64 pixels or less in either dimension are not stored, so the earlier saved
      // bounds stay.
      if ( r.width > 64 && r.height > 64 )
      {
        iniBIX.setMessageWindow( r );
      }
      // Settings are saved before logging off, since System.exit below ends the process.
      iniBIX.save(); // Save the settings before exiting.
      if ( loggedOn )
      {
        logOff( 0 );
      }
      System.exit( 0 );
    }
  }

//------------------------------------------------------------------------

  private void browseSelected()
  {
    // An empty or blank selection starts no browser.
    String url = messageText.getSelectedText().trim();
    if ( url.length() > 0 )
    {
      // Launch a web browser on the selected URL.
      new RunBrowser( url, this, iniBIX );
    }
  }

//------------------------------------------------------------------------

  private void toggleWordWrap()
  {
    String msgText = messageText.getText();
    // AWT fixes scrollbar visibility when a TextArea is built, so the area is replaced to switch.
    // Vertical-only scrollbars mean the text wraps, and both scrollbars mean it does not.
    int wrapSetting = messageText.getScrollbarVisibility();
    messagePanel.remove( messageText );
    // The new area keeps the text but not the caret or selection.
    messageText = new TextArea(
      msgText, 25, 105,
      wrapSetting == TextArea.SCROLLBARS_BOTH
        ? TextArea.SCROLLBARS_VERTICAL_ONLY
        : TextArea.SCROLLBARS_BOTH );
    messageText.setEditable( false );
    // The new text area needs the same listeners as the old one.
    messageText.addKeyListener( this );
    messageText.addMouseListener( this );
    messagePanel.add( messageText );
    // Force the Frame to relayout itself to reflect new TextArea widget.
    hide();
    show();
  }

//========================================================================

  public MessageWindow( BIXini iniBIX )
  {
    // The first title has only the login name, and changeTitle later adds the system type.
    super( WINDOW_TITLE + " - " + iniBIX.getLoginName() );
    this.iniBIX = iniBIX;
    setup();
    show();
  }

//------------------------------------------------------------------------

}
