/*
 * Edits the user's nickname. The field is filled from the cached profile in GObject.loginret, and
 * the Save text in the title bar posts the new name as uname to app/modifyname.php. A zero ret
 * writes the name back into GObject.loginret and closes the screen. Any other reply shows an error
 * and keeps the screen open.
 */
package cl.solrezo.net.view.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.BaseRet;
import cl.solrezo.net.net.BaseJsonRes;

import com.solrezo.CommonUtil;
import com.solrezo.ThreadLoadActivity;

import java.util.HashMap;

public class ModifyUNameActivity extends ThreadLoadActivity {

    ImageView img_back;
    TextView right_txt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_modifyuname);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initControl() {

    }

    @Override
    protected void initView() {
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        // The right-hand title text is used as the Save button and is wired to onClick below.
        ShowView(R.id.txt_right, 1);
        SetText(R.id.txt_right, "保存");
        SetClickEvent(R.id.img_back);
        SetClickEvent(R.id.txt_right);
        SetTitle("更改昵称");
    }

    @Override
    protected void initData() {
        // With no cached profile the field is left as the layout supplies it.
        if (GObject.loginret != null) {
            SetText(R.id.et_nickname, GObject.loginret.getDname());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                this.finish();
                break;

            case R.id.txt_right:
                // Declared final so the response callback can write the same text into the cached
                // profile.
                final String txtnick = getInputText(R.id.et_nickname);
                // An empty nickname stops here with a tip, and no request or loading dialog is
                // started.
                if (TextUtils.isEmpty(txtnick)) {
                    CommonUtil.ShowTip("请输入昵称");
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uname", txtnick);
                this.getLoadingDialog("修改昵称中...  ").show();

                HttpPost("app/modifyname.php", params,
                    new BaseJsonRes(this) {
                        public boolean onHttpRes(String json) {
                            BaseRet obj = FormatJson(json, BaseRet.class);
                            if (obj.ret != null && obj.ret == 0) {
                                // The in-memory profile is updated so MyInfoActivity, which
                                // reloads its fields in onResume, shows the new name when it
                                // returns to the front.
                                GObject.loginret.setDname(txtnick);
                                // Shows the success text through onError, then closes the screen.
                                onError("修改成功");
                                ModifyUNameActivity.this.finish();
                                return true;
                            } else {
                                return this.ShowErrorInfo(obj, "修改失败，请稍后重试");
                            }
                        }
                    }
                );
                break;
        }
    }
}
