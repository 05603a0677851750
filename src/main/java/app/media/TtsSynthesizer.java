/*
 * Drives an Android TextToSpeech engine and passes its PCM output through a PcmBuffer, which
 * applies an extra tempo, then streams the result to a SpeakItemDataCallback. The constructor maps
 * user preferences to speech rate, pitch, volume and tempo and creates the engine. synthesize
 * stores the request, starts synthesis and schedules reinitTask on the host handler. The engine
 * then calls back in order: onBeginSynthesis cancels that task and sizes the buffer,
 * onAudioAvailable feeds and drains it, and onDone drains the rest and signals the end. If
 * synthesis has not begun within 500 ms, the engine is rebuilt and the stored request is retried.
 */
package app.media;

import android.content.Context;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import ipc.callback.SpeakItemDataCallback;

import com.elvator.book.PcmBuffer;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.Locale;

public class TtsSynthesizer extends UtteranceProgressListener {
	private TextToSpeech tts;
	private CommonListFragment.RefreshRequestHandler refreshHandler;
	private float tempo; // playback speed applied to the synthesized audio
	private int speechRate;
	private float pitch;
	private float volume;
	private String voiceName;
	private PcmBuffer pcmBuffer;
	private SpeakItemDataCallback audioSink;
	private String text;
	private int utteranceId;
	private File outputFile;
	private TelroLixTask host;
	private int channelCount;
	private final Runnable reinitTask = () -> reinitAndSynthesize();
	private TextToSpeech.OnInitListener initListener = status -> configureOnInit(status);

	public TtsSynthesizer(TelroLixTask host, InVoicePreference pref,
			CommonListFragment.RefreshRequestHandler refreshHandler) {
		this.host = host;
		this.refreshHandler = refreshHandler;

		int ttsSpeed = pref.getThirdTtsSpeed();
		this.tempo = 1.0f;
		// Above 10, the engine rate is capped at 600 and the excess goes into tempo, so speed 12
		// gives tempo 1.24. Below that, speed 2 gives rate 55 and speed 7 gives rate 350. These
		// values are later divided by 100 for setSpeechRate.
		if (ttsSpeed > 10) {
			this.speechRate = 600;
			this.tempo = (ttsSpeed - 10) * 0.12f + 1.0f;
		} else if (ttsSpeed < 4) {
			this.speechRate = 10 + (int) (ttsSpeed * 90 / 4.0f); /* [10,100] */
		} else {
			this.speechRate = 100 + (int) ((ttsSpeed - 4) * 500 / 6.0f); /* [100, 600] */
		}
		this.volume = pref.getThirdTtsVolume() / 10f;

		int ttsPitch = pref.getThirdTtsPitch();
		// Pitch 0..4 maps to 25..85 and pitch 5..10 maps to 100..400. For example, 3 gives 70 and
		// 8 gives 280, which reach setPitch as 0.7 and 2.8.
		if (ttsPitch < 5) {
			pitch = 25 + ttsPitch * 75 / 5.0f;
		} else {
			pitch = 100 + (ttsPitch - 5) * 300 / 5.0f;
		}

		this.voiceName = pref.getThirdTtsName();
		createTts(initListener);
	}

	private void createTts(TextToSpeech.OnInitListener listener) {
		Context context = host.getContext();
		try {
			// Looks up a five-argument constructor by reflection. If that throws, it uses the
			// public constructor, which takes voiceName as the engine package. Either way, this
			// object becomes the progress listener.
			tts = TextToSpeech.class.getDeclaredConstructor(Context.class,
					TextToSpeech.OnInitListener.class, String.class, String.class, boolean.class)
					.newInstance(context, listener, this.voiceName, null, false);
		} catch (Exception e) {
			e.printStackTrace();
			tts = new TextToSpeech(context, listener, this.voiceName);
		}
		tts.setOnUtteranceProgressListener(this);

	}

