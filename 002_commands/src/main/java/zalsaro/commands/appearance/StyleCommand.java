/*
 * Runs one of several appearance commands, chosen by the integer mode given to the constructor: it
 * can create a layer, edit the selected color, linetype or font definition, edit the display's
 * foreground or background color, or switch to a fixed white or black scheme. For the five dialog
 * modes, start builds a modal dialog. The panel initializer for the mode copies the current values
 * into a scratch object (colorEdit, linetypeEdit or fontEdit) and creates a PreviewPanel that
 * draws that object. The same instance listens to every control, so actionPerformed, stateChanged,
 * the document callbacks and valueChanged all write control values into the scratch object and
 * refresh the preview. When OK validates everything, the dialog hides and start resumes after
 * setVisible. The scratch values then either go into the display parameters or become a named
 * definition through defineStyle's redefine-or-name prompts.
 */
package zalsaro.commands.appearance;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import zalsaro.commands.messages.Messages;
import zalsaro.common.gui.Form;
import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_NttProperty;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Command;
import zalsaro.zalsaro.tools.E_Control;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * コマンド名 属性
 *
 */
public class StyleCommand extends E_Command implements ActionListener, ChangeListener, DocumentListener, ListSelectionListener {
    //セレクト中のコマンド
    private int mode;
    //ダイアログ
    private JDialog dialog;
    //プレビュー
    private PreviewPanel preview;
    //色変更・・・赤フィールド
    private JTextField redField;
    //色変更・・・緑フィールド
    private JTextField greenField;
    //色変更・・・青フィールド
    private JTextField blueField;
    //色変更・・・赤スライダー
    private JSlider redSlider;
    //色変更・・・緑スライダー
    private JSlider greenSlider;
    //色変更・・・青スライダー
    private JSlider blueSlider;
    
    //線種・書体変更・・・幅／サイズフィールド
    private JTextField widthField;
    //線種・書体変更・・・定義済みの幅／サイズを使う
    private JCheckBox predefinedCheck;
    //線種変更・・・単位ドロップダウン
    private JComboBox unitCombo;
    //線種変更・・・線種パターンドロップダウン
    private JComboBox dashCombo;
    //線種変更・・・キャップドロップダウン
    private JComboBox capCombo;
    //線種変更・・・接合部ドロップダウン
    private JComboBox joinCombo;
    //線種・書体変更・・・定義済みの幅／サイズを編集
    private JButton editWidthButton;
    //線種変更・・・プレビュー
    private JButton previewButton;
    
    //書体変更・・・ファミリリスト
    private JList familyList;
    //書体変更・・・太字
    private JCheckBox boldCheck;
    //書体変更・・・傾斜
    private JCheckBox italicCheck;
    //書体変更・・・見本テキスト
    private JTextField sampleField;

    // OK
    private JButton okButton;
    
    // キャンセル
    private JButton cancelButton;
    
    // OKで確定されたフラグ
    private boolean confirmed;
    
    // 色定義・・・スライダーからの変更中フラグ
    private boolean fromSlider;
    
    // 色定義・・・スライダー更新中フラグ
    private boolean updatingSliders;
    
    // 色定義編集
    private E_NttColor colorEdit;
    
    // 線種定義編集
    private E_Linetype linetypeEdit;
    
    //書体定義編集
    private E_TextFont fontEdit;
    
    //ユニットデータ
    private static final String[] UNIT_NAMES = {
        Messages.getMessage("LINETYPE_UNIT_DU"),
        Messages.getMessage("LINETYPE_UNIT_PX")
    };
    
    //線種パターンデータ
    private static final String[] DASH_NAMES = {
        Messages.getMessage("LINETYPE_NONE"),
        E_Linetype.DASH.getDashPattern(),
        E_Linetype.DOT.getDashPattern(),
        E_Linetype.DASH_DOT.getDashPattern(),
        E_Linetype.DASH_DOT_DOT.getDashPattern()
    };
    
    //キャップ
    private static final String[] CAP_NAMES = {
        Messages.getMessage("LINETYPE_CAP_BUTT"),
        Messages.getMessage("LINETYPE_CAP_ROUND"),
        Messages.getMessage("LINETYPE_CAP_SQUARE")
    };
    
    //接合部データ
    private static final String[] JOIN_NAMES = {
        Messages.getMessage("LINETYPE_JOIN_MITER"),
        Messages.getMessage("LINETYPE_JOIN_ROUND"),
        Messages.getMessage("LINETYPE_JOIN_BEVEL")
    };
    
    /** レイヤコマンド */
    public static final int LAYER = 0;
    /** 色コマンド */
    public static final int COLOR = 1;
    /** 線種コマンド */
    public static final int LINETYPE = 2;
    /** 書体コマンド */
    public static final int FONT = 3;
    /** 前景色 */
    public static final int FOREGROUND = 4;
    /** 背景色 */
    public static final int BACKGROUND = 5;
    /** 白背景 */
    public static final int WHITE_BACKGROUND = 6;
    /** 黒背景 */
    public static final int BLACK_BACKGROUND = 7;

    /**
     * 属性コマンド
     * 
     * @param mode コマンドの種類
     */
    public StyleCommand(int mode) {
        // The first flag passed up is true only for WHITE_BACKGROUND, BLACK_BACKGROUND and any
        // larger mode. The third is true only for LAYER, COLOR, LINETYPE and FONT. The second is
        // always false.
        super(mode >= WHITE_BACKGROUND ? true : false, false, mode < FOREGROUND ? true : false);
        this.mode = mode;
        // Both slider guard flags start cleared. stateChanged and readColorFields raise each one
        // only around a single update and lower it again, so between events both are false.
        this.updatingSliders = false;
        this.fromSlider = false;
    }

