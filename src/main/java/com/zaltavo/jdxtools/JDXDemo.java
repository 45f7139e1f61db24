/*
 * Swing console that runs object queries, updates, deletes, raw SQL, sequence requests and
 * transaction control against a JDX handle, either as its own window or as a panel embedded by a
 * host that watches it. main or a host calls myMain, which loads a properties file into props and
 * then calls init. init builds every panel, wires one shared ActionListener to the buttons and
 * opens a session, either through an RMI registry lookup or a local ORM initializer. Button
 * handlers read the form fields, call session or jdxHandle, and write their output into
 * resultList. closeCall ends the session and then either exits the JVM or hides the panel and
 * notifies the registered Observer, depending on mode.
 */
package com.zaltavo.jdxtools;

import com.zaltavo.jdx.DatabaseAndJDX_Initializer;
import com.zaltavo.jdx.JDXS;
import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jx.JXResource;
import com.zaltavo.jx.JXSession;
import com.zaltavo.jx.JXSessionServer;
import com.zaltavo.jx.JXUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Holds the widgets and session state for one console; init must run before any handler, because
 * it creates the widgets, the listener and the database handles that every handler uses.
 */
public class JDXDemo extends JFrame {
  JLabel transactionLabel, classNameLabel, searchLabel, sqlLabel, fileNameLabel;
  JPanel eastPanel, westPanel, southPanel;
  JTextField classNameField, criteriaField, sqlField, fileNameField,
     maxObjectsField;
  JComboBox classComboBox = null;
  JButton searchButton, helpButton, updateButton, deleteButton, clearButton,
     exitButton, executeSqlButton, executeSqlFileButton, nextSeqButton,
     fetchButton;
  JButton beginButton, commitButton, rollbackButton, dbVersionButton;
  /**
   * Scratch buffer reused by printObject to capture the text that JXUtilities logs for one object;
   * it is reset before each object, so each appended block holds only that object's dump.
   */
  ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(2048);
  LogTextArea resultList;
  JButton optionsButton, resultsButton;
  JPanel cardPanel, mainPanel, northPanel;
  JTextField followField, ignoreField, updateField;
  JScrollPane resultScroll;
  ButtonGroup depthGroup = new ButtonGroup();
  JRadioButton deepRadio = new JRadioButton("Deep", true);
  JRadioButton shallowRadio = new JRadioButton("Shallow");

  ActionListener actionListener;
  JCheckBox streamCheckBox = new JCheckBox("Stream");
  JCheckBox xmlCheckBox = new JCheckBox("XML Output");

  /**
   * Set once by init and cleared by closeCall or destroy; transaction calls go through session and
   * all data operations through jdxHandle.
   */
  JXSession session = null;
  JDXS jdxHandle = null;
  /**
   * Filled when init connects and replayed by the DB Version button, so pressing that button does
   * not query the database again.
   */
  String dbVersionText = "";
  /**
   * Read from the SequenceName property and trimmed in init, so a missing property becomes an
   * empty name rather than null.
   */
  String sequenceName = null;
  /**
   * Replaced by the SequenceIncrement property when present; it is parsed with new Integer, so
   * non-numeric text makes init throw NumberFormatException.
   */
  long sequenceIncrement = 20; // Default
  /**
   * Top padding, in pixels, of the options fields panel on the Options card.
   */
  int topMargin = 60;
  int resultCapacity = 20;
  /**
   * Initial text of the Max Objects field; search, fetch and SELECT each parse that field with new
   * Integer, so non-numeric text fails the action and the listener shows the
   * NumberFormatException.
   */
  int defaultMaxObjects = 3;
  
  public static final int MODE_STANDALONE = 0; // JDXDemo runs by itself and
                                               // calls System.exit() upon
                                               // closing
  public static final int MODE_JDXSTUDIO = 1; // JDXDemo runs under JDXStudio
                                              // and doesn't call
                                              // System.exit()
  public static final String CLASSES_KEY = "Classes"; // Class names in a combo
                                                      // box
  int mode = MODE_STANDALONE; // How was JDXDemo run - standalone or by
                              // JDXStudio?

  boolean closed;

  /**
   * These fields feed the single GridBagConstraints constructor call in init; assigning them again
   * later does not change that constraints object.
   */
  int gridX, gridY, gridWidth, gridHeight, anchor, fill;
  int ipadX, ipadY;
  double weightX, weightY;
  Insets insets;

  public Properties props;
  String configFile = null;

  Observer observer = null; // JDXStudio may register itself to get notified
                            // when this window is closed
  Observable observable = new Observable();

  /**
   * Takes the last argument as the config file, so any earlier arguments are ignored; no arguments
   * prints usage and exits with status 1, and any setup failure shows a dialog and exits with
   * status 2.
   */
  public static void main(String args[]) {
    int len = args.length;

    if ( len <= 0) {
      JXUtilities.log("USAGE: java [-Djava.security.policy==<security-policy-file>]"
         + " com.zaltavo.jdxtools.JDXDemo"
         + " <ConfigFile>");
      System.exit(1);
    }
    
    JDXDemo demo = new JDXDemo();
    try {
      demo.myMain(args[len - 1], MODE_STANDALONE);
    } catch (Exception e) {
      JDXToolsUtil.showErrorDialog("Error ", e.toString());
      System.exit(2);
    }
  }

