/*
 * A dialog that lets the user edit an expression, showing syntax help text above a monospaced edit
 * area with Ok and Cancel buttons. The caller sets the initial text, shows the dialog, and after
 * it closes reads getAction and getExpressionString. Showing resets the result to CANCEL; only the
 * Ok button changes it to OK. Every close path goes through dispose, which copies the edited text
 * out, so the text is available whichever way the dialog was closed.
 */
package monitor.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import monitor.Globals;
import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class EditExpressionDialog extends JDialog {
    public enum Action { OK, CANCEL };
    
    public EditExpressionDialog(Frame frame, boolean modal, String title) {
        super(frame, modal);
        
        initComponents();
        setTitle(title);
        
        // Set viewport color
        scrollPane.getViewport().setBackground(txtExpr.getBackground());
        
        // Set syntax text
        String synText = Globals.gArch.getUserInterface().getString(STR_EXPRESSION_SYNTAX_DESCRIPTION);
        // Tabs become four spaces so the help columns line up the same whatever the text area's
        // tab handling.
        synText = synText.replaceAll("\t", "    ");
        
        lblSyntax.setText(synText);
        pack();
    }
    
    /**
     * Returns the text captured at the last dispose; before the first dispose it is null, not the
     * current pane contents.
     */
    public String getExpressionString() {
        return exprStr;
    }
    
    public void setExpressionString(String exprStr) {
        txtExpr.setText(exprStr);
    }
    
    /**
     * Resetting to CANCEL on each show means closing by the window button or Cancel reports CANCEL
     * even if an earlier showing ended with OK.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            action = Action.CANCEL;
        }
        
        super.setVisible(visible);
    }
    
    /**
     * Also reached from the window close button because of DISPOSE_ON_CLOSE, so the text is
     * captured on every way of closing.
     */
    public void dispose() {
        exprStr = txtExpr.getText();
        super.dispose();
    }
    
    public Action getAction() {
        return action;
    }
    
    // Language string ids
    public final static Object STR_EXPRESSION_SYNTAX_DESCRIPTION = new Object();
    
    private void initComponents() {
        lblSyntax = new JTextArea();
        btnCancel = new JButton();
        btnOk = new JButton();
        scrollPane = new JScrollPane();
        txtExpr = new TextPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        lblSyntax.setEditable(false);
        lblSyntax.setFont(new java.awt.Font("Tahoma", 0, 11));
        lblSyntax.setTabSize(4);
        lblSyntax.setFocusable(false);
        lblSyntax.setOpaque(false);
        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setMnemonic('O');
        btnOk.setText("Ok");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        txtExpr.setFont(new java.awt.Font("Monospaced", 0, 12));
    scrollPane.setViewportView(txtExpr);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
        .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.TRAILING, false)
                .add(org.jdesktop.layout.GroupLayout.LEADING, scrollPane)
                .add(org.jdesktop.layout.GroupLayout.LEADING, lblSyntax)
                .add(layout.createSequentialGroup()
                    .add(btnOk)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(btnCancel)))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                    .addContainerGap()
                    .add(lblSyntax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(scrollPane, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(btnCancel)
                        .add(btnOk))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * The action must be set before dispose, since for a modal dialog dispose releases the caller
     * waiting in setVisible.
     */
    private void btnOkActionPerformed(ActionEvent evt) {
        action = Action.OK;
        dispose();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    protected Action action;
    protected String exprStr;
    javax.swing.JButton btnCancel;
    javax.swing.JButton btnOk;
    javax.swing.JTextArea lblSyntax;
    javax.swing.JScrollPane scrollPane;
    TextPane txtExpr;
}
