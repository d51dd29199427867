package matrix.deck;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import matrix.vrml.Field;
import matrix.vrml.FieldInputStream;
import matrix.vrml.FieldOutputStream;

/**
 * The connection to the multi-user server. Each message is a command in UTF, then its
 * arguments (UTF strings unless said otherwise); a field is its bytes from FieldOutputStream,
 * preceded by their count (int):
 * <pre>
 * client to server:
 *   LOGIN user password room
 *   CHAT receiver text              receiver "" for everyone in the room
 *   OBJADD name url                 OBJDEL name
 *   ROOM room                       switch to that room
 *   RT name echo(boolean) field     a real-time value, back to the sender too if echo
 *   UPDATE name                     asks the holder of the object for its current state
 *   LOGOUT
 * server to client:
 *   ROOM name url                   OBJADD name url         OBJDEL name
 *   WHOIS count(int) user...        MSG sender text         ERROR sender code
 *   RT name field                   UPDATE name             LOGOUT
 * </pre>
 * A reader thread hands each command to the NetworkListener, each real-time value to the
 * consumer registered under its name, and each UPDATE to that consumer's update().
 */
public class Backend implements Network, Runnable {
  private final NetworkListener listener;
  private final Hashtable consumers = new Hashtable();
  private Viewer viewer;
  private Socket socket;
  private DataOutputStream out;
  private DataInputStream in;

  public Backend(NetworkListener listener) throws IOException {
    this.listener = listener;
  }

  public synchronized void connect(String host, int port, String user, String password, String room)
      throws IOException {
    disconnect();
    socket = new Socket(host, port);
    out = new DataOutputStream(socket.getOutputStream());
    in = new DataInputStream(socket.getInputStream());
    send("LOGIN", user, password, room == null ? "" : room);
    new Thread(this, "Backend " + user).start();
  }

  public boolean isConnected() {
    return socket != null;
  }

  /** Logs out; the server's LOGOUT reaches the listener. */
  public synchronized void disconnect() {
    if (socket != null) {
      try {
        send("LOGOUT");
      } catch (IOException e) {
        close();
      }
    }
  }

  public synchronized void close() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        System.err.println("Backend: closing " + e);
      }
      socket = null;
    }
  }

  private synchronized void send(String command, String... args) throws IOException {
    if (socket == null) {
      throw new IOException("not connected");
    }
    out.writeUTF(command);
    for (String a : args) {
      out.writeUTF(a);
    }
    out.flush();
  }

  public void sendChatMessage(String receiver, String msg) throws IOException {
    send("CHAT", receiver == null ? "" : receiver, msg);
  }

  public void addSharedObject(String name, String url) throws IOException {
    send("OBJADD", name, url);
  }

  public void deleteSharedObject(String name) throws IOException {
    send("OBJDEL", name);
  }

  public void switchRoom(String room) throws IOException {
    send("ROOM", room);
  }

  public void update(String name) throws IOException {
    send("UPDATE", name);
  }

  public synchronized void sendRealTime(String name, Field value, boolean echo) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new FieldOutputStream(bytes).writeField(value);
    send("RT", name);
    out.writeBoolean(echo);
    out.writeInt(bytes.size());
    bytes.writeTo(out);
    out.flush();
  }

  public void addConsumer(RealTimeConsumer consumer) {
    consumers.put(consumer.getName(), consumer);
  }

  public void removeConsumer(String name) {
    RealTimeConsumer c = (RealTimeConsumer) consumers.remove(name);
    if (c != null) {
      c.delete();
    }
  }

  public void clearConsumers() {
    for (Enumeration e = consumers.keys(); e.hasMoreElements();) {
      removeConsumer((String) e.nextElement());
    }
  }

  public void setViewer(Viewer viewer) {
    this.viewer = viewer;
  }

  /** Reads the server's commands until LOGOUT or the end of the connection. */
  public void run() {
    DataInputStream in = this.in;
    boolean batch = false;
    try {
      for (String command = in.readUTF(); ; command = in.readUTF()) {
        if (command.equals("RT")) {
          if (!batch && viewer != null) {
            viewer.beginUpdate();
            batch = true;
          }
          realTime(in);
        } else {
          if (batch) {
            viewer.endUpdate();
            batch = false;
          }
          if (command.equals("LOGOUT")) {
            break;
          }
          command(command, in);
        }
        if (batch && in.available() == 0) {
          viewer.endUpdate();
          batch = false;
        }
      }
    } catch (IOException e) {
      System.err.println("Backend: connection ended " + e);
    }
    synchronized (this) {
      if (this.in != in) {
        return;
      }
      close();
    }
    listener.handleLOGOUT();
  }

  private void realTime(DataInputStream in) throws IOException {
    String name = in.readUTF();
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    Field value = new FieldInputStream(new java.io.ByteArrayInputStream(bytes)).readField();
    RealTimeConsumer c = (RealTimeConsumer) consumers.get(name);
    if (c == null) {
      return;
    }
    try {
      c.handleMessage(name, value);
    } catch (ConsumerException e) {
      System.err.println("Backend: " + e.getMessage());
    }
  }

  private void command(String command, DataInputStream in) throws IOException {
    switch (command) {
      case "ROOM": listener.handleROOM(in.readUTF(), in.readUTF()); break;
      case "OBJADD": listener.handleOBJADD(in.readUTF(), in.readUTF()); break;
      case "OBJDEL": listener.handleOBJDEL(in.readUTF()); break;
      case "MSG": listener.handleMSG(in.readUTF(), in.readUTF()); break;
      case "ERROR": listener.handleERROR(in.readUTF(), in.readUTF()); break;
      case "WHOIS":
        String[] users = new String[in.readInt()];
        for (int i = 0; i < users.length; i++) {
          users[i] = in.readUTF();
        }
        listener.handleWHOIS(users);
        break;
      case "UPDATE":
        RealTimeConsumer c = (RealTimeConsumer) consumers.get(in.readUTF());
        if (c != null) {
          c.update();
        }
        break;
      default:
        throw new IOException("unknown command " + command);
    }
  }
}