  /**
   * A failed properties load only shows a dialog: init still runs with an empty props, so it takes
   * the local connection branch. Connection errors from init reach the caller. The licence check
   * runs after init, and mainPanel is returned so a host can embed it.
   */
  public JPanel myMain(String configFile, int mode) throws Exception {
    this.mode = mode;

    props = new Properties();
    try {
      InputStream is = new FileInputStream(configFile);
      props.load(is);
      is.close();
    } catch (Exception e) {
      JDXToolsUtil.showErrorDialog("Error ", e.toString());
    }

    init();
    JDXUtil.verifyJDXBasicToolsLic("05.03");
    this.configFile = configFile;
    
    return mainPanel;
  }

  /**
   * Returns an ImageIcon, or null if the path was invalid.
   */
  public static ImageIcon getImageIcon(String path) {
    // path.getClass() is String.class, so a path starting with "/" is resolved from the classpath
    // root; when the resource is absent the method returns null and init skips setting the icon.
    URL imgURL = path.getClass().getResource(path);
    if (imgURL != null) {
      return new ImageIcon(imgURL);
    } 
    
    return null;
  }

  public void init() throws Exception
  {
    ImageIcon icon = getImageIcon("/images/title.gif");
    if (icon != null) {
      setIconImage(icon.getImage());
    }
    setTitle("JDXDemo");
    // Both closing events route to closeCall; after the first call session is null, so a later
    // call skips closeSession.
    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent e) {
        closeCall();
      }

