/*
 * EditText that gives up focus when the user finishes editing, either with the keyboard's Done
 * action or by pressing Back while the keyboard has the event.
 */
package com.galtatec.acromagconfigapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class EditTextAutoClearFocus extends EditText{

    public EditTextAutoClearFocus(Context context){
        super(context);
    }
    public EditTextAutoClearFocus(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    @Override
    public void onEditorAction(int actionCode){
        super.onEditorAction(actionCode);
        // Clearing and then requesting focus again lets focus-change listeners see the field lose
        // and regain focus once the edit is done.
        if(actionCode == EditorInfo.IME_ACTION_DONE){
            this.clearFocus();
            this.requestFocus();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event){
        // Only the key release is handled, and the event is still passed to the superclass, so
        // Back goes on to its normal handling.
        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
            this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
