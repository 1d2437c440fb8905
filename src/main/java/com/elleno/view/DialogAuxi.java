/*
 * Builds and shows an Android dialog, either from explicit arguments or from a JsonModal config,
 * and reports the user's choices as a JSON string. The static show reads the config into arrays
 * and inner TextField and EditField objects, then passes them to the instance show, which
 * configures a DialogBuilder from DialogReflex and displays the dialog. Radio and choice listeners
 * update the public which fields as the user interacts. Button clicks, list taps, cancels and
 * editor actions all end in onClick, which records the button and posts result() to the task
 * stored by block, if one has been set by then.
 */
package com.elleno.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

public class DialogAuxi implements DialogInterface.OnClickListener {
	/**
	 * Starts at -4, the same code the cancel listener passes to onClick, so a result taken before
	 * any click reads like a cancel.
	 */
	public int whichButton = -4;
	/**
	 * -1 means no radio item is selected; set from checkedRadio or by the single-choice listener.
	 */
	public int whichRadio = -1;
	/**
	 * Bit mask of checked multi-choice items, with bit i for item i.
	 */
	public int whichChoice = 0;
	/**
	 * Non-null only when edit fields were shown; result() reads their text in array order.
	 */
	public EditText[] editText;
	
	private Context context;
	private DialogBuilder builder;
	public DialogAuxi(Context env) {
		builder = DialogReflex.build(env);
		// The context is taken from the builder rather than from env, so every view below is built
		// with the builder's context.
		context = builder.getContext();
	}
	/**
	 * Converts each dp value to whole pixels in place, so the array holds pixels afterwards; at
	 * density 2.0, 8 becomes 16.
	 */
	private void applyDimension(int[] ints) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		for (int i = 0; i < ints.length; i++) {
			ints[i] = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, ints[i], dm));
		}
	}
	
	/**
	 * 显示对话框
	 * 
	 * @param iconId 图标编号(R.drawable.xxx)
	 * @param title 标题
	 * @param message 对话框的内容，会覆盖items、radio和choice
	 * @param buttons 对话框的按钮
	 * 	buttons[0] - BUTTON_POSITIVE (BUTTON1)
	 * 	buttons[1] - BUTTON_NEGATIVE (BUTTON2)
	 *  buttons[2] - BUTTON_NEUTRAL (BUTTON3)
	 * @param items 菜单的内容，会覆盖radio和choice
	 * @param radio 单选菜单的内容，会覆盖choice
	 * @param checkedRadio 单选菜单的默认值，从0开始，-1为不选
	 * @param choice 多选菜单的内容
	 * @param checkedChoice 多选菜单的默认值，位标识，从0开始，0为不选
	 * @param text 自定义的控件，会覆盖edit
	 * @param edit 自定义的输入框
	 * @param spacing 自定义View四边缩进距离
	 * @param focus 聚焦于第几个编辑框，默认为-1
	 *  -1：不聚焦
	 *  非负整数：聚焦于第N个编辑框
	 *  action为0时，focus的低4位以外的部分作为action
	 * @param action 文本编辑框action关联按钮
	 *  高8位：被触发的按钮（0x10 - P、0x20 - N、0x30 - C，否则取其低4位）
	 *  第8~23位：编辑框光标选区（起点、终点各8位）
	 *  第4~7位：关联action的编辑框序号
	 * @return 本对象
	 * @see android.app.Dialog
	 */
	public DialogAuxi show(int iconId, String title, String message,
			String[] buttons, String[] items,
			String[] radio, int checkedRadio,
			String[] choice, int checkedChoice,
			TextField[] text, EditField[] edit, int[] spacing, 
			int focus, int action) {
		// Zero means no icon.
		if (iconId != 0) builder.setIcon(iconId);
		if (title != null) builder.setTitle(title);
		
		// A button is added only when the array reaches its index and the label is non-null; all
		// three use this object as listener, so onClick receives the button code.
		if (buttons != null) {
			if (buttons.length > 0 && buttons[0] != null)
				builder.setPositiveButton(buttons[0], this);
			if (buttons.length > 1 && buttons[1] != null)
				builder.setNegativeButton(buttons[1], this);
			if (buttons.length > 2 && buttons[2] != null)
				builder.setNeutralButton(buttons[2], this);
		}
		
		// Only one content kind is used, in this priority: message, items, radio, choice.
		if (message != null) {
			builder.setMessage(message);
		} else if (items != null) {
			// A list tap reaches onClick with the item index as which, so whichButton then holds
			// that index rather than a button code.
			builder.setItems(items,  this);
		} else if (radio != null) {
			if (checkedRadio != -1) {
				whichRadio = checkedRadio;
			}
			builder.setSingleChoiceItems(radio, checkedRadio,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					whichRadio = which;
				} } );
		} else if (choice != null) {
			boolean[] checks = null;
			// Zero leaves checks null, so no item starts checked; for example, 5 (binary 101) with
			// three items checks items 0 and 2.
			if (checkedChoice != 0) {
				int len = choice.length;
				checks = new boolean[len];
				for (int i = 0; i < len; i++) {
					checks[i] = (1<<i & checkedChoice) != 0;
				}
				whichChoice = checkedChoice;
			}
			builder.setMultiChoiceItems(choice, checks,
				new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						whichChoice |= 1 << which;
					} else {
						whichChoice &= ~(1 << which);
					}
				} } );
		}
		
		// Text views take precedence over edit fields; either can sit alongside a message or list.
		if (text != null) {
			View txtView;
			// Several fields are stacked in a vertical LinearLayout, and a single field is used
			// directly.
			if (text.length > 1) {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				for (TextField txt : text) {
					layout.addView(txt.create());
				}
				txtView = layout;
			} else {
				txtView = text[0].create();
			}
			// Spacing is left, top, right, bottom in dp, converted in place to pixels.
			if (spacing != null) {
				applyDimension(spacing);
				builder.setView(txtView, spacing[0], spacing[1],
						spacing[2], spacing[3]);
			} else {
				builder.setView(txtView);
			}
		}
		else if (edit != null) {
			this.editText = new EditText[edit.length];
			View editView;
			if (edit.length > 1) {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i < edit.length; i++) {
					editText[i] = edit[i].create();
					layout.addView(editText[i]);
				}
				editView = layout;
			} else {
				editText[0] = edit[0].create();
				editView = editText[0];
			}
			if (spacing != null) {
				applyDimension(spacing);
				builder.setView(editView, spacing[0], spacing[1],
						spacing[2], spacing[3]);
			} else {
				builder.setView(editView);
			}
		}
		
		// A cancel is routed through onClick with -4, so the task still receives a result.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				onClick(dialog, -4);
			}
		});
		
		// Only when action is 0: for example, focus 0x21 gives action 0x20 and focus 1, so field 1
		// gets focus and field 2 gets the editor action.
		if (action == 0 && focus != -1) {
			action = focus & 0xFFFFFFF0;
			focus = focus & 0xF;
		}
		// Top byte chooses the button that the editor action triggers.
		final int actionWhich = 0xFF000000 & action;
		// Bits 8 to 23 hold the selection start and end for the focused field.
		int actionCursor = 0x00FFFF00 & action;
		if (action != 0 && this.editText != null) {
			// Bits 4 to 7 select the edit field, so indices 0 to 15 can be addressed; an index
			// beyond the fields attaches nothing.
			int pos = (0x000000F0 & action) >> 4;
			if (pos < this.editText.length) {
				this.editText[pos].setOnEditorActionListener(
					new TextView.OnEditorActionListener() {
					@Override 
					public boolean onEditorAction(
							TextView tv, int code, KeyEvent event) {
						// Any editor action code is accepted; the dialog is dismissed before
						// onClick runs.
						Dialog dialog = builder.getDialog();
						dialog.dismiss();
						// For example, action 0x10000000 gives 0x10 and BUTTON_POSITIVE, while a
						// top byte of 0x03 keeps its low four bits and yields 3.
						int btn = actionWhich>>24;
						if (btn == 0x10) { //BUTTON_POSITIVE
							btn = DialogInterface.BUTTON_POSITIVE;
						} else if (btn == 0x20) { //BUTTON_NEGATIVE
							btn = DialogInterface.BUTTON_NEGATIVE;
						} else if (btn == 0x30) { //BUTTON_NEUTRAL
							btn = DialogInterface.BUTTON_NEUTRAL;
						} else {
							btn &= 0xF;
						}
						onClick(dialog, btn);
						return true;
				} } );
			}
		}

		// The focus path creates the dialog itself so it can change window flags before showing;
		// otherwise the builder shows it directly.
		if (focus >= 0 && this.editText != null && focus < this.editText.length) {
			final EditText focusEdit = this.editText[focus];
			focusEdit.setFocusable(true);
			focusEdit.setFocusableInTouchMode(true);
			focusEdit.requestFocus();
			if (actionCursor != 0) {
				// For example, bits 0x00030500 become 0x0305, giving start 3 and stop 5, each
				// clamped to the text length.
				actionCursor = actionCursor >> 8;
				int start = actionCursor>>8;
				int stop = actionCursor & 0xFF;
				focusEdit.setSelection(Math.min(start, focusEdit.length()),
						Math.min(stop, focusEdit.length()));
			} else {
				// Without selection bits the cursor goes to the end of the text.
				focusEdit.setSelection(focusEdit.length());
			}
			final Dialog dialog = builder.create();
			Window win = dialog.getWindow();
			// Clearing these flags lets the dialog window take input focus, and the soft input
			// mode asks for the keyboard when it appears.
			win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			// The keyboard request waits until the dialog is shown, when the field sits in a
			// visible window.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override 
				public void onShow(DialogInterface arg0) {
					InputMethodManager imm = (InputMethodManager)
							context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(focusEdit, InputMethodManager.SHOW_IMPLICIT);
				} } );
			dialog.show();
		} else {
			builder.show();
		}
		return this;
	}
	private AjwxTask task;
	/**
	 * 异步对话阻塞
	 * 
	 * @param task 按钮点击时接收结果的任务
	 */
	public AjwxTask block(AjwxTask task) {
		// Results are posted only for clicks after this call, and the same task is returned to the
		// caller.
		this.task = task;
		return task;
	}
	/**
	 * 上下文
	 */
	public Context getContext() {
		return context;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Also reached from list taps, cancels and editor actions, so which can be a button code,
		// an item index or -4.
		whichButton = which;
		if (task != null) task.post(result());
	}
	/**
	 * 获取输入结果
	 * 
	 * @return JSON字符串
	 */
	public Object result() {
		// Writes the three which values, then the edit texts in field order under editText between
		// push and pop.
		JsonModal maps = new JsonModal(false);
		maps.put("whichButton", whichButton);
		maps.put("whichRadio", whichRadio);
		maps.put("whichChoice", whichChoice);
		if (editText != null) {
			maps.push("editText", true);
			for (EditText edit : editText) {
				maps.put(edit.getEditableText().toString());
			}
			maps.pop();
		}
		return maps.toString();
	}
	
	/**
	 * Returns null when all four values are zero, so callers skip setPadding; otherwise returns
	 * the same array.
	 */
	private static int[] checkPadding(int[] padding) {
		for (int i = 0; i < padding.length; i++) {
			if (padding[i] != 0) return padding;
		}
		return null;
	}
	public static DialogAuxi show(Context env, JsonModal config) {
		DialogAuxi aux = new DialogAuxi(env);
		String title = config.optString("title", null);
		String stype = config.optString("icon", null);
		int icon = 0;
		if (stype != null) {
			// Names are matched ignoring case; any other non-null name gives the alert icon, and a
			// missing icon key gives none.
			if (stype.equalsIgnoreCase("info")) {
				icon = android.R.drawable.ic_dialog_info;
			} else if (stype.equalsIgnoreCase("dialer")) {
				icon = android.R.drawable.ic_dialog_dialer;
			} else if (stype.equalsIgnoreCase("email")) {
				icon = android.R.drawable.ic_dialog_email;
			} else {
				icon = android.R.drawable.ic_dialog_alert;
			}
		}
		String message = config.optString("message", null);
		String[] buttons = null;
		// asModal moves config into the named child, which length and optString(i) then read; pop
		// returns to the parent before the next key is read.
		if (config.asModal("buttons") != null) {
			int len = config.length();
			buttons = new String[len];
			for (int i = 0; i < len; i++) {
				buttons[i] = config.optString(i, null);
				// An empty label becomes null, so that button is not added.
				if (buttons[i] != null && buttons[i].length() == 0) {
					buttons[i] = null;
				}
			}
			config.pop();
		}
		String[] items = null;
		int maxLines = 0;
		if (config.asModal("items") != null) {
			int len = config.length();
			items = new String[len];
			for (int i = 0; i < len; i++) {
				items[i] = config.optString(i, null);
			}
			config.pop();
			// When a list is present, edit fields default to at most 5 lines.
			maxLines = 5;
		}
		String[] radio = null;
		int checkedRadio = 0;
		if (config.asModal("radio") != null) {
			int len = config.length();
			radio = new String[len];
			for (int i = 0; i < len; i++) {
				radio[i] = config.optString(i, null);
			}
			config.pop();
			// Missing checkedRadio becomes -1, meaning no preselected item.
			checkedRadio = config.optInt("checkedRadio", -1);
			maxLines = 5;
		}
		String[] choice = null;
		int checkedChoice = 0;
		if (config.asModal("choice") != null) {
			int len = config.length();
			choice = new String[len];
			for (int i = 0; i < len; i++) {
				choice[i] = config.optString(i, null);
			}
			config.pop();
			checkedChoice = config.optInt("checkedChoice");
			maxLines = 5;
		}
		TextField[] textFld = null;
		if (config.asModal("text") != null) {
			int len = config.length();
			textFld = new TextField[len];
			for (int i = 0; i < len; i++) {
				// ofModal enters the i-th element; the inner pop returns to the array and the
				// outer pop returns to the root.
				config.ofModal(i);
				int[] padding = checkPadding(new int[] {
					config.optInt("left"), config.optInt("top"),
					config.optInt("right"), config.optInt("bottom")
				});
				// Inner instances are bound to aux, so their views use aux's context and
				// applyDimension.
				textFld[i] = aux.new TextField(
					config.optString("text"),
					config.optInt("backgroundColor"),
					config.optInt("color"),
					padding,
					config.optInt("type"));
				config.pop();
			}
			config.pop();
		}
		EditField[] editFld = null;
		if (config.asModal("edit") != null) {
			int len = config.length();
			editFld = new EditField[len];
			for (int i = 0; i < len; i++) {
				config.ofModal(i);
				int[] padding = checkPadding(new int[] {
					config.optInt("left"), config.optInt("top"),
					config.optInt("right"), config.optInt("bottom")
				});
				editFld[i] = aux.new EditField(
					config.optString("text", null),
					config.optString("hint", null),
					config.optInt("backgroundColor"),
					config.optInt("color"),
					padding,
					config.optInt("type"),
					config.optInt("ime"),
					config.optBoolean("disable"),
					config.optInt("maxLines", maxLines)
					);
				config.pop();
			}
			config.pop();
		}
		int[] spacing = null;
		if (config.asModal("spacing") != null) {
			spacing = new int[] {
				config.optInt("left"), config.optInt("top"),
				config.optInt("right"), config.optInt("bottom")
			};
			config.pop();
		}
		// Missing focus gives -1, meaning no field is focused.
		int focus = config.optInt("focus", -1);
		int action = config.optInt("action");
		return aux.show(icon, title, message, buttons, items,
				radio, checkedRadio, 
				choice, checkedChoice, textFld, editFld, spacing,
				focus, action);
	}
	
	/**
	 * 对话框TextView的配置集
	 */
	public class TextField {
		public String text;
		public int backgroundColor;
		public int color;
		public int[] padding; //left,top,right,bottom
		public int type; //0-铺文本；1-铺布局
		public TextField(String text, int bg, int fg, int[] pad, int t) {
			this.text = text;
			backgroundColor = bg;
			color = fg;
			padding = pad;
			type = t;
		}
		/**
		 * JSON text is parsed as is, and empty text gives null. Text without '=' becomes a key if
		 * its first character is uppercase, otherwise a layout name. Otherwise it is split like
		 * "layout=main&x=1" into pairs, and parts without '=' are dropped.
		 */
		private JsonModal parseJson() {
			if (LangUtil.hasJson(text)) {
				return JsonModal.create(text);
			}
			if (!LangUtil.hasLength(text)) return null;
			JsonModal modal = new JsonModal(false);
			if (text.indexOf('=') == -1) {
				if (Character.isUpperCase(text.charAt(0))) {
					modal.put("key", text);
				} else {
					modal.put("layout", text);
				}
			} else {
				String[] args = text.split("&");
				for (String arg : args) {
					String[] kv = arg.split("=", 2);
					if (kv.length == 2) modal.put(kv[0], kv[1]);
				}
			}
			return modal;
		}
		private View loadLayout(JsonModal modal) {
			// The layout is looked up by the name "layout." plus the value, and an id above zero
			// means it was found.
			int resId = AppUtil.getResource(context, "layout."+modal.opt("layout"));
			if (resId > 0) {
				return AppUtil.loadTrimLayout(context, resId);
			}
			return null;
		}
		private View loadAuxi(JsonModal modal) {
			try {
				// The class is found by name under VIEW_PREFIX and built with its no-argument
				// constructor. Only AuxiPort instances supply a view, and any exception gives
				// null.
				Object o = Class.forName(CoreActivity.VIEW_PREFIX+"."+modal.opt("key"))
						.newInstance();
				if (o instanceof AuxiPort) {
					AuxiPort ap = (AuxiPort) o;
					return ap.onLoad(DialogAuxi.this, 0, 0, modal);
				}
			} catch (Exception e) {}
			return null;
		}
		/**
		 * Returns null on any failure, so create falls back to showing the raw text.
		 */
		private View layout() {
			View view;
			JsonModal modal = parseJson();
			if (modal == null) {
				return null;
			} else if (modal.exist("layout")) {
				view = loadLayout(modal);
				if (view == null) return null;
			} else if (modal.exist("key")) { //规范名称
				view = loadAuxi(modal);
				if (view == null) return null;
			} else {
				return null;
			}
			if (backgroundColor != 0) {
				view.setBackgroundColor(backgroundColor);
			}
			if (padding != null) {
				applyDimension(padding);
				view.setPadding(padding[0], padding[1], padding[2], padding[3]);
			}
			return view;
		}
		public View create() {
			// Only type 1 tries a layout or view; if that fails, the text is shown literally.
			if (type == 1) {
				View view = layout();
				if (view != null) return view;
			}
			TextView textView = new TextSplitView(context);
			textView.setText(text);
			if (backgroundColor != 0) {
				textView.setBackgroundColor(backgroundColor);
			}
			if (color != 0) {
				textView.setTextColor(color);
			}
			if (padding != null) {
				applyDimension(padding);
				textView.setPadding(padding[0], padding[1], padding[2], padding[3]);
			}
			return textView;
		}
	}
	/**
	 * 对话框EditText的配置集
	 */
	public class EditField {
		public String text;
		public String hint;
		public int backgroundColor;
		public int color;
		public int[] padding; //left,top,right,bottom
		public int type;
		public int ime;
		public boolean disable;
		public int maxLines;
		
		public EditField(String txt, String hiht, int bg, int fg, int[] pad,
				int t, int im, boolean dis, int maxLn) {
			text = txt;
			hint = hiht;
			backgroundColor = bg;
			color = fg;
			padding = pad;
			type = t;
			ime = im;
			disable = dis;
			maxLines = maxLn;
		}
		/**
		 * Zero or null settings leave the EditText defaults; type is applied as the input type and
		 * ime as the IME options.
		 */
		public EditText create() {
			EditText editView = new EditText(context);
			if (text != null) {
				editView.setText(text);
			}
			if (hint != null) {
				editView.setHint(hint);
			}
			if (backgroundColor != 0) {
				editView.setBackgroundColor(backgroundColor);
			}
			if (color != 0) {
				editView.setTextColor(color);
			}
			if (padding != null) {
				applyDimension(padding);
				editView.setPadding(padding[0], padding[1], padding[2], padding[3]);
			}
			if (type != 0) {
				editView.setInputType(type);
			}
			if (ime != 0) {
				editView.setImeOptions(ime);
			}
			// A disabled field is still shown, and its text is still included in result().
			if (disable) {
				editView.setEnabled(false);
			}
			if (maxLines > 0) {
				editView.setMaxLines(maxLines);
			}
			return editView;
		}
	}
}
