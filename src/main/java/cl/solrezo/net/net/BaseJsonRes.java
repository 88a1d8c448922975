/*
 * Abstract reply handler: subclasses implement onHttpRes, and the helpers turn failures into
 * onError. onError shows a tip and, when the handler was built with an activity, dismisses that
 * activity's loading dialog.
 */
package cl.solrezo.net.net;

import android.util.Log;

import cl.solrezo.net.bean.BaseRet;
import cl.solrezo.net.view.BaseActivity;

import com.alibaba.fastjson.JSON;
import com.solrezo.CommonUtil;

import java.util.HashMap;

public abstract class BaseJsonRes{
    public BaseActivity baseActivity;
    public BaseJsonRes() {}

    public BaseJsonRes(BaseActivity ctx) {
        baseActivity = ctx;
    }

    public abstract boolean onHttpRes(String text);

    /**
     * Parses with fastjson. On failure the message is logged, an error tip is shown and null is
     * returned, so callers must check for null.
     */
    public <T> T FormatJson(String text, Class<T> tClass) {
        T obj = null;
        try{
            obj = JSON.parseObject(text, tClass);
        } catch (Exception evp){
            String info = evp.getMessage();
            Log.e("formatjson", info);
            onError("数据无法解释");
            obj = null;
        }
        return obj;
    }
    public String onDoAction(HashMap<String, String> params) {

        return null;
    }

    /**
     * Answers a finished request as com.solrezo.DoRefreshTask does: a non-empty reply goes to
     * onHttpRes, an empty one to onError.
     */
    public boolean onParseJsonResout(String text, HashMap<String, String> params) {
        if (text != null && text.length() > 0) {
            return onHttpRes(text);
        }
        return onError("网络连接错误");
    }

    public boolean onError(String text) {
        return ShowTip(text);
    }

    /**
     * Always returns true, and onError passes that on. A null tips skips the toast but still runs
     * the activity's loading-dialog dismiss.
     */
    public boolean ShowTip(String tips) {
        if (baseActivity != null) {
            baseActivity.getLoadingDialog("").dismiss();
        }
        if (tips != null) {
            CommonUtil.ShowTip(tips);
        }
        return true;
    }
    public boolean ShowErrorInfo(BaseRet obj) {
        return ShowErrorInfo(obj, "网络连接失败，请稍候重试");
    }

    /**
     * The server's error text, when non-empty, wins over errinfo. The result is true only on that
     * path, since the errinfo path ignores onError's return.
     */
    public boolean ShowErrorInfo(BaseRet obj, String errinfo) {
        boolean ret = false;
        if(obj.error == null || obj.error.length() == 0) {
            onError(errinfo);
        } else {
            ret = onError(obj.error);
        }
        return ret;
    }
}
