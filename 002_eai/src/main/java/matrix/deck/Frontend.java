/*
 * Builds the applet's panel from two cards, a login view and a run view, in a CardLayout, with a
 * status label below both. Each button, Enter in the chat line and the ghost toggle becomes one
 * call on the UserInterfaceListener. The owner fills the choices through setAvatars, setGestures
 * and setUsers, adds chat lines with display, and switches cards with showLoginView and
 * showRunView. The components are package-visible so that code in the package can drive and read
 * them.
 */
package matrix.deck;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;

/**
 * The applet's user interface: a login view (user name, password, avatar, the demo lines and
 * Connect) and a run view (the chat, a line to send to everyone or one user, the gestures, the
 * ghost toggle and Disconnect), with a status line under both.
 */
public class Frontend extends Panel {
  private static final long serialVersionUID = 1L;
  /**
   * Always the first receiver item; sendLine turns it into a null receiver, which means everyone.
   */
  static final String EVERYONE = "everyone";

  private final UserInterfaceListener listener;
  private final CardLayout cards = new CardLayout();
  private final Panel views = new Panel(cards);
  /**
   * Parallel to the avatar choice: the selected index picks the URL, so urls must be at least as
   * long as the names given to setAvatars.
   */
  private String[] avatarUrls = new String[0];

  final TextField user = new TextField(16);
  final TextField password = new TextField(16);
  final Choice avatar = new Choice();
  final Button connect = new Button("Connect");

  final TextArea chat = new TextArea(10, 50);
  final TextField line = new TextField(40);
  final Choice receiver = new Choice();
  final Button send = new Button("Send");
  final Choice gestures = new Choice();
  final Button gesture = new Button("Gesture");
  final Checkbox ghost = new Checkbox("Ghost");
  final Button disconnect = new Button("Disconnect");
  final Label status = new Label();

  public Frontend(Applet applet, String[] demoLines, UserInterfaceListener listener) {
    this.listener = listener;
    setLayout(new BorderLayout());
    password.setEchoChar('*');

    Panel login = new Panel(new BorderLayout());
    // Four rows of label and control; the empty label keeps Connect in the right-hand column.
    Panel fields = new Panel(new GridLayout(4, 2));
    fields.add(new Label("User name"));
    fields.add(user);
    fields.add(new Label("Password"));
    fields.add(password);
    fields.add(new Label("Avatar"));
    fields.add(avatar);
    fields.add(new Label());
    fields.add(connect);
    login.add(fields, BorderLayout.NORTH);
    // A null array of demo lines gives an empty, read-only text area.
    TextArea demo = new TextArea(String.join("\n", demoLines == null ? new String[0] : demoLines), 6, 50,
        TextArea.SCROLLBARS_VERTICAL_ONLY);
    demo.setEditable(false);
    login.add(demo, BorderLayout.CENTER);

    Panel run = new Panel(new BorderLayout());
    chat.setEditable(false);
    run.add(chat, BorderLayout.CENTER);
    Panel controls = new Panel(new GridLayout(2, 1));
    Panel talk = new Panel();
    talk.add(line);
    talk.add(new Label("to"));
    receiver.add(EVERYONE);
    talk.add(receiver);
    talk.add(send);
    Panel act = new Panel();
    act.add(gestures);
    act.add(gesture);
    act.add(ghost);
    act.add(disconnect);
    controls.add(talk);
    controls.add(act);
    run.add(controls, BorderLayout.SOUTH);

    // CardLayout shows the first card added, so the panel starts on the login view; the names
    // "login" and "run" are the keys the show methods use.
    views.add(login, "login");
    views.add(run, "run");
    add(views, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);

    // With no avatar selected, null is passed as the URL instead of indexing avatarUrls.
    connect.addActionListener(e -> listener.handleConnect(user.getText(), password.getText(),
        avatar.getSelectedIndex() < 0 ? null : avatarUrls[avatar.getSelectedIndex()]));
    send.addActionListener(e -> sendLine());
    line.addActionListener(e -> sendLine());
    // When the gesture list is empty, pressing Gesture does nothing.
    gesture.addActionListener(e -> {
      if (gestures.getSelectedItem() != null) {
        listener.handleGesture(gestures.getSelectedItem());
      }
    });
    // The listener gets the checkbox's new state on each change the user makes.
    ghost.addItemListener(e -> listener.handleGhost(ghost.getState()));
    disconnect.addActionListener(e -> listener.handleDisconnect());
  }

  /**
   * Shared by Send and Enter in the line: "hello" sent to everyone reaches the listener as
   * ("hello", null), and the line is cleared afterwards.
   */
  private void sendLine() {
    String to = receiver.getSelectedItem();
    listener.handleChat(line.getText(), EVERYONE.equals(to) ? null : to);
    line.setText("");
  }

  /**
   * Names and URLs are paired by index; the choice is rebuilt, so earlier avatars are gone.
   */
  public void setAvatars(String[] names, String[] urls) {
    avatar.removeAll();
    for (String n : names) {
      avatar.add(n);
    }
    avatarUrls = urls;
  }

  public void setGestures(String[] names) {
    gestures.removeAll();
    for (String n : names) {
      gestures.add(n);
    }
    // validate lays the panel out again, since the new items can change the choice's width.
    validate();
  }

  /**
   * Rebuilds the list with everyone first and then selects the previous receiver by name; if that
   * user is gone, the selection stays on everyone, the item AWT selects when the first item is
   * added.
   */
  public void setUsers(String[] users) {
    String selected = receiver.getSelectedItem();
    receiver.removeAll();
    receiver.add(EVERYONE);
    for (String u : users) {
      receiver.add(u);
    }
    receiver.select(selected);
    validate();
  }

  /**
   * Each message becomes one line in the form "sender: text".
   */
  public void display(String sender, String text) {
    chat.append(sender + ": " + text + "\n");
  }

  public void setStatus(String text) {
    status.setText(text);
  }

  public void showLoginView() {
    cards.show(views, "login");
  }

  /**
   * setState fires no item event, so resetting the ghost box here does not call handleGhost.
   */
  public void showRunView() {
    ghost.setState(false);
    cards.show(views, "run");
  }
}
