/*
 * Receives WeChat SDK responses for auth and business-view requests and forwards them to
 * MainActivity as intent extras. onCreate builds the API with the app id read from SessionStore
 * and hands the launching intent to handleIntent, which dispatches to onResp. onNewIntent does the
 * same for a reused instance. onResp starts MainActivity and then finishes this activity.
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
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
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
        // Replaces the stored intent so later getIntent calls see the newest callback, not the one
        // that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent result = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward,
        // the activities above it are cleared, and it receives the extras through onNewIntent.
        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both the type and the class are checked before the cast to SendAuth.Resp.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp instanceof SendAuth.Resp) {
            result.putExtra("wechat_auth_callback", true);
            result.putExtra("wechat_auth_code", ((SendAuth.Resp) resp).code);
            result.putExtra("wechat_auth_err_code", resp.errCode);
        } else {
            result.putExtra("wechat_transfer_callback", true);
            result.putExtra("wechat_transfer_err_code", resp.errCode);
            if (resp instanceof WXOpenBusinessView.Resp) {
                result.putExtra("wechat_transfer_result", ((WXOpenBusinessView.Resp) resp).extMsg);
            }
        }
        startActivity(result);
        finish();
    }
}
