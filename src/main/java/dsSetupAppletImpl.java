/*
 * Carries out setup actions for a browser-hosted applet by handing an action name to
 * dsSetupPlatform.run and exchanging data with the page through LiveConnect (JSObject). runApp
 * builds a request from the action, the page cookies and any queued action parameters, sends it to
 * the code-base host with invoke, judges success from the response and then redirects or calls the
 * page's sessionStarted. The page's window and document handles are fetched lazily and reused to
 * read cookies, write the pre-auth cookie and set readiness flags. Shared state includes m_cookies
 * (read once and cached), m_preauth (the pre-auth cookie value), and
 * m_actionParams/m_actionResponse (a parameterised action and its raw reply). initialize must run
 * first, because the applet reference, m_host and the LiveConnect handles all come from it.
 */
import java.applet.AppletContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import netscape.javascript.JSObject;

/**
 * Every ...Ex entry point returns 0 on success, 1 when dsSetupPlatform.run reports false, and 2
 * when anything is thrown.
 */
public class dsSetupAppletImpl extends dsSetupClient
{
    /**
     * Only prints a name; none of the setup logic runs from here.
     */
    static public void main(String[] args){
        System.out.println("dsSetupApplet" );
    }

    ///////////////LiveConnect//////////////////
    
    private JSObject m_browser = null;
    /**
     * Page document object; its "cookie" member is where getCookie reads cookies from.
     */
    private JSObject m_document = null;
    
    /**
     * An empty string means the cookies have not been read yet, so getCookie and initLiveConnect
     * fill it only while it is empty. setPreauthCookieEx empties it to force a fresh read.
     */
    private String m_cookies = "";
    
    /**
     * Holds a pre-auth cookie in "name=value" form, either read from the page or parsed from a
     * platform response; getCookieString turns it into a cookie-setting script.
     */
    private String m_preauth = null;
    
    /**
     * Host of the applet's code base; runApp sends requests to it and builds redirect URLs from
     * it.
     */
    private String m_host = "";
    
    private String m_enableLogging = null;
    
    private boolean m_passonCookies = true;

    /**
     * Stored by setProxy and returned unchanged by getProxy.
     */
    private String m_proxy = null;

    private String m_pleaseWaitTimeout = null;

    /**
     * Queued by setActionParams; runApp appends them to the next action and clears them once
     * invoke succeeds.
     */
    private Object [] m_actionParams = null;

    /**
     * Raw response from the last action that carried parameters; it is null while such an action
     * is running.
     */
    private String m_actionResponse = null;

    /**
     * Uses a lowercase prefix test on os.name, so both "Mac OS X" and "mac" give true.
     */
    boolean isMacPlatform()
    {
        String osName = System.getProperty("os.name");
        osName = osName.toLowerCase();
        if (osName.startsWith("mac")) {
            return true;
        }
        return false;
    }

    /**
     * Resets both LiveConnect handles so initLiveConnect fetches them again for the new applet.
     * m_host is taken here, so calling any action before this method leaves the host empty.
     */
    public void initialize(dsSetupApplet setupApplet, String enableLogging){
        m_browser = null;
        m_document = null;
        m_enableLogging = enableLogging;
        applet = setupApplet;
        m_host = applet.getCodeBase().getHost();

        // LiveConnect is skipped on logout and uninstall pages
        if (!skipLiveConnect()) {
            initLiveConnect();
        }
    }

    /**
     * Passes a null action to the platform, while the other entry points pass a fixed action name.
     */
    public int startSessionEx(){
        int rc = 0;
        debug0("dsSetupApplet - startSessionEx");
        try{
            
            if (!dsSetupPlatform.run(this, null))
            {
                error("dsSetupPlatform.run() failed");
                rc = 1;
            }
        }catch(Throwable e){
            e.printStackTrace();
            rc = 2;
        }
        return rc;
    }

    public int signOffEx(){
        int rc = 0;
        debug0("dsSetupApplet - signOff");
        try{
            if (!dsSetupPlatform.run(this, "signoff"))
            {
                error("dsSetupPlatform.run() failed");
                rc = 1;
            }
        }catch(Throwable e){
            e.printStackTrace();
            rc = 2;
        }
        return rc;
    }