    /**
     * 各コマンドの実行
     * 
     * @param desk デスクトップ
     * @param control フロントエンド
     * @param display スクリーン
     */
    @Override
    public void start(E_Desk desk, E_Control control, E_Display display) {
        // Modes 0 to 5 are listed here. Every other value, including WHITE_BACKGROUND and
        // BLACK_BACKGROUND, falls to the default branch that sets fixed colors.
        switch (this.mode) {
            case LAYER:
                //レイヤ・・・処理
                createLayer(control, desk.getItems());
                break;
            case COLOR:
            case LINETYPE:
            case FONT:
            case FOREGROUND:
            case BACKGROUND:
                //ダイアログ
                this.dialog = Form.createJDialog(control.getParentComponent(), null, null, 59, 29);
                //モーダル
                this.dialog.setModal(true);
                //パネル
                JPanel panel = new JPanel();
                //フォーム
                Form form = new Form();
                //アイテムズ
                E_Items items = desk.getItems();
                //パラメータ
                E_Parameters parameters = display.getParameters();
                // Each initializer sets the dialog title, lays out its controls in the form,
                // creates the scratch edit object and assigns this.preview. Code later in start
                // and in every listener relies on that preview existing.
                switch (this.mode) {
                    case COLOR:
                        //色・・・初期化
                        initColorPanel(panel, form, items, parameters, null, null);
                        break;
                    case LINETYPE:
                        //線種・・・初期化
                        initLinetypePanel(panel, form, items, parameters);
                        break;
                    case FONT:
                        //書体・・・初期化
                        initFontPanel(panel, form, items, parameters);
                        break;
                    // Only the foreground and background modes pass the current display colors,
                    // wrapped as Color objects from their packed RGB ints. PreviewPanel then
                    // paints with them instead of white on black.
                    default:
                        //前景色・背景色・・・初期化
                        initColorPanel(panel, form, items, parameters, new Color(parameters.getForeground()), new Color(parameters.getBackground()));
                        break;
                }
                //OKボタン
                this.okButton =         (JButton)form.add(42, 2, 9,        1, new JButton(Messages.getMessage("OK")),     -1);
                //OK・・・変更監視
                this.okButton.addActionListener(this);
                //キャンセル
                this.cancelButton = (JButton)form.add(42, 4, 9,        1, new JButton(Messages.getMessage("CANCEL")), -1);
                //キャンセル・・・変更監視
                this.cancelButton.addActionListener(this);
                //ダイアログ・・・デフォルトボタン
                Form.setDefaultButton(this.dialog, this.okButton);
                //ダイアログ・・・クローズ
                Form.setEscapeButton( this.dialog, this.cancelButton);
                // The control panel goes to the top of the dialog. The preview is added without a
                // constraint, which a border layout places in the center, so it takes the
                // remaining space.
                this.dialog.add(new JScrollPane(panel), BorderLayout.NORTH);
                this.dialog.add(this.preview);
                // Cleared before showing, so a close that does not come through a successful OK
                // press leaves it false and nothing is applied. Only the OK branch of
                // actionPerformed sets it true.
                this.confirmed = false;
                //表示（閉じられるまで待つ）
                this.dialog.setVisible(true);
                //ダイアログの破棄
                this.dialog.dispose();
                // setVisible on a modal dialog blocks until actionPerformed hides it. By here,
                // confirmed reflects the last OK press, and the scratch object holds values that
                // passed validation.
                if (this.confirmed) {
                    switch (this.mode) {
                        // Foreground and background edits go straight into the display parameters
                        // as the scratch color's RGB. No named definition is created for them.
                        case FOREGROUND:
                            //前景色
                            parameters.setForeground(this.colorEdit.getRgb());
                            break;
                        case BACKGROUND:
                            //背景色
                            parameters.setBackground(this.colorEdit.getRgb());
                            break;
                        // COLOR, LINETYPE and FONT hand their scratch object to defineStyle. The
                        // user can still abandon the change at its name prompt.
                        default:
                            //色・線種・書体　定義
                            defineStyle(control, display, items);
                            break;
                    }
                }
                break;
            // Reached for WHITE_BACKGROUND, BLACK_BACKGROUND and any unlisted mode. Only
            // WHITE_BACKGROUND gets a white background, so every other mode here ends with white
            // on black.
            default:
                //パラメータ
                E_Parameters parameters2 = display.getParameters();
                //白
                final int COLOR_WHITE = 0xFFFFFF;
                //黒
                final int COLOR_BLACK = 0x000000;
                //白背景かどうか
                boolean whiteBackground = (this.mode == WHITE_BACKGROUND);
                //背景色
                parameters2.setBackground(whiteBackground ? COLOR_WHITE : COLOR_BLACK);
                //前景色
                parameters2.setForeground(whiteBackground ? COLOR_BLACK : COLOR_WHITE);
                break;
        }
    }

    /**
     * レイヤの作成
     * 
     * @param control フロントエンド
     * @param items アイテムズ
     */
    private void createLayer(E_Control control, E_Items items) {
        //レイヤの名前を入力
        String name = control.inputString(true, Messages.getMessage("LAYER_NAME"), null);
        // inputString gives null when the prompt is cancelled; nothing is created then.
        if (name == null) {
            //キャンセル
            return;
        }
        //レイヤ・・・レイヤ名
        E_NttLayer layer = items.getNttLayer(name);
        // Layer names must be unique. An existing layer with this name only produces a message; it
        // is not selected.
        if (layer != null) {
            //既に存在します
            control.setText(Messages.getMessage("LAYER_EXIST", layer.getName()));
            return;
        }
        //新しいレイヤ
        layer = new E_NttLayer(name);
        // The new layer is added to the items before it is selected, so the selection always
        // refers to a layer the items already hold.
        items.add(layer);
        items.setSelectedNttLayer(layer);
        control.setText(Messages.getMessage("LAYER_CREATED", layer.getName()));
    }

