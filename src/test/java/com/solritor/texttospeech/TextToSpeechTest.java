/*
 * Tests a singleton text-to-speech wrapper under Robolectric, with the Android engine replaced by
 * a shadow that also records requested silences. setUp binds the wrapper to the application
 * context and initializes it. It then fetches the engine shadow it created and reports a
 * successful start through its init listener, so every test begins with a ready engine. Each test
 * drives the wrapper and checks which text, queue mode, silences, output file, rates and locale
 * reached the engine.
 */
package com.solritor.texttospeech;

import static android.speech.tts.TextToSpeech.ERROR;
import static android.speech.tts.TextToSpeech.QUEUE_ADD;
import static android.speech.tts.TextToSpeech.QUEUE_FLUSH;
import static android.speech.tts.TextToSpeech.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToSpeechTest.RecordingEngine.class)
public class TextToSpeechTest
{
	// Robolectric's engine with the silences it is asked for recorded, as "ms queueMode id"
	@Implements(android.speech.tts.TextToSpeech.class)
	public static class RecordingEngine extends ShadowTextToSpeech
	{
		/**
		 * One entry per playSilentUtterance call, in call order; a 500 ms silence queued with
		 * QUEUE_ADD under id Silence is stored as "500 1 Silence".
		 */
		final List<String> silences = new ArrayList<>();

		@Implementation
		protected int playSilentUtterance(long iMs, int iQueueMode, String iUtteranceId)
		{
			// Nothing is synthesized; the request is only logged and reported as successful.
			silences.add(iMs + " " + iQueueMode + " " + iUtteranceId);
			return SUCCESS;
		}
	}

	private TextToSpeech tts;
	private RecordingEngine engine;

	@Before
	public void setUp()
	{
		tts = TextToSpeech.instance();
		tts.setContext(RuntimeEnvironment.getApplication());
		tts.init();
		// The cast to RecordingEngine holds because the class-level Config registers this shadow
		// for the engine class.
		engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Startup success is reported here by hand by invoking the registered listener with
		// SUCCESS; isSetup and the progress listener checks depend on it.
		engine.getOnInitListener().onInit(SUCCESS);
	}

	@Test
	public void initIsSetupOnceEngineAnswers()
	{
		assertTrue(tts.isSetup());
		assertNotNull(engine.getUtteranceProgressListener());
	}

	@Test
	public void sayFlushesAndSayAddQueueQueues()
	{
		tts.say("Hello");
		assertEquals("Hello", engine.getLastSpokenText());
		assertEquals(QUEUE_FLUSH, engine.getQueueMode());
		tts.sayAddQueue("World");
		assertEquals("World", engine.getLastSpokenText());
		assertEquals(QUEUE_ADD, engine.getQueueMode());
	}

	@Test
	public void sayWithTokenQueuesTextAroundSilence()
	{
		// Each bracketed number becomes a silence of that many ms between the text pieces, so "Hi"
		// and "there" are spoken with 500 then 200 ms queued in order, all with QUEUE_ADD.
		tts.sayWithToken("Hi[500][200]there");
		assertEquals(Arrays.asList("Hi", "there"), engine.getSpokenTextList());
		assertEquals(QUEUE_ADD, engine.getQueueMode());
		assertEquals(Arrays.asList("500 " + QUEUE_ADD + " Silence", "200 " + QUEUE_ADD + " Silence"), engine.silences);
	}

	@Test
	public void sayWithTokenWithoutTokenFlushesWholeText()
	{
		tts.sayWithToken("Hi there");
		assertEquals(Arrays.asList("Hi there"), engine.getSpokenTextList());
		assertEquals(QUEUE_FLUSH, engine.getQueueMode());
	}

	/**
	 * A bracket whose content is not a number makes the millisecond parse throw.
	 */
	@Test(expected = NumberFormatException.class)
	public void sayWithTokenRejectsNonNumericToken()
	{
		tts.sayWithToken("Hi [abc]there");
	}

	@Test
	public void silentTTSFlushesAndAddQueueQueues()
	{
		tts.silentTTS(500);
		tts.silentTTSAddQueue(300);
		// The silence calls mirror say and sayAddQueue: the first replaces the queue, the second
		// appends.
		assertEquals(Arrays.asList("500 " + QUEUE_FLUSH + " Silence", "300 " + QUEUE_ADD + " Silence"), engine.silences);
	}

	@Test
	public void stopStopsEngine()
	{
		tts.stop();
		assertTrue(engine.isStopped());
	}

	@Test
	public void synthesizeToFileWritesWavInMusic()
	{
		File lMusic = new File(Environment.getExternalStorageDirectory(), "Music");
		// The Music folder is created first because the wrapper writes name plus ".wav" inside it.
		lMusic.mkdirs();
		tts.synthesizeToFile("Hello", "hello");
		assertEquals(new File(lMusic, "hello.wav"), engine.getLastSynthesizeToFile());
		assertEquals("Hello", engine.getLastSynthesizeToFileText());
	}

	@Test
	public void setPitchAndSpeechRateRejectZeroRate()
	{
		assertEquals(SUCCESS, tts.setPitch(1.5f));
		assertEquals(SUCCESS, tts.setSpeechRate(2f));
		// A zero rate returns ERROR while positive rates return SUCCESS.
		assertEquals(ERROR, tts.setSpeechRate(0f));
	}

	@Test
	public void isSpeakingBetweenStartAndDone()
	{
		tts.say("Hello");
		// One main-looper task leaves the utterance started but not done; idling then runs the
		// remaining callbacks, which end it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(tts.isSpeaking());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tts.isSpeaking());
	}

	@Test
	public void setLanguageKeepsPreviousForUnknownName()
	{
		tts.setLanguage("Francais");
		assertEquals(Locale.FRENCH, engine.getCurrentLanguage());
		tts.setLanguage("English");
		assertEquals(Locale.ENGLISH, engine.getCurrentLanguage());
		// An unrecognized name leaves the previous locale in place.
		tts.setLanguage("Deutsch");
		assertEquals(Locale.ENGLISH, engine.getCurrentLanguage());
	}
}
