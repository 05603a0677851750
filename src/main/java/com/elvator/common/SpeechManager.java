/*
 * Provides a process-wide entry point for speech, sound effects, vibration and settings backed by
 * a remote SpeakService. initialize hands the binder, context and connection to a
 * SpeakServiceConnector and computes the package tag that most speak methods put before the text.
 * It also registers sessionCallback and loads preferences, and each later service event reloads
 * those preferences and the SimpleMode config. Setting getters and setters forward to the binder
 * and return the caller's default, -1, null or "" when no binder is attached or a RemoteException
 * occurs. The Context-based speakNow and speakNowToEnd send intents instead and need no binding.
 */
package com.elvator.common;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioTrack;
import android.os.Build;
import android.os.RemoteException;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import com.elvator.common.tts.MainVoiceScene;

import java.lang.reflect.Method;

import ipc.callback.ActionFinishedCallback;
import ipc.callback.SpeakService;
import ipc.callback.SpeakServiceCallback;

public class SpeechManager {
   private static SpeechManager instance;
   private final SpeakServiceConnector connector = new SpeakServiceConnector();
   /**
    * Static, so the same stub is registered with every service passed to initialize; each event
    * reloads preferences and the SimpleMode config through the singleton.
    */
   private static final SpeakServiceCallback sessionCallback = new SpeakServiceCallback.Stub() {
      @Override
      public void onServiceEvent() throws RemoteException {
         SpeechManager.getInstance().refreshSettings();
      }
   };
   public static AudioTrack audioTrack;

