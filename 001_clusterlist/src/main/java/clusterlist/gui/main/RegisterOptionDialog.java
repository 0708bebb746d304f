/*
 * A modal Swing dialog that collects one search condition in one of three modes: a single address
 * and port, an address with a prefix mask and a port range, or a start/stop address range with a
 * port range, each with an HTTP or HTTPS choice. The constructor runs initText, initLayout and
 * initListener in that order, and the dialog sets its field states only when the window opens. At
 * that point windowOpened either pre-fills the fields from the condition it was given or applies
 * defaults. OK checks the fields of the selected mode one at a time. On the first failure it shows
 * an error and focuses that field; only when every check passes does it replace _searchCon and
 * dispose. Cancel and window close set _searchCon to null, so the same field carries the pre-fill
 * in and the result out through getSearchConditon.
 */
package clusterlist.gui.main;

import clusterlist.data.SearchCondition;
import clusterlist.gui.util.AnkDocument;
import clusterlist.gui.util.CLMOptionPane;
import clusterlist.gui.util.CLPGuiUtil;
import clusterlist.gui.util.IPTextFormat;
import clusterlist.util.IPVersionJudgement;
import clusterlist.util.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog for entering a search condition:
 * manual (single address), segment (address and mask) or range search.
 */
public class RegisterOptionDialog extends JDialog {

    //window
    private CLMMain _mainWin = null;
	/**
	 * Every label, message, title and the button size below are looked up through this manager, so
	 * it must be assigned before initText and initLayout run.
	 */
	private ResourceManager _resMgr = null;

	//panel
	private ButtonGroup _buttonGroup = new ButtonGroup();
	/**
	 * Selects the single-address mode; OK reads _manIpTextField and _manPortTextField when this is
	 * selected.
	 */
	private JRadioButton _manRadioButton = new JRadioButton();
	/**
	 * Selects the start/stop range mode, whose fields are the start, stop, min and max port
	 * fields.
	 */
	private JRadioButton _autoRadioButton = new JRadioButton();
	private JButton _okButton = new JButton();
	private JButton _cancelButton = new JButton();
	/**
	 * Single address for manual mode; its port field is filled automatically on focus when empty.
	 */
	private JTextField _manIpTextField = new JTextField();
	private JTextField _startIpTextField = new JTextField();
	private JTextField _manPortTextField = new JTextField();
	private JTextField _stopIpTextField = new JTextField();
	private JTextField _maxPortTextField = new JTextField();
	private JTextField _minPortTextField = new JTextField();
	private JLabel _manIpLabel = new JLabel();
	private JLabel _manPortLabel = new JLabel();
	private JLabel _stopIpLabel = new JLabel();
	private JLabel _startIpLabel = new JLabel();
	private JLabel _maxPortLabel = new JLabel();
	private JLabel _minPortLabel = new JLabel();
	private JLabel _autoIpLabel = new JLabel();
	private JLabel _introLabel = new JLabel();
	/**
	 * Read-only, wrapped text that describes the selected mode; RadioButton_stateChanged swaps it
	 * between txt.manual, txt.auto and txt.seg.
	 */
	private JTextArea _infoTextArea = new JTextArea();
	/**
	 * Segment mode uses an address plus a prefix length typed into _segmentMaskTextField; OK
	 * checks the mask against 1..32 for IPv4 or 1..128 for IPv6.
	 */
	private JTextField _segmentIpTextField = new JTextField();
	private JTextField _segmentMaskTextField = new JTextField();
	private JTextField _segmentStartPortTextField = new JTextField();
	private JTextField _segmentEndPortTextField = new JTextField();
	private JLabel _segmentIpLabel = new JLabel();
	private JLabel _segmentMaskLabel = new JLabel();
	private JLabel _segmentPortRangeLabel = new JLabel();
    private JLabel _segmentPortPart = new JLabel();
    /**
     * Selects the segment mode; it is the third member of _buttonGroup.
     */
    private JRadioButton _segmentRadioButton = new JRadioButton();
    /**
     * OK asks this object whether IPv4 or IPv6 is supported before it accepts an address of that
     * family.
     */
    private IPVersionJudgement ipversion = new IPVersionJudgement();

	private JLabel _commLabel = new JLabel();
	/**
	 * Keeps the HTTP and HTTPS radios exclusive; neither is selected until windowOpened calls
	 * EnableCommCtrls.
	 */
	private ButtonGroup _commBtnGroup = new ButtonGroup();
	private JRadioButton _httpRadioButton = new JRadioButton();
	private JRadioButton _httpsRadioButton = new JRadioButton();

	//key
    private SearchCondition _searchCon = null;

    /**
     * windowOpened puts this port into the empty manual port field when focus arrives outside
     * applet mode.
     */
    private static final int DEFAULT_PORT_NUMBER = 29003;

