/*
 * Receives WeChat payment results and forwards them to MainActivity. onCreate and onNewIntent
 * rebuild or reuse the API with the app id from SessionStore and pass the intent to handleIntent,
 * which calls onResp. Only responses of type COMMAND_PAY_BY_WX are forwarded, with a
 * wxpay_callback flag and the SDK error code.
 */
package com.ralnovik.fx.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnovik.fx.app.MainActivity;
import com.ralnovik.fx.app.SessionStore;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, new SessionStore(this).wechatAppId(), true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are dropped without reaching MainActivity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent result = new Intent(this, MainActivity.class);
            result.putExtra("wxpay_callback", true);
            result.putExtra("wxpay_err_code", resp.errCode);
            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(result);
        }
        // Runs whether or not the response was forwarded, so this activity closes after every
        // response it handles.
        finish();
    }
}
