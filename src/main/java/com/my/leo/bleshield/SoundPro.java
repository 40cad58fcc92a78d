/*
 * Loads two sound clips into a static SoundPool keyed by Constant values and plays them scaled to
 * the current music volume. initSounds must run before playSound, because playSound uses the
 * static pool and map that initSounds creates, and any failure is swallowed silently.
 */
package com.my.leo.bleshield;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPro {

	private static SoundPool soundPool;
	private static HashMap<Integer, Integer> soundPoolMap;
	/** 初始化音效播放HashMap */
	public static void initSounds(Context context) {
		try{
			// Allows up to 10 sounds at once on the music stream.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
			soundPoolMap = new HashMap<Integer, Integer>();
			// The keys are the Constant.SOUND_* values callers pass as sound.
			soundPoolMap.put(Constant.SOUND_SWITCHON, soundPool.load(context, R.raw.switchon, 1));
			soundPoolMap.put(Constant.SOUND_SWITCHOFF, soundPool.load(context, R.raw.switchoff, 1));
		}catch(Exception e){}
	}

	/** 播放指定音效 */
	public static void playSound(Context context, int sound) { 	
		try {
			AudioManager am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			float volumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);	
			float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);	
			float volumeRatio = volumeCurrent / audioMaxVolume; 
			// Volume 7 of a maximum of 15 plays at 0.47 on both channels; an unknown key makes get
			// return null, and the unboxing exception is swallowed by the catch.
			soundPool.play(soundPoolMap.get(sound), volumeRatio, volumeRatio, 1, 0, 1f);
		} catch (Exception e) {}
	}
}
