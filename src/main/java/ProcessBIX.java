import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ProcessBIX extends Thread
{
  public static final String READ_FORWARD = "forward";
  public static final String READ_BACKWARD = "backward";
  public static final String READ_REFERENCE = "reference";

  private static final String KEEP_ALIVE = "Are you there?";
  private static final String START_OF_MESSAGE = "========";

  public BIXini iniBIX;

  private BIXInputStream inStream;
  private BIXOutputStream outStream;
  private MessageWindow window;

  private PortTalk portTalk;

  private volatile boolean doTerminate = false;
  
  private boolean dontWaitForMessage = false;
  
  private boolean inConference = false;
  private boolean inMail = false;
  private boolean isLoggedOn = false;
  private boolean isReady = false;
  private boolean isTcosy = false;
  private boolean isWaitingForMessage = false;
  private boolean justLoggedOn = false;
  private boolean doOneTimeStuff = false;
  private boolean wasLoggedOff = false;
  
  private int accessKey = 0;
  private int accessCounter = 0;
  private int currentMessage;
  private String currentAuthor;
  private String currentConference;
  private String currentTopic;
  private String readMode;
  
  private int loginCount = 2;
  private String loginOptionsBIX = ";;-BLINK";
  private int indexOffset = 0;
  private boolean sentOptions = false;
  private boolean promptName = false;
  private boolean promptPassword = false;
  private boolean resendNewPassword = false;
  private boolean sendBadNickname = false;
  private boolean sendName = false;
  private boolean sendNewName = false;
  private boolean sendNewPassword = false;
  private boolean sendNickname = false;
  private boolean sendPassword = false;
  
  private StringBuffer inputBuffer;
  private StringBuffer loginHistory;
  private StringBuffer messageBuffer;
  private StringBuffer messageHistory;
  
  private Locale BIXlocale;
  private TimeZone BIXtimeZone;
  private SimpleDateFormat BIXformatter;

  public void clearHistory()
  {
    messageHistory.setLength(0);
    messageHistory.append(window.getSystemName() + " session message history:\n\n");
    loginHistory.setLength(0);
    loginHistory.append(window.getSystemName() + " session connect log:\n\n");
  }

  public String bixDate(Date date)
  {
    return BIXformatter.format(date);
  }

  public String bixDateNow()
  {
    return bixDate(new Date());
  }

  public void endOfOperation()
  {
    messageBuffer.setLength(0);
  }

  public String getAuthor()
  {
    return currentAuthor;
  }

  public String getConference()
  {
    return currentConference;
  }

  public String getHistory()
  {
    return messageHistory.toString();
  }

  public String getLoginHistory()
  {
    return loginHistory.toString();
  }

  public String getLoginName()
  {
    return iniBIX.getSystemType().toLowerCase();
  }

  public String getLoginOptions()
  {
    return loginOptionsBIX;
  }

  public boolean isWaitingForMessage()
  {
    return isWaitingForMessage;
  }

  public int lockBIX()
  {
    int key = 0;
    if (accessKey == 0)
    {
      accessCounter++;
      accessKey = accessCounter;
      key = accessKey;
    }
    return key;
  }

  public int getMessage()
  {
    return currentMessage;
  }

  public String getTopic()
  {
    return currentTopic;
  }
  
  public boolean isLoggedOn()
  {
    return isLoggedOn;
  }
  
  public boolean releaseBIX(int key)
  {
    boolean flag = false;
    if (key == accessKey)
    {
      accessKey = 0;
      flag = true;
    }
    return flag;
  }

  public void sendAnnounceResume()
  {
    sendQuit();
    outStream.println("echo >>ANNOUNCE>RESUME>>");
    outStream.println("sho res " + iniBIX.getLoginName());
    outStream.println("echo <<ANNOUNCE<RESUME<<");
    endOfOperation();
  }

  public void sendCommand(String command)
  {
    String trimmed = command.trim();
    dontWaitForMessage = trimmed.startsWith("hea");
    if (isLoggedOn)
    {
      outStream.println(trimmed);
    }
    else if (promptPassword)
    {
      outStream.println(trimmed, BIXOutputStream.ALLOW_PROTECTED_ECHO);
      loginHistory.append("*\n");
      promptPassword = false;
    }
    else
    {
      outStream.println(trimmed);
      loginHistory.append(trimmed);
      loginHistory.append('\n');
    }
    endOfOperation();
    if(trimmed.length() > 0 && (trimmed.charAt(0) == 'q' || trimmed.charAt(0) == 'Q'))
    {
      setUnknownState();
    }
  }

  public void sendEditResume()
  {
    sendQuit();
    outStream.println("echo >>EDIT>RESUME>>");
    outStream.println("sho res " + iniBIX.getLoginName());
    outStream.println("echo <<EDIT<RESUME<<");
    endOfOperation();
  }

  public void sendFirstMessage()
  {
    outStream.println("first");
    endOfOperation();
  }

  public void sendGotoMessage(int messageNumber)
  {
    outStream.println(messageNumber);
    endOfOperation();
  }

  public void sendShowResume(String name)
  {
    String userName = name.trim();
    if (userName.length() == 0)
    {
      userName = iniBIX.getLoginName();
    }
    outStream.println("sho res " + userName);
    endOfOperation();
  }

  public void sendKeepAlive()
  {
    outStream.println("yes");
  }

  public void sendLastMessage()
  {
    outStream.println("last");
    endOfOperation();
  }

  public void sendLogOff()
  {
    outStream.println("bye");
    wasLoggedOff = true;
  }

  public void sendMessage(String text, String conference, String topic, int messageNumber)
  {
    sendBixMessage(text, conference, topic, messageNumber);
  }

  // messageNumber: -1 replaces the resume, 0 posts a new message, > 0 comments on that message
  private void sendBixMessage(String text, String conference, String topic, int messageNumber)
  {
    boolean needJoin = !(inConference && conference.equals(currentConference) && topic.equals(currentTopic));
    if (needJoin)
    {
      sendQuit(2);
    }
    outStream.println("clear");
    if (messageNumber == -1)
    {
      outStream.println("edit resume");
      outStream.println("1,$c");
    }
    else
    {
      outStream.println("edit scr");
      outStream.println("a");
    }
    outStream.println(text);
    outStream.println(".");
    outStream.println("w");
    outStream.println("q");
    if (messageNumber >= 0)
    {
      if (needJoin)
      {
        outStream.print("j ");
        outStream.print(conference);
        outStream.print('/');
        outStream.println(topic);
      }
      if (messageNumber > 0)
      {
        outStream.println("com " + messageNumber);
      }
      else
      {
        outStream.println("say");
      }
      outStream.println("q");
      outStream.println("add");
      endOfOperation();
    }
  }

  public void sendNextMessage()
  {
    dontWaitForMessage = false;
    outStream.println();
    endOfOperation();
  }

  public void sendOriginalMessage()
  {
    if (inConference)
    {
      outStream.println("ori");
      endOfOperation();
    }
  }
 
  public void sendQuit()
  {
    sendQuit(1);
  }
  public void sendQuit(int count)
  {
    for (int n = 0; n < count; n++)
    {
      outStream.println("q");
    }
    setUnknownState();
  }
  
  public void sendReadNextMail()
  {
    sendQuit(2);
    outStream.println("mail");
    outStream.println("1 stall");
    endOfOperation();
  }

  public void sendReadMode()
  {
    outStream.println(readMode);
  }

  public void sendRootMessage()
  {
    if (inConference)
    {
      outStream.println("roo");
      endOfOperation();
    }
  }

  public void sendSkipMessage(int count, int direction)
  {
    if (inConference)
    {
      if (count < 0)
      {
        outStream.println("ski ba " + count);
      }
      else if (count > 0)
      {
        outStream.println("ski " +count);
      }
      else if (direction < 0)
      {
        outStream.println("ski to fir");
      }
      else if (direction > 0)
      {
        outStream.println("ski to las");
      }
      endOfOperation();
    }
  }

  public void sendWho()
  {
    outStream.println("who");
     endOfOperation();
  }

  public void setReadMode(String readMode)
  {
    if (READ_FORWARD.equals(readMode))
    {
      this.readMode = readMode;
    }
    else if (READ_BACKWARD.equals(readMode))
    {
      this.readMode = readMode;
    }
    else
    {
      this.readMode = READ_REFERENCE;
    }
    if(inConference)
    {
      sendReadMode();
    }
  }

  public void setUnknownState()
  {
    inConference = false;
    inMail = false;
    currentMessage = 0;
    currentTopic = "";
    currentConference = "";
    currentAuthor = "";
    window.resetTitle();
  }

  public void stopThread()
  {
    doTerminate = true;
 }

  void analyzeInput()
  {
    if (!isLoggedOn)
    {
      loginHistory.append(inputBuffer);
      inputBuffer.setLength(0);
      String loginResponse = loginHistory.toString();
      String outString = null;
      if (loginResponse.indexOf("::: Ready!") >= 0 ||
          !sentOptions && loginResponse.indexOf("You are a member of") >= 0)
      {
        isLoggedOn = true;
        justLoggedOn = true;
        loginCount = 0;
        window.setStatus("Logged on to " + window.getSystemName() + ". Press the space bar to advance.");
      }
      else if (loginResponse.indexOf("already logged in") >= 0)
      {
        window.setStatus("Already logged onto " + window.getSystemName() + ".");
      }
      if(loginCount > 1 && !iniBIX.getSystemType().equals("BIX"))
      {
        isTcosy = true;
        loginCount = 1;
      }
      if (loginCount > 0)
      {
        int index = loginResponse.toLowerCase().indexOf("login:");
        if (index >= 0)
        {
          if(isTcosy)
          {
            loginCount = 0;
          }
          else if(loginResponse.toLowerCase().indexOf("login:", index + 6) >= 0)
          {
            loginCount = 0;
          }
          if (loginCount == 0)
          {
            outString = getLoginName();
            sendName = true;
          }
        }
      }
      else if (sendPassword && loginResponse.indexOf("Password:") >= 0 ||
               sendNewPassword && loginResponse.indexOf("New password:") >= 0 ||
               resendNewPassword && loginResponse.indexOf("Re-enter new password:") >= 0)
      {
        outString = iniBIX.getLoginPassword();
        if (sendNewPassword)
        {
          resendNewPassword = true;
        }
        else
        {
          resendNewPassword = false;
        }
        sendNewPassword = false;
        sendPassword = false;
        if (outString.length() > 0)
        {
        	outStream.println(outString, BIXOutputStream.ALLOW_PROTECTED_ECHO);
          loginHistory.append("*\n");
          outString = null;
        }
        else
        {
          promptPassword = true;
          window.setCommandFocus("Enter your " + iniBIX.getSystemType() + " password.");
        }
      }
      else if (sendNickname && loginResponse.indexOf("Desired nickname?") >= 0)
      {
        outString = iniBIX.getLoginName();
        sendNickname = false;
        sendNewPassword = true;
      }
      else if (sendBadNickname && loginResponse.indexOf("acceptable (y/n)?") >= 0)
      {
        outString = "no";
        sendBadNickname = false;
        sendNickname = true;
      }
      else if (sendNewName && loginResponse.indexOf("Name?", indexOffset) >= 0)
      {
        outString = "new";
        sendNewName = false;
        sendBadNickname = true;
        window.setCommandFocus("Enter the requested login responses.");
      }
      else if (sendPassword && loginResponse.indexOf("To register,") >= 0)
      {
        sendPassword = false;
        sendNewName = true;
        indexOffset = loginResponse.indexOf("To register,");
      }
      else if (sendName && loginResponse.indexOf("Name?") >= 0)
      {
        outString = iniBIX.getLoginName();
        if (outString.length() > 0)
        {
          outString = outString + getLoginOptions();
          sentOptions = true;
        }
        else
        {
          promptName = true;
          window.setCommandFocus( "Enter your " + iniBIX.getSystemType() + " user name.");
        }
        sendName = false;
        sendPassword = true;
      }
      if (outString != null && outString.length() > 0)
      {
        outStream.println(outString, BIXOutputStream.ALLOW_ECHO);
        loginHistory.append(outString);
        loginHistory.append('\n');
      }
      window.setText(loginHistory.toString());
    }
    else
    {
      int offset = 0;
      String outString;
      String inputText = inputBuffer.toString();
      if (inputText.indexOf(KEEP_ALIVE) == 1)
      {
        if (iniBIX.getKeepAlive())
        {
          sendKeepAlive();
        }
        else
        {
          window.setStatus(KEEP_ALIVE);
          System.out.print('\u0007');
          System.out.flush();
        }
        inputBuffer.setLength(0);
        outString = messageBuffer.toString();
      }
      else 
      {
        messageBuffer.append(inputBuffer);
        messageHistory.append(inputBuffer);
        outString = messageBuffer.toString();
        inputBuffer.setLength(0);
        int bufferlen = outString.length();
        offset = outString.indexOf(START_OF_MESSAGE);
        if (offset >= 0 && bufferlen > offset)
        {
          // Parse the message header: conference/topic #number, ... from author, N chars, ...
          int char_count = 0;
          int confer_end = outString.indexOf("\n", offset);
          int topic_end = outString.indexOf("/", offset);
          int msg_start = outString.indexOf("#", offset);
          int author_start = outString.indexOf(",", offset);
          int date_start = outString.indexOf(" from ", offset);
          int date_end = outString.indexOf(",", date_start);
          int message_end = outString.indexOf(" chars,", offset);
          if (confer_end > 0 && msg_start > confer_end && author_start > msg_start && date_start > author_start && date_end > date_start)
          {
            if (topic_end < 0 || topic_end > msg_start)
            {
              topic_end = msg_start - 1;
            }
            currentConference = outString.substring(confer_end + 1, topic_end);
       
            if (msg_start > topic_end + 1)
            {
              currentTopic = outString.substring(topic_end + 1, msg_start - 1);
            }
            else
            {
              currentTopic = "";
            }
            try
            {
              currentMessage = Integer.parseInt(outString.substring(msg_start + 1, author_start));
            }
            catch (NumberFormatException ex)
            {
              currentMessage = 0;
            }
            currentAuthor = outString.substring(date_start + 6, date_end);
            // A header without its chars field leaves char_count at 0.
            if (message_end > date_end + 1)
            {
              try
              {
                char_count = Integer.parseInt(outString.substring(date_end + 2, message_end));
              }
              catch (NumberFormatException ex)
              {
                char_count = 0;
              }
            }
            if (!inConference)
            {
              sendReadMode();
              window.changeTitle(currentConference + "/" + currentTopic);
            }
            inConference = true;
          }
          if (outString.length() - offset >= char_count)
          {
            isWaitingForMessage = false;
            if (char_count > 0 && iniBIX.isBeyondEventHorizon(currentAuthor))
            {
              window.setText("Ignoring messages from " + currentAuthor + "...");
            }
            else
            {
              window.setText(outString);
            }
            window.setStatus("Press the space bar to advance.");
          }
          else if (!isWaitingForMessage)
          {
            if(!dontWaitForMessage)
            {
              isWaitingForMessage = true;
              window.setStatus("Waiting for complete message to arrive.");
            }
            window.setText(outString);
          }
        }
        if (offset < 0)
        {
          if (doOneTimeStuff)
          {
            loginHistory.append(inputText);
            window.setText(loginHistory.toString());
            doOneTimeStuff = false;
          }
          else if (justLoggedOn)
          {
            loginHistory.append(inputText);
            window.setText(loginHistory.toString());
            justLoggedOn = false;
          }
          else
          {
            window.setText(outString);
          }
          window.setStatus("Press the space bar to advance.");
          if(outString.indexOf("Welcome to the ") >= 0)
          {
          }
          int indexOfJoin = outString.indexOf("Joining ");
          if (indexOfJoin >= 0 && outString.indexOf(" new message") > indexOfJoin)
          {
            int indexOfJoinNext = outString.indexOf("Joining next");
            if(indexOfJoinNext >= 0)
            {
              indexOfJoinNext += 8;
              int indexOfSurprise = outString.indexOf("Joining ", indexOfJoinNext);
              if(indexOfSurprise >= 0)
              {
                indexOfJoin = indexOfSurprise;
              } 
            }
            int indexOfSlash = outString.indexOf("/", indexOfJoin);
            if(indexOfSlash > 0)
            {
              int indexOfBlank = outString.indexOf(" ", indexOfJoin) + 1;
              int indexOfBlankAgain = outString.indexOf(" ", indexOfSlash);
              if(indexOfSlash > indexOfBlank && indexOfBlankAgain > indexOfSlash)
              {
                currentConference = outString.substring(indexOfBlank, indexOfSlash);
                if (indexOfBlankAgain > 0)
                {
                  currentTopic = outString.substring(indexOfSlash + 1, indexOfBlankAgain);
                }
                else
                {
                  currentTopic = "";
                }
                currentMessage = 0;
                currentAuthor = "";
                if(!inConference)
                {
                  sendReadMode();
                }
                window.changeTitle(currentConference + "/" + currentTopic);
                inConference = true;
              }
            }
            else
            {
              // Conference and topic given in quotes: 'conference' ... 'topic'
              int indexOfApostrophe = outString.indexOf("'", indexOfJoin);
              int indexOfApostropheAgain = outString.indexOf("'", indexOfApostrophe+1);
              int indexOfApostropheOnceMore = outString.indexOf("'", indexOfApostropheAgain+1);
              int indexOfApostropheMore = outString.indexOf("'", indexOfApostropheOnceMore+1);
              if(indexOfApostrophe > 0 && indexOfApostropheAgain > indexOfApostrophe &&
                      indexOfApostropheOnceMore > indexOfApostropheAgain && 
                      indexOfApostropheMore > indexOfApostropheOnceMore)
              {
                currentConference = outString.substring(indexOfApostrophe+1, indexOfApostropheAgain);
                currentTopic = outString.substring(indexOfApostropheOnceMore+1, indexOfApostropheMore);
                currentMessage = 0;
                currentAuthor = "";
                if(!inConference)
                {
                  sendReadMode();
                }
                window.changeTitle(currentConference + "/" + currentTopic);
                inConference = true;
              }
            }
          }
          else if(outString.indexOf("Back at top") >= 0 || outString.indexOf("No unread messages") >= 0)
          {
            if (inConference)
            {
              window.resetTitle();
            }
            inConference = false;
            if(iniBIX.getAutomaticWho())
            {
              sendWho();
            }
          }
          int indexOfAdding = outString.indexOf("Adding");
          if(indexOfAdding >= 0 && outString.indexOf("added.") > indexOfAdding)
          {
            int indexOfCR = outString.indexOf("\n", indexOfAdding);
            if (indexOfCR < 0)
            {
              indexOfCR = outString.length();
            }
            outString = outString.substring(indexOfAdding, indexOfCR);
          }
          if(outString.indexOf("No such message ") >= 0)
          {
            messageBuffer.setLength(0);
            sendQuit();
          }
        }
      }
      if (outString.indexOf(START_OF_MESSAGE) < 0)
      {
        int indexOfGoodbye = outString.indexOf("Goodbye..");
        int indexOfWillBeBackSoon = outString.indexOf("back soon.");
        if (indexOfGoodbye >= 0 && indexOfWillBeBackSoon > indexOfGoodbye)
        {
          outString = outString.substring(indexOfGoodbye, indexOfWillBeBackSoon + "back soon.".length());
          window.setText(outString, 0);
          window.setStatus("Press Ctrl+L to log onto BIX.");
          loginHistory.append(outString);
          messageBuffer.setLength(0);
        }
        if (indexOfGoodbye < 0)
        {
          indexOfGoodbye = outString.indexOf(">>EDIT>RESUME>>");
          int indexOfResumeEnd = outString.indexOf("<<EDIT<RESUME<<");
          if (indexOfGoodbye >= 0 && indexOfResumeEnd > indexOfGoodbye)
          {
            int indexOfLast = outString.indexOf("Last on");
            if (indexOfLast > indexOfGoodbye)
            {
              indexOfGoodbye = indexOfLast;
            }
            else
            {
              indexOfGoodbye = indexOfGoodbye + 16;
            }
            while (indexOfGoodbye < indexOfResumeEnd && outString.charAt(indexOfGoodbye) != '\n') indexOfGoodbye++;
            indexOfWillBeBackSoon = indexOfGoodbye + 1;
            String resume = outString.substring(indexOfWillBeBackSoon, indexOfResumeEnd - 2);
     
            int length = resume.length();
            if (length > 8)
            {
              new EditWindow(this, resume);
            }
            messageBuffer.setLength(0);
          }
        }
        if (indexOfGoodbye < 0)
        {
          indexOfGoodbye = outString.indexOf(">>ANNOUNCE>RESUME>>");
          int indexOfAnnounceEnd = outString.indexOf("<<ANNOUNCE<RESUME<<");
          if (indexOfGoodbye >= 0 && indexOfAnnounceEnd > indexOfGoodbye)
          {
            int indexOfLast = outString.indexOf("Last on");
            if (indexOfLast > indexOfGoodbye)
            {
              indexOfGoodbye = indexOfLast;
            }
            else
            {
              indexOfGoodbye = indexOfGoodbye + 20;
            }
            indexOfWillBeBackSoon = indexOfGoodbye;
            indexOfAnnounceEnd -= 2;
            String resume = outString.substring(indexOfWillBeBackSoon, indexOfAnnounceEnd);
    
            int length = resume.length();
            resume = "Title: Updated file.\nFilename: RESUME\nFiletype: ASCII text\nFiledate: " + bixDateNow() +
                           "\nFilesize: " + length + " bytes\n\nAuto post for " + iniBIX.getLoginName() + " by BIXjoe version 1.14.0";
            new EditWindow(this, "windows.supp", "new.resumes", resume);
            messageBuffer.setLength(0);
          }
        }
      }
    }
  }

  public void run()
  {
    char ch;
    int input;

    inMail = false;
    inConference = false;
    currentAuthor = "";
    currentConference = "";
    currentTopic = "";
    currentMessage = 0;

    try
    {
      do
      {
        input = inStream.read();
        if (input == -1)
        {
          doTerminate = true;
        }
        else
        {
          ch = (char)input;
          if (iniBIX.getInputEcho())
          {
            System.out.print(ch);
            System.out.flush();
          }
          if (ch == '\0')
          {
            if (iniBIX.getInputEcho())
            {
              System.out.print("{0}");
            }
            if (iniBIX.getInputEcho())
            {
              System.out.flush();
            }         
          }
          else if (ch == '\r')
          {
            if (iniBIX.getInputEcho())
            {
              System.out.print("{13}");
            }
            if (iniBIX.getInputEcho())
            {
              System.out.flush();
            }  
          }
          else
          {
            inputBuffer.append(ch);
          }
          // Analyze at end of line, after ':' or '?', and after blanks while logging in
          if ((ch == '\n') || (ch == ':') || (ch == '?') || (!isLoggedOn && ch == ' '))
          {
            analyzeInput();
          }
        }
        Thread.yield();
      } while(!doTerminate);
      analyzeInput();
      if (iniBIX.getInputEcho())
      {
         System.out.println(messageBuffer.toString());
      }
      if(iniBIX.getTraceEvents())
      {
        System.out.println("\nConnection broken.");
      }
      if (iniBIX.getInputEcho() || iniBIX.getTraceEvents())
      {
        System.out.flush();
      }
      isLoggedOn = false;
      portTalk.shutdown(true);
      portTalk.interrupt();
    }
    catch(IOException e)
    {
      if (iniBIX.getTraceEvents())
      {
        System.out.println("ProcessBIX error");
      }
      if (iniBIX.getTraceEvents())
      {
        System.out.flush();
      }
      portTalk.shutdown(false);
      portTalk.interrupt();
    }
    if (iniBIX.getTraceEvents())
    {
      System.out.println("ProcessBIX terminated.");
    }
    if(wasLoggedOff)
    {
      window.setStatus("Press Ctrl+L to log back onto " + window.getSystemName() + ".");
    }
    else
    {     
      window.setStatus("You may have to exit BIXjoe in order to log back onto " + window.getSystemName() + ".");
    }
  }

  public ProcessBIX(BIXInputStream inStream, BIXOutputStream outStream,
                    MessageWindow window, PortTalk portTalk, BIXini iniBIX)
  {
    this.iniBIX = iniBIX;
    this.inStream = inStream;
    this.outStream = outStream;
    this.window = window;
    this.portTalk = portTalk;
    isWaitingForMessage = false;
    inputBuffer = new StringBuffer();
    loginHistory = new StringBuffer();
    messageBuffer = new StringBuffer();
    messageHistory  = new StringBuffer();
    setReadMode(this.iniBIX.getReadMode());
    clearHistory();
    BIXlocale = new Locale("en", "UK");
    BIXtimeZone = TimeZone.getDefault();
    BIXformatter = new SimpleDateFormat("dMMMyy", BIXlocale);
    BIXformatter.setTimeZone(BIXtimeZone);
  }
    
}
