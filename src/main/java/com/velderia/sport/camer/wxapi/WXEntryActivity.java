/*
 * Receives replies that the WeChat SDK sends back to the app. onCreate hands the launching intent
 * to the shared API object in fnNative.wx_api, which calls onReq or onResp on this activity. A
 * successful login reply passes its authorization code to JavaScript through
 * fnNative.callJsFunction and then closes the activity.
 */
package com.velderia.sport.camer.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.cocos.game.fnNative;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * 刚进入时调用
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("wxEntryActivity onCreate");
        try {
            // handleIntent reads the data WeChat placed on the intent and calls back into this
            // activity; any exception, including one from an unset wx_api, is only printed and the
            // activity stays open.
            fnNative.wx_api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求时调用
     * @param req 微信请求
     */
    @Override
    public void onReq(BaseReq req) {
        System.out.println("Enter the onResp");
    }

    /**
     * 请求完成回调
     * @param resp 微信回调的数据
     */
    @Override
    public void onResp(BaseResp resp) {
        System.out.println("Enter the onResp");
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            System.out.println("微信拉取小程序回调：");
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
        }
        // The instanceof test protects the cast on the next line, and the code is read only when
        // the SDK also reports success.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            String code = ((SendAuth.Resp) resp).code;
            System.out.println("微信登录 - code is ===========" + code);
            // The activity is finished only after the code has been handed to JavaScript.
            fnNative.callJsFunction(code);
            finish();
        }else{
            System.out.println("微信登录失败 - code is ===========" + resp.errCode);
            // Any nonzero errCode, or a reply other than login, closes the activity without calling into JavaScript.
            super.onBackPressed();
        }
    }
}
