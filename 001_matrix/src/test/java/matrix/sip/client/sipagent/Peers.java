package matrix.sip.client.sipagent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertTrue;

/**
 * What the tests drive the programs with: sipp as the other SIP party, button clicks on the
 * event thread, and the answers to the option panes that the code shows.
 */
public class Peers {
    private static final Set<JOptionPane> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    /** A user agent's window on the port, as the program starts it, logged in. */
    public static SIPUserAgentGUI agent(int port, String login, String displayName) throws Exception {
        SIPUserAgentGUI gui = new SIPUserAgentGUI();
        gui.setPort(port);
        gui.sipUserAgent = new SIPUserAgent(null, gui, port);
        gui.sipUserAgent.start();
        gui.setVisible(true);
        gui.loginTextField.setText(login);
        gui.displayNameTextField.setText(displayName);
        click(gui.loginButton);
        answer(null);
        waitUntil(() -> gui.callButton.isEnabled(), 5000);
        return gui;
    }

    /** Starts sipp on the scenario under stubs/sipp, over TCP, for one call. */
    public static Process sipp(String scenario, int localPort, String... more) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("sipp", "-sf", "../stubs/sipp/" + scenario,
            "-t", "t1", "-i", "127.0.0.1", "-p", String.valueOf(localPort), "-m", "1",
            "-timeout", "30s", "-timeout_error"));
        cmd.addAll(List.of(more));
        Process sipp = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        waitUntil(() -> listening(localPort), 10000);
        return sipp;
    }

    /** Whether a TCP socket listens on the port (state 0A in /proc/net/tcp). */
    static boolean listening(int port) {
        String local = String.format(":%04X ", port);
        try {
            for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
                for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(table))) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length > 3 && (f[1] + " ").endsWith(local) && f[3].equals("0A")) {
                        return true;
                    }
                }
            }
        } catch (java.io.IOException e) {
            return false;
        }
        return false;
    }

    /** Waits for sipp's scenario to end and checks that it passed. */
    public static void passed(Process sipp) throws Exception {
        assertTrue("sipp still running", sipp.waitFor(40, TimeUnit.SECONDS));
        assertTrue("sipp scenario failed", sipp.exitValue() == 0);
    }

    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for the next option pane, answers it with the input (null: OK on a message, cancel
     * on an input prompt) and returns its message.
     */
    public static String answer(String input) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        waitUntil(() -> (pane[0] = showingPane()) != null, 15000);
        String message = String.valueOf(pane[0].getMessage());
        // An answer given before the dialog's modal loop has started would leave it open.
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> {
            answered.add(pane[0]);
            if (input != null) {
                pane[0].setInputValue(input);
                pane[0].setValue(JOptionPane.OK_OPTION);
            } else {
                pane[0].setValue(pane[0].getWantsInput() ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
            }
        });
        return message;
    }

    private static JOptionPane showingPane() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane p = find(((JDialog) w).getContentPane());
                if (p != null && !answered.contains(p)) {
                    return p;
                }
            }
        }
        return null;
    }

    private static JOptionPane find(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JOptionPane) {
                return (JOptionPane) k;
            }
            if (k instanceof Container) {
                JOptionPane p = find((Container) k);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TimeUnit.MILLISECONDS.sleep(50);
        }
    }
}
