/*
 * Builds the views of a floating login panel in code and attaches it to the window manager through
 * a FloatingButton. showFloatWindow builds the panel only once per process, because floatHelper is
 * static. Within it, createContentLayout first sets screenWidth from InputValidator and the
 * orientation value, then getUserBarLayout builds the signed-in bar, whose buttons lead to the
 * other pages. buildAccountLoginLayout, buildRegisterLayout, buildChangePasswordLayout and
 * buildServiceLayout each return a standalone page whose width comes from screenWidth / 2. Each
 * stores its EditText fields on this instance, and the listeners built with this can read them
 * there. Account names and passwords come from FileStorage and the private preferences file.
 * dismiss detaches the panel so that the next showFloatWindow builds it again.
 */
package com.torsaria.login.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaria.login.ChangeUserListener;
import com.torsaria.login.UserConnect;
import com.torsaria.login.codec.DialogViewFactory;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.codec.InputValidator;

import java.util.List;

/**
 * Instance fields hold the input views of the pages last built on this instance. Building a page
 * again replaces those references, so a listener that reads them through this always sees the most
 * recent page.
 */
public class LoginFloatWindow {

	/**
	 * Set by buildAccountLoginLayout from the list that createPasswordInput returns. Its paddings
	 * also seed the username field's padding, so it must exist before that field is laid out.
	 */
	EditText passwordField;
	/**
	 * Replaced on every showAccountDropdown call. This class configures the popup but never shows
	 * or dismisses it.
	 */
	PopupWindow dropdownPopup;

	/**
	 * Static, so every instance shares it. A non-null value is what makes showFloatWindow skip
	 * building, and dismiss sets it back to null so that the next show builds a fresh panel.
	 */
	private static FloatingButton floatHelper = null;

	/**
	 * Static and shared by all instances, so the most recent setChangeUserListener call replaces
	 * any earlier listener for every window.
	 */
	static ChangeUserListener listener;
	/**
	 * Reassigned on every showFloatWindow call. It is always taken from the application context,
	 * not from the context passed in.
	 */
	static WindowManager windowManager;

	/**
	 * Built once in showFloatWindow and given 0 x 0 layout params before it is handed to
	 * floatHelper.
	 */
	private LinearLayout contentLayout;

	/**
	 * The username field's height plus 8 px. For example, a 40 px field gives 48.
	 */
	int dropdownOffset;

	boolean visibleFlag = false;

	String enteredAccount;
	String enteredOldPassword;
	String enteredNewPassword;
	String enteredPassword;

	/**
	 * usernameField belongs to the account login page. savedUsernameField, savedPasswordField and
	 * newPasswordField belong to the change-password page, where only the new-password field takes
	 * focus.
	 */
	EditText usernameField;
	EditText savedUsernameField;
	EditText savedPasswordField;
	EditText newPasswordField;

	// ================注册页面 =================

	EditText registerAccountField;
	/**
	 * Both register fields are reassigned on every buildRegisterLayout call, and their watchers
	 * and touch listeners are attached there.
	 */
	EditText registerPasswordField;

	/**
	 * Stays 0 until createContentLayout sets it. Every page box is screenWidth / 2 wide, so a page
	 * built before that runs gets a zero-width box.
	 */
	private int screenWidth;

	// 账号下拉菜单
	final void showAccountDropdown(final Context context, List names,
			final EditText userNameInput, final EditText passwordInput, 
			final ImageView dropdownButton) {
		// Measured from the field's current height, so this must run after the field has been laid
		// out. Before layout getHeight is 0, which gives an offset of just 8.
		dropdownOffset = userNameInput.getHeight() + 8;

		// The adapter receives both input fields and the dropdown button, so that picking a row
		// can fill the username and password and update the button.
		AccountListAdapter ada = new AccountListAdapter(this,context,names, userNameInput, passwordInput, dropdownButton);

		ListView lv = new ListView(context);
		// A fully transparent cache hint keeps the list from painting a solid colour behind rows
		// while it scrolls.
		lv.setCacheColorHint(Color.parseColor("#00000000"));
		lv.setDivider(null);
		lv.setAdapter(ada);
		// The popup takes the username field's width at call time and wraps its content in height.
		// The last constructor argument makes it focusable.
		dropdownPopup = new PopupWindow(lv, userNameInput.getWidth(),
				LayoutParams.WRAP_CONTENT, true);

		dropdownPopup.setFocusable(true);
		// Outside touches only close the popup when a background drawable is set as well, which is
		// why a background is assigned just below.
		dropdownPopup.setOutsideTouchable(true);

		// All eight corner radii are zero, so the shape is a plain rectangle that only serves as
		// the light fill.
		RoundRectShape rr = new RoundRectShape(new float[] { 0f, 0f, 0f, 0f, 0f,
				0f, 0f, 0f }, null, null);
		ShapeDrawable dab = new ShapeDrawable(rr);
		dab.getPaint().setColor(Color.parseColor("#fcfcfc"));// 背景色为浅灰色
		dropdownPopup.setBackgroundDrawable(dab);
	}

	/**
	 * Static setter. The listener applies to every instance, not just one window.
	 */
	public static void setChangeUserListener(ChangeUserListener listener) {
		LoginFloatWindow.listener = listener;
	}

	/**
	 * Detaches the floating view and clears the shared static, so that the next showFloatWindow
	 * builds a new panel. FloatWindow.hide runs even when nothing was attached.
	 */
	public void dismiss() {
		if (floatHelper != null) {
			floatHelper.removeView();
			floatHelper = null;
		}
		FloatWindow.hide();

	}

