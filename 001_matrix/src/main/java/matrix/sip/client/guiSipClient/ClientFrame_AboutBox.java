/*
 * Shows a fixed, non-resizable dialog with two lines of text and an OK button, which disposes it.
 */
package matrix.sip.client.guiSipClient;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Help | About box of the DeepMatrix SIP negotiation module.
 */
public class ClientFrame_AboutBox extends JDialog
{
    private static final long serialVersionUID = 1L;

    JButton okButton = new JButton("OK");

    public ClientFrame_AboutBox(Frame parent)
    {
        super(parent, "About");

        // Two rows, one label in each; the empty border leaves 10 pixels above and below the text
        // and 20 at the sides.
        JPanel textPanel = new JPanel(new GridLayout(2, 1));
        textPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        textPanel.add(new JLabel("DeepMatrix SIP negotiation module"));
        textPanel.add(new JLabel("Negotiates a service over SIP and fetches it over HTTP."));

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);

        // A JDialog's content pane uses BorderLayout by default, so these constraints work without
        // setting a layout first.
        getContentPane().add(textPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setResizable(false);
        pack();
    }
}
