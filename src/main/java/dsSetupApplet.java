/*
 * The applet either starts a setup session as soon as init runs, or, when AutoStart is "false",
 * starts a helper thread that runs actions requested from JavaScript. Each public
 * JavaScript-facing action method goes through the synchronized invokeCall. invokeCall passes the
 * action name to dsJSThread through the shared fields g_action, jsCalled, jsThreadReady and
 * jsEventDone, coordinated on three monitor objects. The helper runs performAction, which
 * dispatches to dsSetupAppletImpl and stores the result in returnval, then signals completion back
 * to the waiting caller. destroy sets quitThread and waits for the helper to acknowledge before
 * dsSetupPlatform.onDestroy runs.
 */
import java.applet.Applet;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Setup Java Applet, driven either automatically or through JavaScript calls
 */
 public class dsSetupApplet extends Applet 
{
    /**
     * Only prints the class name; the applet's real work starts in init, which the applet
     * container calls.
     */
    public static void main(String[] args) 
    {
        System.out.println( "dsSetupApplet" );
    }
    /**
     *  boolean flag to control the lifecycle of the applet.
     */
    private boolean                  autoStart           = true;
    /** 
     * Thread used to run javascript calls to the applet
     */
    private Thread                  jsHelperThread      = null;
    /**
     * Objects for locking the events
     */
    private Object                  jsEventObject       = new Object(),
                                    jsEventDoneObject   = new Object(),
                                    jsThreadLock        = new Object();
    /**
     * flags to control the state of the jsHelperThread and events 
     */
    private boolean                 jsThreadReady       = false,
                                    jsCalled            = false,
                                    quitThread          = false;
    /**
     * variables for using with the thread locks
     */
    private int                     returnval           = 0;
    /**
     * invokeCall sets this to false before posting an action, and the helper sets it to true after
     * finishing the action or on quit. Waiters re-check it while holding jsEventDoneObject, so a
     * notify sent before they start waiting is not lost.
     */
    private boolean                 jsEventDone         = false;
    /**  
     * g_action will control which action gets performed during the js->applet calls 
     */
    private String                  g_action            = null;
    /** 
     * Applet methods that can be invoked
     */
    private final String               STARTSESSION        = "startSession",
                                    UNINSTALL           = "uninstall",
                                    SIGNOFF             = "signOff",
                                    GETPREAUTHCOOKIE    = "getPreauthCookie", 
                                    SETPREAUTHCOOKIE    = "setPreauthCookie", 
                                    WAITPREAUTHCOOKIE   = "waitPreauthCookie",
                                    REMOVEPREAUTHCOOKIE = "removePreauthCookie",
                                    INVOKEMETHOD        = "invokeMethod",
                                    SIGNOFFFROMHOST     = "signOffFromHost",
                                    RETRIEVEDATA        = "retrieveData";
    /**
     * Setup Applet's impl will control the running state of each action
     */  
    private dsSetupAppletImpl appletImpl = new dsSetupAppletImpl();

