/*
 * Hosts a full-screen screen that pays an order through the AmigoPayer SDK. onCreate loads the
 * layout and back button by resource name, takes the shared handler from JinliHelper and reads the
 * "orderInfo" extra. It then calls initJinLiPay, which creates the payer and its end-of-payment
 * callback, and only afterwards openJinLiPay, which uses both. openJinLiPay pays only when the
 * payer's check returns true. The listener given to check calls openJinLiPay again when it
 * completes, so a later completion retries the payment. onResume and onDestroy are forwarded to
 * the payer.
 */
package com.telrelix.paytype.jinlilib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.gionee.gsp.AmigoPayer;
import com.gionee.gsp.GnCommplatform;
import com.gionee.gsp.GnException;
import com.gionee.gsp.service.account.sdk.listener.IGnUiListener;
import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;

import org.json.JSONObject;

public class JinliActivity extends Activity {

    private String Tag = "JinliActivity";
    private Resource layoutResource;

    private Handler mHandler;
    /**
     * Stays null until onCreate reads the extra; it is passed unchanged to pay.
     */
    private String orderInfo = null;

    private GnCommplatform mGnCommplatform;
    private AmigoPayer mAmigoPayer;
    private AmigoPayer.MyPayCallback mMyPayCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResource = R.getResource("layout");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.getResourceValue(layoutResource, "activity_jinli_pay"));
        // The id is looked up by name through R, not by a generated constant; the button only
        // finishes the activity.
        Button BtnBack = (Button) findViewById(R.getResourceValue(R.getResource("id"), "backbutton1"));
        BtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                Log.i(Tag, "您退出了支付界面");
            }
        });

        mHandler = JinliHelper.getmHandler();

        orderInfo = getIntent().getStringExtra("orderInfo");
        Log.i(Tag, "onCreate");

        // Must run before openJinLiPay, which dereferences mAmigoPayer and mMyPayCallback; without
        // it the NullPointerException would reach the generic catch and close the activity.
        initJinLiPay();

        openJinLiPay();

    }

    private void initJinLiPay() {

        mGnCommplatform = GnCommplatform.getInstance(JinliActivity.this);
        mAmigoPayer = new AmigoPayer(JinliActivity.this);

        // 支付结束回调
        mMyPayCallback = mAmigoPayer.new MyPayCallback() {
            @Override
            public void payEnd(String stateCode) {
                super.payEnd(stateCode);
                Log.d(Tag, " mSubmitButton.setOnClickListener: payEnd,stateCode="
                        + stateCode);
                if (isAppUpdate(stateCode)) {

                }
            }
            private boolean isAppUpdate(String stateCode) {
                // True only for the exact state codes "6000" or "6003"; a null stateCode gives
                // false, because equals is called on the literals.
                return "6000".equals(stateCode) || "6003".equals(stateCode);
            }
        };

    }

    protected void openJinLiPay() {
        try {
            // 登录认证通过后才调起支付
            if (mAmigoPayer.check(new GnUiListener())) {
                // The drawable named "icon" is resolved to an id, then turned into a bitmap by the
                // payer for the pay screen.
                int icon = R.getResourceValue(R.getResource("drawable"), "icon");
                // 传入参数和CP的icon调起支付
                mAmigoPayer.pay(orderInfo, mMyPayCallback,
                        mAmigoPayer.getBitmap(icon));
            }
        } catch (GnException e) {
            // GnException is caught before Exception; both handlers close the activity and then
            // print the trace.
            finish();
            e.printStackTrace();
        } catch (Exception e) {
            finish();
            e.printStackTrace();
        }
    }

    class GnUiListener implements IGnUiListener {

        @Override
        public void onError(Exception e) {

        }

        @Override
        public void onComplete(JSONObject jsonObject) {
            // Re-enters openJinLiPay, which runs check again with a new listener. Each completion
            // can retry once.
            openJinLiPay();
        }

        @Override
        public void onCancel() {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mAmigoPayer.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAmigoPayer.onDestroy();
    }

}
