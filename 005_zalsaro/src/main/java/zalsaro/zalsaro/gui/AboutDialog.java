/*
 * Shows an about box that is built on the first show call and reused after that; later calls only
 * reset its modality and make it visible again. The build adds a logo link label, a tab pane with
 * the license text and a user guide read from a resource, a read-only version field, a Register
 * button that appears only in local-only mode, and a Close button. actionPerformed either opens
 * registration through the controller or hides the dialog. Activated hyperlinks go to the static
 * browse helper, which opens the system browser and reports failures in a message box.
 */
package zalsaro.zalsaro.gui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import zalsaro.common.gui.Form;
import zalsaro.zalsaro.format.Version;
import zalsaro.zalsaro.messages.Messages;

/**
 * A dialog to show ZalsaRo info.
 */
public class AboutDialog implements ActionListener, HyperlinkListener
{
//----------------------------------------------------------------------------// 
// Constructor                                                                //
//----------------------------------------------------------------------------// 
    AboutDialog(RegistrationTimer controller)
    { 
        // Nothing is built here; the Swing dialog stays null until the first show call, so the
        // controller is queried only then.
        this.controller = controller;
        dialog = null; 
    }

//----------------------------------------------------------------------------// 
// Interface                                                                  //
//----------------------------------------------------------------------------// 
    /**
     * Show the dialog.
     * @param owner the owner component, if null the dialog can get lost.
     * @param modal true if the dialog is modal, false otherwise
     */
    void show(Component owner, boolean modal)
    {
        // Reuse path: the local-only flag is read only during the first build, so a later change
        // in the controller does not add or remove the Register button.
        if(dialog != null)
        {
            dialog.setModal(modal);
            dialog.setVisible(true);
            return;
        }
        
        Form form = new Form();
        // The dialog is a 71 by 27 Form grid and the placements below fit inside it: the logo
        // covers rows 2 to 12, the tabs rows 14 to 24, and the button row sits at 26. The Close
        // button starts at column 62 and is 9 wide, so it ends exactly at 71.
        dialog = form.newJDialog(owner, "ZalsaRo", null, 71, 27);
        dialog.setModal(modal);
        
        boolean localOnly = controller.getLocalOnly();
        
        // logo and web page
        form.add(2, 2, 69, 11, new LinkLabel("/zalsaro/zalsaro/resources/zalsaro.png", localOnly), -1);

        // tabs
        JTabbedPane tabs = (JTabbedPane) form.add(2, 14, 69, 11, new JTabbedPane(), -1);
        
        // version
        JLabel versionLabel = (JLabel) form.add(2, 26, 19, 1, new JLabel(Messages.getMessage("ABOUT_VERSION")), -1);
        versionLabel.setHorizontalAlignment(JLabel.RIGHT);
        JTextField versionField = new JTextField(Version.getCurrent().toString());
        // A read-only text field, unlike a label, still lets the user select and copy the version
        // string.
        versionField.setEditable(false);
        form.add(22, 26, 19, 1, versionField, -1);

        // register
        if(localOnly)
        {
            registerButton = new JButton(Messages.getMessage("REGISTER"));
            registerButton.addActionListener(this);
            form.add(42, 26, 19, 1, registerButton, -1);
        }
        
        // close
        JButton closeButton = new JButton(Messages.getMessage("CLOSE"));
        closeButton.addActionListener(this);
        form.add(62, 26, 9, 1, closeButton, -1);
        
        // esc and enter
        Form.setDefaultButton(dialog, closeButton);
        Form.setEscapeAction(dialog);
        
        // license
        String ita = "ZalsaRo e` un CAD 2D-3D.\nCopyright \u00a9 2006-2010 Marco Bianchi\n\nQuesto programma \u00e8 gratuito e pu\u00f2 essere copiato liberamente\nsempre che non venga modificato.\n\nQuesto programma e` distribuito nella speranza che sia utile,\nma SENZA ALCUNA GARANZIA; senza neppure la garanzia implicita di\nNEGOZIABILITA` o di APPLICABILITA` PER UN PARTICOLARE SCOPO.\n\nIl detentore del copyright non e` responsabile per danni nei confronti\ndell'acquirente. Sono inclusi danni generici, speciali o incidentali,\ncome pure i danni che conseguono dall'uso o dall'impossibilita` di\nusare il programma; cio` comprende, senza limitarsi a questo, la\nperdita di dati, la corruzione dei dati, le perdite sostenute\ndall'acquirente o da terzi e l'incapacita` del programma a interagire\ncon altri programmi, anche se il detentore era a conoscenza della\npossibilita` di questi danni.\n\n";
        String other = "ZalsaRo is a 2D-3D CAD program.\nCopyright \u00a9 2006-2010 Marco Bianchi\n\nThis program is free and may be copied freely\nas long as no modifications are made.\n\nThis program is distributed in the hope that it will be useful,\nbut WITHOUT ANY WARRANTY; without even the implied warranty of\nMERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.\n\nIn no event will the copyright holder be liable to you for damages,\nincluding any general, special, incidental or consequential damages\narising out of the use or inability to use the program (including but\nnot limited to loss of data or data being rendered inaccurate or losses\nsustained by you or third parties or a failure of the program to operate\nwith any other programs), even if such holder has been advised of the\npossibility of such damages.\n\n";
        // Only an exact match of the default locale's language code with "it" selects the Italian
        // text; every other language gets the English text.
        String license = "it".compareTo(Locale.getDefault().getLanguage()) == 0 ? ita : other;
        JTextArea licenseArea = new JTextArea(license);
        licenseArea.setEditable(false);
        tabs.addTab(Messages.getMessage("ABOUT_LICENSE"), new JScrollPane(licenseArea));
        
        // user guide
        String[] urls = {Messages.getMessage("ABOUT_USER_GUIDE_FILE")}; 
        String[] names = {Messages.getMessage("ABOUT_USER_GUIDE")}; 
        // Resource paths and tab names are parallel arrays with one tab per index; with the single
        // entry shown, this adds one user-guide tab after the license tab.
        for(int i = 0; i < urls.length; i++)
        {
            JTextArea textArea = new JTextArea();
            textArea.setEditable(false);
            // If the resource is missing, getResource returns null and the next call throws; the
            // catch only prints the trace, so the tab is still added, but empty.
            URL url = this.getClass().getResource(urls[i]);
            try
            {
                InputStream is = url.openConnection().getInputStream();
                // Decoded whole, so no UTF-8 character is split between two reads.
                textArea.append(new String(is.readAllBytes(), "UTF-8"));
                is.close();
                // Appending leaves the caret at the end of the text; moving it back to 0 makes the
                // scroll pane open at the top of the guide.
                textArea.setCaretPosition(0);
            } 
            catch(Exception e)
            {
                e.printStackTrace();
            }
            tabs.addTab(names[i], new JScrollPane(textArea));
        }
        // For a modal dialog this call blocks until the dialog is hidden again, for example by the
        // Close button.
        dialog.setVisible(true);
    }

//----------------------------------------------------------------------------// 
// Listeners                                                                  //
//----------------------------------------------------------------------------// 
    public void actionPerformed(ActionEvent event)
    {
        // Outside local-only mode registerButton stays null, so it never matches a real event
        // source, and every action (the Close button) just hides the dialog, keeping it for reuse.
        if(event.getSource() == registerButton)
            controller.showRegister(registerButton);
        else
            dialog.setVisible(false);
    }