    /** 
     * Readiness flag reported to JavaScript and the codebase host
     */
    private int             appletReady     = 0;
    /**
     * Filled from the codebase in init and used to build the redirect URL on the test page.
     */
    private String          host            = "";
    /**
     * Used to enable/disable debug logging
     */
    private String          enableLogging   = null;
    /**
     * Used for getting a formatted date string
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    /**
     * Applet start call 
     * Identifies the server host and creates the worker thread
     */
    public void init() 
    {
        // If the parameter is absent it becomes "1", so debug0 logs by default; only null or "0"
        // turns logging off.
        enableLogging = getParameter("enable_logging");
        if( enableLogging == null ) {
            enableLogging = "1";
            debug0("enable_logging not set, default to 1.");
        }
        debug0("*************************************************************************************************");
        debug0("**********************************dsSetupApplet::init()******************************************");
        debug0("*************************************************************************************************");

        host = getCodeBase().getHost();
        String testJavaApplet = getParameter( "TestJavaApplet" );
        if( testJavaApplet != null && testJavaApplet.equals("true") )
        {
            try 
            {
                String baseUrl = "https://" + host;
                String redirectPath = getParameter( "ReDirectUrl" );
                if( redirectPath != null && redirectPath.length() > 0 && redirectPath.charAt(0) != '/' ) {
                    redirectPath = "/" + redirectPath;
                }
                String redirectUrl = baseUrl + (redirectPath == null ? "" : redirectPath);
                debug0("redirect to " + redirectUrl);
                URL url = new URL( redirectUrl );
                // "_self" replaces the current page. Whether this succeeds or throws, init returns
                // early, so appletImpl is never initialized and appletReady stays 0 on the test
                // page.
                this.getAppletContext().showDocument(url, "_self" );
            } catch( Exception e ) {
                e.printStackTrace();
            } 
            debug0("This is a test page, return w/o action");
            return;
        }
        // Check if the Applet is configured not to auto start
        if( "false".equals( getParameter( "AutoStart" ) ) )
        {
            // Only the exact string "false" disables auto start; any other value, or no parameter,
            // keeps the session auto-started.
            autoStart = false;
        }
        // Initialize the appletImpl
        appletImpl.initialize( this, enableLogging );

        // Now check if we need to automatically start or not
        if( autoStart )
        {
            debug0("[init] ******************Auto Start*****************************");
            // start the session and ignore any state flags etc
            appletImpl.startSessionEx();
        }
        else 
        {
            debug0("[init] ******************Waiting for JS call********************");
            // Start the thread
            jsHelperThread = new dsJSThread();
            // The helper is started before the readiness notification and before appletReady
            // becomes 1, so a caller that sees isReady() return 1 finds a running thread.
            jsHelperThread.start();
            // Notify that the applet is ready for commands
            appletImpl.notifyAppletReady();
            // mark the applet as ready for js calls
            appletReady = 1;
        }
        debug0("[init] setup applet initialized");
    }

    public void destroy() 
    {
        // In auto-start mode the method returns here, so dsSetupPlatform.onDestroy is not called
        // on this path.
        if( autoStart )
        {
            // When auto started, the helper thread was never created.
            debug0("[destroy] (autoStart) setup applet destroyed");
            return;
        }
        // Leave execution of this function to the dsJSThread() by notifying it
        // of the quit event from this thread
        quitThread = true;
        
	    // quitThread is set before the notify, so the helper sees it either when woken or at its
	    // next loop check.
	    synchronized(jsEventObject) 
	    {
            jsEventObject.notify();
        }

	    // Waits only while jsEventDone is false, meaning a posted action or the quit has not yet
	    // been acknowledged by the helper. An interrupt ends the wait and teardown continues.
	    if(!jsEventDone) 
	    {
            synchronized(jsEventDoneObject) 
	        {
                if(!jsEventDone) 
                {
                    try 
		            {
                        jsEventDoneObject.wait();
                    } 
		            catch (InterruptedException iex) 
		            {
                        error( "[destroy] jsEventDoneObject.wait() - interrupted" );
                    }
                }
            }
        }
        dsSetupPlatform.onDestroy( this );
        debug0("[destroy] setup applet destroyed");
    }

    // Called by JavaScript functions
    // To check if the applet is ready
    public int isReady() 
    {
        // Returns 1 only after a non-auto-start init has finished; it stays 0 in auto-start mode
        // and on the test page.
        return appletReady;
    }

    public int startSession() 
    {
	    return invokeCall( STARTSESSION );
    }

    public int uninstall() 
    {
	    return invokeCall( UNINSTALL );
    }

    public int signOff() 
    {
	    return invokeCall( SIGNOFF );
    }

    public int setPreauthCookie() 
    {
	    return invokeCall( SETPREAUTHCOOKIE );
    }

    public int getPreauthCookie() 
    {
	    return invokeCall( GETPREAUTHCOOKIE );
    }

    public int waitPreauthCookie( String pleaseWaitTimeout ) 
    {
    	// The timeout is stored on the implementation before the action is queued, so it is in
    	// place when the helper runs waitPreauthCookieEx.
    	appletImpl.setPleaseWaitTimeout( pleaseWaitTimeout );
	    return invokeCall( WAITPREAUTHCOOKIE );
    }

    public int removePreauthCookie() 
    {
	    return invokeCall( REMOVEPREAUTHCOOKIE );
    }
    