	/**
	 * constructor
	 * @param mainWin
	 * @param con
	 */
	public RegisterOptionDialog(CLMMain mainWin, SearchCondition con) {

	    // The dialog is modal and owned by the main window's top frame, so the owner's input is
	    // blocked while it is shown.
	    super(mainWin.getTopFrame(), true);
	    _mainWin = mainWin;

		// The manager is keyed on this dialog and is needed for the title on the next line and for
		// every init step after it.
		_resMgr = new ResourceManager(this);
		setTitle(_resMgr.getString("title"));

		// A null con means a new search with defaults; a non-null con is shown again for a
		// re-search, and it is also what getSearchConditon returns if OK never replaces it.
		_searchCon = con;

		// The order matters: initLayout reads resource sizes and sets the cancel text, and
		// initListener registers the radio listeners only after initLayout has selected the manual
		// radio, so that selection fires no handler.
		initText();
	    initLayout();
	    initListener();
	}

	/**
     * set text
     */
    private void initText() {

        // All visible texts come from resource keys; the cancel button text is set later in
        // initLayout instead of here.
        _manRadioButton.setText(_resMgr.getString("radio.man"));
        _autoRadioButton.setText(_resMgr.getString("radio.auto"));
        _manIpLabel.setText(_resMgr.getString("lbl.man.ip"));
        _manPortLabel.setText(_resMgr.getString("lbl.man.port"));
        _stopIpLabel.setText(_resMgr.getString("lbl.stop.ip"));
        _startIpLabel.setText(_resMgr.getString("lbl.start.ip"));
        _maxPortLabel.setText(_resMgr.getString("lbl.max.port"));
        _minPortLabel.setText(_resMgr.getString("lbl.min.port"));
        _autoIpLabel.setText(_resMgr.getString("lbl.auto.ip"));
        _introLabel.setText(_resMgr.getString("lbl.intro"));
        // The initial description matches the manual radio, which initLayout selects by default.
        _infoTextArea.setText(_resMgr.getString("txt.manual"));

        // The OK button gets its text here; it also becomes the root pane's default button when
        // the window opens.
        _okButton.setText(_resMgr.getString("btn.ok"));

        _segmentRadioButton.setText(_resMgr.getString("radio.seg"));
        _segmentIpLabel.setText(_resMgr.getString("lbl.seg.ip"));
        _segmentMaskLabel.setText(_resMgr.getString("lbl.seg.mask"));
        _segmentPortRangeLabel.setText(_resMgr.getString("lbl.seg.port"));
        _segmentPortPart.setText(_resMgr.getString("lbl.seg.portrange"));

        _commLabel.setText(_resMgr.getString("lbl.comm.method"));
        _httpRadioButton.setText(_resMgr.getString("radio.comm.http"));
        _httpsRadioButton.setText(_resMgr.getString("radio.comm.https"));

    }

	/**
     * set layout, size, document, etc
     *
     */
    private void initLayout() {
	    // Preferred sizes fix the field widths, because every GridBagConstraints below uses fill
	    // NONE and so keeps the preferred size.
	    _manIpTextField.setPreferredSize(new Dimension(200, 22));
	    _manPortTextField.setPreferredSize(new Dimension(50, 22));

	    _startIpTextField.setPreferredSize(new Dimension(250, 22));
	    _stopIpTextField.setPreferredSize(new Dimension(250, 22));
	    _minPortTextField.setPreferredSize(new Dimension(50, 22));
	    _maxPortTextField.setPreferredSize(new Dimension(50, 22));

	    // Button width and height are parsed from resource strings; a non-numeric value makes
	    // Integer.parseInt throw a NumberFormatException out of the constructor.
	    int btnWidth = Integer.parseInt(_resMgr.getString("btn.size.width"));
	    int btnHeight = Integer.parseInt(_resMgr.getString("btn.size.height"));
	    Dimension btnSize = new Dimension(btnWidth,btnHeight);
	    _okButton.setPreferredSize(btnSize);
	    _cancelButton.setPreferredSize(btnSize);
	    // The info area has a fixed size, so the wrapped description text does not change the
	    // dialog layout when it is swapped.
	    _infoTextArea.setPreferredSize(new Dimension(369, 68));

	    _segmentIpTextField.setPreferredSize(new Dimension(250, 22));
	    _segmentMaskTextField.setPreferredSize(new Dimension(50, 22));
	    _segmentStartPortTextField.setPreferredSize(new Dimension(50, 22));
	    _segmentEndPortTextField.setPreferredSize(new Dimension(50, 22));

	    // The segment block puts the radio on row 0 and the titled condition panel on row 1.
	    JPanel segmentRadioPanel = new JPanel(new GridBagLayout());
	    segmentRadioPanel.add(_segmentRadioButton, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));

