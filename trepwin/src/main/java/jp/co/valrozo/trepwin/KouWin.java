/*
 * Shows a Swing window where the user checks study items in a tree built from data records, then
 * shows, prints, or sets up and prints the problems or answers of the checked items. The
 * constructor scales every size to the screen, then MainPanel builds the tree and buttons;
 * building the tree also decides whether the answer-option panel appears. The window restores
 * checkbox and expand state from TrepLog at start. The handlers that leave the window, and the Esc
 * handler, save that state and the answer option first. If the first item's problem text starts
 * with '#', the items are turned into a DDocParent; otherwise problem and answer PDF names marked
 * with '$' are passed to PDFProc.
 */
package jp.co.valrozo.trepwin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import jp.co.valrozo.trepwin.component.CenteringPanel;

public class KouWin extends BaseWin implements ActionListener {
    /**
     * Base sizes below are laid out for a 640x480 screen and are scaled in place by calcSize.
     */
    Dimension winD=WinTool.screenD;
    int winWidth=630;
    int winHeight=450;
    int fontSize1=12;
    int fontSize2=20;
    int fontSize3=9;
    int fontSize4=14;
    int btnWidth1=100;
    int btnHeight1=30;
    int btnWidth2=92;
    int btnHeight2=20;
    int btnWidth3=52;
    int btnHeight3=20;
    int treeWidth=350;
    int treeHeight=260;
    int treeRowHeight=16;
    int chkBoxWidth=100;
    int chkBoxHeight=18;

    boolean isBitmap;
    KouTree koutree;

    JButton btnClear;
    JButton[] btnFunc;
    JButton btnEsc;
    JButton btnHlp;
    JButton btnMenu;
    JButton btnKyou;
    JButton btnRui,btnYou,btnBan;
    boolean existSyokai;
    JCheckBox chkKaitou,chkKaisetsu;

    static final String KAITOU="KouKaitou";

    /**
     * Returns 0 when field 3 of the "" record is empty or there are no 編 codes. Returns WIN_KOU
     * when there is exactly one 編 code, which is stored in Progress.henCode first. Otherwise
     * returns WIN_HEN.
     */
    public static int nextWin() {
	DataRecord record=DataRecord.getRecord("");
	String koumoku=record.getString(FieldTag.FT_KMSITEI);
	if(koumoku==null||koumoku.length()==0) {
		return 0;
	}
	byte[][] hencodes=TrepRecord.getKouTitleCodesHen();
	if(hencodes.length==0) {
	    return 0;
	}
	if(hencodes.length==1) {
	    // The single code is stored because the KouWin constructor reads Progress.henCode to pick
	    // the tree root and the bitmap mode.
	    Progress.henCode=hencodes[0];
	    return Progress.WIN_KOU;
	}
	return Progress.WIN_HEN;
    }

    /** 編別のタイトル一覧 **/
    public static String[] getHenTitles() {
	byte[][] hencodes=TrepRecord.getKouTitleCodesHen();
	// With exactly one code, the title comes from the FT_KMSITEI field of the "" record rather
	// than from the record's FT_TITLE; zero codes yield an empty array from the loop.
	if(hencodes==null) return new String[0];
	String[] titles=new String[hencodes.length];
	if(titles.length!=1) {
	    for(int i=0;i<titles.length;i++) {
		DataRecord record=DataRecord.getRecord(hencodes[i]);
		titles[i]=record.getString(FieldTag.FT_TITLE);
	    }
	    return titles;
	}
	DataRecord record=DataRecord.getRecord("");
	titles[0]=record.getString(FieldTag.FT_KMSITEI);
	return titles;
    }

    public KouWin() {
	super(Progress.subjectTitle);
	// Must run before any component is built, since every font, button and tree size is read from
	// the scaled fields.
	calcSize();
	setSize(winD);
	addKeyListener(new FuncListener(this));
        // Enter anywhere in the window acts as function 0, showing the problems of the checked
        // items.
        setEnterAction();
	// Set before MainPanel is built, because MainPanel reads isBitmap to label and place the
	// function panels.
	isBitmap=isBitmapCodes(TrepRecord.getKouTitleCodes(Progress.henCode));

	mainPanel=new MainPanel(this);
	CenteringPanel cp=new CenteringPanel(mainPanel);
	KidouWin.setBackColor(cp);
	getContentPane().add(cp);
	WinTool.setWindowMonitor(this);
	setResizable(false);
	setVisible(true);
    }

    void calcSize() {
	// Uses the smaller of the two ratios so the layout keeps its shape; e.g. 1280x1024 gives 2.0
	// and 2.133, so extend is 2.0, winWidth 630 becomes 1260 and fontSize1 12 becomes 24.
	double extendX=winD.width/640.0;
	double extendY=winD.height/480.0;
	double extend=Math.min(extendX,extendY);

	// Each field is multiplied in place and truncated by the int cast, so a second call would
	// scale the values again.
	winWidth=(int)(winWidth*extend);
	winHeight=(int)(winHeight*extend);
	fontSize1=(int)(fontSize1*extend);
	fontSize2=(int)(fontSize2*extend);
	fontSize3=(int)(fontSize3*extend);
	fontSize4=(int)(fontSize4*extend);
	btnWidth1=(int)(btnWidth1*extend);
	btnHeight1=(int)(btnHeight1*extend);
	btnWidth2=(int)(btnWidth2*extend);
	btnHeight2=(int)(btnHeight2*extend);
	btnWidth3=(int)(btnWidth3*extend);
	btnHeight3=(int)(btnHeight3*extend);
	treeWidth=(int)(treeWidth*extend);
	treeHeight=(int)(treeHeight*extend);
	treeRowHeight=(int)(treeRowHeight*extend);
	chkBoxWidth=(int)(chkBoxWidth*extend);
	chkBoxHeight=(int)(chkBoxHeight*extend);
    }