      public final void windowClosed(WindowEvent e) {
        closeCall();
      }
    });
    Point location = getLocation();
    // translate adds its arguments to the current coordinates, so a frame at (0,0) moves to
    // (100,50) and one at (10,20) moves to (120,90).
    location.translate(location.x + 100, location.y + 50);
    setLocation(location);

    int desiredSize = 11;
    // FontSize sets the label, field and result fonts and ButtonFontSize sets the button font;
    // either value must be an integer, or init throws.
    String fontSizeStr = props.getProperty("FontSize");
    if (fontSizeStr != null) {
      desiredSize = new Integer(fontSizeStr).intValue();
    }

    int desiredButtonSize = 12;
    String buttonFontSizeStr = props.getProperty("ButtonFontSize");
    if (buttonFontSizeStr != null) {
      desiredButtonSize = new Integer(buttonFontSizeStr).intValue();
    }

    Font resultFont = new Font("Times Roman", Font.BOLD, desiredSize);
    Font labelFont = new Font("Times Roman", Font.BOLD, desiredSize);
    Font fieldFont = new Font("Times Roman", Font.BOLD + Font.ITALIC, desiredSize);
    Font buttonFont = new Font("Times Roman", Font.BOLD, desiredButtonSize);

    sequenceName = props.getProperty("SequenceName");
    if (sequenceName == null) {
      sequenceName = "";
    }
    sequenceName = sequenceName.trim();
    String seqIncrementStr = props.getProperty("SequenceIncrement");
    if (seqIncrementStr != null) {
      sequenceIncrement = new Integer(seqIncrementStr).longValue();
    }

    // Classes holds whitespace-separated class names, each of which becomes one combo entry; when
    // the property is present the combo takes the place of the free-text class name field.
    String classList = props.getProperty(CLASSES_KEY);
    if (classList != null) {
      StringTokenizer st = new StringTokenizer(classList);
      classComboBox = new JComboBox();
      while (st.hasMoreTokens()) {
        String className = st.nextToken();
        classComboBox.addItem(className);
      }
      classComboBox.setToolTipText("Choose a class name from the"
         + " combo box for the next operation");
    }

    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());

    classNameLabel = new JLabel("Class Name:");
    classNameLabel.setFont(labelFont);

    searchLabel = new JLabel("Search Criteria:");
    criteriaField = new JTextField(20);
    criteriaField.setToolTipText("Specify the predicate (search condition)"
       + " for retrieving the objects");
    criteriaField.setFont(labelFont);

    searchButton = JDXToolsUtil.createLoadedImageButton("Search",
       "Query the database for qualifying objects as per the current settings",
       actionListener, buttonFont, null, false);

    helpButton = JDXToolsUtil.getHelpButton("/help/jdxdemohelp.htm",
       "Help on running JDXDemo", this);
    depthGroup.add(deepRadio);
    depthGroup.add(shallowRadio);

    Border northBorder = BorderFactory.createEmptyBorder(10, 10, 0, 10);

    northPanel = new JPanel();
    northPanel.setBorder(northBorder);
    // Row 0 holds the class label, the class chooser, the criteria label and field, Search and
    // Help; row 1 holds the depth radio buttons and the Stream and XML check boxes.
    GridBagLayout gbag = new GridBagLayout();
    northPanel.setLayout(gbag);

    gridX = 0;
    gridY = 0;
    gridWidth = 1;
    gridHeight = 1;
    weightX = 0.0;
    weightY = 0.0; // No extra space for the moment
    anchor = GridBagConstraints.CENTER;
    fill = GridBagConstraints.HORIZONTAL;
    insets = new Insets(3, 3, 3, 3); // top,left,bottom,right - external padding
    ipadX = 0;
    ipadY = 0;
    // This one constraints object is reused for the north, south and options panels; GridBagLayout
    // copies the constraints on each add, so a change affects only components added after it.
    GridBagConstraints gbc = new GridBagConstraints(gridX, gridY, gridWidth,
       gridHeight, weightX, weightY, anchor, fill, insets, ipadX, ipadY);
    gbc.gridx = 0;
    gbc.gridy = 0;

    northPanel.add(classNameLabel, gbc);
    gbc.gridx = 1;
    if (classComboBox != null) {
      northPanel.add(classComboBox, gbc);
    } else {
      classNameField = new JTextField(15);
      classNameField.setFont(fieldFont);
      northPanel.add(classNameField, gbc);
    }

    gbc.gridx = 2;
    northPanel.add(searchLabel, gbc);
    gbc.gridx = 3;
    // The criteria field and the search button both carry weight 1.0, so they split any extra
    // width between them.
    gbc.weightx = 1.0; // Extra space always for this, i.e., stretch
                       // horizontally
    northPanel.add(criteriaField, gbc);

    gbc.gridx = 4;
    gbc.weightx = 1.0;
    northPanel.add(searchButton, gbc);
    gbc.gridx = 5;
    gbc.weightx = 0.0; // No extra space for the moment
    gbc.gridwidth = GridBagConstraints.RELATIVE; // Next-to-last component on this row
    northPanel.add(helpButton, gbc);

    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 1; // 1 cell wide
    northPanel.add(deepRadio, gbc);
    gbc.gridx = 2;
    gbc.gridy = 1;
    northPanel.add(shallowRadio, gbc);

    gbc.gridx = 3;
    gbc.gridy = 1;
    // The wider right inset puts extra space between the Stream and XML Output check boxes.
    gbc.insets = new Insets(3, 3, 3, 23);
    northPanel.add(streamCheckBox, gbc);
    gbc.gridx = 4;
    gbc.gridy = 1;
    gbc.insets = new Insets(3, 3, 3, 3);
    northPanel.add(xmlCheckBox, gbc);

    mainPanel.add("North", northPanel);

    gridX = 0;
    gridY = 0;
    gridWidth = 1;
    gridHeight = 1;
    weightX = 0.0;
    weightY = 0.0; // No extra space for the moment
    anchor = GridBagConstraints.CENTER;
    fill = GridBagConstraints.HORIZONTAL;
    insets = new Insets(3, 3, 3, 3); // top,left,bottom,right - external padding
    ipadX = 0;
    ipadY = 0;

    Border southBorder = BorderFactory.createEmptyBorder(0, 10, 10, 10);
    southPanel = new JPanel();
    southPanel.setBorder(southBorder);
    southPanel.setLayout(new GridBagLayout()); // Usual grid bag usage

    sqlLabel = new JLabel("SQL Stmt:");
    sqlLabel.setFont(labelFont);
    // The south panel starts from whatever state gbc was left in after the north panel (weightx 0,
    // gridwidth 1, insets of 3) and only resets the grid position; row 0 is for one SQL statement,
    // row 1 for a file of statements.
    gbc.gridx = 0;
    gbc.gridy = 0;
    southPanel.add(sqlLabel, gbc);

    gbc.gridx = 1;
    gbc.gridwidth = 2; // 2 cells wide
    gbc.weightx = 1.0; // Horizontal extra space always for this, i.e.,
                       // stretch horizontally - vertical is unchanged
    sqlField = new JTextField(30);
    sqlField.setFont(fieldFont);
    sqlField.setToolTipText("Specify a SQL statement"
       + " to be executed against the current database");
    southPanel.add(sqlField, gbc);

    gbc.gridx = 3;
    gbc.gridwidth = 1; // 1 cell wide
    gbc.weightx = 0.0; // No horizontal extra space for the moment, i.e., don't
                       // stretch horizontally - vertical is unchanged
    executeSqlButton = JDXToolsUtil.createLoadedImageButton("Execute SQL",
       "Issue the specified SQL statement against the current database",
       actionListener, buttonFont, null, false);
    southPanel.add(executeSqlButton, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    fileNameLabel = new JLabel("File Name:"); // Panel 2 Label
    fileNameLabel.setFont(labelFont);
    southPanel.add(fileNameLabel, gbc);

    gbc.gridx = 1;
    gbc.gridwidth = 2; // 2 cells wide
    gbc.weightx = 1.0; // Horizontal extra space always for this, i.e.,
                       // stretch horizontally - vertical is unchanged
    fileNameField = new JTextField(30);
    fileNameField.setFont(fieldFont);
    fileNameField.setToolTipText("Specify a local filename containing SQL"
       + " statements to be executed against the current database");
    southPanel.add(fileNameField, gbc);

    gbc.gridx = 3;
    gbc.gridwidth = 1; // 1 cell wide
    gbc.weightx = 0.0; // No horizontal extra space for the moment, i.e., don't
                       // stretch horizontally - vertical is unchanged
    executeSqlFileButton = JDXToolsUtil.createLoadedImageButton(
       "Execute SQL from file", "Read and issue SQL statement command"
          + " lines from the specified file", actionListener, buttonFont, null,
       false);
    southPanel.add(executeSqlFileButton, gbc);

    mainPanel.add("South", southPanel);

    Border eastBorder = BorderFactory.createEmptyBorder(0, 0, 0, 10);
    eastPanel = new JPanel();
    eastPanel.setBorder(eastBorder);
    // Ten rows match the ten components added below, one per row; GridLayout ignores the "Center"
    // constraint given for the label.
    eastPanel.setLayout(new GridLayout(10, 1, 0, 1));

    fetchButton = JDXToolsUtil.createLoadedImageButton("Fetch more",
       "Fetch the next set of qualifying objects in an object-stream",
       actionListener, buttonFont, null, false);

    eastPanel.add(fetchButton);
    dbVersionButton = JDXToolsUtil.createLoadedImageButton("DB Version",
       "Display the version of the currently connected database",
       actionListener, buttonFont, null, false);
    eastPanel.add(dbVersionButton);
    eastPanel.add(new JLabel(" ")); // Blank areas here
    transactionLabel = new JLabel("   Transaction");
    transactionLabel.setFont(labelFont);
    eastPanel.add(transactionLabel, "Center");
    beginButton = JDXToolsUtil.createLoadedImageButton("Begin",
       "Start a new transaction", actionListener, buttonFont, null, false);
    eastPanel.add(beginButton);
    commitButton = JDXToolsUtil.createLoadedImageButton("Commit",
       "Commit the current transaction in progress", actionListener,
       buttonFont, null, false);
    eastPanel.add(commitButton);
    rollbackButton = JDXToolsUtil.createLoadedImageButton("Rollback",
       "Abort the current transaction in progress", actionListener, buttonFont,
       null, false);
    eastPanel.add(rollbackButton);
    eastPanel.add(new JLabel(" ")); // Blank area here
    clearButton = JDXToolsUtil.createLoadedImageButton("Clear",
       "Clear the display area", actionListener, buttonFont, null, false);
    eastPanel.add(clearButton);
    exitButton = JDXToolsUtil.createLoadedImageButton("Exit",
       "Exit this session of JDXStudio", actionListener, buttonFont, null,
       false);
    eastPanel.add(exitButton);
    mainPanel.add("East", eastPanel);

    Border westBorder = BorderFactory.createEmptyBorder(0, 10, 0, 0);
    westPanel = new JPanel();
    westPanel.setBorder(westBorder);
    // Nine rows match the nine components added below, ending with the Max Objects label and
    // field.
    westPanel.setLayout(new GridLayout(9, 1, 0, 1));

    resultsButton = JDXToolsUtil.createLoadedImageButton("Results",
       "Show the results panel", actionListener, buttonFont, null, false);
    westPanel.add(resultsButton);
    optionsButton = JDXToolsUtil.createLoadedImageButton("Options",
       "Show the options panel", actionListener, buttonFont, null, false);
    optionsButton.setBackground(Color.cyan);
    westPanel.add(optionsButton);
    westPanel.add(new JLabel(" ")); // Blank area here
    updateButton = JDXToolsUtil.createLoadedImageButton("Update",
       "Update (using update2() method) the qualifying persistent instances "
          + "of the current class with the attribute names/values specified "
          + "in the options panel", actionListener, buttonFont, null, false);
    westPanel.add(updateButton);
    deleteButton = JDXToolsUtil.createLoadedImageButton("Delete",
       "Delete (using delete2() method) the qualifying persistent instances "
          + "of the current", actionListener, buttonFont, null, false);
    westPanel.add(deleteButton);
    nextSeqButton = JDXToolsUtil.createLoadedImageButton("Next Seq",
       "Get the next set of persistently unique sequence numbers for the "
          + "specified sequence name and increment", actionListener,
       buttonFont, null, false);
    westPanel.add(nextSeqButton);
    westPanel.add(new JLabel(" ")); // Blank area here
    JLabel maxObjectsLabel = new JLabel("Max Objects");
    maxObjectsLabel.setFont(labelFont);
    westPanel.add(maxObjectsLabel, "Center");
    maxObjectsField = new JTextField(String.valueOf(defaultMaxObjects), 3);
    maxObjectsField.setFont(fieldFont);
    maxObjectsField.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    maxObjectsField.setToolTipText("Specify the maximum number of objects "
       + "(records) to be retrieved");
    westPanel.add(maxObjectsField);
    mainPanel.add("West", westPanel);

    // Results is added first, so CardLayout shows it initially; the Options and Results buttons
    // switch between the two cards.
    cardPanel = new JPanel();
    CardLayout cardLayout = new CardLayout();
    cardPanel.setLayout(cardLayout);

    gridX = 0;
    gridY = 0;
    gridWidth = 1;
    gridHeight = 1;
    weightX = 0.0;
    weightY = 0.0; // No extra space for the moment
    anchor = GridBagConstraints.CENTER;
    fill = GridBagConstraints.HORIZONTAL;
    insets = new Insets(3, 3, 3, 3); // top,left,bottom,right - external padding
    ipadX = 0;
    ipadY = 0; // 0 means use minimum available size

    Border optionsBorder = BorderFactory.createEmptyBorder(topMargin, 10, 10, 10);
    JPanel optionsFieldsPanel = new JPanel();
    Color lightColor = Color.cyan;
    optionsFieldsPanel.setBackground(lightColor);
    optionsFieldsPanel.setBorder(optionsBorder);
    gbag = new GridBagLayout();
    optionsFieldsPanel.setLayout(gbag);
    // The options fields sit in columns 1 and 2 of rows 1 to 3: follow, ignore and update
    // attributes.
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.insets = new Insets(3, 3, 13, 13);
    optionsFieldsPanel.add(new JLabel("Follow attributes:"), gbc);
    gbc.gridx = 2;
    // This assigns the insets field, not gbc.insets, so followField is laid out with the insets
    // set for the label just above.
    insets = new Insets(13, 3, 13, 3); // top,left,bottom,right - external
                                       // padding
    followField = new JTextField(25);
    followField.setFont(fieldFont);
    optionsFieldsPanel.add(followField, gbc);
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.insets = new Insets(13, 3, 13, 13);
    optionsFieldsPanel.add(new JLabel("Ignore attributes:"), gbc);
    gbc.gridx = 2;
    gbc.gridy = 2;
    insets = new Insets(13, 3, 13, 3); // top,left,bottom,right - external
                                       // padding
    ignoreField = new JTextField(25);
    ignoreField.setFont(fieldFont);
    optionsFieldsPanel.add(ignoreField, gbc);
    gbc.gridx = 1;
    gbc.gridy = 3;
    gbc.insets = new Insets(13, 3, 13, 13);
    optionsFieldsPanel.add(new JLabel("Update attributes:"), gbc);
    gbc.gridx = 2;
    insets = new Insets(13, 3, 13, 3); // top,left,bottom,right - external
                                       // padding
    updateField = new JTextField(25);
    updateField.setFont(fieldFont);
    optionsFieldsPanel.add(updateField, gbc);

    // The results area sits inside a scroll pane on the Results card; every handler writes its
    // output here.
    resultList = new LogTextArea(resultCapacity);
    resultList.setMargin(new Insets(10, 10, 0, 0));
    resultScroll = new JScrollPane(resultList);
    cardPanel.add("Results", resultScroll);

    JPanel optionsPanel = new JPanel();
    optionsPanel.add(optionsFieldsPanel);
    optionsPanel.setBackground(lightColor);
    cardPanel.add("Options", optionsPanel);

    mainPanel.add("Center", cardPanel);
    resultList.setFont(resultFont);

    // One listener serves every button and dispatches by event source; an exception from any
    // handler is shown in a dialog and appended to the results, so a failed action leaves the
    // window open.
    actionListener = new ActionListener() {
      public final void actionPerformed(ActionEvent event) {

        try {
          if (event.getSource() == searchButton) {
            performSearch();
          }

          if (event.getSource() == updateButton) {
            performUpdate();
          }

          if (event.getSource() == deleteButton) {
            performDelete();
          }
          else
            if (event.getSource() == clearButton) {
              clearListBox();
            }
            else if (event.getSource() == nextSeqButton) {
              getSequence();
            }
            else if (event.getSource() == executeSqlButton) {
              executeSQL(sqlField.getText());
            }
            else if (event.getSource() == executeSqlFileButton) {
              executeSQLFromFile(fileNameField.getText());
            }
            else if (event.getSource() == beginButton) {
              // Begin stays disabled until Commit or Rollback enables it again, so only one
              // transaction is started at a time from this window.
              beginButton.setEnabled(false); // Not possible to begin again
              // before committing
              doTransaction(1);
              repaint();
            }

            else if (event.getSource() == commitButton) {
              doTransaction(2); // Not committed on an exception: the transaction stays open and Begin stays disabled
              beginButton.setEnabled(true);
              repaint();
            }

            else if (event.getSource() == rollbackButton) {
              doTransaction(3);
              beginButton.setEnabled(true);
              repaint();
            }

            else if (event.getSource() == fetchButton) {
              doFetch();
            }
            else if (event.getSource() == dbVersionButton) {
              clearListBox();
              resultList.appendLine(dbVersionText);
            }
            else if (event.getSource() == optionsButton) {
              ((CardLayout) cardPanel.getLayout()).show(cardPanel, "Options");
              repaint();
            }
            else if (event.getSource() == resultsButton) {
              ((CardLayout) cardPanel.getLayout()).show(cardPanel, "Results");
              repaint();
            }
            else if (event.getSource() == exitButton) {
              // dispose fires windowClosed, which runs closeCall to end the session and then exit
              // or notify the observer.
              dispose();
            }

        } catch (Exception e) {
          JDXToolsUtil.showErrorDialog("Error ", e.toString());
          resultList.appendLine(e.toString());
        }
        repaint();
      }
    };
    searchButton.addActionListener(actionListener);
    updateButton.addActionListener(actionListener);
    deleteButton.addActionListener(actionListener);
    clearButton.addActionListener(actionListener);
    nextSeqButton.addActionListener(actionListener);
    executeSqlButton.addActionListener(actionListener);
    executeSqlFileButton.addActionListener(actionListener);
    beginButton.addActionListener(actionListener);
    commitButton.addActionListener(actionListener);
    rollbackButton.addActionListener(actionListener);
    fetchButton.addActionListener(actionListener);
    dbVersionButton.addActionListener(actionListener);
    optionsButton.addActionListener(actionListener);
    resultsButton.addActionListener(actionListener);
    exitButton.addActionListener(actionListener);

    try {
      // Any value of RemoteJDX, even an empty one, selects the RMI branch; only an absent property
      // selects the local initializer.
      String useRMI = props.getProperty("RemoteJDX");
      if (useRMI != null) {
        String registryName = props.getProperty("RegistryName");
        // Without RegistryName the registry on this host's port 1099 is used; JXServerName is
        // appended, so a service named X is looked up as //host:1099/X.
        if (registryName == null) {
          String localHost = InetAddress.getLocalHost().getHostName();
          registryName = "//" + localHost + ":1099/";
        }

        String serviceName = props.getProperty("JXServerName");
        JXSessionServer jxServerHandle = (JXSessionServer) Naming
           .lookup(registryName + serviceName);
        // getSession and open each return a list, and only its first element is used as the
        // session or handle.
        session = (JXSession) jxServerHandle.getSession().get(0);
        jdxHandle = (JDXS) session.open(props.getProperty("JDXURL")).get(0);
      }
      else {
        // Local mode builds the database and JDX setup from the JDX_ORMFile property, then checks
        // out one resource and takes both the session and the handle from it.
        String ormFile = props.getProperty("JDX_ORMFile");
        DatabaseAndJDX_Initializer dinit = new DatabaseAndJDX_Initializer(ormFile,false);
        dinit.execute();
        JXResource jxResource = dinit.getJdxSetup().checkoutJXResource();
        session = jxResource.getJXSessionHandle();
        jdxHandle = jxResource.getJDXHandle();
      }
    } 
    catch (Exception e) {
      // Connection failures are logged and rethrown, so myMain fails and standalone main shows the
      // error and exits.
      JXUtilities.printRegularException(e);
      throw e;
    }
    
    try {
      // The version string is fetched once here and doubles as a check that the connection works.
      dbVersionText = JXUtilities.dbVersion(jdxHandle);
      resultList.appendLine("Connected to: " + dbVersionText);
    } catch (Exception e) {
      resultList.appendLine("Cannot open database connection." + e.getMessage());
      JXUtilities.printRegularException(e);
      throw e;
    }
    // In embedded mode the host takes mainPanel from myMain, so the frame itself is never filled
    // or shown.
    if (mode == MODE_STANDALONE) { // Otherwise called by JDXStudio and does not
                                   // need them and the defaults
      setContentPane(mainPanel);
      pack();
      setSize(1000, 600);
      show();
    }

  }

  /**
   * Returns the closed flag, which is true only after closeCall has run in embedded mode.
   */
  public boolean exists()
  {
    return closed;
  }

  /**
   * Closes the session at most once by clearing session afterwards. Standalone mode then ends the
   * JVM with status 0; embedded mode hides mainPanel, sets closed and, if an observer is
   * registered, calls it with a null Observable and the config file path so the host can tell
   * which console closed. Errors only produce a dialog.
   */
  public void closeCall()
  {
    try {
      if (session != null) {
        session.closeSession();
        jdxHandle = null;
        session = null;
      }
      if (mode == MODE_STANDALONE) {
        System.exit(0);
      }
      else {
        mainPanel.setVisible(false);
        closed = true;
        if (observer == null) {
          return;
        }
        observer.update(null, configFile);
      }
    } catch (Exception e) {
      JDXToolsUtil.showErrorDialog("Error ", e.toString());
    }
  }

  /**
   * The host registers itself here to be told through closeCall when this console closes; only one
   * observer is kept, and a later call replaces it.
   */
  public void setObserver(Observer o)
  {
    observer = o;
  }

  /**
   * Closes the session and drops both handles without changing mode or closed; any exception is
   * shown in a dialog rather than thrown.
   */
  public void destroy()
  {
    try {
      session.closeSession();
      jdxHandle = null;
      session = null;
    } catch (Exception e) {
      JDXToolsUtil.showErrorDialog("Error ", e.toString());
    }
  }

  public void wait1()
  {
    return;
  }

  /**
   * Shows the message in a warning dialog rather than in the results area.
   */
  public void showStatus(String errorMessage)
  {
    JDXToolsUtil.showWarningDialog("WARNING", errorMessage);
  }

  /**
   * Every action handler calls this first, so the results area shows the output of the latest
   * action only.
   */
  public void clearListBox()
  {
    resultList.removeAll();
  }

  /**
   * The row is a flat list of alternating column names and values; integer halving drops an
   * unpaired last element, so a 5-element row prints two name=value lines.
   */
  public void printRow(List aRow)
  {
    int len = aRow.size() / 2;
    resultList.appendLine(" ");
    for (int i = 0; i < len; i++) {
      resultList.appendLine(aRow.get(2 * i) + "=" + aRow.get(2 * i + 1));
    }
  }

  /**
   * Follow attributes take precedence: the ignore field is read only when the follow field is
   * empty, and null means no filter. With follow text "name city" the result is [[FOLLOW, [name,
   * city]]], a one-entry list holding the flag and the attribute names split on whitespace.
   */
  private List buildAttributeFilter()
  {

    Integer followOrIgnore;
    String attributeList;

    if ((attributeList = followField.getText()).length() > 0) {
      followOrIgnore = JDXS.FOLLOW;
    }
    else {
      if ((attributeList = ignoreField.getText()).length() == 0)
        return null;
      followOrIgnore = JDXS.IGNORE;
    }
    List attributeFilter = new ArrayList();
    List aFilter = new ArrayList();
    List attributes = new ArrayList();
    StringTokenizer st = new StringTokenizer(attributeList);
    while (st.hasMoreTokens()) {
      attributes.add(st.nextToken());
    }
    aFilter.add(followOrIgnore);
    aFilter.add(attributes);
    attributeFilter.add(aFilter);
    return attributeFilter;
  }

  /**
   * With the combo present its selected item is used; otherwise the free-text field is used, which
   * may be empty.
   */
  private String getSelectedClassName()
  {
    if (classComboBox != null) {
      return (String) classComboBox.getSelectedItem();
    }
    
    return classNameField.getText();
  }
  
  /**
   * Temporarily sends JXUtilities logging into outputBuffer so the printed object graph can be
   * copied into the results area, then calls resetLogFile to restore the log destination.
   */
  public void printObject(Object anObject, int depth, Hashtable objectTable)
     throws Exception {
    outputBuffer.reset();
    JXUtilities.setOutputStreamLoggin(outputBuffer);
    JXUtilities.printObject(anObject, depth, objectTable);
    resultList.appendLine(outputBuffer.toString());
    JXUtilities.resetLogFile();
  }

  /**
   * Runs a query on the chosen class with the criteria, object limit, depth, stream and
   * attribute-filter settings, optionally converts the results to XML, then prints each top-level
   * result and their count. An empty class name stops early with a message; query errors go to the
   * listener after the cursor is restored.
   */
  public void performSearch() throws Exception
  {
    clearListBox();

    String className = getSelectedClassName();
    if (className.length() == 0) {
      resultList.appendLine("Please specify a class name");
      return;
    }
    String criteria = criteriaField.getText();
    int maxObjects = new Integer(maxObjectsField.getText()).intValue();

    long queryFlags;
    if (deepRadio.isSelected()) {
      // Deep and shallow are alternatives and the stream flag is added on top, so a deep streamed
      // query sends 2 + 16 = 18 and a shallow one without streaming sends 1.
      queryFlags = 2L; // Deep query
    }
    else {
      queryFlags = 1L; // Shallow query
    }
    if (streamCheckBox.isSelected()) {
      queryFlags += 16L; // Stream to client
    }

    List attributeFilter = buildAttributeFilter();

    resultList.appendLine("Issuing the query ....");
    List results;

    JDXToolsUtil.showWaitCursor(mainPanel);
    try {
      results = jdxHandle.query(className, criteria, maxObjects, queryFlags,
         attributeFilter);
      if (xmlCheckBox.isSelected()) {
        // With XML output selected, the result list is replaced by xmlize's output, and that is
        // what gets printed.
        results = jdxHandle.xmlize(results, 0, null);
      }
    } finally {
      JDXToolsUtil.showDefaultCursor(mainPanel); // Do this irrespective of
                                                 // whether the query fails or
                                                 // succeeds
    }

    int len = results.size();
    for (int i = 0; i < len; i++) {
      printObject(results.get(i), 0, null);
    }
    resultList.appendLine(" ");
    resultList.appendLine("(Number of top-level objects in the query = " + len
       + ")");
  }

  /**
   * Fetches the next batch of the object stream opened by an earlier search, so it takes no class
   * name or criteria; it re-reads the limit, depth, stream flag and attribute filter from the
   * current form.
   */
  public void doFetch() throws Exception
  {
    clearListBox();
    int maxObjects = new Integer(maxObjectsField.getText()).intValue();

    long queryFlags;
    if (deepRadio.isSelected()) {
      queryFlags = 2L; // Deep query
    }
    else {
      queryFlags = 1L; // Shallow query
    }
    if (streamCheckBox.isSelected()) {
      queryFlags += 16L; // Stream to client
    }

    List attributeFilter = buildAttributeFilter();

    resultList.appendLine("Fetching more ....");
    List results = jdxHandle.queryFetch(maxObjects, queryFlags, attributeFilter);

    int len = results.size();
    for (int i = 0; i < len; i++) {
      printObject(results.get(i), 0, null);
    }
    resultList.appendLine(" ");
    resultList.appendLine("(Number of top-level objects in the query = " + len
       + ")");
  }

  /**
   * Builds a flat name/value list from the update field and calls update2 with the class and
   * criteria, then shows the affected count on the Results card. An empty class name or an empty
   * update field stops with a message and changes nothing.
   */
  public void performUpdate() throws Exception
  {
    clearListBox();

    String className = getSelectedClassName();
    if (className.length() == 0) {
      resultList.appendLine("Please specify a class name");
      return;
    }
    String criteria = criteriaField.getText();

    // The class must be loadable here because its public fields supply the value types; a missing
    // class throws out of this method to the listener.
    Class cls = Class.forName(className);

    List newAttributeValues = null;
    try {
      // Expected format: "name1 = value1 name2 = value2 ..."
      String attrspec = updateField.getText();
      if (attrspec.length() != 0) {
        Field f;
        Object objectValue;
        String fname, fvalue;
        newAttributeValues = new ArrayList();
        // Tokens are split on whitespace, so "age = 30 name = Bob" yields [age, 30, name, Bob]
        // with each value converted to its field's type; values cannot contain spaces, and a
        // trailing name without "=" and value ends the parse with a NoSuchElementException,
        // reported in the dialog below.
        StringTokenizer st = new StringTokenizer(attrspec);
        while (st.hasMoreTokens()) {
          fname = st.nextToken();
          if (!(st.nextToken().equalsIgnoreCase("="))) {
            throw new Exception("Expected a space after an attribute name " + fname + " and then a = and then another space before the value");
          }
          
          // getField finds only public fields, so a non-public or misspelled name throws
          // NoSuchFieldException and aborts the whole update before anything is sent.
          f = cls.getField(fname);
          fvalue = st.nextToken();
          objectValue = JXUtilities.getObjectFromString(f.getType(), fvalue);
          newAttributeValues.add(fname);
          newAttributeValues.add(objectValue);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      JDXToolsUtil.showErrorDialog("Error ", "Update attributes specification problem: " + ex.getMessage());
      return;
    }
    if (newAttributeValues == null) {
      resultList.appendLine("Please specify a set of new values in Options Panel");
      return;
    }

    // update2 receives the same class name and criteria a search would use, so a search with the
    // same settings can preview the affected objects.
    long nUpdated = jdxHandle.update2(className, criteria, newAttributeValues, 0L);
    resultList.appendLine("(Number of top-level objects effected by update = "
       + nUpdated + ")");
    ((CardLayout) cardPanel.getLayout()).show(cardPanel, "Results");
    repaint();
  }

  /**
   * Deletes the objects of the chosen class that match the criteria, after the class has been
   * confirmed loadable and the user has answered the warning dialog; it then shows the count on
   * the Results card.
   */
  public void performDelete() throws Exception
  {
    clearListBox();
    String className = getSelectedClassName();
    if (className.length() == 0) {
      resultList.appendLine("Please specify a class name");
      return;
    }
    String criteria = criteriaField.getText();

    Class.forName(className); // Fails if the class is not available
    // Only a dialog result of 0 goes ahead; any other answer returns with nothing deleted.
    if (JDXToolsUtil.showWarningDialog("WARNING",
       "Are you sure about deleting objects of class ") != 0) {
      return;
    }
    long numDeleted = jdxHandle.delete2(className, criteria, 0L);
    resultList.appendLine("(Number of top-level objects effected by delete = "
       + numDeleted + ")");
    ((CardLayout) cardPanel.getLayout()).show(cardPanel, "Results");
    repaint();
  }

  /**
   * Runs each non-blank trimmed line of the file as one statement, in order; the first failing
   * statement throws and stops the rest, while the reader is still closed. A statement therefore
   * cannot span lines.
   */
  public void executeSQLFromFile(String filename) throws Exception
  {
    if (filename.length() == 0) {
      resultList.appendLine("Please specify a file name");
      return;
    }

    BufferedReader bf = new BufferedReader(new FileReader(filename));
    String line;
    String stmt;
    boolean done = false;
    try {
      while (!done) {
        line = bf.readLine();
        if (line == null) {
          done = true;
          continue;
        }
        stmt = line.trim();
        if (stmt.length() == 0) {
          continue;
        }
        // executeSQL clears the results area each time, so after the loop only the last
        // statement's output remains, followed by the success line.
        executeSQL(stmt);
      }
    } finally {
      bf.close();
    }
    resultList
       .appendLine("Successfully executed SQL statements from the file " + filename);
  }

  /**
   * Trims the statement, rejects an empty one and sends it either as a row query or as an update.
   * Both paths finish by printing a count: the number of rows returned for a query, otherwise the
   * value returned by SQLStatement.
   */
  public void executeSQL(String stmt) throws Exception
  {
    String SELECT_CMD = "SELECT";
    clearListBox();
    stmt = stmt.trim();
    if (stmt.length() == 0) {
      throw new Exception("Must specify an SQL statement");
    }
    
    int len;
    resultList.appendLine("Issuing the statement ....");
    // Only a case-insensitive "SELECT" prefix goes through SQLQuery with the Max Objects limit;
    // "select * from t" is a query, while any other statement, including one starting with WITH,
    // goes to SQLStatement.
    if (stmt.regionMatches(true, 0, SELECT_CMD, 0, SELECT_CMD.length())) {
      int maxObjects = new Integer(maxObjectsField.getText()).intValue();
      List results;
      JDXToolsUtil.showWaitCursor(mainPanel);
      try {
        results = jdxHandle.SQLQuery(stmt, maxObjects, 0L);
      } finally {
        JDXToolsUtil.showDefaultCursor(mainPanel); // Do this irrespective of
                                                   // whether the query fails or
                                                   // succeeds
      }

      len = results.size();
      for (int i = 0; i < len; i++) {
        printRow((List) results.get(i));
      }
    }
    else {
      // The long result is cast to int so both branches can share the count line below.
      len = (int) jdxHandle.SQLStatement(stmt, 0);
    }
    resultList.appendLine(" ");
    resultList.appendLine("(Number of effected rows = " + len + ")");
  }

  // 1 = begin, 2 = commit, 3 = rollback
  public void doTransaction(int type) throws Exception
  {
    // A type outside 1 to 3 matches no case and does nothing.
    switch (type) {
    case 1:
      session.tx_begin();
      break;
    case 2:
      session.tx_commit();
      break;
    case 3:
      session.tx_rollback();
      break;
    }
  }

  /**
   * Requests the next sequence value for the configured name and increment (20 unless
   * SequenceIncrement says otherwise) and shows only the returned number.
   */
  public void getSequence() throws Exception
  {
    clearListBox();
    long nextSeq = jdxHandle.getNextSequence(sequenceName, sequenceIncrement);
    resultList.appendLine("Next sequence number for " + sequenceName + " is "
       + nextSeq);
  }

}
