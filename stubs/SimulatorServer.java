/*
 * Stand-in for the flight simulator's remote-control server, which runs as a plug-in inside the
 * simulator and cannot run here. It is not the real server: it holds a small vessel state and
 * answers each command line of the clients with one line.
 *
 * Start: java stubs/SimulatorServer.java [port] [vessel-name]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SimulatorServer {

  private static final String[] HUD_COLORS = {"Green", "Red", "White"};
  private static String name = "Vessel-1";
  private static int hudColor;
  private static int mainLevel, retroLevel, hoverLevel;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 37777;
    if (args.length > 1)
      name = args[1];
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    System.out.println("Listening on 127.0.0.1:" + port + " as " + name);
    while (true) {
      Socket client = server.accept();
      new Thread(() -> serve(client)).start();
    }
  }

  private static void serve(Socket client) {
    System.out.println("Connected: " + client);
    try (client;
         BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
         PrintStream out = new PrintStream(client.getOutputStream(), true)) {
      String line;
      while ((line = in.readLine()) != null) {
        String answer = answer(line);
        System.out.println("Got '" + line + "', answered '" + answer + "'");
        out.println(answer);
      }
    } catch (IOException ioe) {
      System.out.println(ioe.getMessage());
    }
    System.out.println("Closed: " + client);
  }

  private static synchronized String answer(String command) {
    switch (command) {
      case "FOCUS:Name":
        return command + "=" + name;
      case "ORB:ToggleHudColor":
        hudColor = (hudColor + 1) % HUD_COLORS.length;
        return command + "=" + HUD_COLORS[hudColor];
      case "FOCUS:EngineStatus":
        return command + "=Main " + mainLevel + ", Retro " + retroLevel + ", Hover " + hoverLevel;
      default:
        return command + "=Error: unknown command '" + command + "'";
    }
  }
}