    /**
     * Routes a button event by comparing its source with each button; a btnFunc match passes that
     * button's index on as the function code.
     */
    class BtnListener implements ActionListener {
	public void actionPerformed(ActionEvent ae) {
	    Object src=ae.getSource();
	    if(src==null) return;
	    if(src==btnEsc) {
		btnEscClicked();
	    } else if(src==btnKyou) {
		btnKyouClicked();
	    } else if(src==btnMenu) {
		btnMenuClicked();
	    } else if(src==btnClear) {
		koutree.selectClear();
	    } else {
		for(int i=0;i<btnFunc.length;i++) {
		    if(src==btnFunc[i]) {
			btnFuncClicked(i);
			return;
		    }
		}
	    }
	}
    }

    static class FuncListener extends KeyAdapter {
        private final KouWin kouWin;

        FuncListener(KouWin kouWin) {
            this.kouWin = kouWin;
        }

        /**
         * Function keys call the handlers directly, bypassing button enablement; those handlers
         * therefore check it themselves.
         */
        public void keyPressed(KeyEvent event) {
	    int keycode=event.getKeyCode();

	    if(keycode==KeyEvent.VK_ESCAPE) {
		kouWin.btnEscClicked();
	    } else if(keycode==KeyEvent.VK_F1) {
		kouWin.btnHlpClicked();
	    } else if(keycode==KeyEvent.VK_F5) {
		kouWin.btnRuiClicked();
	    } else if(keycode==KeyEvent.VK_F6) {
		kouWin.btnBanClicked();
	    } else if(keycode==KeyEvent.VK_F7) {
		kouWin.btnMenuClicked();
	    } else if(keycode==KeyEvent.VK_F8) {
		kouWin.btnKyouClicked();
	    }
	}
    }

