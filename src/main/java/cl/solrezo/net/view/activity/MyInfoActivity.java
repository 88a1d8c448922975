/*
 * Shows the signed-in user's profile: nickname, uid, invitation code and avatar, all read from
 * GObject.loginret. The data is reloaded on every onResume, so changes made in the name and
 * password screens it opens appear on return. The uid and invitation code rows copy their value to
 * the clipboard. The avatar row opens an image picker; the chosen Uri is turned into a file path
 * and handed to a BaseJsonRes callback. That callback overrides onDoAction to shrink, compress and
 * upload the image through MqttJni, and onHttpRes to read a MessageInfo reply and apply the new
 * file name.
 */
package cl.solrezo.net.view.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cl.solrezo.net.GObject;
import cl.solrezo.net.R;
import cl.solrezo.net.bean.MessageInfo;
import cl.solrezo.net.net.BaseJsonRes;

import com.alibaba.fastjson.JSON;
import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;
import com.solrezo.ThreadLoadActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

public class MyInfoActivity extends ThreadLoadActivity {

    ImageView img_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_myinfo);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initControl() {
    }

    @Override
    protected void initView() {
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        SetClickEvent(R.id.img_back);
        SetClickEvent(R.id.tv_myuid);
        SetClickEvent(R.id.tv_tipmyinvcode);
        SetClickEvent(R.id.tv_tipmyuname);
        SetClickEvent(R.id.tv_myheadimg);
        SetClickEvent(R.id.tv_editloginpass);
        SetClickEvent(R.id.tv_editpaypass);
    }

    @Override
    protected void initData() {
        if (GObject.loginret != null) {
            SetText(R.id.tv_infoinuname, GObject.loginret.getDname());
            SetText(R.id.tv_infomycode, GObject.loginret.getUid());
            SetText(R.id.tv_infoinvcode, GObject.loginret.getInvcode());
            SetImageView(R.id.img_myhead, GObject.loginret.getHeadimg(), null);
        }
        SetText(R.id.txt_title, "个人信息");
    }

    @Override
    protected void setListener() {
    }

    /**
     * Reloads the profile each time the screen comes back to the front, for example after
     * ModifyUNameActivity saves a new nickname or an avatar upload finishes.
     */
    public void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                this.finish();
                break;

            case R.id.tv_editpaypass:
                CommonUtil.launchActivity(this, ChangePayPassActivity.class);
                break;

            case R.id.tv_editloginpass:
                CommonUtil.launchActivity(this, ChangeLoginPassActivity.class);
                break;

            case R.id.tv_myuid:
                // Puts the uid on the system clipboard as plain text.
                ClipboardManager cm = (ClipboardManager) this
                    .getSystemService(Context.CLIPBOARD_SERVICE);
                String myuid = GObject.loginret.getUid();
                cm.setText(myuid);
                CommonUtil.ShowTip("用户帐号已复制到粘贴板");
                break;

            case R.id.tv_tipmyinvcode:
                // Same as the uid row, but copies the invitation code.
                ClipboardManager icm = (ClipboardManager) this
                    .getSystemService(Context.CLIPBOARD_SERVICE);
                String invcode = GObject.loginret.getInvcode();
                icm.setText(invcode);
                CommonUtil.ShowTip("邀请码已复制到粘贴板");
                break;

            case R.id.tv_tipmyuname:
                CommonUtil.launchActivity(this, ModifyUNameActivity.class);
                break;

            case R.id.tv_myheadimg:
                selectPicFromLocal();
                break;

            default:
                break;
        }
    }

    ///////////////// 下面作本地图片选取上传
    int nSelect_LocImage_Code = 100123;

    public void selectPicFromLocal() {
        Intent intent;
        // Below KitKat a generic image content chooser is used; from KitKat on, a pick on the
        // external MediaStore images collection is used. Both return a Uri in the result data.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        }
        startActivityForResult(intent, nSelect_LocImage_Code);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying this request code, a non-null Intent and a non-null Uri go on to
        // upload; resultCode is not consulted.
        if (nSelect_LocImage_Code == requestCode && data != null) {
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                UploadMyHeadImg(selectedImage);
            }
        }
    }

    private void UploadMyHeadImg(Uri selectedImage) {
        //获取图片路径
        Cursor c = getContentResolver().query(selectedImage, null, null, null,
            null);

        final String PathFile;
        String cantFindPicturesMsg = getResources()
            .getString(R.string.cant_find_pictures);
        if (c != null) {
            int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
            PathFile = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
            c.close();
            // An empty cursor, a missing DATA column and the literal text "null" are rejected as
            // well as a real null path.
            if (PathFile == null || PathFile.equals("null")) {
                Toast toast = Toast.makeText(this, cantFindPicturesMsg,
                    Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        } else {
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(this, cantFindPicturesMsg,
                    Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }
            PathFile = file.getAbsolutePath();

        }
        getLoadingDialog("上传头像中...").show();
        HashMap<String, String> params = new HashMap<String, String>();
        // The path is sent as a parameter and also copied into headfilename, which onDoAction
        // reads to build the upload bytes.
        params.put("file", PathFile);
        final String headfilename = PathFile;
        HttpPost("/app/upload.php", params,
            new BaseJsonRes(this) {
                @Override
                public boolean onHttpRes(String json) {
                    MessageInfo obj = JSON.parseObject(json, MessageInfo.class);
                    // A reply that fails to parse, lacks ret or has a non-zero ret is reported as
                    // a failed upload.
                    if (obj == null || obj.ret == null || obj.ret != 0) {
                        onError("上传头像失败");
                    } else {
                        onError("上传头像成功");
                        // Only a returned file name longer than 8 characters is applied; shorter
                        // ones leave the cached avatar unchanged.
                        if (obj.filename != null && obj.filename.length() > 8) {
                            GObject.loginret.setHeadimg(obj.filename);
                            // Updates both the cached profile and the per-uid avatar lookup, then
                            // redraws this screen from the cache.
                            GObject.SetUserImgByUid(GObject.loginret.uid, obj.filename);
                            MyInfoActivity.this.initData();
                        }
                    }
                    return false;
                }

                // Downsamples so the longer side ends near 256 px. For example, 1024x768 gives be
                // = 4 and decodes at 256x192, and 1024x1024 decodes at 256x256. A file that does not
                // decode gives null.
                public byte[] getimage(String srcPath) {
                    BitmapFactory.Options newOpts = new BitmapFactory.Options();
                    newOpts.inJustDecodeBounds = true; // 只读边,不读内容
                    // This first pass reads only the width and height into newOpts, without
                    // allocating pixels.
                    BitmapFactory.decodeFile(srcPath, newOpts);
                    newOpts.inJustDecodeBounds = false;
                    int w = newOpts.outWidth;
                    int h = newOpts.outHeight;
                    float hh = 256f;
                    float ww = 256f;
                    int be = 1;
                    if (w >= h && w > ww) {
                        be = (int) (newOpts.outWidth / ww);
                    } else if (w < h && h > hh) {
                        be = (int) (newOpts.outHeight / hh);
                    }
                    if (be <= 0)
                        be = 1;
                    // The decoder rounds inSampleSize down to a power of two, so an 800x600 image
                    // gives be = 3, is decoded with 2, and comes out 400x300.
                    newOpts.inSampleSize = be;
                    Bitmap bitmap = BitmapFactory.decodeFile(srcPath,
                        newOpts);
                    // A file that still cannot be decoded gives null, which onDoAction turns into
                    // an empty result.
                    if (bitmap == null)
                        return null;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int options = 75;
                    // The first pass uses quality 70. The loop re-encodes at 75, 65, 55 and so on
                    // down to 5 while the integer KB count exceeds 12. Because of integer division,
                    // anything under 13,312 bytes passes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70,
                        baos);
                    while (baos.toByteArray().length / 1024 > 12 && options > 0) {
                        baos.reset();

                        bitmap.compress(Bitmap.CompressFormat.JPEG, options,
                            baos);
                        options -= 10;
                    }
                    // The bytes are copied out before the stream is reset, so the returned array
                    // is unaffected.
                    byte[] bufferData = baos.toByteArray();
                    baos.reset();
                    return bufferData;
                }

                public String onDoAction(HashMap<String, String> params) {
                    String fileUriString = null;
                    byte[] bufferData = getimage(headfilename);

                    // When the image cannot be read, an empty string is returned and nothing is
                    // uploaded.
                    if (bufferData == null) {
                        fileUriString = "";
                    } else {
                        int nFileLen = bufferData.length;
                        // The compressed bytes and their length are passed to the native upload;
                        // its returned string becomes the result of this method.
                        fileUriString = MqttJni.UploadFileEx(12345678,
                            "-1", bufferData, nFileLen, "", "");
                    }
                    return fileUriString;
                }
            }
        );
    }
}
