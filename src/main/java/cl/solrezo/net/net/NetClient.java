/*
 * Sets up one shared Universal Image Loader in a static block that runs when the class is first
 * used. Static helpers then load images into views with preset option sets. Instances post form
 * data: post URL-encodes a parameter map into a body and hands it to the inner AsyncTask. That
 * task calls the native HTTP post off the main thread and delivers the reply to a BaseJsonRes on
 * the main thread.
 */
package cl.solrezo.net.net;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import cl.solrezo.net.ImageLoaderApplication;
import cl.solrezo.net.R;

import com.solrezo.CommonUtil;
import com.solrezo.MqttJni;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

public class NetClient {
    private int TIMEOUT = 20 * 1000;// 超时时间
    /**
     * This field is static, so each new NetClient replaces the context for all instances. It holds
     * the application's context, so no finished activity stays reachable through it.
     */
    private static Context context;


    /**
     * Created when the class loads, before the static block below uses it for the disc cache,
     * since static initializers run in text order.
     */
    private static File cacheDir = new File(
            ImageLoaderApplication.getInstance().getCacheDir() + "/Imageload");

    public NetClient(Context context) {
        NetClient.context = context.getApplicationContext();
    }

    static { // 在使用UILLoader的时候 需要对UILLoader初始化设置参数
        // The static block needs ImageLoaderApplication.getInstance() to return the running
        // application by the time NetClient is first used.
        ActivityManager am = (ActivityManager) ImageLoaderApplication.getInstance().getSystemService(
                Context.ACTIVITY_SERVICE);
        // cacheSize is a quarter of this memory class in bytes: a class of 64 gives 1024*1024*64/4
        // = 16,777,216, a 16 MB memory cache.
        int memClass = am.getMemoryClass();// 获取进程可用内存 系统会自动返回一个对应值
        // 取可用内存的四分之一作为内存缓存
        int cacheSize = 1024 * 1024 * memClass / 4;
        // Banner images are cached on disc only and decoded at reduced size by powers of two.
        binner_options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.large_logo_default_4) // 加载中
                .showImageForEmptyUri(R.drawable.large_logo_default_4) // 地址为空
                .showImageOnFail(R.drawable.large_logo_default_4) // 加载失败
                .cacheInMemory(false).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer()).build();

        // Icons are kept in memory and on disc and drawn with rounded corners of radius 50.
        icon_options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head) // 加载中
                .showImageForEmptyUri(R.drawable.head) // 地址为空
                .showImageOnFail(R.drawable.head) // 加载失败
                .cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(50)).build();

        // User icons are decoded without scaling, at full size.
        user_icon_options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head) // 加载中
                .showImageForEmptyUri(R.drawable.head) // 地址为空
                .showImageOnFail(R.drawable.head) // 加载失败
                .cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        // 创建配置loader实例配置
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                ImageLoaderApplication.getInstance())
                .threadPoolSize(10) // 线程池内加载的数量
                .threadPriority(Thread.NORM_PRIORITY + 1)
                // 设置当前线程的优先级
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory() // 忽略缓存图像的自定义尺寸
                .memoryCache(new LruMemoryCache(cacheSize)) // 设置内存缓存大小
                .memoryCacheSize(cacheSize)
                .discCache(new UnlimitedDiscCache(cacheDir)) // 硬盘缓存
                .discCacheSize(30 * 1024 * 1024) // 设置硬盘缓存大小
                .discCacheFileCount(500)
                        // 硬盘缓存文件的最大数量
                .writeDebugLogs() // 开发后打印日志
                .build();

        // The shared loader is initialised here with ten threads, first-in-first-out tasks and one
        // decoded size per image in memory.
        mImageLoader = ImageLoader.getInstance(); // 初始化！！！
        NetClient.mImageLoader.init(config);

    }

    /**
     * These declarations have no initializers, so the values the static block assigned stay.
     * Adding an initializer here would overwrite them, because it would run after the block.
     */
    private static ImageLoader mImageLoader;
    private static DisplayImageOptions binner_options; // 滑动栏加载框
    private static DisplayImageOptions icon_options;
    private static DisplayImageOptions user_icon_options;
    private static DisplayImageOptions girl_options;

    public static void getIconBitmap(ImageView imageView, String uri) {

        mImageLoader.displayImage(uri, imageView, icon_options);
    }

    public static void getBinnerBitmap(ImageView imageView, String uri) {
        mImageLoader.displayImage(uri, imageView, binner_options);

    }

    public static void getGirlBitmap(ImageView imageView, String uri) {
        mImageLoader.displayImage(uri, imageView, girl_options);
    }

    /**
     * Loads without a view and without binner_options, so the loader's default display options
     * apply and results go only to the listener.
     */
    public static void getBinnerBitmap(String uri, ImageLoadingListener lister) {
        mImageLoader.loadImage(uri, lister);
    }

    public static void getHalfHeightBitmap(ImageView imageView, String uri,
                                           ImageLoadingListener lister) {
        mImageLoader.displayImage(uri, imageView, binner_options, lister);
    }

    /**
     * params must be non-null. Values are URL-encoded but keys are not, and pairs follow the map's
     * iteration order: {a="x y", b=null} gives "a=x+y&b=" or "b=&a=x+y". An empty map posts an
     * empty body.
     */
    public boolean post(String url, HashMap<String, String> params, BaseJsonRes req) {
        String reqbuf = "";
        String addinfo = "";
        // reqbuf starts empty, so this branch is never taken and addinfo stays empty, leaving no
        // "&" before the first pair.
        if (reqbuf != null && reqbuf.length() != 0) {
            addinfo = "&";
        } else {
            reqbuf = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(reqbuf);
        if (params.size() > 0) {
            for (String key : params.keySet()) {
                sb.append(addinfo);
                addinfo = "&";
                sb.append(key);
                sb.append("=");
                String msg = params.get(key);
                if (msg == null) {
                    msg = "";
                }
                sb.append(URLEncoder.encode(msg));
            }
            reqbuf = sb.toString();
        }
        DoRefreshTask base = new DoRefreshTask(url, reqbuf, req);
        base.execute("", "", "");

        // Always returns false; the reply reaches req later, on the main thread.
        return false;
    }


    /**
     * A non-static inner class, so it is created through a NetClient instance, as post does.
     */
    public class DoRefreshTask extends AsyncTask<String, String, String> {
        String mUrl;
        String mData;
        BaseJsonRes baseRes = null;

        public DoRefreshTask(String url, String postdata, BaseJsonRes jsonRes) {
            baseRes = jsonRes;
            mUrl = url;
            mData = postdata;
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The execute arguments are ignored. An exception from the native post is reported and
            // leaves result empty, which onPostExecute turns into onError.
            String result = "";
            try {
                result = MqttJni.HttpPost(mUrl, mData, -1);
            } catch (Exception evp) {
                CommonUtil.ShowException(evp);
            }

            return result;// 返回请求结果
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. The boolean from onHttpRes is ignored, and an exception
            // thrown while handling the reply is reported and answered with onError.
            try {
                if (baseRes != null) {
                    if (result != null && result.length() > 0) {
                        baseRes.onHttpRes(result);
                    } else {
                        baseRes.onError("网络连接失败，请重试");
                    }
                }
            } catch (Exception evp) {
                CommonUtil.ShowException(evp);
                baseRes.onError("请求失败请重试");
            }

        }
    }

}