    /** 
     * 色・線種・書体　定義
     * 
     * @param control フロントエンド
     * @param display スクリーン
     * @param items アイテムズ
     */
    private void defineStyle(E_Control control, E_Display display, E_Items items) {
        //メッセージ
        String message;
        //プロパティ
        E_NttProperty property = null;
        // property starts as the current selection for the mode. It is the definition offered for
        // redefinition on the first pass of the loop below.
        switch (this.mode) {
            case COLOR:
                //色
                property = items.getSelectedNttColor();
                break;
            case LINETYPE:
                //線種
                property = items.getSelectedLinetype();
                break;
            default:
                //書体
                property = items.getSelectedTextFont();
                break;
        }
        //再定義の確認を行うフラグ
        boolean retry = true;
        // Each pass either asks whether to redefine property or, after an error, goes straight to
        // the name prompt. A yes redefines property. A no asks for a name: an existing name loops
        // back to ask about redefining that definition, and an unknown name creates a new one.
        // Example: selected color "A", answer no, type "B", which exists; the next pass asks
        // whether to redefine "B".
        for (;;) {
            //名前
            String name;
            // Breaking out of this labeled block with property non-null skips creation and goes to
            // redefinition. Leaving it with property null means a new definition must be made
            // under name.
            nameInput: {
                // retry is false only when the previous redefinition threw. It is reset at once so
                // later passes ask again, and name is assigned by the prompt below.
                if (!retry) {
                    //エラーの後・・・確認せずに名前の入力へ
                    retry = true;
                } else {
                    //現在の名前
                    name = property.getName();
                    switch (this.mode) {
                        case COLOR:
                            //色の再定義の確認
                            message = Messages.getMessage("COLOR_REDEFINE_QUESTION", name);
                            break;
                        case LINETYPE:
                            //線種の再定義の確認
                            message = Messages.getMessage("LINETYPE_REDEFINE_QUESTION", name);
                            break;
                        default:
                            //書体の再定義の確認
                            message = Messages.getMessage("FONT_REDEFINE_QUESTION", name);
                            break;
                    }
                    // A yes keeps property unchanged and jumps past the name prompt straight to
                    // redefinition.
                    if (control.inputYesNo(message)) {
                        //このまま再定義する
                        break nameInput;
                    }
                }
                // The name prompt is prefilled with the toString text of the scratch object for
                // the mode.
                switch (this.mode) {
                    case COLOR:
                        //色の名前
                        message = Messages.getMessage("COLOR_NAME");
                        name = this.colorEdit.toString();
                        break;
                    case LINETYPE:
                        //線種の名前
                        message = Messages.getMessage("LINETYPE_NAME");
                        name = this.linetypeEdit.toString();
                        break;
                    default:
                        //書体の名前
                        message = Messages.getMessage("FONT_NAME");
                        name = this.fontEdit.toString();
                        break;
                }
                //名前の入力（デフォルトは編集中の内容）
                name = control.inputString(true, message, name);
                // A cancelled name prompt abandons the whole definition. The edited values are
                // dropped and no result message is shown.
                if (name == null) {
                    return;
                }
                // The typed name is looked up among existing definitions of this kind. The result
                // replaces property, so the earlier selection is no longer the target.
                switch (this.mode) {
                    case COLOR:
                        //色 ・・・色名で検索
                        property = items.getNttColor(name);
                        break;
                    case LINETYPE:
                        //線種・・・線種名で検索
                        property = items.getLinetype(name);
                        break;
                    default:
                        //書体・・・書体名で検索
                        property = items.getTextFont(name);
                        break;
                }
                // Found: go back to the top, where retry is true, and ask whether that definition
                // should be redefined rather than adding a second one with the same name.
                if (property != null) {
                    //既存の名前・・・再定義の確認へ
                    continue;
                }
            }
            // property is null only after a name prompt whose name matched nothing, so name holds
            // that typed name here.
            if (property == null) {
                //存在しない・・・新規作成
                switch (this.mode) {
                    // New definitions copy every value out of the scratch object under the typed
                    // name. The scratch object itself, named "_", is never added to the items.
                    case COLOR:
                        //新規・・・色
                        property = new E_NttColor(name, this.colorEdit.getRgb());
                        //色を作成しました
                        message = Messages.getMessage("COLOR_CREATED", property.getName());
                        break;
                    case LINETYPE:
                        //新規・・・線種
                        property = new E_Linetype(name, this.linetypeEdit.getUnit(), this.linetypeEdit.getWidth(), this.linetypeEdit.isUsePredefinedWidth(), this.linetypeEdit.getCap(), this.linetypeEdit.getJoin(), this.linetypeEdit.getDashPattern());
                        //線種を作成しました
                        message = Messages.getMessage("LINETYPE_CREATED", property.getName());
                        break;
                    default:
                        //新規・・・書体
                        property = new E_TextFont(name, this.fontEdit.getFamily(), this.fontEdit.getSize(), this.fontEdit.isUsePredefinedSize(), this.fontEdit.getStyle());
                        //書体を作成しました
                        message = Messages.getMessage("FONT_CREATED", property.getName());
                        break;
                }
                // Adding ends the loop at once. A new definition skips the redefinition block
                // below, including its display repaint.
                items.add(property);
                break;
            }
            // Redefinition changes the existing definition in place. An exception from any setter
            // is caught below and sends the user back to the name prompt.
            try {
                switch (this.mode) {
                    case COLOR:
                        //色・・・色の変更
                        ((E_NttColor)property).setRgb(this.colorEdit.getRgb());
                        //色を再定義しました
                        message = Messages.getMessage("COLOR_REDEFINED", property.getName());
                        break;
                    // Linetype attributes are copied one setter at a time. If a later setter
                    // throws, the ones before it have already changed the definition.
                    case LINETYPE:
                        //線種・・・単位
                        ((E_Linetype)property).setUnit(this.linetypeEdit.getUnit());
                        //線種・・・幅
                        ((E_Linetype)property).setWidth(this.linetypeEdit.getWidth());
                        //線種・・・定義済みの幅の使用
                        ((E_Linetype)property).setUsePredefinedWidth(this.linetypeEdit.isUsePredefinedWidth());
                        //線種・・・CAP
                        ((E_Linetype)property).setCap(this.linetypeEdit.getCap());
                        //線種・・・JOIN
                        ((E_Linetype)property).setJoin(this.linetypeEdit.getJoin());
                        //線種・・・線種パターン
                        ((E_Linetype)property).setDashPattern(this.linetypeEdit.getDashPattern());
                        //線種を再定義しました
                        message = Messages.getMessage("LINETYPE_REDEFINED", property.getName());
                        break;
                    default:
                        //書体・・・ファミリ
                        ((E_TextFont)property).setFamily(this.fontEdit.getFamily());
                        //書体・・・サイズ
                        ((E_TextFont)property).setSize(this.fontEdit.getSize());
                        //書体・・・定義済みのサイズの使用
                        ((E_TextFont)property).setUsePredefinedSize(this.fontEdit.isUsePredefinedSize());
                        //書体・・・スタイル
                        ((E_TextFont)property).setStyle(this.fontEdit.getStyle());
                        //書体を再定義しました
                        message = Messages.getMessage("FONT_REDEFINED", property.getName());
                        break;
                }
                // Repaint runs only after all setters succeed, so the display shows the redefined
                // values.
                display.repaint();
            } catch (Exception ex) {
                //エラーを表示して名前の入力からやり直す
                JOptionPane.showMessageDialog(control.getParentComponent(), ex.getMessage());
                // retry false makes the next pass skip the redefinition question and go directly
                // to the name prompt, where another name can be chosen.
                retry = false;
                continue;
            }
            // Redefinition succeeded, so leave the loop.
            break;
        }
        // Whether it was created or redefined, property becomes the selected definition of its
        // kind before the result message is shown.
        switch (this.mode) {
            case COLOR:
                //色・・・選択
                items.setSelectedNttColor((E_NttColor)property);
                break;
            case LINETYPE:
                //線種・・・選択
                items.setSelectedLinetype((E_Linetype)property);
                break;
            default:
                //書体・・・選択
                items.setSelectedTextFont((E_TextFont)property);
                break;
        }
        // message here always holds the created or redefined text. Both paths that leave the loop
        // assign it last, overwriting the earlier question strings.
        control.setText(message);
    }
    
