/*
 * Plays MIDI tracks bundled as resources. The constructor opens one realized Player per file name,
 * at the same index as the name. If a resource fails to load, its slot stays null. play stores the
 * track and loop count in fields, and startPlayback then starts that player using them. The static
 * muted flag makes play do nothing. stopTrack rewinds and deallocates one player, while releaseAll
 * stops, closes and clears every slot.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer 
{
    public Player[] players;
    public int trackIndex;
    public int loopCount;
    
    public static boolean muted = false;
    
    public MidiPlayer (String[] fileNames)
    {
            players = new Player [fileNames.length];

            for (int i=0; i< fileNames.length; i++)
            {                
                try {            
        	InputStream is = getClass().getResourceAsStream(fileNames[i]);
        	
        	players[i] =  Manager.createPlayer(is, "audio/midi");
        	
        	players[i].realize();  
        	
        	is.close();
        	
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }            
    }
    
    /**
     * Any exception, including one from a null slot, is caught and printed.
     */
    public final void realizePlayer (int index) 
    {        
        try {
            players[index].realize();
        }       
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public final void play (int trackIndex, int loopCount)
    {
    	// Muting returns before the fields are updated, so trackIndex and loopCount keep their
    	// previous values.
    	if (muted)
    		return;
    	
        this.trackIndex = trackIndex;
        this.loopCount = loopCount;        
        
        startPlayback();
    }    
    
    public final void stopTrack (int track)
	{		
        // Slots left null by a failed load or by releaseAll are skipped.
        if (players[track] == null)
        {        
            return;
        }
        
        try {            
            // The player is rewound first, so the next start plays from the beginning.
            players[track].setMediaTime(0);            
        }        
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        try {             
            players[track].stop();
            players[track].deallocate();
        }        
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
	}
    
    public final void releaseAll()
    {
        for (int i=0; i< players.length; i++)
        {
            if (players[i] != null)
            {                
                try {                    
                    // If a call here throws, the exception is ignored silently and that slot is
                    // not set to null.
                    if (players[i].getState() == Player.STARTED)
                    {                    
                        players[i].stop();
                    }                    
                    players[i].deallocate();
                    players[i].close();            
                    players[i] = null;                    
                } 
                catch (Exception ex){}
            }
        }
    }
    
    private void startPlayback ()
    {
        try {            
            // A player that is already playing is stopped first, because MMAPI rejects
            // setLoopCount on a started player. For example, play(2, -1) while track 2 is running
            // restarts it and loops it indefinitely.
            if (players[trackIndex].getState() == Player.STARTED)
            {
                players[trackIndex].stop();
                players[trackIndex].deallocate();
            }
            
            players[trackIndex].setLoopCount(loopCount);
        
            players[trackIndex].start();            
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }    
}
