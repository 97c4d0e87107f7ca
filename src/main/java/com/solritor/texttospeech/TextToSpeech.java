/*
 * Wraps the Android TextToSpeech engine in one shared instance for the whole process. Call
 * setContext before init, because init builds the engine from that context. The init callback
 * marks the wrapper as set up, installs the progress listener and fills the two parameter maps,
 * which tag each utterance as "Talking" or "Silence". The speaking methods either flush the
 * engine's queue or add to it. The listener turns the speaking flag on when a "Talking" utterance
 * starts and off when any utterance finishes or fails.
 */
package com.solritor.texttospeech;

import android.content.Context;
import android.os.Environment;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeech
{
	//region VAR
	private static TextToSpeech mInstance = null;
	private android.speech.tts.TextToSpeech TTS;
	private Context mContext;
	private boolean mSetup = false;
	private volatile boolean mIsSpeaking = false;
	HashMap<String, String> mMapTalking = new HashMap<>();
	HashMap<String, String> mMapSilence = new HashMap<>();
	private Locale mLanguage;
	private int i = 0;
	//endregion

	//region SETTERS/GETTERS
	public static TextToSpeech instance()
	{
		// The instance is created on the first call, and every later call returns that same
		// object.
		if (mInstance == null) mInstance = new TextToSpeech();
		return mInstance;
	}

	public void setContext(Context iContext)
	{
		mContext = iContext;
	}
	//endregion

	//region INIT
	public void init()
	{
		// TTS stays null until this runs, and every method below uses it, so init must be called
		// first.
		TTS = new android.speech.tts.TextToSpeech(mContext, new android.speech.tts.TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				// The flag is set whatever status value the engine reports.
				mSetup = true;
				TTS.setOnUtteranceProgressListener(new TTSUtteranceListener());
				mMapTalking.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Talking");
				mMapSilence.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Silence");
			}
		});
	}

	public boolean isSetup()
	{
		return mSetup;
	}
	//endregion

	//region SPEAK
	public void stop()
	{
		TTS.stop();
	}

	public int say(String _str)
	{
		// QUEUE_FLUSH drops anything still queued before speaking this text.
		return TTS.speak(_str, TTS.QUEUE_FLUSH, mMapTalking);
	}

	// Speaks the text, inserting a silence for each "[milliseconds]" token
	public void sayWithToken(String iStr)
	{
		int lIndex = iStr.indexOf('[');
		if (lIndex >= 0)
		{
			int j = 0;
			// Each "[ms]" token queues the text before it, then that many milliseconds of silence.
			// For example, "Hi[500]there" speaks "Hi", waits 500, then speaks "there". All of it
			// is QUEUE_ADD, so earlier speech is not flushed.
			for (int i = iStr.indexOf('['); i < iStr.length() && i >= 0; i = iStr.indexOf('[', i + 1))
			{
				if (i > j)
				{
					TTS.speak(iStr.substring(j, i), TTS.QUEUE_ADD, mMapTalking);
				}
				// j becomes the index just past the matching ']'; if there is none, indexOf
				// returns -1 and j becomes 0.
				j = iStr.indexOf(']', i) + 1;
				if (j <= 0 || iStr.indexOf('[', i + 1) < j && iStr.indexOf('[', i + 1) > 0) break;
				// The text between the brackets is passed to Integer.parseInt, which throws
				// NumberFormatException unless it is an integer.
				String lSilence = iStr.substring(i + 1, j - 1);
				if (lSilence.length() > 0)
					TTS.playSilence(Integer.parseInt(lSilence), TTS.QUEUE_ADD, mMapSilence);
			}
			if (j > 0 && j < iStr.length())
			{
				TTS.speak(iStr.substring(j), TTS.QUEUE_ADD, mMapTalking);
			}
		}
		else
		{
			TTS.speak(iStr, TTS.QUEUE_FLUSH, mMapTalking);
		}
	}

	public int sayAddQueue(String _str)
	{
		return TTS.speak(_str, TTS.QUEUE_ADD, mMapTalking);
	}
	//endregion

	public void synthesizeToFile(String _str, String filename)
	{
		HashMap<String, String> myHashRender = new HashMap<>();
		// For example, a filename of "greeting" is written to the Music folder on external storage
		// as "greeting.wav".
		String destFileName = Environment.getExternalStorageDirectory() + "/Music/" + filename + ".wav";

		// The utterance id is the text itself, not "Talking", so synthesizing does not set the
		// speaking flag.
		myHashRender.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, _str);
		TTS.synthesizeToFile(_str, myHashRender, destFileName);
	}

	public void silentTTS(long iMs)
	{
		TTS.playSilence(iMs, TTS.QUEUE_FLUSH, mMapSilence);
	}

	public void silentTTSAddQueue(long iMs)
	{
		TTS.playSilence(iMs, TTS.QUEUE_ADD, mMapSilence);
	}

	public int setPitch (float iPitch)
	{
		return TTS.setPitch(iPitch);
	}

	public int setSpeechRate (float iRate)
	{
		return TTS.setSpeechRate(iRate);
	}

	public boolean isSpeaking()
	{
		return mIsSpeaking;
	}

	public boolean hasFinishedQueue()
	{
		// This asks the engine directly, so it also sees queued silence, which the speaking flag
		// ignores.
		return !TTS.isSpeaking();
	}

	public void setLanguage(String iLang)
	{
		switch (iLang)
		{
			case "Francais":
				mLanguage = Locale.FRENCH;
				break;
			case "English":
				mLanguage = Locale.ENGLISH;
				break;
		}
		// Any name other than these two leaves mLanguage unchanged, which is null if no language
		// was set before.
		TTS.setLanguage(mLanguage);
	}

	public Locale getLanguage()
	{
		return TTS.getLanguage();
	}

	class TTSUtteranceListener extends UtteranceProgressListener
	{
		@Override
		public void onDone(String utteranceId)
		{
			mIsSpeaking = false;
		}

		@Override
		public void onError(String utteranceId)
		{
			mIsSpeaking = false;
		}

		@Override
		public void onStart(String utteranceId)
		{
			if (utteranceId.equals("Talking"))
			{
				mIsSpeaking = true;
			}
		}
	}
}
