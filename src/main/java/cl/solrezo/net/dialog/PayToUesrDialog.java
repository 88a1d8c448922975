/*
 * Dialog for sending an amount to one user. The caller sets the recipient with setUser, which puts
 * the name into the title. On confirm, onClick reads the amount and a password from the layout,
 * converts the amount to hundredths and checks that the password has six characters. If the
 * constructor got a listener, a valid confirm is handed to it and nothing is sent here. Otherwise
 * the dialog posts the transfer itself, shows a loading dialog, and on a zero ret refreshes the
 * group through MqttJni and closes.
 */
package cl.solrezo.net.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.BaseRet;
import cl.solrezo.net.bean.UserInfo;
import cl.solrezo.net.net.BaseJsonRes;

import com.alibaba.fastjson.JSON;
import com.solrezo.CommonUtil;
import com.solrezo.DoRefreshTask;
import com.solrezo.MqttJni;

import java.math.BigDecimal;

/**
 * 向用户转帐的Dialog
 *
 *
 */
public class PayToUesrDialog extends BaseDialog implements
        View.OnClickListener {
    private TextView btn_cancel;
    private TextView btn_ok;
    private TextView title_tv;
    private UserInfo userinfo = null;


    private View.OnClickListener mOnClickListener;

    public PayToUesrDialog(Context context, View.OnClickListener listener) {
        super(context);
        mOnClickListener = listener;
        init();
    }
    private void init() {
        setContentView(R.layout.layout_dialog_paytouser);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        btn_ok = (TextView) findViewById(R.id.btn_ok);
        title_tv = (TextView) findViewById(R.id.dialog_generic_htv_message);
        btn_cancel.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        // The title is normally filled by setUser, because init runs from the constructor before
        // any user can be set.
        if(userinfo != null) {
            title_tv.setText("转帐给"+userinfo.getUname());
        }
    }

    public void setUser(UserInfo u) {
        userinfo = u;
        if(title_tv != null && userinfo != null ) {
            title_tv.setText("转帐给"+userinfo.getUname());
        }
    }

    /**
     * Dismissing only while showing lets callers close the dialog more than once without checking
     * first.
     */
    @Override
    public void dismiss() {
        if (isShowing())
            super.dismiss();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                EditText edtxt = (EditText)findViewById(R.id.txt_inputpaypass);
                if(edtxt == null) {
                    CommonUtil.ShowTip("输入密码为空");
                    return;
                }
                EditText paytxt = (EditText)findViewById(R.id.txt_alljfval);
                if(paytxt == null) {
                    CommonUtil.ShowTip("输入金币数错误");
                    return;
                }
                String payval = paytxt.getText().toString();
                Long sendpayval = 0L;
                // The amount is read exactly in hundredths and truncated toward zero: "1.5" gives 150,
                // "2.3" gives 230, "12.345" gives 1234. Empty or non-numeric text lands in the catch
                // and aborts.
                try {
                    sendpayval = new BigDecimal(payval).movePointRight(2).longValue();
                } catch(Exception evp) {
                    CommonUtil.ShowException(evp);
                    CommonUtil.ShowTip("输入金币数错误");
                    return;
                }
                String inputpass = edtxt.getText().toString();
                // The password length is checked only after the amount parses, so when both are
                // wrong the user sees the amount tip.
                if(inputpass.length() != 6) {
                    CommonUtil.ShowTip("输入密码应为6位");
                    return;
                }

                // The listener receives only the clicked view, not the parsed amount or the
                // password.
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                } else {
                    getLoadingDialog("积分转帐号...").show();
                    // The body is built without encoding; for example uid 42, amount "1.5" and
                    // password "123456" give "touid=42&jfval=150&pass=123456". userinfo must be
                    // set by now.
                    DoRefreshTask base = new DoRefreshTask("/app/sendjftouser.php", "touid="+userinfo.uid+"&jfval="+sendpayval+"&pass="+inputpass, new BaseJsonRes() {
                        @Override
                        public boolean onHttpRes(String text) {
                            // ShowErrorInfo here is BaseJsonRes's method, with no activity
                            // attached, so it only shows a tip: the server's error text if
                            // non-empty, otherwise the given text. A success can therefore show a
                            // server message instead of the success text.
                            BaseRet obj = JSON.parseObject(text, BaseRet.class);
                            if(obj.ret != null && obj.ret == 0) {
                                // If the user closed the dialog while waiting, a success gives no
                                // refresh, tip or dismiss.
                                if (isShowing()) {
                                    MqttJni.RefreshGroup(GObject.getHandle(), -1);
                                    ShowErrorInfo(obj, "积分转帐号成功");
                                    PayToUesrDialog.super.dismiss();
                                }
                            } else {
                                ShowErrorInfo(obj, "网络连接失败");
                            }

                            // The loading dialog is hidden on both branches.
                            PayToUesrDialog.this.HiddenLoadding();
                            return false;
                        }
                    });
                    base.execute("", "", "");
                }
                break;
            case R.id.btn_cancel:
                if (isShowing())
                    super.dismiss();
                break;
        }
    }
}