    public String retrieveData( String key ) 
    {
	    // The key goes in a one-element parameter array. The response is read after invokeCall
	    // returns, when the helper has finished retrieveData; the int result is discarded.
	    Object[] params = new Object[1];
	    params[0] = key;
	    appletImpl.setActionParams( params );
	    invokeCall( RETRIEVEDATA );
	    return appletImpl.getActionResponse();
    }

    public int invokeMethod( String methodName, String variableName ) 
    {
	    // methodName is used directly as the action name. For example, "signOffFromHost" reaches
	    // signOffFromHostEx, while any unmatched name logs invalidAction and returns 1.
	    return invokeCall( methodName );
    }

    /**
    * Set the proxy
    */
    public int setProxy( String proxy )
    {
        // Runs directly on the calling thread instead of going through the helper thread.
        return appletImpl.setProxy( proxy );
    }

    public String getVendor() 
    {
        String vendor = "";
        try 
        {
            // If reading the property throws, the error is logged and the empty default is
            // returned.
            vendor = System.getProperty("java.vendor");
        } 
        catch (Exception e) 
        {
            error( "Error getting java.vendor: " + e );
        }
        debug0("java.vendor: " + vendor);
        return(vendor);
    }

    public String getVersion() 
    {
        String version = "";
        try 
        {
            version = System.getProperty("java.version");
        } 
        catch (Exception e) 
        {
            error( "Error getting java.version: " + e );
        }
        debug0("java.version: " + version);
        return(version);
    }


    
    /**
    ** Dispatches the named action to the applet implementation and
    ** stores its result in returnval.
    **/

    private int performAction( String action )
    {
        // The result goes into the shared returnval field as well as being returned, because
        // invokeCall reads the field after the helper signals completion.
        if( STARTSESSION.equals( action ) )
        {
            returnval = appletImpl.startSessionEx();
        }
        else if( UNINSTALL.equals( action ) )
        {
            returnval = appletImpl.uninstallEx();
        }
        else if( SIGNOFF.equals( action ) )
        {
            returnval = appletImpl.signOffEx();
        }
        else if( GETPREAUTHCOOKIE.equals( action ) )
        {
            returnval = appletImpl.getPreauthCookieEx();
        }
        else if( SETPREAUTHCOOKIE.equals( action ) )
        {
            returnval = appletImpl.setPreauthCookieEx();
        }
        else if( WAITPREAUTHCOOKIE.equals( action ) )
        {
            returnval = appletImpl.waitPreauthCookieEx();
        }
        else if( REMOVEPREAUTHCOOKIE.equals( action ) )
        {
            returnval = appletImpl.removePreauthCookieEx();
        }
        else if( SIGNOFFFROMHOST.equals( action ) )
        {
            returnval = appletImpl.signOffFromHostEx();
        }
        else if( RETRIEVEDATA.equals( action ) )
        {
            returnval = appletImpl.retrieveData();
        } 
        else 
        {
            error("invalidAction: " + action);
            // Any name not in the chain above, including "invokeMethod" itself, yields 1.
            returnval = 1;
        }
        debug0("returnval = " + returnval );
        return returnval;
    }
    