    /** 
     * 画面・・・色編集
     * 
     * @param panel パネル
     * @param form フォーム
     * @param items アイテムズ
     * @param parameters パラメータ
     * @param foreground 前景色
     * @param background 背景色
     */
    private void initColorPanel(JPanel panel, Form form, E_Items items, E_Parameters parameters, Color foreground, Color background) {
        //表題
        String headString;
        // The chosen title is also handed to PreviewPanel as its sample string, so the color
        // preview draws the title as its text.
        switch (this.mode) {
            case FOREGROUND:
                //編集 色・・・前景
                headString = Messages.getMessage("COLOR_TITLE_FG");
                break;
            case BACKGROUND:
                //編集 色・・・背景
                headString = Messages.getMessage("COLOR_TITLE_BG");
                break;
            default:
                //編集 色
                headString = Messages.getMessage("COLOR_TITLE");
                break;
        }
        this.dialog.setTitle(headString);
        
        //編集の内容
        this.colorEdit = new E_NttColor("_", 0);
        // FOREGROUND and BACKGROUND start from the colors start passed in, which are non-null only
        // in those modes. COLOR starts from the selected color definition.
        switch (this.mode) {
            case FOREGROUND:
                //前景・・・現在の色
                this.colorEdit.setRgb(foreground.getRGB());
                break;
            case BACKGROUND:
                //背景・・・現在の色
                this.colorEdit.setRgb(background.getRGB());
                break;
            default:
                //--現在の色
                E_NttColor nttColor = items.getSelectedNttColor();
                this.colorEdit.setRgb(nttColor.getRgb());
                break;
        }
        //色・・・プレビュー
        this.preview = new PreviewPanel(parameters, foreground, background, this.colorEdit, headString);
        //フォームの初期化
        form.initJPanel(51, 8, panel);
        //色・・・赤ラベル
        form.add(2, 3, 9, 1, new JLabel(Messages.getMessage("COLOR_RED")), -1);
        //色・・・赤フィールド
        this.redField = (JTextField)form.add(12, 3, 5, 1, new JTextField("0"), -1);
        //赤スライダー
        this.redSlider = (JSlider)form.add(18, 3, 21, 1, new JSlider(0, 255, 0), -1);
        //スライダー・・・変更監視
        this.redSlider.addChangeListener(this);
        //緑ラベル
        form.add(2, 5, 9, 1, new JLabel(Messages.getMessage("COLOR_GREEN")), -1);
        //色・・・緑フィールド
        this.greenField = (JTextField)form.add(12, 5, 5, 1, new JTextField("0"), -1);
        //緑スライダー
        this.greenSlider = (JSlider)form.add(18, 5, 21, 1, new JSlider(0, 255, 0), -1);
        //スライダー・・・変更監視
        this.greenSlider.addChangeListener(this);
        //青ラベル
        form.add(2, 7, 9, 1, new JLabel(Messages.getMessage("COLOR_BLUE")), -1);
        //色・・・青フィールド
        this.blueField = (JTextField)form.add(12, 7, 5, 1, new JTextField("0"), -1);
        //青スライダー
        this.blueSlider = (JSlider)form.add(18, 7, 21, 1, new JSlider(0, 255, 0), -1);
        //スライダー・・・変更監視
        this.blueSlider.addChangeListener(this);
        
        //スライダーに現在色を設定
        this.redSlider.setValue(this.colorEdit.getR());
        this.greenSlider.setValue(this.colorEdit.getG());
        this.blueSlider.setValue(this.colorEdit.getB());
        
        //フィールド・・・変更監視
        this.redField.getDocument().addDocumentListener(this);
        this.greenField.getDocument().addDocumentListener(this);
        this.blueField.getDocument().addDocumentListener(this);
    }

