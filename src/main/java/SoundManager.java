import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager 
{	
	/**
	 * The player and stream are static and shared by all instances, so playing any sound stops the
	 * previous one.
	 */
	private static Player player = null;
	private static boolean _bPlayerStopped = true;
	private static InputStream inputStream = null;
	private String[] soundBank;
	
	public SoundManager(String[] sounds)
	{
		soundBank = sounds;
	}

	/**
	 * Load the sound from soundBank at the specified index
	 */
	private boolean loadSound(int soundsIdx) 
	{
		System.out.println("SoundMangerMMAPI idx:"+soundsIdx);
		System.out.println("SoundMangerMMAPI soundBank[idx]:"+soundBank[soundsIdx]);
		try 
		{
			// Need to close stream opened earlier
			try{
				if(inputStream != null){
  				// The previous resource stream is closed first, since only one is kept.
  				inputStream.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			inputStream = null;
			inputStream = this.getClass().getResourceAsStream("/" + soundBank[soundsIdx]);
			// Every entry is played as MIDI, whatever its file.
			player = Manager.createPlayer(inputStream,"audio/midi");
			// Failures to realize or prefetch are only logged; a failing start is caught in play.
			try{player.realize();}catch(Exception e){e.printStackTrace();}
			try{player.prefetch();}catch(Exception e){e.printStackTrace();}
			return true;
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Plays the sound at the specified index, looping forever if loopYN
	 * is true, otherwise once
	 */
	public final void play(int soundsIdx, boolean loopYN) 
	{
		stop();
		System.out.println("play in SoundManager was called");
		
		if (!loadSound(soundsIdx))
			return;
		try 
		{
			_bPlayerStopped = false;
			// A loop count of -1 repeats until stopped.
			player.setLoopCount(loopYN ? -1 : 1);
			player.start();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Stops any audio effects and backgrounds sound currently playing
	 */
	public final void stop() 
	{
		// Only a player that play tried to start is released here, started or not.
		if( null != player && !_bPlayerStopped )
		{
			try{player.stop();}catch(Exception e){e.printStackTrace();}
			try{player.deallocate();}catch(Exception e){e.printStackTrace();}
			try{player.close();}catch(Exception e)
			{e.printStackTrace();}
			player = null;
			_bPlayerStopped = true;
		} 
	}
}
