/*
 * Loads three tone sequences into Nokia Sound objects once, through a lazily created shared
 * instance, and plays one on request while the canvas's isSound flag is on.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

public class SOUNDt {
    static SOUNDt soundt = null;
    Sound[] sound = new Sound[3];
    byte[][] soundData = new byte[3][];

    static SOUNDt getInstance()
    {
	if( soundt == null )
	    soundt = new SOUNDt();
	return soundt;
    }

    SOUNDt()
    {
	initSound();
    }

    void initSound()
    {
	try
	{
	    // Each buffer length must match its file in ss below, index for index, since readFully
	    // fills it exactly.
	    soundData[0] = new byte[19];
	    soundData[1] = new byte[31];
	    soundData[2] = new byte[194];
	    String[] ss = {
		"/attack.ott",
		"/levelup.ott",
		"/field.ott",
	    };
	    for( int i = 0; i < ss.length; i++ )
	    {
		InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(ss[i]);
		new DataInputStream( is ).readFully( soundData[i] );
		is.close();
	    }
	    sound[0] = new Sound(soundData[0], Sound.FORMAT_TONE);
	    sound[1] = new Sound(soundData[1], Sound.FORMAT_TONE);
	    sound[2] = new Sound(soundData[2], Sound.FORMAT_TONE);
	}catch(Exception e){}
    }

    void play(int i)
    {
	if(!RagMerchant.gc.isSound)
	    return;
	try
	{
	    // The argument 1 plays the tone once; failures are ignored.
	    sound[i].play(1);
	}catch( Exception e ){}
    }

    void stop()
    {
	for( int i = 0; i < 3; i++ )
	    sound[i].stop();
    }
}
