/*
 * Shows the open screen for one game in a group chat, named by the Game_ID, GROUP_ID and User_ID
 * extras. The sender's avatar and nickname are shown first. Tapping open checks whether the user
 * is barred in this group, starts the button animation and posts gid and gameid to
 * /app/opengame.php. A success reply, or either of two specific error codes, is written as a game
 * record through MqttJni and refreshes the group chat. DoOpenGameRet then either opens
 * GameDetailActivity, whose return closes this screen, or shows the server's error text. bIsFinish
 * records that the game can no longer be opened and unlocks the detail view.
 */
package cl.solrezo.net.view.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.OpenGameRecordRet;
import cl.solrezo.net.lame.MediaPlayUtil;
import cl.solrezo.net.net.BaseJsonRes;

import com.alibaba.fastjson.JSON;
import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;
import com.solrezo.ThreadLoadActivity;

import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

public class OpenGameActivity extends ThreadLoadActivity {

    public String gameid = "";
    public String gid = "";
    public String fromuid = "";
    public boolean bIsFinish = false;
    ImageView imgOpen = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_opengame);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initControl() {
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        // Any extra may be absent and come back null; only the sender uid is checked before use.
        gameid = getIntent().getStringExtra("Game_ID");
        gid = getIntent().getStringExtra("GROUP_ID");
        fromuid = getIntent().getStringExtra("User_ID");
        if (fromuid != null && fromuid.length() > 0) {
            ImageView head = (ImageView) findViewById(R.id.img_gameuhead);
            if (head != null) {
                CommonUtil.DisplayImageByUID(fromuid, head);
            }
            SetText(R.id.tv_fromuname, GObject.GetUsernickByUid(fromuid));
        }
    }

    @Override
    protected void setListener() {
        SetClickEvent(R.id.img_closeme);
        SetClickEvent(R.id.img_openpacks);
        SetClickEvent(R.id.tv_viewdetail);
    }

    public void OpenGame() {
        // A user barred from games in this group gets a tip, and no animation or request starts.
        if (GObject.IsNotAllowGame(gid)) {
            CommonUtil.ShowTip("您被禁止游戏功能");
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gid", gid);
        params.put("gameid", gameid);

        imgOpen = (ImageView) OpenGameActivity.this
            .findViewById(R.id.img_openpacks);
        if (imgOpen != null) {
            // The open button's background is set to the animation and started before the request,
            // so it spins while waiting.
            imgOpen.setBackgroundResource(R.drawable.redpack_openimg);
            AnimationDrawable AniDraw = (AnimationDrawable) imgOpen
                .getBackground();
            if (AniDraw != null) {
                AniDraw.start();
            }
        }

        HttpPost("/app/opengame.php", params,
            new BaseJsonRes() {
                @Override
                public boolean onHttpRes(String json) {
                    OpenGameRecordRet obj = JSON.parseObject(json,
                        OpenGameRecordRet.class);
                    // Success and the two codes that DoOpenGameRet also treats as final are all
                    // written as a game record; other codes are only shown.
                    if (obj.ret != null
                        && (obj.ret == 0 || obj.ret == -20700121 || obj.ret == -20700111)) {
                        /// 开成功了，写个记录先
                        MqttJni.WriteGameRecord(GObject.getHandle(), gameid,
                            json);
                        if (GObject.gGroupChat != null) {
                            GObject.gGroupChat.RefreshMsgList();
                        }
                    }
                    DoOpenGameRet(obj);
                    return true;
                }

                @Override
                public boolean onError(String error) {
                    // On a transport error the animation is stopped and reset to its first frame,
                    // then the base handling runs.
                    if (imgOpen != null){
                        imgOpen.setBackgroundResource(R.drawable.redpack_openimg);
                        AnimationDrawable AniDraw = (AnimationDrawable) imgOpen
                                .getBackground();
                        if (AniDraw != null) {
                            AniDraw.stop();
                            AniDraw.selectDrawable(0);
                        }
                    }
                    return super.onError(error);
                }
            }
        );
    }

    public void DoOpenGameRet(OpenGameRecordRet obj) {
        /// 更新头像
        ImageView head = (ImageView) findViewById(R.id.img_gameuhead);
        // The sender avatar is refreshed from the reply's from field whenever it is present,
        // whatever ret is.
        if (head != null && obj.from != null) {
            CommonUtil.DisplayImageByUID(obj.from, head);
        }

        // On success the sender nickname is shown, the success sound plays if audio is on, and
        // details open with request code 100011.
        if (obj != null && obj.ret != null && obj.ret == 0) {
            SetText(R.id.tv_usernick,
                GObject.GetUsernickByUid(obj.from));
            if (GObject.GetAudioOn()){
                MediaPlayUtil.PlaySuccessSound();
            }
            //直接显示详情
            CommonUtil.launchActivityForResult(this, GameDetailActivity.class,
                100011, new BasicNameValuePair("Game_ID", gameid),
                new BasicNameValuePair("GROUP_ID", gid),
                new BasicNameValuePair("User_ID", obj.from));
            bIsFinish = true;
        } else {
            // Any non-zero ret calls ShowView on the open button and puts obj.error in tvname;
            // only the two listed codes also set bIsFinish.
            ShowView(R.id.img_openpacks,0);
            if (obj.ret != null) {
                if (obj.ret == -20700121) {
                    SetText(R.id.tvname, obj.error);
                    bIsFinish = true;
                } else if (obj.ret == -20700111){
                    SetText(R.id.tvname, obj.error);
                    bIsFinish = true;
                }else{
                    SetText(R.id.tvname,obj.error);
                }
            }
        }
    }


    /**
     * Both launches of GameDetailActivity use 100011, so returning from details always closes this
     * screen, whatever resultCode is.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100011) {
            finish();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
            case R.id.img_closeme:
                this.finish();
                // finish() does not end this method, so the group chat list is still refreshed
                // after the close is requested.
                if (GObject.gGroupChat != null) {
                    GObject.gGroupChat.RefreshMsgList();
                }
                break;

            case R.id.img_openpacks:
                OpenGame();
                break;

            case R.id.tv_viewdetail:
            {
                // Until bIsFinish is set, only the user whose uid matches the sender can open the
                // details; for anyone else the tap does nothing.
                if (!bIsFinish) {
                    if (!GObject.isMyUid(fromuid)) {
                        return;
                    }
                }
                CommonUtil.launchActivityForResult(this,
                    GameDetailActivity.class, 100011,
                    new BasicNameValuePair("Game_ID", gameid),
                    new BasicNameValuePair("GROUP_ID", gid),
                    new BasicNameValuePair("User_ID", fromuid));
                break;
            }
            default:
                break;
        }
    }

}
