/*
 * Shows the login content in an overlay window and animates it in. show stores the window and the
 * WindowManager in static fields, wraps contentView in a vertical button layout for portrait or a
 * horizontal side layout otherwise, and adds the overlay. hide removes it and clears the static
 * instance, and updateLayout reapplies the static layoutParams. animateIn must run before show,
 * because the layout builders add contentView, which animateIn assigns. In portrait, tapping the
 * button area starts the collapse handled by FloatButtonClickListener and its runnable.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.torsaria.login.codec.InputValidator;

public class FloatWindow extends LinearLayout {

    /**
     * Context given at construction, used for resources, layouts and orientation lookups.
     */
    private Context context;
    /**
     * Set by animateIn; package-private so the button listeners and runnables can resize, animate
     * and move it.
     */
    View contentView;

    // 单例悬浮窗
    protected static FloatWindow instance;

    // 定义浮动窗口参数
    protected static WindowManager.LayoutParams layoutParams;
    /**
     * Saved by show and reused by hide, updateLayout and FloatButtonAnimationListener; it is null
     * until the first show.
     */
    protected static WindowManager windowManager;

    public FloatWindow(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 创建view视图
     * <p>
     * 简单修改当前的布局如果需要增加元素直接在当前布局中添加子视图即可
     */
    private LinearLayout createButtonLayout(Context context) {

        // Portrait layout: the content on top and the button image below it, stacked vertically
        // and centred.
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rootLayout.setGravity(Gravity.CENTER);

        rootLayout.setOrientation(LinearLayout.VERTICAL);

        rootLayout.setPadding(10, 10, 10, 0);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER);

        ImageView buttonImage = new ImageView(context);
        // The drawable is looked up by name at run time in the app's own package; getIdentifier
        // returns 0 when the name is not found.
        buttonImage.setBackgroundResource(context.getResources()
                .getIdentifier("wppay_btn_wan_selector", "drawable", context.getPackageName()));

        layout.addView(buttonImage);

        LinearLayout contentLayout = new LinearLayout(context);
        // Keeps the content at the bottom centre of its container, directly above the button row
        // added after it.
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // contentView must have no parent at this point, or addView throws IllegalStateException.
        contentLayout.addView(this.contentView);

        rootLayout.addView(contentLayout);
        rootLayout.addView(layout);

        // Only the image's container is the click target, not the whole window.
        layout.setOnClickListener(new FloatButtonClickListener(this, context));

        return rootLayout;
    }

    /**
     * 窗口移除
     */
    protected static void hide() {
        // Guarded so a second call, or a call before any show, does nothing.
        if (windowManager != null && instance != null) {
            windowManager.removeView(instance);
            instance = null;
        }
    }

    /**
     * 创建view视图
     */
    private LinearLayout createSuccessLayout(Context context) {

        // Side layout used when the orientation is not portrait: the image on the left and the
        // content to its right, in one horizontal row.
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setGravity(Gravity.CENTER);

        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setPadding(0, 10, 10, 10);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);

        ImageView buttonImage = new ImageView(context);
        buttonImage.setImageResource(context.getResources()
                .getIdentifier("wplogin_window_small_success_bg", "drawable", context.getPackageName()));

        layout.addView(buttonImage);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(this.contentView);

        rootLayout.addView(layout);
        rootLayout.addView(contentLayout);

        // Here the tap goes to the image flow, which collapses the content the same way as the
        // button flow.
        layout.setOnClickListener(new FloatImageClickListener(this, context));

        return rootLayout;
    }

    /**
     * 更新窗口
     */
    protected static void updateLayout() {
        // Precondition: show must already have run, since windowManager, instance and layoutParams
        // are all set there.
        windowManager.updateViewLayout(instance, layoutParams);
    }

    protected void animateIn(View view, float animateFromX, float animateFromY) {
        // Stored first, because the layout builders called from show add this.contentView.
        this.contentView = view;
        // 动画
        ScaleAnimation animation;
        int orientationFlag = InputValidator.getInstance(context).getOrientation(context);
        if (Configuration.ORIENTATION_PORTRAIT == orientationFlag) {
            // Portrait grows from the bottom centre, the reverse of the portrait shrink in
            // FloatButtonRunnable.
            animation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 1f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else if (Configuration.ORIENTATION_LANDSCAPE == orientationFlag) {
            // Landscape and any other value grow from the middle of the left edge.
            animation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else {
            animation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }

    }

    /**
     * @param floatWindow 悬浮窗
     * @param wm          管理者对象
     */
    protected void show(FloatWindow floatWindow, WindowManager wm) {
        instance = floatWindow;
        windowManager = wm;

        // A new params object on each show, so x and y from an earlier landscape show do not carry
        // over to portrait, which leaves them at 0.
        layoutParams = new WindowManager.LayoutParams();
        // 半透明黑色圆角边框
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[]{20, 20, 20, 20, 20, 20, 20, 20}, null, null));
        shape.getPaint().setARGB(200, 55, 55, 55);

        // Portrait picks the button layout; landscape and any other value pick the side layout.
        int orientationFlag = getResources().getConfiguration().orientation;
        if (orientationFlag == Configuration.ORIENTATION_PORTRAIT) {
            instance.addView(this.createButtonLayout(context));

            // With a full-screen window, bottom gravity puts the content and the button at the
            // bottom of the screen.
            instance.setGravity(Gravity.BOTTOM);
            layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
            layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
            layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        } else {
            instance.addView(this.createSuccessLayout(context));

            layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
            layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            // Example: a 1920 by 1080 display gives x 910 and y 490, 50 px left of and above the
            // centre.
            layoutParams.x = windowManager.getDefaultDisplay().getWidth() / 2 - 50;
            layoutParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
        }

        // TYPE_PHONE draws over other apps, which needs the overlay permission;
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // 显示悬浮窗
        windowManager.addView(instance, layoutParams);
    }

}
