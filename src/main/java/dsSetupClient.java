/*
 * Builds a newline-separated name=value request from page parameters and hands it to a helper
 * executable. The helper is copied from the class's resources into a writable temporary directory,
 * launched, fed the request on its standard input, and read for a reply on its standard output.
 * prepareSendData produces the request, and invoke does the extraction, launch and reply
 * collection, storing the reply in m_response for getResponse. The parameter, cookie, URL, proxy
 * and hash hooks return null or false here, so only defaults are sent unless a subclass overrides
 * them. Logging goes to the attached applet when one is set, otherwise to the console, and the
 * setup directory is computed once and cached.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class dsSetupClient {
    // Cached setup directory
    private String m_setupDir = null;

    final String kCompanyName = "Pulse Secure";
    final String kAppName = "Setup Client";
    final int kJuniperSetupReadyFailed = -1;
    final int kJuniperSetupReadyStarted = 2;
    final int kJuniperSetupReadyEnded = 1;

    /**
     * Holds the reply lines from the most recent launch, each followed by a newline, and is reset
     * to empty before each read. On exit code 100 it is trimmed and used as the directory prefix
     * for the setup program and its ini file.
     */
    private String m_response = "";
    private File m_iniFile = null;

    protected dsSetupApplet applet = null;

    /**
     * Case-insensitive prefix test on os.name that picks the executable name without an extension
     * and the /usr/bin/open launch path.
     */
    boolean isMacPlatform() {
        String os = System.getProperty("os.name");
        os = os.toLowerCase();
        if(os.startsWith("mac"))
            return true;
        else
            return false;
    }
    /**
     * Returns null for every name by default, so prepareSendData adds no listed parameters and
     * Parameter0 carries only the browser fields.
     */
    String getParameter(String pname) throws Exception {
        return null;
    }

    String getCookie(String pname) {
        return null;
    }

    boolean skipLiveConnect() {
        return false;
    }

    String getUrl() {
        return null;
    }

    String getCertHash() throws Exception {
        return null;
    }

    String getProxy() {
        return null;
    }

    boolean dsJuniperSetupReady(int state) {
        return false;
    }

    /**
     * Builds the request in three blocks: fixed header fields, then the names listed in
     * DSSETUP_ALL_PARAMS, then the numbered Parameter fields, ending with a blank line. Exceptions
     * from the hooks propagate to the caller.
     */
    public String prepareSendData(String method, String cookie) throws Exception
    {
        debug0("action="+method);

        String sendData = "DSSETUP_METHOD_NAME="+method+"\n";
        sendData += "Cookies="+cookie+"\n";
        // A null from a hook is concatenated as the text null.
        sendData += "Url="+getUrl()+"\n";
        sendData += "BrowserType="+getBrowserType()+"\n";
        sendData += "BrowserProxy="+getBrowserProxy()+"\n";
        sendData += "BrowserProxySettings="+getBrowserProxySettings()+"\n";

        sendData += "CertHash="+getCertHash()+"\n";

        sendData += "Requester=java\n";

        String allParams = getParameter("DSSETUP_ALL_PARAMS");
        if (allParams == null)
            allParams = "";
        debug0("DSSETUP_ALL_PARAMS="+allParams);
        // Splits the semicolon-separated name list by hand, e.g. "A;B" gives A (nEnd=1, nBegin
        // becomes 2) and then B (no further ';', nBegin becomes 3). An empty segment such as the
        // middle of "A;;B" yields an empty name, which is looked up like any other.
        int nBegin = 0;
        while(nBegin < allParams.length())
        {
            String pname;
            int nEnd = allParams.indexOf(';', nBegin);
            if( nEnd < 0 )
            {
                pname = allParams.substring(nBegin);
                nBegin += pname.length();
            }else{
                pname = allParams.substring(nBegin, nEnd);
                nBegin = nEnd+1;
            }

            // We have already sent this data above.  Go to next Param.
            if ( pname.equals("BrowserProxy") || pname.equals("BrowserType") ||
                pname.equals("BrowserProxySettings") || pname.equals("CertHash") )
                continue;

            // Only names not already in the header reach this lookup, and a null value drops the
            // name without a trace in the request.
            String value = getParameter(pname);
            debug0(pname+"="+value);
            if (value != null)
                sendData += pname+"="+value+"\n";
        }

        // Process Parameter0-2999...
        for(int i=0; i<3000; i++)
        {
            // Parameter0 up to Parameter2999 are read in order, and the loop stops at the first
            // missing or empty one, so the numbering must be contiguous.
            String value = getParameter("Parameter"+i);
            // Let us terminate the loop when the first Parameter missing.
            // Set browsertype/proxy as Parameter field.
            if (i == 0) {
             // Parameter0 is never empty because the browser fields are appended to it, so it is
             // always sent. With no hooks overridden and no Parameter0, it becomes
             // ";BrowserType=ie;BrowserProxy=;BrowserProxySettings=".
             if (value == null) {
                 value = "";
             }
             value += ";BrowserType="+getBrowserType();
             value += ";BrowserProxy="+getBrowserProxy();
             value += ";BrowserProxySettings="+getBrowserProxySettings();
            }
            if (value == null || value.length() <= 0)
                break;
            // Turns the HTML numeric entities back into double and single quotes. The patterns
            // contain no regex metacharacters, so replaceAll acts as a literal replacement.
            value = value.replaceAll("&#34;","\"");
            value = value.replaceAll("&#39;","'");
            sendData += "Parameter"+i+"="+value+"\n";
        }
        // The empty line ends the request, matching the empty line that ends the reply read in
        // invoke.
        sendData += "\n";
        debug0("**********************Send Data*******************");
        debug0(sendData);
        debug0("**************************************************");
        return sendData;
    }


    /**
     * Returns true if a reply was read without an I/O error, unless the last exit code was -100 or
     * -1. A failure before any reply is read, such as failed extraction, gives false. The url
     * argument travels as the Host field, and extracted files are deleted in the finally block
     * whatever the outcome.
     */
    public boolean invoke (String url, String sendData) {
        File exeFile = null;
        File manifestFile = null;
        boolean retCode = false, bNeedRetry = true;

        try {
            debug0("Try to launch extension.");

            final int kMaxRetry = 3;
            // Makes up to three extraction attempts one second apart. Each attempt creates a new
            // temporary file, and a failed attempt deletes its own file.
            for(int nRetry=0; nRetry<kMaxRetry; nRetry++) {
                if(isMacPlatform()) {
                    exeFile = extractFileFromPackage("PulseExt", getSetupDirectory());
                } else {
                    exeFile = extractFileFromPackage("PulseExt.exe", getSetupDirectory());
                }
                if(exeFile != null) {
                    break;
                }

                try {
                    debug0("Retry extractFileFromPackage...");
                    Thread.currentThread().sleep(1000);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            if(exeFile == null) {
                debug0("ERROR: Failed to extract PulseExt.exe.");
                return retCode;
            }

            // On non-Mac systems the manifest is written beside the executable, using the same
            // path plus .manifest.
            if(!isMacPlatform()) {
                manifestFile = extractManifestFileFromPackage("PulseExt.exe.manifest", exeFile);
            }

            // The command line repeats the host, browser, proxy and hash fields as one
            // semicolon-separated argument, while the full request is sent separately over
            // standard input.
            String strParams="Host="+url+";BrowserType="+getBrowserType()+";BrowserProxy="+getBrowserProxy()+";CertHash="+getCertHash()+";DSSETUP_PARAMFILE=pipe";
            // strLaunch is only used in log messages. runExecutable receives the path and
            // parameters as separate array elements, so a path with spaces needs no quoting.
            String strLaunch="\"" + exeFile.getPath() + "\" " + strParams;
            final int kMaxRelaunch = 2;

            // Launches at most twice, and the second launch happens only when the first exits with
            // code 100.
            for (int i = 0; i < kMaxRelaunch && bNeedRetry; i++) {
                bNeedRetry = false;
                debug0("launch application: " + strLaunch);

                Process process = dsSetupClientPlatform.runExecutable(exeFile, strParams);

                // Pass the sendData to the Process
                OutputStream os = null;
                try {
                    debug0("write to process outputstream");
                    os = process.getOutputStream();
                    // The request is encoded in the platform default charset. Closing the stream
                    // afterwards ends the child's input, and a write failure is logged while the
                    // reply is still read.
                    os.write(sendData.getBytes());
                } catch(IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) {
                            debug0("close process outputstream");
                            os.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Read the return msg from the executable
                InputStream is = null;
                BufferedReader br = null;

                try {
                    debug0("read to process inputstream");
                    is = process.getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));

                    m_response = "";
                    String line = null;
                    // Reading stops at the end of the stream or at the first empty line, so
                    // anything after an empty line is ignored.
                    while((line = br.readLine()) != null && line.length() != 0)
                    {
                        m_response += line + "\n";
                        debug0("Response from process inputstream:" + line);
                    }
                    retCode = true;
                } catch(IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(br != null) { br.close(); }
                        if(is != null) { is.close(); }
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }

                // Get the exitCode from the Process
                debug0("wait for process "+strLaunch);
                // Blocks until the child exits, and an interruption here propagates to the outer
                // catch.
                int exitCode = process.waitFor();
                debug0(strLaunch+" process exit code: "+exitCode);

                Runtime rt = Runtime.getRuntime();

                // Exit code 100 starts the setup program named by the reply prefix and relaunches
                // the helper. The trimmed reply has file names appended directly, e.g. "/opt/x/"
                // plus the name, so the reply must end with a separator.
                if (exitCode == 100) {
                    bNeedRetry = true;
                    String app = null;
                    if (isMacPlatform()) {
                        // Passing an array keeps a bundle path containing spaces as a single
                        // argument to /usr/bin/open.
                        String[] appArray = {"/usr/bin/open",m_response.trim()+"PulseSetupClient.app"};
                        app = appArray[1];
                        debug0("Launch mac application:"+appArray[0]+" "+appArray[1]+" and retry");
                        rt.exec(appArray);
                    } else {
                        // exec with a single string splits the command on whitespace.
                        app = m_response.trim() + "PulseSetupClient.exe";
                        debug0("Launch "+app+" and retry");
                        rt.exec(app);
                    }

                    // Wait a while for the setup client to be created.
                    String iniFile = m_response.trim() + "PulseSetupClient.ini";
                    File f = new File(iniFile);
                    // Polls up to ten times, 300 ms apart (about three seconds), for the ini file
                    // to appear. The relaunch goes ahead whether or not it appeared.
                    for(int j=0; j<10; j++) {
                        debug0("Waiting for " + iniFile);
                        if(f.exists()) {
                            debug0("Launch "+app+" completed");
                            break;
                        }
                        Thread.currentThread().sleep(300);
                    }
                } else if(exitCode == -100) {
                    retCode = false;
                    debug0("exitCode: -100 retCode: "+retCode);
                } else if(exitCode == -1) {
                    retCode = false;
                    debug0("exitCode: -1 retCode: "+retCode);
                } else {
                    debug0("exitCode:"+exitCode+" retCode: "+retCode);
                }

            }
        } catch (Throwable e){
            e.printStackTrace();
        } finally {
            if(manifestFile != null) {
                manifestFile.delete();
            }
            if(exeFile != null) {
                exeFile.delete();
            }
        }

        debug0("Invoke() end. retCode:"+retCode);
        return retCode;
    }

    public String getResponse () {
        return m_response;
    }

    String getCompanyName() {
        return kCompanyName;
    }

    String getApplicationName() {
        return kAppName;
    }

    /**
     * True only when the path exists and canWrite allows writing to it; the path need not be a
     * directory.
     */
    boolean isDirectoryWritable(String directoryPath)
    {
        File f = new File(directoryPath);
        if(f!=null && f.exists() && f.canWrite())
            return true;

        return false;
    }

    // Try to get the temp directory via java.io.tmpdir and user.dir
    // If both of them are not OK, try to get the appdata directory
    // via dsSetupClientPlatform.
    String getSetupDirectory() {
        // Order of tries: java.io.tmpdir, then the parent of user.dir, then the platform
        // application-data lookup.
        if(m_setupDir != null) {
            return m_setupDir;
        }

        // Try to get temp directory from java.io.tmpdir.
        debug0("getSetupDirectory(): getting temp directory from java.io.tmpdir...");
        m_setupDir = System.getProperty("java.io.tmpdir");
        if( m_setupDir != null && isDirectoryWritable(m_setupDir) )
        {
            debug0("getSetupDirectory(): temp directory: "+m_setupDir);
            return m_setupDir;
        }

        // Try to get temp directory from user.dir.
        debug0("getSetupDirectory(): getting temp directory from user.dir...");
        m_setupDir = System.getProperty("user.dir");
        if(m_setupDir != null) {
            // Move one level up so that we have a directory for temporary purpose.
            int nParent = m_setupDir.lastIndexOf(File.separator);
            if(nParent >= 0)
                m_setupDir = m_setupDir.substring(0, nParent + 1);

            if( isDirectoryWritable(m_setupDir) )
            {
                debug0("getSetupDirectory(): temp directory: "+m_setupDir);
                return m_setupDir;
            }
        }

        // The platform lookup result is cached without any writability check.
        debug0(m_setupDir+" not exists, use JVM implementation to read from registry");

        // Try dsSetupClientPlatform.getAppDataDirectory().
         m_setupDir = dsSetupClientPlatform.getAppDataDirectory();
         debug0("Setup directory: "+m_setupDir);
         return m_setupDir;
    }

    /**
     * Copies the named class resource, resolved relative to this class's package, to the
     * executable's path plus .manifest in 8 KB chunks. On any failure it closes the streams,
     * deletes the partial file and returns null.
     */
    File extractManifestFileFromPackage(String manifestFileName, File exeFile) {
        File manifestFile = null;
        InputStream is = null;
        FileOutputStream os = null;
        try
        {
            manifestFile = new File(exeFile.getPath() + ".manifest");

            debug0("Extract " + manifestFileName + " to " + exeFile.getPath() + ".manifest");
            is = this.getClass().getResourceAsStream(manifestFileName);
            os = new FileOutputStream(manifestFile);
            byte buf[] = new byte[8192];
            int bytesRead;

            while ((bytesRead = is.read(buf)) > -1)
                os.write(buf, 0, bytesRead);

            is.close();
            os.flush();
            os.close();
            debug0("Extracted file :" + manifestFile.getPath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            manifestFile.delete();
            manifestFile = null;
        }

        return manifestFile;
    }

    /**
     * Creates a uniquely named file that starts with tmp and ends with the resource name, so an
     * .exe suffix is kept; a null tempDir uses the JVM default temp directory. A missing resource
     * leaves is null, and the resulting exception is handled as a failure that returns null.
     */
    File extractFileFromPackage(String exeFileName, String tempDir) {
        File exeFile = null;
        InputStream is = null;
        FileOutputStream os = null;

        try
        {
            if(tempDir == null)
                exeFile = File.createTempFile("tmp", exeFileName);
            else
                exeFile = File.createTempFile("tmp", exeFileName, new File(tempDir));

            debug0("Extract " + exeFileName + " to " + exeFile.getPath());
            is = this.getClass().getResourceAsStream(exeFileName);
            os = new FileOutputStream(exeFile);
            byte buf[] = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buf)) > -1)
                os.write(buf, 0, bytesRead);

            is.close();
            os.flush();
            os.close();
            debug0("Extracted file :" + exeFile.getPath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            if (exeFile != null) exeFile.delete();
            exeFile = null;
        }

        return exeFile;
    }

    /**
     * A non-null getProxy takes priority over the BrowserProxy parameter. The result is never
     * null.
     */
    String getBrowserProxy() throws Exception
    {
        if (getProxy() != null)
            return getProxy();

        String value = getParameter("BrowserProxy");
        if (value == null)
            value = "";

        return value;
    }

    /**
     * Tries the BrowserType parameter first, then UserAgent, then HTTP_USER_AGENT. Firefox is
     * tested before Chrome, and any other agent, or none at all, maps to ie.
     */
    String getBrowserType() throws Exception
    {
        String value = getParameter("BrowserType");
        // Fall back to detecting the browser from the user agent
        if (value == null || value.equals("")) {
            String ua = getParameter("UserAgent");
            if (ua == null || ua.equals("")) {
                debug0("UserAgent parameter not found or blank.  Checking HTTP_USER_AGENT parameter...");
                ua = getParameter("HTTP_USER_AGENT");
            }
            debug0("userAgent :"+ua);
            if (ua != null && !ua.equals(""))
            {
                if (ua.indexOf("Firefox") >= 0) {
                    value = "firefox";
                } else if (ua.indexOf("Chrome") >= 0) {
                    value = "chrome";
                } else {
                    value = "ie";
                }
            } else {
                value = "ie";
            }
        }
        debug0("BrowserType :"+value);
        return value;
    }

    /**
     * Returns empty whenever getProxy supplies a proxy, so an explicit proxy is never sent
     * together with browser proxy settings.
     */
    String getBrowserProxySettings() throws Exception
    {
        if (getProxy() != null)
            return "";

        String value = getParameter("BrowserProxySettings");
        if (value == null)
            value = "";

        return value;
    }

    /**
     * Reports through the applet when one is attached, otherwise prints to standard error with an
     * ERROR prefix.
     */
    void error(String message)
    {
        if (applet != null)
            applet.error(message);
        else
            System.err.println("ERROR: "+message);
    }

    /**
     * Sends debug output to the applet when one is attached, otherwise to standard output.
     */
    void debug0(String message)
    {
        if (applet != null)
            applet.debug0(message);
        else
            System.out.println(message);
    }
}
