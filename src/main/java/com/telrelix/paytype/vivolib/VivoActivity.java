/*
 * Full-screen activity that reads an order number, signature, product name, product description
 * and price from its launching intent. It packs them into a bundle and starts the vivo
 * PaymentActivity for a result. The outcome goes to the Handler held by VivoHelper, which must be
 * set before this activity starts, or nothing is reported. Success posts an empty string and
 * failure or cancel posts a non-empty text, both with arg1 set to 1.
 */
package com.telrelix.paytype.vivolib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.bbkmobile.iqoo.payment.PaymentActivity;
import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;

import java.text.DecimalFormat;

public class VivoActivity extends Activity{

	private String Tag = "VivoActivity";
	private Resource layoutResource;
	private  Resource menuResource;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutResource = R.getResource("layout");
		menuResource   = R.getResource("menu");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		setContentView(R.getResourceValue(layoutResource, "activity_sky_pay"));
		
		// The handler is read once here, so a handler set later through VivoHelper.setmHandler is
		// not seen by this instance.
		mHandler = VivoHelper.getmHandler();
		
		Intent in = this.getIntent();
		String vivo_order = in.getStringExtra("vivo_order");
		String vivoSignature = in.getStringExtra("vivo_signature");

		String vivo_Name = in.getStringExtra("vivo_Name");
		String vivo_Namedesc =  in.getStringExtra("vivo_Namedesc");
		String vivo_Money = in.getStringExtra("vivo_money");
		Log.d(Tag, "vivo VivoActivity onCreate" );
		
		
		try{
			Bundle bundle = new Bundle();
		    // The "#.##" pattern only drives parsing here, so "6.5" parses to 6.5. A null or
		    // unparsable amount throws and lands in the catch block.
		    DecimalFormat format_d = new DecimalFormat("#.##");
		    bundle.putString("transNo", vivo_order);
		    bundle.putString("signature", vivoSignature);
		    bundle.putString("package", getPackageName());
		    bundle.putString("useMode", "00");
		    bundle.putString("productDes", vivo_Namedesc);
		    bundle.putString("productName", vivo_Name);
		    bundle.putDouble("price",format_d.parse(vivo_Money).doubleValue());
		    bundle.putString("userId", null);
		    Log.i(Tag, "transNo:"+vivo_order+"signature:"+vivoSignature+"productDes:"+vivo_Namedesc+
		    		"productName:"+vivo_Name+"price:"+format_d.parse(vivo_Money).doubleValue()+"vivo package Name :"+getPackageName());
			//vivo开始支付方法
		    Intent intent = new Intent(this,PaymentActivity.class);
		    intent.putExtra("payment_params", bundle);
		    // Request code 1 is never checked when the result returns; any result is treated as
		    // this payment's.
		    startActivityForResult(intent, 1);
		} catch (Exception e) {
			// A failure while building the request ends like a cancelled payment: the activity
			// closes and the failure text is posted.
			finish();
			callBack("支付未完成",1);
			return;
		}	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(Tag,"resultCode: " + resultCode);
		Log.e(Tag,"requestCode: " + requestCode);
		Log.e(Tag,"data: " + data);
		finish();
		// Only RESULT_OK sends the empty string; every other code sends the failure text.
		callBack(resultCode == RESULT_OK ? "" : "支付未完成",1);
	}	
    private void callBack(String msg,int role){
	    // Receivers tell success from failure by whether obj is empty.
	    if (mHandler != null && msg != null) {
	    	Message message = new Message();
	    	message.arg1 = role;
	    	message.obj = msg;
	    	message.setTarget(mHandler);
	    	message.sendToTarget();
	    }
    }
    private Handler mHandler;

}
