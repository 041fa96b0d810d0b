/*
 * A Swing test client sends one line of text over a TCP socket and shows the first line of the
 * reply. The constructor reads command-line flags for host, port and debug output, then builds the
 * window; main shows it and enters listen, which every five seconds calls listenSocket whenever
 * the socket is missing or shut down. The socket, writer and reader are shared volatile fields:
 * listenSocket creates them, sendIt uses them when Send is pressed, and closeConnection shuts them
 * down and clears them. close ends the reconnect loop before tearing the connection down.
 */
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

class OrbConnectClientTest extends JFrame implements ActionListener {
	/**
	 * Default target, replaced by the values after -addr and -port.
	 */
	private String hostname = "127.0.0.1";
	private int port = 37777;
	
	private volatile JButton sendBtn;
	private volatile JButton nameBtn;
	private volatile JButton hudColorBtn;
	private volatile JButton engBtn;
	
    private JTextField textField;
    private volatile JTextArea responseField;
    
    private volatile Socket socket;
    private volatile PrintStream out;
    private volatile BufferedReader in;
    
    /**
     * Cleared only by close; while true, the check loop keeps reconnecting after closeConnection
     * clears the socket.
     */
    private volatile boolean doListen = true;
    
    
    private boolean debug;
	
	OrbConnectClientTest(String[] args) {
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
	
	/**
	 * Only the first argument is checked for -help, and displayUsage ends the process.
	 */
	private void parseArgs(String[] args) {
		if (null == args || 0 == args.length) {
			return;
		}
		
		/*
		 *  FIXME use a real arg parser
		 */
		if ("-help".equalsIgnoreCase(args[0])) {
			displayUsage();
		}

		// Every position is tried as a flag, including values. For example, "-addr -debug" sets
		// hostname to "-debug" at position 0 and also turns on debug at position 1.
		for (int pos = 0; pos < args.length; pos++) {
			tryArg(args, pos);
		}

	}

	private void tryArg(String[] args, int pos) {
		if ("-addr".equalsIgnoreCase(args[pos])) {
			// Fewer than pos + 2 entries means no value follows the flag: ["-addr"] has length 1 < 2.
			if (args.length < pos + 2) {
				displayUsage();
			} else {
				hostname = args[pos + 1];
			}
		} else if ("-port".equalsIgnoreCase(args[pos])) {
			if (args.length < pos + 2) {
				displayUsage();
			} else {
				try {
					port = Integer.parseInt(args[pos + 1]);
				} catch (NumberFormatException nfe) {
					// A non-numeric port, such as "-port abc", prints usage and exits rather than
					// keeping the default.
					displayUsage();
				}
			}
		} else if ("-debug".equalsIgnoreCase(args[pos])) {
			debug = true;
		}
	}

	private void displayUsage() {
		System.out.println("Usage: OrbConnectClientTest [args]\n"
				+"-addr IP address (or hostname)\n"
				+"-port port");
		System.exit(0);
	}
    
    /**
     * The preset buttons only replace the text field's contents; nothing is sent until Send is
     * pressed, which allows two attempts.
     */
    public void actionPerformed(ActionEvent event) {
    	Object source = event.getSource();
		if (source == sendBtn) {
			sendIt(2);
		} else if (source == nameBtn) {
			textField.setText("FOCUS:Name");
		} else if (source == hudColorBtn) {
			textField.setText("ORB:ToggleHudColor");
		} else if (source == engBtn) {
			textField.setText("FOCUS:EngineStatus");
		}
        textField.requestFocus();
    }
    
    /**
     * Returns silently when there is no connected socket. Otherwise it writes the text as one line
     * and blocks until a reply line arrives.
     */
    private void sendIt(int tryCount) {
        if (tryCount <=0) {
            return;
        }
        if (null == socket) {
            return;
        }
        if (!socket.isConnected()) {
            return;
        }
        if (debug) {
        	System.out.println("Sending over socket "+socket.toString());
        }
        
        String text = textField.getText();
        
        try {
            out.println(text);
            String line = in.readLine();
            responseField.setText(line);
            // A null line (the peer closed the stream) or an empty reply ends the connection.
            if (null == line || line.length() == 0) {
                closeConnection();
            }
            
        } catch (IOException ioe) {
        	if (debug) {
        		ioe.printStackTrace();
        	}
            responseField.setText("Read failed");
            closeConnection();
        } catch (NullPointerException npe) {
        	if (debug) {
        		System.out.println("Channel not ready");
        	}
            tryCount--;
            sendIt(tryCount);
        }
        
    }
    
    /**
     * run is invoked directly rather than through start, so the loop executes on the caller's
     * thread. listen therefore returns only after close clears doListen.
     */
    public void listen() {
    	new Thread() {
    		public void run() {
    	    	while (doListen) {
    	    		System.out.println("checking connection");
    	    		// Any of these four states counts as disconnected and triggers a new connect
    	    		// attempt before the next five-second wait.
    	    		if (null == socket 
    	    				|| !socket.isConnected()
    	    				|| socket.isInputShutdown()
    	    				|| socket.isOutputShutdown()) {
    	    			listenSocket();
    	    		}
    	    		try { sleep(5000); } catch (InterruptedException e) {}
    	    	}
    		}
    	}.run();
    }
    
    /**
     * Each resource is recreated only when it is missing, closed or shut down, so existing ones
     * are reused. Send stays disabled and gray if connecting fails.
     */
    public void listenSocket() {
    	responseField.setText("Trying to connect. . .");
    	sendBtn.setEnabled(false);
    	try {
            sendBtn.setBackground(Color.GRAY);
    		if (null==socket || socket.isClosed()) {
	    		socket = new Socket(hostname, port);
    		}

    		if (null==out || socket.isOutputShutdown()) {
	    		// Autoflush is on, so each println in sendIt reaches the socket immediately.
	    		out = new PrintStream(socket.getOutputStream(), true);
    		}

    		if (null==in || socket.isInputShutdown()) {
	    		in = new BufferedReader(new InputStreamReader(
	    								  socket.getInputStream()));
    		}
    		
            sendBtn.setBackground(Color.GREEN);
            // This pause keeps Send disabled for 8 seconds after the streams exist.
            sleep();
    		responseField.setText("Connected");
        	sendBtn.setEnabled(true);
    	} catch (UnknownHostException uhe) {
    		if (debug) {
    			uhe.printStackTrace();
    		}
    		responseField.setText("Unknown host: " + hostname);
    		// The stack trace is printed here whether or not debug is on; the debug branch above
    		// prints it a second time.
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
    	try {Thread.sleep(8000);} catch (InterruptedException ie) {}
    }
    
    public void close() {
    	doListen = false;
    	closeConnection();
    }
    
    /**
     * Each input and output half is shut down before the socket is closed. The nested finally
     * blocks null all three fields even if shutdown or close throws, so the next listen check
     * reconnects.
     */
    private void closeConnection() {
    	if (debug) {
    		System.out.println("Closing connection. Retry? "+doListen);
    	}
    	
    	sendBtn.setEnabled(false);
        
    	try {
    		if (null != socket && socket.isConnected()) {
        		if (!socket.isInputShutdown()) {
        			socket.shutdownInput();
        		}
        		if (!socket.isOutputShutdown()) {
        			socket.shutdownOutput();
        		}
        	}
    	}
    	catch (IOException ioe) {
    		// ignoring
    	} finally {
    		try {
        		if (null != socket) {
        			socket.close();
        		}
    		} catch (IOException ioe) {
    			// ignoring
        	} finally {
        		in = null;
        		out = null;
        		socket = null;
        	}
            sendBtn.setBackground(Color.GRAY);
    	}
    	
        responseField.setText("Connection closed.");
    }
    
    /**
     * Closing the window stops the reconnect loop, closes the socket and exits the JVM.
     */
    public static void main(String[] args) {
    	final OrbConnectClientTest frame = new OrbConnectClientTest(args);
    	frame.setTitle("OrbConnect Test Program");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            	frame.close();
            	System.exit(0);
            }
        });
        
        frame.pack();
        frame.setVisible(true);
        
        frame.listen();
    }
}
