/*
 * Shows a draggable round button in its own overlay window. addToWindow creates the window
 * parameters and stores them in the static layoutParams, which other classes read to put a new
 * button back in the same place. Touch events move the window with the finger, and on release the
 * button snaps to a screen edge. A release that moved less than 30 px from the start opens the
 * login window through showDelayed.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.torsaria.login.codec.InputValidator;

 /** 
 * 带有迷你球的悬浮窗按钮. 
 */
public class FloatingButton extends ImageView implements View.OnLongClickListener {
     private Context                    context;                         
     private static FloatingButton       instance        = null;          
     /**
      * Finger position inside the view at ACTION_DOWN. It is subtracted from raw screen
      * coordinates so the finger keeps its grip point while dragging.
      */
     private float                       touchDownY;                      
     private float                       touchDownX;                      
     private float                       rawY;                            
     private float                       rawX;                            
     private WindowManager               windowManager = null;            
     protected static LayoutParams       layoutParams = null;             
     /**
      * Window position at ACTION_DOWN, compared on ACTION_UP with the end position to tell a tap
      * from a drag.
      */
     private int  startX = 0;            
     private int  startY = 0;            
     private int  endX = 0;              
     private int  endY = 0;              
     View contentView;                   
    
     public FloatingButton(Context context) {
         super(context);
        this.context = context;
    }
    
     /**
     * 展示登录界面.
     * */
    private void showDelayed(Context context ,WindowManager windowManager){
         FloatWindow floatWindow = new FloatWindow(context);
         // Handler() binds to the calling thread's looper, so the runnable runs after this touch
         // event has been handled.
         new Handler().post(new ResizeWindowRunnable(this,windowManager,floatWindow));
    }
 
     /**
     * 更新悬浮按钮的位置
     */
     private void updatePosition() {
        // Example: a touch 20 px from the button's left edge at raw x 500 places the window at x
        // 480.
        layoutParams.x = (int) (rawX - touchDownX);
        layoutParams.y = (int) (rawY - touchDownY);
        windowManager.updateViewLayout(this, layoutParams);
    }
    
     /**
     * 移除悬浮按钮.
     * */
     protected void removeView() {
         // Does nothing before addToWindow has set windowManager. Clearing instance makes a second
         // call a no-op.
         if (windowManager != null) {
             if (instance != null) {
                windowManager.removeView(instance);
                instance = null;
            }
        }
    }
    
     /**
     * 给悬浮按钮上增加容器内容.
     * */
     protected void setContent(View content) {
         if(content == null){
            // With no content given, a fresh content layout is built from a new LoginFloatWindow.
            this.contentView = new LoginFloatWindow().createContentLayout(context);
        } else {
            this.contentView = content;
        }
    }

     /**
     * 将悬浮按钮添加到窗口右下角.
     * */
     protected void attachTo(FloatingButton floatingButton,
            WindowManager windowManager) {
         InputValidator inputValidator = InputValidator.getInstance(context);
         // Sizes scale with density divided by 1.5, so density 1.5 gives a 72 px button. Density
         // 3.0 gives factor 2.0 and a 144 px button; on a 1080 px wide screen that makes the
         // initial x 936, flush with the right edge.
         float factor = (float) (inputValidator.getDensity(context) / 1.5);
         int initX = windowManager.getDefaultDisplay().getWidth() - (int)(72.0F * factor);
         int initY = windowManager.getDefaultDisplay().getHeight() - (int)(factor * 72.0F);
        addToWindow(floatingButton,windowManager , initX, initY);
    }
    
