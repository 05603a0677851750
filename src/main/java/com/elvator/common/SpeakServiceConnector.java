/*
 * Sends speech requests to a bound SpeakService binder and routes their completion back to caller
 * callbacks. Each speak method calls one remote speak variant and passes finishedListener only
 * when a callback is given. A returned id is stored with its callback in pendingCallbacks. The
 * service reports completion through finishedListener, which posts to the main-looper handler, and
 * the handler calls dispatchFinished to remove and run the callback. Failed requests post
 * MSG_FAILED, which reports id -1 and result 10. attach must supply the service, context and
 * connection first; while the binder is missing or dead, calls return -1 and bindIfNeeded tries a
 * throttled rebind.
 */
package com.elvator.common;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.SparseArray;

import com.elvator.common.tts.MainVoiceScene;

import ipc.callback.SpeakCallback;
import ipc.callback.SpeakService;

public class SpeakServiceConnector {

   private Context context = null;

   private SpeakService service = null;

   private ServiceConnection serviceConnection = null;

   /**
    * Wall-clock time of the last bindService attempt; bindIfNeeded allows a new attempt only more
    * than 2000 ms later.
    */
   private long lastBindTime = 0;

   // Set once the service has accepted one of the extended speak calls.
   private boolean sentMode = false;
   /**
    * sentModeB plays the same role for speakPathInt alone and sentModeC for speakScene alone, so
    * each group switches off its fallback independently.
    */
   private boolean sentModeB = false;
   private boolean sentModeC = false;

   /**
    * Guards pendingCallbacks, which the speak methods write on the calling thread and
    * dispatchFinished reads.
    */
   private final Object lock = new Object();

   /**
    * Maps a service-assigned speech id to the callback waiting for it; the entry is removed as it
    * fires, so each registered callback runs at most once.
    */
   private final SparseArray<FinishCallback> pendingCallbacks = new SparseArray<FinishCallback>();

   /**
    * Ids with no entry, such as ones never registered or already dispatched, are ignored. The
    * callback runs while the lock is still held.
    */
   public void dispatchFinished(int id, int result) {
      synchronized (this.lock) {
         FinishCallback callback = this.pendingCallbacks.get(id);

         if (callback != null) {
            this.pendingCallbacks.remove(id);
            callback.onFinished(id, result);
         }

      }
   }

   private final SpeakCallback finishedListener = new SpeakCallback.Stub() {
      @Override
      public void onFinished(int id, int result) throws RemoteException {
         // Does not call the callback here; it hands id and result to the handler so that
         // dispatchFinished and the caller's callback run on the main thread.
         SpeakServiceConnector.this.handler.obtainMessage(MSG_FINISHED, id, result).sendToTarget();
      }
   };
   private final CallbackHandler handler = new CallbackHandler(this, Looper.getMainLooper());

   /**
    * Without a callback the id from speakQueuedAt is returned as is. With one, any id of 0 or
    * above is registered and a negative id posts MSG_FAILED. If the binder is not live, it only
    * asks for a rebind and returns -1, and the callback is not called. On an exception it returns
    * whatever query held, which is -1 if the remote call itself threw.
    */
   private int doSpeak(int priority, String text, int format, FinishCallback callback) {
      boolean needFinish = callback != null;
      int query = -1;

      if (this.isServiceConnected()) {
         try {
            query = this.service.speakQueuedAt(priority, text, format,
                    needFinish ? this.finishedListener : null);
            if (!needFinish) {
               return query;
            }

            if (query > -1) {
               synchronized (this.lock) {
                  this.pendingCallbacks.put(query, callback);
               }
            } else {
               this.handler.obtainMessage(MSG_FAILED, callback).sendToTarget();
            }

            return query;
         } catch (Exception e) {
            e.printStackTrace();
            return query;
         }
      } else {
         this.bindIfNeeded();
      }

      return query;
   }

   /**
    * While no scene call has ever succeeded, a result of 0 or below falls back to doSpeak at
    * priority 0. After the first success, a positive id is registered; 0 or a negative one posts
    * MSG_FAILED.
    */
   private int speakScene(MainVoiceScene scene, String text, int format, FinishCallback callback) {
      boolean needFinish = callback != null;
      int query = -1;

      if (this.isServiceConnected()) {
         try {
            // The scene's ordinal is what the service receives, so reordering the MainVoiceScene
            // constants changes the value sent.
            query = this.service.speakWithCallbackAt(scene.ordinal(), text, format,
                    needFinish ? this.finishedListener : null);
            // Fall back to plain speech while the service has never accepted scene speech.
            if (query <= 0 && !this.sentModeC) {
               // The fallback's id replaces query and the fallback registers the callback itself.
               // The flag stays clear, so the next call tries scene speech again.
               query = this.doSpeak(0, text, format, callback);
            } else {
               // Example: a first call returning 4 sets the flag and stores the callback under 4.
               // A later call returning 0 then reaches this branch, and its callback receives id
               // -1 and result 10.
               this.sentModeC = true;
               if (needFinish && query > 0) {
                  synchronized (this.lock) {
                     this.pendingCallbacks.put(query, callback);
                  }
               } else if (needFinish) {
                  this.handler.obtainMessage(MSG_FAILED, callback).sendToTarget();
               }
            }

            return query;
         } catch (Exception e) {
            e.printStackTrace();
            return query;
         }
      } else {
         this.bindIfNeeded();
      }

      return query;
   }

