package com.brideria.orbiter.remote;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicBorders;

/**
 * A TextField and button for talking to OrbConnect.
 *
 */
class OrbConnectClientSample extends JFrame implements ActionListener {

  private String hostname = "127.0.0.1";
  private int port = 37777;
  /**
   * Volatile because the event thread, the connection-checking thread and the receive thread all
   * read or write these fields.
   */
  private volatile JButton sendBtn, nameBtn, hudColorBtn, engBtn;
  private JTextField textField;
  private volatile JTextArea responseField;
  /**
   * createSocket sets socket, out and in, and closeConnection clears all three; a null socket
   * makes the connection thread reconnect.
   */
  private volatile Socket socket;
  private volatile PrintStream out;
  private volatile BufferedReader in;
  /**
   * Cleared only by close; both background loops test it on each pass and stop after their current
   * sleep.
   */
  private volatile boolean doListen = true;
  /**
   * A null value lets doListen start a new receive thread; createSocket interrupts the old thread
   * and clears this field before it opens a new socket.
   */
  private Thread receiveThread;
  private boolean debug;

  /**
   * Arguments are parsed first, so -help or a bad value prints usage and exits before any window
   * is built.
   */
  OrbConnectClientSample(String[] args) {
    parseArgs(args);
    JLabel label = new JLabel("Text to send over socket:");
    textField = new JTextField(40);
    responseField = new JTextArea(5, 40);
    responseField.setEditable(false);
    sendBtn = new JButton("Send");
    sendBtn.setBackground(Color.GRAY);
    sendBtn.addActionListener(this);
    nameBtn = new JButton("Get Name");
    nameBtn.addActionListener(this);
    hudColorBtn = new JButton("HUD Color");
    hudColorBtn.addActionListener(this);
    engBtn = new JButton("Eng Status");
    engBtn.addActionListener(this);
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    mainPanel.setBackground(Color.white);
    getContentPane().add(mainPanel);
    mainPanel.add(label);
    mainPanel.add(textField);
    textField.setBorder(BasicBorders.getTextFieldBorder());
    mainPanel.add(new JLabel(" "));
    mainPanel.add(responseField);
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(sendBtn);
    buttonPanel.add(nameBtn);
    buttonPanel.add(hudColorBtn);
    buttonPanel.add(engBtn);
    mainPanel.add(buttonPanel);
    textField.requestFocus();
  }

  private void parseArgs(String[] args) {
    if (args == null || args.length == 0)
      return;
    // -help is recognised only as the first argument.
    if ("-help".equalsIgnoreCase(args[0]))
      displayUsage();
    for (int pos = 0; pos < args.length; pos++)
      tryArg(args, pos);
  }

  private void tryArg(String[] args, int pos) {
    if ("-addr".equalsIgnoreCase(args[pos])) {
      // A flag needs a following value: for {"-addr"} the length 1 is less than 0 + 2, so usage is
      // shown.
      if (args.length < pos + 2)
        displayUsage();
      else
        hostname = args[pos + 1];
    } else if ("-port".equalsIgnoreCase(args[pos])) {
      if (args.length < pos + 2)
        displayUsage();
      else {
        try {
          port = Integer.parseInt(args[pos + 1]);
        } catch (NumberFormatException nfe) {
          displayUsage();
        }
      }
    } else if ("-debug".equalsIgnoreCase(args[pos])) {
      debug = true;
    }
  }

  private void displayUsage() {
    System.out.println("Usage: OrbConnectClientTest [args]\n" +
            "-addr IP address (or hostname)\n" +
            "-port port");
    // Exits the whole program with status 0, so parsing never continues after usage is shown.
    System.exit(0);
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Only Send transmits; the other buttons put a preset command in the text field for the user
    // to send.
    if (source == sendBtn)
      sendIt(2);
    else if (source == nameBtn)
      textField.setText("FOCUS:Name");
    else if (source == hudColorBtn)
      textField.setText("ORB:ToggleHudColor");
    else if (source == engBtn)
      textField.setText("FOCUS:EngineStatus");
    textField.requestFocus();
  }

  private void sendIt(int tryCount) {
    // tryCount bounds the attempts: sendIt(2) tries at most twice, and the text is dropped if the
    // socket is absent or unconnected.
    if (tryCount <= 0)
      return;
    if (socket == null)
      return;
    if (!socket.isConnected())
      return;
    String text = textField.getText();
    if (debug)
      System.out.println("Sending '" + text + "' over socket " + socket.toString());
    try {
      // out is null until createSocket builds it and again after closeConnection; the PrintStream
      // was created with autoflush, so println sends the line at once.
      out.println(text);
    } catch (NullPointerException npe) {
      if (debug)
        System.out.println("Channel not ready");
      // The retry happens without waiting; once tryCount reaches 0 the text is dropped.
      tryCount--;
      sendIt(tryCount);
    }
  }