     /**
     * 将按钮按给定位置添加到窗体上.
     * */
     protected void addToWindow(FloatingButton floatWindow,
            WindowManager windowManager, int offsetX, int offsetY) {
        this.windowManager = windowManager;
        instance = floatWindow;
        // A new params object replaces the static one. Callers that pass
        // FloatingButton.layoutParams.x and y read them before this point, so they keep the old
        // position.
        layoutParams = new LayoutParams();
        instance.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        instance.setBackgroundResource(context.getResources().getIdentifier("wppay_btn_wan_selector", "drawable", context.getPackageName()));
        // TYPE_SYSTEM_ALERT draws over other apps. FLAG_NOT_TOUCH_MODAL lets touches outside the
        // button reach the windows behind it, and FLAG_NOT_FOCUSABLE keeps key input away from it.
        layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = layoutParams.FLAG_NOT_TOUCH_MODAL | layoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        InputValidator inputValidator = InputValidator.getInstance(context);
        float factor = (float) (inputValidator.getDensity(context) / 1.5);
        layoutParams.width = (int)(72.0F * factor);
        layoutParams.height = (int)(factor * 72.0F);
        layoutParams.x = offsetX;
        layoutParams.y = offsetY;
        windowManager.addView(instance, layoutParams);
    }
    
     @Override
     public boolean onLongClick(View v) {
        Log.e("long", "on long click");
        return true;
    }

     @Override
     public boolean onTouchEvent(MotionEvent event) {
         // addToWindow must have run first, because windowManager and layoutParams are null until
         // then.
         int screenWidth = windowManager.getDefaultDisplay().getWidth();
         int screenHeight = windowManager.getDefaultDisplay().getHeight();
         rawX = event.getRawX();
        rawY = event.getRawY();
         switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
             touchDownX = event.getX();
            touchDownY = event.getY();
            startX = layoutParams.x;
            startY = layoutParams.y;
            break;
         case MotionEvent.ACTION_MOVE:
             updatePosition();
            break;
         case MotionEvent.ACTION_UP:
             updatePosition();
            // endX and endY are taken before snapping, so the tap test below measures the drag
            // itself, not the snap distance.
            endX = layoutParams.x;
            endY = layoutParams.y;
             if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                 // In portrait the button goes to the nearest of the top, left or right edge. On
                 // the left half, a y smaller than x means the top is nearer than the left side;
                 // for example, x 200 and y 100 snaps to y 0.
                 if(layoutParams.x <= (screenWidth - layoutParams.width)/2){ 
                     if(layoutParams.y < layoutParams.x){
                        layoutParams.x = endX;
                        layoutParams.y = 0;
                        windowManager.updateViewLayout(FloatingButton.this, layoutParams);
                    } else {
                        layoutParams.x = 0;
                        layoutParams.y = endY;
                        windowManager.updateViewLayout(FloatingButton.this, layoutParams);
                    }
                } else {
                     // The distance to the right edge is the screen width minus the button's right
                     // side. With width 1080, x 900 and button width 144 that distance is 36, so y
                     // 100 snaps right to x 936.
                     if(layoutParams.y < (screenWidth -(layoutParams.x +layoutParams.width))) {// 距顶部比距右侧更近
                        layoutParams.x = endX;
                        layoutParams.y = 0;
                        windowManager.updateViewLayout(FloatingButton.this, layoutParams);
                    } else {
                        layoutParams.x = screenWidth - layoutParams.width;
                        layoutParams.y = endY;
                        windowManager.updateViewLayout(FloatingButton.this, layoutParams);
                    }
                }
            } else {    
                 // In landscape only the top or bottom edge is chosen, by whether y is above the
                 // middle of the free vertical range; x stays where the button was dropped.
                 if(layoutParams.y <= (screenHeight - layoutParams.height )/2){
                    layoutParams.x = endX;
                    layoutParams.y = 0;
                    windowManager.updateViewLayout(FloatingButton.this, layoutParams);
                } else {
                    layoutParams.x = endX;
                    layoutParams.y = screenHeight - layoutParams.height;
                    windowManager.updateViewLayout(FloatingButton.this, layoutParams);
                }
            }
             // Less than 30 px of movement on both axes counts as a tap and opens the login
             // window.
             if(Math.abs(endX - startX)<30 && Math.abs(endY - startY)<30){
                 showDelayed(context,windowManager); 
            }
            touchDownX = touchDownY = 0;
            break;
        default:
            break;
        }
        return false;
    }
}
