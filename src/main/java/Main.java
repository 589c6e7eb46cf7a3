/*
 * Entry point of the MIDlet. The constructor stores the Display and this instance in static
 * fields, reads the URL_ECAP_GMG property into appUrl, makes a new GameScreen the current screen
 * and runs it on its own thread. startApp shows the same canvas again, destroyApp drops the
 * canvas's music reference before signalling destruction, and openPlatformRequest passes a URL to
 * the device.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance; 
    public static Display display; 
    public static GameScreen gameCanvas;  

    String appUrl;

    public Main() throws Exception 
    {
        // The static fields are set before GameScreen is built, so they already hold values while
        // it is constructed.
        display = Display.getDisplay(this);
        instance = this;
        

        
        readUrlProperty();
        
        gameCanvas = new GameScreen();     
        display.setCurrent(gameCanvas);
            
         
       
        // The canvas is run as a Runnable on a separate thread, so the constructor returns while
        // that thread keeps going.
        Thread t = new Thread(gameCanvas);
        t.start();

    }
    protected void startApp()
    {
    	display.setCurrent(gameCanvas);
    }
    protected void pauseApp()
    {
    
    }
    public void destroyApp(boolean unconditional)
    {
       
        try {             
            gameCanvas.music = null;            
            notifyDestroyed();
        }        
        catch (Exception ex) {
            ex.printStackTrace();  
        }
    }
    
    public final void readUrlProperty()
    {
        try {
            
            appUrl = getAppProperty("URL_ECAP_GMG");
           
            // A missing property (null), an empty value and any exception all leave appUrl as "0".
            if(appUrl==null)
                appUrl = "0";
                
            if(appUrl.equals(""))
                appUrl = "0";
        }
        catch (Exception ex)
        {
            appUrl = "0";
            ex.printStackTrace();
        }
        System.out.println("URL = "+appUrl);
    }

    public final void openPlatformRequest(String url)
    {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled; here the result is only printed.
            boolean mustExit = platformRequest(url);
            System.out.println(mustExit);
        }
        catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }

 
}
