/*
 * A modal Swing wizard built on WizardDialog that walks through ten pages to fill in a
 * CrawlSettings object for a new download project. The constructor builds every page panel up
 * front and records, in the index fields, where each input control sits inside its panel.
 * validatePage copies the current page's controls into options or into the choice fields.
 * beforePageChange picks the next page from those choices, skipping the URL or file page and page
 * 8. afterPageChange reloads the new page's controls and refreshes the Next button, and key and
 * Browse listeners call back into the wizard through two static helpers.
 */
package velnobex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public final class NewProjectWizard extends WizardDialog
{

    /**
     * Settings object edited in place: title, startUrls[0], username, password and saveFolder are
     * written straight into it, so the caller reads the wizard's results from this same object.
     */
    CrawlSettings options;
    /**
     * Used on page 6, both to derive a default save path and to receive setOutputDir when a
     * directory is chosen through Browse.
     */
    Settings host;
    /**
     * Number of pages, used as the loop bound in buildPages and as the upper limit in
     * beforePageChange; the buildPages switch has cases for 0 to 9 only.
     */
    int pageCount2;
    /**
     * Child index of the title field within page 1's panel; each index field below is captured
     * with countComponents just before its control is added, so getComponent(index) later returns
     * exactly that control.
     */
    int titleFieldIndex;
    int urlOptionIndex;
    int fileOptionIndex;
    int startUrlFieldIndex;
    int startFileFieldIndex;
    int userIdFieldIndex;
    int passwordFieldIndex;
    int directoryFieldIndex;
    int defaultOptionIndex;
    int customOptionIndex;
    int startNowCheckIndex;
    int hideWizardCheckIndex;
    private boolean finished;
    /**
     * 0 means the start page is entered as a URL (page 3), 1 means it is a local file (page 4);
     * validatePage sets it from the page 2 radio buttons.
     */
    private int sourceChoice;
    /**
     * True routes page 7 straight to page 9, skipping page 8 in both directions.
     */
    private boolean useDefaultOptions;
    private boolean startDownload;
    private boolean hideWizard;

    public NewProjectWizard(Frame frame, boolean flag, CrawlSettings crawlsettings, 
            Settings settings)
    {
        super(frame, flag);
        // Every field is set before buildPages runs, because buildPages loops over pageCount2 and
        // overwrites the index fields as it goes.
        pageCount2 = 10;
        titleFieldIndex = 0;
        urlOptionIndex = 0;
        fileOptionIndex = 0;
        startUrlFieldIndex = 0;
        startFileFieldIndex = 0;
        userIdFieldIndex = 0;
        passwordFieldIndex = 0;
        directoryFieldIndex = 0;
        defaultOptionIndex = 0;
        customOptionIndex = 0;
        startNowCheckIndex = 0;
        hideWizardCheckIndex = 0;
        finished = false;
        sourceChoice = 0;
        useDefaultOptions = true;
        startDownload = false;
        hideWizard = false;
        options = crawlsettings;
        host = settings;
        setTitle("New Project Wizard");
        setIcon(new ImageIcon(WCClass.getImageResource("wizards/project.gif")));
        // The page count is set before any page is added.
        setPageCount(pageCount2);
        buildPages();
        showCurrentPage();
        // Page 0 has no case in afterPageChange, but the call still reaches updateNextButton,
        // which enables Next and makes it the default button.
        afterPageChange();
    }

    /**
     * Creates one panel per page index and adds it with addPage in loop order, so panel i becomes
     * page i; the case order in the switch does not matter, only the value of i.
     */
    private void buildPages()
    {
        for(int i = 0; i < pageCount2; i++)
        {
            JPanel jpanel = new JPanel();
            // Axis 1 is BoxLayout.Y_AXIS, so components stack top to bottom in the order they are
            // added.
            jpanel.setLayout(new BoxLayout(jpanel, 1));
            // One etched border is shared by the separator rule and every text field on the page.
            EtchedBorder etchedborder = new EtchedBorder(0, Color.white, new Color(148, 145, 140));
            JLabel jlabel = new JLabel("");
            jlabel.setBorder(etchedborder);
            // An empty label that is 2 pixels high and 20 pixels narrower than the dialog serves
            // as the horizontal rule under each page heading.
            jlabel.setMaximumSize(new Dimension(getDefaultWidth() - 20, 2));
            jlabel.setMinimumSize(new Dimension(getDefaultWidth() - 20, 2));
            jlabel.setPreferredSize(new Dimension(getDefaultWidth() - 20, 2));
            jlabel.setHorizontalAlignment(0);
            jpanel.add(Box.createVerticalStrut(10), null);
            switch(i)
            {
            case 0:
                jpanel.add(new JLabel("Welcome to New Project Wizard."), null);
                jpanel.add(Box.createVerticalStrut(15), null);
                jpanel.add(jlabel, null);
                jpanel.add(Box.createVerticalStrut(30), null);
                jpanel.add(new JLabel("It will guide you through the process of creation"), null);
                jpanel.add(new JLabel("of a new project and making it ready to start"), null);
                jpanel.add(new JLabel("the download."), null);
                break;

            case 1:
                jpanel.add(new JLabel("Please specify the Project Title."), null);
                jpanel.add(Box.createVerticalStrut(15), null);
                jpanel.add(jlabel, null);
                jpanel.add(Box.createVerticalStrut(30), null);
                jpanel.add(new JLabel("It will help you later to separate this project"), null);
                jpanel.add(new JLabel("from other ones."), null);
                jpanel.add(Box.createVerticalStrut(20), null);
                jpanel.add(new JLabel("Project Title:"), null);
                // Counting before the add gives the position the field will take at the end of the
                // panel. On page 1, nine components (strut, label, strut, rule, strut, two labels,
                // strut, label) precede it, so titleFieldIndex becomes 9.
                titleFieldIndex = countComponents(jpanel);
                JTextField jtextfield = new JTextField();
                jtextfield.setBorder(etchedborder);
                jpanel.add(jtextfield, null, titleFieldIndex);
                // On every key release the Next button is re-evaluated, so it is disabled while
                // the title is empty; keyReleased is used because the field's text already
                // includes the typed key at that point.
                jtextfield.addKeyListener(new KeyListener()
                {

                    // Holds the enclosing wizard, set in the instance initializer below, so the
                    // static helper can reach it.
                    private final NewProjectWizard wizard;

                    public final void keyPressed(KeyEvent keyevent)
                    {
                    }

                    public final void keyReleased(KeyEvent keyevent)
                    {
                        NewProjectWizard.revalidate(wizard);
                    }

                    public final void keyTyped(KeyEvent keyevent)
                    {
                    }

            
            {
                wizard = NewProjectWizard.this;
            }
                });
                jpanel.add(Box.createVerticalStrut(200), null);
                break;

            case 2:
                jpanel.add(new JLabel("Please enter the Website Address."), null);
                jpanel.add(Box.createVerticalStrut(15), null);
                jpanel.add(jlabel, null);
                jpanel.add(Box.createVerticalStrut(30), null);
                jpanel.add(new JLabel("You can add it in one of two ways."), null);
                jpanel.add(new JLabel("Please select the method you wish to use."), null);
                jpanel.add(Box.createVerticalStrut(20), null);
                // The group makes the two radio buttons mutually exclusive; neither is selected
                // here, because afterPageChange selects one from sourceChoice when the page is
                // shown.
                ButtonGroup buttongroup = new ButtonGroup();
                urlOptionIndex = countComponents(jpanel);
                JRadioButton jradiobutton = new JRadioButton("Add the address by entering its URL");
                buttongroup.add(jradiobutton);
                jpanel.add(jradiobutton, null, urlOptionIndex);
                fileOptionIndex = countComponents(jpanel);
                JRadioButton jradiobutton1 = new JRadioButton("Select a local file");
                buttongroup.add(jradiobutton1);
                jpanel.add(jradiobutton1, null, fileOptionIndex);
                break;

            case 3:
                jpanel.add(new JLabel("The first page of a website is called the Start Page."), null);
                jpanel.add(Box.createVerticalStrut(15), null);
                jpanel.add(jlabel, null);
                jpanel.add(Box.createVerticalStrut(30), null);
                jpanel.add(new JLabel("Please enter the URL of the Start Page"), null);
                jpanel.add(new JLabel("for this site."), null);
                jpanel.add(Box.createVerticalStrut(20), null);
                jpanel.add(new JLabel("URL:"), null);
                startUrlFieldIndex = countComponents(jpanel);
                JTextField jtextfield1 = new JTextField();
                jtextfield1.setBorder(etchedborder);
                jpanel.add(jtextfield1, null, startUrlFieldIndex);
                jtextfield1.addKeyListener(new KeyListener()
                {

                    private final NewProjectWizard wizard;

                    public final void keyPressed(KeyEvent keyevent)
                    {
                    }

                    public final void keyReleased(KeyEvent keyevent)
                    {
                        NewProjectWizard.revalidate(wizard);
                    }

                    public final void keyTyped(KeyEvent keyevent)
                    {
                    }

            
            {
                wizard = NewProjectWizard.this;
            }
                });
                jpanel.add(Box.createVerticalStrut(200), null);
                break;

            case 4:
                jpanel.add(new JLabel("The first page of a website is called the Start Page."), null);
                jpanel.add(Box.createVerticalStrut(15), null);
                jpanel.add(jlabel, null);
                jpanel.add(Box.createVerticalStrut(30), null);
                jpanel.add(new JLabel("Please enter the file name or press the 'Browse'"), null);
                jpanel.add(new JLabel("button to find it."), null);
                jpanel.add(Box.createVerticalStrut(20), null);
                jpanel.add(new JLabel("File name:"), null);
                startFileFieldIndex = countComponents(jpanel);
                JTextField jtextfield2 = new JTextField();
                jtextfield2.setBorder(etchedborder);
                // No key listener is attached to the file field, and updateNextButton has no case
                // for page 4, so Next stays enabled here whatever the field holds.
                jpanel.add(jtextfield2, null, startFileFieldIndex);
                jpanel.add(Box.createVerticalStrut(10), null);
                JButton jbutton = new JButton();
                jbutton.setText("Browse");
                // Browse on this page opens a file chooser filtered to htm and html files and
                // writes the chosen path into the file field.
                jbutton.addActionListener(new ActionListener()
                {

                    private final NewProjectWizard wizard;

                    public final void actionPerformed(ActionEvent actionevent)
                    {
                        NewProjectWizard.onBrowse(wizard, actionevent);
                    }

            
            {
                wizard = NewProjectWizard.this;
            }
                });
                jpanel.add(jbutton, null);
                jpanel.add(Box.createVerticalStrut(200), null);
                break;

            case 5:
                jpanel.add(new JLabel("Some web sites only allow access to registered users."), null);
                jpanel.add(Box.createVerticalStrut(15), null);
                jpanel.add(jlabel, null);
                jpanel.add(Box.createVerticalStrut(20), null);
                jpanel.add(new JLabel("If this site requires user authentication, enter"), null);
                jpanel.add(new JLabel("the following information."), null);
                jpanel.add(Box.createVerticalStrut(16), null);
                jpanel.add(new JLabel("If this site does not require user authentication, "), null);
                jpanel.add(new JLabel("you can leave these fields blank and proceed "), null);
                jpanel.add(new JLabel("to the next page."), null);
                jpanel.add(Box.createVerticalStrut(16), null);
                jpanel.add(new JLabel("UserID:"), null);
                userIdFieldIndex = countComponents(jpanel);
                JTextField jtextfield3 = new JTextField();
                jtextfield3.setBorder(etchedborder);
                jpanel.add(jtextfield3, null, userIdFieldIndex);
                jpanel.add(new JLabel("Password:"), null);
                passwordFieldIndex = countComponents(jpanel);
                JPasswordField jpasswordfield = new JPasswordField();
                jpasswordfield.setBorder(etchedborder);
                jpanel.add(jpasswordfield, null, passwordFieldIndex);
                jpanel.add(Box.createVerticalStrut(100), null);
                break;

            case 6:
                jpanel.add(new JLabel("Please specify a directory name you want "), null);
                jpanel.add(new JLabel("the downloaded files to be saved in."), null);
                jpanel.add(Box.createVerticalStrut(15), null);
                jpanel.add(jlabel, null);
                jpanel.add(Box.createVerticalStrut(20), null);
                jpanel.add(new JLabel("Save in Directory:"), null);
                directoryFieldIndex = countComponents(jpanel);
                JTextField jtextfield4 = new JTextField();
                jtextfield4.setBorder(etchedborder);
                jpanel.add(jtextfield4, null, directoryFieldIndex);
                jtextfield4.addKeyListener(new KeyListener()
                {

                    private final NewProjectWizard wizard;

                    public final void keyPressed(KeyEvent keyevent)
                    {
                    }

                    public final void keyReleased(KeyEvent keyevent)
                    {
                        NewProjectWizard.revalidate(wizard);
                    }

                    public final void keyTyped(KeyEvent keyevent)
                    {
                    }

            
            {
                wizard = NewProjectWizard.this;
            }
                });
                jpanel.add(Box.createVerticalStrut(10), null);
                JButton jbutton1 = new JButton();
                jbutton1.setText("Browse");
                // Browse on this page picks a directory, writes it into the field and also passes
                // it to host.
                jbutton1.addActionListener(new ActionListener()
                {

                    private final NewProjectWizard wizard;

                    public final void actionPerformed(ActionEvent actionevent)
                    {
                        NewProjectWizard.onBrowse(wizard, actionevent);
                    }

            
            {
                wizard = NewProjectWizard.this;
            }
                });
                jpanel.add(jbutton1, null);
                jpanel.add(Box.createVerticalStrut(10), null);
                jpanel.add(new JLabel("Notes:"), null);
                jpanel.add(new JLabel("- It is recommended to save each project in "), null);
                jpanel.add(new JLabel("a separate directory."), null);
                jpanel.add(new JLabel("- If the directory does not exist yet, it will"), null);
                jpanel.add(new JLabel("be created automatically."), null);
                jpanel.add(Box.createVerticalStrut(200), null);
                break;

            case 7:
                jpanel.add(new JLabel("You can set the download options for this site,"), null);
                jpanel.add(new JLabel("or just use the default options."), null);
                jpanel.add(Box.createVerticalStrut(15), null);
                jpanel.add(jlabel, null);
                jpanel.add(Box.createVerticalStrut(30), null);
                jpanel.add(new JLabel("If you are new to VelnoBex it is recommended "), null);
                jpanel.add(new JLabel("that you accept the default values."), null);
                jpanel.add(Box.createVerticalStrut(20), null);
                // A separate group, so this pair of radio buttons does not interact with the pair
                // on page 2.
                ButtonGroup buttongroup1 = new ButtonGroup();
                defaultOptionIndex = countComponents(jpanel);
                JRadioButton jradiobutton2 = new JRadioButton("Use the default download options");
                buttongroup1.add(jradiobutton2);
                jpanel.add(jradiobutton2, null, defaultOptionIndex);
                customOptionIndex = countComponents(jpanel);
                JRadioButton jradiobutton3 = new JRadioButton("Let me specify custom download options");
                buttongroup1.add(jradiobutton3);
                jpanel.add(jradiobutton3, null, customOptionIndex);
                jpanel.add(Box.createVerticalStrut(10), null);
                jpanel.add(new JLabel("Notes:"), null);
                jpanel.add(new JLabel("- You can edit the settings later by pressing "), null);
                jpanel.add(new JLabel("'Project Settings' button on the toolbar."), null);
                break;

            // Page 8 holds only the leading strut; beforePageChange routes to it only when custom
            // options were chosen on page 7.
            case 8:
            default:
                break;

            case 9:
                jpanel.add(new JLabel("Congratulations!"), null);
                jpanel.add(new JLabel("That's it, just press the Finish now to complete"), null);
                jpanel.add(new JLabel("creation of the project."), null);
                jpanel.add(Box.createVerticalStrut(15), null);
                jpanel.add(jlabel, null);
                jpanel.add(Box.createVerticalStrut(10), null);
                jpanel.add(new JLabel("You also have the option to save the project and "), null);
                jpanel.add(new JLabel("start the download when you press "), null);
                jpanel.add(new JLabel("the 'Finish' button."), null);
                jpanel.add(Box.createVerticalStrut(10), null);
                // The check boxes start cleared here, and afterPageChange sets them from
                // startDownload and hideWizard.
                startNowCheckIndex = countComponents(jpanel);
                jpanel.add(new JCheckBox("Save the project and start the download now"), null, startNowCheckIndex);
                jpanel.add(Box.createVerticalStrut(10), null);
                jpanel.add(new JLabel("You can also start the download later by pressing "), null);
                jpanel.add(new JLabel("the 'Start Download' button on the toolbar."), null);
                jpanel.add(Box.createVerticalStrut(10), null);
                hideWizardCheckIndex = countComponents(jpanel);
                jpanel.add(new JCheckBox("Don't show this wizard again"), null, hideWizardCheckIndex);
                break;
            }
            addPage(jpanel);
        }

    }

    // Moves forward or back, skipping the pages that do not apply to the current choices
    protected final boolean beforePageChange(boolean forward)
    {
        // Refuses any move beyond the ends: forward from page 9 or back from page 0 returns false
        // and leaves pageIndex unchanged. Otherwise pageIndex is updated in place and true is
        // returned.
        if(forward && pageIndex >= pageCount2 - 1 || !forward && pageIndex <= 0)
            return false;
        // Pages 1, 6 and 8 have no special routing and fall to the default step of one page; for
        // example, back from 8 goes to 7 and forward from 8 goes to 9.
        switch(pageIndex)
        {
        default:
            if(forward)
                pageIndex++;
            else
                pageIndex--;
            break;

        case 0:
            if(forward)
                pageIndex++;
            else
                return false;
            break;

        // sourceChoice changes only in validatePage, so the route from page 2 follows the radio
        // buttons only if validatePage stored this page's choice before this call.
        case 2:
            if(forward)
                if(sourceChoice == 0)
                    pageIndex = 3;
                else
                    pageIndex = 4;
            else
                pageIndex--;
            break;

        // Pages 3 and 4 are alternatives, so both go forward to 5 and back to 2 and never pass
        // through each other.
        case 3:
        case 4:
            if(forward)
                pageIndex = 5;
            else
                pageIndex = 2;
            break;

        // Going back returns to whichever source page matches the stored choice, for example page
        // 4 when sourceChoice is 1.
        case 5:
            if(forward)
                pageIndex++;
            else
            if(sourceChoice == 0)
                pageIndex = 3;
            else
                pageIndex = 4;
            break;

        case 6:
            if(forward)
                pageIndex++;
            else
                pageIndex--;
            break;

        case 7:
            // With useDefaultOptions true, page 7 goes straight to 9; with it false, the custom
            // options page 8 comes next.
            if(forward)
                pageIndex = useDefaultOptions ? 9 : 8;
            else
                pageIndex--;
            break;

        case 9:
            if(forward)
                return false;
            // Going back from page 9 mirrors the forward jump: to 7 when defaults are used, to 8
            // otherwise.
            pageIndex = useDefaultOptions ? 7 : 8;
            break;
        }
        return true;
    }

    /**
     * Loads the controls of the page that just became current from options and the choice fields,
     * gives focus to its main control and then refreshes the Next button; it always returns true.
     */
    protected final boolean afterPageChange()
    {
        JPanel jpanel = getCurrentPage();
        switch(pageIndex)
        {
        case 1:
            JTextField jtextfield = (JTextField)jpanel.getComponent(titleFieldIndex);
            // An empty title is replaced in options itself, not only in the field, so "New
            // Project" becomes the stored title even if the page is never confirmed.
            if(options.title.length() == 0)
                options.title = "New Project";
            jtextfield.setText(options.title);
            jtextfield.requestFocus();
            break;

        case 2:
            int i;
            // Any sourceChoice other than 1 selects the URL option, so an unexpected value falls
            // back to URL entry.
            switch(sourceChoice)
            {
            default:
                i = urlOptionIndex;
                break;

            case 0:
                i = urlOptionIndex;
                break;

            case 1:
                i = fileOptionIndex;
                break;
            }
            JRadioButton jradiobutton = (JRadioButton)jpanel.getComponent(i);
            jradiobutton.setSelected(true);
            jradiobutton.requestFocus();
            break;

        case 3:
            JTextField jtextfield1 = (JTextField)jpanel.getComponent(startUrlFieldIndex);
            // Pages 3 and 4 both show and store startUrls[0], so text entered on one source page
            // carries over if the user goes back and switches source.
            jtextfield1.setText(options.startUrls[0]);
            jtextfield1.requestFocus();
            break;

        case 4:
            JTextField jtextfield2 = (JTextField)jpanel.getComponent(startFileFieldIndex);
            jtextfield2.setText(options.startUrls[0]);
            jtextfield2.requestFocus();
            break;

        case 5:
            JTextField jtextfield3 = (JTextField)jpanel.getComponent(userIdFieldIndex);
            // User ID and password are loaded from username and password, the same fields
            // validatePage writes them to.
            jtextfield3.setText(options.username);
            jtextfield3.requestFocus();
            JTextField jtextfield4 = (JTextField)jpanel.getComponent(passwordFieldIndex);
            jtextfield4.setText(options.password);
            break;

        case 6:
            JTextField jtextfield5 = (JTextField)jpanel.getComponent(directoryFieldIndex);
            String s = options.saveFolder;
            // With no directory stored yet, the field is filled with the path PathUtils
            // derives from options and host.
            if(s.length() == 0)
            {
                PathUtils r = new PathUtils();
                s = r.buildDownloadPath(options, host);
            }
            jtextfield5.setText(s);
            jtextfield5.requestFocus();
            break;

        case 7:
            // Selecting the button through the ButtonGroup clears the other one, so the page
            // always opens with exactly one option selected.
            JRadioButton jradiobutton1 = (JRadioButton)jpanel.getComponent(useDefaultOptions ? defaultOptionIndex : customOptionIndex);
            jradiobutton1.setSelected(true);
            jradiobutton1.requestFocus();
            break;

        case 9:
            JCheckBox jcheckbox = (JCheckBox)jpanel.getComponent(startNowCheckIndex);
            jcheckbox.setSelected(startDownload);
            JCheckBox jcheckbox1 = (JCheckBox)jpanel.getComponent(hideWizardCheckIndex);
            jcheckbox1.setSelected(hideWizard);
            break;
        }
        // Runs after the fields are filled so the Next check sees the loaded text, for example a
        // stored saveFolder on page 6.
        updateNextButton();
        return true;
    }

    /**
     * Copies the current page's controls back into options or into the wizard's choice fields. It
     * never rejects a page, since it always returns true.
     */
    protected final boolean validatePage()
    {
        JPanel jpanel = getCurrentPage();
        switch(pageIndex)
        {
        case 1:
            JTextField jtextfield = (JTextField)jpanel.getComponent(titleFieldIndex);
            options.title = jtextfield.getText();
            break;

        case 2:
            // Only the URL radio is checked, so any state in which it is not selected counts as
            // choosing a local file (1).
            JRadioButton jradiobutton = (JRadioButton)jpanel.getComponent(urlOptionIndex);
            if(jradiobutton.isSelected())
                sourceChoice = 0;
            else
                sourceChoice = 1;
            break;

        case 3:
            JTextField jtextfield1 = (JTextField)jpanel.getComponent(startUrlFieldIndex);
            // Pages 3 and 4 write the same slot, so whichever source page was confirmed last
            // decides the start address.
            options.startUrls[0] = jtextfield1.getText();
            break;

        case 4:
            JTextField jtextfield2 = (JTextField)jpanel.getComponent(startFileFieldIndex);
            options.startUrls[0] = jtextfield2.getText();
            break;

        case 5:
            JTextField jtextfield3 = (JTextField)jpanel.getComponent(userIdFieldIndex);
            options.username = jtextfield3.getText();
            JTextField jtextfield4 = (JTextField)jpanel.getComponent(passwordFieldIndex);
            options.password = jtextfield4.getText();
            break;

        case 6:
            JTextField jtextfield5 = (JTextField)jpanel.getComponent(directoryFieldIndex);
            options.saveFolder = jtextfield5.getText();
            break;

        case 7:
            // Reads only the default radio; because the group keeps exactly one selected, false
            // here means custom options were chosen.
            useDefaultOptions = ((JRadioButton)jpanel.getComponent(defaultOptionIndex)).isSelected();
            break;

        case 9:
            startDownload = ((JCheckBox)jpanel.getComponent(startNowCheckIndex)).isSelected();
            hideWizard = ((JCheckBox)jpanel.getComponent(hideWizardCheckIndex)).isSelected();
            break;
        }
        return true;
    }

    /**
     * Enables Next only when the current page's required text is non-empty. Pages 1, 3 and 6 are
     * checked, and every other page leaves Next enabled. For example, clearing the title on page 1
     * makes enabled false.
     */
    private boolean updateNextButton()
    {
        boolean enabled = true;
        JPanel jpanel = getCurrentPage();
        JTextField jtextfield;
        String s;
        switch(pageIndex)
        {
        default:
            break;

        case 1:
            jtextfield = (JTextField)jpanel.getComponent(titleFieldIndex);
            s = jtextfield.getText();
            enabled = s.length() > 0;
            break;

        case 3:
            jtextfield = (JTextField)jpanel.getComponent(startUrlFieldIndex);
            s = jtextfield.getText();
            enabled = s.length() > 0;
            break;

        case 6:
            jtextfield = (JTextField)jpanel.getComponent(directoryFieldIndex);
            s = jtextfield.getText();
            enabled = s.length() > 0;
            break;
        }
        // The default button is set only when Next is enabled, so Enter advances the page; when
        // Next is disabled the default button is left unchanged.
        nextButton.setEnabled(enabled);
        if(enabled)
            getRootPane().setDefaultButton(nextButton);
        return enabled;
    }

    private void browse()
    {
        // Acts only on pages 4 and 6, because those are the only pages that own a Browse button;
        // on every other page it returns without effect.
        JPanel jpanel = getCurrentPage();
        JFileChooser jfilechooser;
        JTextField jtextfield;
        switch(pageIndex)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        default:
            return;

        case 4:
            jfilechooser = new JFileChooser();
            ExtensionFileFilter extensionfilefilter = new ExtensionFileFilter();
            extensionfilefilter.addExtension("htm");
            extensionfilefilter.addExtension("html");
            extensionfilefilter.setDescription("Web Files");
            jfilechooser.setFileFilter(extensionfilefilter);
            // showOpenDialog returns 0 (APPROVE_OPTION) only when the user approves a choice, so
            // cancelling or closing leaves the field as it was.
            if(jfilechooser.showOpenDialog(this) != 0)
                return;
            String s = jfilechooser.getSelectedFile().getPath();
            jtextfield = (JTextField)jpanel.getComponent(startFileFieldIndex);
            // setText raises no key event, so the Next button state is re-evaluated only at the
            // next key release or page change.
            jtextfield.setText(s);
            return;

        case 6:
            jtextfield = (JTextField)jpanel.getComponent(directoryFieldIndex);
            jfilechooser = new JFileChooser();
            // Mode 1 is DIRECTORIES_ONLY, so only folders can be chosen.
            jfilechooser.setFileSelectionMode(1);
            File file = new File(jtextfield.getText());
            // The chooser opens at the typed path only when that path already exists on disk;
            // otherwise it uses the chooser's default directory.
            if(file.exists())
                jfilechooser.setCurrentDirectory(file);
            if(jfilechooser.showOpenDialog(this) != 0)
                return;
            String s1 = jfilechooser.getSelectedFile().getPath();
            jtextfield.setText(s1);
            // host receives the chosen directory at once, before validatePage copies the field
            // into options.saveFolder; a path typed by hand is not passed to host here.
            host.setOutputDir(s1);
            break;
        }
    }

    /**
     * Only raises the flag; the entered values are already in options through validatePage, and
     * isFinished lets the caller tell a completed wizard from a cancelled one.
     */
    protected final void finishWizard()
    {
        finished = true;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    /**
     * Value of the "start the download now" check box as stored by validatePage on page 9; it
     * stays false if that page was never confirmed.
     */
    public final boolean isStartDownload()
    {
        return startDownload;
    }

    /**
     * Static bridge used by the anonymous key listeners to reach the private updateNextButton; it
     * returns whether Next was enabled.
     */
    static boolean revalidate(NewProjectWizard newprojectwizard)
    {
        return newprojectwizard.updateNextButton();
    }

    /**
     * Static bridge used by the Browse listeners; the event is not used, and browse decides what
     * to do from the current page index.
     */
    static void onBrowse(NewProjectWizard newprojectwizard, ActionEvent actionevent)
    {
        newprojectwizard.browse();
    }
}