	/** ===userBar===== */
	final LinearLayout getUserBarLayout(Context c) {
		// 最外层包裹布局
		LinearLayout parentBox = new LinearLayout(c);
		// ===功能布局上半部===功能列表=============
		// 获得上一次登录用户名
		SharedPreferences preferences = c.getSharedPreferences("com.torsaria.login",Activity.MODE_PRIVATE);
		// Without a stored last login, the literal default "xxxxxx" is what the welcome line
		// shows.
		String last_login = preferences.getString("last_login_username","xxxxxx");
		// 标题 欢迎您
		LinearLayout welcome_bk = new LinearLayout(c);
		welcome_bk.setPadding(0, DialogViewFactory.dpToPx(c, 16), 0,DialogViewFactory.dpToPx(c, 8));
		welcome_bk.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		welcome_bk.setOrientation(LinearLayout.HORIZONTAL);
		welcome_bk.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView welcome_icon = new ImageView(c);
		welcome_icon.setBackgroundResource(c.getResources().getIdentifier(
				"wplogin_title_center_logo", "drawable", c.getPackageName()));
		TextView welcome_text = new TextView(c);
		// Names longer than 16 characters become their first 15 characters plus "...". For
		// example, a 20-character name shows 18 characters, while a 16-character name is left
		// unchanged.
		if (last_login.length() > 16)
			last_login = last_login.substring(0, 15) + "...";
		welcome_text.setText(last_login + "欢迎您");
		welcome_text.setTextColor(Color.BLACK);
		welcome_text.setTextSize(17);

		welcome_bk.addView(welcome_icon);
		LinearLayout welcome_space = new LinearLayout(c);
		welcome_space.setLayoutParams(new LinearLayout.LayoutParams(
				DialogViewFactory.dpToPx(c, 8), LayoutParams.WRAP_CONTENT));
		welcome_bk.addView(welcome_space);
		welcome_bk.addView(welcome_text);

		// ===空白区间====
		LinearLayout space = new LinearLayout(c);
		space.setPadding(DialogViewFactory.dpToPx(c, 16), 0, DialogViewFactory.dpToPx(c, 16),DialogViewFactory.dpToPx(c, 16));
		space.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ImageView line = new ImageView(c);
		line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		line.setBackgroundResource(c.getResources().getIdentifier("wplogin_window_line_bottom","drawable", c.getPackageName()));
		space.addView(line);
		// 三个功能区域的头 切换账号 修改密码 联系客服
		LinearLayout headPart = new LinearLayout(c);
		headPart.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		headPart.setOrientation(LinearLayout.VERTICAL);
		headPart.setGravity(Gravity.CENTER);
		// This id gives RlWrap something to reference, so the divider row can be placed below this
		// block inside the RelativeLayout.
		headPart.setId(1000);
		// 切换 按钮
		Button switchButton = new Button(c);
		switchButton.setText("切换账号");
		switchButton.setTextColor(Color.WHITE);
		switchButton.setTextSize(18);

		switchButton.setBackgroundResource(c.getResources().getIdentifier("wplogin_window_btn_selector", "drawable", c.getPackageName()));

		switchButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		switchButton.setPadding(12, DialogViewFactory.dpToPx(c, 8), 12,DialogViewFactory.dpToPx(c, 8));

		// The switch-account listener receives parentBox, the bar it is part of, so it can act on
		// this whole bar.
		switchButton
				.setOnClickListener(new RestoreViewClickListener(this, c, parentBox));
		// 修改密码 按钮
		Button changePassword = new Button(c);
		changePassword.setText("修改密码");
		changePassword.setTextColor(Color.WHITE);
		changePassword.setTextSize(18);
		changePassword.setBackgroundResource(c.getResources().getIdentifier(
				"wplogin_window_btn_selector", "drawable", c.getPackageName()));
		changePassword.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		changePassword.setPadding(12, DialogViewFactory.dpToPx(c, 8), 12,
				DialogViewFactory.dpToPx(c, 8));

		// The change-password and contact-service listeners also receive parentBox and the
		// context, the same way the switch listener does.
		changePassword.setOnClickListener(new ShowChangePasswordListener(this,parentBox, c));

		// 联系 按钮
		Button contactService = new Button(c);
		contactService.setText("联系客服");
		contactService.setTextColor(Color.WHITE);
		contactService.setTextSize(18);
		contactService.setBackgroundResource(c.getResources().getIdentifier(
				"wplogin_window_btn_selector", "drawable", c.getPackageName()));
		contactService.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		contactService.setPadding(12, DialogViewFactory.dpToPx(c, 8), 12,
				DialogViewFactory.dpToPx(c, 8));
		contactService
				.setOnClickListener(new ShowServiceListener(this,parentBox, c));
		// 包裹布局
		LinearLayout switchPart = new LinearLayout(c);
		switchPart.setPadding(DialogViewFactory.dpToPx(c, 24), 0,
				DialogViewFactory.dpToPx(c, 24), DialogViewFactory.dpToPx(c, 12));
		switchPart.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout changePart = new LinearLayout(c);
		changePart.setPadding(DialogViewFactory.dpToPx(c, 24), 0,
				DialogViewFactory.dpToPx(c, 24), DialogViewFactory.dpToPx(c, 12));
		changePart.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout servicePart = new LinearLayout(c);
		servicePart.setId(100);
		servicePart.setPadding(DialogViewFactory.dpToPx(c, 24), 0,
				DialogViewFactory.dpToPx(c, 24), 0);
		servicePart.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		switchPart.addView(switchButton);
		changePart.addView(changePassword);
		servicePart.addView(contactService);
		headPart.addView(switchPart);
		headPart.addView(changePart);
		headPart.addView(servicePart);

		// ===分割线===========
		RelativeLayout centerParBk = new RelativeLayout(c);
		centerParBk.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams repRl = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		repRl.addRule(RelativeLayout.CENTER_HORIZONTAL);

		LinearLayout centerRl = new LinearLayout(c);
		centerRl.setGravity(Gravity.CENTER);
		// This id is what RlWrap2 uses to place the auto-login row under the divider.
		centerRl.setId(288);
		centerRl.setPadding(DialogViewFactory.dpToPx(c, 16),DialogViewFactory.dpToPx(c, 16), DialogViewFactory.dpToPx(c, 16),DialogViewFactory.dpToPx(c, 8));
		centerRl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ImageView centerIcon = new ImageView(c);
		centerIcon.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		centerIcon.setBackgroundResource(c.getResources().getIdentifier("wplogin_window_line_bottom","drawable", c.getPackageName()));
		centerRl.addView(centerIcon);
		// ==自动登录开关部分============
		RelativeLayout.LayoutParams RlWrap = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// RlWrap depends on headPart's id (1000) having been set above. Without it, the BELOW rule
		// would have no anchor.
		RlWrap.addRule(RelativeLayout.BELOW, headPart.getId());
		RelativeLayout.LayoutParams RlWrap2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RlWrap2.addRule(RelativeLayout.BELOW, centerRl.getId());
		RlWrap2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		LinearLayout automicAgain = new LinearLayout(c);
		automicAgain.setOrientation(LinearLayout.HORIZONTAL);
		automicAgain.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		automicAgain.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		automicAgain.setPadding(0, DialogViewFactory.dpToPx(c, 8), DialogViewFactory.dpToPx(c, 24),DialogViewFactory.dpToPx(c, 24));

		LinearLayout auto_text = new LinearLayout(c);
		auto_text.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LinearLayout auto_icon = new LinearLayout(c);
		auto_icon.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView tv_autologin = new TextView(c);
		tv_autologin.setText("自动登录");
		tv_autologin.setTextColor(Color.BLACK);
		tv_autologin.setPadding(0, 0, DialogViewFactory.dpToPx(c, 16), 0);
		tv_autologin.setTextSize(15);

		ImageView autoLoginIcon = new ImageView(c);

		// 根据自动登录状态切换开关图标
		UserConnect userConnect = UserConnect.getInstance(c);
		// The icon reflects the auto-login state read when the bar is built. The toggle listener
		// receives the icon itself, so it can swap the image after a tap.
		if (userConnect.getAutoLogin()) {
			autoLoginIcon.setBackgroundResource(c.getResources().getIdentifier("wplogin_window_auto_login_open", "drawable",c.getPackageName()));
		} else {
			autoLoginIcon.setBackgroundResource(c.getResources().getIdentifier("wplogin_window_auto_login_close","drawable", c.getPackageName()));
		}

		autoLoginIcon.setOnClickListener(new AutoLoginToggleListener(this, c, autoLoginIcon));

		auto_text.addView(tv_autologin);
		auto_icon.addView(autoLoginIcon);

		automicAgain.addView(auto_text);

		// 按屏幕尺寸调整文字与开关之间的间距
		LinearLayout autoSpace = new LinearLayout(c);
		InputValidator validator = InputValidator.getInstance(c);
		// The gap between the label and the switch depends on this value: below 800 gives 1 px,
		// 800 to 1080 inclusive gives 15 px, and above 1080 gives 30 px. For example, 1080 gives
		// 15 and 1081 gives 30. The three branches cover every int, so autoSpace always gets
		// params.
		int sizeCategory = validator.getScreenSizeCategory(c);
		Log.i("TAG", "displayFlag=" + sizeCategory);
		if (800 > sizeCategory) {
			autoSpace.setLayoutParams(new LinearLayout.LayoutParams(1,LayoutParams.WRAP_CONTENT));
		} else if (800 <= sizeCategory && 1080 >= sizeCategory) {
			autoSpace.setLayoutParams(new LinearLayout.LayoutParams(15,LayoutParams.WRAP_CONTENT));
		} else if (1080 < sizeCategory) {
			autoSpace.setLayoutParams(new LinearLayout.LayoutParams(30,LayoutParams.WRAP_CONTENT));
		}
		automicAgain.addView(autoSpace);
		automicAgain.addView(auto_icon);

		// 加入主包裹
		centerParBk.addView(headPart, repRl);
		centerParBk.addView(centerRl, RlWrap);
		centerParBk.addView(automicAgain, RlWrap2);
		//加入wrap系列
		parentBox.setOrientation(LinearLayout.VERTICAL);
		// The bar is half of screenWidth wide. This relies on createContentLayout having set
		// screenWidth first.
		parentBox.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2,LayoutParams.WRAP_CONTENT));
		
		//功能窗口角背景图
		
		String orientation = InputValidator.getInstance(c).getGameScreenStatus(c);
		// "landscape" adds 16 dp of left padding and the left-side background. "portrait" and any
		// other string both get the bottom background.
		if("portrait".equals(orientation)){
			parentBox.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		}else if("landscape".equals(orientation)){
			parentBox.setPadding(DialogViewFactory.dpToPx(c, 16), 0, 0, 0);
			parentBox.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_left_bg", "drawable",c.getPackageName()));
		}else{
			parentBox.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		}
		
		// Final order, top to bottom: the welcome row, the divider line, then the buttons with the
		// auto-login switch.
		parentBox.addView(welcome_bk);

		parentBox.addView(space);

		parentBox.addView(centerParBk);
		return parentBox;

	}

	/**
	 * 登陆布局 切换后的用户界面
	 */

	final LinearLayout buildAccountLoginLayout(Context c) {

		// 获取用户名
		String name = "";
		// Picks the account to prefill. If the toLoginTag preference is "regist", it uses
		// new_regist_name. Otherwise it uses last_login_username, and if that is empty, the last
		// entry of the stored name list. For example, with no last login and stored names [a, b,
		// c], it picks c.
		String userPasswd = "";

		// The name list comes from the file names in the app's files path, as FileStorage reports
		// them. The code below uses it only through size() and get(), so an empty list just leaves
		// name as "".
		List names = new FileStorage(c).listNames(new FileStorage(c)
				.getAppFilesPath());

		// 判断注册时自动登录，登录时读取最后的用户名
		SharedPreferences preferences = c.getSharedPreferences(
				"com.torsaria.login", Activity.MODE_PRIVATE);
		preferences.edit();
		String regist_tag = preferences.getString("toLoginTag", "");
		if ("regist".equals(regist_tag)) {
			name = preferences.getString("new_regist_name", "");
			userPasswd = new FileStorage(c).readPassword(name);
		} else {
			// 使用上一次登录用户名
			name = c.getSharedPreferences("com.torsaria.login",
					Activity.MODE_PRIVATE).getString("last_login_username", "");
			// The null check matters only if the preferences call returns null. With the ""
			// default, an empty name falls through to the history list.
			if (name != null && !"".equals(name)) {
				userPasswd = new FileStorage(c).readPassword(name);
			} else {
				// 获取一个历史用户
				if (names.size() > 0) {
					// Takes the last entry. With an empty list, name stays "" and userPasswd stays
					// "", so the field shows the hint instead.
					name = (String) names.get(names.size() - 1);
					userPasswd = new FileStorage(c).readPassword(name);
				}
			}
		}

		// =======布局
		LinearLayout parent = new LinearLayout(c);

		// ===领中间弹窗部分======================================
		LinearLayout centerBox = new LinearLayout(c);
		centerBox.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2,LayoutParams.WRAP_CONTENT));
		centerBox.setGravity(Gravity.CENTER_HORIZONTAL);

		centerBox.setOrientation(LinearLayout.VERTICAL);
		centerBox.setBackgroundResource(c.getResources().getIdentifier(
				"wplogin_dialog_bg", "drawable", c.getPackageName()));
		// 根据弹窗模式设置间距
		int orientation = InputValidator.getInstance(c).getOrientation(c);
		// Value 1 and value 2 give the same padding, 8 dp top and 16 dp bottom. Any other value
		// gives 16 dp on both sides.
		if (1 == orientation)
			centerBox.setPadding(0, DialogViewFactory.dpToPx(c, 8), 0,
					DialogViewFactory.dpToPx(c, 16));
		else if (2 == orientation)
			centerBox.setPadding(0, DialogViewFactory.dpToPx(c, 8), 0,
					DialogViewFactory.dpToPx(c, 16));
		else
			centerBox.setPadding(0, DialogViewFactory.dpToPx(c, 16), 0,
					DialogViewFactory.dpToPx(c, 16));

		// The dialog background is made fully transparent, so only the outer parent background
		// shows. getBackground() is non-null only when the drawable id resolved.
		centerBox.getBackground().setAlpha(0);

		LinearLayout centerBox_spaceTop = new LinearLayout(c);
		centerBox_spaceTop.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,DialogViewFactory.dpToPx(c, 8)));
		centerBox.addView(centerBox_spaceTop);

		// ===顶层标题 账号登录
		DialogViewFactory dloginFactory = new DialogViewFactory(c);

		String title = "账号登录";

		// The title bar's callback receives parent, this login page, so closing it can act on the
		// whole page.
		View topLayout = dloginFactory.createTitleBar(title, true,new KeyboardHideCallback(this, c, parent));

		centerBox.addView(topLayout);

		LinearLayout centerBox_spactop = new LinearLayout(c);
		centerBox_spactop.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,DialogViewFactory.dpToPx(c, 8)));
		centerBox.addView(centerBox_spactop);

		// ===标题下划线
		ImageView viewGrayRect = new ImageView(c);
		viewGrayRect.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		viewGrayRect.setBackgroundResource(c.getResources().getIdentifier("wplogin_title_bottom_line", "drawable",c.getPackageName()));
		//线条的padding===============
		LinearLayout viewBack = new LinearLayout(c);
		viewBack.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The underline's side and bottom padding follows the same orientation value as the box
		// padding above.
		if (1 == orientation)
			viewBack.setPadding(DialogViewFactory.dpToPx(c, 2), 0,DialogViewFactory.dpToPx(c, 2), DialogViewFactory.dpToPx(c, 24));
		else if (2 == orientation)
			viewBack.setPadding(DialogViewFactory.dpToPx(c, 4), 0,DialogViewFactory.dpToPx(c, 4), DialogViewFactory.dpToPx(c, 24));
		else
			viewBack.setPadding(DialogViewFactory.dpToPx(c, 2), 0,DialogViewFactory.dpToPx(c, 2), DialogViewFactory.dpToPx(c, 16));
		

		viewBack.addView(viewGrayRect);
		centerBox.addView(viewBack);

		// center=============
		LinearLayout center = new LinearLayout(c);
		center.setOrientation(LinearLayout.VERTICAL);

		center.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// ===用户名
		LinearLayout userinput = new LinearLayout(c);

		userinput.setOrientation(LinearLayout.VERTICAL);
		userinput.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (new FileStorage(c).listNames(new FileStorage(c).getAppFilesPath()).size() > 1) {
		}

		// createPasswordInput returns a list holding the row view at index 0 and its EditText at
		// index 1. The stored password is also set on the field directly.
		List passwordItem = dloginFactory.createPasswordInput(userPasswd, false, false);
		View passwordRow = (View) passwordItem.get(0);
		passwordField = (EditText) passwordItem.get(1);
		passwordField.setText(userPasswd);
		// 左

		RelativeLayout mUserNamelaout = new RelativeLayout(c);
		mUserNamelaout.setGravity(Gravity.CENTER_VERTICAL);

		mUserNamelaout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mUserNamelaout.setBackgroundResource(c.getResources().getIdentifier("wplogin_et_dialog_bg","drawable", c.getPackageName()));

		LinearLayout mLeftLayout1 = new LinearLayout(c);
		mLeftLayout1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

		ImageView mImageViewSmallIcon2 = new ImageView(c);
		mImageViewSmallIcon2.setBackgroundResource(c.getResources()
				.getIdentifier("wplogin_et_username", "drawable",
						c.getPackageName()));
		mLeftLayout1.addView(mImageViewSmallIcon2);

		usernameField = new EditText(c);
		usernameField.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		usernameField.setSingleLine(true);

		// Built from the password field's paddings plus 36 px on the left, so the two inputs line
		// up. That is why the password input is created before the username input.
		usernameField.setPadding(passwordField.getPaddingLeft() + 36,
				passwordField.getPaddingTop(), 0,
				passwordField.getPaddingBottom());
		// A known name fills the field. Otherwise it shows the "账号" (account) hint.
		if (name != null && !"".equals(name)) {
			usernameField.setText(name);
		} else {
			usernameField.setHint("账号");
		}
		usernameField.setBackgroundColor(Color.parseColor("#00000000"));
		usernameField.setTextSize(15);
		usernameField.setTextColor(Color.BLACK);
		// The watcher receives this, so it can reach the other fields stored on the instance.
		usernameField.addTextChangedListener(new UsernameTextWatcher(this));
		LinearLayout mRightLayout1 = new LinearLayout(c);
		mRightLayout1.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRightLayout1.setPadding(0, DialogViewFactory.dpToPx(c, 8), 0, 0);
		mRightLayout1.setGravity(Gravity.CENTER_VERTICAL);

		mRightLayout1.addView(usernameField);

		ImageView dropdownButton = new ImageView(c);

		dropdownButton.setBackgroundResource(c.getResources()
				.getIdentifier("wplogin_iv_et_right_bg", "drawable",
						c.getPackageName()));

		// The dropdown arrow is hidden only when exactly one stored name exists. With zero names
		// or two or more, it stays visible.
		if (new FileStorage(c).listNames(new FileStorage(c).getAppFilesPath()).size() == 1) {
			dropdownButton.setVisibility(View.INVISIBLE);
		}
		// 监听事件
		dropdownButton.setOnClickListener(new AccountDropdownListener(this,c, dropdownButton));
		LinearLayout rightbk = new LinearLayout(c);
		rightbk.setGravity(Gravity.CENTER);
		rightbk.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		rightbk.addView(dropdownButton);

		// 设置左右相对布局
		RelativeLayout.LayoutParams realtiveLayoutParams1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		realtiveLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		realtiveLayoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);

		RelativeLayout.LayoutParams realtiveLayoutParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		realtiveLayoutParams2.addRule(RelativeLayout.RIGHT_OF,
				mLeftLayout1.getId());
		realtiveLayoutParams2.addRule(RelativeLayout.LEFT_OF, rightbk.getId());

		RelativeLayout.LayoutParams realtiveLayoutParams3 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		realtiveLayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		realtiveLayoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);

		mUserNamelaout.addView(mLeftLayout1, realtiveLayoutParams1);
		mUserNamelaout.addView(mRightLayout1, realtiveLayoutParams2);
		mUserNamelaout.addView(rightbk, realtiveLayoutParams3);

		ImageView customerServiceIcon = new ImageView(c);
		customerServiceIcon.setBackgroundResource(c.getResources().getIdentifier(
				"wplogin_customer_service", "drawable", c.getPackageName()));

		userinput.addView(mUserNamelaout);

		LinearLayout space2x = new LinearLayout(c);

		space2x.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 16)));
		userinput.addView(space2x);

		// 密码输入行
		userinput.addView(passwordRow);
		center.addView(userinput);
		centerBox.addView(center);

		LinearLayout centerBeneath = new LinearLayout(c);
		centerBeneath.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		centerBeneath.setOrientation(LinearLayout.HORIZONTAL);
		centerBeneath.setPadding(0, DialogViewFactory.dpToPx(c, 24), 0,
				DialogViewFactory.dpToPx(c, 16));
		// Adds extra bottom padding (24 dp instead of 16) when the orientation value is 1 and the
		// display is taller than 1000 px. The cast means c must be an Activity, or a
		// ClassCastException is thrown.
		if (1 == InputValidator.getInstance(c).getOrientation(c)
				&& ((Activity) c).getWindowManager().getDefaultDisplay().getHeight() > 1000)
			centerBeneath.setPadding(0, DialogViewFactory.dpToPx(c, 24), 0,
					DialogViewFactory.dpToPx(c, 24));

		LinearLayout leftButtonArea = new LinearLayout(c);
		leftButtonArea.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		leftButtonArea.setPadding(DialogViewFactory.dpToPx(c, 16), 0,
				DialogViewFactory.dpToPx(c, 8), 0);
		leftButtonArea.setGravity(Gravity.LEFT);
		LinearLayout rightButtonArea = new LinearLayout(c);
		rightButtonArea.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		rightButtonArea.setPadding(DialogViewFactory.dpToPx(c, 8), 0,
				DialogViewFactory.dpToPx(c, 16), 0);
		rightButtonArea.setGravity(Gravity.RIGHT);

		DialogViewFactory dialogViewFactory = new DialogViewFactory(c);

		Button leftBtn = dialogViewFactory.createLoginButton();
		Button rightBtn = dialogViewFactory.createRegisterButton();

		leftButtonArea.addView(leftBtn);
		rightButtonArea.addView(rightBtn);
		centerBeneath.addView(leftButtonArea);
		centerBeneath.addView(rightButtonArea);

		centerBox.addView(centerBeneath);

		LinearLayout bottomBar = new LinearLayout(c);
		bottomBar.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		bottomBar.setPadding(0, DialogViewFactory.dpToPx(c, 16),
				DialogViewFactory.dpToPx(c, 16), 0);

		bottomBar.setGravity(Gravity.RIGHT);

		bottomBar.addView(customerServiceIcon);
		centerBox.addView(bottomBar);

		RelativeLayout centerBoxLayout = new RelativeLayout(c);
		centerBoxLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		centerBoxLayout.addView(centerBox);

		// ===监听
		customerServiceIcon.setOnClickListener(new CustomerServiceClickListener(this));

		// The login and register listeners both receive parent, the page itself.
		leftBtn.setOnClickListener(new LoginButtonListener(this,c, parent));// 登录


		rightBtn.setOnClickListener(new ShowRegisterListener(this,parent, c));// 注册

		
		parent.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Value 2 gets the left-side background. Value 1 and any other value get the bottom
		// background.
		if (1 == orientation) {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		} else if (2 == orientation) {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_left_bg", "drawable",c.getPackageName()));
		} else {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		}

		parent.addView(centerBoxLayout);
		return parent;
	}

	/**
	 * 注册布局 切换后的用户界面
	 */
	final LinearLayout buildRegisterLayout(Context c) {

		// Builds the registration page: an account row, a password row, a confirm bar, and a
		// hidden progress spinner laid over the box. The fields are stored on the instance so the
		// watchers and the submit listener can read what was typed.
		LinearLayout parent = new LinearLayout(c);

		LinearLayout centerBox = new LinearLayout(c);
		centerBox.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2,LayoutParams.WRAP_CONTENT));

		centerBox.setOrientation(LinearLayout.VERTICAL);
		centerBox.setBackgroundResource(c.getResources().getIdentifier(
				"wplogin_dialog_bg", "drawable", c.getPackageName()));

		// 根据弹窗模式设置间距
		int orientation = InputValidator.getInstance(c).getOrientation(c);
		// Values 1 and 2 give 8 dp top and 16 dp bottom padding. Any other value gives 16 dp top
		// and 24 dp bottom, unlike the login page.
		if (1 == orientation)
			centerBox.setPadding(0, DialogViewFactory.dpToPx(c, 8), 0,
					DialogViewFactory.dpToPx(c, 16));
		else if (2 == orientation)
			centerBox.setPadding(0, DialogViewFactory.dpToPx(c, 8), 0,
					DialogViewFactory.dpToPx(c, 16));
		else
			centerBox.setPadding(0, DialogViewFactory.dpToPx(c, 16), 0,
					DialogViewFactory.dpToPx(c, 24));

		centerBox.getBackground().setAlpha(0);

		LinearLayout centerBox_spaceTop = new LinearLayout(c);
		centerBox_spaceTop.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 8)));
		centerBox.addView(centerBox_spaceTop);

		// ===顶层top 账号注册
		DialogViewFactory dialogViewFactory = new DialogViewFactory(c);

		String title = "账号注册";
		// Closing the register page uses HideKeyboardToLoginCallback with this page as its target,
		// which is a different callback from the login page's.
		View topLayout = dialogViewFactory
				.createTitleBar(title, true,
						new HideKeyboardToLoginCallback(this, c, parent));
		centerBox.addView(topLayout);

		LinearLayout centerBox_spactop = new LinearLayout(c);
		centerBox_spactop.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 8)));
		centerBox.addView(centerBox_spactop);

		// ===标题下划线
		ImageView viewGrayRect = new ImageView(c);
		viewGrayRect.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		viewGrayRect.setBackgroundResource(c.getResources().getIdentifier(
				"wplogin_title_bottom_line", "drawable", c.getPackageName()));
		LinearLayout lineBack = new LinearLayout(c);

		lineBack.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (1 == orientation)
			lineBack.setPadding(DialogViewFactory.dpToPx(c, 2), 0,
					DialogViewFactory.dpToPx(c, 2), DialogViewFactory.dpToPx(c, 24));
		else if (2 == orientation)
			lineBack.setPadding(DialogViewFactory.dpToPx(c, 4), 0,
					DialogViewFactory.dpToPx(c, 4), DialogViewFactory.dpToPx(c, 24));
		else
			lineBack.setPadding(DialogViewFactory.dpToPx(c, 2), 0,
					DialogViewFactory.dpToPx(c, 2), DialogViewFactory.dpToPx(c, 24));

		lineBack.addView(viewGrayRect);
		centerBox.addView(lineBack);

		// createSimpleInput(true) builds the account input and (false) builds the password input.
		// Each returns the row at index 0 and the EditText at index 1.
		List account = dialogViewFactory.createSimpleInput(true);
		List password = dialogViewFactory.createSimpleInput(false);

		View accoutRow = (View) account.get(0);
		View passwordRow = (View) password.get(0);

		this.registerAccountField = (EditText) account.get(1);
		this.registerPasswordField = (EditText) password.get(1);

		// createCommitButtonBar returns the bar at index 0 and its button at index 1. The register
		// page passes 24, while the change-password page passes 16.
		List confirmBtnUtil = dialogViewFactory.createCommitButtonBar(24);

		// ===确定注册按钮
		Button registerBtn = (Button) confirmBtnUtil.get(1);

		centerBox.addView(accoutRow);

		LinearLayout spaceMiddle = new LinearLayout(c);
		spaceMiddle.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 16)));
		centerBox.addView(spaceMiddle);

		centerBox.addView(passwordRow);

		centerBox.addView((View) confirmBtnUtil.get(0));

		LinearLayout spaceUnder = new LinearLayout(c);
		spaceUnder.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 16)));
		centerBox.addView(spaceUnder);

		RelativeLayout parent_bk = new RelativeLayout(c);
		parent_bk.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		parent_bk.addView(centerBox);
		// The spinner starts GONE and is 60 x 60 px, centred over centerBox in the RelativeLayout.
		// RegisterSubmitListener receives it along with the page.
		ProgressBar progressBar = new ProgressBar(c, null,
				android.R.attr.progressBarStyleLargeInverse);
		progressBar.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				60, 60);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent_bk.addView(progressBar, params);

		// The text watchers are attached on every build, but each build creates new EditTexts, so
		// there is only one watcher per field.
		this.registerAccountField.addTextChangedListener(new RegisterAccountWatcher(this));

		this.registerAccountField.setOnTouchListener(new AccountFocusTouchListener(this,c));

		this.registerPasswordField.addTextChangedListener(new RegisterPasswordWatcher(this));

		// The account field and the password field each get their own touch listener:
		// AccountFocusTouchListener and AccountValidateTouchListener.
		this.registerPasswordField.setOnTouchListener(new AccountValidateTouchListener(this,c));

		registerBtn.setOnClickListener(new RegisterSubmitListener(this,c, parent,progressBar));

		parent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		
		if (1 == orientation) {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		} else if (2 == orientation) {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_left_bg", "drawable",c.getPackageName()));
		} else {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		}
		parent.addView(parent_bk);

		return parent;
	}

	/**
	 * getPasswordLayout
	 */

	final LinearLayout buildChangePasswordLayout(Context c) {
		// Builds the change-password page. It shows the last-login username and password from
		// preferences as non-focusable rows, adds one editable new-password row, a confirm bar and
		// a hidden spinner.
		LinearLayout parent = new LinearLayout(c);

		// 读取最后一个历史用户的密码
		List names = new FileStorage(c).listNames(new FileStorage(c)
				.getAppFilesPath());
		if (names.size() > 0) {
			String name = (String) names.get(names.size() - 1);
			new FileStorage(c).readPassword(name);
		}

		// ===领中间弹窗部分======================================
		int orientation = InputValidator.getInstance(c).getOrientation(c);

		LinearLayout centerBox = new LinearLayout(c);
		// Like the other pages, the box is half of screenWidth wide, and its background is made
		// transparent on the line below.
		centerBox.setLayoutParams(new LinearLayout.LayoutParams( screenWidth / 2, LayoutParams.WRAP_CONTENT));
		centerBox.setOrientation(LinearLayout.VERTICAL);
		centerBox.setBackgroundResource(c.getResources().getIdentifier(
				"wplogin_dialog_bg", "drawable", c.getPackageName()));
		centerBox.setGravity(Gravity.CENTER);
		centerBox.getBackground().setAlpha(0);

		LinearLayout centerBox_spaceTop = new LinearLayout(c);
		centerBox_spaceTop.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DialogViewFactory.dpToPx(c, 16)));
		centerBox.addView(centerBox_spaceTop);

		// ===顶层标题 修改密码
		DialogViewFactory dloginFactory = new DialogViewFactory(c);

		String title = "修改密码";

		// Closing this page runs HideKeyboardCallback with this page as its target.
		View topLayout = dloginFactory.createTitleBar(title, true,
				new HideKeyboardCallback(this, c, parent));

		centerBox.addView(topLayout);

		LinearLayout centerBox_spactop = new LinearLayout(c);
		centerBox_spactop.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 8)));
		centerBox.addView(centerBox_spactop);

		// ===标题下划线
		ImageView viewGrayRect = new ImageView(c);
		viewGrayRect.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		viewGrayRect.setBackgroundResource(c.getResources().getIdentifier(
				"wplogin_title_bottom_line", "drawable", c.getPackageName()));

		LinearLayout lineBack = new LinearLayout(c);

		lineBack.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The underline gets 8 dp bottom padding for every orientation value. Only its side
		// padding differs: 4 dp for value 2 and 2 dp otherwise.
		if (1 == orientation)
			lineBack.setPadding(DialogViewFactory.dpToPx(c, 2), 0,
					DialogViewFactory.dpToPx(c, 2), DialogViewFactory.dpToPx(c, 8));
		else if (2 == orientation)
			lineBack.setPadding(DialogViewFactory.dpToPx(c, 4), 0,
					DialogViewFactory.dpToPx(c, 4), DialogViewFactory.dpToPx(c, 8));
		else
			lineBack.setPadding(DialogViewFactory.dpToPx(c, 2), 0,
					DialogViewFactory.dpToPx(c, 2), DialogViewFactory.dpToPx(c, 8));

		lineBack.addView(viewGrayRect);
		centerBox.addView(lineBack);

		DialogViewFactory dialogViewFactory = new DialogViewFactory(c);

		// The username and old password are prefilled from last_login_username and
		// last_login_password. If either is missing, it defaults to "".
		SharedPreferences preferences1 = c.getSharedPreferences("com.torsaria.login", Activity.MODE_PRIVATE);
		String pre_usernameEtRegist = preferences1.getString("last_login_username", "");
		String pre_passwordEtRegist = preferences1.getString("last_login_password", "");
		List account = dialogViewFactory.createModifyPasswordInput(pre_usernameEtRegist, true, false);
		savedUsernameField = (EditText) account.get(1);
		// Making these two fields non-focusable means the user cannot edit the account or the old
		// password, only read them.
		savedUsernameField.setFocusable(false);
		List passwordOld = dialogViewFactory.createModifyPasswordInput(pre_passwordEtRegist, false,false);
		savedPasswordField = (EditText) passwordOld.get(1);
		savedPasswordField.setFocusable(false);
		// The new-password input starts empty. Its EditText, at index 1, is stored in
		// newPasswordField.
		List passwordnew = dialogViewFactory.createPasswordInput("",false, true);

		newPasswordField = (EditText) passwordnew.get(1);

		LinearLayout tocenterBox = new LinearLayout(c);
		tocenterBox.setOrientation(LinearLayout.VERTICAL);
		// All three branches give the same 8 dp top padding.
		if (1 == orientation)
			tocenterBox.setPadding(0, DialogViewFactory.dpToPx(c, 8), 0, 0);
		else if (2 == orientation)
			tocenterBox.setPadding(0, DialogViewFactory.dpToPx(c, 8), 0, 0);
		else
			tocenterBox.setPadding(0, DialogViewFactory.dpToPx(c, 8), 0, 0);

		LinearLayout inbox = new LinearLayout(c);
		inbox.setOrientation(LinearLayout.VERTICAL);
		inbox.addView((View) account.get(0));
		LinearLayout space_1 = new LinearLayout(c);
		space_1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,DialogViewFactory.dpToPx(c, 8)));
		inbox.addView(space_1);
		inbox.addView((View) passwordOld.get(0));
		LinearLayout space_2 = new LinearLayout(c);
		space_2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,DialogViewFactory.dpToPx(c, 8)));
		inbox.addView(space_2);
		inbox.addView((View) passwordnew.get(0));
		// The commit bar is added below the three input rows inside tocenterBox.
		List confirmBtnUtil = dialogViewFactory.createCommitButtonBar(16);

		// ===确定按钮
		Button confirmBtn = (Button) confirmBtnUtil.get(1);

		tocenterBox.addView(inbox);

		tocenterBox.addView((View) confirmBtnUtil.get(0));

		centerBox.addView(tocenterBox);

		LinearLayout spaceUnder = new LinearLayout(c);
		spaceUnder.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 24)));
		centerBox.addView(spaceUnder);

		RelativeLayout centerBoxLayout = new RelativeLayout(c);
		((Activity) c).getWindowManager().getDefaultDisplay().getWidth();
		((Activity) c).getWindowManager().getDefaultDisplay().getHeight();

		// A full-width RelativeLayout with centre gravity keeps the fixed-width box horizontally
		// centred.
		centerBoxLayout.setLayoutParams(new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		centerBoxLayout.setGravity(Gravity.CENTER);

		centerBoxLayout.addView(centerBox);

		// 中间加载进度条
		ProgressBar progressBar = new ProgressBar(c, null,android.R.attr.progressBarStyleLargeInverse);
		progressBar.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		// This spinner is also 60 x 60 px, centred and GONE, and PasswordSubmitListener receives
		// it along with the page.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(60, 60);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		centerBoxLayout.addView(progressBar, params);

		confirmBtn.setOnClickListener(new PasswordSubmitListener(this,c,parent,progressBar));

		// Unlike the login and register pages, this parent fills the width.
		parent.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		if (1 == orientation) {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		} else if (2 == orientation) {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_left_bg", "drawable",c.getPackageName()));
		} else {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		}
		parent.addView(centerBoxLayout);
		return parent;
	}

	/**
	 * 进入联系客服界面
	 */
	final LinearLayout buildServiceLayout(Context c) {

		// Builds the customer-service page: a title bar, an underline, then either a WebView or a
		// no-network message, with a hidden spinner centred on top.
		LinearLayout parent = new LinearLayout(c);

		// ========加载进度条

		ProgressBar progressBar = new ProgressBar(c, null,android.R.attr.progressBarStyleLargeInverse);

		progressBar.setEnabled(true);
		progressBar.setVisibility(View.GONE);

		// ===领中间弹窗部分======================================

		LinearLayout centerBox = new LinearLayout(c);

		// The box wraps its content, so its width comes from the WebView or message, which is
		// screenWidth / 2.
		centerBox.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		centerBox.setOrientation(LinearLayout.VERTICAL);
		centerBox.setGravity(Gravity.CENTER);
		centerBox.setBackgroundResource(c.getResources().getIdentifier("wplogin_dialog_bg", "drawable", c.getPackageName()));
		// ===判断弹窗模式===
		int orientation_SpaceSize = InputValidator.getInstance(c).getOrientation(c);
		// Only value 1 adds 8 dp of side padding here. Value 2 has none, and any other value gets
		// 16 dp top and bottom.
		if (1 == orientation_SpaceSize)
			centerBox.setPadding(DialogViewFactory.dpToPx(c, 8),DialogViewFactory.dpToPx(c, 8), DialogViewFactory.dpToPx(c, 8),DialogViewFactory.dpToPx(c, 16));
		else if (2 == orientation_SpaceSize)
			centerBox.setPadding(0, DialogViewFactory.dpToPx(c, 8), 0,DialogViewFactory.dpToPx(c, 16));
		else
			centerBox.setPadding(0, DialogViewFactory.dpToPx(c, 16), 0,DialogViewFactory.dpToPx(c, 16));

		centerBox.getBackground().setAlpha(0);

		LinearLayout centerBoxSpaceTop = new LinearLayout(c);
		centerBoxSpaceTop.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 8)));
		centerBox.addView(centerBoxSpaceTop);

		DialogViewFactory dialogViewFactory = new DialogViewFactory(c);

		String msg = "示例客服";

		// Closing the service page uses ViewRestoreCallback, which receives this page and the
		// context.
		View topLayout = dialogViewFactory
				.createTitleBar(msg, true, new ViewRestoreCallback(this,parent, c));

		centerBox.addView(topLayout);

		LinearLayout centerBoxSpace = new LinearLayout(c);
		centerBoxSpace.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 8)));
		centerBox.addView(centerBoxSpace);

		// ===标题下划线
		ImageView viewGrayRect = new ImageView(c);

		viewGrayRect.setBackgroundResource(c.getResources().getIdentifier("wplogin_title_bottom_line", "drawable", c.getPackageName()));

		centerBox.addView(viewGrayRect);
		// ====分割布局
		LinearLayout centerBoxSpace2 = new LinearLayout(c);
		centerBoxSpace2.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(c, 8)));
		centerBox.addView(centerBoxSpace2);

		// 创建webview
		WebView webView1 = new WebView(c);
		// The WebView is half of screenWidth wide and 250 dp tall.
		webView1.setLayoutParams(new LinearLayout.LayoutParams( screenWidth / 2,DialogViewFactory.dpToPx(c, 250)));
		// 设置WebView属性，能够执行Javascript脚本
		webView1.getSettings().setJavaScriptEnabled(true);
		// The web client receives the spinner that is added over the box further down.
		webView1.setWebViewClient(new LoadingWebViewClient(this,c, progressBar));
		// 设置滚动条不可见
		webView1.setHorizontalScrollBarEnabled(false);// 水平不显示
		webView1.setVerticalScrollBarEnabled(false); // 垂直不显示
		webView1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 设置滚动条风格
		// The touch listener receives this, so it can reach the instance fields.
		webView1.setOnTouchListener(new TouchConsumeListener(this));
		InputValidator idv = InputValidator.getInstance(c);
		boolean networkAvailable = idv.isNetworkAvailable();
		// Network availability is checked once, when the page is built. If the network comes back
		// later, the page does not switch to the WebView.
		if (networkAvailable) {

			webView1.loadUrl("http://service.example/service.html");
			centerBox.addView(webView1);

		} else {

			TextView noNetworkText = new TextView(c);
			noNetworkText.setText("请检查您的网络连接！");
			noNetworkText.setTextSize(18);
			noNetworkText.setGravity(Gravity.CENTER);
			// The fallback message has the same width as the WebView but a fixed height of 300 px.
			noNetworkText.setLayoutParams(new LinearLayout.LayoutParams(
					screenWidth / 2, 300));
			centerBox.addView(noNetworkText);
		}

		RelativeLayout centerBoxLayout = new RelativeLayout(c);
		((Activity) c).getWindowManager().getDefaultDisplay().getWidth();

		((Activity) c).getWindowManager().getDefaultDisplay().getHeight();
		centerBoxLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		centerBoxLayout.addView(centerBox);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				60, 60);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The spinner is added after centerBox, so it draws on top of the box.
		centerBoxLayout.addView(progressBar, params);

		parent.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// The outer background follows the orientation value, using the same mapping as the other
		// pages.
		if (1 == orientation_SpaceSize) {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		} else if (2 == orientation_SpaceSize) {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_left_bg", "drawable",c.getPackageName()));
		} else {
			parent.setBackgroundResource(c.getResources().getIdentifier( "wplogin_window_bottom_bg", "drawable",c.getPackageName()));
		}

		parent.addView(centerBoxLayout);

		return parent;
	}

	/**
	 * Sets screenWidth before any page is built. With value 1 it is getScreenWidth() * 2 - 50,
	 * with value 2 it is getScreenWidth() + 50, and otherwise it is getScreenWidth(). For example,
	 * with a screen width of 400, value 1 gives 750, so each page is 375 px wide. Value 2 gives
	 * 450, so each page is 225 px wide.
	 */
	protected LinearLayout createContentLayout(Context c) {

		// 根据弹窗模式计算窗口宽度
		int orientation = InputValidator.getInstance(c).getOrientation(c);
		if (1 == orientation)
			screenWidth = InputValidator.getInstance(c).getScreenWidth() * 2 - 50;
		else if (2 == orientation)
			screenWidth = InputValidator.getInstance(c).getScreenWidth() + 50;
		else
			screenWidth = InputValidator.getInstance(c).getScreenWidth();

		LinearLayout parent = new LinearLayout(c);

		// ===userbar
		LinearLayout UserBarBox = getUserBarLayout(c);
		// The content holds only the user bar. The other pages are built on demand by their own
		// methods.
		parent.addView(UserBarBox);

		return parent;
	}

	/**
	 * Creates and attaches the panel only while no floating button exists. Repeated calls before
	 * dismiss only refresh windowManager and log.
	 */
	public void showFloatWindow(Context c) {

		new DialogViewFactory(c);

		// 手机窗口管理器
		windowManager = (WindowManager) c.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		Log.e("TAG", "INIT FLOAT---");

		if (null == floatHelper) {
			floatHelper = new FloatingButton(c);
			contentLayout = createContentLayout(c);
			// The content starts with 0 x 0 layout params when it is handed to the floating
			// button.
			contentLayout
					.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

			floatHelper.setContent(contentLayout);
			// The floating button is attached through the window manager fetched above, and it is
			// passed as its own argument.
			floatHelper.attachTo(floatHelper, windowManager);
			Log.e("TAG", "going---");
		}

	}
}
