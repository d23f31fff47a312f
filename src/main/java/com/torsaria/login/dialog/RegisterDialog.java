/*
 * Builds and shows the account-registration dialog and holds the state its listeners share. show
 * wraps the view from createView in a dialog via DialogViewFactory and registers it with
 * LoginActivity. It prints and swallows any exception, so a failure inside createView or
 * createDialog leaves dialog as it was. createView stacks a title bar, spacers, a divider,
 * username and password rows and a back/submit bar in a half-width card, then wraps it in a
 * display-sized layer. Listeners read the two EditTexts, write username and password, check or
 * clear loggingIn and cancel dialog.
 */
package com.torsaria.login.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.DialogViewFactory;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;

import java.util.List;

/*
 * 此类主要是用于执行注册操作的dialog展示页面
 */
public class RegisterDialog
{

    /**
     * Cancelled by BackToLoginListener and DismissLoginCallback, and passed to RegisterTask on a
     * valid submit.
     */
    Dialog dialog;
    /**
     * Snapshots of the field texts, written by RegisterSubmitListener and UsernameTouchListener
     * right before they validate.
     */
    String username;
    String password;
    private View usernameRow;
    private View passwordRow;
    EditText usernameEdit;
    EditText passwordEdit;

    /**
     * While true, touching the password field skips the username check; BackToLoginListener and
     * DismissLoginCallback reset it to false.
     */
    boolean loggingIn = false;

    // 根据输入构造dialog
    public void show( String dialogType, Context context,
            final LoginResultListener listener, LoadingView session,
            TextView accountView, LinearLayout loginLayout,
            LinearLayout registerLayout )
    {
        try
        {
            // create dialog
            new DialogViewFactory( context );
            dialog = new DialogViewFactory( context )
                    .createDialog(
                            createView( dialogType, context, listener, session,
                                    accountView, loginLayout, registerLayout ),
                            new DismissLoginCallback( this, context, listener,
                                    session, accountView, loginLayout,
                                    registerLayout ) );
            // Runs only after createDialog returns; an exception above skips this step.
            LoginActivity.setLastDialog( dialog );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    // 根据视图构建注册的布局
    public View createView( String dialogType, Context context,
            final LoginResultListener listener, LoadingView session,
            TextView accountView, LinearLayout loginLayout,
            LinearLayout registerLayout )
    {
        float[] outerR = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        RoundRectShape rr = new RoundRectShape( outerR, null, null );

        ShapeDrawable drawable = new ShapeDrawable( rr );
        // ………………shape属性…………………………
        drawable.getPaint().setColor( Color.parseColor( "#99FF00FF" ) );
        LinearLayout layout = new LinearLayout( context );
        // Width example: a screen width of 640 with orientation 1 becomes 640 * 2 - 50 = 1230,
        // giving a 615 px card; with orientation 2 or any other value the card is 320 px.
        int screenWidth = InputValidator.getInstance( context )
                .getScreenWidth();
        int screenOrientation = InputValidator.getInstance( context )
                .getOrientation( context );
        if ( 1 == screenOrientation )
        {
            screenWidth = InputValidator.getInstance( context )
                    .getScreenWidth()
                    * 2 - 50;
        }
        else if ( 2 == screenOrientation )
        {
            screenWidth = InputValidator.getInstance( context )
                    .getScreenWidth();
        }
        else
        {
            screenWidth = InputValidator.getInstance( context )
                    .getScreenWidth();
        }
        // Only the card's width is fixed here; its height wraps the rows added below.
        layout.setLayoutParams( new ViewGroup.LayoutParams(
                screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT ) );

        // 设置背景图片
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setBackgroundResource( context.getResources()
                .getIdentifier( "wplogin_dialog_bg", "drawable",
                        context.getPackageName() ) );
        // Vertical gaps go through dpToPx so they scale with screen density, except the 30 px gap
        // between the two input rows.
        int dp16 = DialogViewFactory.dpToPx( context, 16 );
        layout.setPadding( 0, dp16, 0, 0 );

        // 添加标题标签
        layout.addView( new DialogViewFactory( context ).createTitleBar(
                "账号注册", true, new RegisterTitleBackCallback( this, context,
                        session, accountView, loginLayout, registerLayout ) ) );
        // 添加上边隔行
        LinearLayout line0 = new LinearLayout( context );
        int dp8 = DialogViewFactory.dpToPx( context, 8 );
        line0.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp8 ) );
        layout.addView( line0 );

        // 添加 title栏下的 分割线
        ImageView line = new ImageView( context );
        line.setBackgroundResource( context.getResources()
                .getIdentifier( "wplogin_title_bottom_line", "drawable",
                        context.getPackageName() ) );
        layout.addView( line );
        // 添加下边隔行
        LinearLayout line1 = new LinearLayout( context );
        int dp16b = DialogViewFactory.dpToPx( context, 16 );
        line1.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp16b ) );
        layout.addView( line1 );

        DialogViewFactory dFactory = new DialogViewFactory( context );
        // 创建账号、密码的布局
        List itemlst0 = dFactory.createSimpleInput( true );
        // Each createSimpleInput list holds the row view at index 0 and its EditText at index 1;
        // the list built with true supplies the username row.
        List itemlst1 = dFactory.createSimpleInput( false );
        usernameRow = (View)itemlst0.get( 0 );
        passwordRow = (View)itemlst1.get( 0 );
        usernameEdit = (EditText)itemlst0.get( 1 );
        passwordEdit = (EditText)itemlst1.get( 1 );

        // The button-bar list holds the bar at index 0, the back button at 1 and submit at 2; the
        // bar is added right after the password row.
        List itemlst2 = dFactory.createBackButtonBar( 16 );
        Button backButton = (Button)itemlst2.get( 1 );
        Button submitButton = (Button)itemlst2.get( 2 );

        // 添加账号、密码、按钮布局
        layout.addView( usernameRow );

        LinearLayout dividLine0 = new LinearLayout( context );
        dividLine0.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 30 ) );
        layout.addView( dividLine0 );

        layout.addView( passwordRow );
        layout.addView( (View)itemlst2.get( 0 ) );

        LinearLayout line2 = new LinearLayout( context );
        int dp16c = DialogViewFactory.dpToPx( context, 16 );
        line2.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp16c ) );
        layout.addView( line2 );

        // 创建一个layout的装载层
        RelativeLayout layout1 = new RelativeLayout( context );

        // 注册、登录监听
        usernameEdit.addTextChangedListener( new UsernameWatcher( this ) );

        // 触摸密码框时检查账号
        passwordEdit.setOnTouchListener( new UsernameTouchListener( this,
                context, session ) );

        // backButton returns to the login dialog. submitButton validates input and starts
        // RegisterTask.
        backButton.setOnClickListener( new BackToLoginListener( this,
                context, session, accountView, loginLayout, registerLayout ) );

        // The submit listener gets the button itself and the result listener, and passes both on
        // to RegisterTask when input is valid.
        submitButton.setOnClickListener( new RegisterSubmitListener( this,
                context, submitButton, session, accountView, loginLayout,
                registerLayout, listener ) );
        // The cast requires an Activity context; any other Context throws ClassCastException here.
        WindowManager wm = ((Activity)context)
                .getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = ((Activity)context).getWindowManager().getDefaultDisplay()
                .getHeight();
        // The wrapper spans the whole display in pixels, while the card inside keeps its
        // half-width params.
        layout1.setLayoutParams( new RelativeLayout.LayoutParams(
                width, height ) );
        layout1.addView( layout );

        // show passes this wrapper, not the card, to createDialog.
        return layout1;
    }
}