   public SpeakService getService() {
      return this.service;
   }

   /**
    * pingBinder returns false once the service process has died, so a non-null but stale service
    * still counts as disconnected.
    */
   public boolean isServiceConnected() {
      IInterface current = this.service;
      return current != null && current.asBinder().pingBinder();
   }

   public void bindIfNeeded() {
      // Binds only while service is null and only after attach has supplied both a connection and
      // a context; setContext alone is not enough. This method does not set service itself.
      if (this.service == null && this.serviceConnection != null && this.context != null) {
         long now = System.currentTimeMillis();
         // The first call always passes because lastBindTime starts at 0. After that, calls at t,
         // t+1500 and t+2100 ms bind, skip and bind.
         if (now - this.lastBindTime > 2000L) {
            this.lastBindTime = now;
            this.context.bindService(SpeechManager.createServiceIntent(),
                    this.serviceConnection, Context.BIND_AUTO_CREATE);
         }
      }

   }

   public void notifyFailure(FinishCallback callback) {
      if (callback != null) {
         // Reports failure with id -1 and result 10, so a callback that acts only on result 0 does
         // nothing.
         callback.onFinished(-1, 10);
      }

   }

   public void setContext(Context context) {
      this.context = context;
   }

   /**
    * A null service together with a non-null context and connection makes the next speak call
    * attempt a bind.
    */
   public void attach(SpeakService service, Context context, ServiceConnection connection) {
      this.context = context;
      this.service = service;
      this.serviceConnection = connection;
   }

   public int speakPrompt(int priority, String text, FinishCallback callback) {
      // Format 1. speakNowSimple, speakDefaultPriority and speakQueued differ only in passing
      // formats 0, 2 and 3.
      return this.doSpeak(priority, text, 1,
              callback);
   }

   public int speakNowSimple(int priority, String text, FinishCallback callback) {
      return this.doSpeak(priority, text, 0, callback);
   }

