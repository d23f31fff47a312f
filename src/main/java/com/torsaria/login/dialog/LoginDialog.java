/*
 * Builds the account login dialog. buildLoginView fills the account and password fields from its
 * arguments, the preferences or FileStorage; it then lays out the title, inputs, register, login
 * and customer service controls and binds their listeners. show wraps that view in a dialog from
 * DialogViewFactory and registers it with LoginActivity. The package-private fields popup, dialog,
 * accountField and passwordField are the state shared with the callbacks and listeners created
 * here, which read them when they fire rather than when they are constructed.
 */
package com.torsaria.login.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.DialogViewFactory;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;

import java.util.List;

/**
 * 此类是创建登录对话框
 */
public class LoginDialog {
	/**
	 * Created by showAccountPopup and then reused by AccountDropdownCallback, which toggles it
	 * under the account field.
	 */
	PopupWindow popup;
	/**
	 * Set by show; LoginClickListener and CancelCallback cancel it when it is showing.
	 */
	Dialog dialog;
	/**
	 * Assigned in buildLoginView, which must run before any callback that reads these fields
	 * fires.
	 */
	EditText accountField;
	EditText passwordField;
	int dropdownOffset;
	private Button registerButton;
	private Button loginButton;
	private boolean initialized = false;
	private int mode = 1;
	private boolean enabled = true;

	/**
	 * 绘制历史账号列表
	 * @param context 视图
	 * @param accountsList 账号集合
	 * @param account 账号输入框
	 * @param password 密码框
	 */
	final void showAccountPopup(final Context context,
			final List<String> accountsList, final EditText account,
			final EditText password) {
		// Uses the account field's current height plus 8 pixels; for example, a 96-pixel field
		// gives 104.
		dropdownOffset = account.getHeight() + 8;
		String latestUser;
		// With more than one account, the last logged-in user is removed from the caller's own
		// list object. For example, [a, b, c] with last user b shows [a, c], while a single [b] is
		// kept.
		if(accountsList.size()>1){
			SharedPreferences users = context.getSharedPreferences(
					"com.torsaria.login", 0);

			latestUser = users.getString("last_login_username", "");
			if (!"".equals(latestUser)) {
				accountsList.remove(latestUser);
			}
		}
		AccountListAdapter adapter = new AccountListAdapter(LoginDialog.this,
				context, accountsList, account, password);
		ListView listView = new ListView(context);
		listView.setCacheColorHint(Color.parseColor("#00000000"));
		listView.setDivider(null);
		listView.setAdapter(adapter);
		// The popup width is the account field's current width, so the field must already be laid
		// out; before layout, getWidth returns 0.
		int weight = account.getWidth();
		popup = new PopupWindow(listView, weight, LayoutParams.WRAP_CONTENT,
				true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		// Eight zero radii give square corners, so the background is a plain rectangle filled with
		// the colour set next.
		ShapeDrawable bgDrawable = new ShapeDrawable(new RoundRectShape(
				new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }, null, null));
		bgDrawable.getPaint().setColor(Color.parseColor("#fcfcfc"));
		popup.setBackgroundDrawable(bgDrawable);
	}
	
