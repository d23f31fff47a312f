/*
 * Builds dialog screens in code: a framed Dialog, a title bar, single buttons, button bars and
 * input rows, each styled with drawables looked up by name in the host package. Methods that
 * return a List put the outer row or bar first and then the inner widgets the caller must wire up,
 * such as an EditText or buttons. Every pixel size that goes through dpToPx reads the static
 * density set by the most recent constructor, so all instances share one scale. Callbacks passed
 * in are wrapped in listener objects that also receive this factory. createDialog attaches its key
 * listener only after the dialog is shown.
 */
package com.torsaria.login.codec;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DialogViewFactory
{
	/**
	 * Supplies the resources, the package name for drawable lookups and the owner of every view
	 * built here.
	 */
	private Context context;
	
	/**
	 * Shared by all instances and overwritten by each constructor; until one runs, dpToPx scales
	 * by 0.1.
	 */
	private static float density = 0.1f;
	
	public DialogViewFactory(Context context)
	{
		this.context = context;
		// Sets the static scale for every instance, so the last factory built decides the pixel
		// sizes of all later calls.
		density = context.getResources().getDisplayMetrics().density; 
		Log.e("scale",density+"----");
	}
	
	/**
	 * 将dp转化为像素
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public static int dpToPx(Context context, float dpValue) 
	{ 
		// Rounds to the nearest pixel by adding 0.5 before truncating: at density 2.0, 16dp gives
		// 32.5 and then 32; at 1.5, 8dp gives 12.5 and then 12. Only the static density is used,
		// not the context argument.
		return (int) (dpValue * density + 0.5f); 
	}
	
	/**
	 * 构造主弹出视图构造器
	 * 
	 * @param dialogView
	 * @param finishListener
	 * @return 创建失败时为null
	 */
	public Dialog createDialog(View dialogView, ActionCallback finishListener)
	{
		// Left as null when any step below throws, so callers test the result for failure.
		Dialog dialog = null;
		
		try
		{
			// Theme_Dialog gives the platform dialog style; its title and background are replaced
			// below.
			dialog = new Dialog(context, android.R.style.Theme_Dialog);

			// Eight values are the x and y radii of the four corners, 5 pixels each.
			float[] outerRadii = new float[] {5, 5, 5, 5, 5, 5, 5, 5};
			
			RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
	        ShapeDrawable drawable = new ShapeDrawable(rr);  
	        // Alpha 00 makes the rounded fill fully transparent, so only the content view's own
	        // background shows.
	        drawable.getPaint().setColor(Color.parseColor("#00FFFFFF"));
	        // Must come before the content view is set, because Android rejects window features
	        // requested after content is added.
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setBackgroundDrawable(drawable);
	        dialog.getWindow().setContentView(dialogView);
	        
	        // Touches outside the window do not close it, but the back key still can, subject to
	        // the key listener set below.
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setCancelable(true);
	        // Shown here, so callers get back either a visible dialog or null.
	        dialog.show();

			// Set after show(); the listener receives this factory, the dialog and the caller's
			// callback.
			dialog.setOnKeyListener(new DialogCancelKeyListener(this,dialog, finishListener));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			dialog = null;
		}

		return dialog;
	}
	
	
	/**
	 * 构造标题栏
	 * 
	 * @param title
	 * @param showBack
	 * @param finishListener
	 * @return
	 */
	public View createTitleBar(String title, boolean showBack, ActionCallback finishListener)
	{
		// Full-width bar whose height follows its tallest child, either the centered logo and
		// title row or the left image.
		RelativeLayout back = new RelativeLayout(this.context); 
		back.setLayoutParams(new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
		// Left inset of 16dp, widened to 24dp below for one specific title.
		back.setPadding(dpToPx(context,16),0,0,0);
		
		// Putting the constant first keeps a null title from throwing here.
		if("修改密码".equals(title))
		{
			back.setPadding(dpToPx(context,24),0,0,0);
		}
		
		ImageView mceeLogo = new ImageView(context);
		// getIdentifier returns 0 when the drawable is absent, and a zero resource clears the
		// background instead of failing.
		mceeLogo.setBackgroundResource(context.getResources().getIdentifier("wplogin_title_center_logo", "drawable", context.getPackageName()));

		TextView titleTv = new TextView(context);
		// String.valueOf shows a null title as the text null.
		titleTv.setText(String.valueOf(title));
	    titleTv.setTextSize(19);
	    titleTv.setTextColor(Color.BLACK);
	    
	    ImageView ivPic = new ImageView(context);
	    ivPic.setBackgroundResource(context.getResources().getIdentifier("wplogin_title_selector", "drawable", context.getPackageName()));

		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);

		LinearLayout tvLayout = new LinearLayout(context);
		tvLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Vertical centering keeps the logo and the title text on one axis.
		tvLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		tvLayout.addView(mceeLogo);
		
		LinearLayout tvLayout2 = new LinearLayout(context);
		// Empty view 8dp wide that separates the logo from the title.
		tvLayout2.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(context,8), LinearLayout.LayoutParams.WRAP_CONTENT));
		tvLayout.addView(tvLayout2);
		
		tvLayout.addView(titleTv);
		
		LinearLayout btnLayout = new LinearLayout(context);
		btnLayout.setPadding(0, 0, 0, 0);
		btnLayout.addView(ivPic);

		// The logo and title row stays centered in the bar whatever the left image's width.
		back.addView(tvLayout, centerParams);
		// The left image is added only when showBack is set, but its click listener is attached
		// either way.
		if(showBack)
		{
			back.addView(btnLayout, backBtnParams);
		}
		// Clicks on the image go to a listener that holds this factory and finishListener.
		ivPic.setOnClickListener(new CloseButtonListener(this, finishListener));

		return back;
	}
	
	/**
	 * 生成开始快速登录按钮
	 * 
	 * @return
	 */
	public Button createLoginButton()
	{
		Button btn = new Button(context);
		btn.setGravity(Gravity.CENTER);
		btn.setText("登    录");
		btn.setTextSize(18);
		btn.setTextColor(Color.WHITE);
		// Drawable looked up by name at run time, so a missing resource leaves the button without
		// a background rather than failing.
		btn.setBackgroundResource(context.getResources().getIdentifier("wplogin_btn_quick_login_selector", "drawable", context.getPackageName()));
		btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// These paddings are raw pixels, not dp, so they do not scale with density.
		btn.setPadding(12, 8, 12, 8);
		
		return btn;
	}
	
	
	/**
	 * 构造返回和提交按钮栏
	 * 
	 * @param height
	 * @return
	 */
	public List createBackButtonBar(int height)
	{
		// Result order: the whole bar, then the back button, then the submit button, so the caller
		// can attach click handlers to the last two.
		List resultSet = new ArrayList();
		
		LinearLayout btnLayout = new LinearLayout(context);
		// height is in dp and becomes the top padding above both buttons; at density 2.0 a height
		// of 10 gives 20 pixels.
		btnLayout.setPadding(0, dpToPx(context,height), 0, 0);
		
		LinearLayout commitBtnLayout = new LinearLayout(context);
		commitBtnLayout.setGravity(Gravity.CENTER);
		commitBtnLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// This button goes into commitBtnLayout, which ends up in the left half of the bar.
		Button backBtn = new Button(context);
		backBtn.setGravity(Gravity.CENTER);
		backBtn.setText("返    回");
		backBtn.setTextSize(18);
		backBtn.setTextColor(Color.WHITE);
		backBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		backBtn.setBackgroundResource(context.getResources().getIdentifier("wplogin_btn_back_selector", "drawable", context.getPackageName()));
		backBtn.setPadding(12, 8, 12, 8);
		
		LinearLayout commitBtnLayout2 = new LinearLayout(context);
		commitBtnLayout2.setGravity(Gravity.CENTER);
		commitBtnLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Button commitBtn = new Button(context);
		commitBtn.setGravity(Gravity.CENTER);
		commitBtn.setText("提    交");
		commitBtn.setTextSize(18);
		commitBtn.setTextColor(Color.WHITE);
		commitBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		commitBtn.setBackgroundResource(context.getResources().getIdentifier("wplogin_btn_commit_selector", "drawable", context.getPackageName()));
		commitBtn.setPadding(12, 8, 12, 8);
		
		commitBtnLayout2.addView(commitBtn);
		commitBtnLayout.addView(backBtn);

		LinearLayout btnLayout1 = new LinearLayout(context);
		// Both halves have weight 1 in the horizontal bar, so they share its width equally; the
		// left half keeps 16dp from the outer edge and 8dp from the middle.
		btnLayout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1f));
		btnLayout1.setGravity(Gravity.LEFT);
		btnLayout1.setPadding(dpToPx(context,16), 0, dpToPx(context,8), 0);
		
		LinearLayout btnLayout2 = new LinearLayout(context);
		btnLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1f));
		btnLayout2.setGravity(Gravity.RIGHT);
		// Mirror of the left half: 8dp toward the middle and 16dp from the right edge.
		btnLayout2.setPadding(dpToPx(context,8), 0, dpToPx(context,16), 0);
		
		
		btnLayout1.addView(commitBtnLayout);
		btnLayout2.addView(commitBtnLayout2);
		
		btnLayout.addView(btnLayout1);
		btnLayout.addView(btnLayout2);
		
		resultSet.add(btnLayout);

		resultSet.add(backBtn);
		resultSet.add(commitBtn);
		
		return resultSet;
	}
	
	/**
	 * 构造帐号输入栏
	 * 
	 * @return
	 */
	public List createAccountInput(String username, ActionCallback textListener, ActionCallback actionListener, boolean showRight, int leftPadding, int topPadding, int bottomPadding)
	{
		// Result order: the row, the EditText, then the action image; the image is returned even
		// when showRight keeps it out of the row.
		List resultSet = new ArrayList();
		
		// A RelativeLayout lets the icon, the text field and the right image overlap within one
		// framed row.
		RelativeLayout usernameLayout = new RelativeLayout(context);
		usernameLayout.setGravity(Gravity.CENTER_VERTICAL);
		usernameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		usernameLayout.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_dialog_bg", "drawable", context.getPackageName()));
		
		LinearLayout userNameLy = new LinearLayout(context);
		userNameLy.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		ImageView usernamePic = new ImageView(context);
		usernamePic.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_username", "drawable", context.getPackageName()));
		userNameLy.addView(usernamePic);
		
		EditText usernameEt = new EditText(context);
		usernameEt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		usernameEt.setSingleLine();

		// An absent or empty username leaves the field blank with a hint; otherwise the field
		// starts filled in.
		if(username == null || "".equals(username))
		{
			usernameEt.setHint("账号");
		}
		else
		{
			usernameEt.setText(username);
		}
		
		usernameEt.setBackgroundColor(Color.parseColor("#00000000"));
		
		usernameEt.setTextSize(15);
		usernameEt.setTextColor(Color.BLACK);
		// The field spans the full row under the icon, so its left padding adds 36 raw pixels to
		// leftPadding to start the text past the icon. All three paddings are raw pixels, not dp.
		usernameEt.setPadding(leftPadding+36, topPadding, 0, bottomPadding);
		
		// Typed input is capped at 30 characters.
		usernameEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		// Text changes are forwarded through a watcher that holds this factory and textListener.
		usernameEt.addTextChangedListener(new InputTextWatcher(this,textListener));

		LinearLayout et_padding = new LinearLayout(context);
		et_padding.setPadding(0, dpToPx(context,8),  0, 0);
		et_padding.setGravity(Gravity.CENTER_VERTICAL);
		// These params are replaced when the view is added to the row with middleParams below.
		et_padding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		et_padding.addView(usernameEt);

		ImageView actionBtn = new ImageView(context);
		actionBtn.setBackgroundResource(context.getResources().getIdentifier("wplogin_iv_et_right_bg", "drawable", context.getPackageName()));
		// The listener is attached even when showRight keeps the image hidden.
		actionBtn.setOnClickListener(new ActionButtonListener(this, actionListener));
		LinearLayout btnLayout = new LinearLayout(context);
		btnLayout.setGravity(Gravity.CENTER);
		btnLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		btnLayout.addView(actionBtn);
		
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// No position rules are set, so the text container starts at the left edge and lies under
		// the icon.
		RelativeLayout.LayoutParams middleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
		usernameLayout.addView(userNameLy, leftParams);
		usernameLayout.addView(et_padding, middleParams);
		if(showRight)
		{
			usernameLayout.addView(btnLayout, rightParams);
		}
		
		resultSet.add(usernameLayout);
		resultSet.add(usernameEt);
		resultSet.add(actionBtn);
		
		return resultSet;
	}
	
	/**
	 * 构造密码输入栏
	 * 
	 * @return
	 */
	public List createPasswordInput(String password, boolean isAccount, boolean newPassword)
	{
		// Result order: the row, then the EditText. isAccount selects the username icon and skips the
		// password input type and transformation.
		List resultSet = new ArrayList();
		
		// Horizontal row with the icon first and then the padded field, both centered vertically.
		LinearLayout passwordLayout = new LinearLayout(context);
		passwordLayout.setGravity(Gravity.CENTER_VERTICAL);
		passwordLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		passwordLayout.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_dialog_bg", "drawable", context.getPackageName()));
		
		ImageView passwordPic = new ImageView(context);
		if(isAccount)
			passwordPic.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_username", "drawable", context.getPackageName()));
		else 
			passwordPic.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_password", "drawable", context.getPackageName()));
		
		EditText passwordEt = new EditText(context);
		passwordEt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		passwordEt.setSingleLine();
		if(!isAccount)
		passwordEt.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
		// The 30-character cap is set before the text, so the placeholder below passes through it.
		passwordEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		
		// A given password is never shown. Any non-empty value becomes the same ten asterisks, so
		// reading the field back returns the placeholder unless the user edits it.
		if(password != null && !"".equals(password))
		{
			passwordEt.setText("**********");//保密
		}
		else
		{
			// The hint depends on the flags. With isAccount false it is 密码 or 新密码, and with isAccount true it is
			// 账号 or 新账号; the second form applies when newPassword is set.
			if(!isAccount && !newPassword)
				passwordEt.setHint("密码");
			else if(!isAccount && newPassword)
				passwordEt.setHint("新密码");
			else if(isAccount && !newPassword)
				passwordEt.setHint("账号");
			else if(isAccount && newPassword)
				passwordEt.setHint("新账号");
		}
		
		// The keyboard shows a Done action instead of moving to another field.
		passwordEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordEt.setBackgroundColor(Color.parseColor("#00000000"));
		
		passwordEt.setTextSize(15);
		passwordEt.setTextColor(Color.BLACK);
		if(!isAccount)
		passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());

		LinearLayout et_padding = new LinearLayout(context);
		// 8dp of top padding above the field, converted through dpToPx.
		et_padding.setPadding(0, dpToPx(context,8),  0, 0);
		et_padding.setGravity(Gravity.CENTER_VERTICAL);
		et_padding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		et_padding.addView(passwordEt);
		
		passwordLayout.addView(passwordPic);
		passwordLayout.addView(et_padding);
		
		resultSet.add(passwordLayout);
		resultSet.add(passwordEt);
		
		return resultSet;
	}

	/**
	 * 创建单独的输入框
	 * @param isAccount
	 * @return
	 */
	public List createSimpleInput(boolean isAccount)
	{
		// Result order: the row, then the EditText. isAccount true gives an account field, and false sets
		// a password input type.
		List resultSet = new ArrayList();
		LinearLayout userAccount = new LinearLayout(context);
		userAccount.setGravity(Gravity.CENTER_VERTICAL);
		userAccount.setOrientation(LinearLayout.HORIZONTAL);
		userAccount.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		userAccount.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_dialog_bg", "drawable", context.getPackageName()));
		
		// Wraps the icon so that it sits centered beside the field.
		LinearLayout pic_padding = new LinearLayout(context);
		pic_padding.setGravity(Gravity.CENTER);
		pic_padding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		ImageView userAccountPic = new ImageView(context);
		if(isAccount)
			userAccountPic.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_username", "drawable", context.getPackageName()));
		else 
			userAccountPic.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_password", "drawable", context.getPackageName()));

		pic_padding.addView(userAccountPic);
		
		
		EditText userAccountEt = new EditText(context);
		userAccountEt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		userAccountEt.setSingleLine();
		
		// Both branches set the same hint, so isAccount changes only the icon and the input type.
		if(isAccount)
			userAccountEt.setHint("请输入6-30位英文或字母");
		else 
			userAccountEt.setHint("请输入6-30位英文或字母");
		userAccountEt.setTextSize(15);
		if(!isAccount)
			userAccountEt.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
		// Caps input at 30 characters, the same limit as the other input rows.
		userAccountEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		userAccountEt.setTextColor(Color.BLACK);
		userAccountEt.setBackgroundColor(Color.parseColor("#00000000"));
		
		LinearLayout et_padding = new LinearLayout(context);
		et_padding.setPadding(0, dpToPx(context,8),  0, 0);
		et_padding.setGravity(Gravity.CENTER);
		et_padding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		et_padding.addView(userAccountEt);
		userAccount.addView(pic_padding);
		userAccount.addView(et_padding);
		
		resultSet.add(userAccount);
		resultSet.add(userAccountEt);
		
		return resultSet;
	}
	
	/**
	 * 生成开始快速注册按钮
	 * 
	 * @return
	 */
	public Button createRegisterButton()
	{
		Button btn = new Button(context);
		btn.setGravity(Gravity.CENTER);
		btn.setText("注    册");
		btn.setTextSize(18);
		btn.setTextColor(Color.WHITE);
		// Same build as createLoginButton apart from the text and the drawable; the padding below
		// is in raw pixels.
		btn.setBackgroundResource(context.getResources().getIdentifier("wplogin_btn_quick_regist_selector", "drawable", context.getPackageName()));
		btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		btn.setPadding(12, 8, 12, 8);
		
		return btn;
	}
	
	/**
	 * 构造提交按钮栏
	 * 
	 * @param TopPadding
	 * @return
	 */
	public List createCommitButtonBar(int TopPadding)
	{
		// Result order: the padded container, then the submit button.
		List resultSet = new ArrayList();

		LinearLayout commitBtnLayout = new LinearLayout(context);
		commitBtnLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1f));
		commitBtnLayout.setGravity(Gravity.CENTER);
		// TopPadding is in dp and the side insets are 12dp; at density 2.0 with TopPadding 10 the
		// padding is 24, 20, 24 and 0 pixels.
		commitBtnLayout.setPadding(dpToPx(context,12), dpToPx(context, TopPadding), dpToPx(context,12), 0);
		
		Button commitBtn = new Button(context);
		commitBtn.setText("提    交");
		commitBtn.setTextSize(18);
		commitBtn.setTextColor(Color.WHITE);
		commitBtn.setBackgroundResource(context.getResources().getIdentifier("wplogin_btn_commit_selector", "drawable", context.getPackageName()));
		commitBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Horizontal padding is 12 raw pixels while vertical padding scales: 8dp is 16 pixels at
		// density 2.0.
		commitBtn.setPadding(12, dpToPx(context,8), 12, dpToPx(context,8));
		
		commitBtnLayout.addView(commitBtn);

		resultSet.add(commitBtnLayout);

		resultSet.add(commitBtn);
		
		return resultSet;
	}
	
	/**
	 * 构造修改密码界面的输入栏
	 * 
	 * @return
	 */
	public List createModifyPasswordInput(String password, boolean isAccount, boolean newPassword)
	{
		// Result order: the row, then the EditText. Unlike createPasswordInput, a given password
		// is placed in the field as is, and no input type is set. Masking comes only from the
		// transformation when isAccount is false.
		List resultSet = new ArrayList();
		
		LinearLayout passwordLayout = new LinearLayout(context);
		passwordLayout.setGravity(Gravity.CENTER_VERTICAL);
		passwordLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Uses a different frame drawable from createPasswordInput.
		passwordLayout.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_window_modify_pwd_bg", "drawable", context.getPackageName()));
		
		ImageView passwordPic = new ImageView(context);
		if(isAccount)
			passwordPic.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_username", "drawable", context.getPackageName()));
		else 
			passwordPic.setBackgroundResource(context.getResources().getIdentifier("wplogin_et_password", "drawable", context.getPackageName()));
		
		EditText passwordEt = new EditText(context);
		passwordEt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		passwordEt.setSingleLine();

		if(password != null && !"".equals(password))
		{
			passwordEt.setText(password);
		}
		else
		{
			if(!isAccount && !newPassword)
				passwordEt.setHint("密码");
			else if(!isAccount && newPassword)
				passwordEt.setHint("新密码");
			else if(isAccount && !newPassword)
				passwordEt.setHint("账号");
			else if(isAccount && newPassword)
				passwordEt.setHint("新账号");
		}
		
		passwordEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordEt.setBackgroundColor(Color.parseColor("#00000000"));
		passwordEt.setTextSize(15);
		passwordEt.setTextColor(Color.BLACK);
		// Attached after setText, so it limits later edits but does not trim the text placed
		// above.
		passwordEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		if(!isAccount)
		passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());

		LinearLayout et_padding = new LinearLayout(context);
		// No top padding here, whereas the other input rows use 8dp.
		et_padding.setPadding(0, 0 ,  0, 0);
		et_padding.setGravity(Gravity.CENTER_VERTICAL);
		et_padding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		et_padding.addView(passwordEt);
		
		passwordLayout.addView(passwordPic);
		passwordLayout.addView(et_padding);
		
		resultSet.add(passwordLayout);
		resultSet.add(passwordEt);
		
		return resultSet;
	}
}