   /**
    * sentMode is shared with speakWithPrefixes, speakCountedArg and speakWithThirdTts. Once any of them
    * succeeds, none falls back again. The fallback uses fixed priority 1 and passes this method's
    * priority as doSpeak's format.
    */
   public int speakWithBytedance(String prefix, String text, int priority, FinishCallback callback) {
      int query = -1;
      boolean needFinish = callback != null;
      if (this.isServiceConnected()) {
         try {
            query = this.service.speakWithBytedance(prefix, text, priority, needFinish ? this.finishedListener : null);
            if (query <= 0 && !this.sentMode) {
               query = this.doSpeak(1, text, priority, callback);
            } else {
               this.sentMode = true;
               // Once the flag is set, an id of 0 is registered here, whereas speakScene reports 0
               // as a failure; only negative ids post MSG_FAILED. Example: a first call returning
               // 0 with the flag clear runs doSpeak(1, text, priority, callback) and leaves the
               // flag clear.
               if (needFinish && query > -1) {
                  synchronized (this.lock) {
                     this.pendingCallbacks.put(query, callback);
                  }
               } else if (needFinish) {
                  this.handler.obtainMessage(MSG_FAILED, callback).sendToTarget();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         this.bindIfNeeded();
      }

      return query;
   }

   /**
    * The fallback speaks cnPrefix + text, without enPrefix. A null cnPrefix gives the text alone.
    */
   public int speakWithPrefixes(String cnPrefix, String enPrefix, String text, int priority, FinishCallback callback) {
      int query = -1;
      boolean needFinish = callback != null;
      if (this.isServiceConnected()) {
         try {
            query = this.service.speakWithPrefixes(cnPrefix, enPrefix, text, priority,
                    needFinish ? this.finishedListener : null);
            if (query <= 0 && !this.sentMode) {
               if (cnPrefix != null) {
                  query = this.doSpeak(1, cnPrefix + text, priority, callback);
               } else {
                  query = this.doSpeak(1, text, priority, callback);
               }
            } else {
               this.sentMode = true;
               if (needFinish && query > -1) {
                  synchronized (this.lock) {
                     this.pendingCallbacks.put(query, callback);
                  }
               } else if (needFinish) {
                  this.handler.obtainMessage(MSG_FAILED, callback).sendToTarget();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         this.bindIfNeeded();
      }

      return query;
   }

   public int speakPathInt(String tag, String text, int format, FinishCallback callback) {
      int query = -1;
      boolean needFinish = callback != null;
      if (this.isServiceConnected()) {
         try {
            query = this.service.playWithCallback(tag, text, format,
                    needFinish ? this.finishedListener : null);
            // sentModeB is separate, so playWithCallback keeps its doSpeak fallback after the
            // sentMode group has succeeded, and the reverse also holds.
            if (query <= 0 && !this.sentModeB) {
               // The incoming format is passed on as doSpeak's format, with priority fixed at 1.
               query = this.doSpeak(1, text, format, callback);
            } else {
               this.sentModeB = true;
               if (needFinish && query > -1) {
                  synchronized (this.lock) {
                     this.pendingCallbacks.put(query, callback);
                  }
               } else if (needFinish) {
                  this.handler.obtainMessage(MSG_FAILED, callback).sendToTarget();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         this.bindIfNeeded();
      }

      return query;
   }

   public int speakDefaultPriority(int priority, String text, FinishCallback callback) {
      return this.doSpeak(priority, text, 2, callback);
   }

   public int speakSceneCallback(MainVoiceScene scene, String text, FinishCallback callback) {
      return speakScene(scene, text, 2, callback);
   }

   public int speakQueued(int priority, String text, FinishCallback callback) {
      return this.doSpeak(priority, text, 3, callback);
   }

   /**
    * While disconnected the stop request is dropped after the rebind attempt; nothing is queued
    * for later.
    */
   public void stopSpeaking(int priority, String text) {
      if (this.isServiceConnected()) {
         try {
            this.service.stopSpeaking(priority, text);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      } else {
         this.bindIfNeeded();
      }

   }

   public int speakCountedArg(String text, int priority, FinishCallback callback) {
      int query = -1;
      boolean needFinish = callback != null;
      if (this.isServiceConnected()) {
         try {
            // startTask shares sentMode with the other extended calls, so a success in
            // speakWithBytedance already disables this fallback.
            query = this.service
                    .startTask(text, priority, needFinish ? this.finishedListener : null);
            if (query <= 0 && !this.sentMode) {
               query = this.doSpeak(1, text, priority, callback);
            } else {
               this.sentMode = true;
               if (needFinish && query > -1) {
                  synchronized (this.lock) {
                     this.pendingCallbacks.put(query, callback);
                  }
               } else if (needFinish) {
                  this.handler.obtainMessage(MSG_FAILED, callback).sendToTarget();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         this.bindIfNeeded();
      }

      return query;
   }

   /**
    * Follows the same flow as speakCountedArg against speakWithThirdTts and shares its sentMode
    * flag.
    */
   public int speakWithThirdTts(String ttsName, String text, int priority, FinishCallback callback) {
      int result = -1;
      boolean needFinish;
      if (callback != null) {
         needFinish = true;
      } else {
         needFinish = false;
      }

      if (this.isServiceConnected()) {
         try {
            result = this.service.speakWithThirdTts(ttsName, text, priority,
                    needFinish ? this.finishedListener : null);
            if (result <= 0 && !this.sentMode) {
               result = this.doSpeak(1, text, priority, callback);
            } else {
               this.sentMode = true;
               if (needFinish && result > -1) {
                  synchronized (this.lock) {
                     this.pendingCallbacks.put(result, callback);
                  }
               } else if (needFinish) {
                  this.handler.obtainMessage(MSG_FAILED, callback).sendToTarget();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         this.bindIfNeeded();
      }

      return result;
   }

   /**
    * Forwards streamType and volume to setVolumeLevel. Without a live binder it only requests a
    * rebind and the values are dropped.
    */
   public void setMode(int streamType, int volume) {
      if (this.isServiceConnected()) {
         try {
            this.service.setVolumeLevel(streamType, volume);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      } else {
         this.bindIfNeeded();
      }

   }

   private static final int MSG_FINISHED = 1;
   private static final int MSG_FAILED = 2;

   /**
    * Runs on the looper given at construction. MSG_FINISHED carries id and result in arg1 and
    * arg2; MSG_FAILED carries the callback in obj.
    */
   private static final class CallbackHandler extends WeakHandler<SpeakServiceConnector> {

      public CallbackHandler(SpeakServiceConnector owner, Looper looper) {
         super(owner, looper);
      }

      @Override
      protected void handleMessage(Message msg, SpeakServiceConnector owner) {
         switch (msg.what) {
         case MSG_FINISHED:
            owner.dispatchFinished(msg.arg1, msg.arg2);
            break;
         case MSG_FAILED:
            owner.notifyFailure((FinishCallback) msg.obj);
            break;
         // Unknown message codes are ignored.
         default:
            break;
         }

      }
   }
}