	private boolean isChineseSupported(TextToSpeech ttsInstance) {
		int result = ttsInstance.isLanguageAvailable(Locale.CHINA);
		if (result == TextToSpeech.LANG_AVAILABLE
				|| result == TextToSpeech.LANG_COUNTRY_AVAILABLE
				|| result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
			return true;
		result = ttsInstance.isLanguageAvailable(Locale.CHINESE);
		if (result == TextToSpeech.LANG_AVAILABLE
				|| result == TextToSpeech.LANG_COUNTRY_AVAILABLE
				|| result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
			return true;
		return false;
	}

	private void synthesizeWhenReady(int status) {
		if (status == TextToSpeech.SUCCESS && isChineseSupported(tts)) {
			tts.setSpeechRate(speechRate / 100.0f);
			tts.setPitch(pitch / 100.0f);
			tts.synthesizeToFile(text, null, outputFile, String.valueOf(utteranceId));
		} else {
			refreshHandler.onRefreshRequest(null);
		}
	}

	private void reinitAndSynthesize() {
		release();
		// The new engine synthesizes the stored request from its own init callback. If init fails
		// or Chinese is unavailable, it asks the refresh handler to refresh instead.
		createTts(status -> synthesizeWhenReady(status));
	}

	private void configureOnInit(int status) {
		if (status == TextToSpeech.SUCCESS && isChineseSupported(tts)) {
			tts.setSpeechRate(speechRate / 100.0f);
			tts.setPitch(pitch / 100.0f);
		}

	}

	public void synthesize(String text, SpeakItemDataCallback audioSink, File outputFile,
			int utteranceId) {
		this.audioSink = audioSink;
		this.text = text;
		this.outputFile = outputFile;
		this.utteranceId = utteranceId;

		// re-create the engine and retry if synthesis has not begun within 500 ms
		host.getHandler().postDelayed(reinitTask, 500);

		tts.synthesizeToFile(text, null, outputFile, String.valueOf(utteranceId));
	}

	public void release() {
		tts.stop();
		tts.shutdown();
	}

	@Override
	public void onStart(String utteranceId) {
	}

	@Override
	public void onDone(String utteranceId) {
		// flush pushes out whatever the buffer still holds, so the final drain delivers all audio
		// before onSpeakEnd.
		pcmBuffer.flush();
		try {
			int n;
			while ((n = pcmBuffer.availableSamples()) > 0) {
				int length = n * 2 * channelCount;
				byte[] bytes = new byte[length];
				pcmBuffer.readBytes(bytes, length);
				audioSink.onSpeakData(bytes, 0, bytes.length);
			}
			audioSink.onSpeakEnd();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		File tmpWav = new File(host.getContext().getCacheDir(), utteranceId + ".wav");
		tmpWav.delete();
	}

	@Override
	public void onError(String utteranceId) {
		refreshHandler.onRefreshRequest(null);
	}

	@Override
	public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat,
			int channelCount) {
		super.onBeginSynthesis(utteranceId, sampleRateInHz, audioFormat, channelCount);
		// Synthesis has begun, so the rebuild scheduled by synthesize is cancelled.
		if (reinitTask != null)
			host.getHandler().removeCallbacks(reinitTask);
		this.channelCount = channelCount;
		host.setAudioParams(sampleRateInHz, audioFormat, channelCount, volume);
		// The buffer is reused across utterances and rebuilt only when the sample rate or channel
		// count changes. onAudioAvailable and onDone depend on it already existing.
		if (pcmBuffer == null || pcmBuffer.getSampleRate() != sampleRateInHz
				|| pcmBuffer.getChannelCount() != channelCount) {
			pcmBuffer = new PcmBuffer(sampleRateInHz, channelCount);
		}
		pcmBuffer.setSpeed(tempo);
	}

	@Override
	public void onAudioAvailable(String utteranceId, byte[] audios) {
		super.onAudioAvailable(utteranceId, audios);
		pcmBuffer.writeBytes(audios, audios.length);
		try {
			int n;
			while ((n = pcmBuffer.availableSamples()) > 0) {
				// Assumes two bytes per sample per channel, so 512 stereo samples become 2048
				// bytes.
				int length = n * 2 * channelCount;
				byte[] bytes = new byte[length];
				pcmBuffer.readBytes(bytes, length);
				audioSink.onSpeakData(bytes, 0, bytes.length);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