	    JPanel segmentPanel = new JPanel(new GridBagLayout());
	    // The segment grid has the address on row 0 and the mask on row 1, with both fields
	    // spanning columns 1 to 3. Row 2 holds the start port, a separator label and the end port.
	    segmentPanel.add(_segmentIpLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 0, 0), 0, 0));
	    segmentPanel.add(_segmentIpTextField, new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 5, 0, 10), 0, 0));
	    segmentPanel.add(_segmentMaskLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 0, 0), 0, 0));
	    segmentPanel.add(_segmentMaskTextField, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 5, 0, 0), 0, 0));
	    segmentPanel.add(_segmentPortRangeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 15, 0), 0, 0));
	    segmentPanel.add(_segmentStartPortTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 5, 15, 0), 0, 0));
	    segmentPanel.add(_segmentPortPart, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 15, 0), 0, 0));
	    segmentPanel.add(_segmentEndPortTextField, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 15, 0), 0, 0));

	    // The etched, titled border uses the same condition caption as the range panel.
	    segmentPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)), _resMgr.getString("tl.border.condition")));
	    segmentRadioPanel.add(segmentPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));

	    // The manual block puts the radio on row 0 and the address and port pairs side by side on
	    // row 1.
	    JPanel manualPanel = new JPanel(new GridBagLayout());
	    manualPanel.add(_manRadioButton, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
	    manualPanel.add(_manIpLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 15, 0, 0), 0, 0));
	    manualPanel.add(_manIpTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 0, 0), 0, 0));
	    manualPanel.add(_manPortLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
	    manualPanel.add(_manPortTextField, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 0, 15), 0, 0));

	    // The range block puts the radio on row 0 and the titled condition panel on row 1. That
	    // panel holds a caption, then the start address, the stop address, and the min and max
	    // ports on one row.
	    JPanel autoPanel = new JPanel(new GridBagLayout());
	    autoPanel.add(_autoRadioButton, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
	    final JPanel autoConditionPanel = new JPanel(new GridBagLayout());
	    autoConditionPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)), _resMgr.getString("tl.border.condition")));
	    autoConditionPanel.add(_autoIpLabel, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
	    autoConditionPanel.add(_startIpLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 20, 0, 0), 0, 0));
	    autoConditionPanel.add(_startIpTextField, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 5, 0, 0), 0, 0));
	    autoConditionPanel.add(_stopIpLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 20, 0, 0), 0, 0));
	    autoConditionPanel.add(_stopIpTextField, new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 5, 0, 0), 0, 0));
	    autoConditionPanel.add(_minPortLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 15, 0), 0, 0));
	    autoConditionPanel.add(_minPortTextField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 5, 15, 0), 0, 0));
	    autoConditionPanel.add(_maxPortLabel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 15, 0), 0, 0));
	    autoConditionPanel.add(_maxPortTextField, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 15, 0), 0, 0));
	    autoPanel.add(autoConditionPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));

        // A single row holds the protocol label and the HTTP and HTTPS radios.
        JPanel panelProtocol = new JPanel(new GridBagLayout());
        panelProtocol.add(_commLabel, new GridBagConstraints(0,0,1,1,0.0, 0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2,10,5,20),0,0));
        panelProtocol.add(_httpRadioButton, new GridBagConstraints(1,0,1,1,0.0, 0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2,10,5,50),0,0));
        panelProtocol.add(_httpsRadioButton, new GridBagConstraints(2,0,1,1,0.0, 0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2,10,5,50),0,0));

	    // The intro label sits above the mode description area.
	    JPanel infoPanel = new JPanel(new GridBagLayout());
	    infoPanel.add(_introLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 15), 0, 0));
	    infoPanel.add(_infoTextArea, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 15, 0, 0), 0, 0));

	    // Both buttons take equal horizontal weight, one anchored EAST and one WEST, so they meet
	    // near the middle of the row.
	    JPanel buttonPanel = new JPanel(new GridBagLayout());
	    buttonPanel.add(_okButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
	    buttonPanel.add(_cancelButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 10), 0, 0));

	    // The root stacks its rows top to bottom: manual at 0, segment at 1, range at 2, protocol
	    // at 3, info at 4 and buttons at 5.
	    JPanel rootPanel = new JPanel(new GridBagLayout());
	    rootPanel.add(manualPanel);
	    rootPanel.add(manualPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
	    rootPanel.add(segmentRadioPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 10), 0, 0));
	    rootPanel.add(autoPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 10), 0, 0));
        rootPanel.add(panelProtocol, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rootPanel.add(infoPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rootPanel.add(buttonPanel, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));
	    rootPanel.setBorder(new EtchedBorder());

	    // The three mode radios share one group; selecting manual here fires no handler, because
	    // initListener has not run yet.
	    _buttonGroup.add(_manRadioButton);
	    _buttonGroup.add(_autoRadioButton);
	    _buttonGroup.add(_segmentRadioButton);
	    _manRadioButton.setSelected(true);
        // The protocol radios get their own group so they do not interfere with the mode group.
        _commBtnGroup.add(_httpRadioButton);
        _commBtnGroup.add(_httpsRadioButton);

        // The description area is display-only, wraps at word boundaries and is transparent so it
        // blends with the panel.
        _infoTextArea.setEditable(false);
        _infoTextArea.setWrapStyleWord(true);
        _infoTextArea.setLineWrap(true);
        _infoTextArea.setOpaque(false);

        // Each text field gets a filtering document. The IP fields use IPTextFormat with FmtIP6,
        // the ports use a 5-character numeric filter and the mask a 3-character one. OK later
        // calls Integer.parseInt on the port and mask text, so it relies on these filters.
        _manIpTextField.setDocument(new IPTextFormat(IPTextFormat.FmtIP6, 45));
        _manPortTextField.setDocument(new AnkDocument(AnkDocument.FILTER_NUMBER, 5));

        _startIpTextField.setDocument(new IPTextFormat(IPTextFormat.FmtIP6, 45));
        _stopIpTextField.setDocument(new IPTextFormat(IPTextFormat.FmtIP6, 45));
        _minPortTextField.setDocument(new AnkDocument(AnkDocument.FILTER_NUMBER, 5));
        _maxPortTextField.setDocument(new AnkDocument(AnkDocument.FILTER_NUMBER, 5));

        _segmentIpTextField.setDocument(new IPTextFormat(IPTextFormat.FmtIP6, 45));
        // Three characters are enough for the largest accepted mask, 128; the value is still
        // range-checked in OK.
        _segmentMaskTextField.setDocument(new AnkDocument(AnkDocument.FILTER_NUMBER, 3));
        _segmentStartPortTextField.setDocument(new AnkDocument(AnkDocument.FILTER_NUMBER, 5));
        _segmentEndPortTextField.setDocument(new AnkDocument(AnkDocument.FILTER_NUMBER, 5));

        // The cancel text is set here, after the sizes are fixed, rather than in initText.
        _cancelButton.setText(_resMgr.getString("btn.cancel"));
	    setSize(new Dimension(423, 400));

	    _infoTextArea.setFocusable(false);

	    // pack after setContentPane sizes the dialog to the preferred sizes of the rows, replacing
	    // the size set just above.
	    this.setContentPane(rootPanel);
	    this.pack();
	    Dimension dlgSize = getSize();

        // Any user resize is undone by packing again, so the dialog always stays at its packed
        // size.
        addComponentListener(new ComponentAdapter() {
	        public void componentResized(ComponentEvent e) {
	            RegisterOptionDialog.this.pack();
	        }
	    });

        // Centering is done after pack, so it uses the final dialog size.
        CLPGuiUtil.setLocation(_mainWin.getTopFrame(), this);
	}

    /**
     * Must run after initLayout: the handlers use the field documents, and registering the radio
     * listeners after the default selection keeps that selection from firing them.
     */
    void initListener() {

        // Field state is settled on windowOpened rather than in the constructor, so the focus
        // requests land on a visible window.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // Pressing Enter in any field triggers OK.
                RegisterOptionDialog.this.getRootPane().setDefaultButton(_okButton);

                // With a previous condition, the dialog restores its protocol, mode and values;
                // otherwise it applies defaults.
                if (_searchCon != null) { // re-search
                    EnableCommCtrls(_searchCon.isHTTP());

                    // The manual radio is already selected from initLayout, so only the range and
                    // segment groups need disabling.
                    if (_searchCon.isManualSearch()) { // manual search
                        EnableAutoCtrls(false);
                        EnableSegmentCtrls(false);

                        _manIpTextField.setText(_searchCon.getBeginIP());
                        _manIpTextField.requestFocus();
                        // Ports are stored as int in the condition and written back as text.
                        _manPortTextField.setText(String.valueOf(_searchCon.getBeginPort()));
                    }
                    else if (!_searchCon.isSegmentSearch()) {
                        // Selecting this radio fires the item listener, and
                        // RadioButton_stateChanged enables the range fields and disables the
                        // others before the values are filled in.
                        _autoRadioButton.setSelected(true);

                        _startIpTextField.setText(_searchCon.getBeginIP());
                        _stopIpTextField.setText(_searchCon.getEndIP());
                        _minPortTextField.setText(String.valueOf(_searchCon.getBeginPort()));
                        _maxPortTextField.setText(String.valueOf(_searchCon.getEndPort()));
                    } else {
                        // As with the range mode, the selection change enables the segment fields
                        // before they are filled.
                        _segmentRadioButton.setSelected(true);

                        _segmentIpTextField.setText(_searchCon.getIP());
                        // The mask is shown as a plain number, for example 24.
                        _segmentMaskTextField.setText(String.valueOf(_searchCon.getMask()));
                        _segmentStartPortTextField.setText(String.valueOf(_searchCon.getBeginPort()));
                        _segmentEndPortTextField.setText(String.valueOf(_searchCon.getEndPort()));
                    }
                } else {
                    // For a new search, HTTP is chosen only when the main window reports "http";
                    // any other value, null included, selects HTTPS.
                    _manIpTextField.requestFocus();
                    EnableCommCtrls("http".equals(CLMMain.getInstance().getProtocol()));
                    EnableAutoCtrls(false);
                    EnableSegmentCtrls(false);
                }
            }

            // Closing the window counts as cancel, so the result becomes null.
            public void windowClosing(WindowEvent e) {
                cancelButton_actionPerformed();
            }

        });

        // An empty manual port is filled when the field gains focus. In applet mode the port of
        // the root URL is used; otherwise it is 29003.
        _manPortTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                if (_manPortTextField.getText().length() <= 0) {

                    if (CLMMain.getInstance().isApplet()) {
                        URL rootURL = CLMMain.getInstance().getRootURL();
                        _manPortTextField.setText(String.valueOf(rootURL.getPort()));
                    } else {
                        _manPortTextField.setText(String.valueOf(RegisterOptionDialog.DEFAULT_PORT_NUMBER));
                    }
                }
            }
        });

        // All three mode radios share one handler. It runs for both the deselect and the select
        // event of a switch, and because it reads the current selection, the last call leaves the
        // final state.
        _manRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                RadioButton_stateChanged();
            }
        });

        _segmentRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                RadioButton_stateChanged();
            }
        });
        _autoRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                RadioButton_stateChanged();
            }
        });

        _stopIpTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                if (_stopIpTextField.getText().equals("")
                        && IPTextFormat.isValid(_startIpTextField.getText(), IPTextFormat.FmtIP6))
                        _stopIpTextField.setText(_startIpTextField.getText());
            }
        });

        _maxPortTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Port stays 0 when the min field is empty, which fails the 1..65535 test below,
                // so nothing is copied.
                int port = 0;
                if (!_minPortTextField.getText().equals("")) {
                    port = Integer.parseInt(_minPortTextField.getText());
                }

                // For example, min 80 and an empty max field give max "80"; a min of 70000 is not
                // copied.
                if (_maxPortTextField.getText().equals("") && port >= 1 && port <= 65535)
                    _maxPortTextField.setText(_minPortTextField.getText());
            }
        });

        // Same copy rule for the segment ports: a valid start port fills an empty end port on
        // focus.
        _segmentEndPortTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                int port = 0;
                if (!_segmentStartPortTextField.getText().equals("")) {
                    port = Integer.parseInt(_segmentStartPortTextField.getText());
                }

                if (_segmentEndPortTextField.getText().equals("") && port >= 1 && port <= 65535)
                    _segmentEndPortTextField.setText(_segmentStartPortTextField.getText());
            }

        });

        // The mask hint appears as a tooltip only after the field has gained focus once.
        _segmentMaskTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                _segmentMaskTextField.setToolTipText(_resMgr.getString("Message.mask.input"));
            }
        });

	    // Both buttons delegate to the methods below; window close also reaches
	    // cancelButton_actionPerformed.
	    _okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	okButton_actionPerformed();
            }
        });

	    _cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	cancelButton_actionPerformed();
            }
        });
	}

	/**
	 * ok button click
	 */
    void okButton_actionPerformed(){

        //http or https
        boolean isHTTPMethod = _httpRadioButton.isSelected();

        // Manual checks, in order: address present, address format, not multicast, port present,
        // port within 1..65535, and finally the address family is supported. Each failure shows an
        // error, focuses the field and returns, leaving the dialog open and _searchCon unchanged.
        if (_manRadioButton.isSelected()) { // manual search
            if (_manIpTextField.getText().equals("")) {
                CLMOptionPane.showErrorDialog(this, _resMgr.getString("Error.ip.no.input"));
                _manIpTextField.requestFocus();
                return;
            }

            if (!IPTextFormat.isValid(_manIpTextField.getText(), IPTextFormat.FmtIP6)) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.format"));
                _manIpTextField.requestFocus();
                _manIpTextField.selectAll();
                return;
            }

            // The multicast test uses the array parsed from the raw field text.
            int[] ip_arr = IPTextFormat.getIPArray(_manIpTextField.getText());
            if (IPTextFormat.isMulticastAddr(ip_arr)) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.multicast"));
                _manIpTextField.requestFocus();
                _manIpTextField.selectAll();
                return;
            }

            if (_manPortTextField.getText().equals("")) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.port.no.input"));
                _manPortTextField.requestFocus();
                return;
            }

            int port = Integer.parseInt(_manPortTextField.getText());
            if (port > 65535 || port < 1) {
                // The two arguments fill the message placeholders with the limits 1 and 65535.
                Object[] obj = {String.valueOf(1), String.valueOf(65535)};
                String msg = MessageFormat.format(_resMgr.getString("Error.port.format"), obj);
                CLMOptionPane.showErrorDialog(this, msg);
                _manPortTextField.requestFocus();
                _manPortTextField.selectAll();
                return;
            }

            // The normalized address decides the family: any ':' means IPv6 and is checked against
            // IPv6 support; everything else is checked against IPv4 support.
            String ip = IPTextFormat.formatAddress(_manIpTextField.getText());
            if (ip.indexOf(":") >= 0) {
                if (!ipversion.SupportIPV6()) {
                    CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.nosupport.ipv6"));
                    _manIpTextField.requestFocus();
                    _manIpTextField.selectAll();
                    return;
                }

            } else {
                if (!ipversion.SupportIPV4()) {
                    CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.nosupport.ipv4"));
                    _manIpTextField.requestFocus();
                    _manIpTextField.selectAll();
                    return;
                }
            }
            // Only a fully validated entry replaces the condition; the normalized address is
            // stored, not the raw text.
            _searchCon = new SearchCondition(ip, port, isHTTPMethod);
        }else if (_autoRadioButton.isSelected()) { // range search
            // Range checks, in order: start present, start format and family, stop present, stop
            // format and family. After that, both must be the same version, pass the compare and
            // first-half-bits checks, and the stop address must not be multicast; then come the
            // port checks.
            if (_startIpTextField.getText().equals("")) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.no.input"));
                _startIpTextField.requestFocus();
                return;
            }

            if (!IPTextFormat.isValid(_startIpTextField.getText(), IPTextFormat.FmtIP6)) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.format"));
                _startIpTextField.requestFocus();
                _startIpTextField.selectAll();
                return;
            }

            // The start address is normalized before its family test, and its int array comes from
            // the normalized form.
            String startIp = IPTextFormat.formatAddress(_startIpTextField.getText());
            if (startIp.indexOf(":") >= 0) {
                if (!ipversion.SupportIPV6()) {
                    CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.nosupport.ipv6"));
                    _startIpTextField.requestFocus();
                    _startIpTextField.selectAll();
                    return;
                }
            } else {
                if (!ipversion.SupportIPV4()) {
                    CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.nosupport.ipv4"));
                    _startIpTextField.requestFocus();
                    _startIpTextField.selectAll();
                    return;
                }
            }
            int[] startIp_arr = IPTextFormat.getIPArray(startIp);

            if (_stopIpTextField.getText().equals("")) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.no.input"));
                _stopIpTextField.requestFocus();
                return;
            }

            if (!IPTextFormat.isValid(_stopIpTextField.getText(), IPTextFormat.FmtIP6)) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.format"));
                _stopIpTextField.requestFocus();
                _stopIpTextField.selectAll();
                return;
            }

            String stopIp = IPTextFormat.formatAddress(_stopIpTextField.getText());
            if (stopIp.indexOf(":") >= 0) {
                if (!ipversion.SupportIPV6()) {
                    CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.nosupport.ipv6"));
                    _stopIpTextField.requestFocus();
                    _stopIpTextField.selectAll();
                    return;
                }
            } else {
                if (!ipversion.SupportIPV4()) {
                    CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.nosupport.ipv4"));
                    _stopIpTextField.requestFocus();
                    _stopIpTextField.selectAll();
                    return;
                }
            }

            int[] stopIp_arr = IPTextFormat.getIPArray(stopIp);
            // Mixing an IPv4 start with an IPv6 stop, or the reverse, is rejected here, before any
            // ordering comparison.
            if (!IPTextFormat.isVersionSame(startIp_arr, stopIp_arr)) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.version"));
                _startIpTextField.requestFocus();
                _startIpTextField.selectAll();
                return;
            }

            // The pair is rejected when IPTextFormat.compare returns a negative value for (start,
            // stop); the error focuses the start field.
            if(IPTextFormat.compare(startIp_arr, stopIp_arr) < 0){
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.range"));
                _startIpTextField.requestFocus();
                _startIpTextField.selectAll();
                return;
            }

            // Start and stop must also agree in their first half of bits as judged by
            // IPTextFormat, which bounds how far a range can reach.
            if (!IPTextFormat.isFirstHalfBitsSame(startIp_arr, stopIp_arr)) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.fristhalfbits.diff"));
                _startIpTextField.requestFocus();
                _startIpTextField.selectAll();
                return;
            }

            // The multicast test here uses the stop address array; the error still focuses the
            // start field.
            if (IPTextFormat.isMulticastAddr(stopIp_arr)) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.multicast"));
                _startIpTextField.requestFocus();
                _startIpTextField.selectAll();
                return;
            }

            if (_minPortTextField.getText().equals("") ) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.port.no.input"));
                _minPortTextField.requestFocus();
                return;
            }

            // Integer.parseInt relies on the numeric document filter, and five digits allow values
            // above 65535, hence the range check.
            int minPort = Integer.parseInt(_minPortTextField.getText());
            if (minPort > 65535 || minPort < 1) {
                Object[] obj = {String.valueOf(1), String.valueOf(65535)};
                String msg = MessageFormat.format(_resMgr.getString("Error.port.format"), obj);
                CLMOptionPane.showErrorDialog(this, msg);
                _minPortTextField.requestFocus();
                _minPortTextField.selectAll();
                return;
            }

            if ( _maxPortTextField.getText().equals("")) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.port.no.input"));
                _maxPortTextField.requestFocus();
                return;
            }

            int maxPort = Integer.parseInt(_maxPortTextField.getText());
            if (maxPort > 65535 || maxPort < 1) {
                Object[] obj = {String.valueOf(1), String.valueOf(65535)};
                String msg = MessageFormat.format(_resMgr.getString("Error.port.format"), obj);
                CLMOptionPane.showErrorDialog(this, msg);
                _maxPortTextField.requestFocus();
                _maxPortTextField.selectAll();
                return;
            }

            // Equal ports are allowed, so min 80 and max 80 give a one-port range; max 79 with min
            // 80 is rejected.
            if ( maxPort < minPort) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.port.range"));
                _minPortTextField.requestFocus();
                _minPortTextField.selectAll();
                return;
            }

            // The range condition takes both normalized addresses and both ports.
            _searchCon = new SearchCondition(startIp, stopIp, minPort, maxPort, isHTTPMethod);
        }else if (_segmentRadioButton.isSelected()) { // segment search
            // Segment checks, in order: address present and well formed, mask present and in
            // range, ports present and in range with end not below start, then family support.
            if (_segmentIpTextField.getText().equals("")) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.no.input"));
                _segmentIpTextField.requestFocus();
                return;
            }

            if (!IPTextFormat.isValid(_segmentIpTextField.getText(), IPTextFormat.FmtIP6)) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.ip.format"));
                _segmentIpTextField.requestFocus();
                _segmentIpTextField.selectAll();
                return;
            }

            if (_segmentMaskTextField.getText().equals("")) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.mask.no.input"));
                _segmentMaskTextField.requestFocus();
                return;
            }

            int mask = Integer.parseInt(_segmentMaskTextField.getText());
            String maskErrorMsg = "";
            if (_segmentIpTextField.getText().indexOf(":") >= 0) {
                if (mask < 1 || mask > 128) {
                    // The limits are passed as numbers to fill the two placeholders of the range
                    // message.
                    maskErrorMsg += MessageFormat.format(_resMgr.getString("Error.mask.range"), 1, 128);
                    CLMOptionPane.showErrorDialog(this,maskErrorMsg);
                    _segmentMaskTextField.requestFocus();
                    _segmentMaskTextField.selectAll();
                    return;
                }
            } else {
                if (mask < 1 || mask > 32) {
                    maskErrorMsg += MessageFormat.format(_resMgr.getString("Error.mask.range"), 1, 32);
                    CLMOptionPane.showErrorDialog(this,maskErrorMsg);
                    _segmentMaskTextField.requestFocus();
                    _segmentMaskTextField.selectAll();
                    return;
                }
            }

            if (_segmentStartPortTextField.getText().equals("") ) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.port.no.input"));
                _segmentStartPortTextField.requestFocus();
                return;
            }

            int minPort = Integer.parseInt(_segmentStartPortTextField.getText());
            if (minPort > 65535 || minPort < 1) {
                Object[] obj = {String.valueOf(1), String.valueOf(65535)};
                String msg = MessageFormat.format(_resMgr.getString("Error.port.format"), obj);
                CLMOptionPane.showErrorDialog(this, msg);
                _segmentStartPortTextField.requestFocus();
                _segmentStartPortTextField.selectAll();
                return;
            }

            if ( _segmentEndPortTextField.getText().equals("")) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.port.no.input"));
                _segmentEndPortTextField.requestFocus();
                return;
            }

            int maxPort = Integer.parseInt(_segmentEndPortTextField.getText());
            if (maxPort > 65535 || maxPort < 1) {
                Object[] obj = {String.valueOf(1), String.valueOf(65535)};
                String msg = MessageFormat.format(_resMgr.getString("Error.port.format"), obj);
                CLMOptionPane.showErrorDialog(this, msg);
                _segmentEndPortTextField.requestFocus();
                _segmentEndPortTextField.selectAll();
                return;
            }

            // As in range mode, the end port may equal the start port but not be lower.
            if ( maxPort < minPort) {
                CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.port.range"));
                _segmentStartPortTextField.requestFocus();
                _segmentStartPortTextField.selectAll();
                return;
            }

            // In this mode the family support check comes last, after the ports, and it tests the
            // raw field text for ':'.
            if (_segmentIpTextField.getText().indexOf(":") >= 0) {
                if (!ipversion.SupportIPV6()) {
                    CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.nosupport.ipv6"));
                    _segmentIpTextField.requestFocus();
                    _segmentIpTextField.selectAll();
                    return;
                }
            } else {
                if (!ipversion.SupportIPV4()) {
                    CLMOptionPane.showErrorDialog(this,_resMgr.getString("Error.nosupport.ipv4"));
                    _segmentIpTextField.requestFocus();
                    _segmentIpTextField.selectAll();
                    return;
                }
            }
            // The address is normalized only when the condition is built.
            _searchCon = new SearchCondition(IPTextFormat.formatAddress(_segmentIpTextField.getText()), mask, minPort, maxPort, isHTTPMethod);
        }

        // Reached only after the selected branch has stored a new condition; every failed check
        // returned earlier.
        this.dispose();
    }

    /**
     * cancel search
     *
     */
    void  cancelButton_actionPerformed(){
        // Clearing the field makes getSearchConditon return null, even when a previous condition
        // was passed in.
        _searchCon = null;
        this.dispose();
    }

    public void dispose() {
        super.dispose();
    }

    /**
     * switch the controls and info text to the chosen search type
     *
     */
    void RadioButton_stateChanged(){
        // Sets the description and the focus for whichever radio is selected; if none is selected,
        // as during a deselect event, only the enabling below takes effect.
        if (_manRadioButton.isSelected()) {
           _infoTextArea.setText(_resMgr.getString("txt.manual"));
           _manIpTextField.requestFocus();
        } else if (_autoRadioButton.isSelected()) {
          _infoTextArea.setText(_resMgr.getString("txt.auto"));
          _startIpTextField.requestFocus();
        } else if (_segmentRadioButton.isSelected()) {
          _infoTextArea.setText(_resMgr.getString("txt.seg"));
          _segmentIpTextField.requestFocus();
        }
        // Each field group is enabled exactly when its radio is selected, so the fields of the
        // other two modes cannot be edited.
        EnableManualCtrls(_manRadioButton.isSelected());
        EnableAutoCtrls(_autoRadioButton.isSelected());
        EnableSegmentCtrls(_segmentRadioButton.isSelected());
    }

    /**
     * select http (true) or https (false)
     *
     * @param value
     */
    void EnableCommCtrls(boolean value) {
        // The two protocol radios are set as opposites, so one of them is always selected after
        // this call.
        _httpRadioButton.setSelected(value);
        _httpsRadioButton.setSelected(!value);
    }

    /**
     * enable auto search setting
     *
     * @param value
     */
    void EnableAutoCtrls(boolean value){
        // Both editable and enabled are switched, so disabled fields show as greyed out and accept
        // no input.
        _startIpTextField.setEditable(value);
        _stopIpTextField.setEditable(value);
        _maxPortTextField.setEditable(value);
        _minPortTextField.setEditable(value);

        _startIpTextField.setEnabled(value);
        _stopIpTextField.setEnabled(value);
        _maxPortTextField.setEnabled(value);
        _minPortTextField.setEnabled(value);
    }

    /**
     * enable manual search setting
     *
     * @param value
     */
    void EnableManualCtrls(boolean value){
        // Only the address and port fields change; the manual radio itself stays enabled.
        _manIpTextField.setEditable(value);
        _manPortTextField.setEditable(value);

        _manIpTextField.setEnabled(value);
        _manPortTextField.setEnabled(value);
    }

    /**
     * enable segment search setting
     *
     * @param value
     */
    void EnableSegmentCtrls(boolean value){
        // All four segment fields are switched together: address, mask, start port and end port.
        _segmentIpTextField.setEditable(value);
        _segmentMaskTextField.setEditable(value);
        _segmentStartPortTextField.setEditable(value);
        _segmentEndPortTextField.setEditable(value);

        _segmentIpTextField.setEnabled(value);
        _segmentMaskTextField.setEnabled(value);
        _segmentStartPortTextField.setEnabled(value);
        _segmentEndPortTextField.setEnabled(value);
    }

    /**
     * @return the search condition, or null if cancelled
     */
    public SearchCondition getSearchConditon() {
        // Returns null after cancel or window close, the new condition after a successful OK, or
        // the condition passed to the constructor if neither has happened.
        return _searchCon;
    }

    /**
     * Only the OK button is disabled here, so the dialog can still be cancelled or closed.
     */
    public void setAllDisabled() {
        _okButton.setEnabled(false);
    }

	/**
	 * Re-enables only the OK button.
	 */
	public void setAllEnabled() {
        _okButton.setEnabled(true);
    }
}
