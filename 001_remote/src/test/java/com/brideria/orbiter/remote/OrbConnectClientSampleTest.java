/*
 * Tests a Swing client frame against a loopback ServerSocket that plays the remote peer by
 * accepting its connection, reading what it writes and writing answers back. Each test starts the
 * frame with -addr and -port options and calls connect. It then polls the frame's single text area
 * until the expected status text appears. The frame is closed before the server in teardown.
 */
package com.brideria.orbiter.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OrbConnectClientSampleTest {

  private ServerSocket server;
  private OrbConnectClientSample frame;

  @BeforeEach
  void openServer() throws Exception {
    // Port 0 lets the system pick a free port. The 15-second timeout makes accept fail the test
    // instead of hanging when the frame never connects.
    server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(15000);
  }

  @AfterEach
  void closeAll() throws Exception {
    // The frame is closed first so that its session and retries end before its window and the
    // listener go away.
    if (frame != null) {
      frame.close();
      frame.dispose();
    }
    server.close();
  }

  @Test
  void optionsSetAddressAndPortAndBadOnesPrintUsage() throws Exception {
    try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))) {
      other.setSoTimeout(10000);
      start("127.0.0.2", other.getLocalPort());
      other.accept().close();
    }
    // Each argument set (help, -port with no value, -port with a non-number) runs main in a
    // separate JVM and must exit with 0 and print usage lines that start with -addr and -port.
    // Stderr is merged so usage printed on either stream counts.
    for (String[] args : new String[][] {{"-help"}, {"-port"}, {"-port", "x"}}) {
      List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
              "-cp", "target/classes", OrbConnectClientSample.class.getName()));
      command.addAll(List.of(args));
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes());
      assertEquals(0, process.waitFor(), output);
      assertTrue(output.contains("\n-addr ") && output.contains("\n-port "), output);
    }
  }

  @Test
  void connectShowsTheErrorUntilAServerIsUp() throws Exception {
    // Freeing the port makes the first attempt refused. Reopening the same port later shows that
    // the frame retries, with Send disabled from acceptance until the status reads Connected.
    int port = server.getLocalPort();
    server.close();
    start("127.0.0.1", port);
    waitFor("Connection refused");
    assertFalse(button("Send").isEnabled());
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(15000);
    server.accept();
    assertEquals("Trying to connect. . .", response());
    assertFalse(button("Send").isEnabled());
    waitFor("Connected");
    assertTrue(button("Send").isEnabled());
  }

  @Test
  void presetsFillTheFieldAndSendNothing() throws Exception {
    start("127.0.0.1", server.getLocalPort());
    Socket peer = server.accept();
    button("Get Name").doClick();
    button("Send").doClick(); // not connected yet
    assertEquals("FOCUS:Name", field().getText());
    waitFor("Connected");
    button("HUD Color").doClick();
    assertEquals("ORB:ToggleHudColor", field().getText());
    button("Eng Status").doClick();
    assertEquals("FOCUS:EngineStatus", field().getText());
    // The pause gives any stray write time to arrive, so zero available bytes shows that presets
    // only fill the field.
    Thread.sleep(300);
    assertEquals(0, peer.getInputStream().available());
  }

  @Test
  void sendWritesTheFieldAndShowsTheAnswer() throws Exception {
    start("127.0.0.1", server.getLocalPort());
    Socket peer = connected();
    field().setText("FOCUS:Name");
    button("Send").doClick();
    assertEquals("FOCUS:Name", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
    new PrintStream(peer.getOutputStream(), true).println("FOCUS:Name=Vessel-1");
    waitFor("FOCUS:Name=Vessel-1");
  }

  @Test
  void anEmptyLineOrStreamEndClosesTheSessionAndItReconnects() throws Exception {
    start("127.0.0.1", server.getLocalPort());
    // An empty line ends the first session and a peer close ends the second. Each following accept
    // proves that the frame reconnected.
    new PrintStream(connected().getOutputStream(), true).println();
    waitFor("Connection closed.");
    connected().close();
    waitFor("Connection closed.");
    server.accept();
  }

  @Test
  void closeEndsTheConnectionAndTheRetries() throws Exception {
    start("127.0.0.1", server.getLocalPort());
    Socket peer = connected();
    frame.close();
    // A read of -1 means the frame closed its side. The 7-second accept timeout then shows that no
    // retry arrived.
    assertEquals(-1, peer.getInputStream().read());
    server.setSoTimeout(7000);
    assertThrows(SocketTimeoutException.class, server::accept);
  }

  private void start(String host, int port) {
    frame = new OrbConnectClientSample(new String[] {"-addr", host, "-port", String.valueOf(port)});
    frame.pack();
    frame.setVisible(true);
    frame.connect();
  }

  private Socket connected() throws Exception {
    Socket peer = server.accept();
    peer.setSoTimeout(10000);
    waitFor("Connected");
    return peer;
  }

  // Send is enabled just after "Connected" shows, and a click on it before then does nothing.
  private void waitFor(String text) throws InterruptedException {
    // Polls every 50 ms for up to 15 seconds until the text area holds exactly the given text, and
    // for Connected also until Send is enabled.
    for (long end = System.currentTimeMillis() + 15000;
        !text.equals(response()) || text.equals("Connected") && !button("Send").isEnabled(); Thread.sleep(50))
      assertTrue(System.currentTimeMillis() < end, "waited for '" + text + "', shows '" + response() + "'");
  }

  private String response() {
    return find(JTextArea.class, area -> true).getText();
  }

  private JTextField field() {
    return find(JTextField.class, textField -> true);
  }

  private JButton button(String text) {
    return find(JButton.class, button -> text.equals(button.getText()));
  }

  private <T> T find(Class<T> type, Predicate<T> match) {
    // Pop takes from the head and addAll appends at the tail, so the search runs breadth-first
    // from the content pane and the first match wins. No match fails the test.
    Deque<Component> todo = new ArrayDeque<>(List.of(frame.getContentPane()));
    while (!todo.isEmpty()) {
      Component component = todo.pop();
      if (type.isInstance(component) && match.test(type.cast(component)))
        return type.cast(component);
      if (component instanceof Container)
        todo.addAll(List.of(((Container) component).getComponents()));
    }
    throw new AssertionError("no " + type.getSimpleName());
  }
}
