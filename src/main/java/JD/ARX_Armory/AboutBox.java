/*
 * Shows a fixed-size modal About dialog with a title and icon, credit lines, the running Java
 * version and two clickable labels that open web pages. The constructor calls initComponents,
 * which creates every label and places it at absolute pixel positions in a 400-pixel-wide pane.
 * Clicks on the two link labels reach handlers through mouse listeners, and each handler passes a
 * shell command to doOpenLink, which launches it as a separate process.
 */
package JD.ARX_Armory;

public class AboutBox extends javax.swing.JDialog {

    /** Creates new form AboutBox */
    public AboutBox(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // The labels do not exist until this runs, so nothing may touch the label fields before
        // it.
        initComponents();
    }

    private void initComponents() {

        headline = new javax.swing.JLabel();
        tag = new javax.swing.JLabel();
        author = new javax.swing.JLabel();
        company = new javax.swing.JLabel();
        aboutLink = new javax.swing.JLabel();
        updatesLink = new javax.swing.JLabel();
        version = new javax.swing.JLabel();

        setTitle("About");
        setBackground(new java.awt.Color(153, 153, 153));
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // This overrides the constructor's modal argument, so the dialog always blocks other
        // windows while shown.
        setModal(true);
        setName("aboutBox"); // NOI18N
        setPreferredSize(new java.awt.Dimension(400, 350));
        setResizable(false);
        // Each AbsoluteConstraints below is x, y, width, height; a height of -1 uses the label's
        // preferred height, and width 400 plus centred alignment centres the text across the
        // dialog.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        headline.setFont(new java.awt.Font("Franklin Gothic Medium", 0, 48)); // NOI18N
        headline.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // The icon is loaded from the classpath, so the image must be packaged at this path.
        headline.setIcon(new javax.swing.ImageIcon(getClass().getResource("/JD/images/ArmoryIcon64.png"))); // NOI18N
        headline.setText("Arx Armory");
        headline.setIconTextGap(15);
        getContentPane().add(headline, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 20, 400, 70));

        tag.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        tag.setText("Fast access to web info on your WoW target");
        getContentPane().add(tag, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 120, 400, -1));

        author.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        author.setText("Written by Alex Sample");
        getContentPane().add(author, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 150, 400, -1));

        company.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        company.setText("brought to you by Sample Works");
        getContentPane().add(company, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 190, 400, -1));

        aboutLink.setForeground(new java.awt.Color(51, 51, 255));
        aboutLink.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        aboutLink.setText("www.vendor.example");
        aboutLink.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        // Only clicks are forwarded; the hand cursor just signals that the label is clickable.
        aboutLink.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                aboutLinkMouseClicked(evt);
            }
        });
        getContentPane().add(aboutLink, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 210, 400, -1));

        updatesLink.setForeground(new java.awt.Color(51, 51, 255));
        updatesLink.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        updatesLink.setText("Check for update");
        updatesLink.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        updatesLink.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                updatesLinkMouseClicked(evt);
            }
        });
        getContentPane().add(updatesLink, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 230, 400, -1));

        version.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // The runtime version is read once, when the dialog is built.
        version.setText("Version 2.1 (x64) on Java v"+System.getProperty("java.runtime.version")+"   © 2016-18");
        getContentPane().add(version, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 270, 400, -1));

        // pack sizes the dialog from its preferred 400x350 first, because centring on screen with
        // a null argument uses the current size.
        pack();
        setLocationRelativeTo(null);
    }

    private void updatesLinkMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_updatesLinkMouseClicked
        // On Windows, start opens the URL with the default handler, normally the browser.
        doOpenLink("cmd /c start http://vendor.example/arx-win-down.html");
    }//GEN-LAST:event_updatesLinkMouseClicked

    private void aboutLinkMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_aboutLinkMouseClicked
        doOpenLink("cmd /c start http://vendor.example/arx-home.html");
    }//GEN-LAST:event_aboutLinkMouseClicked

    /**
     * Runtime.exec(String) splits the command on whitespace, so the URL must contain no spaces; it
     * returns without waiting for the process or reading its output.
     */
    private static void doOpenLink(String command)  {
        Runtime runTime = Runtime.getRuntime();
        try {
            runTime.exec(command);
        }
        // Print an error message if an exception occurs.
        catch (java.io.IOException e) {
            System.out.println("Error: Unable to open "+command+" because "+e.getLocalizedMessage());
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel aboutLink;
    /**
     * The labels are kept as fields so initComponents can create and configure them; only the two
     * link labels get listeners.
     */
    private javax.swing.JLabel author;
    private javax.swing.JLabel company;
    private javax.swing.JLabel headline;
    private javax.swing.JLabel tag;
    private javax.swing.JLabel updatesLink;
    private javax.swing.JLabel version;
    // End of variables declaration//GEN-END:variables
}