	/**
	 * 构建登录对话框视图，账号和密码取自参数，账号为空时取自最近登录记录
	 * @param context 
	 * @param loginResultListener 最外层监听器
	 * @param ancestor 加载视图
	 * @param noticeText 登录提醒
	 * @param noticeLayout 登录图标
	 * @param bottomLayout 底部提醒
	 * @return view
	 */
	@SuppressWarnings("unchecked")
	public View buildLoginView(final Context context, String userName, String password,
			LoginResultListener loginResultListener, LoadingView ancestor, TextView noticeText, LinearLayout noticeLayout,LinearLayout bottomLayout) {
		DialogViewFactory builder = new DialogViewFactory(context);
		
		FileStorage storage = new FileStorage(context);
		List<String> names = storage.listNames(new FileStorage(context)
				.getAppFilesPath());

		// Account choice order: a non-empty userName argument with the given password; else the
		// last_login_username preference with its stored password; else the last name FileStorage
		// lists; else empty fields. For example, an empty argument, an empty preference and names
		// [a, b] pick b and readPassword(b).
		String nameReverse = context.getSharedPreferences("com.torsaria.login", 0).getString("last_login_username", "");
		String lastOldPass;
		if (userName != null && !"".equals(userName)) {
			nameReverse = userName;
			lastOldPass = password;
		} else if (nameReverse != null && !"".equals(nameReverse)) {
			lastOldPass = new FileStorage(context).readPassword(nameReverse);
		} else if (names.size() > 0) {
			nameReverse = names.get(names.size() - 1);
			lastOldPass = new FileStorage(context).readPassword(nameReverse);
		} else {
			nameReverse = "";
			lastOldPass = "";
		}
		/**
		 * 预绘制登录对话框
		 */
		LinearLayout ll = new LinearLayout(context);
		
		InputValidator.getInstance(context).getScreenWidth();
		int mode = InputValidator.getInstance(context).getOrientation(context);
		// The panel width is half of this value. Mode 1 uses twice the screen width minus 50, so a
		// 720-pixel screen gives (1440 - 50) / 2 = 695. Other modes give half the screen width,
		// for example 640 for 1280.
		int width;
		if (1 == mode) {
			width = (InputValidator.getInstance(context).getScreenWidth())*2 - 50;
		} else if (2 == mode) {
			width = InputValidator.getInstance(context).getScreenWidth();
		}else {
			width = InputValidator.getInstance(context).getScreenWidth();
		}
		ll.setLayoutParams(new LayoutParams(width / 2, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(context.getResources().getIdentifier("wplogin_dialog_bg", "drawable", context.getPackageName()));
		ll.setPadding(0, DialogViewFactory.dpToPx(context, 16), 0, 0);
		
		// 构建title
		ll.addView(new DialogViewFactory(context).createTitleBar("账号登录", false,
						new ExitCallback(this,context)));
		LinearLayout tl = new LinearLayout(context);
		tl.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(context, 8)));
		ll.addView(tl);
		// title下侧划线
		ImageView imageView2 = new ImageView(context);
		imageView2.setBackgroundResource(context.getResources().getIdentifier("wplogin_title_bottom_line", "drawable", context.getPackageName()));
		ll.addView(imageView2);

		LinearLayout t2 = new LinearLayout(context);
		t2.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(context, 16)));
		ll.addView(t2);

		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		//构建账号输入框，密码输入框，联系客服
		LinearLayout allInput = new LinearLayout(context);
		allInput.setOrientation(LinearLayout.VERTICAL);
		allInput.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		
		// isShow becomes true only when more than one account is stored; it is passed as a flag to
		// createAccountInput.
		List<String> names2 = new FileStorage(context).listNames(new FileStorage(context).getAppFilesPath());
		boolean isShow = false;
		if(names2.size()>1){
			isShow = true;
		}
		//构建密码输入框，复位输入框的尺寸位置
		List<View> passwordRow = new DialogViewFactory(context).createPasswordInput(lastOldPass, false,false);
		// Index 1 of each returned row is cast to the EditText, while index 0 is the row view
		// added to the layout.
		passwordField = (EditText) passwordRow.get(1);//密码输入框
		passwordField.setText(lastOldPass);
		
		//构建账号输入框
		List<View> accountRow = new DialogViewFactory(context).createAccountInput(nameReverse, new ClearPasswordCallback(this),
				new AccountDropdownCallback(this, context), isShow, passwordField.getPaddingLeft(), passwordField.getPaddingTop(), passwordField.getPaddingBottom());
		accountField = (EditText) accountRow.get(1);//账号输入框
		

		//联系客服
		ImageView imageView3=new ImageView(context);
		imageView3.setBackgroundResource(
				context.getResources().getIdentifier("wplogin_customer_service", "drawable", context.getPackageName()));

		allInput.addView(accountRow.get(0));
		LinearLayout spaceLayout2 = new LinearLayout(context);
		spaceLayout2.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DialogViewFactory.dpToPx(context, 16)));
		allInput.addView(spaceLayout2);
		allInput.addView(passwordRow.get(0));
		
		textLayout.addView(allInput);
		ll.addView(textLayout);

		// 注册，登录按钮
		LinearLayout buttebLayout = new LinearLayout(context);
		buttebLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		buttebLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttebLayout.setPadding(0, DialogViewFactory.dpToPx(context, 16), 0, 0);
		
		LinearLayout regFrame=new LinearLayout(context);
		// Both button frames have weight 1, so the register and login buttons each take half the
		// row, pushed to the left and right edges.
		regFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		regFrame.setPadding(DialogViewFactory.dpToPx(context, 16), 0, DialogViewFactory.dpToPx(context, 8), 0);
		regFrame.setGravity(Gravity.LEFT);
		
		LinearLayout logFrame=new LinearLayout(context);
		logFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		logFrame.setPadding(DialogViewFactory.dpToPx(context, 8), 0, DialogViewFactory.dpToPx(context, 16), 0);
		logFrame.setGravity(Gravity.RIGHT);
		
		registerButton = new DialogViewFactory(context).createRegisterButton();//注册按钮
		loginButton = new DialogViewFactory(context).createLoginButton();//登录按钮
		regFrame.addView(registerButton);
		logFrame.addView(loginButton);
		buttebLayout.addView(regFrame);
		buttebLayout.addView(logFrame);
		ll.addView(buttebLayout);
		
		LinearLayout customer=new LinearLayout(context);
		customer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Unlike the other paddings here, these are raw pixels, not converted with dpToPx.
		customer.setPadding(0, 20, 20, 10);
		customer.setGravity(Gravity.RIGHT);
		customer.addView(imageView3);
		ll.addView(customer);
		
		RelativeLayout relativeLayout = new RelativeLayout(context);
		// The outer container is sized to the full display in pixels; this cast requires the
		// context to be an Activity.
		int phoneWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		int phoneHeight = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(phoneWidth, phoneHeight);
		relativeLayout.setLayoutParams(llp);
		// The panel is added with no positioning rules, so it sits at the container's top-left.
		relativeLayout.addView(ll);
		
		
		/**
		 * 绑定对话框内交互动作
		 */
		//联系客服
		imageView3.setOnClickListener(new CustomerServiceClickListener(this, context, loginResultListener, ancestor, noticeText, noticeLayout,bottomLayout));
		//登录
		loginButton.setOnClickListener(new LoginClickListener(this,context,ancestor,noticeText,noticeLayout,bottomLayout,loginResultListener));
		//快速注册
		registerButton.setOnClickListener(new QuickRegisterListener(this,context, loginResultListener, ancestor, noticeText, noticeLayout,bottomLayout));

		return relativeLayout;
	}

	/**
	 * 添加基础视窗到最底层层级容器
	 * @param action 标识
	 * @param context 视图
	 * @param userName 账号
	 * @param password 密码
	 * @param loginResultListener 最外层监听器
	 * @param ancestor 基础视窗
	 * @param noticeText 提醒文字
	 * @param noticeLayout 提醒图标
	 * @param bottomLayout 提醒底栏
	 */
	public void show(final String action, final Context context, final String userName, final String password, 
			LoginResultListener loginResultListener,LoadingView ancestor, TextView noticeText, LinearLayout noticeLayout,LinearLayout bottomLayout) {
		// Builds the content first, then passes CancelCallback to createDialog. The dialog is
		// recorded as LoginActivity's last dialog so that the activity's back key and onPause can
		// cancel it.
		View contentView = buildLoginView(context,userName, password, loginResultListener, ancestor, noticeText, noticeLayout, bottomLayout);
		
		
		dialog = new DialogViewFactory(context).createDialog(contentView,
				new CancelCallback(this,context, loginResultListener));
		
		LoginActivity.setLastDialog(dialog);	
	}

}
