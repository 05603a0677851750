/*
 * Drives an Android TextToSpeech engine chosen by name to synthesize text and stream the PCM it
 * produces to a sink instead of playing it. The constructor turns the stored speed, pitch and
 * volume levels into engine rates and a playback speed multiplier. Each synthesizeToFile call arms
 * a half-second watchdog. If onBeginSynthesis has not cancelled it by then, the engine is shut
 * down, recreated and asked again. Audio chunks pass through a PcmBuffer that applies the
 * multiplier, and onDone flushes the remainder and signals the end to the sink.
 */
package com.elvator.book;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.elvator.common.SpeechManager;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.Locale;

public class ThirdPartyTtsListener extends UtteranceProgressListener{
	
	private TextToSpeech tts;
	private TtsManager.SpeakItem audioSink;
	private Handler handler;
	private CommonListFragment.RefreshRequestHandler refreshHandler;
	private String text;
	private File outputFile;
	private Context context;
	private int utteranceId;
	private int rate;
	private float rateMultiplier;
	private int channels;
	private float pitch;
	private String engineName;

	private float volume;

	private PcmBuffer pcmProcessor;

	public ThirdPartyTtsListener(Context context, InVoicePreference readConf) {
		this(context, readConf, null);
	}

	/**
	 * Tries TextToSpeech's non-public five-argument constructor through reflection and falls back
	 * to the public (context, listener, engine) constructor if that fails. Either way this object
	 * becomes the progress listener.
	 */
	private void initTts(TextToSpeech.OnInitListener listener) {
		try {
			tts = TextToSpeech.class.getDeclaredConstructor(Context.class, TextToSpeech.OnInitListener.class, String.class, String.class, boolean.class).newInstance(context, listener, engineName, null, false);
		} catch (Exception e) {
			e.printStackTrace();
			tts = new TextToSpeech(context, listener, engineName);
		}
		tts.setOnUtteranceProgressListener(this);
	}

	/**
	 * Chinese counts as available if either Locale.CHINA or Locale.CHINESE reports language,
	 * country or country-variant support.
	 */
	private boolean isChineseAvailable(TextToSpeech ts) {
		int r = ts.isLanguageAvailable(Locale.CHINA);
		if (r == TextToSpeech.LANG_AVAILABLE
				|| r == TextToSpeech.LANG_COUNTRY_AVAILABLE
				|| r == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
			return true;
		}
		r = ts.isLanguageAvailable(Locale.CHINESE);
		if (r == TextToSpeech.LANG_AVAILABLE
				|| r == TextToSpeech.LANG_COUNTRY_AVAILABLE
				|| r == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
			return true;
		}
		return false;
	}

	/**
	 * The field initializers for initListener and timeoutTask run before this body, so
	 * initListener is already set when initTts is called below.
	 */
	public ThirdPartyTtsListener(Context context, InVoicePreference readConf, CommonListFragment.RefreshRequestHandler handler) {
		this.context = context;
		this.refreshHandler = handler;
		int speed = readConf.getThirdTtsSpeed();
		rateMultiplier = 1.0F;
		// Levels above 10 cap the engine rate at 600 and add speed in post-processing, for example
		// level 15 gives a multiplier of 1 + 5 × 0.12 = 1.6. Below 4, level 2 gives 2 × 90 / 4 +
		// 10 = 55. From 4 to 10 the rate runs from 100 up to 600.
		if (speed > 10) {
			rate = 600;
			rateMultiplier = 1.0F + (speed - 10) * 0.12F;
		} else if (speed < 4) {
			rate = (int) (speed * 90 / 4.0F) + 10;
		} else {
			rate = (int) ((speed - 4) * 500 / 6.0F) + 100;
		}
		volume = readConf.getThirdTtsVolume() / 10.0F;

		int tone = readConf.getThirdTtsPitch();
		// Levels 0 to 4 map to 25 up to 85, and levels 5 to 10 map to 100 up to 400. Divided by
		// 100 when applied, these become engine pitches from 0.25 to 4.0.
		if (tone < 5) {
			pitch = (75 * tone) / 5.0F + 25;
		} else {
			pitch = (300 * (tone - 5)) / 5.0F + 100;
		}
		
		engineName = readConf.getThirdTtsName();
		initTts(initListener);
	}
	