    /*
    ** Thread to listen to the javascript calls and perform their actions
    ** run() - waits for invokeCall() to post an action, performs it and
    **         signals completion; it stops once quitThread is set
    **/   
    class dsJSThread extends Thread
    {
        /**
         * Each pass announces readiness, waits for a posted action or a quit, runs the action,
         * then signals completion; it ends only on quit.
         */
        public void run()
        {
            do
            {
                // Readiness is set and jsThreadLock notified on every pass, so an invokeCall
                // blocked waiting for readiness can proceed.
                jsThreadReady = true;            
                
                synchronized( jsThreadLock )
                {
                    jsThreadLock.notify();
                }

                // The outer loop absorbs spurious wakeups and interrupts. The inner re-check is
                // done under jsEventObject, which invokeCall also holds while setting jsCalled, so
                // a post cannot slip in between the check and the wait.
                while( jsCalled == false && quitThread == false )
                {
                    try
                    {
                        synchronized( jsEventObject )
                        {
                            if( jsCalled == false && quitThread == false )
                            {
                                debug0("[jshelper] Waiting for a js call");
                                jsEventObject.wait();
                            }
                        }
                    }
                    catch( InterruptedException iex )
                    {
                    }
                }
                // Break out of we are stopping
                if( quitThread )
                {
                    // Setting jsEventDone under the same lock lets destroy either skip its wait or
                    // be woken by this notify.
                    debug0("[jshelper] Quitting");
                    synchronized( jsEventDoneObject )
                    {
                        jsEventDoneObject.notify();
                        jsEventDone = true;
                    }
                    break;
                }
                
                // mark that we are busy processing the js call
                jsThreadReady = false;
                // perform the JS action 
                performAction( g_action );
                // Mark completion and notify
                g_action = null;
                // Clearing jsCalled before signaling makes the next pass wait for a fresh post
                // instead of repeating this action.
                jsCalled = false;
                
                synchronized( jsEventDoneObject ) 
                {
                    jsEventDoneObject.notify();
                    jsEventDone = true;
                }
            } while(true);
        }
    }
    
    
    public void error( String errorstr )
    {
    	System.err.println("ERROR: " + errorstr);
    }

    public void debug0( String message )
    {
        // Logging is skipped only when the value is null or "0"; any other value enables it.
        if( enableLogging == null || enableLogging.equals( "0" ) )
        {
            // Don't do anything
            return;
        }
        
        // Get the current date in case we need it.
        Date currentDate=new Date();
        String formattedDate;
        // A single SimpleDateFormat is shared by the calling threads and the helper thread, and
        // the lock keeps them from using it at the same time.
        synchronized( dateFormat )
        {
            formattedDate = dateFormat.format( currentDate );
        }
    	System.out.println(formattedDate + " " + getClass().getName() + " [Thread: "
            + Thread.currentThread().getName() + "]" + message);
    }
    
    /**
     * Synchronized on the applet instance, so only one JavaScript call is in flight at a time;
     * later callers block here.
     */
    synchronized int invokeCall( String action )
    {
        int i = 0;
        // Give the helper thread created during init some time to appear
        for( i = 0; i < 30 && jsHelperThread == null; i++ )
        {
            debug0("[invokeCall] waiting for thread to initialize");
            try
            {
                Thread.sleep( 100 );
            } 
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        if( jsHelperThread == null )
        {
            // If the global thread for handling the html js calls is not ready
            // perform this call directly on the calling thread.
            debug0("[invokeCall] WARNING: thread is not ready, perform action directly");
            return performAction( action );
        }
        // Wait till the thread is ready
        debug0("[invokeCall] checking whether the js helper thread is ready");
        // Waits until the helper has looped back and notified jsThreadLock that it is ready.
        while( jsThreadReady == false )
        {
            synchronized( jsThreadLock )
            {
                if( jsThreadReady == false )
                {
                    try
                    {
                        debug0("[invokeCall] Waiting for the js helper thread to be ready");
                        jsThreadLock.wait();
                    }
		            catch( InterruptedException iex )
		            {
                        debug0("[invokeCall] js helper thread is ready");                    
                    }
                }
            }
        }
        
        debug0("[invokeCall] notifying the helper thread to start");
        // jsEventDone is reset first, so the later wait cannot return on the flag left by a
        // previous call.
        synchronized( jsEventObject )
        {        
            // mark js call pending and notify
            jsEventDone = false;
            jsCalled = true;
            g_action = action;
            jsEventObject.notify();
        }
        
        // Wait till it is done
        debug0("[invokeCall] waiting for helper thread to finish");
        // The flag is checked again inside the lock. If the helper already finished and set it,
        // waiting would otherwise block with no notify to come.
        if( jsEventDone == false )
        {
            synchronized( jsEventDoneObject )
            {
                try 
                {
                    if( jsEventDone == false )
                    {
                        debug0("[invokeCall] Waiting for the js helper thread to finish performing the requested action");
                        jsEventDoneObject.wait();
                    }
                } 
                catch( InterruptedException iex )
                {
                    debug0("jsEventDoneObject.wait() - interrupted");
                }
            }
        }
        
        // Finish the call and return for JS.
        return returnval;
    }
}
