/*
 * Shows a centered loading dialog with an animated image and a message line. createDialog builds
 * the dialog and keeps it in a static field, and the focus handler and setMessage then act on that
 * stored dialog rather than on this one, so the most recently created dialog is the one they
 * change. The frame animation is started only once the window gains focus.
 */
package com.torrotor.mobile.scj.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;

public class ProcessDialog extends Dialog {
	// 请等待动画提示框
	
	private static ProcessDialog sProgressDialog = null;
	
	public ProcessDialog(Context context) {
		super(context);
	}

    public  ProcessDialog(Context context, int theme) {
        super(context, theme);
    }
    
	public static ProcessDialog createDialog(Context context){     
		sProgressDialog = new ProcessDialog(context,R.style.Progress);   
		sProgressDialog.setContentView(R.layout.progress);  
		sProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;  
		return sProgressDialog;  
	} 

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {     
    	if (sProgressDialog == null){          
    		return;      
    	}  
        
    	ImageView imageView = (ImageView) sProgressDialog.findViewById(R.id.img_loading); 
    	// The background of img_loading must be an AnimationDrawable, or this cast throws.
    	AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground(); 
    	animationDrawable.start();
  
   }  
  
    
   /**
    * The title argument is ignored and the stored dialog is returned unchanged.
    */
   public ProcessDialog setTitle(String strTitle){
       return sProgressDialog;  
   
   }  
  
   
   public ProcessDialog setMessage(String strMessage){
   
	   TextView	msgView = (TextView) sProgressDialog.findViewById(R.id.txt_loading);
	   if(msgView != null){  
		   msgView.setText(strMessage);  
	   } 
       return sProgressDialog;  
   
   }
}