    /** 
     * 画面・・・線種編集
     * 
     * @param panel パネル
     * @param form フォーム
     * @param items アイテムズ
     * @param parameters パラメータ
     */
    private void initLinetypePanel(JPanel panel, Form form, E_Items items, E_Parameters parameters) {
        //編集線種
        this.dialog.setTitle(Messages.getMessage("LINETYPE_TITLE"));
        //選択中の線種
        E_Linetype linetypeSelect = items.getSelectedLinetype();
        //選択された線種の複製
        this.linetypeEdit = new E_Linetype("_", linetypeSelect.getUnit(), linetypeSelect.getWidth(), linetypeSelect.isUsePredefinedWidth(), linetypeSelect.getCap(), linetypeSelect.getJoin(), linetypeSelect.getDashPattern());
        //プレビュー・・・内容
        this.preview = new PreviewPanel(parameters, null, null,this.linetypeEdit, null);
        
        
        
        /*
         * コンポーネント
         */
        //フィールド・・・＜線種の幅＞
        this.widthField = new JTextField();
        // Shows the current width as Double.toString text; for example, 2 becomes "2.0". The field
        // is filled before its document listener is added, so this does not call applyLinetype.
        String widthValue = Double.toString(linetypeSelect.getWidth());
        //現在の幅を設定します
        this.widthField.setText(widthValue);
        //監視・・・テキストフィールドの
        this.widthField.getDocument().addDocumentListener(this);
        //ドロップダウン・・・単位
        this.unitCombo = new JComboBox(UNIT_NAMES);
        //表示単位を選択する
        this.unitCombo.setSelectedIndex(linetypeSelect.getUnit());
        //単位・・・変更監視
        this.unitCombo.addActionListener(this);
        //線種・・・ドロップダウン
        this.dashCombo = new JComboBox(DASH_NAMES);
        //編集可能
        this.dashCombo.setEditable(true);
        //線種パターン
        String dashPattern = linetypeSelect.getDashPattern();
        // A null pattern leaves the first entry selected, which is the "none" label; applyLinetype
        // maps that label back to null. Because the combo is editable, a stored pattern that is
        // not in the list still becomes the selected text.
        if (dashPattern != null) {
            //選択項目
            this.dashCombo.setSelectedItem(dashPattern);
        }
        //線種・・・変更監視
        this.dashCombo.addActionListener(this);
        //キャップ・・・ドロップダウン
        this.capCombo = new JComboBox(CAP_NAMES);
        // Cap values 1 and 2 select the entry with the same index. Any other value leaves the
        // first entry selected. The action listener is added afterwards, so this initial selection
        // does not call applyLinetype.
        switch (linetypeSelect.getCap()) {
            case 1:
                this.capCombo.setSelectedIndex(1);
                break;
            case 2:
                this.capCombo.setSelectedIndex(2);
                break;
        }
        //キャップ・・・変更監視
        this.capCombo.addActionListener(this);
        //JOIN・・・ドロップダウン
        this.joinCombo = new JComboBox(JOIN_NAMES);
        // Same mapping as the cap: join 1 and 2 select their entries, and anything else stays on
        // the first.
        switch (linetypeSelect.getJoin()) {
            case 1:
                this.joinCombo.setSelectedIndex(1);
                break;
            case 2:
                this.joinCombo.setSelectedIndex(2);
                break;
        }
        //JOIN・・・変更監視
        this.joinCombo.addActionListener(this);
        
        
        /*
         * コンポーネント・・・レイアウト
         */
        //フォームの初期化
        form.initJPanel(51, 11 ,panel);
        //「線種の幅」の名前
        form.add(2, 2, 19, 1,
                    new JLabel(Messages.getMessage("LINETYPE_WIDTH")), -1);
        //幅・・・フィールド
        form.add(22, 2, 9, 1,
                    this.widthField, -1);
        //単位・・・ドロップダウン
        form.add(31, 2, 9, 1,
                    this.unitCombo, -1);
        //定義済みの幅を使う
        this.predefinedCheck = (JCheckBox)form.add(2, 4, 19, 1,
                    new JCheckBox(Messages.getMessage("LINETYPE_WIDTH_PREDEFINED"), linetypeSelect.isUsePredefinedWidth()), -1);
        //変更監視
        this.predefinedCheck.addActionListener(this);
        //編集・・・編集ボタン
        this.editWidthButton = (JButton)form.add(22, 4, 9, 1,
                    new JButton(Messages.getMessage("EDIT")), -1);
        //変更監視
        this.editWidthButton.addActionListener(this);
        //名　”線種”
        form.add(2, 6, 11, 1,
                    new JLabel(Messages.getMessage("LINETYPE_DASH")), -1);
        //フィールド・・・線種
        form.add(14, 6, 17, 1,
                    this.dashCombo, -1);
        //ボタン・・・プレビュー
        this.previewButton = (JButton)form.add(32, 6, 9, 1,
                    new JButton(Messages.getMessage("PREVIEW")), -1);
        //変更監視
        this.previewButton.addActionListener(this);
        //キャップ・・・ラベル
        form.add(2, 8, 19, 1,
                    new JLabel(Messages.getMessage("LINETYPE_CAP")), -1);
        //キャップ・・・ドロップダウン
        form.add(2, 10, 19, 1,
                    this.capCombo, -1);
        //接合部・・・ラベル
        form.add(22, 8, 19, 1,
                    new JLabel(Messages.getMessage("LINETYPE_JOIN")), -1);
        //接合部・・・ドロップダウン
        form.add(22, 10, 19, 1,
                    this.joinCombo, -1);

    }

    /** 
     * 画面・・・書体編集
     * 
     * @param panel パネル
     * @param form フォーム
     * @param items アイテムズ
     * @param parameters パラメータ
     */
    private void initFontPanel(JPanel panel, Form form, E_Items items, E_Parameters parameters) {
        //”書体の編集”の名前
        this.dialog.setTitle(Messages.getMessage("FONT_TITLE"));
        //選択された書体を取得
        E_TextFont fontSelect = items.getSelectedTextFont();
        //編集書体
        this.fontEdit = new E_TextFont("_", fontSelect.getFamily(), fontSelect.getSize(), fontSelect.isUsePredefinedSize(), fontSelect.getStyle());
        //プレビュー・・・内容
        String sampleString = "The quick brown fox jumps over the lazy dog.";
        //プレビュー・・・内容
        this.preview = new PreviewPanel(parameters, null, null, this.fontEdit, sampleString);


        
        
        /*
         *  コンポーネント
         */
        //フィールド・・・書体サイズ
        this.widthField = new JTextField();
        //現在の書体・・・サイズ
        String sizeValue = Double.toString(fontSelect.getSize());
        //テキストエディタ・・・サイズ
        this.widthField.setText(sizeValue);
        //テキストフィールド・・・監視変更
        this.widthField.getDocument().addDocumentListener(this);
        /* 書体・・・ファミリリスト
         * ーーーーー
         */
        //ファミリ・・・指定されている
        String family = fontSelect.getFamily();
        //ファミリ・・・デフォルト
        Object[] fontFamily = {Messages.getMessage("FONT_FAMILY_DEFAULT")};
        //利用可能なファミリ名
        String[] nameSelect = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        //選択番号
        int selectIndex = 0;
        // Position 0 of the list holds the default entry, so a family found at nameSelect[i] sits
        // at list index i + 1. For example, a stored "serif" matching "Serif" at i = 3 selects
        // index 4. A null or unmatched family keeps index 0, and if several names match ignoring
        // case, the last one wins.
        for (int i = 0; i < nameSelect.length; i++) {
            fontFamily = XArrays.add(fontFamily, nameSelect[i]);
            //名前の確認
            if ((family != null) && (family.compareToIgnoreCase(nameSelect[i]) == 0)) {
                //選択された状態にする
                selectIndex = i + 1;
            }
        }
        //リスト ボックス・・・ファミリ
        this.familyList = new JList(fontFamily);
        //パネル
        JScrollPane familyPane = new JScrollPane(this.familyList);
        //単一
        this.familyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        //選択項目
        this.familyList.setSelectedIndex(selectIndex);
        //選択されたファミリー・・・可視性
        this.familyList.ensureIndexIsVisible(selectIndex);
        //リスト・・・選択されたリスナー
        this.familyList.addListSelectionListener(this);
        /*-------------
         * サンプル・テキスト
         */
        //フィールド・・・見本テキスト
        this.sampleField = new JTextField(this.preview.sampleText.getValue());
        //プレビュー・・・変更監視
        this.sampleField.getDocument().addDocumentListener(this);
        
        
        /*---------
         * フォーム
         */
        //フォームの初期化
        form.initJPanel(51, 11, panel);
        //レイブル “サイズ”
        form.add(2, 2, 19, 1, new JLabel(Messages.getMessage("FONT_SIZE")), -1);
        //ボックス・・・＜文字サイズ＞
        form.add(22, 2, 9, 1, this.widthField, -1);
        //事前定義・・・サイズ
        this.predefinedCheck = (JCheckBox)form.add(2, 4, 19, 1, new JCheckBox(Messages.getMessage("FONT_SIZE_PREDEFINED"), fontSelect.isUsePredefinedSize()), -1);
        //監視・・・変更
        this.predefinedCheck.addActionListener(this);
        //ボタン・・・編集
        this.editWidthButton = (JButton)form.add(22, 4, 9, 1, new JButton(Messages.getMessage("EDIT")), -1);
        //変更監視
        this.editWidthButton.addActionListener(this);
        //ファミリ・・・スクロール
        form.add(2, 6, 9, 1, new JLabel(Messages.getMessage("FONT_FAMILY")), -1);
        // The family list spans five grid rows inside its scroll pane. Its selection is set before
        // the listener is added, so the initial choice does not call valueChanged.
        form.add(12, 6, 19, 5, familyPane, -1);
        //スタイル
        byte style = fontSelect.getStyle();
        //太字・チェックボックス
        this.boldCheck = (JCheckBox)form.add(32, 6, 9, 1, new JCheckBox(Messages.getMessage("FONT_BOLD"), ((style & Font.BOLD) != 0)), -1);
        // The bold and italic boxes start from the stored style bits: Font.BOLD is 1 and
        // Font.ITALIC is 2.
        this.boldCheck.addActionListener(this);
        //傾斜・チェックボックス
        this.italicCheck = (JCheckBox)form.add(32, 8, 9, 1, new JCheckBox(Messages.getMessage("FONT_ITALIC"), ((style & Font.ITALIC) != 0)), -1);
        this.italicCheck.addActionListener(this);
        
        /* ーーーーーーーー
         * プレビュー
         */
        form.add(32, 10, 19, 1, this.sampleField, -1);
    }