   /**
    * Playback mode is set first. The shared track is stopped only when it is playing. A null
    * track or one that is not playing is left alone.
    */
   public static void stopAudioTrack() {
      // setPlaybackMode goes through the connector, so without a live binder it only requests a
      // rebind, and the track is still stopped afterwards.
      getInstance().setPlaybackMode(1, 2);
      if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
         audioTrack.stop();
      }
   }

   private static int streamType = 3;
   private static int sampleRate = 16000;
   private static int bufferSize = 8192;
   private AccessibilityManager accessibilityManager = null;
   private TouchExplorationChecker touchExplorationChecker = null;
   private boolean busy = false;
   private View hostView = null;
   private int lastIndex = 0;
   private boolean speaking = false;
   private boolean paused = false;
   /**
    * setRateAndPitch stores these without contacting the service; getRate and getPitch read them
    * back.
    */
   private int speechRate;
   private int speechPitch;
   private boolean initialized = false;
   private WebView webView = null;
   private boolean stateFlag = false;
   private boolean viewFlag = false;
   private boolean pageFlag = false;
   private boolean formFlag = false;
   private TouchFormActivity touchForm = null;
   private String lastText = null;
   private String lastPrompt = null;
   private String lastSpeech = null;
   private boolean textFlag = false;
   private boolean promptFlag = true;
   private int lastResult = -1;

   // Set when a setting was changed remotely; flushIfPending() asks the service to apply it.
   private boolean pendingSpeak = false;
   /**
    * Created lazily on the first call and kept for the life of the process; the stored object is a
    * SpeakManager.
    */
   public static SpeechManager getInstance() {
      if (instance != null) {
         return instance;
      } else {
         instance = new SpeakManager();
         return instance;
      }
   }

   /**
    * Both action and package are set, so the intent resolves only inside com.elvator.phoneapp. The
    * connector's rebind and the intent-based speak methods reuse it.
    */
   public static Intent createServiceIntent() {
      Intent intent = new Intent();
      intent.setAction("com.elvator.phoneapp.SpeakServiceForApp");
      intent.setPackage("com.elvator.phoneapp");
      return intent;
   }

   protected SpeechManager() {
   }

   private boolean effectPromptOn = true;
   private boolean serialNumberPromptEnabled = false;
   private boolean serialNumberPromptAtFirst = true;

   /**
    * Each read falls back to its default when no binder is attached, so calling this before
    * initialize yields true, false and true.
    */
   private void loadPreferences() {
      effectPromptOn = getBooleanSetting("EffectPromptOn", true);
      serialNumberPromptEnabled = getBooleanSetting("SerialNumberPromptEnabled",
              false);
      serialNumberPromptAtFirst = getBooleanSetting("SerialNumberPromptAtFirst",
              true);
   }

   public void refreshSettings() {
      // 先加载存储的配置
      loadPreferences();
      // Runs after the preferences. SimpleMode reads its JSON through getStringRemote, which also
      // returns null without a binder, and its config then stays unchanged.
      SimpleMode.getInstance().loadConfig();
   }

   /**
    * Uses startService with the ExtraCommand extra rather than the binder, so it works before
    * binding; a null context does nothing.
    */
   public void removeExpiredUserKey(Context context) {
      if (context != null) {
         Intent intent = SpeechManager.createServiceIntent();
         intent.putExtra("ExtraCommand", "removeUserKeyIfExpired");
         context.startService(intent);
      }
   }

   /**
    * Returns registerTextCallback's result, or -1 when no binder is attached or the call throws
    * RemoteException; the callback handed to the service ignores its result.
    */
   public int queryInt(int key, CommonMarker marker) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            return speakService.registerTextCallback(key, new ActionFinishedCallback.Stub() {
               @Override
               public void onActionFinished(int result) throws RemoteException {

               }
            });
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
      return -1;
   }

   /**
    * Same contract as queryInt, applied to runTask: the service's int, or -1 when there is no
    * binder or the call throws RemoteException.
    */
   public int runTask(String taskJson, CommonMarker marker) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            return speakService.runTask(taskJson, new ActionFinishedCallback.Stub() {
               @Override
               public void onActionFinished(int result) throws RemoteException {

               }
            });
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
      return -1;
   }

   /**
    * Returns null rather than a default when no binder is attached or the call fails.
    */
   public String querySpeech(String speech, CommonMarker marker) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            return speakService.requestText(speech, new ActionFinishedCallback.Stub() {
               @Override
               public void onActionFinished(int result) throws RemoteException {

               }
            });
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
      return null;
   }

   /**
    * The flag is cleared before the remote call, so a resumeSpeaking that throws is not retried on
    * the next flush. With no binder the flag is kept for later.
    */
   public void flushIfPending() {
      SpeakService speakService = getRemoteSafe();
      if(speakService != null){
         if (pendingSpeak) {
            pendingSpeak = false;
            try {
               speakService.resumeSpeaking();
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }
      }
   }

   public void setRateAndPitch(int rate, int pitch) {
      this.speechRate = rate;
      this.speechPitch = pitch;
   }

   /**
    * Order matters: the connector is attached first so the remote calls below reach the binder.
    * The evaluation flag is set true, then replaced by the service's PhoneAppIsEvaluation value
    * when a service is given. The package tag is computed only once: if getApkId returned 7 it
    * becomes "[dm7]" and later calls keep it. With a null service only the attach and tag steps
    * run.
    */
   public void initialize(SpeakService service, Context context, ServiceConnection connection) {
      connector.attach(service, context, connection);
      TouchFormActivity.mStaticIsEvaluation = true;
      if (context != null && DMApkIds.currentPackage == null) {
         DMApkIds.currentApkId = DMApkIds.getApkId(context.getPackageName());
         DMApkIds.currentPackage = "[dm" + DMApkIds.currentApkId + "]";
      }

      if (service != null) {
         try {
            TouchFormActivity.mStaticIsEvaluation = service.isEnabledFor("PhoneAppIsEvaluation", true);
         } catch (RemoteException e) {
            e.printStackTrace();
         }

         try {
            service.registerListener(sessionCallback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }

         refreshSettings();
      }
   }

   /**
    * Only the connector's context changes. If no binder is attached, getRemoteService() returns
    * null, the resulting NullPointerException is caught along with any other Throwable, and the
    * evaluation flag keeps its value.
    */
   public void attachContext(Context context) {
      connector.setContext(context);

      try {
         TouchFormActivity.mStaticIsEvaluation = getRemoteService().isEnabledFor("PhoneAppIsEvaluation", true);
      } catch (Throwable e) {
         ;
      }

   }

   public void playEffect(Util2.EffectType effectType, float fade, float shake, boolean isAutoRead) {
      // Checks liveness with pingBinder before calling, unlike the setting methods, which only
      // check for null; a dead binder leads to a rebind attempt here.
      if (connector.isServiceConnected()) {
         SpeakService speakService = getRemoteSafe();
         try {
            speakService.playEffect(effectType.mIndexValue, fade, shake, isAutoRead);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      } else {
         connector.bindIfNeeded();
      }
   }

   public void setEffectEnabled(Util2.EffectType effectType, boolean isAutoRead) {
      if (connector.isServiceConnected()) {
         SpeakService speakService = getRemoteSafe();
         try {
            // Sends the effect's index value to setMute together with isAutoRead.
            speakService.setMute(effectType.mIndexValue, isAutoRead);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      } else {
         connector.bindIfNeeded();
      }
   }

   /**
    * The text gets the package tag prefix, as in speakDefault, speakScene, speakQueued and
    * speakInterruptable. speakWithPrefixes, speakWithBytedance, speakPathIntAlt, speakCounted and
    * speakWithThirdTts pass the text unchanged.
    */
   public int speakNow(int priority, String text, FinishCallback callback) {
      return connector.speakNowSimple(priority, DMApkIds.getCurrentPackage() + text, callback);
   }

   public int speakWithPrefixes(String cnPrefix, String enPrefix, String text, int priority, FinishCallback callback) {
      return this.connector.speakWithPrefixes(cnPrefix, enPrefix, text, priority, callback);
   }

   public int speakWithBytedance(String prefix, String text, int priority, FinishCallback callback) {
      return this.connector.speakWithBytedance(prefix, text, priority, callback);
   }

   /**
    * The value named priority becomes speakPathInt's format argument.
    */
   public int speakPathIntAlt(String tag, String text, int priority, FinishCallback callback) {
      return this.connector.speakPathInt(tag, text, priority, callback);
   }

   public int speakDefault(int priority, String text, FinishCallback callback) {
      return this.connector.speakDefaultPriority(priority, DMApkIds.getCurrentPackage() + text, callback);
   }

   /**
    * No callback is passed, so no id is registered and completion is not reported.
    */
   public int speakScene(MainVoiceScene scene, String text) {
      return connector.speakSceneCallback(scene, DMApkIds.getCurrentPackage() + text, null);
   }

   public int speakSceneWithCallback(MainVoiceScene scene, String text, FinishCallback callback) {
      return connector.speakSceneCallback(scene, DMApkIds.getCurrentPackage() + text, callback);
   }

   public int speakDefault(String text) {
      return this.speakDefault(0, text, null);
   }

   /**
    * Works without a binding: the tag is computed here if initialize has not run, and the intent
    * carries the tagged text under the speakNow extra. From Android 8.0 (API 26) the service
    * intent is sent as a broadcast; below that it goes through startService.
    */
   public void speakNow(Context context, String text) {
      if (context != null) {
         Intent intent = SpeechManager.createServiceIntent();
         if(DMApkIds.currentPackage == null) {
            DMApkIds.currentApkId = DMApkIds.getApkId(context.getPackageName());
            DMApkIds.currentPackage = "[dm" + DMApkIds.currentApkId + "]";
         }
         intent.putExtra("speakNow", DMApkIds.getCurrentPackage() + text);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.sendBroadcast(intent);
         }else {
            context.startService(intent);
         }
      }
   }

   /**
    * Spoken at once through the bound service, interrupting what is being said.
    */
   public int speakNow(String text) {
      // Priority 0, no callback, and format 0 through speakNowSimple.
      return this.speakNow(0, text, null);
   }

   /**
    * Goes through speakPrompt, which uses format 1.
    */
   public int speakInterruptable(String text) {
      return this.speakInterruptable(0, text, null);
   }

   public int speakQueued(int priority, String text, FinishCallback callback) {
      return connector.speakQueued(priority, DMApkIds.getCurrentPackage() + text, callback);
   }

   public int speakPriorityDefault(String text) {
      return speakQueued(0, text, null);
   }

   /**
    * Same as speakNow(Context, String) except that the extra key is speakNowToEnd.
    */
   public void speakNowToEnd(Context context, String text) {
      if (context != null) {
         if(DMApkIds.currentPackage == null) {
            DMApkIds.currentApkId = DMApkIds.getApkId(context.getPackageName());
            DMApkIds.currentPackage = "[dm" + DMApkIds.currentApkId + "]";
         }
         Intent intent = SpeechManager.createServiceIntent();
         intent.putExtra("speakNowToEnd", DMApkIds.getCurrentPackage() + text);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.sendBroadcast(intent);
         }else {
            context.startService(intent);
         }
      }
   }

   /**
    * next runs only when the finish callback reports result 0, and then on the main thread,
    * because the connector dispatches through its main-looper handler. A failure (result 10) or a
    * missing binder means next never runs.
    */
   public int speakThenRun(String text, final Runnable next) {
      return connector.speakQueued(0, DMApkIds.getCurrentPackage() + text, new FinishCallback() {
         @Override
         public void onFinished(int id, int result) {
            if (result == 0 && next != null) {
               next.run();
            }

         }
      });
   }

   /**
    * Identical to speakThenRun except that it uses format 2 instead of 3.
    */
   public int speakThenRunAsync(String text, final Runnable next) {
      return this.connector.speakDefaultPriority(0, DMApkIds.getCurrentPackage() + text, new FinishCallback() {
         @Override
         public void onFinished(int id, int result) {
            if (result == 0 && next != null) {
               next.run();
            }

         }
      });
   }

   /**
    * Returns defaultValue both when no binder is attached and when the call throws
    * RemoteException; the other getters below follow the same rule.
    */
   public boolean getBooleanSetting(String key, boolean defaultValue) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            return speakService.isEnabledFor(key, defaultValue);
         } catch (RemoteException e) {
            e.printStackTrace();
            return defaultValue;
         }
      }
      return defaultValue;
   }

   public void stopSpeaking(int priority, String text) {
      this.connector.stopSpeaking(priority, text);
   }

   public int getIntSetting(String key, int defaultValue) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            return speakService.getIntSetting(key, defaultValue);
         } catch (RemoteException e) {
            e.printStackTrace();
            return defaultValue;
         }
      }
      return defaultValue;
   }

   public int speakCounted(String text, int priority, FinishCallback callback) {
      return this.connector.speakCountedArg(text, priority, callback);
   }

   public boolean getBooleanRemote(String key, boolean defaultValue) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            return speakService.getBooleanRemote(key, defaultValue);
         } catch (RemoteException e) {
            e.printStackTrace();
            return defaultValue;
         }
      }
      return defaultValue;
   }

   public int speakInterruptable(int priority, String text, FinishCallback callback) {
      return this.connector.speakPrompt(priority, DMApkIds.getCurrentPackage() + text, callback);
   }

   public String getStringSetting(String key, String defaultValue) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            return speakService.getOption(key, defaultValue);
         } catch (RemoteException e) {
            e.printStackTrace();
            return defaultValue;
         }
      }
      return defaultValue;
   }

   public int speakWithThirdTts(String ttsName, String text, int priority, FinishCallback callback) {
      return this.connector.speakWithThirdTts(ttsName, text, priority, callback);
   }

   public String getStringRemote(String key, String defaultValue) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            return speakService.getStringRemote(key, defaultValue);
         } catch (RemoteException e) {
            e.printStackTrace();
            return defaultValue;
         }
      }
      return defaultValue;
   }

   /**
    * Sets pendingSpeak before the call, so the flag stays set even if setFlagFor throws.
    * setIntSetting and setStringRemote do the same, while setBooleanRemote and setIntRemote leave
    * the flag alone.
    */
   public void setBooleanSetting(String key, boolean value) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         pendingSpeak = true;
         try {
            speakService.setFlagFor(key, value);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   public void setPlaybackMode(int streamType, int volume) {
      connector.setMode(streamType, volume);
   }

   public void setIntSetting(String key, int value) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         pendingSpeak = true;
         try {
            speakService.setIntSetting(key, value);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   public void playVibrate(Util2.VibrateType vibrateType, boolean isAutoRead) {
      if (connector.isServiceConnected()) {
         SpeakService speakService = getRemoteSafe();
         try {
            speakService.playVibrate(vibrateType.effectType, isAutoRead);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      } else {
         connector.bindIfNeeded();
      }
   }

   public void setBooleanRemote(String key, boolean value) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            speakService.setEnabled(key, value);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   public void setIntRemote(String key, int value) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            speakService.setIntOption(key, value);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   public void setStringRemote(String key, String value) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         pendingSpeak = true;
         try {
            speakService.setStringRemote(key, value);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Binds only when both this app's package and com.elvator.phoneapp are available, and returns
    * false otherwise or when bindService fails. It does not hand the binder to the connector; that
    * happens only through initialize.
    */
   public boolean bindSpeakService(Context context, ServiceConnection serviceConnection) {
      if (AppContextHolder.isPackageAvailable(context, context.getPackageName()) && AppContextHolder.isPackageAvailable(context,
              "com.elvator.phoneapp")) {
         Intent serviceIntent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
         serviceIntent.setPackage("com.elvator.phoneapp");
         return context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      return false;
   }

   /**
    * Calls the parameterless stopSpeaking on the binder directly rather than the connector's
    * stopSpeaking(priority, text); any exception is printed and dropped.
    */
   public void resetService() {
      try {
         SpeakService service = getRemoteSafe();
         if(service != null){
            service.stopSpeaking();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public boolean isSerialNumberPromptAtFirst() {
      return serialNumberPromptAtFirst;
   }

   public boolean isSerialNumberPromptEnabled() {
      return serialNumberPromptEnabled;
   }

   public SpeakService getRemoteService() {
      return connector.getService();
   }

   /**
    * Returns getNameAt(1), or "" when no binder is attached or the call fails.
    */
   public String getStatus() {
      SpeakService speakService = getRemoteSafe();
      if(speakService != null){
         try {
            return speakService.getNameAt(1);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
      return "";
   }

   public int getPitch() {
      return this.speechPitch;
   }

   public int getRate() {
      return this.speechRate;
   }

   /**
    * Returns the connector's binder without a liveness check, so callers may get a non-null but
    * dead binder and rely on catching RemoteException.
    */
   public SpeakService getRemoteSafe() {
      return getRemoteService();
   }

   /**
    * Returns runFunction's result, or -1 when there is no binder or the call throws
    * RemoteException.
    */
   public int runFunction(String function, String text, final CommonMarker callback) {
      SpeakService speakService = getRemoteSafe();
      if (speakService != null) {
         try {
            return speakService.runFunction(function, text, new ActionFinishedCallback.Stub() {
               @Override
               public void onActionFinished(int result) throws RemoteException {

               }
            });
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
      return -1;
   }

   /**
    * Any earlier manager and checker are replaced.
    */
   public void initAccessibility(Context context) {
      // context must be non-null, since getSystemService is called on it directly.
      this.accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      this.touchExplorationChecker = new TouchExplorationChecker(this.accessibilityManager);
   }

   /**
    * Fills the manager lazily from AppContextHolder.appContext and the checker from the manager,
    * so it returns false until some context is known. A true result needs accessibility to be
    * enabled and touch exploration to be reported on.
    */
   public boolean isTouchExplorationActive() {
      Context context;
      if ((context = AppContextHolder.appContext) != null && this.accessibilityManager == null) {
         this.accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      }

      if (this.touchExplorationChecker == null && this.accessibilityManager != null) {
         this.touchExplorationChecker = new TouchExplorationChecker(this.accessibilityManager);
      }

      return this.accessibilityManager != null && this.touchExplorationChecker != null
              && this.accessibilityManager.isEnabled() && this.touchExplorationChecker.isTouchExplorationOn();
   }

   /**
    * The given context is used only while no manager exists; an earlier manager is kept even if a
    * different context is passed.
    */
   public boolean isTouchExplorationActiveWith(Context context) {
      if (context != null && this.accessibilityManager == null) {
         this.accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      }

      if (this.touchExplorationChecker == null && this.accessibilityManager != null) {
         this.touchExplorationChecker = new TouchExplorationChecker(this.accessibilityManager);
      }

      return this.accessibilityManager != null && this.touchExplorationChecker != null
              && this.accessibilityManager.isEnabled() && this.touchExplorationChecker.isTouchExplorationOn();
   }

   /**
    * speak("") stops what is being said.
    */
   public int speak(String text) {
      // Goes to speakDefault(0, text, null), so the text is tagged and sent with format 2.
      return speakDefault(text);
   }

   /**
    * speakWithCallback and speakAndRun are both aliases of speakThenRun.
    */
   public int speakWithCallback(String text, Runnable next) {
      return speakThenRun(text, next);
   }

   public int speakAndRun(String text, Runnable next) {
      return speakThenRun(text, next);
   }

   public void playSoundEffect(Util2.EffectType effectType, boolean isAutoRead) {
      // Passes a fade and shake of 1f to playEffect.
      playEffect(effectType, 1f, 1f, isAutoRead);
   }

   public boolean bind(Context context, ServiceConnection serviceConnection) {
      return bindSpeakService(context, serviceConnection);
   }

   /**
    * attachContext runs first, then initAccessibility, which replaces any earlier accessibility
    * manager.
    */
   public void init(Context context) {
      attachContext(context);
      initAccessibility(context);
   }

   /**
    * Wraps one AccessibilityManager and queries touch exploration state through a method that is
    * looked up once, when the class is initialized.
    */
   public static class TouchExplorationChecker {
      private final AccessibilityManager manager;
      // Looked up reflectively; returns false if the method is unavailable.
      private static final Method touchExplorationMethod = BookManager
              .findMethod(AccessibilityManager.class, "isTouchExplorationEnabled");

      public TouchExplorationChecker(AccessibilityManager manager) {
         this.manager = manager;
      }

      public boolean isTouchExplorationOn() {
         return ((Boolean) BookManager.invokeMethod(this.manager, Boolean.valueOf(false), touchExplorationMethod))
                 .booleanValue();
      }
   }
}
