/*
 * Shows a bitmap preview that the user turns in quarter-turn steps and hands the result back
 * through getResultRotation. onFinishInflate looks up the child views and makes this view their
 * click handler, and setPreview then loads the bitmap and, in manual mode, the last rotation saved
 * for that index and default rotation. The up button adds a half turn, and a long press on it
 * restores the default. Apply stores the rotation in the "strimagerot" preferences before calling
 * the apply listener.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StrImageRotateView extends RelativeLayout
implements View.OnClickListener,View.OnLongClickListener {
	Button backButton;
	Button upButton;
	Button applyButton;
	ImageView preview;
	TextView pathText;
	
	Bitmap bitmap=null;
	/**
	 * Quarter-turn count, kept in 0..3 by rotate and turned into degrees only when drawn.
	 */
	int rotation=0;
	/**
	 * A long press restores this value, and it is part of the preference key, so each default
	 * rotation keeps its own saved value.
	 */
	int defaultRotation=0;
	int index=0;
	/**
	 * When false, preferences are neither read nor written, and setPreview starts at the default.
	 */
	boolean manual=false;
	String path="";
	
	OnClickListener backListener=null;
	OnClickListener applyListener=null;
	SharedPreferences prefs=null;
	
	public StrImageRotateView(Context context) {
	    super(context);
	    resetState();
	}
	public StrImageRotateView(Context context,AttributeSet attrs) {
	    super(context,attrs);
	    resetState();
	}
	public StrImageRotateView(Context context,AttributeSet attrs,int style) {
	    super(context,attrs,style);
	    resetState();
	}
	
	private void resetState() {
	    bitmap=null;
	    defaultRotation=0;
	    rotation=0;
	    index=0;
	}
	
	private void rotate(int amount) {
	    int newRotation=this.rotation+amount;
	    // Wraps into 0..3: 3 plus 2 gives 5, which becomes 1, and 0 minus 1 gives -1, which
	    // becomes 3.
	    if(newRotation<0) newRotation+=4;
	    if(newRotation>3) newRotation=newRotation%4;
	    
	    this.rotation=newRotation;
	    updateView();
	}
	
	private int loadSavedRotation(int defaultRet) {
	    if(!this.manual) return defaultRet;
	    SharedPreferences prefs=getContext().
	    getSharedPreferences("strimagerot",Context.MODE_PRIVATE);
	    if(prefs==null) return defaultRet;
	    int ret=defaultRet;
	    // With index 2 and default 1 the key is "manualimgrotori2_1", and the default comes back
	    // when nothing is stored.
	    ret=prefs.getInt(
	    "manualimgrotori"+this.index+"_"+defaultRet,
	    ret);
	    return ret;
	}
	
	private void updateView() {
	    if(this.bitmap==null) preview.setImageResource(0);
	    else {
	        preview.setImageBitmap(this.bitmap);
	        if(Build.VERSION.SDK_INT>=
	        Build.VERSION_CODES.HONEYCOMB)
	            preview.setRotation(
	            AndroidUtils.rotationToDegrees(this.rotation));
	        else {
                // setRotation needs Honeycomb, so older platforms use a zero-length animation that
                // pivots on the view's centre and fills after to hold the turned pose.
                RotateAnimation rot=new RotateAnimation(
                0f,
                AndroidUtils.rotationToDegrees(this.rotation),
                RotateAnimation.RELATIVE_TO_SELF,0.5f,
	            RotateAnimation.RELATIVE_TO_SELF,0.5f);
                rot.setFillEnabled(true);
                rot.setFillAfter(true);
                rot.setDuration(0);
                preview.setVisibility(View.INVISIBLE);
                preview.startAnimation(rot);
                preview.setVisibility(View.VISIBLE);
	        }
	        
	    }
	    this.pathText.setText(this.path);
	}
    
    private void saveRotation() {
        if(!this.manual) return;
        SharedPreferences prefs=getContext().
        getSharedPreferences("strimagerot",Context.MODE_PRIVATE);
        if(prefs==null) return;
        prefs.edit().
        putInt("manualimgrotori"+this.index+
        "_"+this.defaultRotation,this.rotation).
        commit();
    }
    
    public void setPreview(Bitmap bitmap,int defaultRotation,
    int index,String path,boolean manual) {
        
        this.manual=manual;
        this.defaultRotation=defaultRotation;
        this.index=index;
        // manual, defaultRotation and index must be set first because loadSavedRotation reads all
        // three.
        this.rotation=this.loadSavedRotation(this.defaultRotation);
        
        this.bitmap=bitmap;
        if(this.bitmap!=null)
            this.preview.setImageBitmap(this.bitmap);
        
        this.path=path;
        
        updateView();
    }
    
    public int getResultRotation() {
        return this.rotation;
    }
	
	@Override
	public void onClick(View view) {
	    if(view==this.backButton) {
	        if(this.backListener!=null)
	            this.backListener.onClick(view);
	    }
	    else if(view==this.applyButton) {
	        saveRotation();
	        if(this.applyListener!=null)
	            this.applyListener.onClick(view);
	    }
	    else if(view==this.upButton) rotate(2);
	}
	
	@Override
	protected void onFinishInflate() {
	    this.backButton=(Button)
	    this.findViewById(R.id.button_back);
	    
	    this.upButton=(Button)
	    this.findViewById(R.id.button_up);
	    
	    this.applyButton=(Button)
	    this.findViewById(R.id.button_apply);
	    
	    this.preview=(ImageView)this.findViewById(R.id.preview);
	    
	    this.pathText=(TextView)this.findViewById(R.id.text_path);
	    
	    this.backButton.setOnClickListener(this);
	    this.upButton.setOnClickListener(this);
	    this.upButton.setOnLongClickListener(this);
	    this.applyButton.setOnClickListener(this);
	    // updateView writes to preview and pathText, so both must be looked up before it runs.
	    updateView();
	    
	    super.onFinishInflate();
	}
	
	@Override
	public boolean onLongClick(View view) {
	    if(view==this.upButton) {
            // Restores the default without saving, and returning true keeps a normal click from
            // firing as well.
            this.rotation=this.defaultRotation;
            updateView();
            return true;
	    }
	    return false;
	}
	
	public void setOnClickApplyListener(OnClickListener listener) {
	    this.applyListener=listener;
	}
	
	public void setOnClickBackListener(OnClickListener listener) {
	    this.backListener=listener;
	}
}