  /**
   * Receive from the server until the line is empty or the stream ends.
   */
  private void receive() {
    if (socket == null)
      return;
    if (!socket.isConnected())
      return;
    if (in == null)
      return;
    boolean lineOk = true;
    try {
      while (doListen && lineOk) {
        String line = in.readLine();
        responseField.setText(line);
        if (debug)
          System.out.println("Received: '" + line + "'");
        // A null line means the server ended the stream, and an empty line is handled the same
        // way. The connection is closed so that the connection thread reconnects on its next
        // check.
        if (line == null || line.length() == 0) {
          lineOk = false;
          closeConnection();
        }
      }
    } catch (IOException ioe) {
      if (debug) {
        ioe.printStackTrace();
      }
      // Closing after a failed read nulls socket, so the next 5-second check builds a new
      // connection.
      responseField.setText("Read failed");
    	closeConnection();
    } catch (NullPointerException npe) {
      if (debug)
        System.out.println("Channel not ready");
    }

  }

  /**
   * Start the retry-connection process. Creates receiveThread.
   */
  public void connect() {
    // The connect and the 8-second pause in createSocket run on this thread rather than on the
    // event thread.
    new Thread() {
      public void run() {
        while (doListen) {
          System.out.println("checking connection");
          // Reconnects when the socket is missing, not connected, or shut down in either
          // direction; otherwise the thread only sleeps.
          if (socket == null || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
            createSocket();
            doListen();
          }
          try {
            sleep(5000);
          } catch (InterruptedException ie) {
            // do nothing
          }
        }
      }
    }.start();

  }

  /**
   * If a receive thread exists, we assume that this thread is
   * already listening. If no receive thread exists, create it
   * and start it.
   */
  private void doListen() {
    if (receiveThread != null)
      return;
    System.out.println("Creating new receive thread");
    receiveThread =
            new Thread() {
              public void run() {
                // When receive returns at once because socket is null, the thread waits 5 seconds
                // and calls it again.
                while (doListen) {
                  receive();
                  System.out.println("Receive terminated");
                  try {
                    sleep(5000);
                  } catch (InterruptedException e) {
                    return; // createSocket() interrupts this thread before it opens a new socket
                  }
                }
              }
            };
    receiveThread.start();

  }

  private void createSocket() {
    if (debug) {
      System.out.println("Trying to connect. . .");
    }
    responseField.setText("Trying to connect. . .");
    sendBtn.setEnabled(false);

    try {
      sendBtn.setBackground(Color.GRAY);

      //socket check first
      if (socket == null || socket.isClosed()) {
        if (receiveThread != null) {
          System.out.println("Closing existing receive thread");
          receiveThread.interrupt();
          receiveThread = null;
        }
        // The constructor connects at once and throws on an unknown host or refused connection,
        // leaving socket null so the next check retries.
        socket = new Socket(hostname, port);
      }

      //then out check
      if (out == null || socket.isOutputShutdown()) {
        out = new PrintStream(socket.getOutputStream(), true);
      }

      //finally in check
      if (in == null || socket.isInputShutdown()) {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      }

      sendBtn.setBackground(Color.GREEN);
      // "Connected" and the enabled Send button appear only after this 8-second pause.
      sleep();
      responseField.setText("Connected");
      sendBtn.setEnabled(true);

    } catch (UnknownHostException uhe) {
      if (debug) {
        uhe.printStackTrace();
      }
      responseField.setText("Unknown host: " + hostname);
      uhe.printStackTrace();
      sendBtn.setBackground(Color.GRAY);
    } catch (IOException ioe) {
      if (debug) {
        ioe.printStackTrace();
      }
      responseField.setText(ioe.getMessage());
      ioe.printStackTrace();
      sendBtn.setBackground(Color.GRAY);
    }
    System.out.println("5");
  }


  private void sleep() {
    try {Thread.sleep(8000); } catch (InterruptedException ie) {/* do nothing */}
  }

  /**
   * doListen is cleared first so that neither loop reconnects or reads again once the connection
   * is closed.
   */
  public void close() {
    doListen = false;
    try {
      closeConnection();
    } catch (NullPointerException npe) {
      // The receive thread, woken by the shutdown, closed the connection and cleared socket first.
    }
  }

  /**
   * Called from close on the event thread and from receive on the receive thread. It shuts down
   * each direction before closing, and the finally blocks null in, out and socket even when
   * shutdown or close throws.
   */
  private void closeConnection() {
    if (debug) {
      System.out.println("Closing connection. Retry? " + doListen);
    }
    sendBtn.setEnabled(false);
    sendBtn.setBackground(Color.GRAY);

    try {
      if (null != socket && socket.isConnected()) {
        if (!socket.isInputShutdown())
          socket.shutdownInput();
        if (!socket.isOutputShutdown())
          socket.shutdownOutput();
      }

    } catch (IOException ioe) {
      //ignore
    } finally {
      try {
        if (socket != null)
          socket.close();
      } catch (IOException ioe) {
      } finally {
        in = null;
        out = null;
        socket = null;
      }
      responseField.setText("Connection closed.");
    }
  }

  public static void main(String[] args) {
    final OrbConnectClientSample frame = new OrbConnectClientSample(args);
    frame.setTitle("OrbConnect Test Program");

    // Closing the window closes the connection before the program exits.
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        frame.close();
        System.exit(0);
      }
    });

    frame.pack();
    frame.setVisible(true);
    // Starts the reconnection loop only after the frame is shown.
    frame.connect();
  }
}