    public int uninstallEx(){
        int rc = 0;
        debug0("dsSetupApplet - uninstall");
        try{
            if (!dsSetupPlatform.run(this, "uninstall")){
                error("dsSetupPlatform.run() failed");
                rc = 1;
            }
        }catch(Throwable e){
            e.printStackTrace();
            rc = 2;
        }
        return rc;
    }

    /**
     * Only stores the value; the result is always 0.
     */
    public int setPleaseWaitTimeout (String timeout){
        int rc = 0;
        debug0("dsSetupApplet - pleaseWaitTimeout: " + timeout);
        m_pleaseWaitTimeout = timeout;
        return rc;
    }

    /**
     * Only stores the value; the result is always 0.
     */
    public int setProxy (String proxy){
        int rc = 0;
        debug0("dsSetupApplet - setProxy: " + proxy);
        m_proxy = proxy;
        return rc;
    }

    /**
     * The array is kept by reference until the next runApp consumes it.
     */
    public int setActionParams (Object [] params){
        int rc = 0;
        debug0("dsSetupApplet - setActionParams: " + params);
        m_actionParams = params;
        return rc;
    }

    public String getActionResponse() {
        debug0("dsSetupApplet - getActionResponse: " + m_actionResponse);
        return m_actionResponse;
    }

    /**
     * A page URL containing "p=logout" or "?uninstall=" gives true, for example
     * ".../welcome.cgi?p=logout". Without an applet the answer is false, because there is no
     * document URL to check.
     */
    boolean skipLiveConnect() {
        if (applet == null) {
            return false;
        }
        String docUrl = applet.getDocumentBase().toString();
        if (docUrl != null && docUrl.indexOf("p=logout") > -1) {
            return true;
        }
        if (docUrl != null && docUrl.indexOf("?uninstall=") > -1) {
            return true;
        }
        return false;
    }
    
    /**
     * Puts the file's first line into m_preauth. It returns -1 when m_preauth ends up null, for
     * example with an empty file, and 0 otherwise.
     */
    private int readCookieFile(String fileName){
        FileReader fr = null;
        BufferedReader br = null;
        try{
            fr = new FileReader(fileName);
            if (fr != null)
                br = new BufferedReader(fr);
            
            if (br == null){
                error("Error opening the cookie file " + fileName);
                return 2;
            }
            
            String s = br.readLine();
            if (s == null)
                error("Error reading from " + fileName);
            
            // A null first line is still stored, which is what makes the method return -1.
            m_preauth = s;
            br.close();
            fr.close();
            
        }catch(IOException ioe){
            error("Error ioe: " + ioe);
            try{
                if (br != null)
                    br.close();
                if (fr != null)
                    fr.close();
            }catch(Exception e){
                error("Error e: " + ioe);
            }
        }
        
        if (m_preauth == null)
            return -1;
        
        return 0;
    }

    private void removeCookieFile(String fileName){
        File file = new File(fileName);
        try{
            file.delete();
        }catch(Exception e){/*Dont throw*/}
    }

    /**
     * Values shorter than five characters produce no script, so callers skip the eval.
     */
    private String getCookieString(){
        if (m_preauth == null || m_preauth.length() < 5)
            return null;
        
        GregorianCalendar gc = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The cookie expires five years after the current moment, written as a GMT time in
        // US-locale format.
        gc.set(Calendar.YEAR, gc.get(Calendar.YEAR) + 5);
        String expire = sdf.format(gc.getTime());
        StringBuffer sb = new StringBuffer();
        // For m_preauth "DSPREAUTH=abc" this gives: document.cookie =
        // 'DSPREAUTH=abc;path=/dana-na/;expires=<expiry>;secure'; The value is escaped because it
        // sits inside a single-quoted script literal.
        sb.append("document.cookie = '").append(escapeJsString(m_preauth)).append(";path=/dana-na/;expires=").append(expire).append(";secure';");
        return sb.toString();
    }

