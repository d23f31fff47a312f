/*
 * Shows a support web page inside a login-style dialog card. show builds the view through
 * createView, wraps it with DialogViewFactory using a DismissDialogLoginCallback and records the
 * dialog with LoginActivity. It then finds the WebView by the id createView gave it, so createView
 * must run first. Touches on the page are consumed by this object's onTouch, leaving the page for
 * display only, while the title bar receives a ServiceTitleBackCallback.
 */
package com.torsaria.login.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.DialogViewFactory;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;

public class CustomerServiceDialog implements OnTouchListener
{
    Dialog   dialog;
    boolean  busy  = false;

    public void show( Context context, final LoginResultListener listener,
                      LoadingView session, TextView accountView,
                      LinearLayout loginLayout, LinearLayout registerLayout )
    {
        View view = createView( context, listener, session, accountView, loginLayout,
                registerLayout );
        dialog = new DialogViewFactory( context ).createDialog(
                view,
                new DismissDialogLoginCallback( this, context, listener,
                        session, accountView, loginLayout, registerLayout ) );
        LoginActivity.setLastDialog( dialog );
        view.findViewById( 0x00010010 ).setOnTouchListener( this ); // 屏蔽WebView的触摸事件
    }

    public View createView( Context context, final LoginResultListener listener,
                            final LoadingView session, TextView accountView,
                            LinearLayout loginLayout, LinearLayout registerLayout )
    {
        LinearLayout layout = new LinearLayout( context );

        layout.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );

        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setBackgroundResource( context.getResources()
                .getIdentifier( "wplogin_dialog_bg", "drawable",
                        context.getPackageName() ) );
        layout.setPadding( 10, 10, 10, 10 );

        // 添加标题标签
        layout.addView( new DialogViewFactory( context ).createTitleBar(
                "联系客服", true, new ServiceTitleBackCallback( this, context,
                        listener, session, accountView, loginLayout,
                        registerLayout ) ) );
        // 添加上边隔行
        LinearLayout line0 = new LinearLayout( context );
        // Spacer heights here are raw pixels, unlike RegisterDialog, which converts dp values.
        line0.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 5 ) );
        layout.addView( line0 );

        // 添加 title栏下的 分割线
        ImageView line = new ImageView( context );
        line.setBackgroundResource( context.getResources()
                .getIdentifier( "wplogin_title_bottom_line", "drawable",
                        context.getPackageName() ) );
        layout.addView( line );
        // 添加下边隔行
        LinearLayout line1 = new LinearLayout( context );
        line1.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 5 ) );
        layout.addView( line1 );

        WebView webView = new WebView( context );

        // Same width rule as RegisterDialog: orientation 1 gives width*2-50, others keep the width.
        // Halved below, 720 becomes 695 or 360.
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
        // Fills the card's width at a fixed 300 px height.
        webView.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 300 ) );
        // JavaScript is enabled for the page; LoadingWebViewClient receives this object and the
        // LoadingView, so page-load handling lives there.
        webView.getSettings().setJavaScriptEnabled( true );
        webView.setWebViewClient( new LoadingWebViewClient( this, context,
                session ) );
        // Scrollbars are hidden in both directions and set to overlay so they take no layout
        // space.
        webView.setHorizontalScrollBarEnabled( false ); // 去掉webView的横向滚动条
        webView.setVerticalScrollBarEnabled( false ); // 去掉webView的纵向滚动条
        webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
        webView.loadUrl( "https://support.example/service.html" ); // 加载要显示的网页
        // Must match the id that show passes to findViewById; changing one without the other makes
        // that lookup return null.
        webView.setId( 0x00010010 ); // 用于查找WebView的id
        layout.addView( webView );

        // 创建一个layout的装载层
        RelativeLayout layout1 = new RelativeLayout( context );
        WindowManager wm = ((Activity)context)
                .getWindowManager();
        wm.getDefaultDisplay().getWidth();
        // Display height in pixels, used for the wrapper layer.
        int height = ((Activity)context).getWindowManager().getDefaultDisplay()
                .getHeight();
        // Context must be an Activity. The wrapper's own size is replaced when the dialog sets it
        // as its content, so the card itself is half the computed width.
        layout1.setLayoutParams( new RelativeLayout.LayoutParams(
                screenWidth / 2, height ) );
        // The card's height wraps its content: the title bar, two 5 px spacers, the divider and
        // the 300 px page, inside 10 px padding on each side.
        layout1.addView( layout, screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT );
        // Callers receive the wrapper, not the card; show passes it to createDialog, and
        // findViewById searches down from it to the WebView.
        return layout1;
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        // Returning true consumes every touch event, so the WebView never scrolls or reacts to
        // taps.
        return true;
    }
}
