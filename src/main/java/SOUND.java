/*
 * Plays eight MIDI tracks through one shared instance. The constructor reads every file into
 * memory and realizes a Player per track. play starts one track at a time or queues the next one.
 * playerUpdate is called back when a player starts, stops or ends; it clears the playing state and
 * starts the queued track. play and stop do nothing while the canvas's isSound flag is off.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SOUND implements PlayerListener{
    static SOUND sound = null;
    static final int MAX_MIDI = 8;
    Player[] player = new Player[MAX_MIDI];
    String[] szFileName = {"title.mid", "field.mid", "attack.mid",
			   "skill1.mid", "skill2.mid", "menumove.mid", "levelup.mid", "miss.mid"};
    int[] bytesFileSize = {2790, 3221, 110, 1764, 397, 116, 318, 906};
    byte[][]  midData = new byte[MAX_MIDI][];
    InputStream[] midStream = new InputStream[MAX_MIDI];
    
    int  nowPlaying, nextPlaying;
    boolean isPlay;

    void loadMid()
    {
	// Any exception ends the loop, so tracks after the failing one keep a null player.
	try{
	    for( int i = 0; i < MAX_MIDI; i++ )
	    {
		// Each file is read into a byte array of the size in bytesFileSize, then the player is
		// built from memory, so both arrays must stay in step with szFileName.
		InputStream stream   = Runtime.getRuntime().getClass().getResourceAsStream("/" + szFileName[i]); // Get handle to MIDI file
		midData[i] = new byte[bytesFileSize[i]];
		new DataInputStream(stream).readFully(midData[i]);
		stream.close();
		midStream[i] = new ByteArrayInputStream(midData[i]);
		player[i] = Manager.createPlayer(midStream[i], "audio/midi");    // Create a MIDI player
		player[i].addPlayerListener(this);
		player[i].realize();
	    }
	}
	catch(Exception e){}
    }

    SOUND()
    {
	nowPlaying = nextPlaying = -1;
	isPlay = false;
	loadMid();
    }

    static SOUND getInstance()
    {
	if( sound == null )
	    sound = new SOUND();
	return sound;
    }

    // While a track is playing, only tracks 0, 1 and 6 may be queued to play next
    synchronized void play( int id )
    {
	if(!RagMerchant.gc.isSound)
	    return;
	// Example: with track 1 playing, play(2) is dropped, play(6) is queued, and play(0) stops
	// track 1 and queues 0.
	if( isPlay && ( id != 0 && id != 1 && id != 6 ))
	    return;
	else if( isPlay && id == 6 )
	{
	    nextPlaying = 6;
	    return;
	}
	else
	    stop();

	// stop does not clear isPlay; only playerUpdate does once the STOPPED event arrives, so the
	// track is queued for that callback.
	if( isPlay )
	{
	    if( id == 0 || id == 1 || id == 6 )
		rePlay( id );
	    return;
	}
	try{
	    isPlay = true;
	    player[id].start();
	    nowPlaying = id;
	}
	catch(Exception e)
	{
	    isPlay = false;
	    e.printStackTrace();
	}
    }

    void rePlay( int id)
    {
	nextPlaying = id;
    }

    void stop()
    {
	if( !RagMerchant.gc.isSound )
	    return;
	if( nowPlaying != -1 )
	{
	    try{
		if( player[nowPlaying].getState() == Player.STARTED )
		{
		    // Rewinding first makes the next start of this track begin from the top.
		    player[nowPlaying].setMediaTime(0);
		    player[nowPlaying].stop();
		}
	    }catch(Exception e)
	    {
		e.printStackTrace();
	    }
	}
    }

    public synchronized void playerUpdate(Player player, String event, Object eventData) 
    {
    	if(event.equals(PlayerListener.STOPPED) || 
	   event.equals(PlayerListener.END_OF_MEDIA) ) 
    	{
    	    isPlay = false;
    	    nowPlaying = -1;
	    // isPlay was cleared above, so this play call starts the queued track instead of queuing
	    // it again.
	    if( nextPlaying != -1 )
	    {
		play( nextPlaying );
		nextPlaying = -1;
	    }
    	} 
    	else
	    if (event.equals(PlayerListener.STARTED)) 
	    {
		isPlay = true;
	    }
    }
    

}