    void setEnterAction() {
	ActionListener enterAction=new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    btnFuncClicked(0);
		}
	    };
	getRootPane().registerKeyboardAction(enterAction,
		KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),
		JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * The window itself is the listener added to every button built in MainPanel, so this method
     * receives all their clicks.
     */
    public void actionPerformed(ActionEvent ae) {
	Object src=ae.getSource();
	if(src==null) return;

	if(src==btnEsc) {
	    btnEscClicked();
	} else if(src==btnHlp) {
	    btnHlpClicked();
	} else if(src==btnKyou) {
	    btnKyouClicked();
	} else if(src==btnMenu) {
	    btnMenuClicked();
	} else if(src==btnClear) {
	    koutree.selectClear();
	} else if(src==btnRui) {
	    btnRuiClicked();
	} else if(src==btnYou) {
	    btnYouClicked();
	} else if(src==btnBan) {
	    btnBanClicked();
	} else {
	    // Any other source is looked up among the nine function buttons; its array index (0-8) is
	    // the function code used by btnFuncClicked.
	    for(int i=0;i<btnFunc.length;i++) {
		if(src==btnFunc[i]) {
		    btnFuncClicked(i);
		    return;
		}
	    }
	}
    }

    /**
     * One item of the tree, from a data record; children is left null for an item with nothing
     * below it.
     */
    class Koumoku {
	String name;
	int level;
	byte[] code;
	Koumoku[] children;
	String key;

	Koumoku(String name,byte[] code,int level) {
	    this.name=name;
	    this.code=code;
	    this.level=level;		// 0=編別, 1=大,2=中,3=小
	    // The key is the code read as a string and trimmed; it names the PageLog entry of a leaf,
	    // and its length of 8 marks a 小 item in collectKoumoku.
	    key=new String(code).trim();
	}
    }

    Koumoku getKoumokuTree() {
	// The root is the 編 chosen before this window opened, titled with the subject title at level
	// 0.
	Koumoku top=new Koumoku(Progress.subjectTitle,
		Progress.henCode,0);
	setChild(top);
	return top;
    }
    /**
     * Builds the children of one level. When a level has no codes, it retries one level down under
     * the key with "01" appended, skipping the missing level. For example, a level-0 node with key
     * K and no 大 codes looks up 中 codes under K+"01", then 小 codes under K+"0101"; childLevel
     * grows by one per skip.
     */
    void setChild(Koumoku koumoku) {
	byte[][] code=null;
	switch(koumoku.level) {
	case 0: code=TrepRecord.getKouTitleCodesDai(koumoku.code);break;
	case 1: code=TrepRecord.getKouTitleCodesTyu(koumoku.code);break;
	case 2: code=TrepRecord.getKouTitleCodesSyo(koumoku.code);break;
	}
	int childLevel=koumoku.level+1;
	if(code==null||code.length==0) {
	    if(koumoku.level<=1) {
		if(koumoku.level==0) {
		    childLevel++;	// 大項目をスキップ
		    String s=koumoku.key+"01";
		    byte[] b=s.getBytes();
		    code=TrepRecord.getKouTitleCodesTyu(b);
		    if(code==null||code.length==0) {
			childLevel++;
			s=s+"01";
			b=s.getBytes();
			code=TrepRecord.getKouTitleCodesSyo(b);
		    }
		} else if(koumoku.level==1) {
		    childLevel++;
		    String s=koumoku.key+"01";
		    byte[] b=s.getBytes();
		    code=TrepRecord.getKouTitleCodesSyo(b);
		}
	    }
	    if(code==null||code.length==0) {
		return;	// このnodeは子を持たない
	    }
	}
	// By here code holds the codes of the nearest level that had any, and childLevel tells which
	// level that is.
	Koumoku[] children=new Koumoku[code.length];
	for(int i=0;i<children.length;i++) {
	    DataRecord record=DataRecord.getRecord(code[i]);
	    String name;
	    // Level-3 items are titled from FT_SKBTITLE; the first one with an FT_SYOUKAI field sets
	    // existSyokai, which later decides whether the answer-option panel is built.
	    if(childLevel==3) {
		name=record.getString(FieldTag.FT_SKBTITLE);
		if(!existSyokai) {
		    int[] findex=record.listFieldIndex(FieldTag.FT_SYOUKAI);
		    if(findex!=null&&findex.length>0) {
			existSyokai=true;
		    }
		}
	    } else {
		name=record.getString(FieldTag.FT_TITLE);
	    }
	    children[i]=new Koumoku(name,code[i],childLevel);
	    // Recursion stops at level 3, so 小 items are always leaves.
	    if(childLevel<=2)		// 小項目までしか子としない
		setChild(children[i]);
	}
	koumoku.children=children;
    }

    // 項目選択ツリー
    static class KouTree extends JTree {
	ImageIcon checkoffIcon;
	ImageIcon checkedIcon;
	int checkIconWidth;
	Node nodeTop;
	/**
	 * Filled by collectSelectedNodes; setBold and setAmikake index into the array from the last
	 * collect.
	 */
	Node[] selectedNode;	// 葉のNode

	Vector expandPath;	
	private final KouWin win;

	/**
	 * Draws bold and shaded items and replaces each leaf's icon with the checked or unchecked box.
	 */
	static class Renderer extends DefaultTreeCellRenderer {
	    Font fontPlain,fontBold;
	    Renderer(KouTree tree) {
		this.kouTree=tree;
		fontPlain=new Font(Progress.fontName,Font.PLAIN,
			tree.win.fontSize1);
		fontBold=new Font(Progress.fontName,Font.BOLD,tree.win.fontSize1);
	    }
	    private final KouTree kouTree;

            public Component getTreeCellRendererComponent(JTree tree,Object value,
		    boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus) {
		if(((Node)value).isBold()) setFont(fontBold);
		else setFont(fontPlain);
		// A shaded item gets a light gray opaque background only when not selected, so the
		// selection color still shows.
		if(!sel&&((Node)value).isAmikake()) {
		    setOpaque(true);
		    setBackground(Color.lightGray);
		} else {
		    setOpaque(false);
		}
		super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
		// The check icon is set after the super call because the super call assigns the default
		// leaf icon.
		if(leaf) {
		    Node node=(Node)value;
		    if(node.checked) {
			setIcon(kouTree.checkedIcon);
		    } else {
			setIcon(kouTree.checkoffIcon);
		    }
		}
		return this;
            }
        }

	/**
	 * A press toggles a leaf's checkbox only within checkIconWidth pixels of the cell's left edge,
	 * or on a double click anywhere on the cell; e.g. with a cell at x=40 and width 12, x=50
	 * toggles, while x=60 toggles only on the second press of a double click. Non-leaf rows are
	 * ignored.
	 */
	static class MouseHandler extends MouseAdapter {
	    public void mousePressed (MouseEvent e) {
		TreePath path=kouTree.getPathForLocation(e.getX(),e.getY());
		if(path==null) return;
		Node node=(Node)path.getLastPathComponent();
		if(!node.isLeaf()) return;

		int markX=kouTree.getPathBounds(path).x;
		if(e.getX()-markX>kouTree.checkIconWidth&&e.getClickCount()!=2) return;
		node.checked=!node.checked;
		kouTree.repaint();
	    }
	    private final KouTree kouTree;

	    MouseHandler(KouTree kouTree) {
		this.kouTree = kouTree;
	    }
	}

	/**
	 * A tree node holding its Koumoku plus check, bold and shading flags; the flags are read by
	 * the renderer.
	 */
	static class Node extends DefaultMutableTreeNode {
	    boolean checked;
	    boolean bold;
	    boolean amikake;
	    Koumoku koumoku;
	    private final KouTree kouTree;

	    Node(KouTree kouTree,Koumoku koumoku) {
		super(koumoku.name);
		this.kouTree = kouTree;
		this.koumoku=koumoku;
	    }
	    boolean isBold() {
		return bold;
	    }
	    boolean isAmikake() {
		return amikake;
	    }
	    // boldの状態を親nodeにも反映するメソッド
	    void setBold(boolean b) {
	    	// Setting true marks every ancestor bold through the recursive call; clearing climbs
	    	// only while no sibling at that level is still bold.
	    	this.bold=b;
		Node parent=(Node)getParent();
		if(parent==null) return;
		if(bold) {
		    parent.setBold(true);
		} else {
		    // すべての兄弟がすべてfalseの時parentをfalseにする
		    if(!parent.isBold()) return;
		    int count=parent.getChildCount();
		    int i;
		    for(i=0;i<count;i++) {
		    	Node child=(Node)parent.getChildAt(i);
			if(child.isBold()) break;
		    }
		    if(i>=count) {
			parent.setBold(false);
		    }
		}
	    }
	    void setAmikake(boolean b) {
		// The mirror of setBold: clearing unshades every ancestor, while setting shades the parent
		// only when every sibling is shaded too, and so on upward.
		this.amikake=b;
		Node parent=(Node)getParent();
		if(parent==null) return;
		if(!amikake) {
		    parent.setAmikake(false);
		} else {
		    // すべての兄弟がすべてtrueの時parentをtrueにする
		    if(parent.isAmikake()) return;
		    int count=parent.getChildCount();
		    int i;
		    for(i=0;i<count;i++) {
		    	Node child=(Node)parent.getChildAt(i);
			if(!child.isAmikake()) break;
		    }
		    if(i>=count) {
			parent.setAmikake(true);
		    }
		}
	    }
	}
    
	KouTree(KouWin win) {
	    this.win=win;
	    expandPath=new Vector();
	    // The tree model is replaced with nodes built from the record tree; getModel still returns
	    // the DefaultTreeModel a default JTree starts with, so the cast holds.
	    setLargeModel(true);
	    Koumoku top=win.getKoumokuTree();
	    nodeTop=makeTree(top);
	    ((DefaultTreeModel)getModel()).setRoot(nodeTop);
	    setShowsRootHandles(true);
	    // Icons are prepared before the first paint, because the renderer reads checkedIcon and
	    // checkoffIcon on every leaf.
	    makeImage();
	    setRowHeight(win.treeRowHeight);
	    Renderer renderer=new Renderer(this);
	    renderer.setOpenIcon(null);
	    renderer.setClosedIcon(null);
	    setCellRenderer(renderer);
	    addMouseListener(new MouseHandler(this));
	    // resumeChecked also creates a PageLog for each leaf that lacks one, which saveChecked
	    // relies on, since it only updates existing entries.
	    resumeChecked();
	    resumeExpanded();
	}

	void makeImage() {
	    // The two images are loaded from this class's resources; the off icon's width is also the
	    // click area for toggling.
	    checkoffIcon=new ImageIcon(getClass().getResource("checkoff.gif"));
	    checkedIcon=new ImageIcon(getClass().getResource("checked.gif"));
	    checkIconWidth=checkoffIcon.getIconWidth();
	    // Icons not matching the font size are scaled to a fontSize1 square, and checkIconWidth is
	    // updated so the click area matches what is drawn.
	    if(checkIconWidth!=win.fontSize1) {
	    	Image image=checkoffIcon.getImage().getScaledInstance(
			win.fontSize1,win.fontSize1,Image.SCALE_DEFAULT);
		checkoffIcon=new ImageIcon(image);
	    	image=checkedIcon.getImage().getScaledInstance(
			win.fontSize1,win.fontSize1,Image.SCALE_DEFAULT);
		checkedIcon=new ImageIcon(image);
		checkIconWidth=win.fontSize1;
	    }
	}

	Node makeTree(Koumoku koumoku) {
	    Node node=new Node(this,koumoku);
	    // A Koumoku with null children becomes a leaf node.
	    if(koumoku.children==null) {
		return node;
	    }
	    for(int i=0;i<koumoku.children.length;i++) {
	    	node.add(makeTree(koumoku.children[i]));
	    }
	    return node;
	}

	void selectClear() {
	    TreeModel model=getModel();
	    clear(model,nodeTop);
	    repaint();
	}

	/**
	 * Only leaves are unchecked; inner nodes carry no check state of their own.
	 */
	void clear(TreeModel model,Node node) {
	    int childCount=model.getChildCount(node);
	    if(childCount==0) {
		node.checked=false;	// 葉のcheckedを外す
		return;
	    }
	    for(int i=0;i<childCount;i++) {
	    	clear(model,(Node)model.getChild(node,i));
	    }
	}

	Koumoku[] getSelectedKoumoku() {
	    collectSelectedNodes();
	    Koumoku[] k=new Koumoku[selectedNode.length];
	    for(int i=0;i<k.length;i++) {
		k[i]=selectedNode[i].koumoku;
	    }
	    return k;
	}

	/**
	 * Leaves are gathered depth first, so the result keeps tree order from top to bottom.
	 */
	void collectSelectedNodes() {
	    Vector v=new Vector();
	    TreeModel model=getModel();
	    collectKoumoku(model,nodeTop,v);
	    selectedNode=new Node[v.size()];
	    v.toArray(selectedNode);
	}

	void setBold(int nodeIndex,boolean b) {
	    if(selectedNode!=null&&
	    	nodeIndex>=0&&nodeIndex<selectedNode.length) {
		selectedNode[nodeIndex].setBold(b);
	    }
	}

	void setAmikake(int nodeIndex,boolean b) {
	    if(selectedNode!=null&&
	    	nodeIndex>=0&&nodeIndex<selectedNode.length) {
		selectedNode[nodeIndex].setAmikake(b);
	    }
	}

	void collectKoumoku(TreeModel model,Node node,Vector v) {
	    int childCount=model.getChildCount(node);
	    if(childCount==0) {
		if(!node.checked) return;	// not checked
		// A checked leaf whose key is not 8 characters, such as an item at a higher level that had
		// no children, is left out of the selection.
		if (node.koumoku.key.length()!=8) return;	// 小項目のキーでない
		v.add(node);
		return;
	    }
	    for(int i=0;i<childCount;i++) {
	    	collectKoumoku(model,(Node)model.getChild(node,i),v);
	    }
	}

	// 項目情報をログに記録する Expand状態とcheckbox状態
	void save() {
	    saveExpandedNode();
	    saveChecked(getModel(),nodeTop);
	}

	/**
	 * Walks only the rows currently shown: expanded rows get a KouLog with expanded=true, created
	 * if missing. Collapsed rows pass through saveNodeClosed, which also reaches descendants
	 * hidden below them.
	 */
	void saveExpandedNode() {	// 全仮想行の中を調べてexpandedなnodeを得る
	    int row=getRowCount();
	    TreePath[] path=getPathBetweenRows(0,row-1);
	    Vector v=new Vector();
	    for(int i=0;i<path.length;i++) {
		Node node=(Node)path[i].getLastPathComponent();
		if(isExpanded(path[i])) {
		    // Expand state is keyed by the untrimmed code string, unlike PageLog, which uses the
		    // trimmed key; checkExpanded uses the same untrimmed form.
		    String key=new String(node.koumoku.code);
		    KouLog kouLog=(KouLog)TrepLog.getLog(key);
		    if(kouLog==null) kouLog=new KouLog();
		    kouLog.expanded=true;
		    TrepLog.setLog(key,kouLog);
		} else {
		    saveNodeClosed(node);
		}
	    }
	}

	void saveNodeClosed(Node node) {
	    String key=new String(node.koumoku.code);
	    KouLog koulog=(KouLog)TrepLog.getLog(key);
	    // Only existing KouLog entries are cleared; none is created for a closed node.
	    if(koulog!=null) koulog.expanded=false;
	    int childCount=node.getChildCount();
	    for(int i=0;i<childCount;i++) {
		saveNodeClosed((Node)node.getChildAt(i));
	    }
	}

	// 項目情報をログから読みだしてチェック状態を設定する
	void resumeChecked() {
	    TreeModel model=getModel();
	    checkChecked(model,nodeTop);
	}

	void checkChecked(TreeModel model,Node node) {
	    int childCount=model.getChildCount(node);
	    if(childCount==0) {
		// A leaf with no PageLog gets a new one stored in the log, and the leaf takes its checked
		// flag.
		PageLog plog=(PageLog)TrepLog.getLog(node.koumoku.key);
		if(plog==null) {
	    	    plog=new PageLog();
		    TrepLog.setLog(node.koumoku.key,plog);
		}
		node.checked=plog.checked;
		return;
	    }
	    for(int i=0;i<childCount;i++) {
	    	checkChecked(model,(Node)model.getChild(node,i));
	    }
	}

	void saveChecked(TreeModel model,Node node) {
	    int childCount=model.getChildCount(node);
	    if(childCount==0) {
		PageLog plog=(PageLog)TrepLog.getLog(node.koumoku.key);
		if(plog!=null) plog.checked=node.checked;
		return;
	    }
	    for(int i=0;i<childCount;i++) {
	    	saveChecked(model,(Node)model.getChild(node,i));
	    }
	}

	// expand状態を読みだして設定する
	void resumeExpanded() {
	    TreeModel model=getModel();
	    checkExpanded(model,nodeTop);
	}

	/**
	 * Only nodes with children can be expanded, so leaves return at once; expandPath also opens
	 * every ancestor on the path.
	 */
	void checkExpanded(TreeModel model,Node node) {
	    int childCount=model.getChildCount(node);
	    if(childCount==0) {
		return;
	    }
	    String key=new String(node.koumoku.code);
	    KouLog koulog=(KouLog)TrepLog.getLog(key);
	    if(koulog!=null&&koulog.expanded) {
	    	TreePath path=new TreePath(node.getPath());
	    	expandPath(path);
	    }
	    for(int i=0;i<childCount;i++) {
	    	checkExpanded(model,(Node)model.getChild(node,i));
	    }
	}
    }

    // 表示オプションつくる 表示,印刷,印刷に設定 --> 解説付きにするか、解答のみか
    Component answerOption() {
	// existSyokai is set while the tree is built in setChild, so this must run after
	// createTreePanel; otherwise the panel would never appear.
	if(!existSyokai) return null;
	JPanel panel=new JPanel();
	panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
	JLabel lbl=new JLabel("解答表示の方法");
	Font font1=new Font(Progress.fontName,Font.PLAIN,fontSize1);
	lbl.setFont(font1);
	JPanel p=new JPanel();
	p.add(lbl);
	panel.add(p);
	Dimension chkSize=new Dimension(chkBoxWidth,chkBoxHeight);
	p=new JPanel();
	chkKaitou=new JCheckBox("解答のみ");
	chkKaitou.setFont(font1);
	chkKaitou.setPreferredSize(chkSize);
	chkKaitou.setMinimumSize(chkSize);
	p.add(chkKaitou);
	panel.add(p);
	p=new JPanel();
	chkKaisetsu=new JCheckBox("解説付き");
	chkKaisetsu.setFont(font1);
	chkKaisetsu.setPreferredSize(chkSize);
	chkKaisetsu.setMinimumSize(chkSize);
	p.add(chkKaisetsu);
	panel.add(p);
	// Answers-with-commentary is preselected only when the log holds a value other than "yes"; a
	// missing value selects answers only.
	String kaitou=(String)TrepLog.getLog(KAITOU);
	if(kaitou!=null&&!kaitou.equals("yes")) {
	    chkKaisetsu.setSelected(true);
	} else {
	    chkKaitou.setSelected(true);
	}
	// Grouping the two checkboxes makes exactly one of them stay selected, like radio buttons.
	ButtonGroup bgroup=new ButtonGroup();
	bgroup.add(chkKaitou);
	bgroup.add(chkKaisetsu);
	panel.setBorder(new EtchedBorder());
	return panel;
    }

    void saveKaitouStat() {
	// Does nothing when the option panel was not built, so no KAITOU value is logged.
	if(chkKaitou==null) return;
	if(chkKaitou.isSelected()) {
	    TrepLog.setLog(KAITOU,"yes");
	} else {
	    TrepLog.setLog(KAITOU,"no");
	}
    }

    // いろいろなパーツからなるメインパネル
    static class MainPanel extends JPanel {
	private final KouWin win;

	static class FuncPanel extends JPanel {
	    private final MainPanel mainPanel;

	    FuncPanel(MainPanel mainPanel,String title,JButton[] btn,int pos,Color col) {
		this.mainPanel = mainPanel;
		Font font4=new Font(Progress.fontName,Font.PLAIN,mainPanel.win.fontSize4);
		// Takes the three consecutive buttons from pos, e.g. pos 3 takes btn[3] to btn[5].
		for(int i=pos;i<pos+3;i++) {
		    add(btn[i]);
		}
		setBackground(col);
		setName("nobeige");
		TitledBorder border=new TitledBorder(
			new EmptyBorder(1,1,1,1),title,
		    	TitledBorder.CENTER,
		    	TitledBorder.BELOW_TOP,
		    	font4);
		setBorder(border);
	    }
	}

	private JPanel createTreePanel() {
	    JPanel panel=new JPanel();
	    panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
	    JLabel lbl=new JLabel("学習項目選択");
	    Font font2=new Font("Dialog",Font.PLAIN,win.fontSize2);
	    lbl.setFont(font2);
	    JPanel p=new JPanel();
	    p.add(lbl);
	    panel.add(p);
	    // The tree is built here, which runs setChild and sets existSyokai before answerOption is
	    // called below.
	    win.koutree=new KouTree(win);
	    JScrollPane spane=new JScrollPane(win.koutree);
	    spane.setPreferredSize(new Dimension(win.treeWidth,win.treeHeight));
	    p=new JPanel();
	    p.add(spane);
	    panel.add(p);
	    panel.setBorder(new EtchedBorder());
	    return panel;
	}

	MainPanel(KouWin win) {
	    this.win=win;
	    GridBagLayout gb=new GridBagLayout();
	    GridBagConstraints gc=new GridBagConstraints();
	    setLayout(gb);
	    gc.weightx=1;
	    gb.rowWeights=new double[5];
	    for(int i=0;i<gb.rowWeights.length;i++) {
		gb.rowWeights[i]=1;
	    }

	    gc.anchor=GridBagConstraints.EAST;

	    JPanel tp=createTreePanel();
	    gc.gridx=0;
	    gc.gridy=0;
	    gc.gridwidth=4;
	    gc.gridheight=3;
	    gb.setConstraints(tp,gc);
	    add(tp);

	    gc.anchor=GridBagConstraints.CENTER;

	    Font font1=new Font(Progress.fontName,Font.PLAIN,win.fontSize1);
	    Dimension btnD1=new Dimension(win.btnWidth1,win.btnHeight1);
	    win.btnClear=new JButton("選択クリア");
	    win.btnClear.setPreferredSize(btnD1);
	    win.btnClear.setFont(font1);
	    win.btnClear.addActionListener(win);
	    gc.gridx=4;
	    gc.gridy=0;
	    gc.gridwidth=2;
	    gc.gridheight=1;
	    gb.setConstraints(win.btnClear,gc);
	    add(win.btnClear);

	    Component ans=win.answerOption();
	    if(ans!=null) {
		gc.gridx=4;
		gc.gridy=1;
		gc.gridwidth=2;
		gc.gridheight=2;
		gb.setConstraints(ans,gc);
		add(ans);
	    }

	    Dimension btnD3=new Dimension(win.btnWidth3,win.btnHeight3);
	    Font font3=new Font(Progress.fontName,Font.PLAIN,win.fontSize3);
	    String[] bname={
		"問題","解答","両方",
		"問題","解答","両方",
		"問題","解答","両方"};
		String[] title={"表示","印刷","設定⇒印刷"};
		if(!win.isBitmap) title[0]="開く";
		Color[] pColor={TColor.LBLUE,TColor.LPINK,TColor.LGREEN};
	    // ボタンは3個ずつ1つのパネルにまとめる
	    win.btnFunc=new JButton[bname.length];
	    // All nine buttons are created; at i = 2, 5 and 8 the three just made go into panel j =
	    // i/3, placed at column j*2. Without bitmap data only panel 0, titled "開く", is added, so
	    // buttons 3-8 exist but are not shown.
	    for(int i=0;i<bname.length;i++) {
		win.btnFunc[i]=new JButton(bname[i]);
		win.btnFunc[i].setPreferredSize(btnD3);
		win.btnFunc[i].setFont(font3);
		win.btnFunc[i].addActionListener(win);
		if(i%3==2) {
		    int j=i/3;
		    if(!win.isBitmap&&j!=0) continue;
		    FuncPanel fp=new FuncPanel(this,title[j],win.btnFunc,i-2,pColor[j]);
		    gc.gridx=j*2;
		    gc.gridy=3;
		    gc.gridwidth=2;
		    gc.gridheight=1;
		    gb.setConstraints(fp,gc);
		    add(fp);
		}
	    }

	    Dimension btnD2=new Dimension(win.btnWidth2,win.btnHeight2);
	    win.btnHlp=new JButton("HELP／F1");
	    win.btnHlp.setPreferredSize(btnD2);
	    win.btnHlp.setFont(font3);
	    win.btnHlp.addActionListener(win);
	    gc.gridx=0;
	    gc.gridy=4;
	    gc.gridwidth=1;
	    gc.gridheight=1;
	    gb.setConstraints(win.btnHlp,gc);
	    add(win.btnHlp);

	    win.btnRui=new JButton("類題／F5");
	    // Disabled buttons cannot be clicked, but F5 and F6 still reach the handlers, which check
	    // isEnabled.
	    if(!Progress.ruiExist) win.btnRui.setEnabled(false);
	    win.btnRui.setPreferredSize(btnD2);
	    win.btnRui.setFont(font3);
	    win.btnRui.addActionListener(win);
	    gc.gridx=1;
	    gc.gridy=4;
	    gc.gridwidth=1;
	    gc.gridheight=1;
	    gb.setConstraints(win.btnRui,gc);
	    add(win.btnRui);

	    win.btnBan=new JButton("番号／F6");
	    if(!Progress.banExist) win.btnBan.setEnabled(false);
	    win.btnBan.setPreferredSize(btnD2);
	    win.btnBan.setFont(font3);
	    win.btnBan.addActionListener(win);
	    gc.gridx=2;
	    gc.gridy=4;
	    gc.gridwidth=1;
	    gc.gridheight=1;
	    gb.setConstraints(win.btnBan,gc);
	    add(win.btnBan);

	    win.btnMenu=new JButton("メニュー／F7");
	    win.btnMenu.setPreferredSize(btnD2);
	    win.btnMenu.setFont(font3);
	    // The listener is added only when the top window is enabled; F7 still calls btnMenuClicked
	    // directly, so it repeats the check.
	    if(Progress.topWinEnable) {
		win.btnMenu.addActionListener(win);
	    } else {
		win.btnMenu.setEnabled(false);
	    }
	    gc.gridx=3;
	    gc.gridy=4;
	    gc.gridwidth=1;
	    gc.gridheight=1;
	    gb.setConstraints(win.btnMenu,gc);
	    add(win.btnMenu);

	    win.btnKyou=new JButton("教材選択/F8");
	    win.btnKyou.setPreferredSize(btnD2);
	    win.btnKyou.setFont(font3);
	    win.btnKyou.addActionListener(win);
	    gc.gridx=4;
	    gc.gridy=4;
	    gc.gridwidth=1;
	    gc.gridheight=1;
	    gb.setConstraints(win.btnKyou,gc);
	    add(win.btnKyou);

	    win.btnEsc=new JButton("終了／ESC");
	    win.btnEsc.setPreferredSize(btnD2);
	    win.btnEsc.setFont(font3);
	    win.btnEsc.addActionListener(win);
	    gc.gridx=5;
	    gc.gridy=4;
	    gc.gridwidth=1;
	    gc.gridheight=1;
	    gb.setConstraints(win.btnEsc,gc);
	    add(win.btnEsc);

	    setPreferredSize(new Dimension(win.winWidth,win.winHeight));
	}
    }

    void btnMenuClicked() {
	// Each handler that leaves for another window saves the answer option and the tree state, then
	// opens the next window before disposing of this one.
	if(Progress.topWinEnable) {
	    saveKaitouStat();
	    koutree.save();
	    new TopWin();
	    dispose();
	}
    }

    void btnRuiClicked() {
	if(btnRui.isEnabled()) {
	    saveKaitouStat();
	    koutree.save();
	    new RuiWin();
	    dispose();
	}
    }

    void btnYouClicked() {
	if(btnYou.isEnabled()) {
	    saveKaitouStat();
	    koutree.save();
	    new YouWin();
	    dispose();
	}
    }

    void btnBanClicked() {
	if(btnBan.isEnabled()) {
	    saveKaitouStat();
	    koutree.save();
	    new BanWin();
	    dispose();
	}
    }

    void btnKyouClicked() {
	saveKaitouStat();
	koutree.save();
	new KidouWin();
	dispose();
    }

    boolean isBitmapCodes(byte[][] kouCodes) {
	// Bitmap mode is decided from the first code's first FT_MONDAI value alone: text starting with
	// '#' means bitmap.
	if(kouCodes!=null&&kouCodes.length>0) {
	    DataRecord record=DataRecord.getRecord(kouCodes[0]);
	    int[] findex=record.listFieldIndex(FieldTag.FT_MONDAI);
	    if(findex!=null&&findex.length>0) {
		String mondai=record.getStringIndexed(FieldTag.FT_MONDAI,findex[0]);
		if(mondai!=null&&mondai.trim().charAt(0)=='#') return true;
	    }
	}
	return false;
    }

    DDocParent makeDoc(byte[][] kouCode) {
	DDocParent doc=new DDocParent();
	// Each record becomes its own MonBase with daimon and zenmen set, added in selection order.
	for(int i=0;i<kouCode.length;i++) {
	    DataRecord record=DataRecord.getRecord(kouCode[i]);
	    MonBase mon=new MonBase();
	    mon.daimon=true;
	    mon.zenmen=true;
	    mon.add(record);
	    doc.add(mon);
	}
	return doc;
    }

    /**
     * dispMode 0 collects only problem PDFs, 1 only answer PDFs, 2 both. Only values whose trimmed
     * text starts with '$' count, and the rest of the text is the PDF name. disp shows the PDFs;
     * otherwise they are printed, with settei passed to print.
     */
    void procPDF(byte[][] kouCodes,int dispMode,boolean disp,boolean settei) {
	if(kouCodes!=null) {
	    ArrayList monList=new ArrayList();
	    ArrayList ansList=new ArrayList();
	    HashMap map=new HashMap();
	    for(int i=0;i<kouCodes.length;i++) {
		DataRecord record=DataRecord.getRecord(kouCodes[i]);
		String title=record.getString(FieldTag.FT_KMTITLE);
		if(dispMode!=1) {
		    int[] findex=record.listFieldIndex(FieldTag.FT_MONDAI);
		    if(findex!=null) {
			for(int j=0;j<findex.length;j++) {
			    String mon=record.getStringIndexed(FieldTag.FT_MONDAI,findex[j]);
			    if(mon!=null&&mon.trim().charAt(0)=='$') {
				String pdfname=mon.trim().substring(1);
				monList.add(pdfname);
				// Maps each PDF name to its record's FT_KMTITLE; if two records name the same PDF,
				// the later title wins.
				map.put(pdfname,title);
			    }
			}
		    }
		}
		if(dispMode!=0) {
		    int tag=FieldTag.FT_KAITOU;
		    // With answers-with-commentary selected, answer PDFs come from FT_SYOUKAI instead of
		    // FT_KAITOU.
		    if(chkKaisetsu!=null&&chkKaisetsu.isSelected()) tag=FieldTag.FT_SYOUKAI;
		    int[] findex=record.listFieldIndex(tag);
		    if(findex!=null) {
			for(int j=0;j<findex.length;j++) {
			    String ans=record.getStringIndexed(tag,findex[j]);
			    if(ans!=null&&ans.trim().charAt(0)=='$') {
				String pdfname=ans.trim().substring(1);
				ansList.add(pdfname);
				map.put(pdfname,title);
			    }
			}
		    }
		}
	    }

	    // Problems and answers go to two separate PDFProc runs, problems first.
	    if(monList.size()>0) {
		String[] pdfName=new String[monList.size()];
		monList.toArray(pdfName);
		String[] titles=new String[pdfName.length];
		for(int i=0;i<titles.length;i++) {
		    titles[i]=(String)map.get(pdfName[i]);
		}
		PDFProc proc=new PDFProc(pdfName,titles);
		if(disp) proc.show();
		else proc.print(settei);
	    }
	    if(ansList.size()>0) {
		String[] pdfName=new String[ansList.size()];
		ansList.toArray(pdfName);
		String[] titles=new String[pdfName.length];
		for(int i=0;i<titles.length;i++) {
		    titles[i]=(String)map.get(pdfName[i]);
		}
		PDFProc proc=new PDFProc(pdfName,titles);
		if(disp) proc.show();
		else proc.print(settei);
	    }
	}
    }

    // 0=問題・表示,1=解答・表示,2=問題+答・表示,3=問題・印刷,4=解答・印刷,5=問題+答・印刷,6=問題設定・印刷,7=解答設定・印刷,8=問題解答設定・印刷
    void btnFuncClicked(int index) {
	Koumoku[] list=koutree.getSelectedKoumoku();
	if(list.length==0) {
	    JOptionPane.showMessageDialog(this,"項目を選択して下さい。");
	    return;
	}
	// The selected items' codes, in tree order, are what both the bitmap and the PDF path work
	// from.
	byte[][] kouCodes=new byte[list.length][];
	for(int i=0;i<list.length;i++) {
	    kouCodes[i]=list[i].code;
	}

	DDocParent doc=null;
	if(isBitmap) {
	    doc=makeDoc(kouCodes);
	    if(doc==null) {
		JOptionPane.showMessageDialog(this,"対象となる問題がありません");
		return;
	    }
	}

	// Set before every branch so the display and print code see the current answer option.
	Progress.showSyokai=chkKaisetsu!=null&&chkKaisetsu.isSelected();
	int dispMode;	// 表示モード: 0=問題,1=解答,2=両方
	// The column of the button gives the mode: e.g. index 7 (設定⇒印刷, 解答) gives 7%3 = 1, answers
	// only.
	if(index%3==0) dispMode=0;
	else if(index%3==1) dispMode=1;
	else dispMode=2;

	switch(index) {
	case 0:case 1:case 2:	// 画面表示
	    if(doc!=null) {
		// Only bitmap display leaves this window, so only this path saves state and disposes; the
		// PDF display path stays open and repaints the tree.
		Progress.setPrevWin(Progress.WIN_KOU);
		saveKaitouStat();
		koutree.save();
		setWaitCursor();
		Progress.pushDoc(doc);
		new DispWin(dispMode);
		dispose();
	    } else {
	    	procPDF(kouCodes,dispMode,true,false);
		koutree.repaint();
	    }
	    break;
	case 3:case 4:case 5:	// 印刷
	    if(doc!=null) {
		// Printing pushes the document, prints it from this window and pops it again; index 4 sets
		// the fourth flag for answers, index 5 the fifth for both.
		Progress.pushDoc(doc);
		if(index==3) {
		    PDoc.print(false,Progress.tate,false,false,false,this);
		} else if(index==4) {
		    PDoc.print(false,Progress.tate,false,true,false,this);
		} else {
		    PDoc.print(false,Progress.tate,false,false,true,this);
		}
		Progress.popDoc();
	    } else {
	    	procPDF(kouCodes,dispMode,false,false);
	    }
	    break;
	case 6:case 7:case 8:	// 設定⇒印刷
	    if(doc!=null) {
		Progress.pushDoc(doc);
		if(index==6) {
		    // The same three cases as plain printing, with the first flag true for the
		    // set-up-then-print variant.
		    PDoc.print(true,Progress.tate,false,false,false,this);
		} else if(index==7) {
		    PDoc.print(true,Progress.tate,false,true,false,this);
		} else {
		    PDoc.print(true,Progress.tate,false,false,true,this);
		}
		Progress.popDoc();
	    } else {
	    	procPDF(kouCodes,dispMode,false,true);
	    }
	    break;
	}
    }

    protected void btnEscClicked() {
	// State is saved to the log before the program ends, just as when moving to another window.
	saveKaitouStat();
	koutree.save();
	KidouWin.endTrep();
    }
}
