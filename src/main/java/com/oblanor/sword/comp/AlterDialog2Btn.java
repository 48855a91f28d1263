/*
 * Builds and shows, from the four-argument constructor alone, a dialog with two buttons on a
 * custom layout. The Ok and Cancel buttons call onOk or onCancel and then dismiss the dialog.
 * Subclasses must implement onOk, while onCancel does nothing by default. Null arguments keep the
 * layout's own texts; the one-argument constructor only creates the builder and shows nothing.
 */
package com.oblanor.sword.comp;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblanor.sword.R;

public abstract class AlterDialog2Btn extends AlertDialog.Builder{
	public AlterDialog2Btn(Context context){
		super(context);
	}
	public AlterDialog2Btn(Context context,String ok,String cancel,String ct) {
        super(context);
        
        setCustomTitle(null);
        // show() creates the dialog window first, so its content can be replaced and the buttons
        // looked up in the new layout.
        final AlertDialog dialog = show();
		dialog.getWindow().setContentView(R.layout.alter_dialog_info);
		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		if(ok!=null) {
		    btnOk.setText(ok);
		}
		btnOk.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			    // The callback runs before dismiss, while the dialog is still showing.
			    AlterDialog2Btn.this.onOk();
			    dialog.dismiss();
			}
		});
	   Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
	   if(cancel!=null) {
		   btnCancel.setText(cancel);
	   }
	   btnCancel.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   AlterDialog2Btn.this.onCancel();
			   dialog.dismiss();
			}
		});
	   if(ct!=null){
		   TextView content = (TextView) dialog.findViewById(R.id.content);
		   content.setText(ct);
	   }
	}
	public abstract void onOk();
	public void onCancel(){}
}