    public void hyperlinkUpdate(HyperlinkEvent event)
    {
        // Only clicks (ACTIVATED) open the browser; hover ENTERED and EXITED events are ignored.
        if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            try 
            {
                // A link whose URL cannot be turned into a URI is silently dropped; launch
                // failures are reported by browse over the dialog.
                browse(dialog, event.getURL().toURI());
            } 
            catch(URISyntaxException ex) {}
        }
    }

//----------------------------------------------------------------------------// 
// Methods                                                                    //
//----------------------------------------------------------------------------// 
    static void browse(Component owner, URI uri)
    {
        try 
        {
            // Failures such as a platform without desktop browse support, or an I/O error while
            // launching, land in the catch instead of reaching the caller.
            Desktop.getDesktop().browse(uri);
        } 
        catch (Exception ex) 
        {
            // With a null owner the failure is swallowed silently.
            if(owner != null)
                JOptionPane.showMessageDialog(owner, ex.getLocalizedMessage());
        }
    }

//----------------------------------------------------------------------------// 
// Fields                                                                     //
//----------------------------------------------------------------------------// 
    private RegistrationTimer controller;
    private JDialog dialog;
    /**
     * Created only when local-only mode was on at the first build; otherwise it stays null.
     */
    private JButton registerButton;
}
