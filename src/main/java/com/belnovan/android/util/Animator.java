package com.belnovan.android.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import incomeincloud.android.activity.R;

/**
 * Static helpers that start an animation and set the view's final visibility at once.
 */
public class Animator {

	/**
	 * Animação que desaparece com a view.
	 * 
	 * @param context
	 * @param view
	 */
	public static void fadeOut(Context context, View view){
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
		// Visibility changes immediately, while the animation only draws over it, so the view ends
		// hidden once the fade finishes.
		view.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Animação que aparece com a view.
	 * 
	 * @param context
	 * @param view
	 */
	public static void fadeIn(Context context, View view){
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		// Visibility is set right away so the view is drawn while it fades in.
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Animação entrando da direita para esquerda.
	 * 
	 * @param context
	 * @param view
	 */
	public static void rightLeft(Context context, View view){
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.right_left));
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Animação esconde barra inferior.
	 * 
	 * @param context
	 * @param view
	 */
	public static void bottomBarBottom(Context context, View view){
		// Hides the view as soon as the slide-down animation starts; the animation keeps drawing
		// it until it ends.
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bottom_bar_bottom));
		view.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Animação eleva barra inferior.
	 * 
	 * @param context
	 * @param view
	 */
	public static void bottomBarUp(Context context, View view){
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bottom_bar_up));
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Animação eleva view de baixo para cima.
	 * 
	 * @param context
	 * @param view
	 */
	public static void bottomUp(Context context, View view, Animation.AnimationListener listener){
		// Visibility is left untouched here; the listener is where callers react to the end of the
		// animation.
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
		anim.setAnimationListener(listener);
		view.startAnimation(anim);
	}
	
	/**
	 * Animação entrando de cima a baixo.
	 * 
	 * @param context
	 * @param view
	 */
	public static void topBottom(Context context, View view, Animation.AnimationListener listener){
		// Scales only vertically, from 0 to full height, over 200 ms; context is not used.
		ScaleAnimation anim = new ScaleAnimation(1, 1, 0, 1);
		// Keeps the final frame applied after the animation ends.
		anim.setFillAfter(true);
		anim.setDuration(200);
		anim.setAnimationListener(listener);
		
		view.startAnimation(anim);
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Animação de rotação.
	 * 
	 * @param context
	 * @param view
	 */
	public static void rotate(Context context, View view){
		Animation animRotate = AnimationUtils.loadAnimation(context, R.anim.rotate);
		// Repeats without end.
		animRotate.setRepeatCount(Animation.INFINITE);
		view.startAnimation(animRotate);
	}
}