    /**
     * Makes a string safe to place inside a quoted JavaScript literal that the page evaluates.
     */
    private static String escapeJsString(String s){
        StringBuffer sb = new StringBuffer(s.length());
        for (int ix = 0; ix < s.length(); ix++) {
            char ch = s.charAt(ix);
            // A backslash or quote gets a backslash in front, so for example it' becomes it\' and
            // the literal cannot be closed early.
            if (ch == '\\' || ch == '\'' || ch == '"') {
                sb.append('\\').append(ch);
            }
            else if (ch < 0x20 || ch == '<' || ch == '>' || ch == 0x7f || ch == '\u2028' || ch == '\u2029') {
                String hex = Integer.toHexString(ch);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    /**
     * After a successful platform run, looks for a "getPreauthCookie=" entry in the response and
     * writes its value into the page as a cookie. If the entry is missing, it returns 0 and
     * changes nothing.
     */
    public int getPreauthCookieEx()
    {
        int rc = 0;
        debug0("dsSetupApplet - getPreauthCookie");
        try{
            if (!dsSetupPlatform.run(this, "getPreauthCookie"))
            {
                error("dsSetupPlatform.run() failed");
                return 1;
            }
            String cmdResponse = getResponse();
            String key = "getPreauthCookie=";
            int start = cmdResponse.indexOf(key);
            if (start < 0) {
                // not in the response, nothing to do
                debug0("getPreauthCookieEx() getPreauthCookie= not found in response ," + cmdResponse);
                return 0;
            }

            // Searching for '=' from the key's start finds the key's own '=', so the value starts
            // right after the key. With "getPreauthCookie=DSPREAUTH=xyz\n", the value is
            // "DSPREAUTH=xyz".
            start = cmdResponse.indexOf('=', start) + 1;
            int end = cmdResponse.indexOf('\n', start);
            debug0("getPreauthCookieEx() start=" + start + ", end=" + end);
            // With no newline after the value, the rest of the response is taken.
            if (end > 0) {
                m_preauth = cmdResponse.substring(start, end);
            }
            else {
                m_preauth = cmdResponse.substring(start);
            }
            debug0("m_preauth length = " + m_preauth.length());
            String jsStr = getCookieString();
            debug0("jsStr set: " + (jsStr != null));
            if (jsStr != null)
            {
                // The window handle may be missing because initialize skipped LiveConnect, so it
                // is fetched here before eval.
                if (m_browser == null)
                {
                    initLiveConnect();
                }
                m_browser.eval(jsStr);
            }
            
        }catch(Throwable e){
            e.printStackTrace();
            error("getPreauthCookieEx: "+e);
            rc = 2;
        }
        return rc;
    }
    
    /**
     * Runs with m_preauth holding the DSPREAUTH entry from the page cookies, or "" when there is
     * none.
     */
    public int setPreauthCookieEx()
    {
        int rc = 0;
        debug0("dsSetupApplet - setPreauthCookie");

        // Emptying the cache makes getCookie read document.cookie again, so a cookie set since the
        // last read is seen.
        m_cookies = "";
        m_preauth = getCookie("DSPREAUTH");
        debug0("DSPREAUTH cookie " + (m_preauth != null && m_preauth.length() > 0 ? "found" : "not found"));
        try{
            if (!dsSetupPlatform.run(this, "setPreauthCookie"))
            {
                error("dsSetupPlatform.run() failed");
                return 1;
            }
            
        }catch(Throwable e){
            e.printStackTrace();
            rc = 2;
        }
        return rc;
    }


    public int removePreauthCookieEx()
    {
        int rc = 0;
        debug0("dsSetupApplet - removePreauthCookie");
        try{
            if (!dsSetupPlatform.run(this, "removePreauthCookie"))
            {
                error("dsSetupPlatform.run() failed");
                return 1;
            }
            
        }catch(Throwable e){
            e.printStackTrace();
            rc = 2;
        }
        return rc;
    }

    /**
     * Unlike setPreauthCookieEx, this keeps the cached cookies, so m_preauth comes from the last
     * cookie read.
     */
    public int waitPreauthCookieEx()
    {
        int rc = 0;
        debug0("dsSetupApplet - waitPreauthCookie");
        m_preauth = getCookie("DSPREAUTH");
        debug0("DSPREAUTH cookie " + (m_preauth != null && m_preauth.length() > 0 ? "found" : "not found"));
        try{
            if (!dsSetupPlatform.run(this, "waitPreauthCookie"))
            {
                error("dsSetupPlatform.run() failed");
                return 1;
            }
            
        }catch(Throwable e){
            e.printStackTrace();
            rc = 2;
        }
        return rc;
    }

    public int signOffFromHostEx()
    {
        int rc = 0;
        debug0("dsSetupApplet - signOffFromHost");
        try{
            if (!dsSetupPlatform.run(this, "signOffFromHost"))
            {
                error("dsSetupPlatform.run() failed");
                rc = 1;
            }

        }catch(Throwable e){
            e.printStackTrace();
            rc = 2;
        }
        return rc;
    }

    public int retrieveData()
    {
        int rc = 0;
        debug0("dsSetupApplet - retrieveData");
        try{
            if (!dsSetupPlatform.run(this, "retrieveData"))
            {
                error("dsSetupPlatform.run() failed");
                rc = 1;
            }

        }catch(Throwable e){
            e.printStackTrace();
            rc = 2;
        }
        return rc;
    }

    /**
     * A null or empty value always passes, and the redirect, "parameter..." and user-agent names
     * are not checked at all. For other names, any ".." fails, and each character must be a
     * letter, digit, space or one of ; . , = / \ _ - :. For example, "C:\Temp\x" passes, "a..b"
     * fails and "x&y" fails at '&'.
     */
    boolean validateParameter(String name, String value)
    {
        if (value == null || value.length() < 1) {
            return true;
        }

        if (name.equalsIgnoreCase("StartSessionReDir")) {
            return true;
        }
        if (name.equalsIgnoreCase("UninstallReDir")) {
            return true;
        }
        if (name.equalsIgnoreCase("ReDirURL")) {
            return true;
        }
        if (name.toLowerCase().startsWith("parameter")) {
            return true;
        }
        if (name.equalsIgnoreCase("UserAgent")) {
            return true;
        }
        if (name.equalsIgnoreCase("HTTP_USER_AGENT")) {
            return true;
        }
        if (value.indexOf("..") >= 0) {
            debug0("Error: invalid string found: ..");
            return false;
        }
        for (int ix = 0; ix < value.length(); ix++) {
            char ch = value.charAt(ix);
            if (Character.isLetterOrDigit(ch)
                || ch == ' '
                || ch == ';'
                || ch == '.'
                || ch == ','
                || ch == '='
                || ch == '/'
                || ch == '\\'
                || ch == '_'
                || ch == '-'
                || ch == ':') {
                // OK
            }
            else {
                debug0("Error: invalid char found: " + ch);
                return false;
            }
        }
        return true;
    }

    /**
     * Throws instead of returning a value that fails validation. Inside runApp, this stops the
     * action and goes to its catch block.
     */
    String getParameter(String name) throws Exception {
        if (applet == null) {
            return null;
        }
        String value = applet.getParameter(name);
        if (validateParameter(name, value)) {
            return value;
        }
        debug0("Invalid parameter: " + name + "=" + value);
        throw new Exception("Invalid parameter: " + name + "=" + value);
    }

    /**
     * Returns null when no applet is set, so callers that chain on the result need one.
     */
    AppletContext getAppletContext() {
        if (applet == null) {
            return null;
        }
        return applet.getAppletContext();
    }

    URL getCodeBase() {
        if (applet == null) {
            return null;
        }
        return applet.getCodeBase();
    }

    
    /**
     * Each handle is fetched only while it is null, and cookies only while the cache is empty and
     * both handles exist. Errors are logged and not rethrown, so callers must check the handles
     * afterwards.
     */
    public void initLiveConnect(){
        try{
            if (m_browser == null)
                m_browser  = JSObject.getWindow(applet);
            
            if (m_document == null)
                m_document = (JSObject) m_browser.getMember("document");

            if (m_cookies.length() == 0){
                if ( ( m_browser != null ) && ( m_document != null ) )
                    m_cookies = getCookie("");
            }

        }catch(Throwable t){
            t.printStackTrace();
            error("initLiveConnect: "+t);
        }

        debug0("browser: " + (m_browser != null) + ", document: " + (m_document != null) + ", cookies: " + (m_cookies != null && !"".equals(m_cookies)));
    }
    
    
    /**
     * Sets dsSetupAppletReady to 1 in the page; it does nothing on logout and uninstall pages.
     */
    public void notifyAppletReady(){
        // No need for LiveConnect in certain cases
        if (skipLiveConnect()) {
            debug0("dsSetupAppletImpl::notifyAppletReady(), skipLiveConnect() == true, return");
            return;
        }
        try{
            // Both handles are checked because eval needs the window and the cookie read needs the
            // document.
            if ( ( m_browser == null ) || ( m_document == null ) )
                initLiveConnect();
            
            m_browser.eval("dsSetupAppletReady = 1;");
        }catch(Exception e ){
            e.printStackTrace();
            error("notifyAppletReady: " + e);
            return;
        }
        debug0("Setup Applet ready ...");
    }


    /**
     * return the cookies info as a string. 
     * @param name if this string is empty, return all cookies, else return the cookie with the name specified
     */
    public String getCookie(String name){
        // The first call reads document.cookie and caches it in m_cookies; later calls search only
        // the cache.
        try{

            if (m_cookies.length() == 0) {

                if ( ( m_browser == null ) || ( m_document == null ) )
                    initLiveConnect();

                if (m_document != null)
                    m_cookies = (String)m_document.getMember("cookie"); //LiveConnect
            }

            if ( ( m_cookies != null ) && ( m_cookies.length() > 0 ) ){

                if (name.length() > 0){
                    
                    // Returns "name=value" up to the next ';'. With cookies "a=1; DSPREAUTH=xyz;
                    // b=2" and name DSPREAUTH, the result is "DSPREAUTH=xyz". For the last cookie,
                    // the result runs to the end of the string.
                    int start = m_cookies.indexOf(name + "=");
                    if (start >= 0){
                        int end = m_cookies.indexOf(";",start);
                        if (end < 0)
                            end = m_cookies.length();
                        return m_cookies.substring(start, end);
                    }else{
                        debug0(name + " not found in cookie");
                        return "";
                    }
                }else{
                    return m_cookies;
                }
            }else{
                debug0("cookie not set");
            }
                
        }catch(Throwable e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads a Java properties file and returns one key. It returns null if the file cannot be read
     * or the key is absent, and the stream is closed even when loading fails.
     */
    String getProperty(String name, String fileName){
        String result = null;
        try{
            Properties props = new Properties();
            FileInputStream fis = new FileInputStream(fileName);
            try{
                props.load(fis);
            }finally{
                fis.close();
            }
            result = props.getProperty(name);
        }catch(Exception e){
            e.printStackTrace();
            error(name + " not found in "+fileName);
        }
        return result;
    }	
    
    /**
     * Uses the applet directly, so it needs initialize to have set one.
     */
    String getUrl(){
        return applet.getDocumentBase().toString();
    }

    /**
     * Validation applies, so an unexpected character in the CertHash parameter throws instead of
     * returning.
     */
    String getCertHash() throws Exception{
        return getParameter("CertHash");
    }

    String getProxy() {
        return m_proxy;
    }

    /**
     * Carries out one action: it builds the request, sends it with invoke, judges the response,
     * then either calls sessionStarted or redirects. It returns true only when the response counts
     * as successful.
     */
    public boolean  runApp(String action){
        // Outside macOS, a stop file in the setup directory prevents running
        if (!isMacPlatform()) {
            String stopFile = this.getSetupDirectory() + File.separator + "PulseSetup.stop";
            File file = new File(stopFile);
            // A stop file in the setup directory prevents the action from running at all.
            if (file.exists()) {
                debug0(stopFile + " is present, quitting");
                return false;
            }
        }

        boolean success = false;

        debug0("Properties:");
        debug0(System.getProperties().toString());
        debug0("java.version="+System.getProperty("java.version"));
        debug0("java.vendor="+System.getProperty("java.vendor"));
        debug0("java.home="+System.getProperty("java.home"));
        debug0("java.io.tmpdir="+System.getProperty("java.io.tmpdir"));
        debug0("os.name="+System.getProperty("os.name"));
        debug0("os.arch="+System.getProperty("os.arch"));
        debug0("os.version="+System.getProperty("os.version"));
        debug0("user.name="+System.getProperty("user.name"));
        debug0("user.home="+System.getProperty("user.home"));
        debug0("user.dir="+System.getProperty("user.dir"));

        try{
            String prodName = getParameter("ProductName");
            String prodManifest = getParameter("ProductManifest");
            // At least one of ProductName or ProductManifest must be non-empty to continue.
            if (((prodName == null) || (prodName.length() < 1)) &&
                ((prodManifest == null) || (prodManifest.length() < 1))) {
                error("ProductName and ProductManifest not defined");
                return false;
            }

            // Refreshes the cookies that are sent with the request, except on logout and uninstall
            // pages.
            if (!skipLiveConnect()) {
                m_cookies = getCookie("");
            }

            if (action == null){
                debug0("Action is null, get from parameter.");
                action = getParameter("Action");
                if (action == null){
                    debug0("Action parameter not set, default to startSession.");
                    action = "startSession";
                }
            }

            boolean bhasActionParams = false;
            if (m_actionParams != null && m_actionParams.length > 0) {
                bhasActionParams = true;
                // Set the params as action parameters
                for (int ix = 0; ix < m_actionParams.length; ix++) {
                    action += "|" + m_actionParams[ix];
                }
                m_actionResponse = null;
            }

            debug0("Action=" + action);

            String sendData = prepareSendData(action, m_cookies);
            // An invoke failure is the only path that reports the failed flag and returns early;
            // every other outcome reaches the ended flag below.
            if(!invoke(m_host, sendData)){
                dsJuniperSetupReady(kJuniperSetupReadyFailed);
                return false;
            }
            String response = getResponse();
            debug0("setupClient.getResponse()="+response);

            // For a parameterised action, success only means that invoke worked. The caller reads
            // the reply through getActionResponse.
            if (bhasActionParams) {
                m_actionResponse = response;
                m_actionParams = null;
                success = true;
            }
            else {
                // Otherwise, success needs "DSSETUP_RETURN_CODE=0" somewhere in the response.
                if (response.indexOf("DSSETUP_RETURN_CODE=0") != -1)
                    success = true;
            }

            // Redirect regardless of the result
            boolean redirect = true;
            URL url = null;
            String startParameter = null;
            // The comparison uses the whole action string, so an action with appended parameters
            // uses StartSessionReDir.
            if (action != null && action.equalsIgnoreCase("uninstall")){
                startParameter = getParameter("UninstallReDir"); // Just called in uninstall mode.
                debug0("UninstallReDir="+startParameter);
            }else{
                startParameter = getParameter("StartSessionReDir");
                debug0("StartSessionReDir="+startParameter);
            }

            String param_callSessionStarted = getParameter("callSessionStarted");
            // When the page asks for it with "1" and the sessionStarted call succeeds, the
            // redirect is dropped.
            if (param_callSessionStarted != null && param_callSessionStarted.equals("1") && callSessionStarted ()){
                redirect = false;
                startParameter = null;
            }

            if ( ( redirect ) && ( startParameter != null ) && ( startParameter.length() > 0 ) ) {
                if (startParameter.charAt(0) != '/') {
                    startParameter = "/" + startParameter;
                }
                startParameter = "https://" + m_host + startParameter;
                debug0("Redirect to " + startParameter);
                url = new URL(startParameter);
                getAppletContext().showDocument(url, "_self"); //Redirect in the same page.
            }
        }catch(Throwable e){
            e.printStackTrace();	
        }
        // The ended flag is set after exceptions as well, so the page learns that the action
        // finished even when it failed.
        dsJuniperSetupReady(kJuniperSetupReadyEnded);

        debug0("runApp(" + action + ") = " + success);
        return success;
    }
    
	/**
	 * Sets the javascript variable dsJuniperSetupReady in the browser page.
	 * @param readyFlag 1: done, -1: invoke failed
	 */
    boolean dsJuniperSetupReady(int readyFlag){
        // Returns false without touching the page when the JVM vendor contains "Microsoft" or no
        // window handle can be obtained. Otherwise it sets dsJuniperSetupReady to the flag value
        // in the page.
        try {
            debug0("calling setupAppletReady: " + readyFlag);
            if (System.getProperty("java.vendor").indexOf("Microsoft") > -1) {
                // MS JVM, skip
                debug0("setupAppletReady msjvm, skip");
                return false;
            }
            if (m_browser == null) {
                initLiveConnect();
            }
            if (m_browser == null) {
                debug0("setupAppletReady failed, m_browser == null");
                return false;
            }
            String eval = "dsJuniperSetupReady=" + readyFlag + ";";
            debug0("setupAppletReady calling m_browser.eval(" + eval +")");
            m_browser.eval(eval);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Calls the page's sessionStarted function with no arguments. It returns true only when a
     * window handle exists and the call does not throw.
     */
    private boolean callSessionStarted(){
        if (m_browser != null) {
            try {
                Object[] args = new Object[] {};
                debug0("calling sessionStarted");
                m_browser.call("sessionStarted", args);
                return true;
            }
            catch (Exception ex) {
                debug0("Failed to call sessionStarted: " + ex);
            }
        }
        else {
            debug0("No window object, can't call sessionStarted");
        }
        return false;
    }
}
