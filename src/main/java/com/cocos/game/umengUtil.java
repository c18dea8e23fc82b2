/*
 * Wraps the Umeng analytics and push SDKs in a lazily created singleton that the rest of the app
 * reaches through static methods. init must run first: it stores the activity in the shared static
 * app field, reads the CHANNEL manifest meta-data and pre-initializes the SDK with manual page
 * collection. Full setup happens in initUmeng once setPolicyResult reports agreement, which
 * registers push, the vendor channels and a message handler. That handler saves an openPage extra
 * from incoming notifications, which getOpenPage reads and then clears. The remaining methods pass
 * page, profile, event, alias, tag and push-switch calls to the SDK using the stored activity.
 */
package com.cocos.game;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushSettingCallback;
import com.umeng.message.api.UPushTagCallback;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.android.agoo.honor.HonorRegister;
import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class umengUtil {
   
   /**
    * Only init assigns this, and every SDK call in the class passes it as the context, so init has
    * to come before any other method.
    */
   private static AppActivity app = null;

    /**
     * Holds the most recent openPage extra from a notification. An empty string means no page is
     * waiting.
     */
    public String openPage = "";

    /**
     * initUmeng sets this flag but does not check it. Only setPolicyResult reads it, which keeps
     * repeated agreements from initializing twice.
     */
    private  boolean  isInitUmeng = false;
   
   private umengUtil(){
   }
   
   /**
    * The JVM builds INSTANCE once, on the first ins() call, because it initializes a nested class
    * only when the class is first used.
    */
   private static class SingletonHolder{
      private static final umengUtil INSTANCE = new umengUtil();
   }
   
   public static umengUtil ins(){
      return SingletonHolder.INSTANCE;
   }
    
   public void init(AppActivity appActivity) {
        app = appActivity;
        String channel = getChannel(app);
        // 友盟预初始化
        UMConfigure.preInit(app, "YOUR_UMENG_APPKEY", channel);
        // In manual mode, page views are recorded only through the pageStart and pageEnd calls
        // below.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
       System.out.println("友盟：预初始化 渠道=="+channel);
    }
   
   /**
    * Reports consent every time, but only the first agreement runs initUmeng, because isInitUmeng
    * stays true after that. A refusal initializes nothing.
    */
   public static void setPolicyResult(boolean agreeStatus) {
      System.out.println("友盟：设置隐私政策状态=="+agreeStatus);
      UMConfigure.submitPolicyGrantResult(app, agreeStatus);
       
       if(agreeStatus&&!ins().isInitUmeng){
           initUmeng();
       }
   }
   public static void initUmeng(){
       // The flag is set before any SDK work, so it stays true even if a later step in this method
       // throws.
       ins().isInitUmeng = true;
       //初始化
       String channel = getChannel(app);
       System.out.println("友盟：正式初始化 渠道=="+channel);
       UMConfigure.init(app, "YOUR_UMENG_APPKEY", channel, UMConfigure.DEVICE_TYPE_PHONE,"YOUR_UMENG_MESSAGE_SECRET");
       UMConfigure.setLogEnabled(true);
       
       // Push registration runs after UMConfigure.init and before the vendor channels. The message
       // handler is installed last, by getUmengMessage.
       ins().initUmengPush();
       // 小米通道
       MiPushRegistar.register(app, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY", false);
       // 华为通道
       HuaWeiRegister.register(app);
       // OPPO通道
       OppoRegister.register(app, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET");
       // VIVO通道
       VivoRegister.register(app);
       // 荣耀通道
       HonorRegister.register(app);
       
       ins().getUmengMessage();
   }
   
   public static void pageStart(String pageName) {
       System.out.println("友盟：进入页面=="+pageName);
       MobclickAgent.onPageStart(pageName);
   }
   
   public static void pageEnd(String pageName) {
       System.out.println("友盟：离开页面=="+pageName);
       MobclickAgent.onPageEnd(pageName);
   }
   
   public static void onProfileSignOff() {
       MobclickAgent.onProfileSignOff();
   }
   
   public static void onProfileSignIn(String provider, String accountID) {
      MobclickAgent.onProfileSignIn(provider, accountID);
   }
   
   public static void onProfileSignIn(String userID) {
       MobclickAgent.onProfileSignIn(userID);
   }
   
   /**
    * The two strings travel as a map. For example, onEvent("buy", "gold", "sword") sends the event
    * "buy" with {type=gold, item=sword}.
    */
   public static void onEvent(String eventName, String type, String item) {
       System.out.println("友盟：onEvent="+eventName+" "+type+" "+item);
       Map<String,String> extra = new HashMap<String,String>();
       extra.put("type", type);
       extra.put("item", item);
       MobclickAgent.onEvent(app, eventName, extra);
   }
   
   /**
    * The single item string is passed straight to the SDK, with no map around it.
    */
   public static void onEvent(String eventName, String item) {
       System.out.println("友盟：onEvent="+eventName+" "+item);
       MobclickAgent.onEvent(app, eventName, item);
   }
   
   
   public static String getChannel(AppActivity app) {
       // Stays "" only when the package lookup fails. If the CHANNEL key is missing,
       // Bundle.getString returns null instead.
       String channel = "";
       PackageManager pm = app.getPackageManager();
       try {
           ApplicationInfo appInfo = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
           channel = appInfo.metaData.getString("CHANNEL");
       } catch (PackageManager.NameNotFoundException e) {
           e.printStackTrace();
       }
       return channel;
   }
   
   public  void  initUmengPush(){
       // onAppStart is called before register. Both registration outcomes are only logged, and the
       // device token is not stored.
       PushAgent.getInstance(app).onAppStart();
       PushAgent mPushAgent = PushAgent.getInstance(app);
       System.out.println("友盟推送 注册推送服务");
       mPushAgent.register(new UPushRegisterCallback() {
           @Override
           public void onSuccess(String deviceToken) {
               // 注册成功会返回device token
               System.out.println("友盟推送 注册成功：deviceToken：-->" + deviceToken);
           }
           
           @Override
           public void onFailure(String code, String desc) {
               System.out.println("友盟推送 注册失败：--> " + "code:" + code + ", desc:" + desc);
           }
       });
       
       
   }
   
   public  void  getUmengMessage(){
       UmengMessageHandler messageHandler = new UmengMessageHandler() {
           // Runs for each incoming notification. It keeps an openPage extra as the pending page
           // for getOpenPage, then falls back to the default notification.
           @Override
           public Notification getNotification(Context context, UMessage uMessage) {
               Map<String,String> mp = uMessage.extra;
               // Map keys are unique, so each message yields at most one openPage value. A later
               // notification overwrites an earlier one that has not been read yet.
               Iterator it = mp.entrySet().iterator();
               while(it.hasNext()) {
                   Map.Entry entry = (Map.Entry) it.next();
                   String key = entry.getKey().toString();
                   String value = entry.getValue().toString();
                   if(key.equals("openPage")){
                       System.out.println("友盟 应用已打开 接收到推送  key="+key+" value="+value);
                       openPage = value;
                   }
               }
               return super.getNotification(context, uMessage);
           }
       };
       PushAgent.getInstance(app).setMessageHandler(messageHandler);
   }
   
   /**
    * Reads the value and then clears it. After a notification with openPage "shop", the first call
    * returns "shop" and the next returns "" until another arrives.
    */
   public static String getOpenPage(){
      String  page =  ins().openPage ;
       ins().openPage = "" ;
      return  page ;
   }
   
   /**
    * The name and type go straight to the SDK. The callback ignores its boolean and message and
    * logs the same text every time.
    */
   public static void addAlias(String name ,final String type){
       PushAgent.getInstance(app).addAlias(name, type,new UPushAliasCallback() {
           @Override
           public void onMessage(boolean b, String s) {
               System.out.println("友盟：添加别名成功="+name +"type="+type);
           }
       });
   }
    /**
     * setAlias and addAlias differ only in the PushAgent method they call. Their callback handling
     * is the same.
     */
    public static void setAlias(String name ,final String type){
        PushAgent.getInstance(app).setAlias(name, type,new UPushAliasCallback() {
            @Override
            public void onMessage(boolean b, String s) {
                System.out.println("友盟：绑定别名成功="+name +"type="+type);
            }
        });
    }
    
    public static void deleteAlias(String name ,final String type){
        PushAgent.getInstance(app).deleteAlias(name, type,new UPushAliasCallback() {
            @Override
            public void onMessage(boolean b, String s) {
                System.out.println("友盟：移除别名成功="+name +"type="+type);
            }
        });
    }
    /**
     * The callback comes first and the tag is passed after it, as a single value.
     */
    public static void addTags(final String tag){
        PushAgent.getInstance(app).getTagManager().addTags(new UPushTagCallback<ITagManager.Result>() {
            @Override
            public void onMessage(boolean b, ITagManager.Result result) {
                System.out.println("友盟：添加标签成功="+tag);
            }
        },tag);
       
    
    }
    public static void deleteTags(final String tag){
        PushAgent.getInstance(app).getTagManager().deleteTags(new UPushTagCallback<ITagManager.Result>() {
            @Override
            public void onMessage(boolean b, ITagManager.Result result) {
                System.out.println("友盟：删除标签成功="+tag);
            }
        },tag);
   
    }
    
    
    
    /**
     * The callback only logs the result, so the caller gets no sign of success or failure.
     */
    public static void disablePush(){
      PushAgent pushAgent = PushAgent.getInstance(app);
        pushAgent.disable(new UPushSettingCallback() {
            @Override
            public void onSuccess() {
                System.out.println("友盟 关闭推送开关成功");
            }
    
    
            @Override
            public void onFailure(String s, String s1) {
                System.out.println("友盟 关闭推送开关失败");
            }
        });
    }
    
    
    /**
     * Mirrors disablePush, with both outcomes only printed.
     */
    public static void enablePush(){
        PushAgent pushAgent = PushAgent.getInstance(app);
        pushAgent.enable(new UPushSettingCallback() {
            @Override
            public void onSuccess() {
                System.out.println("友盟 开启推送开关成功");
            }
        
        
            @Override
            public void onFailure(String s, String s1) {
                System.out.println("友盟 开启推送开关失败");
            }
        });
    }
    
}
