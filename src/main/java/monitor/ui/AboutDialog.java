/*
 * Shows a modal About window with a title, a scrollable read-only license text and a Close button,
 * placed over the middle of its owner frame. The constructor builds the widgets, packs them to
 * learn the dialog's size, and only then centers it and fills the license area. The license is
 * read line by line from the classpath resource "/monitor/license.txt"; if reading fails for any
 * reason, a fixed fallback message replaces the text.
 */
package monitor.ui;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.text.Document;
import javax.swing.text.Position;

import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class AboutDialog extends JDialog {
    public AboutDialog(Frame frame, boolean modal) {
        super(frame, modal);
        initComponents();

        // Center dialog
        Rectangle fRect = frame.getBounds();
        Rectangle dRect = getBounds();

        // Centering uses the packed size, so it must follow initComponents; e.g. a 800x600 frame
        // at (100,50) and a 400x300 dialog give x = (800-400)/2+100 = 300 and y = (600-300)/2+50 =
        // 200. The owner frame must not be null, since its bounds are read here.
        dRect.x = (fRect.width - dRect.width) / 2 + fRect.x;
        dRect.y = (fRect.height - dRect.height) / 2 + fRect.y;

        setBounds(dRect);

        // Read license text
        try {
            // A missing resource makes getResourceAsStream return null, which makes the reader
            // constructor throw; the catch below then shows the fallback message.
            BufferedReader lin = new BufferedReader(
                new InputStreamReader(AboutDialog.class.getResourceAsStream("/monitor/license.txt")));
            Document doc = licText.getDocument();
            // The end Position moves as text is inserted, so offset-1 is recomputed on every call
            // and each piece lands after everything inserted so far.
            Position end = doc.getEndPosition();

            String line;

            while ((line = lin.readLine()) != null) {
                doc.insertString(end.getOffset() - 1, line, null);
                // readLine strips line terminators, so a newline is added back after each line to
                // keep the license's line breaks.
                doc.insertString(end.getOffset() - 1, "\n", null);
            }

            lin.close();
        } catch (Exception ex) {
            // Any exception from opening, reading or inserting lands here and replaces whatever
            // partial text was already inserted.
            licText.setText(
                "Could not load license file. Please see the license file that accompanies the installation.");
        }

        // Wrap long license lines
        licText.setLineWrap(true);
    }

    /**
     * Creates the widgets and lays them out with GroupLayout; the license scroll pane takes all
     * spare space, with a preferred size of 466 by 309.
     */
    private void initComponents() {
        lblTitle = new JLabel();
        btnClose = new JButton();
        licScrollPane = new JScrollPane();
        licText = new TextPane();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Altera Debug Client");
        setModal(true);
        lblTitle.setText("Altera Debug Client 2.2");
        btnClose.setText("Close");
        btnClose.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    btnCloseActionPerformed(evt);
                }
            });
        licText.setEditable(false);
        licScrollPane.setViewportView(licText);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup().addContainerGap()
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(licScrollPane, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE).add(lblTitle)
                        .add(GroupLayout.TRAILING, btnClose))
                    .addContainerGap()));
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup().addContainerGap().add(lblTitle).addPreferredGap(LayoutStyle.RELATED)
                    .add(licScrollPane, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.RELATED).add(btnClose).addContainerGap()));

        // Packing here gives the dialog its real size, which the constructor's centering code
        // relies on.
        pack();
    }

    private void btnCloseActionPerformed(ActionEvent evt) {
        dispose();
    }

    JButton btnClose;
    JScrollPane licScrollPane;
    JLabel lblTitle;
    TextPane licText;
}