    /**
     * ボタンが押下された
     * 
     * @param e 押下された
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        //イベントの発生元
        Object source = e.getSource();
        // The preview button appears only in linetype mode. It just repaints with whatever
        // linetypeEdit currently holds.
        if (source == this.previewButton) {
            //再描画
            this.preview.repaint();
        } else if (source == this.okButton) {
            // OK re-reads every control with error reporting on: readColorFields(false), or an
            // apply method with a null source. A false result keeps the dialog open with focus on
            // the bad field, so start stays blocked.
            switch (this.mode) {
                case COLOR:
                case FOREGROUND:
                case BACKGROUND:
                    this.confirmed = readColorFields(false);
                    break;
                case LINETYPE:
                    this.confirmed = applyLinetype(null);
                    break;
                case FONT:
                    this.confirmed = applyFont(null);
                    break;
                default:
                    // start builds the dialog only for the modes listed above, so this branch is
                    // not reached through it.
                    this.confirmed = true;
                    break;
            }
            if (this.confirmed) {
                this.dialog.setVisible(false);
            }
        } else if (source == this.cancelButton) {
            // Cancel hides the dialog without touching confirmed, so nothing is applied.
            // Predefined widths or sizes already changed through the Edit button stay in the
            // parameters.
            this.dialog.setVisible(false);
        } else if (this.mode == LINETYPE) {
            applyLinetype(source);
        } else if (this.mode == FONT) {
            applyFont(source);
        }
    }
    
    /**
     * スライダーが変更された
     * 
     * @param e 変更イベント
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // updatingSliders is raised only while readColorFields moves a slider. In that case the
        // field already holds the value, so only the preview update below runs.
        if (!this.updatingSliders) {
            // fromSlider tells readColorFields, reached through the field's document listener, not
            // to push the value back into this slider. setText replaces the text by a removal and
            // then an insertion, so readColorFields runs twice and briefly stores 0 for this
            // channel while the field is empty.
            this.fromSlider = true;
            JTextField field;
            Object source = e.getSource();
            if (source == this.redSlider) {
                field = this.redField;
            } else if (source == this.greenSlider) {
                field = this.greenField;
            } else {
                field = this.blueField;
            }
            field.setText(Integer.toString(((JSlider)source).getValue()));
            this.fromSlider = false;
        }
        // This update runs for slider changes from either direction. FOREGROUND and BACKGROUND
        // show the edit through the panel's own colors, which paintComponent passes to drawView.
        // COLOR repaints because the preview's polyline and text were given colorEdit as their
        // color.
        switch (this.mode) {
            case FOREGROUND:
                this.preview.setForeground(this.colorEdit.getColor());
                break;
            case BACKGROUND:
                this.preview.setBackground(this.colorEdit.getColor());
                break;
            default:
                this.preview.repaint();
                break;
        }
    }
    
    /**
     * 要素が変更された場合
     * 
     * @param e ドキュメント要素が変更された
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }
    
    /**
     * ドキュメントを削除した場合
     * 
     * @param e 文書からの値が削除された
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        // Deletions are handled exactly like insertions. The event is not used, so null is passed.
        insertUpdate(null);
    }
    
    /**
     * ドキュメントから値が入力された場合
     * 
     * @param e 文書に値が挿入された
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        // The event is not inspected. In linetype mode only the width field is listened to; in
        // font mode both the size and sample fields arrive here; in color mode the three channel
        // fields do.
        switch (this.mode) {
            case LINETYPE:
                applyLinetype(this.widthField);
                break;
            case FONT:
                // Passing widthField makes applyFont re-parse the size and, only if that parses,
                // re-read the sample field. A sample edit therefore shows only while the size text
                // is a valid number.
                applyFont(this.widthField);
                break;
            default:
                // Live reading: unparsable text counts as 0 and no message is shown.
                readColorFields(true);
                break;
        }
    }

    /**
     * 読み取り・・・赤・緑・青フィールド
     * 
     * @param live ライブ反映フラグ
     * @return true : 正常　false : 不正
     */
    private boolean readColorFields(boolean live) {
        JTextField field;
        // Reads red, green and blue in that order. On the OK path, the first invalid field stops
        // the loop after the earlier channels were already stored in colorEdit.
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0 :
                    field = this.redField;
                    break;
                case 1 :
                    field = this.greenField;
                    break;
                default :
                    field = this.blueField;
                    break;
            }
            String value = field.getText();
            int colorValue;
            try {
                // Integer.parseInt rejects empty text, surrounding spaces and decimals such as
                // "12.5", so each of these takes the catch branch.
                colorValue = Integer.parseInt(value);
            } catch (Exception ex) {
                // While typing, a bad or empty field counts as 0, so the preview keeps following
                // the other channels.
                if (live) {
                    colorValue = 0;
                } else {
                    //エラーメッセージをダイアログに表示する
                    JOptionPane.showMessageDialog(this.dialog, Messages.getMessage("COLOR_INVALID"));
                    //フィールドにフォーカスを移す
                    field.requestFocusInWindow();
                    // false keeps the dialog open, because the OK handler hides it only on true.
                    return false;
                }
            }
            switch (i) {
                case 0 :
                    this.colorEdit.setR(colorValue);
                    break;
                case 1 :
                    this.colorEdit.setG(colorValue);
                    break;
                default :
                    this.colorEdit.setB(colorValue);
                    break;
            }
            //スライダーからの変更でなければスライダーに反映
            if (!this.fromSlider) {
                //スライダー・・・リセット・ロック
                this.updatingSliders = true;
                // updatingSliders is raised around setValue so the resulting stateChanged does not
                // write the number back into the field. That write would change the document while
                // its listener is still running, which Swing does not allow.
                switch (i) {
                    case 0 :
                        this.redSlider.setValue(colorValue);
                        break;
                    case 1 :
                        this.greenSlider.setValue(colorValue);
                        break;
                    default :
                        this.blueSlider.setValue(colorValue);
                        break;
                }
                //ステイト・・・（ロック解除）
                this.updatingSliders = false;
            }
        }
        // All three channels parsed and stored.
        return true;
    }

    /**
     * 線種・・・適用
     * 
     * @param source ソース
     * @return true : 正常　false : 不正
     */
    private boolean applyLinetype(Object source) {
        // A null source is the OK path: every attribute is applied and errors are reported. A
        // control source applies only the attribute that control owns. Any failing step returns at
        // once, so later attributes and the repaint are skipped.
        if ((source == null) || (source == this.widthField) || (source == this.editWidthButton)) {
            //幅の適用
            if (!applyWidthOrSize(source)) {
                //失敗 
                return false;
            }
        }
        /* 定義済みの幅の使用
         * ーーーー
         */
        if ((source == null) || (source == this.predefinedCheck)) {
            // The checkbox state is copied into the scratch linetype only when that box changed or
            // on OK.
            this.linetypeEdit.setUsePredefinedWidth(this.predefinedCheck.isSelected());
        }
        /* 単位
         * ーー
         */
        if ((source == null) || (source == this.unitCombo)) {
            // The combo index is stored as the unit. This matches the UNIT_NAMES order and the
            // index initLinetypePanel selected from the stored unit.
            this.linetypeEdit.setUnit(this.unitCombo.getSelectedIndex());
        }

        /* 線種パターン
         * ーーー
         */
        if ((source == null) || (source == this.dashCombo)) {
            // The editable combo may hold typed text. Picking the first entry, the localized
            // "none" label, stores a null pattern.
            String dash = (String)this.dashCombo.getSelectedItem();
            try {
                this.linetypeEdit.setDashPattern((dash.compareTo(DASH_NAMES[0]) == 0) ? null : dash);
            } catch (Exception ex) {
                // Live edits fail silently. Only OK shows the setter's message and moves focus
                // back to the combo.
                if (source == null) {
                    JOptionPane.showMessageDialog(this.dialog, ex.getMessage());
                    this.dashCombo.requestFocusInWindow();
                }
                return false;
            }
        }
        /* キャップ
         * ーーー
         */
        if ((source == null) || (source == this.capCombo)) {
            // Index 1 or 2 stores the same number. Index 0, or -1 when nothing is selected, stores
            // 0.
            switch (this.capCombo.getSelectedIndex()) {
                case 1 :
                    this.linetypeEdit.setCap(1);
                    break;
                case 2 :
                    this.linetypeEdit.setCap(2);
                    break;
                default :
                    this.linetypeEdit.setCap(0);
                    break;
            }
        }
        
        /* 接合部
         * ーーー
         */
        if ((source == null) || (source == this.joinCombo)) {
            // Same mapping as the cap: index 1 or 2 stores that number, and anything else stores
            // 0.
            switch (this.joinCombo.getSelectedIndex()) {
                case 1 :
                    this.linetypeEdit.setJoin(1);
                    break;
                case 2 :
                    this.linetypeEdit.setJoin(2);
                    break;
                default :
                    this.linetypeEdit.setJoin(0);
                    break;
            }
        }
        // On OK the dialog is about to close, so the repaint is done only for live changes.
        if (source != null) {
            this.preview.repaint();
        }
        return true;
    }

    /**
     * 書体・・・適用
     * 
     * @param source ソース
     * @return true : 正常　false : 不正
     */
    private boolean applyFont(Object source) {
        // Uses the same source rules as applyLinetype: null applies every part with error
        // messages, while a control source applies only its own part.
        if ((source == null) || (source == this.widthField) || (source == this.editWidthButton)) {
            //サイズの適用
            if (!applyWidthOrSize(source)) {
                //失敗
                return false;
            }
        }
        
        //定義済みのサイズの使用
        if ((source == null) || (source == this.predefinedCheck)) {
            this.fontEdit.setUsePredefinedSize(this.predefinedCheck.isSelected());
        }
        /* スタイル（太字・斜体）
         * ーーーーーーーーーーーーーー
         */
        if ((source == null) || (source == this.boldCheck) || (source == this.italicCheck)) {
            // The style bits combine: bold alone gives 1, italic alone 2, and both 1 | 2 = 3.
            int style = 0;
            if (this.boldCheck.isSelected()) {
                style = Font.BOLD;
            }
            if (this.italicCheck.isSelected()) {
                style = style | Font.ITALIC;
            }
            this.fontEdit.setStyle(style);
        }
        // Any live change also copies the trimmed sample text into the preview and recomputes the
        // viewport, since the text's extent depends on its wording, size and style.
        if (source != null) {
            this.preview.sampleText.setValue(this.sampleField.getText().trim());
            this.preview.refresh();
            this.preview.repaint();
        }
        return true;
    }

    /** 
     * 幅や大きさ
     * 
     * @param source ソース
     * @return true : 正常　false : 不正
     */
    private boolean applyWidthOrSize(Object source) {
        double scale;
        //線種かどうか
        boolean isLinetype = (this.mode == LINETYPE);
        String value;
        // The Edit button changes the predefined width or size held in the preview's parameters,
        // which are the display parameters start passed in. Otherwise the width field's text sets
        // the scratch object's own width or size.
        if (source == this.editWidthButton) {
            //最初の値
            value = Double.toString(isLinetype ? this.preview.parameters.getLinetypeWidth() : this.preview.parameters.getFontSize());
            //チェックボックスの文言で入力を求める
            value = JOptionPane.showInputDialog(this.editWidthButton, this.predefinedCheck.getText(), value);
            // Cancelling the input dialog returns false, which also stops the calling apply method
            // before its remaining attributes.
            if (value == null) {
                //キャンセル
                return false;
            }
        } else {
            value = this.widthField.getText();
        }
        try {
            //数値を解析します
            scale = Double.parseDouble(value);
            if (source == this.editWidthButton) {
                //パラメータの定義済みの幅やサイズを変更
                if (isLinetype) {
                    // Written at once to the shared parameters, so the value stays even if the
                    // dialog is cancelled later.
                    this.preview.parameters.setLinetypeWidth(scale);
                } else {
                    this.preview.parameters.setFontSize(scale);
                }
            } else if (isLinetype) {
                // Only the scratch object changes here. The stored definition changes only through
                // defineStyle after OK.
                this.linetypeEdit.setWidth(scale);
            } else {
                this.fontEdit.setSize(scale);
            }
        } catch (Exception ex) {
            // A bad value typed into the field is ignored silently while editing. OK and the Edit
            // button show the message, and only OK moves focus back to the field.
            if ((source == null) || (source == this.editWidthButton)) {
                //エラーメッセージを表示します
                JOptionPane.showMessageDialog(this.dialog, Messages.getMessage(isLinetype ? "LINETYPE_WIDTH_INVALID" : "FONT_SIZE_INVALID"));
                if (source == null) {
                    this.widthField.requestFocusInWindow();
                }
            }
            return false;
        }
        return true;
    }
    
    /**
     * フォントリストの選択肢が変更された場合
     * 
     * @param event リスト項目が選択されています
     */
    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Index 0 is the default entry and -1 means no selection; both give a null family, the
        // same null initFontPanel maps to index 0. The family goes into the font of the preview's
        // sample text, which in font mode was given fontEdit. The viewport is then recomputed for
        // the new text extent.
        String family = (this.familyList.getSelectedIndex() <= 0) ? null : (String)this.familyList.getSelectedValue();
        this.preview.sampleText.getTextFont().setFamily(family);
        this.preview.refresh();
        this.preview.repaint();
    }
    
    /** 
     * プレビュー・・・色・線種・書体
     *
     */
    private static class PreviewPanel
            extends JPanel {
        /** 図面 */
        E_Dwg drawing;
        
        /** ビュー・ポート */
        E_Viewport viewport;
        
        /** パラメータ */
        E_Parameters parameters;

        /** テキスト */
        E_Text sampleText;
        
        /**
         * プレビュー・・・色・線種・書体
         * 
         * @param parameters パラメータ
         * @param foreground 前景色
         * @param background 背景色
         * @param bodyEdit 編集中の色・線種・書体
         * @param sampleString 見本の文字列
         */
        PreviewPanel(E_Parameters parameters, Color foreground, Color background, E_NttProperty bodyEdit, String sampleString) {
            // The panel has no layout manager and no double buffering. It holds no child
            // components and draws everything in paintComponent.
            super(null, false);
            // parameters is the display's own parameter object, shared with applyWidthOrSize and
            // drawView. start passes foreground and background together, so a non-null foreground
            // implies a background; otherwise the panel paints white on black.
            this.parameters = parameters;
            //前景色・背景色が指定されたか
            boolean foreApplied = foreground != null;
            //前景色
            this.setForeground( foreApplied ? foreground : Color.WHITE);
            //背景
            this.setBackground( foreApplied ? background : Color.BLACK);
            //図面
            this.drawing = new E_Dwg();
            // Color and linetype previews get a five-point polyline. Color and font previews get
            // the sample text below, so the color preview shows both.
            if ((bodyEdit instanceof E_NttColor) || (bodyEdit instanceof E_Linetype)) {
                //頂点
                E_Vt[] vts = new E_Vt[5];
                // The vertices span 0 to 400 in x and 0 to 300 in y. refresh recomputes the
                // viewport from the drawing, so the preview is scaled to these points.
                vts[0] = new E_Vt(200.0, 50.0, 0.0);
                vts[1] = new E_Vt(0.0,   0.0,   0.0);
                vts[2] = new E_Vt(100.0, 200.0, 0.0);
                vts[3] = new E_Vt(300.0, 100.0, 0.0);
                vts[4] = new E_Vt(400.0, 300.0, 0.0);
                //折れ線
                E_Polyline polyline = new E_Polyline(vts);
                this.drawing.add(new E_Ntt[]{polyline});
                // The linetype preview applies linetypeEdit to the polyline. The polyline gets
                // colorEdit only in COLOR mode; the foreground and background previews leave it
                // uncolored and show the edit through the panel colors.
                if (bodyEdit instanceof E_Linetype) {
                    //線種・・・折れ線に指定
                    polyline.setLinetype((E_Linetype)bodyEdit);
                } else if (!foreApplied) {
                    //色・・・折れ線に指定
                    polyline.setNttColor((E_NttColor)bodyEdit);
                }
            }
            if ((bodyEdit instanceof E_NttColor) || (bodyEdit instanceof E_TextFont)) {
                // The sample text sits at y 400, beyond the polyline's largest y of 300. In
                // linetype mode no text is made and sampleText stays null.
                this.sampleText = new E_Text(sampleString, 0.0, 400.0, 0.0, null, 0, 0, 0.0);
                //見本
                this.drawing.add(new E_Ntt[]{this.sampleText});
                //見本・・・テキストに指定
                if (bodyEdit instanceof E_TextFont) {
                    //書体
                    this.sampleText.setTextFont((E_TextFont)bodyEdit);
                } else if (!foreApplied) {
                    //色
                    this.sampleText.setNttColor((E_NttColor)bodyEdit);
                }
            }
            //ビュー・ポート
            this.viewport = new E_Viewport();
            // Computes the first viewport only after the drawing holds all its entities.
            refresh();
        }
        
        /** 
         * 表示範囲の再計算
         */
        private void refresh() {
            // Recomputes the viewport to fit the drawing. Callers run this after the sample text
            // or its font changes, before repainting.
            this.drawing.findExtension(false, 1, null, this.parameters, this.viewport);
        }
        
        /**
         * 再描画
         * 
         * @param g グラフィックス
         */
        @Override
        protected void paintComponent(Graphics g) {
            // super fills the panel background. drawView then renders the drawing at the panel's
            // current size, using the panel's background and foreground, which stateChanged
            // updates in the foreground and background modes.
            super.paintComponent(g);
            E_Display.drawView(g, true, this.drawing, this.getWidth(), this.getHeight(), this.viewport, false, this.getBackground(), this.getForeground(), this.parameters);
        }
    }
}