	/**
	 * Rate and pitch are applied only when initialization succeeded and Chinese is supported. The
	 * refresh handler is notified in either case, so the screen can update after a failure too.
	 */
	private TextToSpeech.OnInitListener initListener = status -> {
		if (status == TextToSpeech.SUCCESS && isChineseAvailable(tts)) {
			tts.setSpeechRate(rate / 100.0F);
			tts.setPitch(pitch / 100.0F);
		}
		if (refreshHandler != null) {
			refreshHandler.onRefreshRequest(ThirdPartyTtsListener.this);
		}
	};
	
	/**
	 * Used by the watchdog restart. It reapplies rate and pitch to the new engine and re-issues
	 * the saved request, or speaks an error prompt if the engine is unusable.
	 */
	private final void synthesizeAfterInit(int status) {
		if (status == TextToSpeech.SUCCESS && isChineseAvailable(tts)) {
			tts.setSpeechRate(rate / 100.0F);
			tts.setPitch(pitch / 100.0F);
			tts.synthesizeToFile(text, null, outputFile, String.valueOf(utteranceId));
		} else {
			SpeechManager.getInstance().speakPriorityDefault("第三方语音库出现异常");
		}
	}
	
	public void synthesizeToFile(final String text, TtsManager.SpeakItem audioSink, File outputFile, int utteranceId, Handler handler) {
		this.audioSink = audioSink;
		this.handler = handler;
		this.text = text;
		this.outputFile = outputFile;
		this.utteranceId = utteranceId;
		// The watchdog fires after 500 ms unless onBeginSynthesis or onError removes it first.
		handler.postDelayed(timeoutTask, 500); // 0.5s
		tts.synthesizeToFile(text, null, outputFile, String.valueOf(utteranceId));
	}

	// Restarts the engine and retries when synthesis has not begun in time.
	private final Runnable timeoutTask = () -> {
		release();
		initTts(ThirdPartyTtsListener.this::synthesizeAfterInit);
	};
	
	public void release() {
		tts.stop();
		tts.shutdown();
	}

	@Override
	public void onAudioAvailable(String utteranceId, byte[] audio) {
		super.onAudioAvailable(utteranceId, audio);
		pcmProcessor.writeBytes(audio, audio.length);
		int frames;
		while ((frames = pcmProcessor.availableSamples()) > 0) {
			byte[] output = new byte[frames * 2 * channels];
			pcmProcessor.readBytes(output, output.length);
			audioSink.onSpeakData(output, 0, output.length);
		}
	}

	@Override
	public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
		super.onBeginSynthesis(utteranceId, sampleRateInHz, audioFormat, channelCount);
		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}
		channels = channelCount;
		TtsManager.getInstance().prepareAudioTrack(sampleRateInHz, audioFormat, channelCount, volume);

		// The buffer is reused across utterances unless the sample rate or channel count changed.
		// The speed multiplier is set again every time.
		if (pcmProcessor == null
				|| pcmProcessor.getSampleRate() != sampleRateInHz
				|| pcmProcessor.getChannelCount() != channelCount) {
			pcmProcessor = new PcmBuffer(sampleRateInHz, channelCount);
		}
		pcmProcessor.setSpeed(rateMultiplier);
	}

	@Override
	public void onDone(String utteranceId) {
		// flush pushes out samples still held in the buffer, so the end of the utterance reaches
		// the sink before onSpeakEnd.
		if (pcmProcessor != null) {
			pcmProcessor.flush();
			int frames;
			while ((frames = pcmProcessor.availableSamples()) > 0) {
				byte[] output = new byte[frames * 2 * channels];
				pcmProcessor.readBytes(output, output.length);
				audioSink.onSpeakData(output, 0, output.length);
			}
		}
		audioSink.onSpeakEnd();
		
		// Removes the cache file named after the utterance id; delete simply returns false if that
		// file does not exist.
		File soundFile = new File(context.getCacheDir(), utteranceId + ".wav");
		soundFile.delete();
	}

	@Override
	public void onError(String utteranceId) {
		// Cancels the watchdog so a failed request is not retried, then ends the sink's utterance
		// and speaks an error prompt.
		handler.removeCallbacks(timeoutTask);
		audioSink.onSpeakEnd();
		SpeechManager.getInstance().speakPriorityDefault("第三方语音库出现异常");
	}

	@Override
	public void onStart(String utteranceId) {
	}
}
