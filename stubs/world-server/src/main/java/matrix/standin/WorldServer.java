package matrix.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the multi-user server of the shared worlds (a game's server, not rebuilt here).
 * It speaks the protocol of matrix.deck.Backend and relays between the clients of a room: login
 * puts the user in the start room (ROOM, the room's objects, WHOIS), chat goes to the room or to
 * one user, objects are announced to the room and remembered, real-time values go to the others
 * (and back to the sender with echo), UPDATE goes to the client that holds the object. What it
 * refuses it answers with ERROR.
 *
 * Usage: WorldServer [port [rooms file]]; the rooms file has a line "name url" a room.
 */
public class WorldServer {
  final Map<String, String> rooms = new LinkedHashMap<>();
  final Map<String, Client> clients = new LinkedHashMap<>();
  private final ServerSocket socket;

  public WorldServer(int port, String roomsFile) throws IOException {
    for (String line : Files.readAllLines(Paths.get(roomsFile))) {
      String[] parts = line.trim().split("\\s+");
      if (parts.length == 2 && !parts[0].startsWith("#")) {
        rooms.put(parts[0], parts[1]);
      }
    }
    socket = new ServerSocket(port);
    new Thread(this::accept, "WorldServer " + port).start();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 6666;
    new WorldServer(port, args.length > 1 ? args[1] : "rooms.txt");
    System.out.println("World server stand-in on port " + port);
  }

  private void accept() {
    try {
      while (true) {
        Client c = new Client(socket.accept());
        new Thread(c, "client").start();
      }
    } catch (IOException e) {
      System.out.println("World server stopped: " + e);
    }
  }

  public void close() throws IOException {
    socket.close();
  }

  class Client implements Runnable {
    final Socket s;
    final DataInputStream in;
    final DataOutputStream out;
    String user;
    String room;
    final Map<String, String> objects = new LinkedHashMap<>();

    Client(Socket s) throws IOException {
      this.s = s;
      in = new DataInputStream(s.getInputStream());
      out = new DataOutputStream(s.getOutputStream());
    }

    synchronized void send(Object... parts) {
      try {
        for (Object p : parts) {
          if (p instanceof String) {
            out.writeUTF((String) p);
          } else if (p instanceof Integer) {
            out.writeInt((Integer) p);
          } else {
            out.write((byte[]) p);
          }
        }
        out.flush();
      } catch (IOException e) {
        System.out.println("World server: sending to " + user + ": " + e);
      }
    }

    List<Client> room(boolean withMe) {
      List<Client> list = new ArrayList<>();
      for (Client c : clients.values()) {
        if (c.room != null && c.room.equals(room) && (withMe || c != this)) {
          list.add(c);
        }
      }
      return list;
    }

    public void run() {
      try {
        for (String command = in.readUTF(); ; command = in.readUTF()) {
          synchronized (WorldServer.this) {
            if (!handle(command)) {
              break;
            }
          }
        }
      } catch (IOException e) {
        System.out.println("World server: " + user + " gone: " + e);
      }
      synchronized (WorldServer.this) {
        leave();
        if (user != null && clients.get(user) == this) {
          clients.remove(user);
        }
      }
      try {
        s.close();
      } catch (IOException e) {
        System.out.println("World server: closing " + e);
      }
    }

    /** Carries out one command; false ends the connection. */
    boolean handle(String command) throws IOException {
      switch (command) {
        case "LOGIN": {
          String name = in.readUTF();
          in.readUTF();
          String start = in.readUTF();
          start = start.isEmpty() ? rooms.keySet().iterator().next() : start;
          if (name.isEmpty() || clients.containsKey(name)) {
            return refuse("user " + name + " is logged in already");
          }
          if (!rooms.containsKey(start)) {
            return refuse("unknown room " + start);
          }
          user = name;
          clients.put(user, this);
          System.out.println("World server: " + user + " logged in");
          enter(start);
          return true;
        }
        case "CHAT": {
          String to = in.readUTF();
          String text = in.readUTF();
          if (to.isEmpty()) {
            for (Client c : room(false)) {
              c.send("MSG", user, text);
            }
          } else if (clients.containsKey(to)) {
            clients.get(to).send("MSG", user, text);
          } else {
            send("ERROR", "Server", "no user " + to);
          }
          return true;
        }
        case "OBJADD": {
          String name = in.readUTF();
          String url = in.readUTF();
          objects.put(name, url);
          for (Client c : room(false)) {
            c.send("OBJADD", name, url);
          }
          return true;
        }
        case "OBJDEL": {
          String name = in.readUTF();
          if (objects.remove(name) != null) {
            for (Client c : room(false)) {
              c.send("OBJDEL", name);
            }
          }
          return true;
        }
        case "ROOM": {
          String to = in.readUTF();
          if (!rooms.containsKey(to)) {
            send("ERROR", "Server", "unknown room " + to);
          } else {
            leave();
            enter(to);
          }
          return true;
        }
        case "RT": {
          String name = in.readUTF();
          boolean echo = in.readBoolean();
          byte[] value = new byte[in.readInt()];
          in.readFully(value);
          for (Client c : room(echo)) {
            c.send("RT", name, value.length, value);
          }
          return true;
        }
        case "UPDATE": {
          String name = in.readUTF();
          List<Client> holders = new ArrayList<>();
          for (Client c : room(false)) {
            if (c.objects.containsKey(name)) {
              holders.add(c);
            }
          }
          for (Client c : holders.isEmpty() ? room(false) : holders) {
            c.send("UPDATE", name);
          }
          return true;
        }
        case "LOGOUT":
          System.out.println("World server: " + user + " logged out");
          leave();
          send("LOGOUT");
          return false;
        default:
          send("ERROR", "Server", "unknown command " + command);
          return false;
      }
    }

    private boolean refuse(String why) {
      send("ERROR", "Server", why);
      send("LOGOUT");
      return false;
    }

    void enter(String to) {
      room = to;
      send("ROOM", to, rooms.get(to));
      for (Client c : room(false)) {
        for (Map.Entry<String, String> o : c.objects.entrySet()) {
          send("OBJADD", o.getKey(), o.getValue());
        }
      }
      whois();
    }

    void leave() {
      if (room == null) {
        return;
      }
      for (String name : objects.keySet()) {
        for (Client c : room(false)) {
          c.send("OBJDEL", name);
        }
      }
      objects.clear();
      List<Client> others = room(false);
      room = null;
      if (!others.isEmpty()) {
        others.get(0).whois();
      }
    }

    void whois() {
      List<Client> here = room(true);
      List<Object> message = new ArrayList<>();
      message.add("WHOIS");
      message.add(here.size());
      for (Client c : here) {
        message.add(c.user);
      }
      for (Client c : here) {
        c.send(message.toArray());
      }
    }
  }
}
