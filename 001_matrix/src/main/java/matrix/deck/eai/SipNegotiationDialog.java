/*
 * Shows the other party's SDP text in an editable area so the user can change it before the SIP
 * negotiation goes on. The area is filled once, in the constructor. OK closes the dialog and hands
 * the area's current text to ServiceHandling.continueSIPNegotiation. Cancel only disposes the
 * dialog and does not continue the negotiation from here.
 */
package matrix.deck.eai;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the SDP parameters of the other party, which the user may edit. Confirming hands the
 * text on to the SIP negotiation; cancelling closes the dialog.
 */
public class SipNegotiationDialog extends JDialog
{
  private static final long serialVersionUID = 1L;

  private ServiceHandling serviceHandling;
  JTextArea sdpTextArea = new JTextArea();
  JButton okButton = new JButton("OK");
  JButton cancelButton = new JButton("Cancel");

  public SipNegotiationDialog(ServiceHandling serviceHandling, String title,
    boolean modal, String sdpParameters)
  {
    // The owner window comes from serviceHandling, so a null serviceHandling throws a
    // NullPointerException here, before any field is set.
    super(serviceHandling.getFrame(), title, modal);
    this.serviceHandling = serviceHandling;

    sdpTextArea.setText(sdpParameters);
    JScrollPane scrollPane = new JScrollPane(sdpTextArea);
    // The size is set on the scroll pane rather than the dialog, so pack() at the end builds the
    // dialog around a 450 by 300 text area.
    scrollPane.setPreferredSize(new Dimension(450, 300));

    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        okButton_actionPerformed(e);
      }
    });
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });

    JPanel buttonPanel = new JPanel(new FlowLayout());
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JLabel("SDP parameters of the other party:"), BorderLayout.NORTH);
    getContentPane().add(scrollPane, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
  }

  void okButton_actionPerformed(ActionEvent e)
  {
    // The window is disposed first, and the text is read afterwards; disposing releases the window
    // but leaves the area's text in place for the call below.
    dispose();
    serviceHandling.continueSIPNegotiation(sdpTextArea.getText());
  }
}
