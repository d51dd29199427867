/*
 * Builds a Frontend inside a visible Frame, with the test itself as its UserInterfaceListener
 * recording each call as one line. It fires each control's event in turn and compares the recorded
 * lines in order. It then checks what display, setStatus, setUsers and the two view switches leave
 * on screen.
 */
package matrix.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The applet's panel hands what the user does to its listener and shows what it is given. */
public class FrontendTest implements UserInterfaceListener {
    final List<String> told = new ArrayList<>();

    public void handleChat(String msg, String receiver) { told.add("chat " + msg + " " + receiver); }
    public void handleConnect(String user, String password, String avatarUrl) { told.add("connect " + user + " " + password + " " + avatarUrl); }
    public void handleDisconnect() { told.add("disconnect"); }
    public void handleGesture(String gesture) { told.add("gesture " + gesture); }
    public void handleGhost(boolean ghost) { told.add("ghost " + ghost); }

    /**
     * Dispatches the event on the event thread and waits, so every listener call is recorded
     * before the assertion runs.
     */
    static void fire(java.awt.Component c, AWTEvent e) throws Exception {
        EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
    }

    @Test
    public void controlsReachTheListenerAndTheViewsShowWhatTheyAreGiven() throws Exception {
        Frontend gui = new Frontend(new Applet(), new String[] {"Line one", "Line two"}, this);
        Frame frame = new Frame();
        frame.add(gui);
        frame.pack();
        frame.setVisible(true);
        // The avatars are set before selecting, so Ball is index 1 and Connect passes ball.wrl.
        gui.setAvatars(new String[] {"Robot", "Ball"}, new String[] {"robot.wrl", "ball.wrl"});
        gui.user.setText("ann");
        gui.password.setText("pw");
        gui.avatar.select("Ball");
        fire(gui.connect, new ActionEvent(gui.connect, ActionEvent.ACTION_PERFORMED, ""));
        // The run view is switched to directly, since the recording listener does nothing on
        // connect.
        gui.showRunView();
        gui.setUsers(new String[] {"ann", "ben"});
        gui.setGestures(new String[] {"wave", "bow"});
        gui.line.setText("hello");
        // The receiver is still on everyone here, so the listener gets null as the receiver.
        fire(gui.send, new ActionEvent(gui.send, ActionEvent.ACTION_PERFORMED, ""));
        gui.receiver.select("ben");
        gui.line.setText("psst");
        // An action event on the text field stands for Enter, which sends the line just as the
        // button does.
        fire(gui.line, new ActionEvent(gui.line, ActionEvent.ACTION_PERFORMED, ""));
        gui.gestures.select("bow");
        fire(gui.gesture, new ActionEvent(gui.gesture, ActionEvent.ACTION_PERFORMED, ""));
        // setState fires no item event, so the event is fired explicitly; the listener reads the
        // state, which is true.
        gui.ghost.setState(true);
        fire(gui.ghost, new ItemEvent(gui.ghost, ItemEvent.ITEM_STATE_CHANGED, gui.ghost, ItemEvent.SELECTED));
        fire(gui.disconnect, new ActionEvent(gui.disconnect, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals(List.of("connect ann pw ball.wrl", "chat hello null", "chat psst ben", "gesture bow",
            "ghost true", "disconnect"), told);

        gui.display("ben", "hi");
        gui.setStatus("all well");
        assertEquals("ben: hi\n", gui.chat.getText());
        assertEquals("all well", gui.status.getText());
        // Three items: everyone, ann and ben.
        assertEquals(3, gui.receiver.getItemCount());
        // sendLine clears the line after each send.
        assertEquals("", gui.line.getText());
        // isShowing is true only because the frame is visible and the run card is shown.
        assertTrue(gui.chat.isShowing());
        gui.showLoginView();
        assertTrue(gui.user.isShowing());
        frame.dispose();
    }
}
